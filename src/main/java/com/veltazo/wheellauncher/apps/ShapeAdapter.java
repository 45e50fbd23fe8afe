/*
 * Shows a list of named icon shapes with single selection, for either the audio set or the toggle
 * set. Each icon is loaded as a PNG from the set's custom folder under the files dir and, if that
 * fails, from its built-in folder. The name "default" shows a drawable resource instead. Tapping
 * an item clears the old selection, marks the new one, rebinds both rows and reports the position
 * and name to the listener.
 */
package com.veltazo.wheellauncher.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShapeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Built once from the shape names with nothing selected; selection state lives in these
     * ShapeItem objects.
     */
    private List<ShapeItem> items;
    private final DisplayImageOptions displayOptions;
    private final File audioDir;
    private final File togglesDir;
    private final File audioCustomDir;
    private final File togglesCustomDir;
    private OnShapeSelectedListener listener;
    private Drawable defaultDrawable;
    private final int itemType;

    /**
     * An itemType of 12 picks the audio icon set; any other value picks toggles. All four icon
     * folders are created under the files dir.
     */
    public ShapeAdapter(final Context context, int itemType, List<String> shapes) {
        super();
        this.context = context;
        this.itemType = itemType;

        this.items = toItems(shapes);

        audioDir = new File(context.getFilesDir(), ".audio");
        // mkdirs results are ignored, and folders that already exist are left as they are.
        audioDir.mkdirs();
        togglesDir = new File(context.getFilesDir(), ".toggles");
        togglesDir.mkdirs();
        audioCustomDir = new File(context.getFilesDir(), ".audioCustom");
        audioCustomDir.mkdirs();
        togglesCustomDir = new File(context.getFilesDir(), ".togglesCustom");
        togglesCustomDir.mkdirs();
        // One default options object is reused for every icon load.
        displayOptions = new DisplayImageOptions.Builder().build();
        // The "default" shape shows the item type's own default icon: music for the audio set,
        // toggles otherwise.
        defaultDrawable = context.getResources().getDrawable(itemType == 12 ? R.drawable.ic_music : R.drawable.ic_toggles, null);
    }

    private List<ShapeItem> toItems(List<String> input) {
        List<ShapeItem> shapeItems = new ArrayList<>();
        for (String shape : input) {
            shapeItems.add(new ShapeItem(shape, false));
        }
        return shapeItems;
    }

    /**
     * Notifies only the rows whose flag actually changes, so each of them rebinds with a
     * transparent background.
     */
    private void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            ShapeItem itemShape = items.get(i);
            if (itemShape.selected) {
                itemShape.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Loads dir/name.png into the view through the shared ImageLoader, initializing it with a
     * default configuration on first use.
     */
    private void loadIcon(final ImageView icon, final String name, final File dir) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                    .build();
            ImageLoader.getInstance().init(configuration);
        }

        ImageLoader.getInstance().displayImage(
                "file://" + dir.getPath() + "/" + name + ".png",
                icon,
                displayOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // fall back from the custom icon folder to the built-in one
                        if (dir.equals(audioCustomDir)) {
                            // For example, if .audioCustom/wave.png fails, .audio/wave.png is
                            // tried. A failure in a built-in folder matches neither branch, so
                            // there is at most one retry and the recursion ends.
                            loadIcon(icon, name, audioDir);
                        } else if (dir.equals(togglesCustomDir)) {
                            loadIcon(icon, name, togglesDir);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }
        );
    }

    @NonNull
    @Override
    public ShapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shape, parent, false);
        return new ShapeViewHolder(itemView);
    }

    public void setListener(OnShapeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ShapeItem shapeItem = items.get(position);
        String shapeName = shapeItem.name;

        // A white background marks the selected item.
        if (shapeItem.selected) {
            ((ShapeViewHolder) holder).container.setBackgroundColor(Color.WHITE);
        } else {
            ((ShapeViewHolder) holder).container.setBackgroundColor(Color.TRANSPARENT);
        }

        ((ShapeViewHolder) holder).item = items.get(position);
        // A shape named exactly "default" skips file loading and uses the drawable picked in the
        // constructor.
        if (shapeName.equals("default")) {
            ((ShapeViewHolder) holder).icon.setImageDrawable(defaultDrawable);
        } else {
            // 12 selects the audio icon set, anything else the toggle icons
            if (itemType == 12) {
                // The custom folder is tried first; loadIcon's failure handler falls back to the
                // built-in audio folder.
                loadIcon(((ShapeViewHolder) holder).icon, shapeName, audioCustomDir);
            } else {
                loadIcon(((ShapeViewHolder) holder).icon, shapeName, togglesCustomDir);
            }
        }
    }

    /**
     * Its fields are package-private because clearSelection and the view holder change them in
     * place.
     */
    public class ShapeItem {
        boolean selected;
        String name;

        public ShapeItem(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }
    }

    public class ShapeViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public FrameLayout container;
        /**
         * Set on every bind, so the click handler acts on the row this holder shows now.
         */
        public ShapeItem item;

        public ShapeViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            icon = itemView.findViewById(R.id.icon);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking an item that is already selected skips the reset but still calls
                    // the listener, so repeated taps report the same shape again.
                    if (!item.selected) {
                        clearSelection();
                        item.selected = true;
                        // clearSelection has already notified the old row; this notifies the new
                        // row so that it turns white.
                        notifyItemChanged(getAdapterPosition());
                    }

                    if (listener != null) {
                        // Reads the name from items at the adapter position; at bind time this is
                        // the same object as item.
                        listener.onItemSelected(getAdapterPosition(), items.get(getAdapterPosition()).name);
                    }
                }
            });
        }
    }

    /**
     * Receives the adapter position and the shape name of the tapped item.
     */
    public interface OnShapeSelectedListener {
        void onItemSelected(int position, String shapeName);
    }
}
