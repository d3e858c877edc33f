/*
 * Tests setting a code through taps on the ten pads, and holds the helpers other tests import:
 * PADS, type and prefs. A new code must be entered twice in a row, and a stored code must first be
 * typed correctly. Every check reads the title text and the Pattern preference.
 */
package com.lorrono.lovelockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.lorrono.lovelockscreen.activity.SetPasswordActivity;
import com.lorrono.lovelockscreen.lock.screen.LockScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {
	/**
	 * The array is indexed by digit: PADS[0] is img_pad0 and PADS[1] is img_pad, whose id has no
	 * number.
	 */
	static final int[] PADS = { R.id.img_pad0, R.id.img_pad, R.id.img_pad2, R.id.img_pad3, R.id.img_pad4,
			R.id.img_pad5, R.id.img_pad6, R.id.img_pad7, R.id.img_pad8, R.id.img_pad9 };

	static void type(Activity activity, String digits) {
		type(activity.getWindow().getDecorView(), digits);
	}

	static void type(View root, String digits) {
		for (char c : digits.toCharArray()) {
			// what the main looper holds (the shake and reset) runs before the next tap
			ShadowLooper.idleMainLooper();
			// c - '0' turns a digit character into its index, so '7' becomes 7. Any non-digit
			// character falls outside the array.
			root.findViewById(PADS[c - '0']).performClick();
		}
	}

	static SharedPreferences prefs() {
		// This is the same file and mode MainActivity uses, so the tests see exactly what the app
		// stores.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_set_passwd_title)).getText().toString();
	}

	@Test
	public void codeEnteredTwiceIsSavedAndStartsTheScreenWatch() {
		SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		type(activity, "1234");
		// Four digits complete an entry, and the title then asks for the same code again.
		assertEquals(activity.getString(R.string.set_passwd_again_title), title(activity));
		type(activity, "1234");

		assertEquals("1234", prefs().getString("Pattern", null));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Saving the code starts LockScreenService from this screen, which is the step
		// MainActivity leaves to it.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aDifferentSecondEntryIsRefusedAndStartsOver() {
		SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		type(activity, "1234");
		type(activity, "5678");
		assertEquals(activity.getString(R.string.passwd_not_matched), title(activity));
		assertNull(prefs().getString("Pattern", null));

		// The mismatch message stays until the looper runs. After that the first-entry title
		// returns and the earlier entry is discarded.
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.set_passwd_title), title(activity));
		type(activity, "5678");
		type(activity, "5678");
		assertEquals("5678", prefs().getString("Pattern", null));
	}

	@Test
	public void theOldCodeIsAskedForFirst() {
		prefs().edit().putString("Pattern", "4321").commit();
		SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		assertEquals(activity.getString(R.string.pattern_draw_unlock), title(activity));

		type(activity, "1111");
		type(activity, "1111");
		type(activity, "1111");
		// Three wrong tries leave both the prompt and the stored code unchanged, and the right
		// code is still accepted after them.
		assertEquals(activity.getString(R.string.pattern_draw_unlock), title(activity));
		assertEquals("4321", prefs().getString("Pattern", null));

		type(activity, "4321");
		assertEquals(activity.getString(R.string.set_passwd_title), title(activity));
		type(activity, "9999");
		type(activity, "9999");
		assertEquals("9999", prefs().getString("Pattern", null));
	}

	@Test
	public void deleteKeyRemovesTheLastDigit() {
		SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		// Delete on an empty entry does nothing. After 1 and 2 it removes the 2, so typing 345
		// completes 1345 as the first entry.
		activity.findViewById(R.id.txtXBtn).performClick();
		type(activity, "12");
		activity.findViewById(R.id.txtXBtn).performClick();
		type(activity, "345");
		type(activity, "1345");
		assertEquals("1345", prefs().getString("Pattern", null));
	}
}
