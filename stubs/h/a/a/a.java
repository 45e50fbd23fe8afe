// Stand-in for h.a.a.a, the outside preference store behind SettingsStore (obfuscated library class,
// likely Tray's AppPreferences): typed reads with defaults and synchronous writes, kept in one named
// SharedPreferences file that every process of the app reloads on each access.
package h.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public class a {

    private static final String FILE_NAME = "settings_store";

    private final Context context;

    public a(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        // MODE_MULTI_PROCESS reloads the file when another process has written it.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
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
