/*
 * An ArrayAdapter of ContactAppItem that adds a way to halt image loading through the process-wide
 * loader from ImageAdapter.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veltazo.wheellauncher.contacts.ContactAppItem;

import java.util.List;

/**
 * Base of the wheel's app adapters.
 */
public class BaseAppAdapter extends ArrayAdapter<ContactAppItem> {

    public BaseAppAdapter(Context context, int textViewResourceId, List<ContactAppItem> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Stops the adapter's pending work: the image loads it started.
     */
    public void stop() {
        // The loader is shared by every adapter, so this stops pending loads for all of them, not
        // only this adapter's.
        ImageAdapter.getImageLoader(getContext()).stop();
    }
}
