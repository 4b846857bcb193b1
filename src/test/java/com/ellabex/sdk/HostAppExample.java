/*
 * Configures the queue against the -Dcollector host with start and end params, begins a session
 * and starts lifecycle tracking, then enqueues one event per name with a random UUID id, the
 * current time in milliseconds and that time as text. It flushes, stops the activity so an end
 * event is stored, ends the session, and polls the stored count for up to 5 s, printing it before
 * and after.
 */
package com.ellabex.sdk;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host app against the collector in -Dcollector, sending one event per name in
 * -Devents; run by the README's example command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        EllaBexAndroidEventQueue.configure(activity,
                System.getProperty("collector", "http://127.0.0.1:8080/"), "example-pid",
                "example-device", 2, 10, 30_000, "{\"screen\":\"main\"}", "{}");
        String sessionId = EllaBexAndroidEventQueue.beginSession();
        EllaBexAndroidEventQueue.startLifecycle(activity);
        for (String name : System.getProperty("events", "open_menu").split(",")) {
            long now = System.currentTimeMillis();
            EllaBexAndroidEventQueue.enqueue(UUID.randomUUID().toString(), "example-device", name,
                    "{\"source\":\"example\"}", now,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
        }
        EllaBexAndroidEventQueue.flush();
        // The stop, not the pause, is what records the end event with the session's duration.
        controller.pause().stop();
        EllaBexAndroidEventQueue.endSession();
        System.out.println("session_id " + sessionId + ", stored events before waiting: "
                + EllaBexAndroidEventQueue.getCount());
        long deadline = System.currentTimeMillis() + 5_000;
        // Stops early once background sends have emptied the store; events still stored after 5 s
        // are only reported.
        while (EllaBexAndroidEventQueue.getCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        System.out.println("stored events after waiting: " + EllaBexAndroidEventQueue.getCount());
    }
}
