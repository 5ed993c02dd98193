/*
 * Stands in for the system's service handling: the constructor creates AudioCacheService once and
 * hands its binder to bindService. settle drains started-service intents, running each
 * IntentService to completion on the test thread and starting other services through one reused
 * controller each, while handled and played record which intents ran and which media sources the
 * player was given.
 */
package com.teldano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: binds AudioCacheService, runs each started service intent
 * (an IntentService on the test thread) until nothing new is started, and gives the player media
 * info for every file, noting which ones it was asked to play.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final List<Intent> handled = new ArrayList<>();
    final List<DataSource> played = new ArrayList<>();
    /**
     * Controllers of long-lived services by class, so a second start of the same service reaches
     * the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Start ids passed to startCommand rise 1, 2, 3 across all services together.
     */
    private int startId;

    ServiceHost() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        cacheService = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // Every source the player opens is recorded and reported as one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    void settle() {
        Intent intent;
        // Idles before each take so that intents started by the previous service, or by work on
        // the main thread, are also seen; the loop ends once no started intent is left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // bindService records its intent too: the system only creates the bound service
            if (intent != null && !intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                run(intent);
            }
        } while (intent != null);
    }

    /**
     * Idles the main looper until the condition holds, for work posted from another thread.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 500 rounds of 10 ms, about five seconds, so callers must check
        // the condition again themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The instance of a service (not an IntentService) that the host created, or null.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        return (controller != null ? type.cast(controller.get()) : null);
    }

    /**
     * Matches by a DataSource built from the path, the same form in which the player's sources
     * were recorded.
     */
    boolean played(String path) {
        return played.contains(DataSource.toDataSource(path));
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        handled.add(intent);
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // An IntentService is built fresh, handles this one intent and is destroyed; any other
        // service is created once and gets each later intent through startCommand.
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                    .create().handleIntent().destroy();
        } else {
            ((ServiceController<? extends Service>) services.computeIfAbsent(type,
                    t -> Robolectric.buildService(type).create()))
                    .withIntent(intent).startCommand(0, ++startId);
        }
    }
}
