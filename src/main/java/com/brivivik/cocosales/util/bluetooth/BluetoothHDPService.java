/*
 * Runs a bound service that manages a Bluetooth Health Device Profile sink for one client, using
 * Messenger messages in both directions. The client sends command messages to the Messenger
 * returned by onBind, and IncomingHandler turns each one into a call on the BluetoothHealth proxy.
 * The proxy is obtained asynchronously in onCreate, so commands only work after onServiceConnected
 * has stored it. Results come back through mHealthCallback and ReadThread and are forwarded by
 * sendMessage to the client as a status code in what and RESULT_OK or RESULT_FAIL in arg1. The
 * usual order is register client, register the health app with a data type, then connect and later
 * disconnect a channel to a device.
 */
package com.brivivik.cocosales.util.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.brivivik.cocosales.R;

import java.io.FileInputStream;
import java.io.IOException;

public class BluetoothHDPService extends Service {

    private static final String TAG = "BluetoothHDPService";
    /** Command completed successfully */
    public static final int RESULT_OK = 0;
    /** Command failed */
    public static final int RESULT_FAIL = -1;
    /** Status is Health app registration */
    public static final int STATUS_HEALTH_APP_REG = 100;
    /** Status is Health app un-registration */
    public static final int STATUS_HEALTH_APP_UNREG = 101;
    /** Status is connection channel */
    public static final int STATUS_CREATE_CHANNEL = 102;
    /** Status is disconnection channel */
    public static final int STATUS_DESTROY_CHANNEL = 103;
    /** Status is data read from the channel */
    public static final int STATUS_READ_DATA = 104;
    /** Status is read data is completely */
    public static final int STATUS_READ_DATA_DONE = 105;

    /** Command to register client */
    public static final int MSG_REG_CLIENT = 200;

    /** Command to unregister client */
    public static final int MSG_UNREG_CLIENT = 201;

    /** Command to register Bluetooth health app */
    public static final int MSG_REG_HEALTH_APP = 300;

    /** Command to unregister Bluetooth health app */
    public static final int MSG_UNREG_HEALTH_APP = 301;

    /** Command to connect the Bluetooth health channel */
    public static final int MSG_CONNECT_CHANNEL = 400;

    /** Command to disconnect the Bluetooth health channel */
    public static final int MSG_DISCONNECT_CHANNEL = 401;

    /** Messenger for communication service to/from activity. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Set by MSG_REG_CLIENT from msg.replyTo and cleared by MSG_UNREG_CLIENT; only one client is
     * held at a time, so a second registration replaces the first.
     */
    private Messenger mClient;            // Client Messenger
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;              // Remote Bluetooth Device
    private BluetoothHealth mBluetoothHealth;     // Proxy object for controlling the Bluetooth Service via IPC
    private BluetoothHealthAppConfiguration mHealthAppConfig;
    /**
     * Stored when a channel opens for the current app configuration; disconnectChannel passes it
     * back to identify which channel to close.
     */
    private int mChannelId;

    /**
     * Built by the no-argument Handler constructor during service construction, so messages are
     * handled on that thread's Looper, the service's main thread.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REG_CLIENT:
                    Log.d(TAG, "Activity client registered");
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREG_CLIENT:
                    mClient = null;
                    break;
                case MSG_REG_HEALTH_APP:
                    // arg1 carries the health data type to register as a sink for; the outcome
                    // arrives later through onHealthAppConfigurationStatusChange.
                    registerApp(msg.arg1);
                    break;
                case MSG_UNREG_HEALTH_APP:
                    unregisterApp();
                    break;
                case MSG_CONNECT_CHANNEL:
                    // msg.obj must hold the BluetoothDevice to connect to; it is kept in mDevice
                    // because connectChannel reads the field rather than taking a parameter.
                    mDevice = (BluetoothDevice) msg.obj;
                    connectChannel();
                    break;
                case MSG_DISCONNECT_CHANNEL:
                    mDevice = (BluetoothDevice) msg.obj;
                    disconnectChannel();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Receives the HEALTH profile proxy requested in onCreate; every command method depends on
     * mBluetoothHealth, which stays null until onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    private final BluetoothProfile.ServiceListener mBluetoothServiceListener =
            new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if(profile == BluetoothProfile.HEALTH) {
                        mBluetoothHealth = (BluetoothHealth) proxy;
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, "onServiceConnected to profile: " + profile);
                    }
                }
                public void onServiceDisconnected(int profile) {
                    if(profile == BluetoothProfile.HEALTH) {
                        mBluetoothHealth = null;
                    }
                }
            };

    private final BluetoothHealthCallback mHealthCallback = new BluetoothHealthCallback() {
        // Maps the platform's registration status to STATUS_HEALTH_APP_REG or
        // STATUS_HEALTH_APP_UNREG; a successful registration keeps config, which the connect and
        // disconnect calls need.
        public void onHealthAppConfigurationStatusChange(
                BluetoothHealthAppConfiguration config, int status) {
            if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
                mHealthAppConfig = null;
                sendMessage(STATUS_HEALTH_APP_REG, RESULT_FAIL);
            } else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {
                mHealthAppConfig = config;
                sendMessage(STATUS_HEALTH_APP_REG, RESULT_OK);
            } else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE || status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS) {
                sendMessage(STATUS_HEALTH_APP_UNREG, status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS ? RESULT_OK : RESULT_FAIL);
            }
        }

        public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config,
                                               BluetoothDevice device, int prevState, int newState, ParcelFileDescriptor fd, int channelId) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format("prevState\t%d ----------> newState\t%d", prevState, newState));
            // A channel counts as created only when it goes from disconnected straight to
            // connected for the configuration this service registered, and only then does reading
            // start.
            if ((prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) && (newState ==
                    BluetoothHealth.STATE_CHANNEL_CONNECTED)) {
                if (config.equals(mHealthAppConfig)) {
                    mChannelId = channelId;
                    sendMessage(STATUS_CREATE_CHANNEL, RESULT_OK);
                    // The descriptor is read on its own thread because reads block until data
                    // arrives or the channel closes.
                    ReadThread readThread = new ReadThread(fd);
                    readThread.start();
                }
                else sendMessage(STATUS_CREATE_CHANNEL, RESULT_FAIL);
            } else if ((prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING) && (newState ==
                    BluetoothHealth.STATE_CHANNEL_DISCONNECTED)) {
                sendMessage(STATUS_CREATE_CHANNEL, RESULT_FAIL);
            } else if ((newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED)) {
                if (config.equals(mHealthAppConfig)) sendMessage(STATUS_DESTROY_CHANNEL,
                        RESULT_OK);
                else sendMessage(STATUS_DESTROY_CHANNEL, RESULT_FAIL);
            }
        }
    };

    private class ReadThread extends Thread {
        private ParcelFileDescriptor mFd;

        public ReadThread(ParcelFileDescriptor fd) {
            mFd = fd;
        }

        /**
         * Reads until read returns -1 at end of stream or throws IOException; both end the loop
         * the same way. Each read posts STATUS_READ_DATA with RESULT_OK and no payload, so the
         * client learns only that data arrived. The descriptor is then closed and
         * STATUS_READ_DATA_DONE always follows.
         */
        public void run() {
            FileInputStream fis = new FileInputStream(mFd.getFileDescriptor());
            byte[] buffer = new byte[8192];
            try {
                while (fis.read(buffer) > -1) {
                    sendMessage(STATUS_READ_DATA, RESULT_OK);
                }
            } catch (IOException e) {
            }
            if (mFd != null) try {
                mFd.close();
            } catch (IOException e) {
            }
            sendMessage(STATUS_READ_DATA_DONE, RESULT_OK);
        }
    }

    public void onCreate() {
        super.onCreate();
        mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth switched off, the service stops itself at once, and
        // no proxy is requested.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            stopSelf();
            return;
        }
        // getProfileProxy returns false when the health profile cannot be used; the service then
        // shows a toast and stops, since every command needs the proxy.
        if(!mBluetoothAdapter.getProfileProxy(this, mBluetoothServiceListener,
                BluetoothProfile.HEALTH)) {
            Toast.makeText(this, R.string.bluetooth_health_profile_not_available,
                    Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "BluetoothHDPService is running.");
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public void onDestroy() {
        // Releases the profile proxy only if one was delivered; both fields are checked because
        // onCreate may have stopped early.
        if (mBluetoothAdapter != null && mBluetoothHealth != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEALTH, mBluetoothHealth);
            mBluetoothHealth = null;
        }
        super.onDestroy();
    }

    private void registerApp(int dataType) {
        mBluetoothHealth.registerSinkAppConfiguration(TAG, dataType, mHealthCallback);
    }

    private void unregisterApp() {
        mBluetoothHealth.unregisterAppConfiguration(mHealthAppConfig);
    }

    private void connectChannel() {
        Log.i(TAG, "connectChannel()");
        mBluetoothHealth.connectChannelToSource(mDevice, mHealthAppConfig);
    }

    private void disconnectChannel() {
        Log.i(TAG, "disconnectChannel()");
        mBluetoothHealth.disconnectChannel(mDevice, mHealthAppConfig, mChannelId);
    }

    /**
     * Takes a local copy of mClient because ReadThread calls this from a background thread while
     * the handler thread may clear the field. Message.obtain puts value in arg1 and 0 in arg2; a
     * missing client or a RemoteException drops the message after logging it.
     */
    private void sendMessage(int what, int value) {
        Messenger client = mClient;
        if (client == null) {
            Log.d(TAG, "No clients registered.");
            return;
        }
        try {
            client.send(Message.obtain(null, what, value, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
