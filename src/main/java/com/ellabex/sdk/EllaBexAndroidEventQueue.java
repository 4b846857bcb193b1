/*
 * Stores analytics events in a local SQLite table and uploads them in batches over HTTP POST, as
 * one process-wide instance created by initialize. Writes, counts, lookups and clears run on one
 * storage thread, and uploads run on one sender thread; databaseLock serializes their database
 * access. A flush starts when the stored count reaches bufferMaxCount, when the fixed-delay timer
 * set by configure fires, or after a lifecycle event or flush() request. Rows are deleted only
 * after the server answers 2xx, so a failed send leaves them for the next flush. Uploads are
 * skipped until configure has supplied a host and device id, so events stored before that wait in
 * the table.
 */
package com.ellabex.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EllaBexAndroidEventQueue {
    private static final String TAG = "EllaBexEventQueue";
    private static final String DATABASE_NAME = "ellabex_events.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    private static final String SESSION_ID_KEY = "session_id";
    /**
     * Upper bound on rows per upload; a flush sends several batches in a row when more are stored.
     */
    private static final int SEND_BATCH_SIZE = 50;
    private static final byte[] ENCRYPTION_KEY =
            "YOUR_XOR_KEY".getBytes(StandardCharsets.UTF_8);
    /**
     * Guards the singleton and the session id, so concurrent initialize calls build only one
     * instance.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so getCurrentSessionId can read it without taking LOCK; an empty string means no
     * session is open.
     */
    private static volatile String currentSessionId = "";
    private static EllaBexAndroidEventQueue instance;

    private final EventDatabase database;
    /**
     * One thread with an unbounded FIFO queue, so storage tasks run one at a time in submission
     * order, which requestFlushAfterPendingWrites relies on.
     */
    private final ThreadPoolExecutor storageExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            createThreadFactory("EllaBexStorage"));
    /**
     * One core thread, so flushes, including the periodic one, never overlap.
     */
    private final ScheduledThreadPoolExecutor senderExecutor =
            new ScheduledThreadPoolExecutor(1, createThreadFactory("EllaBexSender"));
    /**
     * Held around every database call, because the storage and sender threads both use the same
     * helper.
     */
    private final Object databaseLock = new Object();

    /**
     * Written by configureInternal and read by the sender and storage threads, hence volatile.
     */
    private volatile String host = "";
    private volatile String pid = "";
    private volatile String deviceId = "";
    private volatile int saveType = 2;
    private volatile int bufferMaxCount = 10;
    private volatile long bufferIntervalMs = 30_000L;
    /**
     * Handle to the periodic flush, replaced on each configure; only touched inside synchronized
     * configureInternal.
     */
    private ScheduledFuture<?> scheduledFlush;

    private EllaBexAndroidEventQueue(Context context) {
        database = new EventDatabase(context.getApplicationContext());
        // Lets a cancelled periodic flush leave the scheduler queue at once instead of waiting for
        // its trigger time.
        senderExecutor.setRemoveOnCancelPolicy(true);
        storageExecutor.prestartAllCoreThreads();
        senderExecutor.prestartAllCoreThreads();
    }

    /**
     * Builds the singleton on the first call, from the application context so no activity is
     * retained; later calls reuse it. Returns false for a null activity or when construction
     * throws.
     */
    public static boolean initialize(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new EllaBexAndroidEventQueue(
                            activity.getApplicationContext());
                }
                return instance != null;
            }
        } catch (Exception exception) {
            Log.w(TAG, "initialize failed", exception);
            return false;
        }
    }

    /**
     * Applies the settings, then queues a flush behind any pending writes so events stored before
     * configuration go out with the new host. The lifecycle parameter strings are passed on to
     * EllaBexLifecycleCallbacks.
     */
    public static boolean configure(
            Activity activity,
            String host,
            String pid,
            String deviceId,
            int saveType,
            int bufferMaxCount,
            long bufferIntervalMs,
            String startEventParameters,
            String endEventParameters) {
        if (!initialize(activity)) {
            return false;
        }
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null) {
            return false;
        }
        queue.configureInternal(
                host, pid, deviceId, saveType, bufferMaxCount, bufferIntervalMs);
        queue.requestFlushAfterPendingWrites();
        EllaBexLifecycleCallbacks.configureLifecycleEventParameters(
                startEventParameters, endEventParameters);
        return true;
    }

    /**
     * Registration runs only if initialization succeeded, because && short-circuits.
     */
    public static boolean startLifecycle(Activity activity) {
        return initialize(activity)
                && EllaBexLifecycleCallbacks.register(activity);
    }

    /**
     * Replaces any open session with a new UUID with its dashes removed, which gives 32 hex
     * characters.
     */
    public static String beginSession() {
        synchronized (LOCK) {
            currentSessionId = UUID.randomUUID().toString().replace("-", "");
            return currentSessionId;
        }
    }

    /**
     * Returns the session that was open, or an empty string if none was, and marks no session
     * open.
     */
    public static String endSession() {
        synchronized (LOCK) {
            String sessionId = currentSessionId;
            currentSessionId = "";
            return sessionId;
        }
    }

    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * Returns true once the insert is queued, not once it is stored; a later insert failure,
     * including a duplicate event id, is only logged. After each insert, a stored count at or
     * above bufferMaxCount queues a flush, e.g. with bufferMaxCount 10 the tenth stored row
     * triggers an upload.
     */
    public static boolean enqueue(
            final String eventId,
            final String deviceId,
            final String eventName,
            final String parametersJson,
            final long timestamp,
            final String eventTime) {
        final EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null || isEmpty(eventId)) {
            return false;
        }
        try {
            queue.storageExecutor.execute(() -> {
                queue.insertEvent(
                        eventId, deviceId, eventName, parametersJson, timestamp,
                        eventTime);
                if (queue.countEvents() >= queue.bufferMaxCount) {
                    queue.senderExecutor.execute(queue::flushInternal);
                }
            });
            return true;
        } catch (RejectedExecutionException exception) {
            Log.w(TAG, "enqueue failed", exception);
            return false;
        }
    }

    /**
     * Blocks the caller up to five seconds and returns whether the row was inserted. On timeout it
     * returns false, but the queued insert is not cancelled and may still complete later.
     */
    public static boolean enqueueAndWait(
            final String eventId,
            final String deviceId,
            final String eventName,
            final String parametersJson,
            final long timestamp,
            final String eventTime) {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null || isEmpty(eventId)) {
            return false;
        }
        try {
            return queue.storageExecutor.submit(() -> queue.insertEvent(
                    eventId, deviceId, eventName, parametersJson, timestamp,
                    eventTime)).get(5, TimeUnit.SECONDS);
        } catch (Exception exception) {
            Log.w(TAG, "enqueueAndWait failed", exception);
            return false;
        }
    }

    /**
     * Asynchronous; returns before anything is sent.
     */
    public static void flush() {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue != null) {
            queue.requestFlushAfterPendingWrites();
        }
    }

    // Queued on the storage thread so that earlier writes land before the flush runs.
    private void requestFlushAfterPendingWrites() {
        try {
            storageExecutor.execute(() -> senderExecutor.execute(this::flushInternal));
        } catch (RejectedExecutionException exception) {
            Log.w(TAG, "flush enqueue failed", exception);
        }
    }

    public static boolean enqueueAppEndAndFlush(
            long timestamp,
            long durationMillis,
            String endEventParameters,
            String sessionId) {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null) {
            return false;
        }
        return queue.enqueueNativeLifecycleEvent(
                UUID.randomUUID().toString().replace("-", ""),
                "end",
                queue.createAppEndParameters(
                        endEventParameters, durationMillis, sessionId),
                timestamp);
    }

    public static boolean enqueueAppStartAndFlush(
            long timestamp,
            String startEventParameters,
            String sessionId) {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null) {
            return false;
        }
        return queue.enqueueNativeLifecycleEvent(
                UUID.randomUUID().toString().replace("-", ""),
                "start",
                queue.createAppStartParameters(startEventParameters, sessionId),
                timestamp);
    }

    /**
     * Captures the configured device id and formats the event time on the caller's thread, so
     * later configuration changes do not affect this event. A flush is queued only if the row was
     * actually inserted; the return value means the insert was queued.
     */
    private boolean enqueueNativeLifecycleEvent(
            String eventId,
            String eventName,
            String parametersJson,
            long timestamp) {
        String eventTime = formatEventTime(timestamp);
        final String currentDeviceId = deviceId;
        try {
            storageExecutor.execute(() -> {
                boolean inserted = insertEvent(
                        eventId,
                        currentDeviceId,
                        eventName,
                        parametersJson,
                        timestamp,
                        eventTime);
                if (inserted) {
                    senderExecutor.execute(this::flushInternal);
                    Log.i(TAG, "lifecycle " + eventName
                            + " saved; regular sender flush scheduled");
                }
            });
            return true;
        } catch (RejectedExecutionException exception) {
            Log.w(TAG, "lifecycle " + eventName + " enqueue failed", exception);
            return false;
        }
    }

    /**
     * Waits up to one second; a timeout, a failure and an empty table all yield 0.
     */
    public static int getCount() {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null) {
            return 0;
        }
        try {
            return queue.storageExecutor.submit(queue::countEvents).get(
                    1, TimeUnit.SECONDS);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Runs on the storage thread so the answer reflects every write queued before it; waits at
     * most one second and returns false on timeout or error.
     */
    public static boolean hasEventName(String eventName) {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue == null || isEmpty(eventName)) {
            return false;
        }
        try {
            return queue.storageExecutor.submit(() ->
                    queue.hasEventNameInternal(eventName)).get(
                    1, TimeUnit.SECONDS);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Deletion is queued behind earlier writes, so events enqueued before this call are removed as
     * well.
     */
    public static void clear() {
        EllaBexAndroidEventQueue queue = getInstance();
        if (queue != null) {
            queue.storageExecutor.execute(queue::clearInternal);
        }
    }

    private static EllaBexAndroidEventQueue getInstance() {
        synchronized (LOCK) {
            return instance;
        }
    }

    /**
     * Synchronized so concurrent configure calls cannot leave two periodic flushes scheduled.
     */
    private synchronized void configureInternal(
            String host,
            String pid,
            String deviceId,
            int saveType,
            int bufferMaxCount,
            long bufferIntervalMs) {
        this.host = nullToEmpty(host);
        this.pid = nullToEmpty(pid);
        this.deviceId = nullToEmpty(deviceId);
        this.saveType = saveType;
        // Clamps the inputs: a count of 0 becomes 1 and an interval of 50 ms becomes 100 ms.
        this.bufferMaxCount = Math.max(1, bufferMaxCount);
        this.bufferIntervalMs = Math.max(100L, bufferIntervalMs);
        if (scheduledFlush != null) {
            // cancel(false) lets a flush that is already running finish its current work.
            scheduledFlush.cancel(false);
        }
        // Fixed delay, so each periodic flush starts one interval after the previous one ends,
        // however long the upload took.
        scheduledFlush = senderExecutor.scheduleWithFixedDelay(
                this::flushInternal,
                this.bufferIntervalMs,
                this.bufferIntervalMs,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Nulls become empty strings and empty parameters become "{}" to satisfy the NOT NULL columns.
     * Returns false when the insert throws, or when CONFLICT_IGNORE skips an event_id that is
     * already stored, which makes the insertWithOnConflict call yield -1.
     */
    private boolean insertEvent(
            String eventId,
            String deviceId,
            String eventName,
            String parametersJson,
            long timestamp,
            String eventTime) {
        try {
            synchronized (databaseLock) {
                ContentValues values = new ContentValues();
                values.put("event_id", eventId);
                values.put("device_id", nullToEmpty(deviceId));
                values.put("event_name", nullToEmpty(eventName));
                values.put("parameters_json",
                        isEmpty(parametersJson) ? "{}" : parametersJson);
                values.put("event_timestamp", timestamp);
                values.put("event_time", nullToEmpty(eventTime));
                long rowId = database.getWritableDatabase().insertWithOnConflict(
                        TABLE_EVENTS,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                return rowId != -1L;
            }
        } catch (Exception exception) {
            Log.w(TAG, "insert event failed", exception);
            return false;
        }
    }

    /**
     * Overwrites any event_time in the base JSON with the session duration, clamped at zero, e.g.
     * -5 becomes 0. If the base JSON does not parse, the fallback keeps only event_time and the
     * session id and drops the caller's keys; "{}" is the last resort.
     */
    private String createAppEndParameters(
            String baseJson,
            long durationMilliseconds,
            String sessionId) {
        try {
            JSONObject json = isEmpty(baseJson)
                    ? new JSONObject()
                    : new JSONObject(baseJson);
            json.put("event_time", Math.max(0L, durationMilliseconds));
            putSessionId(json, sessionId);
            return json.toString();
        } catch (RuntimeException | JSONException exception) {
            Log.w(TAG, "create app end parameters failed", exception);
            try {
                JSONObject fallback = new JSONObject();
                fallback.put("event_time", Math.max(0L, durationMilliseconds));
                putSessionId(fallback, sessionId);
                return fallback.toString();
            } catch (RuntimeException | JSONException fallbackException) {
                return "{}";
            }
        }
    }

    /**
     * Unlike the end event, an event_time already present in the base JSON is kept, and 0 is added
     * only when it is missing. The same fallback chain applies to malformed input.
     */
    private String createAppStartParameters(String baseJson, String sessionId) {
        try {
            JSONObject json = isEmpty(baseJson)
                    ? new JSONObject()
                    : new JSONObject(baseJson);
            if (!json.has("event_time")) {
                json.put("event_time", 0L);
            }
            putSessionId(json, sessionId);
            return json.toString();
        } catch (RuntimeException | JSONException exception) {
            Log.w(TAG, "create app start parameters failed", exception);
            try {
                JSONObject fallback = new JSONObject();
                fallback.put("event_time", 0L);
                putSessionId(fallback, sessionId);
                return fallback.toString();
            } catch (RuntimeException | JSONException fallbackException) {
                return "{}";
            }
        }
    }

    /**
     * An empty session id also removes a session_id copied in from the base JSON, so a stale value
     * is never sent.
     */
    private static void putSessionId(JSONObject json, String sessionId)
            throws JSONException {
        if (isEmpty(sessionId)) {
            json.remove(SESSION_ID_KEY);
        } else {
            json.put(SESSION_ID_KEY, sessionId);
        }
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe. It uses the
     * device's default time zone, and Locale.US keeps the digits ASCII; for example 0 ms in a UTC
     * zone gives "1970-01-01 00:00:00".
     */
    private String formatEventTime(long timestampMilliseconds) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(timestampMilliseconds));
    }

    // Sends stored events batch by batch until the table is empty or a send fails.
    private void flushInternal() {
        // Without a host or device id, nothing is uploaded and rows stay stored.
        if (isEmpty(host) || isEmpty(deviceId)) {
            return;
        }
        while (true) {
            // An empty list also results from a failed query, which ends this flush quietly.
            List<StoredEvent> batch = loadBatch();
            if (batch.isEmpty()) {
                return;
            }
            if (!sendBatch(batch)) {
                return;
            }
            deleteEvents(batch);
        }
    }

    /**
     * Reads the oldest rows first by the autoincrement sequence, at most SEND_BATCH_SIZE of them.
     * On a query error it returns whatever rows it has already read, possibly none.
     */
    private List<StoredEvent> loadBatch() {
        List<StoredEvent> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            synchronized (databaseLock) {
                cursor = database.getReadableDatabase().query(
                        TABLE_EVENTS,
                        new String[]{
                                "event_id",
                                "device_id",
                                "event_name",
                                "parameters_json",
                                "event_timestamp",
                                "event_time"
                        },
                        null,
                        null,
                        null,
                        null,
                        "sequence ASC",
                        Integer.toString(SEND_BATCH_SIZE));
                while (cursor.moveToNext()) {
                    result.add(new StoredEvent(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4),
                            cursor.getString(5)));
                }
            }
        } catch (Exception exception) {
            Log.w(TAG, "load batch failed", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // Posts the batch as gzipped, XOR-obfuscated JSON; true on a 2xx response.
    private boolean sendBatch(List<StoredEvent> batch) {
        // Each event becomes a five-element array: device id, name, parameters as a JSON string,
        // timestamp as a decimal string, and formatted time. The payload is gzipped first and
        // XORed second, so the server must undo the XOR before decompressing.
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("pid", pid);
            payload.put("save_type", saveType);
            JSONArray data = new JSONArray();
            for (StoredEvent event : batch) {
                JSONArray row = new JSONArray();
                // Rows stored with an empty device id are sent with the currently configured one.
                row.put(isEmpty(event.deviceId) ? deviceId : event.deviceId);
                row.put(event.eventName);
                row.put(event.parametersJson);
                row.put(Long.toString(event.timestamp));
                row.put(event.eventTime);
                data.put(row);
            }
            payload.put("data", data);
            byte[] body = xorEncrypt(gzip(
                    payload.toString().getBytes(StandardCharsets.UTF_8)));

            connection = (HttpURLConnection) new URL(host).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(
                    "Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "EllaBexSDK/1.0");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("X-Encryption", "xor");
            // The declared length must equal the bytes written, so the final body is built in full
            // before the connection opens.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = new BufferedOutputStream(
                    connection.getOutputStream())) {
                output.write(body);
            }
            int responseCode = connection.getResponseCode();
            // Any non-2xx code counts as failure, so the batch stays stored and is retried on a
            // later flush.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception exception) {
            Log.w(TAG, "send batch failed", exception);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Deletes by event_id inside one transaction, so the whole sent batch is removed together or
     * not at all.
     */
    private void deleteEvents(List<StoredEvent> batch) {
        synchronized (databaseLock) {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                for (StoredEvent event : batch) {
                    writableDatabase.delete(
                            TABLE_EVENTS,
                            "event_id = ?",
                            new String[]{event.eventId});
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Returns 0 on any database error, the same as for an empty table.
     */
    private int countEvents() {
        Cursor cursor = null;
        try {
            synchronized (databaseLock) {
                cursor = database.getReadableDatabase()
                        .rawQuery("SELECT COUNT(*) FROM " + TABLE_EVENTS, null);
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        } catch (Exception exception) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Limit "1" stops the query at the first match; only whether a row exists matters.
     */
    private boolean hasEventNameInternal(String eventName) {
        Cursor cursor = null;
        try {
            synchronized (databaseLock) {
                cursor = database.getReadableDatabase().query(
                        TABLE_EVENTS,
                        new String[]{"event_id"},
                        "event_name = ?",
                        new String[]{eventName},
                        null,
                        null,
                        null,
                        "1");
                return cursor.moveToFirst();
            }
        } catch (Exception exception) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every row. SQLite's AUTOINCREMENT does not reuse sequence values, so ordering by
     * sequence stays correct afterwards.
     */
    private void clearInternal() {
        synchronized (databaseLock) {
            database.getWritableDatabase().delete(TABLE_EVENTS, null, null);
        }
    }

    /**
     * Each executor gets threads with one fixed name, created as non-daemon threads.
     */
    private static ThreadFactory createThreadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(false);
                return thread;
            }
        };
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the buffer is read only after the try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(data);
        }
        return buffer.toByteArray();
    }

    /**
     * Each byte is XORed with the key byte at index modulo the key length, e.g. with a 4-byte key,
     * data byte 5 uses key byte 1. Applying it twice returns the input.
     */
    private static byte[] xorEncrypt(byte[] data) {
        byte[] result = new byte[data.length];
        for (int index = 0; index < data.length; index++) {
            result[index] = (byte) (data[index]
                    ^ ENCRYPTION_KEY[index % ENCRYPTION_KEY.length]);
        }
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Snapshot of one row; eventId identifies the row for deletion after a successful send.
     */
    private static final class StoredEvent {
        final String eventId;
        final String deviceId;
        final String eventName;
        final String parametersJson;
        final long timestamp;
        final String eventTime;

        StoredEvent(
                String eventId,
                String deviceId,
                String eventName,
                String parametersJson,
                long timestamp,
                String eventTime) {
            this.eventId = eventId;
            this.deviceId = deviceId;
            this.eventName = eventName;
            this.parametersJson = parametersJson;
            this.timestamp = timestamp;
            this.eventTime = eventTime;
        }
    }

    /**
     * sequence gives the insertion order used for batching, and the UNIQUE event_id makes a
     * repeated id a silent no-op on insert.
     */
    private static final class EventDatabase extends SQLiteOpenHelper {
        EventDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "event_id TEXT NOT NULL UNIQUE,"
                    + "device_id TEXT NOT NULL,"
                    + "event_name TEXT NOT NULL,"
                    + "parameters_json TEXT NOT NULL,"
                    + "event_timestamp INTEGER NOT NULL,"
                    + "event_time TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
