/*
 * Drives MainActivity through real clicks, then checks what it stored in SettingPreference and
 * what the activity shadow recorded it asking to start or stop. Each test builds a fresh activity,
 * so the boxes start from the saved values.
 */
package com.lorrono.lovelockscreen;

import static com.lorrono.lovelockscreen.SetPasswordActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.lorrono.lovelockscreen.activity.MainActivity;
import com.lorrono.lovelockscreen.activity.SetKeypadPhotoActivity;
import com.lorrono.lovelockscreen.activity.SetPasswordActivity;
import com.lorrono.lovelockscreen.lock.screen.LockScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static String nextActivity(Activity activity) {
		// Consumes the next started activity intent. If nothing was started, this fails with a
		// NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void lockWithNoCodeAsksForOneAndButtonsOpenTheScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// performClick toggles the box and fires onCheckedChanged, which is the same path a user
		// tap takes.
		activity.findViewById(R.id.check_box).performClick();
		assertTrue(prefs().getBoolean("check_box", false));
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SetPasswordActivity.class.getName(), forResult.intent.getComponent().getClassName());
		// No code is stored, so no service is started until SetPasswordActivity saves one.
		assertNull(shadowOf(activity).getNextStartedService());

		activity.findViewById(R.id.btn_set_password).performClick();
		assertEquals(SetPasswordActivity.class.getName(), nextActivity(activity));
		activity.findViewById(R.id.btn_set_keypad_photo).performClick();
		assertEquals(SetKeypadPhotoActivity.class.getName(), nextActivity(activity));
	}

	@Test
	public void lockWithACodeStartsAndStopsTheScreenWatch() {
		prefs().edit().putString("Pattern", "1234").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.check_box).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
		// Turning the box on with a code stored both stops and starts the service. This line
		// drains that stop so the next assertion sees the stop caused by turning the box off.
		shadowOf(activity).getNextStoppedService(); // the restart's stop

		activity.findViewById(R.id.check_box).performClick();
		assertFalse(prefs().getBoolean("check_box", true));
		Intent stopped = shadowOf(activity).getNextStoppedService();
		assertEquals(LockScreenService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void photoBoxSavesItsSettingAndShowsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.check_box_capture).performClick();
		assertTrue(prefs().getBoolean("AUTO_CAPTURE_IMG", false));

		// A second activity reads the box state back from preferences, which shows the value was
		// stored and not only displayed.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.check_box_capture)).isChecked());
	}
}
