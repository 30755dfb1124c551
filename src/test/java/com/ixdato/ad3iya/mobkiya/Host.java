/*
 * A JUnit rule that delivers service starts on the test thread. start sends an intent through the
 * application, and handOn drains every queued start, including those a service makes itself, into
 * one ServiceController per class. await repeats handOn together with main-looper idling until a
 * condition holds. One receiver collects the local broadcasts named by listen, every delivered
 * start is appended to started so tests can count them, and after unregisters the receiver and
 * destroys each service.
 */
package com.ixdato.ad3iya.mobkiya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: each intent that the app starts a service with is handed to that service,
 * created on its first intent and destroyed after the test, and the local broadcasts named are
 * recorded.
 */
final class Host extends ExternalResource
{
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by class name, so every intent for one class reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and only ever increased, so each startCommand gets a fresh id,
     * starting at 1.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    void listen(final String... actions)
    {
        final IntentFilter filter = new IntentFilter();

        for (final String action : actions)
        {
            filter.addAction(action);
        }

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        for (final ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
    }

    /**
     * Starts the intent as a client would and hands it on; returns the service it named.
     */
    <T extends Service> T start(final Intent intent)
    {
        app.startService(intent);
        handOn();
        // Requires an explicit component; the service is cast unchecked to the caller's type.
        return service(intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final String className)
    {
        // Throws a NullPointerException if no intent for that class has been handed on yet.
        return (T)services.get(className).get();
    }

    @SuppressWarnings("unchecked")
    void handOn()
    {
        Intent intent;

        // The loop pulls until the queue is empty, so starts that a service makes while handling a
        // command are delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            final String name = intent.getComponent().getClassName();
            started.add(intent);
            ServiceController<? extends Service> controller = services.get(name);

            if (controller == null)
            {
                try
                {
                    // create runs only once per class, with the first intent; later intents reach
                    // only startCommand.
                    controller = Robolectric.buildService((Class<Service>)Class.forName(name), intent).create();
                }
                catch (final ClassNotFoundException ex)
                {
                    // A class that can't be found fails the test.
                    throw new AssertionError(ex);
                }

                services.put(name, controller);
            }

            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Hands on started intents and runs the main looper until done holds, for at most 10 s.
     */
    void await(final BooleanSupplier done) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + 10000;

        while (true)
        {
            // Each round delivers queued starts first and then runs posted main-thread work, so
            // broadcasts and callbacks can arrive before the check.
            handOn();
            shadowOf(Looper.getMainLooper()).idle();

            if (done.getAsBoolean())
            {
                return;
            }

            // Past the 10 s deadline the assertion fails with "timed out"; otherwise the 10 ms
            // sleep gives background threads time between polls.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Returns the earliest matching broadcast, so tests clear broadcasts before waiting again for
     * an action they have already seen.
     */
    Intent received(final String action)
    {
        for (final Intent intent : broadcasts)
        {
            if (action.equals(intent.getAction()))
            {
                return intent;
            }
        }

        return null;
    }

    Intent await(final String action) throws InterruptedException
    {
        await(() -> received(action) != null);
        return received(action);
    }
}
