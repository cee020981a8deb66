/*
 * Broadcast receiver that Audio138181 registers in onStart for SetRingtoneService's RINGTONE_SET
 * and ERROR actions and unregisters in onStop. onReceive reads the action and compares it with
 * both, changing nothing on the screen.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138181$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio138181 activity;

    public Audio138181$SetRingtoneReceiver(Audio138181 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = intent.getAction();
        if (!"com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.quaredex.lagunikeardila.SetRingtoneService.ERROR".equals(action);
        }
    }
}
