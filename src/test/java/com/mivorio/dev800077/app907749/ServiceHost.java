/*
 * Stands in for Android's service wiring in Robolectric tests. It keeps one created service per
 * class and registers the bindable services' binders so bindService calls reach them. runStarted
 * drains the started-service queue and delivers each intent. Construct it before the activity so
 * binds made during the activity's setup find registered binders; call runStarted after something
 * has started services.
 */
package com.mivorio.dev800077.app907749;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for the screen what Android does with the manifest's services: the screen's binds reach one
 * running AudioService and AudioCacheService, and every service started is run, in order.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use and reused, so a bind and later start
     * commands reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The bind intents, kept so that isBind can tell a recorded bind from a real start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Start ids passed to onStartCommand, counting 1, 2, 3 across all starts of services that are
     * not IntentServices.
     */
    private int startId;

    ServiceHost() {
        // The AudioService bind carries an action, and isBind matches with filterEquals. So a
        // start is skipped as a bind only when its action and component both match this intent.
        bindable(new Intent("com.mivorio.dev800077.app907749.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        ServiceController<? extends Service> controller = controller(intent.getComponent());
        // Calls onBind once, here, and registers that binder for the intent, so every later
        // bindService with a matching intent gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component) {
        try {
            // The class is loaded from the component's name, and a missing class fails the test as
            // an AssertionError.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T get(Class<T> type) {
        // Returns the shared instance, creating it if no bind or start has created it yet.
        return type.cast(controller(new ComponentName(app, type)).get());
    }

    /**
     * Runs every service started so far, and those they start, until none is left.
     */
    @SuppressWarnings("unchecked")
    void runStarted() {
        // Idling first runs work already posted to the main thread, and that work may itself start
        // services.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Starts made while an intent is being handled join the queue, so the loop runs until the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (isBind(intent)) {
                continue; // Robolectric lists binds among the started services; Android starts nothing for them
            }
            try {
                Class<?> type = Class.forName(component.getClassName());
                // An IntentService gets a fresh instance for each intent, which is created,
                // handles the intent and is destroyed. Other services get onStartCommand on the
                // shared instance.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    controller(component).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, class and categories, but not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
