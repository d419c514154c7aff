/*
 * Robolectric tests that run MainActivity against FmTransmitter over the shadowed SPP socket,
 * checking views, toasts and the hex frames the transmitter logged. A frame is 55, command,
 * payload length and payload: "55 01 02 58 01" sets 0x58 = 88 and 1, that is 88.1. The app's
 * threads post to the main looper, so each check that depends on them goes through WaitFor.
 */
package com.valretro.btc026_woowi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String ADDR = "00:11:22:33:44:55";
	private FmTransmitter transmitter;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void grantBluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH);
	}

	@After
	public void end() {
		// Ends the transmitter's serving loop. The default locale is restored because
		// localeChoosesCountryFrameAndBand changes it for the whole process.
		if (transmitter != null) {
			transmitter.off();
		}
		if (controller != null) {
			controller.destroy();
		}
		Locale.setDefault(Locale.US);
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void pair(int... busyTenths) {
		transmitter = new FmTransmitter(ADDR, busyTenths);
		transmitter.pair();
	}

	private void link() {
		// The link counts as up once scan is enabled and the first battery reply shows as a
		// percentage.
		launch();
		assertTrue(WaitFor.until(() -> enabled(R.id.btnScan)
				&& text(R.id.textViewBatt).endsWith("%"), 5000));
	}

	/** The socket the app gets next, or holds now: Robolectric shares one per run. */
	private static BluetoothSocket socket() throws java.io.IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Tells images apart by the colour of their middle pixel; a ClipDrawable, as on the battery
	 * bar, is unwrapped to the bitmap it clips.
	 */
	private static int centre(Drawable d) {
		if (d instanceof ClipDrawable) {
			d = ((ClipDrawable) d).getDrawable();
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private int shown(int id) {
		return centre(((ImageView) activity.findViewById(id)).getDrawable());
	}

	private int art(int drawable) {
		return centre(activity.getResources().getDrawable(drawable));
	}

	/** The frequency frames received, battery and other requests left out. */
	private List<String> tuned() {
		List<String> frames = new ArrayList<String>(transmitter.received());
		frames.removeIf(f -> !f.startsWith("55 01"));
		return frames;
	}

	/** Waits until the last frequency frames the transmitter received are these. */
	private boolean tunedTo(String... frames) {
		// Only the tail is compared, so older frames don't matter: tunedTo("55 01 02 58 02") holds
		// once 88.2 was the last frequency sent.
		return WaitFor.until(() -> {
			List<String> t = tuned();
			return t.size() >= frames.length && t.subList(t.size() - frames.length,
					t.size()).equals(Arrays.asList(frames));
		}, 3000);
	}

	private boolean got(String frame, int times) {
		return WaitFor.until(() -> Collections.frequency(transmitter.received(), frame)
				>= times, 5000);
	}

	private boolean toasted(String text) {
		return WaitFor.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 3000);
	}

	@Test
	public void launchShowsDefaultFrequencyEmptyPresetsAndLockedControls() {
		launch();
		// With nothing saved the display starts at 88.1, the bottom of the US band, and every
		// control stays disabled until a link exists.
		assertEquals("88.1", text(R.id.textFrequency));
		assertEquals(art(R.drawable.btdisconnect), shown(R.id.imgBt));
		int[] presets = { R.id.btnStore1, R.id.btnStore2, R.id.btnStore3,
				R.id.btnStore4 };
		for (int i = 0; i < presets.length; i++) {
			assertEquals(Integer.toString(i + 1), text(presets[i]));
			assertFalse(enabled(presets[i]));
		}
		assertFalse(enabled(R.id.btnDec));
		assertFalse(enabled(R.id.btnInc));
		assertFalse(enabled(R.id.btnScan));
		assertFalse(enabled(R.id.imageView2));
	}

	@Test
	public void bluetoothOffIsToldAndNoBluetoothEndsTheApp() {
		launch();
		// Without pair() the shadow adapter is never enabled, so launch toasts; an activity
		// created where Bluetooth is unsupported must toast and finish.
		assertEquals("蓝牙已关闭!", ShadowToast.getTextOfLatestToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity none = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("你的手机没有蓝牙!", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void connectLinksTheHeadsetSendsSettingsAndPollsTheBattery() {
		pair();
		link();
		assertEquals(art(R.drawable.btconnect), shown(R.id.imgBt));
		assertTrue(enabled(R.id.btnDec) && enabled(R.id.btnInc)
				&& enabled(R.id.btnStore1) && enabled(R.id.imageView2));
		assertTrue(tunedTo("55 01 02 58 01"));
		// The first frames arrive in this order: country 03 for the US locale, a battery request,
		// then 88.1. A second battery request shows that polling goes on.
		assertEquals(Arrays.asList("55 00 01 03", "55 03 00", "55 01 02 58 01"),
				transmitter.received().subList(0, 3));
		assertTrue(got("55 03 00", 2));
	}

	@Test
	public void failedSppConnectIsToasted() throws Exception {
		pair();
		// Closing the socket the app will be handed makes its connect fail.
		BluetoothSocket socket = socket();
		socket.close();
		launch();
		assertTrue(toasted("连接 SPP 失败!"));
		assertFalse(enabled(R.id.btnScan));
	}

	@Test
	public void batteryShowsPercentageAndClipLevel() {
		pair();
		link();
		assertEquals("75%", text(R.id.textViewBatt));
		Drawable bar = ((ImageView) activity.findViewById(R.id.imgbat1)).getDrawable();
		// 3900 mV, the transmitter's default, reads 75%, and the clip level is 75 × 75 + 1000 =
		// 6625 of ClipDrawable's 10000.
		assertEquals(75 * 75 + 1000, bar.getLevel());
		assertEquals(art(R.drawable.batwhite), centre(bar));
	}

	@Test
	public void batteryIsCappedAt4200AndRedAtTwentyPercent() {
		pair();
		// 4500 mV exceeds the 4200 mV cap, so it reads 100%. Every pair in these tests fits (mV −
		// 3000) / 12, and 3240 gives 20%, where the bar turns red.
		transmitter.batteryMv = 4500;
		link();
		assertEquals("100%", text(R.id.textViewBatt));
		transmitter.batteryMv = 3240;
		assertTrue(WaitFor.until(() -> text(R.id.textViewBatt).equals("20%"), 5000));
		assertEquals(art(R.drawable.batred), shown(R.id.imgbat1));
	}

	@Test
	public void framesArrivingTogetherAreAllRead() throws Exception {
		pair();
		link();
		BluetoothSocket socket = socket();
		// One write carries two frames: a battery reply of 0x0e10 = 3600 mV, that is 50%, and a
		// scan reply of 100 and 5, that is 100.5.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x55, 0, 3, 2, 0x0e,
				0x10, 0x55, 0, 2, 2, 100, 5 });
		assertTrue(WaitFor.until(() -> text(R.id.textViewBatt).equals("50%"), 3000));
		assertTrue(WaitFor.until(() -> text(R.id.textFrequency).equals("100.5"), 3000));
		// a scan result, then a battery frame read before the handler gets to the result
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x55, 0, 2, 2, 90, 3 });
		readByApp(socket.getInputStream());
		// 0x0d98 is 3480 mV; the check after it shows this later frame did not replace the scan
		// result 90.3 read before it.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x55, 0, 3, 2, 0x0d,
				(byte) 0x98 });
		readByApp(socket.getInputStream());
		assertTrue(WaitFor.until(() -> text(R.id.textFrequency).equals("90.3"), 3000));
	}

	/** Waits, without running the main looper, until the app's reader has taken the bytes. */
	private static void readByApp(InputStream in) throws Exception {
		while (in.available() > 0) {
			Thread.sleep(10);
		}
		// An empty stream only shows that the bytes were taken; the pause gives the reader time to
		// handle them before the next write.
		Thread.sleep(200);
	}

	@Test
	public void plusAndMinusStepATenthAndSendIt() {
		pair();
		link();
		click(R.id.btnInc);
		assertEquals("88.2", text(R.id.textFrequency));
		click(R.id.btnDec);
		// Stepping down from 88.1, the bottom of the band, wraps to 107.9, sent as 0x6b = 107 and
		// 9.
		click(R.id.btnDec);
		assertEquals("107.9", text(R.id.textFrequency));
		assertTrue(tunedTo("55 01 02 58 02", "55 01 02 58 01", "55 01 02 6b 09"));
	}

	@Test
	public void localeChoosesCountryFrameAndBand() {
		// Each row holds a country, its country byte in the first frame, a saved frequency at the
		// top of its band, and the bottom it wraps to; Japan's band is 76.0 to 90.0.
		String[][] cases = { { "CN", "00", "107.9", "88.1" }, { "JP", "01", "90.0", "76.0" },
				{ "US", "03", "107.9", "88.1" }, { "DE", "02", "107.9", "88.1" } };
		for (String[] c : cases) {
			Locale.setDefault(new Locale("", c[0]));
			RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0)
					.edit().putFloat("saveFrequency", Float.parseFloat(c[2])).commit();
			pair();
			link();
			assertEquals("55 00 01 " + c[1], transmitter.received().get(0));
			click(R.id.btnInc);
			assertEquals(c[3], text(R.id.textFrequency));
			click(R.id.btnDec);
			assertEquals(c[2], text(R.id.textFrequency));
			transmitter.off();
			controller.destroy();
		}
		// Each pass already destroyed its own activity, so end() must not destroy the last one
		// again.
		controller = null;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void draggingTheDialTunesAndLiftingSends() {
		pair();
		link();
		View dial = activity.findViewById(R.id.imageView2);
		// the code's own dial centre; the lower right quarter lies on the dial on screen
		float x = dial.getLeft() + dial.getWidth() / 2;
		// Both halves use integer division before widening to float, so an odd size drops half a
		// pixel.
		float y = dial.getTop() + dial.getHeight() / 2;
		// The first drag turns about 67° clockwise on screen, from 18° to 85° below the
		// horizontal, and ends at 88.3. The second turns back about 29°, to 56°, and ends at 88.2.
		touch(MotionEvent.ACTION_DOWN, x + 60, y + 20);
		touch(MotionEvent.ACTION_MOVE, x + 30, y + 90);
		touch(MotionEvent.ACTION_MOVE, x + 10, y + 125);
		touch(MotionEvent.ACTION_UP, x + 10, y + 125);
		assertEquals("88.3", text(R.id.textFrequency));
		assertTrue(tunedTo("55 01 02 58 03"));
		touch(MotionEvent.ACTION_DOWN, x + 10, y + 125);
		touch(MotionEvent.ACTION_MOVE, x + 40, y + 60);
		touch(MotionEvent.ACTION_UP, x + 40, y + 60);
		assertEquals("88.2", text(R.id.textFrequency));
		// The 88.3 frame must come right before 88.2, so the second drag sent exactly one
		// frequency frame.
		assertTrue(tunedTo("55 01 02 58 03", "55 01 02 58 02"));
	}

	@Test
	public void scanTunesToTheNextFreeFrequency() {
		// 88.2 is busy, so a scan from 88.1 passes it and stops at 88.3.
		pair(882);
		link();
		click(R.id.btnScan);
		assertEquals("正在搜台...", text(R.id.btnScan));
		assertFalse(enabled(R.id.btnInc) || enabled(R.id.btnStore1));
		assertTrue(WaitFor.until(() -> text(R.id.textFrequency).equals("88.3"), 3000));
		assertEquals(activity.getString(R.string.btn_scan), text(R.id.btnScan));
		assertTrue(enabled(R.id.btnInc) && enabled(R.id.btnScan));
		assertTrue(toasted("搜台成功!"));
		assertTrue(transmitter.received().contains("55 02 00"));
	}

	@Test
	public void scanWithoutResultTimesOutAndALateResultIsDropped() throws Exception {
		// Every tenth from 88.1 to 107.9 is busy, so no answer comes and the app must time out on
		// its own.
		pair(IntStream.rangeClosed(881, 1079).toArray());
		link();
		click(R.id.btnScan);
		assertTrue(WaitFor.until(() -> "搜台失败!".equals(
				ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(enabled(R.id.btnInc) && enabled(R.id.btnScan));
		assertEquals(activity.getString(R.string.btn_scan), text(R.id.btnScan));
		BluetoothSocket socket = socket();
		// A late scan result must not tune. The battery reply for 3600 mV follows it in the
		// stream, so showing 50% means the late frame was read, yet 88.1 stays.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x55, 0, 2, 2, 100, 5 });
		transmitter.batteryMv = 3600;
		assertTrue(WaitFor.until(() -> text(R.id.textViewBatt).equals("50%"), 5000));
		assertEquals("88.1", text(R.id.textFrequency));
	}

	@Test
	public void presetsStoreOnLongPressRecallOnClickAndEmptyOnesDoNothing() {
		pair();
		link();
		click(R.id.btnInc);
		// Long press stores 88.2 in preset 2. Preset 3 is empty, and the last check shows that
		// clicking it sent no frame between 88.3 and the recalled 88.2.
		assertTrue(activity.findViewById(R.id.btnStore2).performLongClick());
		assertEquals("88.2", text(R.id.btnStore2));
		assertTrue(toasted("预存2保存成功!"));
		click(R.id.btnInc);
		click(R.id.btnStore3);
		assertEquals("88.3", text(R.id.textFrequency));
		click(R.id.btnStore2);
		assertEquals("88.2", text(R.id.textFrequency));
		assertTrue(tunedTo("55 01 02 58 03", "55 01 02 58 02"));
	}

	@Test
	public void frequencyIsSavedOnStopAndShownAtNextLaunch() {
		pair();
		link();
		click(R.id.btnInc);
		controller.pause().stop().destroy();
		launch();
		assertEquals("88.2", text(R.id.textFrequency));
	}

	@Test
	public void pauseDropsTheLinkAndResumeOpensItAgain() {
		pair();
		link();
		// Pausing drops the link and resets the icon, the 0% text and the battery clip; resuming
		// links again and resends the settings.
		controller.pause();
		assertTrue(WaitFor.until(() -> !enabled(R.id.btnScan), 5000));
		assertEquals(art(R.drawable.btdisconnect), shown(R.id.imgBt));
		assertEquals("0%", text(R.id.textViewBatt));
		assertEquals(0, ((ImageView) activity.findViewById(R.id.imgbat1)).getDrawable()
				.getLevel());
		controller.resume();
		assertTrue(WaitFor.until(() -> enabled(R.id.btnScan), 5000));
		assertEquals(art(R.drawable.btconnect), shown(R.id.imgBt));
		assertTrue(got("55 00 01 03", 2));
	}

	@Test
	public void headsetComingAndGoingWhileRunningOpensTheLinkEachTime() {
		// Starts from false, so only the connect broadcast can bring the link; nothing is paired
		// at launch.
		MainActivity.bluetoothConnected = false;
		launch();
		transmitter = new FmTransmitter(ADDR);
		// connect() pairs and then broadcasts the headset as connected, which btConnectReceiver
		// turns into MainActivity's flags.
		transmitter.connect(activity);
		assertTrue(WaitFor.until(() -> enabled(R.id.btnScan), 8000));
		transmitter.disconnect(activity);
		assertTrue(WaitFor.until(() -> !enabled(R.id.btnScan), 5000));
		// the polling thread looks every 3 s
		WaitFor.until(() -> false, 3500);
		transmitter.connect(activity);
		assertTrue(WaitFor.until(() -> enabled(R.id.btnScan), 8000));
		assertTrue(got("55 00 01 03", 2));
	}
}
