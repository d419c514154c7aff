/*
 * Checks the condition at least once, even for a zero timeout. Between checks it sleeps 20 ms, and
 * it returns false once the deadline has passed or the sleep is interrupted.
 */
package com.valretro.btc026_woowi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where the app's threads post to, until the condition holds. */
final class WaitFor {
	static boolean until(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
