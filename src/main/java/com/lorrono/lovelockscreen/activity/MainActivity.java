/*
 * Keeps both checkboxes in step with the SettingPreference file. onCreate sets each box from its
 * saved value before attaching the listener, so that first setChecked neither writes nor starts
 * anything. Every later change is committed at once. Turning the lock on then branches on whether
 * a code is stored under Pattern, and the two buttons open the code and keypad photo screens.
 */
package com.lorrono.lovelockscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorrono.lovelockscreen.R;
import com.lorrono.lovelockscreen.lock.screen.LockScreenService;

/**
 * The launcher screen: turns the lock (check_box) and the wrong-code photo (AUTO_CAPTURE_IMG) on
 * and off, and opens the code and keypad photo screens.
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Request code used by both ways of opening SetPasswordActivity: the lock box with no code,
	 * and the password button.
	 */
	public static final int REQUEST_SET_PASSWORD = 1;

	SharedPreferences prefs;
	CheckBox check_box, check_box_capture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);

		check_box = (CheckBox) findViewById(R.id.check_box);
		check_box.setChecked(prefs.getBoolean("check_box", false));
		check_box.setOnCheckedChangeListener(this);

		check_box_capture = (CheckBox) findViewById(R.id.check_box_capture);
		check_box_capture.setChecked(prefs.getBoolean("AUTO_CAPTURE_IMG", false));
		check_box_capture.setOnCheckedChangeListener(this);

		findViewById(R.id.btn_set_password).setOnClickListener(this);
		findViewById(R.id.btn_set_keypad_photo).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both boxes share this listener, so any button other than the photo box is treated as the
		// lock box.
		if (buttonView == check_box_capture) {
			// commit writes synchronously, so the value is stored before this method returns.
			prefs.edit().putBoolean("AUTO_CAPTURE_IMG", isChecked).commit();
			return;
		}

		// The setting is saved before any branch runs, including the branch that sends the user
		// off to set a code first.
		prefs.edit().putBoolean("check_box", isChecked).commit();
		Intent service = new Intent(this, LockScreenService.class);
		if (!isChecked) {
			// A disabled service does not restart itself in onDestroy.
			stopService(service);
		} else if (prefs.getString("Pattern", null) == null) {
			// SetPasswordActivity starts LockScreenService once the code is saved.
			startActivityForResult(new Intent(this, SetPasswordActivity.class), REQUEST_SET_PASSWORD);
		} else {
			// A new onCreate registers the screen receiver with the new setting.
			stopService(service);
			startService(service);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_set_password:
			startActivityForResult(new Intent(this, SetPasswordActivity.class), REQUEST_SET_PASSWORD);
			break;
		case R.id.btn_set_keypad_photo:
			startActivity(new Intent(this, SetKeypadPhotoActivity.class));
			break;
		default:
			break;
		}
	}
}
