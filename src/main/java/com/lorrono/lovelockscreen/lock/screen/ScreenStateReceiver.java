/*
 * Handles screen-off, screen-on and boot broadcasts. On boot it starts LockScreenService when the
 * lock checkbox is set. Screen events start PasswordLockService and forward to an optional
 * listener. The static wasScreenOn flag is shared by all instances and pairs each screen-off with
 * the next screen-on.
 */
package com.lorrono.lovelockscreen.lock.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorrono.lovelockscreen.activity.PasswordLockService;

public class ScreenStateReceiver extends BroadcastReceiver {

    public static boolean wasScreenOn = true;
    private ScreenOffListener listener = null;

    public interface ScreenOffListener {

        void onScreenOff();

        void onScreenOn();
    }

    public ScreenStateReceiver(ScreenOffListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, screen events still start PasswordLockService, but no callback runs.
     */
    public ScreenStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            wasScreenOn = false;
            context.startService(new Intent(context, PasswordLockService.class));
            if (listener != null) {
                listener.onScreenOff();
            }
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Start our own service here.
            SharedPreferences prefs = context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
            boolean checkBoxTag = prefs.getBoolean("check_box", false);

            if (checkBoxTag) {
                Intent service = new Intent(context, LockScreenService.class);
                context.startService(service);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // A screen-on that follows a screen-off only resets the flag. PasswordLockService is
            // started and onScreenOn is called only when no screen-off has been seen since the
            // last reset.
            if (!wasScreenOn) {
                wasScreenOn = true;
            } else {
                // handle the case of screen turning on
                context.startService(new Intent(context, PasswordLockService.class));

                if (listener != null) {
                    listener.onScreenOn();
                }
            }
        }
    }
}
