/*
 * Stand-in for the phone's part in running services, under Robolectric: not part of the app. It
 * binds the screens' connections to live AudioService and AudioCacheService instances, hands each
 * started-service intent to its (one) service instance, and lets the main looper run. The media
 * player is the device's: every data source plays as a clip of PLAY_MILLIS. Used by ScreenStart and
 * by the screen tests.
 */
package com.velrano.bdounIka3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class ServiceHost {

    static final int PLAY_MILLIS = 3000;

    private final Application app;
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAY_MILLIS, 0));
        // Every bind not named below reaches the playback service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        Intent cache = new Intent("com.velrano.bdounIka3.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
    }

    /** Each test is a fresh process: what earlier tests left running keeps the old broadcast manager and hears none of this one. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (S) service;
    }

    /** Delivers started services and runs the main looper for the given time. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the host until the condition holds; fails once the given time has passed. */
    public void runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(20);
        }
    }
}
