package com.veltazo.wheellauncher.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.job.ChangePreferenceIntentService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the settings tests share: the screens, the running wheel and the settings reaching it. */
final class SettingsScreens {

    /** A settings store for this test's application; background tasks run at once. */
    static Application setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /** Runs each ChangePreferenceIntentService the wheel started; returns the other services. */
    static List<Intent> deliver(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> others = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ChangePreferenceIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(ChangePreferenceIntentService.class, started).create().handleIntent();
            } else {
                others.add(started);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    /** The trigger: the wheel's one overlay window while it is closed. */
    static View trigger(AppService wheel) {
        WindowManager wm = (WindowManager) wheel.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
    }

    /** Starts a settings screen and returns its preference fragment. */
    @SuppressWarnings("unchecked")
    static <F extends PreferenceFragmentCompat> F open(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    static void click(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void install(Application app, String pkg, String category) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
