/*
 * Checks that lifecycle tracking records app start once and app end once per real stop.
 * startLifecycle is called twice and the activity is recreated, yet the collector receives exactly
 * one start and one end; the end's event_time must equal the gap between the two rows' timestamps
 * and be at least the 50 ms slept between them.
 */
package com.ellabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** In a class of its own: the callbacks stay registered with the first test's Application. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void startLifecycleRecordsOneStartAndTheLastStopAfterARotationRecordsEndWithTheDuration()
            throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        try (TestCollector collector = new TestCollector()) {
            assertTrue(EllaBexAndroidEventQueue.configure(controller.get(), collector.url(),
                    "pid1", "device1", 7, 10, 60_000, "{\"k\":\"s\"}", "{\"k\":\"e\"}"));
            String sessionId = EllaBexAndroidEventQueue.beginSession();
            assertTrue(EllaBexAndroidEventQueue.startLifecycle(controller.get()));
            // A second call still returns true but adds no second start row.
            assertTrue(EllaBexAndroidEventQueue.startLifecycle(controller.get()));
            Thread.sleep(50);
            controller.recreate(); // a rotation stops the activity but ends no session
            controller.pause().stop();
            // Waits until both rows have been posted and deleted after a 200.
            TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
            List<JSONArray> rows = collector.rows();
            assertEquals(2, rows.size());
            assertEquals("start", rows.get(0).getString(1));
            // Start params merge in order: the configured start JSON, event_time 0, then the
            // current session id.
            assertEquals("{\"k\":\"s\",\"event_time\":0,\"session_id\":\"" + sessionId + "\"}",
                    rows.get(0).getString(2));
            assertEquals("end", rows.get(1).getString(1));
            JSONObject end = new JSONObject(rows.get(1).getString(2));
            assertEquals("e", end.getString("k"));
            assertEquals(sessionId, end.getString("session_id"));
            // Column 3 holds each row's timestamp in milliseconds.
            long duration = rows.get(1).getLong(3) - rows.get(0).getLong(3);
            assertTrue(duration >= 50);
            assertEquals(duration, end.getLong("event_time"));
        }
    }
}
