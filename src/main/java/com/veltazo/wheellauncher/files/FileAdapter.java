/*
 * Binds a list of FileItem entries to reusable FileItemView rows, each with a thumbnail and a
 * label. getCount, getItem and getView read the items field rather than the list held by
 * ArrayAdapter, so setItems decides what is shown. loadThumbnail picks a thumbnail source for each
 * row through AppImageLoader. Uri loads attach a ThumbnailListener, which on failure posts a
 * second load of the item's folder into the same ImageView. Every bind re-styles the label, and
 * the label's gravity depends on a width measured with a Paint copied from the first row bound.
 */
package com.veltazo.wheellauncher.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.veltazo.wheellauncher.AppImageLoader;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.utils.FileUtils;

import java.io.File;
import java.util.List;

public class FileAdapter extends ArrayAdapter<FileItem> {

    /**
     * May be null; getCount then reports 0, so no row is requested.
     */
    protected List<FileItem> items = null;
    protected Context context;
    protected File thumbDir;
    protected RequestOptions thumbOptions;
    protected RequestOptions listOptions;
    /**
     * Widest measured label, in pixels, that getView still centers.
     */
    protected int textWidth;
    /**
     * Copied from the first bound label's paint, then reused for every later measurement.
     */
    protected Paint measurePaint;

    public FileAdapter(Context context, int resource, List<FileItem> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        // Creates a .fileThumbs directory in app-private storage; mkdir just returns false when it
        // already exists.
        thumbDir = new File(context.getFilesDir(), ".fileThumbs");
        thumbDir.mkdir();
        // Used only for uri thumbnails. listOptions below uses the same size dimension without the
        // transform step and serves path, folder and fallback loads.
        thumbOptions = new RequestOptions()
                .override(context.getResources().getDimensionPixelSize(R.dimen.file_album_thumb_size))
                .transform(new CenterCrop(), new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.file_round_radius)));

        listOptions = new RequestOptions()
                .override(context.getResources().getDimensionPixelSize(R.dimen.file_album_thumb_size));

        textWidth = context.getResources().getDimensionPixelSize(R.dimen.file_thumb_text_width);
    }

    @Override
    public FileItem getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    /**
     * The first match wins: a uri thumbnail with a folder fallback, then loadFromPath loads the path,
     * then loadFromFolder loads the folder, then a file (type 30) shows the icon of its type, else the
     * static icon. Each load uses that same icon for its placeholder step.
     */
    protected void loadThumbnail(FileItem item, ImageView view) {
        if (item.thumbSpec.uri != null) {
            AppImageLoader.with(context.getApplicationContext())
                    .load(item.thumbSpec.uri)
                    .apply(thumbOptions)
                    .placeholder(LauncherUtils.getDrawableByName(context, item.thumbSpec.iconName))
                    .listener(new ThumbnailListener(this, view, item))
                    .into(view);
        } else if (item.thumbSpec.loadFromPath) {
            AppImageLoader.with(context.getApplicationContext())
                    .load(item.path)
                    .apply(listOptions)
                    .placeholder(LauncherUtils.getDrawableByName(context, item.thumbSpec.iconName))
                    .into(view);
        } else if (item.thumbSpec.loadFromFolder) {
            AppImageLoader.with(context.getApplicationContext())
                    .load(item.folder)
                    .apply(listOptions)
                    .placeholder(LauncherUtils.getDrawableByName(context, item.thumbSpec.iconName))
                    .into(view);
        } else if (item.type == 30) {
            // A file without a picture shows the icon of its type.
            Drawable icon = FileItem.createIcon(context.getResources(), FileUtils.getExtension(item.displayName)).drawable;
            view.setImageDrawable(icon != null ? icon : LauncherUtils.getDrawableByName(context, item.thumbSpec.iconName));
        } else {
            view.setImageDrawable(LauncherUtils.getDrawableByName(context, item.thumbSpec.iconName));
        }
    }


    /**
     * Only swaps the field; the list handed to the constructor is left as it was, and the three
     * readers use the new list from their next call.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
    }


    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(final int i, View rowView, ViewGroup viewGroup) {
        FileItemView dirView;
        // Recycled views come from earlier calls to this method, which only returns FileItemView,
        // so the cast holds.
        if (rowView == null) {
            // no view to re-use, create new
            dirView = new FileItemView(context);
        } else {
            dirView = (FileItemView) rowView;
        }

        // A final copy lets the delayed runnable below reach the row.
        final FileItemView captured = dirView;
        FileItem fi = items.get(i);

        loadThumbnail(fi, dirView.iconView);
        // Clears selection first so a recycled row does not carry the selected state it had for
        // its earlier item.
        dirView.labelView.setSelected(false);
        dirView.labelView.setText(fi.displayName);
        dirView.labelView.setTextColor(WheelData.getInstance(context).wheelTextColor);

        // The runnable keeps the view, not the position, so if the row is recycled within the
        // three seconds it selects whatever text the view shows by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                captured.labelView.setSelected(true);
            }
        }, 3000);

        if (measurePaint == null) {
            measurePaint = new Paint(dirView.labelView.getPaint());
        }
        // The measured width is rounded up before the compare. With textWidth 200, a name
        // measuring 150.3 px becomes 151 and is centered, while one measuring 240 px is aligned to
        // the start.
        if ((int) Math.ceil(measurePaint.measureText(fi.displayName)) <= textWidth) {
            dirView.labelView.setGravity(Gravity.CENTER);
        } else {
            dirView.labelView.setGravity(Gravity.START);
        }

        return dirView;
    }


    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot, not a particular FileItem.
        return position;
    }

    // Falls back to the folder thumbnail when the uri thumbnail fails to load
    class ThumbnailListener implements RequestListener<Drawable> {
        /**
         * Keeps the adapter, target view and item so the retry can rebuild the folder load with
         * the adapter's context and listOptions.
         */
        ThumbnailListener(FileAdapter adapter, ImageView view, FileItem item) {
            this.adapter = adapter;
            this.view = view;
            this.item = item;
        }

        final FileAdapter adapter;
        final ImageView view;
        final FileItem item;

        class ThumbnailRetry implements Runnable {
            ThumbnailRetry(ThumbnailListener listener) {
                this.listener = listener;
            }

            final ThumbnailListener listener;

            @Override
            public void run() {
                AppImageLoader.with(listener.adapter.context.getApplicationContext())
                        .load(listener.item.folder)
                        .apply(listener.adapter.listOptions)
                        .placeholder(LauncherUtils.getDrawableByName(listener.adapter.context, listener.item.thumbSpec.iconName))
                        .into(listener.view);
            }
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Posting to the view's queue starts the new load after this callback returns, not
            // from inside the failing request.
            view.post(new ThumbnailRetry(this));
            // Returning false leaves Glide to finish its usual failure handling on the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide set the loaded drawable on the target as usual.
            return false;
        }
    }
}
