/*
 * Shows a single-choice dialog of Bluetooth device names and lets the user either print a document
 * to the chosen device or open the system Bluetooth settings. Picking a row stores the choice in
 * BluetoothUtils, and the print button later reads it back from there, so the list and the buttons
 * share state only through that class. Printing first records the print date for the document,
 * then sends the template to the device address on a background thread.
 */
package com.brivivik.cocosales.util.bluetooth.components;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.bluetooth.BluetoothUtils;

public class BluetoothSelectDeviceDialogFragment extends DialogFragment {

    /**
     * Packs the names and the preselected row into the arguments; the print button also reads
     * "document" and "idDoc" from the same bundle, and this factory sets neither key.
     */
    public static BluetoothSelectDeviceDialogFragment newInstance(String[] deviceNames, int selectedIndeex) {
        BluetoothSelectDeviceDialogFragment dialog = new BluetoothSelectDeviceDialogFragment();
        Bundle b = new Bundle();
        b.putStringArray("names", deviceNames);
        b.putInt("position", selectedIndeex);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String deviceNames[] = getArguments().getStringArray("names");
        int selectedIndex = getArguments().getInt("position", -1);
        // A missing or -1 position falls back to the first row, so the list opens with row 0
        // checked.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        return new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog)
                .setTitle(R.string.select_device)
                .setPositiveButton(R.string.print_document, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String template = getArguments().getString("document");
                        String idDoc = getArguments().getString("idDoc");
                        // The device comes from the selection held by BluetoothUtils, not from the
                        // dialog's checked row; when it is null only a toast is shown and nothing
                        // is printed.
                        BluetoothDevice device = BluetoothUtils.getDevice();
                        if (device == null) {
                            Toast.makeText(getActivity(),
                                    "Error seleccionando impresora bluetooth. Por favor inténtelo de nuevo.",
                                    3000).show();
                        } else {
                            // The print date is updated before printing starts, whatever the
                            // print's outcome.
                            OrderUtils.updatePrintDate(idDoc);
                            // Captured before the thread starts; the lambda uses this reference
                            // and the device address, and the print call runs off the main thread.
                            FragmentActivity activity = getActivity();
                            new Thread(() -> BluetoothUtils.print(activity, device.getAddress(), template)).start();
                        }
                    }
                })
                // Set the list of items
                .setSingleChoiceItems(deviceNames, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each tap replaces the stored device with the one at this list
                                // index.
                                BluetoothUtils.setDeviceFromDeviceList(which);
                            }
                        }
                )
                .setNegativeButton(R.string.find_bluetooth_devices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a non-negative index is treated as a list position before the
                        // settings screen opens.
                        if (which >= 0) {
                            BluetoothUtils.setDeviceFromDeviceList(which);
                        }
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                })
                .create();
    }
}
