package com.priratra.djtiktok.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the services that the app asks for, as Android would, while a Robolectric test waits:
 * one instance per class until it stops itself; AudioCacheService is handed to bindService too.
 */
final class AppServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** The cache service instance that started intents and bindService reach. */
    AudioCacheService cacheService() {
        AudioCacheService service = (AudioCacheService) controller(AudioCacheService.class.getName(), null).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs every started service and the main looper until done holds; fails after 10 s. */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                controller(intent.getComponent().getClassName(), intent)
                        .withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the services");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the services, so their receivers leave the process-wide broadcast manager. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className, Intent intent) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(className, controller);
        }
        return controller;
    }
}
