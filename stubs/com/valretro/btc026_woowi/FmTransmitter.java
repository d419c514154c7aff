/*
 * Stand-in for the Bluetooth FM transmitter that the app steers (a device, not rebuilt here).
 * It works through Robolectric's Bluetooth shadows: it shows itself as a connected headset,
 * serves the SPP socket that the app opens, keeps what it is told and answers the battery and
 * scan requests from its own state.
 */
package com.valretro.btc026_woowi;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FmTransmitter {
	/** Battery voltage in mV, answered to each battery request. */
	public volatile int batteryMv = 3900;

	private final int[] busyTenths;
	private final List<String> received = new ArrayList<String>();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
	private volatile BluetoothSocket socket;
	private volatile boolean on;
	private int country = 0x02;
	private int tenths = 881;

	/** busyTenths: frequencies in tenths of MHz (e.g. 895) that a scan passes over. */
	public FmTransmitter(String address, int... busyTenths) {
		device = adapter.getRemoteDevice(address);
		this.busyTenths = busyTenths;
	}

	/** Switches on as a headset that the phone is already connected to. */
	public void pair() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(headset).addConnectedDevice(device);
		on = true;
		waitForLink();
	}

	/** Connects as a headset while the app runs, announcing it as Android does. */
	public void connect(Context context) {
		pair();
		announce(context, BluetoothHeadset.STATE_CONNECTED);
	}

	/** Disconnects as a headset: the announcement goes out and the link ends. */
	public void disconnect(Context context) {
		shadowOf(headset).removeDevice(device);
		off();
		announce(context, BluetoothHeadset.STATE_DISCONNECTED);
	}

	/** Switches off: the link ends. */
	public void off() {
		on = false;
	}

	/** The frames the app sent, as hex bytes such as "55 03 00". */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	private void announce(Context context, int state) {
		Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		context.sendBroadcast(intent);
	}

	/** Takes a fresh socket for the next connection and offers the headset proxy again. */
	private synchronized void waitForLink() {
		ShadowBluetoothDevice.reset();
		try {
			socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		final BluetoothSocket s = socket;
		Thread server = new Thread() {
			@Override
			public void run() {
				serve(s);
			}
		};
		server.setDaemon(true);
		server.start();
	}

	/**
	 * Runs on its own thread for one socket. When it ends, the app's blocked read fails as on a
	 * dropped link, since this thread is the one that wrote into it.
	 */
	private void serve(BluetoothSocket s) {
		InputStream fromApp = shadowOf(s).getOutputStreamSink();
		OutputStream toApp = shadowOf(s).getInputStreamFeeder();
		boolean linked = false;
		try {
			while (on && s == socket && (s.isConnected() || !linked)) {
				linked |= s.isConnected();
				if (fromApp.available() < 3) {
					Thread.sleep(10);
					continue;
				}
				if (fromApp.read() != 0x55) {
					continue;
				}
				int command = fromApp.read();
				byte[] payload = new byte[fromApp.read()];
				for (int i = 0; i < payload.length; i++) {
					payload[i] = (byte) fromApp.read();
				}
				byte[] reply = handle(command, payload);
				if (reply != null) {
					toApp.write(reply);
					toApp.flush();
				}
			}
		} catch (IOException e) {
			// the app closed its end
		} catch (InterruptedException e) {
			return;
		}
		if (on && s == socket) {
			waitForLink();
		}
	}

	private byte[] handle(int command, byte[] payload) {
		StringBuilder frame = new StringBuilder(String.format("55 %02x %02x", command,
				payload.length));
		for (byte b : payload) {
			frame.append(String.format(" %02x", b & 0xff));
		}
		synchronized (received) {
			received.add(frame.toString());
		}
		switch (command) {
		case 0x00:
			country = payload[0];
			return null;
		case 0x01:
			tenths = payload[0] * 10 + payload[1];
			return null;
		case 0x02:
			int found = scan();
			return found < 0 ? null : new byte[] { 0x55, 0x00, 0x02, 0x02,
					(byte) (found / 10), (byte) (found % 10) };
		case 0x03:
			return new byte[] { 0x55, 0x00, 0x03, 0x02, (byte) (batteryMv >> 8),
					(byte) batteryMv };
		default:
			return null;
		}
	}

	/**
	 * Moves to the next free frequency above the current one, wrapping within the band; with
	 * none free it stays and answers nothing (-1).
	 */
	private int scan() {
		int low = country == 0x01 ? 760 : 881;
		int high = country == 0x01 ? 900 : 1079;
		int next = tenths;
		for (int n = low; n <= high; n++) {
			next = next >= high || next < low ? low : next + 1;
			if (!isBusy(next)) {
				tenths = next;
				return next;
			}
		}
		return -1;
	}

	private boolean isBusy(int t) {
		for (int busy : busyTenths) {
			if (busy == t) {
				return true;
			}
		}
		return false;
	}
}
