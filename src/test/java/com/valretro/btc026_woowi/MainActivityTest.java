package com.valretro.btc026_woowi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void grantBluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH);
	}

	@Test
	public void launchShowsDefaultFrequencyEmptyPresetsAndLockedControls() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class)
				.setup().get();
		assertEquals("88.1", ((TextView) activity.findViewById(R.id.textFrequency))
				.getText().toString());
		int[] presets = { R.id.btnStore1, R.id.btnStore2, R.id.btnStore3,
				R.id.btnStore4 };
		for (int i = 0; i < presets.length; i++) {
			Button preset = (Button) activity.findViewById(presets[i]);
			assertEquals(Integer.toString(i + 1), preset.getText().toString());
			assertFalse(preset.isEnabled());
		}
		assertFalse(activity.findViewById(R.id.btnDec).isEnabled());
		assertFalse(activity.findViewById(R.id.btnInc).isEnabled());
		assertFalse(activity.findViewById(R.id.btnScan).isEnabled());
		assertFalse(activity.findViewById(R.id.imageView2).isEnabled());
	}
}
