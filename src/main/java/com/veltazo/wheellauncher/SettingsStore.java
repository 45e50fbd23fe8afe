/*
 * Process-wide settings store that reads through prefs and can announce changes by broadcast. Each
 * setter has a direct form that writes to prefs on the calling thread and an Async form that
 * queues a PrefWriteTask. The Notify variants also broadcast a settings.action.RESCAN_DATA intent
 * carrying the key, package, type name and value, with the package taken from appContext as set by
 * the first getInstance call.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.veltazo.wheellauncher.util.AccessibilityUtil;

public class SettingsStore {

    /**
     * Shared by the getters, the direct setters and PrefWriteTask; for each type the task calls
     * the same write method as the matching direct setter.
     */
    private h.a.a.a prefs;

    /**
     * Created once by getInstance and reused after that; appContext holds the context from that
     * same first call.
     */
    private static SettingsStore instance;
    private static Context appContext;

    /**
     * Private constructor.
     * @param context Base Context this preference store belongs to.
     */
    private SettingsStore(Context context) {
        prefs = new h.a.a.a(context);
    }

    /**
     * Only the first call's context is kept, so a later call with a different context still
     * returns the first instance and its context.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
            appContext = context;
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.n(key,defaultValue);
    }

    public Float getFloat(String key, Float defaultValue) {
        return prefs.p(key,defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.r(key,defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.u(key, defaultValue);
    }

    public boolean isClosedByUser() {
        return prefs.n("closedByUser",false);
    }

    /**
     * Reads with a default of true, then queues a write of false. The first call on fresh storage
     * returns true, and calls made after that write lands return false. The read comes before the
     * write is queued, so the caller gets the value stored before this call.
     */
    public boolean isFirstTimeInterstitial() {
        boolean result = prefs.n("firstTimeInterstitial",true);
        new PrefWriteTask().execute(new Pair<String, Object>("firstTimeInterstitial",false));
        return result;
    }

    public boolean isJustBooted() {
        return prefs.n("justBooted", false);
    }
    public void putBooleanAsync(String key, boolean value) {
        putBooleanAsyncNotify(key,value,false);
    }

    /**
     * The broadcast extras are name, package, class and value, and receivers learn the type from
     * class, here boolean. Among the notifying methods, only this one checks the process name.
     */
    public void putBooleanAsyncNotify(String key, boolean value, boolean notify) {
        // The broadcast is skipped when running in the ":launcher" process.
        if (!AccessibilityUtil.getProcessName(appContext).endsWith(":launcher")) {
            if (notify) {
                Intent pluginIntent = new Intent();
                pluginIntent.setAction("settings.action.RESCAN_DATA");
                pluginIntent.putExtra("name", key);
                pluginIntent.putExtra("package", appContext.getPackageName());
                pluginIntent.putExtra("class", "boolean");
                pluginIntent.putExtra("value", value);

                appContext.sendBroadcast(pluginIntent);
            }
        }
        // Queued whether or not a broadcast went out, so the value is stored in every process.
        new PrefWriteTask().execute(new Pair<String, Object>(key,value));
    }



    public void putBoolean(String key, boolean value) {
        putBooleanNotify(key,value,false);
    }
    /**
     * Broadcasts before writing, and both steps run on the calling thread. Unlike
     * putBooleanAsyncNotify, there is no process-name check.
     */
    public void putBooleanNotify(String key, boolean value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "boolean");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        prefs.k(key,value);
    }

    /**
     * Queues the write first and broadcasts under the key closedByUser only when rebuild is true.
     */
    public void setClosedByUser(boolean closed, boolean rebuild) {
        new PrefWriteTask().execute(new Pair<String, Object>("closedByUser",closed));
        if (rebuild) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", "closedByUser");
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "boolean");
            pluginIntent.putExtra("value", closed);

            appContext.sendBroadcast(pluginIntent);
        }

    }

    public void putFloatAsync(String key, float value) {
        putFloatAsyncNotify(key,value,false);
    }

    /**
     * A null value matches no type branch in PrefWriteTask, so nothing is stored for it.
     */
    public void putFloatAsyncNotify(String key, Float value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "float");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        new PrefWriteTask().execute(new Pair<String, Object>(key,value));
    }

    public void putFloat(String key, float value) {
        putFloatNotify(key,value,false);
    }
    public void putFloatNotify(String key, Float value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "float");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        prefs.h(key,value);
    }

    public void putIntAsync(String key, int value) {
        putIntAsyncNotify(key,value,false);
    }

    public void putIntAsyncNotify(String key, int value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "int");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        new PrefWriteTask().execute(new Pair<String, Object>(key,value));
    }

    public void putInt(String key, int value) {
        putIntNotify(key,value,false);
    }
    public void putIntNotify(String key, int value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "int");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        prefs.i(key,value);
    }

    /**
     * Queues the write with no broadcast; isJustBooted reads the value with a default of false.
     */
    public void setJustBooted(boolean value) {
        new PrefWriteTask().execute(new Pair<String, Object>("justBooted",value));
    }

    /**
     * Put this String value to preferences storage asynchronously
     * @param key The key for the preference
     * @param value The value to store
     */

    public void putStringAsync(String key, String value) {
        putStringAsyncNotify(key,value,false);
    }

    /**
     * A null value matches no branch in PrefWriteTask, so nothing is stored for it.
     */
    public void putStringAsyncNotify(String key, String value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "String");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        new PrefWriteTask().execute(new Pair<String, Object>(key,value));
    }

    public void putString(String key, String value) {
        putStringNotify(key,value,false);
    }
    public void putStringNotify(String key, String value, boolean notify) {
        if (notify) {
            Intent pluginIntent = new Intent();
            pluginIntent.setAction("settings.action.RESCAN_DATA");
            pluginIntent.putExtra("name", key);
            pluginIntent.putExtra("package", appContext.getPackageName());
            pluginIntent.putExtra("class", "String");
            pluginIntent.putExtra("value", value);

            appContext.sendBroadcast(pluginIntent);
        }
        prefs.j(key,value);
    }



    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread, so queued writes
     * land in the order they were queued, after the calling method has returned. It is an inner
     * class so it can reach the outer prefs field.
     */
    private class PrefWriteTask extends AsyncTask<Pair<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Pair<String, Object>... pairs) {
            for (Pair<String, Object> p : pairs) {
                // Dispatches on the runtime type of the value; a value of any other type, or null,
                // is skipped without error.
                if (p.second instanceof Boolean) {
                    prefs.k(p.first, (Boolean) p.second);
                } else if (p.second instanceof String) {
                    prefs.j(p.first, (String) p.second);
                } else if (p.second instanceof Integer) {
                    prefs.i(p.first, (Integer) p.second);
                } else if (p.second instanceof Float) {
                    prefs.h(p.first, (Float) p.second);
                }
            }
            // The Void result means the task reports nothing back to the UI thread.
            return null;
        }
    }
}
