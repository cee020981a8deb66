/*
 * Receiver registered for SetRingtoneService's success and error broadcasts. Both branches are
 * empty, so neither outcome changes the activity it holds.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138198$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio138198 activity;
	
	public Audio138198$SetRingtoneReceiver(Audio138198 activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.quaredex.lagunikeardila.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
