/*
 * An ArrayAdapter of Contact that also holds the list in a public field. It provides the display
 * options and a lazily initialised Universal Image Loader that all the wheel's image adapters
 * share.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import com.veltazo.wheellauncher.contacts.Contact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the adapters that show images on the wheel. It holds the item list and the shared
 * image loader with its display options.
 */
public class ImageAdapter extends ArrayAdapter<Contact> {

    /**
     * Shared by every adapter: images are cached in memory and decoded as ARGB_8888, with full
     * colour and alpha.
     */
    public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    public List<Contact> items;

    public ImageAdapter(Context context, int textViewResourceId, List<Contact> objects) {
        super(context, textViewResourceId, objects);
        // When a list is given, items is the same list the ArrayAdapter shows, so changes made
        // through either one are seen by both.
        items = objects != null ? objects : new ArrayList<Contact>();
    }

    /**
     * The shared loader, initialised on first use when WheelActivity has not done so.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        // Synchronized so that two first callers cannot both run init().
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // The application context is used so that the process-wide loader does not hold a
            // reference to an activity.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
        }
        return imageLoader;
    }
}
