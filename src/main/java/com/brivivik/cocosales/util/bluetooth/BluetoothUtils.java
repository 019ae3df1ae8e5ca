/*
 * Offers static helpers that let an activity pick a paired Bluetooth printer and send a text
 * document to it over an RFCOMM socket. The adapter, the bonded-device array and the chosen device
 * are static fields shared by every call, so selectDevice must run before setDeviceFromDeviceList,
 * and the adapter must already be obtained and enabled before initialize or print. initialize
 * either opens the device-selection dialog or asks the user to confirm the remembered printer; on
 * confirmation it runs print on a new thread and reports the boolean result to the callback on the
 * UI thread. print sends the document in paced 1000-byte chunks and blocks for many seconds.
 */
package com.brivivik.cocosales.util.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.bluetooth.components.BluetoothSelectDeviceDialogFragment;
import com.brivivik.cocosales.util.print.Printer;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Lazily set from BluetoothAdapter.getDefaultAdapter by selectDevice or enableBluetooth;
     * initialize and print use it without obtaining it themselves.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static int mDeviceIndex;
    private static BluetoothDevice mDevice;
    private static BluetoothSelectDeviceDialogFragment deviceDialog;
    /**
     * Snapshot of the paired devices taken by selectDevice, in the order the set's array
     * conversion returns; the dialog index and setDeviceFromDeviceList both refer to positions in
     * this array.
     */
    private static BluetoothDevice[] mAllBondedDevices;

    public static void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /** Show a select dialog with the list of devices */
    public static void selectDevice(final FragmentActivity activity, final String document,
            final String idDoc) {
        if (mBluetoothAdapter == null) {
            // Obtain a reference to the system Bluetooth Adapter.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Verify that this device has a Bluetooth adapter.
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity, R.string.bluetooth_not_available,
                    Toast.LENGTH_LONG).show();
        } else {
            // If there are no paired devices, nothing is shown and no message is given.
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            mAllBondedDevices = bondedDevices.toArray(new BluetoothDevice[0]);
            if (mAllBondedDevices.length > 0) {
                int deviceCount = mAllBondedDevices.length;
                // Keeps the stored index when it still fits the current bonded list, otherwise
                // falls back to 0, so the preselected entry always exists; with 3 devices and a
                // stored index of 5, index 0 is used.
                if (mDeviceIndex < deviceCount) {
                    mDevice = mAllBondedDevices[mDeviceIndex];
                } else {
                    mDeviceIndex = 0;
                    mDevice = mAllBondedDevices[0];
                }
                String[] mDevices = new String[deviceCount];
                int deviceIndex = 0;
                // Builds a name array parallel to mAllBondedDevices, so a choice at position i in
                // the dialog maps to mAllBondedDevices[i].
                for(BluetoothDevice bluetoothDeviceToPrint : mAllBondedDevices) {
                    mDevices[deviceIndex++] = bluetoothDeviceToPrint.getName();
                }
                deviceDialog = null;
                if (deviceDialog == null) {
                    deviceDialog = BluetoothSelectDeviceDialogFragment.newInstance(mDevices,
                            mDeviceIndex);
                }
                // newInstance may or may not have created an argument bundle, so one is created
                // here if needed before document and idDoc are added for the dialog to use.
                Bundle args = deviceDialog.getArguments();

                if(args == null){
                    args = new Bundle();
                }

                args.putString("document", document);
                args.putString("idDoc", idDoc);
                deviceDialog.setArguments(args);
                deviceDialog.show(activity.getSupportFragmentManager(), "deviceBluetoothDialog");
            }
        }
    }

    /** Force Enable Bluetooth */
    public static void enableBluetooth(FragmentActivity activity) {
        // Uses the same lazily obtained adapter as selectDevice, so later calls to initialize and
        // print see it.
        if(mBluetoothAdapter == null) {
            mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
        }
        if(mBluetoothAdapter == null) {
            Toast.makeText(activity, R.string.bluetooth_not_available,
                    Toast.LENGTH_LONG).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The request is asynchronous; the result returned to the activity with
                // REQUEST_ENABLE_BT is not awaited here.
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            int i = 0;
            // Polls the adapter state up to 5 times, 2000 ms apart, so the calling thread can
            // block for about 10 seconds if Bluetooth stays off.
            while(!mBluetoothAdapter.isEnabled() && i < 5) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
    }

    /** Initialize Bluetooth the printer */
    public static void initialize(final FragmentActivity activity, final String document,
            final String idDoc, final Printer.PrinterCallbackInterface printerCallbackInterface) {
        // The adapter must already have been obtained by selectDevice or enableBluetooth;
        // otherwise this shows a toast and returns, even if Bluetooth is on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(activity, "Bluetooth desconectado.", Toast.LENGTH_LONG).show();
            return;
        }
        if (mDevice == null) {
            selectDevice(activity, document, idDoc);
        } else {
            Dialog dialog = new AlertDialogButtons(activity, R.style.CocoThemeWaitDialog)
                    .setMessage(activity.getResources()
                            .getString(R.string.confirm_printing, mDevice.getName()))
                    .setTitle(R.string.printing_dialog)
                    .setPositiveButton(R.string.print_document,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the static device again at click time, so a printer
                                    // chosen after the dialog was built is the one used.
                                    BluetoothDevice mDevice = getDevice();
                                    if (mDevice != null) {
                                        // The print date is updated before the print thread
                                        // starts, so it is recorded whatever the print result is.
                                        OrderUtils.updatePrintDate(idDoc);
                                        // The paced send takes tens of seconds, so it runs off the
                                        // UI thread, and the result comes back on it.
                                        new Thread(() -> {
                                            boolean printResult = BluetoothUtils.print(activity,
                                                    mDevice.getAddress(), document);
                                            activity.runOnUiThread(() -> {
                                                if(printerCallbackInterface != null){
                                                    printerCallbackInterface.onPrintFinished(printResult);
                                                }
                                            });
                                        }).start();
                                    } else{
                                        Toast.makeText(activity,
                                                "Error seleccionando impresora bluetooth. Por favor inténtelo de nuevo.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(R.string.select_another_printer,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // we want to select another printer
                                    BluetoothUtils.selectDevice(activity, document, idDoc);
                                }
                            }).create();
            // getWindow is called after create so the size and centering apply to the dialog that
            // is about to be shown.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    }

    /** Call Bluetooth Adapter to print the document. It blocks, so callers run it off the UI thread. */
    public static boolean print(FragmentActivity activity, String address, String document) {
        // Returns true only if the socket connects and every chunk is written without an
        // exception; a failure to connect shows an error toast on the UI thread.
        boolean success = true;
        int tamano = 1000;
        int pausa = 7000;
        OutputStream opstream = null;
        BluetoothSocket socket = null;
        try {
            mBluetoothAdapter.getBondedDevices();
            BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(address);
            // createRfcommSocketToServiceRecord uses this UUID to find the matching service record
            // on the remote device.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            socket = mDevice.createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connect because an active discovery slows Bluetooth
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            System.err.println(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
            socket.connect();
            if (socket.isConnected()) {
                opstream = socket.getOutputStream();
                // getBytes uses the platform default charset, so the bytes sent depend on it.
                document = document + "\n";
                byte[] bytes = document.getBytes();
                int offset = 0;
                try {
                    // Sends at most tamano bytes per write and waits pausa ms after each one. For
                    // a 2500-character document of single-byte characters, the 2501 bytes
                    // including the added newline go as chunks of 1000, 1000 and 501 with 7 s
                    // pauses, about 21 s, and closing adds two more waits of 8.5 s each, about 38
                    // s in total.
                    while (offset < bytes.length) {
                        byte[] chunk = bytes.clone();
                        int numBytesToSend = chunk.length - offset;
                        if (numBytesToSend > tamano) numBytesToSend = tamano;
                        byte[] subArray = new byte[numBytesToSend];
                        for (int i = 0; i < numBytesToSend; i++) {
                            try {
                                subArray[i] = chunk[i + offset];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        synchronized (opstream) {
                            opstream.write(subArray);
                        }
                        offset += numBytesToSend;
                        Thread.sleep(pausa);
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e(BluetoothUtils.class.getName(), e.getMessage());
                } finally {
                    if (opstream != null) {
                        Thread.sleep(pausa + 1500);
                        opstream.flush();
                        opstream.close();
                    }
                    if (socket != null) {
                        Thread.sleep(pausa + 1500);
                        socket.close();
                    }
                }
            } else {
                success = false;
            }
        } catch (Exception ex) {
            success = false;
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "Error imprimiendo con la impresora seleccionada. Compruebe que está encendida e inténtelo de nuevo.",
                    Toast.LENGTH_LONG).show());
        }
        return success;
    }

    /** Select the device at the given index of the bonded devices and return it, or null if out of range */
    public static BluetoothDevice setDeviceFromDeviceList(int index) {
        BluetoothDevice bluetoothDevice = null;
        if (mAllBondedDevices.length > index) {
            mDevice = mAllBondedDevices[index];
            bluetoothDevice = mDevice;
        }
        return bluetoothDevice;
    }

    public static BluetoothDevice getDevice() {
        return mDevice;
    }
}
