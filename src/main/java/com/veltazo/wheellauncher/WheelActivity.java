/*
 * Startup runs in two hops. initHandlers posts message 1 to AppService's worker looper, which
 * fills in reminder defaults when none are set and then forwards the message to the main looper.
 * There finishLaunch starts AppService and the image loader, starts RestartService on pre-O
 * devices, schedules an app scan and finishes the activity. This path runs only once the overlay
 * permission check passes.
 */
package com.veltazo.wheellauncher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.job.AppScanTask;
import com.veltazo.wheellauncher.util.AccessibilityUtil;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Entry activity. It clears closed-by-user for the "reminder" and "wheel" actions, checks the
 * overlay permission, launches AppService in the matching mode and finishes. Started by the
 * wheel with a "shortcut" maker, it asks the maker for a shortcut and saves it as an item.
 */
public class WheelActivity extends AppCompatActivity {

    public boolean fromReminder = false;
    public boolean fromWheel = false;

    /**
     * Below M the answer is always true, and from O_MR1 Settings is trusted. In between, a false
     * from Settings is rechecked by adding and removing an untouchable 0x0 overlay view, and any
     * exception counts as no permission.
     */
    public static boolean canDrawOverlays(Context context) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) return Settings.canDrawOverlays( context );
        if( Settings.canDrawOverlays( context ) ) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if( mgr == null ) return false; //getSystemService might return null
            View viewToAdd = new View( context );
            WindowManager.LayoutParams params = new WindowManager.LayoutParams( 0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  PixelFormat.TRANSPARENT );
            viewToAdd.setLayoutParams(params);
            mgr.addView( viewToAdd, params );
            mgr.removeView( viewToAdd );
            return true;
        } catch (Exception e) {e.printStackTrace(); }
        return false;
    }

    private Handler workerHandler;
    private Handler uiHandler;

    private void initHandlers() {
        workerHandler = new Handler(AppService.getWorkerLooper(), workerCallback);
        uiHandler = new Handler(Looper.getMainLooper(), uiCallback);
        // Message 1 is the only one the worker callback forwards; any other message is swallowed.
        workerHandler.obtainMessage(1).sendToTarget();
    }

    private final Handler.Callback workerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (WheelData.getInstance(WheelActivity.this).reminderType == null) {
                    LauncherUtils.setReminderDefault(WheelActivity.this,true);
                }

                // The same what and obj are forwarded, but uiCallback ignores both and always runs
                // finishLaunch.
                uiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            }
            return true;
        }
    };

    private final Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            finishLaunch();
            return true;
        }
    };

    private void finishLaunch()
    {
        try {
            // The reminder flag wins over the wheel flag, and with neither set the service starts
            // in plain mode.
            if (fromReminder) {
                AppService.launchReminder(this, true);
            } else if (fromWheel) {
                AppService.launchWheel(this, true);
            } else {
                AppService.launchPlain(this);
            }
        }
        catch (Exception e)
        {
            // A launch failure is printed and sent to analytics, and the rest of finishLaunch
            // still runs, so the activity finishes anyway.
            e.printStackTrace();
            try {
                AnalyticsTracker.getInstance(this).logException(e);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // RestartService is started only below Android O and only when it is not already running.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O && !AccessibilityUtil.isServiceRunning(WheelActivity.this, RestartService.class)) {
            try {
        startService(new Intent(getApplicationContext(), RestartService.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        //Launch App Scan Job
        new AppScanTask(getApplicationContext()).execute();

        finish();
    }

    @SuppressLint("NewApi")
    public void checkOverlayPermission()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Request code 1234 brings the user back through onActivityResult, which rechecks
                // the permission there.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())),1_234);
            } else {
                startWheel();
            }
        }
        else
        {
            startWheel();
        }
    }

    public void startWheel()
    {
        LauncherUtils.forceRefresh = true;
        initHandlers();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1_234)
        {
            if(canDrawOverlays(this)) startWheel();
            else {
                // Denying the permission marks the service as closed by user, which stops both
                // restart paths from relaunching it.
                SettingsStore.getInstance(this).setClosedByUser(true, false);
                finish();
            }
        }
        if (requestCode == 2) {
            // The maker's shortcut goes to the wheel's slot; the wheel comes back with it, as
            // after ContactListActivity.
            Intent shortcut = data == null ? null : (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (resultCode == RESULT_OK && shortcut != null) {
                IconEditor editor = new IconEditor(this);
                editor.open();
                // The slot and resume id come from this activity's own launch extras and default
                // to 0 and -2. The icon and name come from the maker's result.
                editor.save(6, getIntent().getIntExtra("pos", 0), shortcut.toUri(0), null,
                        getIntent().getLongExtra("resumeID", -2), (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON),
                        data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                editor.close();
                // The broadcast names this package so listeners can tell that the current list
                // changed.
                sendBroadcast(new Intent("settings.action.UPDATE_CURRENT_LIST").putExtra("package", getPackageName()));
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wheel);
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        // The shortcut path returns early and skips the defaults, the permission check and the
        // loader init; the activity finishes in onActivityResult.
        if (intent.hasExtra("shortcut")) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                    .setComponent((ComponentName) intent.getParcelableExtra("shortcut")), 2);
            return;
        }
        if (intent.getExtras() != null) {
            if ("reminder".equals(intent.getExtras().getString("action"))) {
                this.fromReminder = true;
                // closed-by-user is cleared only for the "reminder" and "wheel" actions; a plain
                // launch leaves it as it was.
                SettingsStore.getInstance(this).setClosedByUser(false, false);
            } else if ("wheel".equals(intent.getExtras().getString("action"))) {
                this.fromWheel = true;
                SettingsStore.getInstance(this).setClosedByUser(false, false);
            }
        }
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Clearing just-booted here lets the screen-on restart in RestartService work again after
        // a boot.
        SettingsStore.getInstance(this).setJustBooted(false);
        LauncherUtils.initDefaults(this);

        // Even when permission is granted, finishLaunch runs later from a main-looper message, so
        // the loader init below always happens first.
        checkOverlayPermission();

        this.getResources().getDimensionPixelSize(R.dimen.thumb_size);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

    }

}
