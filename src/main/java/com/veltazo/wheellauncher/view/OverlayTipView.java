/*
 * A frame layout that takes over the Back key, so a tip shown over other apps can be closed by its
 * owner through a callback.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of a guide tip shown over other apps. Back closes it through the callback.
 */
public class OverlayTipView extends FrameLayout {

    /**
     * May be null; Back is still consumed then, but nothing closes the tip.
     */
    private Callback callback;

    public OverlayTipView(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both key down and key up, so nothing behind the tip sees it, and
        // onClose fires only once, on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && callback != null) {
                callback.onClose();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public interface Callback {
        void onClose();
    }
}
