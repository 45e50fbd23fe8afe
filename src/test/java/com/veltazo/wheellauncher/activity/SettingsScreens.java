/*
 * Helpers shared by the settings screen tests: make background tasks run inline, start a settings
 * activity and fetch its preference fragment, click or finger-tap a preference by key, and
 * register fake launchable apps with the package manager. click and tap both drain the main looper
 * afterwards, so anything the preference posts has already run when they return. tap needs the
 * fragment's list laid out first (layOut does that), because only laid-out rows have view holders.
 */
package com.veltazo.wheellauncher.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the settings tests share: opening the screens and tapping their entries. */
final class SettingsScreens {

    /** This test's application, its background tasks run at once. */
    static Application setUp() {
        // Running each task on the calling thread means doInBackground finishes inside execute(),
        // so callers need no executor to flush.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Measures with EXACTLY 320x400 and then lays out over the same box, so children get real
     * bounds and a RecyclerView binds its visible rows.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
    }

    /** Starts a settings screen and returns its preference fragment. */
    @SuppressWarnings("unchecked")
    static <F extends PreferenceFragmentCompat> F open(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        // The cast is unchecked: a caller asking for the wrong fragment type only fails where it
        // uses the result. The result is null when no fragment sits in R.id.fragment_settings.
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    /**
     * Goes through the Preference's own click handling with no view or touch, then idles the main
     * looper so posted work such as dialogs or started activities has completed.
     */
    static void click(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the fragment's list, as the user does. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The preference adapter maps the key to its row. The view holder for that row is null
        // unless the list has been laid out and the row is on screen.
        int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        WheelTestSupport.press(list.findViewHolderForAdapterPosition(row).itemView, 50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds an activity named pkg + ".Main" with a MAIN filter in the given category, so package
     * manager queries for that category return it.
     */
    static void install(Application app, String pkg, String category) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
