/*
 * Shows a full-screen translucent guide overlay above other apps while the service runs. onCreate
 * inflates the layout into an OverlayTipView and adds it to the window manager. Each
 * onStartCommand chooses the guide text from the "window" extra. A touch anywhere on the overlay,
 * or the view's close callback, stops the service, and onDestroy removes the view.
 */
package com.veltazo.wheellauncher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.veltazo.wheellauncher.view.OverlayTipView;

public class OverlayService extends Service {

    OverlayTipView overlayView;

    private int mode;

    @Override
    public void onCreate() {
        super.onCreate();
        overlayView = new OverlayTipView(getBaseContext());
        // The layout is inflated through a ContextThemeWrapper so its theme attributes resolve
        // against AppTheme rather than the plain service context.
        View.inflate(new ContextThemeWrapper(getApplicationContext(), R.style.AppTheme), R.layout.dialog_overlay, overlayView);

        int windowType;
        // TYPE_APPLICATION_OVERLAY is the overlay window type available to ordinary apps from
        // Android O; older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            // Adding the view can throw, for example without the overlay permission. The error is
            // only printed, and the service keeps running with a detached view.
            wm.addView(overlayView, params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        overlayView.setCallback(new OverlayTipView.Callback() {
            @Override
            public void onClose() {
                stopSelf();
            }
        });
        // The listener consumes every touch, so the first down event already closes the overlay
        // and nothing reaches the views beneath.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopSelf();
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(overlayView != null)
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
            // Removal is guarded because addView in onCreate may have failed, leaving the view
            // unattached.
            wm.removeView(overlayView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without extras, including a restart with a null intent, stops the service at
        // once.
        if(intent==null || intent.getExtras()==null)
        {
            stopSelf();
        }
        else
        {
            // getInt returns 0 when the key is absent, so no branch below matches and the layout's
            // default text stays.
            mode = intent.getExtras().getInt("window");

            TextView textView = overlayView.findViewById(R.id.textView);
            TextView textView3 = overlayView.findViewById(R.id.textView3);
            ImageView ivSwitch = overlayView.findViewById(R.id.iv_switch);
            // Only modes 1, 2, 4, 5 and 6 change the text. The icon set for mode 6 is not restored
            // by later starts with other modes.
            if(mode==1)
            {
                textView.setText(getApplicationContext().getResources().getString(R.string.guide_usage));
            }
            else if(mode==4)
            {
                textView.setText(getApplicationContext().getResources().getString(R.string.guide_volume));
            }
            else if(mode==2)
            {
                textView.setText(getApplicationContext().getResources().getString(R.string.guide_notifications));
            }
            else if(mode==5)
            {
                textView.setText(getApplicationContext().getResources().getString(R.string.guide_accessibility));
            }
            else if(mode==6)
            {
                textView.setText(getApplicationContext().getResources().getString(R.string.guide_doze));
                ivSwitch.setImageResource(R.drawable.ic_switch_off);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
