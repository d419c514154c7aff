/*
 * Launches MainActivity once with a paired FmTransmitter and waits up to 10 s for the controls to
 * enable and a battery text to appear. It then prints the frequency, battery, control state and
 * the frames the transmitter logged. Nothing is asserted and the wait's result is ignored, so a
 * failed link still prints the state it reached.
 */
package com.valretro.btc026_woowi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone does, with the transmitter stand-in paired, and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH);
		FmTransmitter transmitter = new FmTransmitter("00:11:22:33:44:55");
		transmitter.pair();
		// Runs the lifecycle through to visible, as setup() does in the tests, so the app's
		// connect on resume starts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume().visible().get();
		TextView battery = (TextView) activity.findViewById(R.id.textViewBatt);
		WaitFor.until(() -> activity.findViewById(R.id.btnScan).isEnabled()
				&& battery.length() > 0, 10000);
		System.out.println("frequency: "
				+ ((TextView) activity.findViewById(R.id.textFrequency)).getText());
		System.out.println("battery: " + battery.getText());
		System.out.println("controls enabled: "
				+ activity.findViewById(R.id.btnScan).isEnabled());
		System.out.println("transmitter received: " + transmitter.received());
		transmitter.off();
	}
}
