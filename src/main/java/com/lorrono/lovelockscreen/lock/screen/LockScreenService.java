/*
 * Runs as a sticky background service that counts screen-offs and shows an interstitial ad on
 * every sixth one. It registers a ScreenStateReceiver for screen on and off, with itself as
 * listener, only when a pattern is saved and the lock checkbox is set. The counter persists in
 * "SettingPreference". When destroyed, the service starts itself again while the checkbox stays
 * set.
 */
package com.lorrono.lovelockscreen.lock.screen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.lorrono.lovelockscreen.util.AdMobInterstitialHelper;

public class LockScreenService extends Service implements ScreenStateReceiver.ScreenOffListener {
	/**
	 * Set in onCreate and not cleared here, so getInstance returns null until a service is first
	 * created.
	 */
	private static LockScreenService mInstance;
	OutgoingReceiver mOutgoingReceiver;
	PendingIntent pintent;
	private ScreenStateReceiver
			screenStateReceiver;
	private SharedPreferences prefs = null;
	private Intent myintent = null;
	int numberOpenLock = 0;

	public static LockScreenService getInstance() {
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
		// Defaults to 1 when nothing is stored, so the first screen-off makes it 2.
		numberOpenLock = prefs.getInt("numberOpenLock", 1);

		mInstance = this;

		String pattern = prefs.getString("Pattern", "");
		boolean checkBoxTag = prefs.getBoolean("check_box", false);

		// Needs both a non-empty pattern and the checkbox; otherwise no receiver is registered and
		// the screen callbacks below are not reached through this service.
		if (!TextUtils.isEmpty(pattern) && checkBoxTag) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenStateReceiver = new ScreenStateReceiver(this);
			registerReceiver(screenStateReceiver, filter);
		}

	}

	@Override
	public void onDestroy() {
		// Null when onCreate skipped registration.
		if (screenStateReceiver != null) {
			unregisterReceiver(screenStateReceiver);
		}
		boolean checkBoxTag = prefs.getBoolean("check_box", false);

		// start the service again only when the lock is enabled
		if (checkBoxTag) {
			Intent service = new Intent(this, LockScreenService.class);
			startService(service);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	public class OutgoingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	@Override
	public void onScreenOff() {
		Log.d("tag", "onScreenOff");
		numberOpenLock++;
		prefs.edit().putInt("numberOpenLock", numberOpenLock).apply();
		showAdmobInter();
	}

	@Override
	public void onScreenOn() {
		Log.d("tag", "onScreenOn");
	}

	private AdMobInterstitialHelper adMobInterstitialHelper = null;

	private void showAdmobInter() {
		try {
			// Example: a stored 11 becomes 12 on screen-off; 12 % 6 == 0, so a new helper replaces
			// any earlier one and loads.
			if(numberOpenLock%6 == 0) {
				// khởi tạo
				adMobInterstitialHelper = new AdMobInterstitialHelper(this, true);
				adMobInterstitialHelper.load();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
