/*
 * Drives a Bluetooth-linked FM device from a rotary dial screen. A background thread polls a
 * shared connection flag every three seconds. When the flag turns true, the handler requests the
 * headset profile proxy, whose listener records the connected device's address and starts an SPP
 * connection thread that is given mHandler. Device traffic and UI updates meet in mHandler on the
 * main thread: it parses incoming 0x55-framed packets for scan results and battery voltage, and
 * when SPP connects it sends the region code, a battery query and the current frequency, then
 * starts a 3-second battery poll. Tuning comes from the +/- buttons, four presets kept in
 * SharedPreferences, and drag gestures on the dial, and a frequency goes out as a whole-MHz byte
 * plus a tenths byte.
 */
package com.valretro.btc026_woowi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class MainActivity extends Activity implements
		GestureDetector.OnGestureListener {
	BluetoothAdapter mBluetoothAdapter;
	BluetoothHeadset mBluetoothHeadset;
	/**
	 * Set by the headset profile listener and read by the detection thread, hence volatile; being
	 * static, it is shared across instances of the activity in the process.
	 */
	static volatile boolean bluetoothConnected = false;
	/**
	 * The value of bluetoothConnected that the detection thread last acted on; a difference
	 * between the two is what makes it post a message.
	 */
	private volatile boolean bluetoothConnectedHelper;
	/**
	 * Address of the connected headset found by the profile listener; connectSppReq opens the SPP
	 * link to this device.
	 */
	static String bluetoothConnectedAddr;
	BluetoothDevice btDev;

	ImageView mImageView;
	Bitmap mBitKedu_bj2x;
	GestureDetector mDetector;
	// get frequency reference
	TextView mtextFrequency;
	/**
	 * saveFrequency keeps the last tuned frequency between onStop and the next onCreate, and the
	 * four store keys hold preset frequencies, where 0f means the slot is empty.
	 */
	final String prefereces_frq = "saveFrequency";
	final String prefereces_store1 = "storeFre1";
	final String prefereces_store2 = "storeFre2";
	final String prefereces_store3 = "storeFre3";
	final String prefereces_store4 = "storeFre4";

	// timers reference
	private Timer getBatteryTimer;
	private TimerTask getBatteryTask;
	private Timer scanTimer;
	private TimerTask scanTask;

	/**
	 * What-codes handled by mHandler; for MESSAGE_READ the handler reads the received bytes from
	 * obj and their valid count from arg1.
	 */
	private final int MESSAGE_READ = 0x01;
	private final int MESSAGE_SPP_CONNECTED = 0x02;
	private final int MESSAGE_SPP_DISCONNECT = 0x03;
	private final int MESSAGE_GET_BATTERY_VAL = 0x04;
	private final int MESSAGE_SPP_CONNECT_FAIL = 0x05;
	private final int MESSAGE_BLUETOOTH_CONNECTED = 0x06;
	private final int MESSAGE_BLUETOOTH_DISCONNECTED = 0x07;
	private final int MESSAGE_FM_SCAN_FAIL = 0x08;

	/**
	 * Set when the 15-second scan timer fires, so a scan-result frame that arrives later is
	 * dropped instead of overwriting the display.
	 */
	private boolean scanTimeOut = false;
	/**
	 * Rotation animation length in milliseconds, short enough that each dial step looks like an
	 * immediate jump.
	 */
	private final int AnimationDuration = 10;
	btConnectThread mbtCnnThread;
	private boolean sppConnected = false;
	/**
	 * Keeps the detection loop running; onCreate sets it before starting the thread and onDestroy
	 * clears it, and battery frames are ignored while it is false.
	 */
	private volatile boolean btDetecting = false;
	/**
	 * Region code sent in sendCountry: 0x00 for CN, 0x01 for JP, 0x03 for US and 0x02 for any
	 * other locale. The 0x01 case also selects the 76–90 MHz tuning range instead of 88.1–107.9.
	 */
	int country = 0x02;

	Button mBtnDec;
	Button mBtnInc;
	Button mBtnScan;
	Button mBtnStore1;
	Button mBtnStore2;
	Button mBtnStore3;
	Button mBtnStore4;

	ClipDrawable mBattDrawable;
	ImageView mBattView;

	Bitmap dialBitmap = null;
	/**
	 * Accumulated dial angle given to RotateAnimation; the buttons change it by 1 per step, and
	 * gestures change it by the angle that onScroll computes.
	 */
	float CurrentRotation = 0;// current rotate angle
	/**
	 * Tuned frequency in MHz. Repeated float ±0.1 steps are not exact, which is why every display
	 * and send path rounds it to one decimal first.
	 */
	float CurrentFrequency = 88.1f;
	/**
	 * Last scroll point in raw screen coordinates; (0,0) means there is none yet, so onScroll
	 * measures from the gesture's down event instead.
	 */
	float saveX = 0, saveY = 0;
	/**
	 * Dial centre, recomputed on every scroll event.
	 */
	float orgX = 0, orgY = 0;
	/**
	 * Frequency last sent on finger lift; it starts at 0, so the first lift after any change
	 * sends.
	 */
	float freBack;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A frame starts with byte 0x55; byte 2 is its type, byte 3 its payload length, and
			// the payload starts at byte 4. A frame is handled only if it fits within arg1: a 0x55
			// at index 0 with length 2 needs arg1 of at least 6.
			case MESSAGE_READ:
				byte[] btBuffer = (byte[]) msg.obj;
				for (int i = 0; i < msg.arg1; i++) {
					if (btBuffer[i] == (byte) 0x55) {
						// check package length
						if ((btBuffer[i + 3] + 4 + i) <= msg.arg1) {
							// search finished
							if (btBuffer[i + 2] == (byte) 0x02) {
								// Type 0x02 is a scan result. If the scan already timed out, this
								// break leaves the frame loop, so the rest of the buffer is not
								// parsed.
								if (scanTimeOut) {
									break;
								}
								stopScanTimer();
								// Payload byte 0 is whole MHz and byte 1 is tenths: bytes 98 and 5
								// give 98 + 0.5 = 98.5.
								CurrentFrequency = btBuffer[i + 4] + btBuffer[i + 5] / 10f;
								mtextFrequency.setText(Float
										.toString(Math.round(CurrentFrequency * 10f) / 10f));

								// recover button label
								mBtnScan.setText(R.string.btn_scan);
								mBtnDec.setEnabled(true);
								mBtnInc.setEnabled(true);
								mBtnScan.setEnabled(true);
								mBtnStore1.setEnabled(true);
								mBtnStore2.setEnabled(true);
								mBtnStore3.setEnabled(true);
								mBtnStore4.setEnabled(true);
								mImageView.setEnabled(true);

								Toast.makeText(MainActivity.this, "搜台成功!",
										Toast.LENGTH_LONG).show();

							} else if (btBuffer[i + 2] == (byte) 0x03) {
								// Type 0x03 is a battery reading, ignored once detection has
								// stopped; as in the scan case, the break ends parsing of this
								// buffer.
								if (!btDetecting) {
									break;
								}
								// The payload is a big-endian 16-bit value built from bytes masked
								// to unsigned: 0x0F and 0x3C give 3900. It is capped at 4200
								// before scaling.
								int batVal = 0;
								batVal += btBuffer[i + 4] & 0xff;
								batVal = batVal << 8;
								batVal += btBuffer[i + 5] & 0xff;
								if (batVal >= 4200) {
									batVal = 4200;
								}
								// calcator battery value
								batVal = (int) ((batVal - 3000) / 1200f*100f);
								// The percentage is (value − 3000) / 1200 × 100, so 3900 gives 75
								// and 4200 gives 100; at 20 or below the red drawable is shown.
								if (batVal <= 20) {
									mBattView
											.setImageResource(R.drawable.battdrawablered);
								} else {
									mBattView
											.setImageResource(R.drawable.battdrawable);
								}
								// The ClipDrawable is fetched again because setImageResource just
								// replaced the view's drawable.
								mBattDrawable = (ClipDrawable) mBattView
										.getDrawable();
								// The level is 75 per percent plus 1000, on the 0..10000
								// ClipDrawable scale: 75% gives 6625 and 100% gives 8500.
								mBattDrawable.setLevel(batVal * 75+1000);
								// Update battery value
								TextView mTView = (TextView) findViewById(R.id.textViewBatt);
								mTView.setText(Integer.toString(batVal) + "%");
							}
						}
						// the loop's i++ steps over the frame's last byte
						i += 3 + btBuffer[i + 3];
					}
				}
				break;
			// Runs once the SPP link is up; the region code goes out before the frequency, and the
			// battery timer starts only now, so its queries have a connection thread to write to.
			case MESSAGE_SPP_CONNECTED:
				Drawable mDrawSppConn = getResources().getDrawable(
						R.drawable.btconnect);
				Bitmap mBitSppConn = ((BitmapDrawable) mDrawSppConn)
						.getBitmap();
				ImageView mImgVBt;
				mImgVBt = (ImageView) findViewById(R.id.imgBt);
				mImgVBt.setImageBitmap(mBitSppConn);
				// Must be set before sendCountry and sendFre, which send nothing while it is
				// false.
				sppConnected = true;
				//send Country
				sendCountry();
				//Get battery value
				getBatteryVal();
				//send current Frequencys
				sendFre(CurrentFrequency);
				//Start get battery value Timer
				startGetBatteryTimer();
				//button can press
				mBtnDec.setEnabled(true);
				mBtnInc.setEnabled(true);
				mBtnScan.setEnabled(true);
				mBtnStore1.setEnabled(true);
				mBtnStore2.setEnabled(true);
				mBtnStore3.setEnabled(true);
				mBtnStore4.setEnabled(true);
				mImageView.setEnabled(true);
				
				break;
			// The icon, battery and timer teardown runs only for the first disconnect after a
			// connect, guarded by sppConnected; the controls are disabled in either case.
			case MESSAGE_SPP_DISCONNECT:

				// checked button
				if (sppConnected) {
					sppConnected = false;
					Drawable mDrawSppDisConn = getResources().getDrawable(
							R.drawable.btdisconnect);
					Bitmap mBitSppDisConn = ((BitmapDrawable) mDrawSppDisConn)
							.getBitmap();
					mImgVBt = (ImageView) findViewById(R.id.imgBt);
					mImgVBt.setImageBitmap(mBitSppDisConn);
					// Stop get battery
					mBattDrawable = (ClipDrawable) mBattView.getDrawable();
					mBattDrawable.setLevel(0);
					// Update battery value
					TextView mTView = (TextView) findViewById(R.id.textViewBatt);
					mTView.setText("0%");
					// Stopping the poll means no battery queries are posted while there is no
					// link.
					stopGetBatteryTimer();
				}

				mBtnDec.setEnabled(false);
				mBtnInc.setEnabled(false);
				mBtnScan.setEnabled(false);
				mBtnStore1.setEnabled(false);
				mBtnStore2.setEnabled(false);
				mBtnStore3.setEnabled(false);
				mBtnStore4.setEnabled(false);
				mImageView.setEnabled(false);

				break;
			// Posted every 3 seconds by the battery timer task, so the write happens here on the
			// main thread.
			case MESSAGE_GET_BATTERY_VAL:
				getBatteryVal();
				break;
			case MESSAGE_SPP_CONNECT_FAIL:
				Toast.makeText(MainActivity.this, "连接 SPP 失败!", Toast.LENGTH_LONG)
						.show();
				break;

			// Posted by the detection thread when the flag turns true; getProxy starts the chain
			// that finds the headset address and opens SPP.
			case MESSAGE_BLUETOOTH_CONNECTED:
				getProxy();
				break;
			case MESSAGE_BLUETOOTH_DISCONNECTED:
				break;

			// Posted by the scan timer after 15 seconds with no scan result; setting scanTimeOut
			// makes a late result frame be ignored.
			case MESSAGE_FM_SCAN_FAIL:
				scanTimeOut = true;
				stopScanTimer();
				mBtnScan.setText(R.string.btn_scan);
				mBtnDec.setEnabled(true);
				mBtnInc.setEnabled(true);
				mBtnScan.setEnabled(true);
				mBtnStore1.setEnabled(true);
				mBtnStore2.setEnabled(true);
				mBtnStore3.setEnabled(true);
				mBtnStore4.setEnabled(true);
				mImageView.setEnabled(true);
				Toast.makeText(MainActivity.this, "搜台失败!", Toast.LENGTH_LONG)
						.show();
				break;

			}

		}
	};

	/**
	 * Arms a one-shot 15-second timeout for an FM scan, reusing any existing instances.
	 * stopScanTimer nulls both fields, because a cancelled Timer or TimerTask cannot be scheduled
	 * again.
	 */
	private void startScanTimer() {
		if (scanTimer == null) {
			scanTimer = new Timer();
		}
		if (scanTask == null) {
			scanTask = new TimerTask() {
				@Override
				public void run() {

					mHandler.obtainMessage(MESSAGE_FM_SCAN_FAIL, -1, -1, null)
							.sendToTarget();
				}
			};
		}
		scanTimer.schedule(scanTask, 15000);
	}

	/**
	 * Called both when a scan result arrives and on timeout; it cancels any pending timeout and
	 * clears both fields so the next scan builds fresh ones.
	 */
	private void stopScanTimer() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
	}

	/**
	 * Polls the battery every 3000 ms, the first time after 3000 ms, by posting to mHandler from
	 * the timer's own thread.
	 */
	private void startGetBatteryTimer() {
		if (getBatteryTimer == null) {
			getBatteryTimer = new Timer();
		}
		if (getBatteryTask == null) {
			getBatteryTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.obtainMessage(MESSAGE_GET_BATTERY_VAL, -1, -1,
							null).sendToTarget();
				}
			};
		}
		getBatteryTimer.schedule(getBatteryTask, 3000, 3000);
	}

	private void stopGetBatteryTimer() {
		if (getBatteryTimer != null) {
			getBatteryTimer.cancel();
			getBatteryTimer = null;
		}
		if (getBatteryTask != null) {
			getBatteryTask.cancel();
			getBatteryTask = null;
		}
	}

	/**
	 * Sends the 4-byte region frame 0x55, 0x00, 0x01, country, and only while an SPP link exists.
	 */
	private void sendCountry() {
		if (sppConnected) {
			byte[] sendData = { (byte) 0x55, (byte) 0x00, (byte) 0x01,
					(byte) country };

			mbtCnnThread.write(sendData);
		}
	}

	/**
	 * Builds the 5-byte frame 0x55, 0x01, 0x02, whole MHz, tenths. For 88.5 the tenths byte is
	 * (int) 885 − 88 × 10 = 5, giving 0x55 0x01 0x02 0x58 0x05. Callers round to one decimal
	 * first.
	 */
	private void sendFre(float fre) {
		if (sppConnected) {
			byte[] sendData = new byte[5];
			byte bTmp = (byte) ((int) (fre * 10f) - (int) (fre) * 10);
			sendData[0] = (byte) 0x55;
			sendData[1] = (byte) 0x01;
			sendData[2] = (byte) 0x02;
			sendData[3] = (byte) fre;
			sendData[4] = bTmp;
			Log.i("TAG---BlueTooth", "send current ff: " + Float.toString(fre));
			Log.i("TAG---BlueTooth",
					"send current f: " + Integer.toHexString(sendData[4]));
			mbtCnnThread.write(sendData);
		}
	}

	// get battery value
	private void getBatteryVal() {
		// Battery query frame 0x55, 0x03, 0x00; the handler parses battery replies as type-0x03
		// frames.
		byte[] sendData = { (byte) 0x55, (byte) 0x03, 0x00 };
		mbtCnnThread.write(sendData);
	}

	/**
	 * Starts a connection thread only when a headset is connected, no SPP link exists and a
	 * non-empty address was recorded; the thread is handed mHandler.
	 */
	private void connectSppReq() {
		if (bluetoothConnected && !sppConnected) {
			if (!bluetoothConnectedAddr.isEmpty()) {
				btDev = mBluetoothAdapter
						.getRemoteDevice(bluetoothConnectedAddr);
				mbtCnnThread = new btConnectThread(btDev, mHandler);
				mbtCnnThread.start();
			}
		}
	}

	/**
	 * Returns a copy of bm rotated by orientationDegree about its centre at scale 1, or null if
	 * memory runs out.
	 */
	private Bitmap adjustPhotoRotation(Bitmap bm, final float orientationDegree) {

		Matrix m = new Matrix();
		m.postScale(1f, 1f);
		m.postRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);
		Bitmap outputBitmap = null;
		try {
			outputBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			outputBitmap = null;
		}

		return outputBitmap;
	}

	// get Proxy
	public BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = null;
			}
		}

		// Takes the first device the proxy lists as connected, records its address, requests SPP
		// and releases the proxy. If no listed device is connected, the proxy is kept and the next
		// getProxy call closes it.
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				List<BluetoothDevice> dev = mBluetoothHeadset
						.getConnectedDevices();
				for (BluetoothDevice bd : dev) {
					if (mBluetoothHeadset.getConnectionState(bd) == BluetoothHeadset.STATE_CONNECTED) {
						bluetoothConnected = true;
						bluetoothConnectedHelper = true;
						bluetoothConnectedAddr = bd.getAddress();
						connectSppReq();
						// the proxy is only closed once a connected headset was found
						mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
								mBluetoothHeadset);
						break;
					}
				}
			}
		}
	};

	/**
	 * Asynchronous: the proxy arrives later in mProfileListener. Any earlier proxy is closed
	 * first, so only one is held at a time. It is called from onResume and when the detection
	 * thread sees a new connection.
	 */
	public void getProxy() {
		if (mBluetoothHeadset != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
					mBluetoothHeadset);
		}
		mBluetoothAdapter.getProfileProxy(MainActivity.this, mProfileListener,
				BluetoothProfile.HEADSET);
	}

	// create new thread to detect bluetooth connections
	private Thread detectBtConnectThread = new Thread() {
		@Override
		public void run() {
			// Checks every 3 seconds while btDetecting is true and posts only when the flag has
			// changed since the last pass; an interrupt just cuts one sleep short.
			while (btDetecting) {
				// if bluetoothconnect flag change
				if (bluetoothConnectedHelper != bluetoothConnected) {
					// check again
					bluetoothConnectedHelper = bluetoothConnected;
					// Get bluetooth Proxy
					Message message = new Message();
					if (bluetoothConnectedHelper) {
						message.what = MESSAGE_BLUETOOTH_CONNECTED;
					} else {
						message.what = MESSAGE_BLUETOOTH_DISCONNECTED;
					}
					mHandler.sendMessage(message);
				}

				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Load background picture
		Drawable mDrawKedu_bj2x = getResources()
				.getDrawable(R.drawable.kedu_bj2x);
		mBitKedu_bj2x = ((BitmapDrawable) mDrawKedu_bj2x).getBitmap();
		// The activity itself is the gesture listener, so the dial's touches reach onDown,
		// onScroll and onFling below.
		mDetector = new GestureDetector(this);

		mImageView = (ImageView) findViewById(R.id.imageView2);
		mBtnDec = (Button) findViewById(R.id.btnDec);
		mBtnInc = (Button) findViewById(R.id.btnInc);
		mBtnScan = (Button) findViewById(R.id.btnScan);
		mBtnStore1 = (Button) findViewById(R.id.btnStore1);
		mBtnStore2 = (Button) findViewById(R.id.btnStore2);
		mBtnStore3 = (Button) findViewById(R.id.btnStore3);
		mBtnStore4 = (Button) findViewById(R.id.btnStore4);

		mBattView = (ImageView) findViewById(R.id.imgbat1);
		mtextFrequency = (TextView) findViewById(R.id.textFrequency);

		// get default country
		String mCountry = Locale.getDefault().getCountry();
		// The default locale picks the region code, which also decides the tuning range used by
		// every stepping path.
		if (mCountry.compareToIgnoreCase("CN") == 0) {
			country = 0x00;
		} else if (mCountry.compareToIgnoreCase("JP") == 0) {
			country = 0x01;
			CurrentFrequency = 76;
		} else if (mCountry.compareToIgnoreCase("US") == 0) {
			country = 0x03;
		}
		// With no Bluetooth adapter the activity finishes at once; a disabled adapter only gets a
		// warning and setup continues.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "你的手机没有蓝牙!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(this, "蓝牙已关闭!", Toast.LENGTH_LONG).show();
		}

		SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
		// The saved frequency (88.1 by default) is rounded to one decimal for both display and
		// later stepping.
		CurrentFrequency = saveFrq.getFloat(prefereces_frq, 88.1f);
		mtextFrequency.setText(Float.toString(Math.round(CurrentFrequency * 10f) / 10f));
		CurrentFrequency = Math.round(CurrentFrequency * 10f) / 10f;

		// set preset button
		float fstoreTmp = saveFrq.getFloat(prefereces_store1, 0f);
		// A preset slot holding 0f counts as empty and shows its slot number instead of a
		// frequency.
		if (fstoreTmp == 0f) {
			mBtnStore1.setText("1");
		} else {
			mBtnStore1.setText(Float.toString(Math.round(fstoreTmp * 10f) / 10f));
		}
		fstoreTmp = saveFrq.getFloat(prefereces_store2, 0f);
		if (fstoreTmp == 0f) {
			mBtnStore2.setText("2");
		} else {
			mBtnStore2
					.setText(Float.toString(Math.round(fstoreTmp * 10f) / 10f));
		}

		fstoreTmp = saveFrq.getFloat(prefereces_store3, 0f);
		if (fstoreTmp == 0f) {
			mBtnStore3.setText("3");
		} else {
			mBtnStore3
					.setText(Float.toString(Math.round(fstoreTmp * 10f) / 10f));
		}

		fstoreTmp = saveFrq.getFloat(prefereces_store4, 0f);
		if (fstoreTmp == 0f) {
			mBtnStore4.setText("4");
		} else {
			mBtnStore4
					.setText(Float.toString(Math.round(fstoreTmp * 10f) / 10f));
		}

		// All controls start disabled and are enabled by MESSAGE_SPP_CONNECTED.
		mBtnDec.setEnabled(false);
		mBtnInc.setEnabled(false);
		mBtnScan.setEnabled(false);
		mBtnStore1.setEnabled(false);
		mBtnStore2.setEnabled(false);
		mBtnStore3.setEnabled(false);
		mBtnStore4.setEnabled(false);
		mImageView.setEnabled(false);
		// start thread
		bluetoothConnectedHelper = bluetoothConnected;
		btDetecting = true;
		detectBtConnectThread.start();

		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// onDown returns true, so the view keeps receiving the rest of the gesture through
				// the detector.
				return mDetector.onTouchEvent(event);
			}

		});

		mBtnDec.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View v) {
				float ffTemp;
				// One step is 0.1 MHz and 1 unit of rotation; below the range floor the frequency
				// wraps to the top, so outside JP 88.1 − 0.1 becomes 107.9.
				CurrentRotation -= 1f;
				CurrentFrequency -= 0.1f;
				if (country == 0x01) {
					if (CurrentFrequency < 76f) {
						CurrentFrequency = 90f;
					}
				} else {
					if (CurrentFrequency < 88.1f) {
						CurrentFrequency = 107.9f;
					}
				}
				// The first rotation snapshots the dial into dialBitmap and switches the view to
				// matrix scaling; the null check makes this happen only once.
				if (dialBitmap == null) {
					mImageView.setDrawingCacheEnabled(true);
					dialBitmap = Bitmap.createBitmap(mImageView.getDrawingCache());
					mImageView.setDrawingCacheEnabled(false);
					mImageView.setScaleType(ScaleType.MATRIX);
				}
				// With CurrentRotation at R after the decrement above, the arguments evaluate to
				// from R+1 and to R, leaving the field at R, so the dial animates from the old
				// angle to the new one.
				RotateAnimation rotateAnimation = new RotateAnimation(
						CurrentRotation += 1f, CurrentRotation -= 1.0f,
						mImageView.getWidth() / 2,
						mImageView.getHeight() / 2f);
				// Fill-after keeps the dial at its end angle after the animation finishes.
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setDuration(AnimationDuration);
				mImageView.startAnimation(rotateAnimation);
				ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
				mtextFrequency.setText(Float.toString(ffTemp));
				// send current frequency
				sendFre(ffTemp);

			}
		});

		mBtnInc.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				float ffTemp;
				CurrentRotation += 1f;
				// Above the range ceiling the frequency wraps to the floor; in JP, 90 + 0.1
				// becomes 76.
				CurrentFrequency += 0.1f;
				if (country == 0x01) {
					if (CurrentFrequency > 90f) {
						CurrentFrequency = 76f;
					}
				} else {
					if (CurrentFrequency > 107.9f) {
						CurrentFrequency = 88.1f;
					}
				}
				if (dialBitmap == null) {
					mImageView.setDrawingCacheEnabled(true);
					dialBitmap = Bitmap.createBitmap(mImageView.getDrawingCache());
					mImageView.setDrawingCacheEnabled(false);
					mImageView.setScaleType(ScaleType.MATRIX);
				}
				// The arguments evaluate to from R−1 and to R, so the field ends where the
				// increment above left it.
				RotateAnimation rotateAnimation = new RotateAnimation(
						CurrentRotation -= 1f, CurrentRotation += 1f,
						mImageView.getWidth() / 2,
						mImageView.getHeight() / 2f);
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setDuration(AnimationDuration);
				mImageView.startAnimation(rotateAnimation);
				ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
				mtextFrequency.setText(Float.toString(ffTemp));
				// send current frequency
				sendFre(ffTemp);

			}
		});

		mBtnScan.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A scan starts only with an SPP link: it sends 0x55, 0x02, 0x00, locks the
				// controls until a result or a timeout, and clears scanTimeOut before arming the
				// 15-second timer.
				if (sppConnected) {
					byte[] sendData = { (byte) 0x55, (byte) 0x02, 0x00 };
					mbtCnnThread.write(sendData);
					mBtnScan.setText("正在搜台...");
					mBtnDec.setEnabled(false);
					mBtnInc.setEnabled(false);
					mBtnScan.setEnabled(false);
					mBtnStore1.setEnabled(false);
					mBtnStore2.setEnabled(false);
					mBtnStore3.setEnabled(false);
					mBtnStore4.setEnabled(false);
					mImageView.setEnabled(false);
					scanTimeOut = false;
					startScanTimer();
				}
			}
		});

		// Store 1 slot
		mBtnStore1.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				float ftmp;
				float ffTemp;
				// Each click reads the slot again; an empty slot (0f) leaves the frequency
				// unchanged and sends nothing.
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				ftmp = saveFrq.getFloat(prefereces_store1, 0f);
				if (ftmp != 0f) {
					CurrentFrequency = ftmp;
					ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
					mtextFrequency.setText(Float.toString(ffTemp));
					sendFre(ffTemp);
				}
			}
		});

		// Store 2 slot
		mBtnStore2.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				float ftmp;
				float ffTemp;
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				ftmp = saveFrq.getFloat(prefereces_store2, 0f);
				if (ftmp != 0f) {
					CurrentFrequency = ftmp;
					ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
					mtextFrequency.setText(Float.toString(ffTemp));
					sendFre(ffTemp);
				}
			}
		});

		// Store 3 slot
		mBtnStore3.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				float ftmp;
				float ffTemp;
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				ftmp = saveFrq.getFloat(prefereces_store3, 0f);
				if (ftmp != 0f) {
					CurrentFrequency = ftmp;
					ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
					mtextFrequency.setText(Float.toString(ffTemp));
					sendFre(ffTemp);
				}
			}
		});

		// Store 4 slot
		mBtnStore4.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				float ftmp;
				float ffTemp;
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				ftmp = saveFrq.getFloat(prefereces_store4, 0f);
				if (ftmp != 0f) {
					CurrentFrequency = ftmp;
					ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
					mtextFrequency.setText(Float.toString(ffTemp));
					sendFre(ffTemp);
				}
			}
		});
		// store current fre
		mBtnStore1.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Saves the unrounded current frequency with a synchronous commit and shows the
				// rounded value on the button; returning true keeps the ordinary click from also
				// firing.
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				Editor eEditor = saveFrq.edit();
				eEditor.putFloat(prefereces_store1, CurrentFrequency);
				eEditor.commit();
				mBtnStore1.setText(Float.toString(Math.round(CurrentFrequency
						* 10f) / 10f));
				Toast.makeText(MainActivity.this, "预存1保存成功!", Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

		// store 2
		mBtnStore2.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				Editor eEditor = saveFrq.edit();
				eEditor.putFloat(prefereces_store2, CurrentFrequency);
				eEditor.commit();
				mBtnStore2.setText(Float.toString(Math.round(CurrentFrequency
						* 10f) / 10f));
				Toast.makeText(MainActivity.this, "预存2保存成功!", Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

		// store 3
		mBtnStore3.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				Editor eEditor = saveFrq.edit();
				eEditor.putFloat(prefereces_store3, CurrentFrequency);
				eEditor.commit();
				mBtnStore3.setText(Float.toString(Math.round(CurrentFrequency
						* 10f) / 10f));
				Toast.makeText(MainActivity.this, "预存3保存成功!", Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

		// store 4
		mBtnStore4.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
				Editor eEditor = saveFrq.edit();
				eEditor.putFloat(prefereces_store4, CurrentFrequency);
				eEditor.commit();
				mBtnStore4.setText(Float.toString(Math.round(CurrentFrequency
						* 10f) / 10f));
				Toast.makeText(MainActivity.this, "预存4保存成功!", Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

	}

	/*
	 * this fun is to rotate action clockwise
	 */
	private void clockwiseHandler(float rote) {
		// Adds the gesture angle to the dial rotation, but the frequency moves by exactly +0.1
		// with wraparound. Nothing is sent here; onTouchEvent sends on finger lift.
		CurrentRotation += rote;

		if (dialBitmap == null) {
			mImageView.setDrawingCacheEnabled(true);
			dialBitmap = Bitmap.createBitmap(mImageView.getDrawingCache());
			mImageView.setDrawingCacheEnabled(false);
			mImageView.setScaleType(ScaleType.MATRIX);
		}
		// The arguments evaluate to from R−1 and to R, so the net change to CurrentRotation is the
		// rote added above.
		RotateAnimation rotateAnimation = new RotateAnimation(
				CurrentRotation -= 1f, CurrentRotation += 1f,
				mImageView.getWidth() / 2,
				mImageView.getHeight() / 2f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(AnimationDuration);
		mImageView.startAnimation(rotateAnimation);
		CurrentFrequency += 0.1f;
		if (country == 0x01) {
			if (CurrentFrequency > 90f) {
				CurrentFrequency = 76f;
			}
		} else {
			if (CurrentFrequency > 107.9f) {
				CurrentFrequency = 88.1f;
			}
		}
		float ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
		mtextFrequency.setText(Float.toString(ffTemp));

	}

	/*
	 * this fun is to rotate action counterclockwise
	 */
	private void counterClockwiseHandler(float rote) {
		// Mirror of clockwiseHandler: subtracts the angle and steps the frequency down by 0.1 with
		// wraparound.
		CurrentRotation -= rote;

		if (dialBitmap == null) {
			mImageView.setDrawingCacheEnabled(true);
			dialBitmap = Bitmap.createBitmap(mImageView.getDrawingCache());
			mImageView.setDrawingCacheEnabled(false);
			mImageView.setScaleType(ScaleType.MATRIX);
		}
		RotateAnimation rotateAnimation = new RotateAnimation(
				CurrentRotation += 1f, CurrentRotation -= 1f,
				mImageView.getWidth() / 2,
				mImageView.getHeight() / 2f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(AnimationDuration);
		mImageView.startAnimation(rotateAnimation);
		// Below the floor the frequency wraps to the top, so in JP 76 − 0.1 becomes 90.
		CurrentFrequency -= 0.1f;
		if (country == 0x01) {
			if (CurrentFrequency < 76f) {
				CurrentFrequency = 90f;
			}
		} else {
			if (CurrentFrequency < 88.1f) {
				CurrentFrequency = 107.9f;
			}
		}
		float ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
		mtextFrequency.setText(Float.toString(ffTemp));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving here lets onCreate restore the frequency on the next launch.
		SharedPreferences saveFrq = getPreferences(MODE_PRIVATE);
		Editor eEditor = saveFrq.edit();
		eEditor.putFloat(prefereces_frq, CurrentFrequency);
		eEditor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The SPP connection thread is cancelled whenever the activity leaves the foreground.
		if (mbtCnnThread != null) {
			mbtCnnThread.cancel();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting the proxy again lets the listener restart SPP through connectSppReq when a
		// headset is connected and no link is up.
		getProxy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		super.onStop();
		if (mbtCnnThread != null) {
			mbtCnnThread.cancel();
		}
		// Clearing btDetecting ends the detection loop after its current sleep; both timers and
		// the headset proxy are released.
		btDetecting = false;
		stopGetBatteryTimer();
		stopScanTimer();
		if (mBluetoothHeadset != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
					mBluetoothHeadset);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture, so the scroll events that follow reach onScroll.
		return true;
	}

	// fling means finger off the screen,then handle last operation
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Clearing the saved point makes the next gesture measure from its own down event.
		saveX = 0;
		saveY = 0;

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	// turn drag movements on the dial into clockwise or counterclockwise steps
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Raw screen coordinates, compared below with a centre taken from the view's position and
		// size.
		float currentX = e2.getRawX();
		float currentY = e2.getRawY();
		orgX = mImageView.getLeft() + mImageView.getWidth() / 2;
		orgY = mImageView.getTop() + mImageView.getHeight() / 2;
		if (saveX == 0 && saveY == 0) {
			// Law of cosines over the previous point, the current point and the dial centre:
			// rotation is the angle at the previous point, in radians. With cc = 3, aa = 4 and bb
			// = 5, (9 + 16 − 25) / 24 = 0 gives π/2.
			float aa = (float) Math.sqrt(Math.pow(currentX - e1.getRawX(), 2)
					+ Math.pow(currentY - e1.getRawY(), 2));
			float bb = (float) Math.sqrt(Math.pow(currentX - orgX, 2)
					+ Math.pow(currentY - orgY, 2));
			float cc = (float) Math.sqrt(Math.pow(e1.getRawX() - orgX, 2)
					+ Math.pow(e1.getRawY() - orgY, 2));

			float rotation = (float) Math.acos((Math.pow(cc, 2)
					+ Math.pow(aa, 2) - Math.pow(bb, 2))
					/ (2 * cc * aa));

			// avoid screen jitter
			if (Math.abs(currentY - e1.getRawY()) < 50f) {
				// The first step of a gesture is skipped until it has moved at least 50 px
				// vertically from the down point; saveX stays 0, so the next event measures from
				// the down point again.
				return false;
			}
			// first quadrant
			if (currentX >= orgX && currentY <= orgY) {
				// rotata clockwise
				if (currentX - e1.getRawX() > 0 && currentY - e1.getRawY() > 0) {
					// Screen y grows downward, so in the upper-right quadrant a move right and
					// down counts as clockwise; a move that fits neither sign pair changes
					// nothing.
					clockwiseHandler(rotation);
				} else if (currentX - e1.getRawX() < 0
						&& currentY - e1.getRawY() < 0) {
					counterClockwiseHandler(rotation);
				}
			} else if (currentX < orgX && currentY < orgY) {
				// 2 quadrant
				if (currentX - e1.getRawX() > 0 && currentY - e1.getRawY() < 0) {
					clockwiseHandler(rotation);
				} else if (currentX - e1.getRawX() < 0
						&& currentY - e1.getRawY() > 0) {
					counterClockwiseHandler(rotation);
				}

			} else if (currentX < orgX && currentY > orgY) {
				// 3 quadrant
				if (currentX - e1.getRawX() < 0 && currentY - e1.getRawY() < 0) {
					clockwiseHandler(rotation);
				} else if (currentX - e1.getRawX() > 0
						&& currentY - e1.getRawY() > 0) {
					counterClockwiseHandler(rotation);
				}
			} else if (currentX > orgX && currentY > orgY) {
				// 4 quadrant
				if (currentX - e1.getRawX() < 0 && currentY - e1.getRawY() > 0) {
					clockwiseHandler(rotation);
				} else if (currentX - e1.getRawX() > 0
						&& currentY - e1.getRawY() < 0) {
					counterClockwiseHandler(rotation);
				}
			}
		} else {
			// Later steps measure from the previous scroll point instead of the down point, using
			// the same triangle and quadrant rules.
			float aa = (float) Math.sqrt(Math.pow(currentX - saveX, 2)
					+ Math.pow(currentY - saveY, 2));
			float bb = (float) Math.sqrt(Math.pow(currentX - orgX, 2)
					+ Math.pow(currentY - orgY, 2));
			float cc = (float) Math.sqrt(Math.pow(saveX - orgX, 2)
					+ Math.pow(saveY - orgY, 2));

			float rotation = (float) Math.acos((Math.pow(cc, 2)
					+ Math.pow(aa, 2) - Math.pow(bb, 2))
					/ (2 * cc * aa));
			// first quadrant
			if (currentX >= orgX && currentY <= orgY) {

				if (currentX - saveX > 0 && currentY - saveY > 0) {
					clockwiseHandler(rotation);
				} else if (currentX - saveX < 0 && currentY - saveY < 0) {
					counterClockwiseHandler(rotation);
				}
			} else if (currentX < orgX && currentY < orgY) {
				// 2 quadrant
				if (currentX - saveX > 0 && currentY - saveY < 0) {
					clockwiseHandler(rotation);
				} else if (currentX - saveX < 0 && currentY - saveY > 0) {
					counterClockwiseHandler(rotation);
				}

			} else if (currentX < orgX && currentY > orgY) {
				// 3 quadrant
				if (currentX - saveX < 0 && currentY - saveY < 0) {
					clockwiseHandler(rotation);
				} else if (currentX - saveX > 0 && currentY - saveY > 0) {
					counterClockwiseHandler(rotation);
				}
			} else if (currentX > orgX && currentY > orgY) {
				// 4 quadrant
				if (currentX - saveX < 0 && currentY - saveY > 0) {
					clockwiseHandler(rotation);
				} else if (currentX - saveX > 0 && currentY - saveY < 0) {
					counterClockwiseHandler(rotation);
				}
			}
		}

		// Stored so the next scroll event measures from this point.
		saveX = currentX;
		saveY = currentY;

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	// only one touch at the screen
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// when the finger is lifted, send the frequency if it changed
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// On finger lift, sends the rounded frequency only if it changed since the last send, so a
		// whole drag produces a single frame.
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
			if (freBack != CurrentFrequency) {
				float ffTemp = Math.round(CurrentFrequency * 10f) / 10f;
				sendFre(ffTemp);
				freBack = CurrentFrequency;
			}
			break;
		}
		return false;
	}

}
