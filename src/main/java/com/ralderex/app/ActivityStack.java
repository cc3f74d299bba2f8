/*
 * Keeps one shared list for the whole process, and every method locks on the instance. Classes are
 * matched by exact runtime class, so a subclass of cls never counts as a match.
 */
package com.ralderex.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities in creation order, kept by MagicPhotoApplication's lifecycle
 * callbacks.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        // Removes only the first entry equal to activity. If activity is not in the list, nothing
        // changes.
        activities.remove(activity);
    }

    public synchronized boolean isContainActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes every activity created after the newest instance of cls. Nothing is finished when
     * no instance of cls is alive.
     */
    public synchronized void finishActivityAboveClassName(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().equals(cls)) {
                // Finishes from the newest entry down. For [A, B, C, D] with cls B, i is 1, so D
                // and then C are finished. The loop removes no entries itself.
                for (int j = activities.size() - 1; j > i; j--) {
                    activities.get(j).finish();
                }
                return;
            }
        }
    }
}
