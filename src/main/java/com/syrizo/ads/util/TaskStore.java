/*
 * Copies a named entry from a strategy JSON into the SDK preferences, which share their file with
 * other keys such as gaid. Objects and arrays are stored as their JSON text, and strings are
 * stored as they are.
 */
package com.syrizo.ads.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * One trigger's task settings, kept in the SDK's preferences under the task's name.
 */
public class TaskStore {
    private final String name;
    private final Context context;

    public TaskStore(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    /**
     * Keeps the strategy object's entry for this task; an object without one leaves the stored
     * entry as it was.
     */
    public void load(JSONObject strategy) {
        if (strategy.has(name)) {
            PrefsHelper.getInstance(context).putString(name, strategy.opt(name).toString());
        }
    }
}
