/*
 * Tracks which activities are currently started, so that the first start after none begins an app
 * session and the last stop ends it, unless that activity is only being recreated, as on a
 * rotation. When these happen, it timestamps an app-start or app-end
 * event and hands it to EllaBexAndroidEventQueue. register installs a single shared callbacks
 * instance and also counts the calling activity as started. The static LOCK guards the instance,
 * the pending parameter JSON and the started-activity list. configureLifecycleEventParameters may
 * be called before or after register.
 */
package com.ellabex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EllaBexLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "EllaBexLifecycle";
    /**
     * Guards instance, both pending JSON strings and every read or write of startedActivities.
     */
    private static final Object LOCK = new Object();

    private static EllaBexLifecycleCallbacks instance;
    /**
     * Kept statically so parameters set before register reach the instance, whose field
     * initializers copy them while LOCK is held.
     */
    private static String pendingStartEventParametersJson = "{}";
    private static String pendingEndEventParametersJson = "{}";

    /**
     * Weak references let collected activities fall out; a null referent is pruned whenever the
     * list is scanned, and matches compare by identity.
     */
    private final List<WeakReference<Activity>> startedActivities = new ArrayList<>();
    /**
     * Volatile because configureLifecycleEventParameters writes these under LOCK while the event
     * paths read them outside it.
     */
    private volatile String startEventParametersJson = pendingStartEventParametersJson;
    private volatile String endEventParametersJson = pendingEndEventParametersJson;
    /**
     * Stays 0 until a session first starts; onActivityStopped reads 0 as "no start known" and
     * reports duration 0.
     */
    private long sessionStartTimestampMs;
    /**
     * Set under LOCK when a started activity stops only to be recreated, as on a rotation, and
     * cleared by the next start, so that neither that stop nor the recreated activity's start
     * splits the session.
     */
    private boolean changingConfigurations;

    private EllaBexLifecycleCallbacks() {
    }

    /**
     * Returns false only for a null activity or application. The calling activity is recorded as
     * started because it may already be past onStart when the callbacks are installed.
     */
    public static boolean register(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "register failed: current activity is null");
            return false;
        }
        Application app = activity.getApplication();
        if (app == null) {
            Log.w(TAG, "register failed: Activity application is null");
            return false;
        }

        EllaBexLifecycleCallbacks callbacks;
        boolean firstStartedActivity;
        synchronized (LOCK) {
            if (instance == null) {
                instance = new EllaBexLifecycleCallbacks();
                app.registerActivityLifecycleCallbacks(instance);
            }
            callbacks = instance;
            firstStartedActivity = callbacks.addStartedActivityIfNeeded(activity);
        }

        // Runs after LOCK is released, so the enqueue and flush do not hold it.
        if (firstStartedActivity) {
            callbacks.sessionStartTimestampMs = System.currentTimeMillis();
            EllaBexAndroidEventQueue.enqueueAppStartAndFlush(
                callbacks.sessionStartTimestampMs,
                callbacks.startEventParametersJson,
                EllaBexAndroidEventQueue.getCurrentSessionId()
            );
        }
        return true;
    }

    /**
     * Caller must hold LOCK. Returns true only when the activity was untracked and no live
     * activity remained, outside a configuration change, so registering the same activity twice
     * yields a single start event.
     */
    private boolean addStartedActivityIfNeeded(Activity activity) {
        cleanupDeadActivities();
        boolean wasStopped = !containsActivity(activity);
        boolean firstStartedActivity = wasStopped && startedActivities.isEmpty()
                && !changingConfigurations;
        if (wasStopped) {
            startedActivities.add(new WeakReference<>(activity));
            changingConfigurations = false;
        }
        return firstStartedActivity;
    }

    /**
     * Prunes dead entries only up to the first match, which is why callers run
     * cleanupDeadActivities first.
     */
    private boolean containsActivity(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = startedActivities.iterator();
        while (iterator.hasNext()) {
            Activity active = iterator.next().get();
            if (active == null) {
                iterator.remove();
            } else if (active == activity) {
                return true;
            }
        }
        return false;
    }

    private void cleanupDeadActivities() {
        Iterator<WeakReference<Activity>> iterator = startedActivities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * A null argument becomes "{}". Only events enqueued after this call use the new values.
     */
    public static void configureLifecycleEventParameters(String startEventParametersJson, String endEventParametersJson) {
        synchronized (LOCK) {
            pendingStartEventParametersJson = normalizeParametersJson(startEventParametersJson);
            pendingEndEventParametersJson = normalizeParametersJson(endEventParametersJson);
            if (instance != null) {
                instance.startEventParametersJson = pendingStartEventParametersJson;
                instance.endEventParametersJson = pendingEndEventParametersJson;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean firstStartedActivity;
        synchronized (LOCK) {
            firstStartedActivity = addStartedActivityIfNeeded(activity);
        }
        if (firstStartedActivity) {
            sessionStartTimestampMs = System.currentTimeMillis();
            EllaBexAndroidEventQueue.enqueueAppStartAndFlush(
                sessionStartTimestampMs,
                startEventParametersJson,
                EllaBexAndroidEventQueue.getCurrentSessionId()
            );
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean lastStoppedActivity;
        synchronized (LOCK) {
            // Pruning first makes the later isEmpty check count live activities only.
            cleanupDeadActivities();
            boolean removed = false;
            Iterator<WeakReference<Activity>> iterator = startedActivities.iterator();
            while (iterator.hasNext()) {
                Activity active = iterator.next().get();
                if (active == null) {
                    iterator.remove();
                } else if (active == activity) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            // An activity that was never tracked, such as one stopped before register, ends no
            // session.
            if (!removed) {
                return;
            }
            changingConfigurations = activity.isChangingConfigurations();
            lastStoppedActivity = startedActivities.isEmpty() && !changingConfigurations;
        }
        if (lastStoppedActivity) {
            long endTimestampMs = System.currentTimeMillis();
            long startTimestampMs = sessionStartTimestampMs;
            // A clock that moved backwards is clamped to 0.
            long sessionDurationMs = startTimestampMs > 0
                    ? Math.max(0L, endTimestampMs - startTimestampMs)
                    : 0L;
            EllaBexAndroidEventQueue.enqueueAppEndAndFlush(
                endTimestampMs,
                sessionDurationMs,
                endEventParametersJson,
                EllaBexAndroidEventQueue.getCurrentSessionId()
            );
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static String normalizeParametersJson(String parametersJson) {
        return parametersJson != null ? parametersJson : "{}";
    }
}
