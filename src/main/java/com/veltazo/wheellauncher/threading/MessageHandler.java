/*
 * Callback contract for code that receives Android Message objects.
 */
package com.veltazo.wheellauncher.threading;

import android.os.Message;

public interface MessageHandler {
    public void handleMessage(Message msg);
}
