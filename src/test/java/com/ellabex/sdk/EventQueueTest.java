/*
 * Checks the static EllaBexAndroidEventQueue facade under Robolectric against a local
 * TestCollector: deduplication by event id, counting and clearing, buffer-full, periodic and
 * explicit flushes, batch layout, rows kept after failed posts, and start and end event params.
 * Writes and posts run on background threads, so tests store with enqueueAndWait or poll getCount
 * and collector.bodies through TestCollector.await. Pointing configure at collector.url() is how
 * most tests trigger a flush.
 */
package com.ellabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts with an empty queue and no host, so nothing is sent until a test configures
 * its collector; a collector answering 500 lets a test know that a flush ran and sent nothing
 * more.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private Activity activity;
    private TestCollector collector;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        collector = new TestCollector();
        // Empty host keeps flushes from sending; with a buffer of 3 and a 60 s interval, no flush
        // fires unless a test stores three rows.
        configure("", "device1", 3, 60_000);
        // Queue state lives in a static instance, so rows and a session from an earlier test are
        // dropped.
        EllaBexAndroidEventQueue.clear();
        EllaBexAndroidEventQueue.endSession();
        awaitSenderIdle();
    }

    /**
     * The flush that configure queues reads the host only when it runs, so one still queued from
     * setUp would send to the collector that a test configures next.
     */
    private static void awaitSenderIdle() throws Exception {
        EllaBexAndroidEventQueue.getCount(); // drains the storage thread, which hands flushes on
        Field instance = EllaBexAndroidEventQueue.class.getDeclaredField("instance");
        Field sender = EllaBexAndroidEventQueue.class.getDeclaredField("senderExecutor");
        instance.setAccessible(true);
        // The fields are read reflectively; waiting on an empty task's Future blocks until the
        // sender executor has run that task.
        sender.setAccessible(true);
        ((ExecutorService) sender.get(instance.get(null))).submit(() -> { }).get();
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * pid1 and save_type 7 reappear in every batch body; the two nulls leave start and end events
     * without extra params.
     */
    private void configure(String host, String deviceId, int bufferMaxCount, long intervalMs) {
        assertTrue(EllaBexAndroidEventQueue.configure(
                activity, host, "pid1", deviceId, 7, bufferMaxCount, intervalMs, null, null));
    }

    /**
     * Stores synchronously with timestamp 1000 and params {"n":id}, so rows can be told apart and
     * counted at once.
     */
    private static boolean store(String eventId, String deviceId) {
        return EllaBexAndroidEventQueue.enqueueAndWait(
                eventId, deviceId, "buy", "{\"n\":\"" + eventId + "\"}", 1_000L, "t");
    }

    private static int rowsIn(String body) throws Exception {
        return new JSONObject(body).getJSONArray("data").length();
    }

    @Test
    public void initializeAcceptsAnActivityOnly() {
        assertTrue(EllaBexAndroidEventQueue.initialize(activity));
        assertFalse(EllaBexAndroidEventQueue.initialize(null));
    }

    @Test
    public void sessionsBeginWithANew32HexIdAndEndByClearingIt() {
        String sessionId = EllaBexAndroidEventQueue.beginSession();
        assertTrue(sessionId.matches("[0-9a-f]{32}"));
        assertEquals(sessionId, EllaBexAndroidEventQueue.getCurrentSessionId());
        assertEquals(sessionId, EllaBexAndroidEventQueue.endSession());
        assertEquals("", EllaBexAndroidEventQueue.getCurrentSessionId());
    }

    @Test
    public void enqueueStoresInTheBackgroundAndFlushesOnceTheBufferIsFull() throws Exception {
        // An empty event id is refused; a valid one returns before it is stored, hence the
        // polling.
        assertFalse(EllaBexAndroidEventQueue.enqueue("", "device1", "buy", "{}", 1L, "t"));
        assertTrue(EllaBexAndroidEventQueue.enqueue("a", "device1", "buy", "{}", 1L, "t"));
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 1);
        // With the host set and a 500 answer, configure's flush posts one body and keeps the row;
        // waiting for that body keeps the later 200 from reaching it.
        collector.status = 500;
        configure(collector.url(), "device1", 3, 60_000);
        TestCollector.await(() -> collector.bodies.size() == 1);
        collector.status = 200;
        // b and c make three stored rows, the buffer size, so one flush sends them with a in the
        // second body.
        EllaBexAndroidEventQueue.enqueue("b", "device1", "buy", "{}", 1L, "t");
        EllaBexAndroidEventQueue.enqueue("c", "device1", "buy", "{}", 1L, "t");
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
        assertEquals(3, rowsIn(collector.bodies.get(1)));
    }

    @Test
    public void enqueueAndWaitStoresOnceAndRefusesASecondEventWithTheSameId() {
        assertTrue(store("a", "device1"));
        assertFalse(store("a", "device1"));
        assertEquals(1, EllaBexAndroidEventQueue.getCount());
    }

    @Test
    public void countNameAndClearReportWhatIsStored() {
        store("a", "device1");
        EllaBexAndroidEventQueue.enqueueAndWait("b", "device1", "sell", "{}", 1L, "t");
        assertEquals(2, EllaBexAndroidEventQueue.getCount());
        assertTrue(EllaBexAndroidEventQueue.hasEventName("sell"));
        assertFalse(EllaBexAndroidEventQueue.hasEventName("open"));
        EllaBexAndroidEventQueue.clear();
        assertEquals(0, EllaBexAndroidEventQueue.getCount());
    }

    @Test
    public void flushPostsBatchesOfFiftyOldestFirstAndDeletesOnlyOn2xx() throws Exception {
        // 51 rows, one past a batch of 50: e0 has an empty device id, e1 to e50 use device9.
        store("e0", "");
        for (int index = 1; index <= 50; index++) {
            store("e" + index, "device9");
        }
        collector.status = 500;
        configure(collector.url(), "device1", 3, 60_000);
        TestCollector.await(() -> collector.bodies.size() == 1);
        assertEquals(51, EllaBexAndroidEventQueue.getCount());
        collector.status = 200;
        EllaBexAndroidEventQueue.flush();
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
        // Bodies: the failed attempt, then 50 and 1 rows at 200; body 1 equalling body 0 shows the
        // same oldest 50 were resent.
        assertEquals(3, collector.bodies.size());
        assertEquals(collector.bodies.get(0), collector.bodies.get(1));
        assertEquals(1, rowsIn(collector.bodies.get(2)));
        assertEquals("gzip/xor", collector.encodingHeaders.get(1));
        JSONObject first = new JSONObject(collector.bodies.get(1));
        assertEquals("pid1", first.getString("pid"));
        assertEquals(7, first.getInt("save_type"));
        assertEquals(50, first.getJSONArray("data").length());
        List<JSONArray> rows = collector.rows();
        // e0's empty device id went out as the configured device1, and every column is a string,
        // the timestamp included.
        assertEquals("[\"device1\",\"buy\",\"{\\\"n\\\":\\\"e0\\\"}\",\"1000\",\"t\"]",
                rows.get(0).toString());
        assertEquals("device9", rows.get(1).getString(0));
        // Index 100 comes after 50 rows in each of the first two bodies, so it is the last body's
        // single row, e50.
        assertEquals("{\"n\":\"e50\"}", rows.get(100).getString(2));
    }

    @Test
    public void flushKeepsEventsWhenTheCollectorIsUnreachableOrHostOrDeviceIsEmpty()
            throws Exception {
        store("a", "device1");
        TestCollector closed = new TestCollector();
        closed.close();
        // Empty host, a closed collector's port and an empty device id each leave the row stored,
        // with nothing reaching the live collector; with no reply to await, the 300 ms sleep gives
        // each flush time.
        for (String[] setting : new String[][]{
                {"", "device1"}, {closed.url(), "device1"}, {collector.url(), ""}}) {
            configure(setting[0], setting[1], 3, 60_000);
            EllaBexAndroidEventQueue.flush();
            Thread.sleep(300);
            assertEquals(1, EllaBexAndroidEventQueue.getCount());
        }
        assertTrue(collector.bodies.isEmpty());
        configure(collector.url(), "device1", 3, 60_000);
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
    }

    @Test
    public void periodicFlushRunsEveryIntervalClampedTo100Ms() throws Exception {
        store("a", "device1");
        collector.status = 500;
        // One row is below the buffer size, so three failed bodies within the 10 s wait need
        // repeated timer flushes despite the interval of 0.
        configure(collector.url(), "device1", 3, 0);
        TestCollector.await(() -> collector.bodies.size() >= 3);
        collector.status = 200;
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
    }

    @Test
    public void lifecycleEventsSetEventTimeAndSessionAndFallBackFromBadJson() throws Exception {
        // No host is set yet, so these rows wait for configure's flush. A given event_time is
        // kept, session s1 is added, and an empty session id adds no key.
        EllaBexAndroidEventQueue.enqueueAppStartAndFlush(1_000L, "{\"event_time\":5}", "s1");
        EllaBexAndroidEventQueue.enqueueAppStartAndFlush(1_000L, "{\"k\":1}", "");
        // The second number of an end event becomes event_time: 1500 here; -5 is written as 0, and
        // unparsable params give way to an empty object.
        EllaBexAndroidEventQueue.enqueueAppEndAndFlush(2_000L, 1_500L, "{\"k\":1}", "s1");
        EllaBexAndroidEventQueue.enqueueAppEndAndFlush(2_000L, -5L, "not json", "s1");
        configure(collector.url(), "device1", 3, 60_000);
        TestCollector.await(() -> EllaBexAndroidEventQueue.getCount() == 0);
        List<JSONArray> rows = collector.rows();
        assertEquals("start", rows.get(0).getString(1));
        assertEquals("{\"event_time\":5,\"session_id\":\"s1\"}", rows.get(0).getString(2));
        assertEquals("{\"k\":1,\"event_time\":0}", rows.get(1).getString(2));
        assertEquals("end", rows.get(2).getString(1));
        assertEquals("{\"k\":1,\"event_time\":1500,\"session_id\":\"s1\"}", rows.get(2).getString(2));
        assertEquals("{\"event_time\":0,\"session_id\":\"s1\"}", rows.get(3).getString(2));
    }
}
