package com.valretro.btc026_woowi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class btConnectThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
	private final Handler mHandler;

    private final int MESSAGE_READ = 0x01;
    private final int MESSAGE_SPP_CONNECTED = 0x02;
    private final int MESSAGE_SPP_DISCONNECT = 0x03;
    private final int MESSAGE_SPP_CONNECT_FAIL = 0x05;
    
    /**
     * The remote device's service record must list this UUID, or connect() fails.
     */
    private static final String SPP_UUID = "0000ff02-0000-1000-8000-00805F9B34FB";

    public btConnectThread(BluetoothDevice device, Handler handler) {
        BluetoothSocket tmp = null;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mHandler = handler;

        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
            tmp = device.createRfcommSocketToServiceRecord(UUID
                    .fromString(SPP_UUID));
        } catch (IOException e) {
        }
        mmSocket = tmp;

        // Get the input and output streams, using temp objects because
        // member streams are final; without a socket there are none
        if (mmSocket != null) {
            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
            }
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    @Override
    public void run() {
        // No socket could be made (e.g. Bluetooth is off): report it as a failed connect
        if (mmSocket == null) {
            mHandler.obtainMessage(MESSAGE_SPP_CONNECT_FAIL, -1, -1,
                    null).sendToTarget();
            return;
        }
        // Connect the device through the socket. This will block
        // until it succeeds or throws an exception
        try {
            // This blocks, which is why it runs here and not on the caller's thread.
            mmSocket.connect();
        } catch (IOException connectException) {
            Log.i("TAG---BlueTooth", connectException.toString());
            // Unable to connect; close the socket and get out
            try {
                mmSocket.close();
            } catch (IOException closeException) {
            }
            try {
                mmInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mmOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On failure no MESSAGE_SPP_CONNECTED is ever posted, only this code.
            mHandler.obtainMessage(MESSAGE_SPP_CONNECT_FAIL, -1, -1,
                    null).sendToTarget();
            return;
        }

        // Report the established connection
        mHandler.obtainMessage(MESSAGE_SPP_CONNECTED, -1, -1,
        		null).sendToTarget();

        // Each MESSAGE_READ carries its own copy of the array, so the next read can't overwrite
        // it before the handler runs; arg1 holds the count, so only the first arg1 bytes belong
        // to that message.
        byte[] buffer = new byte[1024];
        int bytes;

        // Keep listening to the InputStream while connected
        while (true) {
            // The loop ends only on an IOException, including one caused by cancel() closing the
            // socket from another thread; every exit posts MESSAGE_SPP_DISCONNECT.
            try {
                // Read from the InputStream
                bytes = mmInStream.read(buffer);
                // Send the obtained bytes to the handler
                mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer.clone())
                        .sendToTarget();
            } catch (IOException e) {
            	
                // Close the connection socket
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                }
                try {
                    mmInStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    mmOutStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mHandler.obtainMessage(MESSAGE_SPP_DISCONNECT, -1, -1,
                        null).sendToTarget();
                break;
            }
        }
    }

    /* Sends data to the remote device */
    public void write(byte[] bytes) {
        try {
            // This runs on the calling thread, and a failed write gives the caller no sign.
            mmOutStream.write(bytes);
        } catch (IOException e) {
        }
    }

    /* Shuts down the connection */
    public void cancel() {
        try {
            // Closing here makes a read blocked in run() throw, which ends the loop.
            if (mmSocket != null) {
                mmSocket.close();
            }
        } catch (IOException e) {
        }
    }
}
