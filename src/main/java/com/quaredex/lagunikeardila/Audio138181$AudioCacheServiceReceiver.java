/*
 * Receiver holding an Audio138181 reference in activity; its onReceive takes no action on any
 * broadcast.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138181$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio138181 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
