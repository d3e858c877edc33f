/*
 * Robolectric tests of the lock path. They cover LockScreenService reacting to screen and boot
 * broadcasts, and PasswordLockService adding its view through the WindowManager, checking the
 * code, vibrating, photographing on request and giving way to a ringing call. Before each test a
 * code of 1234 is stored and the lock box is on. The tests share SettingPreference and the typing
 * helper with SetPasswordActivityTest, and they idle the main looper after broadcasts so that
 * receivers run before the asserts.
 */
package com.lorrono.lovelockscreen;

import static com.lorrono.lovelockscreen.SetPasswordActivityTest.type;
import static com.lorrono.lovelockscreen.SetPasswordActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrono.lovelockscreen.activity.PasswordLockService;
import com.lorrono.lovelockscreen.lock.screen.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockPathTest {
	Application app = RuntimeEnvironment.getApplication();

	static List<View> lockViews() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The lock is a view added through WindowManager, so it is looked up in the shadow's list
		// of added views.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	static View lockView() {
		return lockViews().get(lockViews().size() - 1);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	String nextService() {
		// getNextStartedService consumes the intent, so each call returns the next started
		// service, and null once none are left.
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	File[] photos() {
		// listFiles gives null while the folder does not exist. The first wrong-code check relies
		// on this to show that no photo was taken.
		return new File(Environment.getExternalStorageDirectory(), "PhotoKeypadLockScreen_WatchDog").listFiles();
	}

	@Before
	public void saveCode() {
		// With a code stored and the box on, the services behave as in normal use. Tests that need
		// another setting overwrite these values.
		prefs().edit().putString("Pattern", "1234").putBoolean("check_box", true).commit();
	}

	@Test
	public void enabledWatchLocksOnScreenOffAndRestartsItself() {
		ServiceController<LockScreenService> watch = Robolectric.buildService(LockScreenService.class).create();
		// This only checks that a screen receiver was registered on create. The lock itself is
		// triggered by SCREEN_OFF.
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals(PasswordLockService.class.getName(), nextService());

		watch.destroy();
		assertEquals(LockScreenService.class.getName(), nextService());
	}

	@Test
	public void disabledWatchListensToNothingAndStaysDown() {
		prefs().edit().putBoolean("check_box", false).commit();
		ServiceController<LockScreenService> watch = Robolectric.buildService(LockScreenService.class).create();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
		watch.destroy();
		// Boot is sent after destroy, so the null shows that neither the destroyed service nor the
		// boot receiver started anything while the lock is disabled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(nextService());
	}

	@Test
	public void bootStartsTheEnabledWatch() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(LockScreenService.class.getName(), nextService());
	}

	@Test
	public void rightCodeOpensTheLockAndCountsIt() {
		// The name is stored before the service is created, because the view shows the name it
		// read when it was built.
		prefs().edit().putString("MY_NAME", "Anna").commit();
		ServiceController<PasswordLockService> lock = Robolectric.buildService(PasswordLockService.class).create();
		View view = lockView();
		assertEquals("Anna", text(view, R.id.txtMyName));
		assertTrue(text(view, R.id.txt_time).matches("\\d\\d:\\d\\d"));
		assertFalse(text(view, R.id.txt_date).isEmpty());

		type(view, "1234");
		assertTrue(shadowOf(lock.get()).isStoppedBySelf());
		assertEquals(2, prefs().getInt("numberOpenLock", 0));
		lock.destroy();
		assertFalse(lockViews().contains(view));
		// A call after the unlock reaches no listener of the stopped lock
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	@Test
	public void wrongCodeKeepsItLockedVibratesAndPhotographsWhenAsked() {
		ServiceController<PasswordLockService> lock = Robolectric.buildService(PasswordLockService.class).create();
		View view = lockView();
		assertEquals(app.getString(R.string.i_love_you), text(view, R.id.txtMyName));

		type(view, "9999");
		// Idling runs the posted shake and reset, so the fourth marker is checked after it has
		// gone back to empty_lock.
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(lock.get()).isStoppedBySelf());
		assertTrue(lockViews().contains(view));
		ImageView marker = (ImageView) view.findViewById(R.id.txtPass4);
		assertEquals(R.drawable.empty_lock, shadowOf(marker.getDrawable()).getCreatedFromResId());
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(photos());

		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 faces back and camera 1 faces front, so a last opened id of 1 shows that
		// TakePhoto preferred the front camera over the first one.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		prefs().edit().putBoolean("AUTO_CAPTURE_IMG", true).commit();
		type(view, "9999");
		// No idle runs between typing and this check, so the photo is expected to be on disk once
		// the fourth digit has been typed.
		assertEquals(1, photos().length);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void ringingCallRemovesTheLock() {
		PasswordLockService lock = Robolectric.setupService(PasswordLockService.class);
		View view = lockView();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringing state reaches the lock's phone listener when the looper is idled. After that
		// the view must be gone and the service must have stopped itself.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		ShadowLooper.idleMainLooper();
		assertFalse(lockViews().contains(view));
		assertTrue(shadowOf(lock).isStoppedBySelf());
	}
}
