/*
 * Makes managed dialogs under Robolectric run the activity's real framework code instead of
 * ShadowActivity's own bookkeeping. Each @Implementation method forwards to the Framework
 * reflector. Its @Direct methods call Activity's own implementation on the real object instead of
 * coming back into this shadow, which would loop forever.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for managed dialogs, installed for every test in robolectric.properties:
 * ShadowActivity keeps showDialog in a map of its own, which prepares a dialog only when it first
 * creates it, whose removeDialog leaves the dialog showing, and which nothing saves across
 * recreation. This runs Activity's own showDialog, dismissDialog and removeDialog instead, as a
 * device does (onPrepareDialog on every show, managed dialogs saved and restored with the instance
 * state).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands for, which Robolectric sets.
     */
    @RealObject private Activity activity;

    /**
     * Lists the Activity methods to reach directly; the reflector matches them by name and
     * parameter types.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form goes through the two-argument one, so both reach the framework's
        // code.
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }
}
