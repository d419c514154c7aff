/*
 * Mirrors headset connection broadcasts into MainActivity's static flags: on connect it records
 * the device address and sets the flag, and on disconnect it clears the flag.
 */
package com.valretro.btc026_woowi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps MainActivity's headset flags in step with the headset connection, so that its polling
 * thread can open the SPP link when a headset connects while the app runs.
 */
public class btConnectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state gives -1 and, like the in-between states, matches neither branch, so the
		// flags stay as they are.
		int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
		if (state == BluetoothHeadset.STATE_CONNECTED) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			MainActivity.bluetoothConnectedAddr = device.getAddress();
			MainActivity.bluetoothConnected = true;
		} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
			MainActivity.bluetoothConnected = false;
		}
	}
}
