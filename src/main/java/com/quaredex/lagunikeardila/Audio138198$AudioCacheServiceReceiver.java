/*
 * Broadcast receiver that keeps an activity reference and ignores every intent it receives, since
 * its onReceive is empty.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138198$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio138198 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
