/*
 * Plays the system around the app in one JVM. The constructor gives the player its media and
 * registers the two bound services' binders, so it must run before launch for the activities' bind
 * calls to succeed. launch builds the activity through the real launcher lookup, then settle
 * drains work: it idles the main looper, takes each recorded startService intent and hands it to
 * start, which routes it to the shared service instance or a fresh one. startId and the list of
 * busy IntentServices are the state that start and settle share.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part under Robolectric, for the start and the tests; it is not app code.
 * Robolectric records bindService and startService calls without running any service, so this
 * plays the system: it gives the media player a ten-second track for every data source, hands the
 * player's and the cache's binders to the activities' bind calls, and runs every started service:
 * the two bound services keep their one instance, and each IntentService intent goes to a new
 * instance whose worker thread handles it, as the system queues it.
 */
public final class Host {
    /**
     * Each service is created once here, with onCreate run by create(); these same instances
     * answer every bind and every start command for the life of the Host.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    public final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * One counter for all services, so each onStartCommand gets a distinct id, counting up from 1.
     */
    private int startId;
    /** The IntentServices started and not yet stopped: their worker threads are still busy. */
    private final List<IntentService> working = new ArrayList<>();

    public Host() {
        // The MediaInfo arguments are duration and preparation delay: 10000 ms long and prepared
        // at once; tests override single sources with ShadowMediaPlayer.addMediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Binds whose intent matches this one receive the binder below; registering them before
        // any activity exists is what lets the first bind succeed.
        serve(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        serve(new Intent(AudioCacheService.START, null, app, AudioCacheService.class), cache);
    }

    private void serve(Intent intent, Service service) {
        // onBind is called once here, so every later bind receives the same binder object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /**
     * Starts the launcher activity whose class is named name (Audio138181 or Audio138198) through
     * the manifest's launcher intent, as the home screen does, and settles.
     */
    public <T extends Activity> T launch(String name) throws Exception {
        // setPackage limits the lookup to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String className = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name keeps a class whose simple name merely ends with the
            // name from counting; if several match, the last one found wins.
            if (info.activityInfo.name.endsWith("." + name)) {
                className = info.activityInfo.name;
            }
        }
        // An unknown name fails at once instead of starting nothing.
        if (className == null) {
            throw new IllegalArgumentException("no launcher activity " + name);
        }
        // Turning the query into an explicit intent lets the activity still see the launcher
        // action and category from getIntent.
        launcher.setClassName(app, className);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(className);
        // setup() runs the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        T activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Services started from onCreate or onResume run before the activity is returned.
        settle();
        return activity;
    }

    /**
     * Runs the main looper and the started services until nothing has happened for a while (no
     * service started, every IntentService done), or about ten seconds have passed.
     */
    public void settle() throws Exception {
        // Counts consecutive rounds in which nothing was started and no IntentService was busy.
        int quiet = 0;
        // Fifteen quiet rounds of 20 ms each (about 300 ms of calm) end the loop; only quiet
        // rounds sleep, so 500 rounds bound the waiting at about ten seconds.
        for (int round = 0; round < 500 && quiet < 15; round++) {
            // Idling first lets posted work run, such as task results and broadcasts, which may
            // start further services.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                // An IntentService stops itself once its worker has handled its intent; only the
                // ones still running are kept.
                working.removeIf(service -> shadowOf(service).isStoppedBySelf());
                // A busy worker thread resets the count, so settle keeps waiting for background
                // work such as downloads.
                quiet = working.isEmpty() ? quiet + 1 : 0;
                // Gives the worker threads time to progress between rounds.
                Thread.sleep(20);
            } else {
                quiet = 0;
                // One intent per round; the looper is idled again before the next intent is taken.
                start(next);
            }
        }
        // A last idle delivers whatever the final round posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Delivers one started-service intent as the system would. */
    public void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // Needs an explicit intent: the service class is taken from its component.
        Class<?> type = Class.forName(component.getClassName());
        if (type == AudioService.class) {
            // The two bound services reuse their single instances, so state set through a start
            // command is the same state their binders expose.
            audio.onStartCommand(intent, 0, ++startId);
        } else if (type == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // A fresh instance per intent, built with that intent; its onStartCommand queues the
            // work for the IntentService worker thread.
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(Service.class), intent)
                    .create().get();
            // Added before onStartCommand so settle counts it as busy from the start.
            working.add(service);
            service.onStartCommand(intent, 0, ++startId);
        } else {
            // Any other service gets a fresh instance whose start command runs synchronously and
            // is not tracked.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
