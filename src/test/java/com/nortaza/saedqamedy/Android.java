/*
 * Drives Robolectric the way a device would for these tests. listen registers receivers that
 * record broadcasts, and start hands an intent to one ServiceController per service class. await
 * repeats starting queued services and idling the main looper until a condition holds or 10
 * seconds pass. Tests call listen in setup and close in teardown.
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does and Robolectric leaves out: it starts each service that the
 * code starts (one instance per class, each start handed to onStartCommand) and records the local
 * broadcasts that the tests listen for.
 */
final class Android {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded in arrival order; tests clear it so that find reaches later broadcasts.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Counts across all services, so every start gets a new id.
     */
    private int startId;

    /**
     * Records the local broadcasts of the given actions.
     */
    Android listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, as FileDownloader.reply adds it, and a filter
        // without it would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return this;
    }

    /**
     * Destroys the services and drops the receivers, which LocalBroadcastManager would otherwise
     * keep for the next test.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The service is built with its first intent and created once; later starts only
                // deliver onStartCommand to the same instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Starts the services that were asked for and runs the main looper until the condition holds.
     */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Robolectric only records startService calls; draining them on each pass starts the
            // services that service code asked for.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Idling runs what was posted to the main looper, which delivers local broadcasts and
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives worker threads and the HTTP server time to move on between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; broadcasts: " + broadcasts);
    }

    /**
     * Waits for a broadcast of the action and returns the first one.
     */
    Intent await(String action) {
        // find returns the earliest matching broadcast, not the newest.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
