/*
 * An accessibility service that, while blacklist mode is on, broadcasts APP_HIDE or APP_SHOW for
 * each event it receives, depending on whether the event's package is restricted. The mode is
 * switched through local broadcasts registered in onServiceConnected, and each switch rewrites the
 * service info to add or drop window-state events. A static instance, set on connect and cleared
 * on unbind, lets other code run global actions and replace the service info.
 */
package com.veltazo.wheellauncher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.util.LauncherScanner;

public class WheelAccessibilityService extends AccessibilityService {
    private BlacklistReceiver blacklistReceiver = new BlacklistReceiver();
    private boolean blacklistMode;
    public static WheelAccessibilityService instance;

    /**
     * This does nothing below Android N or while no service is connected; otherwise it installs a
     * freshly constructed service info.
     */
    public static void refreshServiceInfo() {
        if (instance != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                instance.setServiceInfo(new AccessibilityServiceInfo());
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (blacklistMode) {
            // A null package name falls through both loops in isRestrictedPackage, so it produces
            // APP_SHOW.
            String packageName = (String) accessibilityEvent.getPackageName();
            if (isRestrictedPackage(packageName)) {
                Intent intent = new Intent();
                intent.setAction("APP_HIDE");
                // The extra carries this app's own package name, not the package of the event.
                intent.putExtra("package", getPackageName());
                getApplicationContext().sendBroadcast(intent);
            }
            else{
                Intent intent = new Intent();
                intent.setAction("APP_SHOW");
                intent.putExtra("package", getPackageName());
                getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    class BlacklistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                if (action.equals("wheelLauncher.BLACKLIST")) {
                    setBlacklistMode(true);
                } else if (action.equals("wheelLauncher.NO_BLACKLIST")) {
                    setBlacklistMode(false);
                }
            }
        }
    }

    private boolean isRestrictedPackage(String s) {
        // The launcher list is cached in the shared WheelData and rescanned only when it is
        // missing, empty, or flagged by shouldScanLaunchers.
        if(WheelData.getInstance(this).launchers==null || WheelData.getInstance(this).launchers.length==0 || WheelData.getInstance(this).shouldScanLaunchers)
        {
            WheelData.getInstance(this).shouldScanLaunchers=false;
            WheelData.getInstance(this).launchers = LauncherScanner.getLauncherPackages(this);
        }

        // Launchers are checked first, so a launcher package that also appears in restrictedApps
        // is still reported as not restricted.
        if(WheelData.getInstance(this).launchers!=null)
        {
            for (int i = 0; i < WheelData.getInstance(this).launchers.length; i++) {
                if(WheelData.getInstance(this).launchers[i].equals(s)) return false;
            }
        }

        if(WheelData.getInstance(this).restrictedApps!=null)
        {
            for(String app : WheelData.getInstance(this).restrictedApps)
            {
                if(s!=null && s.equals(app)) return true;
            }
        }
        return false;
    }
    private void setBlacklistMode(boolean enable)
    {
        try {
            // The flag is set before the info is built, so it stays changed even if setServiceInfo
            // fails and the failure is only printed.
            blacklistMode = enable;
            AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
            // A null packageNames value requests events from every package.
            accessibilityServiceInfo.packageNames = null;
            accessibilityServiceInfo.flags = AccessibilityServiceInfo.DEFAULT;
            accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            accessibilityServiceInfo.notificationTimeout = 100L;
            if (enable) {
                // Window-state changes are what report a switch of foreground app, so they are
                // requested only while blacklist mode needs them.
                accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            } else {
                accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED;
            }
            setServiceInfo(accessibilityServiceInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean doGlobalAction(int action) {
        if (instance != null) {
            instance.performGlobalAction(action);
            // This returns true whenever a service instance exists, whatever performGlobalAction
            // itself returned.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The unregister is guarded because the registration in onServiceConnected may have
            // failed.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(blacklistReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        try {
            IntentFilter intentFilter = new IntentFilter("wheelLauncher.BLACKLIST");
            intentFilter.addAction("wheelLauncher.NO_BLACKLIST");
            LocalBroadcastManager.getInstance(this).registerReceiver(blacklistReceiver, intentFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Every connect starts outside blacklist mode until a "wheelLauncher.BLACKLIST" local
        // broadcast arrives.
        setBlacklistMode(false);

        Intent intent = new Intent();
        intent.setAction("settings.action.ACCESSIBILITY_CONNECTED");
        intent.putExtra("package", getPackageName());
        // This announcement is a global broadcast, unlike the local ones the service listens to.
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the instance makes doGlobalAction return false and refreshServiceInfo do
        // nothing after unbinding.
        instance = null;
        return super.onUnbind(intent);
    }
}
