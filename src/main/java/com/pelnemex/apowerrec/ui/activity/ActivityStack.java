/*
 * Keeps one process-wide list of activities, so that all of them can be finished together.
 * BaseActivity adds each instance on create and removes it on destroy.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    private List<Activity> activities = new LinkedList<>();

    /**
     * Holder is first loaded when getInstance runs, so INSTANCE is created lazily.
     */
    private static class Holder {
        public static final ActivityStack INSTANCE = new ActivityStack();
    }

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        return Holder.INSTANCE;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public boolean addActivity(Activity activity) {
        return activities.add(activity);
    }

    public boolean removeActivity(Activity activity) {
        return activities.remove(activity);
    }

    public void clear() {
        activities.clear();
    }

}
