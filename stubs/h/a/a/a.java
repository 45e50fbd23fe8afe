// Stand-in for h.a.a.a, the outside preference store behind SettingsStore (obfuscated library class,
// likely Tray's AppPreferences): typed reads with defaults and synchronous writes, kept in one named
// SharedPreferences file of the app's one process.
package h.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public class a {

    private static final String FILE_NAME = "settings_store";

    private final Context context;

    public a(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        // Not MODE_MULTI_PROCESS: its reload from disk can race SettingsStore's background writes
        // and drop them from memory.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** put(String, float) */
    public void h(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }

    /** put(String, int) */
    public void i(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    /** put(String, String) */
    public void j(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /** put(String, boolean) */
    public void k(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    /** getBoolean(String, boolean) */
    public boolean n(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /** getFloat(String, float) */
    public float p(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    /** getInt(String, int) */
    public int r(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    /** getString(String, String) */
    public String u(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}
