/*
 * Lets the user pick which of nine wheel gestures triggers the item whose id arrives in the launch
 * intent's "id" extra, or, with id -2, the launcher itself, and lets them try gestures on a touch
 * pad. onCreate picks a left or right layout and paints a gradient, then tries to show the
 * wallpaper instead; setupViews then builds the list of nine gesture rows from
 * WheelData.gestureItemList and WheelData.launchGesture. Tapping a row calls setGesture with the
 * edited item's id, and tapping a row's close icon calls setGesture(0, rowId). setGesture stores
 * the choice through SettingsStore or IconEditor and clears that gesture from other items through
 * clearGestureConflicts; the list is then rebuilt. Touches on the reminder icon feed
 * GestureTracker, and on release the recognized gesture's row flashes and the device vibrates.
 */
package com.veltazo.wheellauncher.activity;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.GestureTracker;
import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestureActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private GestureAdapter adapter;
    /**
     * Id of the item being assigned a gesture; -2 selects the launcher branch of setGesture and
     * the broadcast branch of onPause.
     */
    private long itemId;
    private Vibrator vibrator;

    /**
     * backgroundView first gets the gradient from onCreate and then the wallpaper;
     * reminderIconView is the surface whose touches are traced as gestures.
     */
    private ImageView backgroundView, reminderIconView;

    /**
     * Touch-down point; move events are passed to GestureTracker as offsets from it, not as raw
     * view coordinates.
     */
    private int touchDownX, touchDownY;

    /**
     * Any exception while reading the wallpaper is only logged, so the gradient set earlier in
     * onCreate stays visible.
     */
    private void loadWallpaper() {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            backgroundView.setImageDrawable(wallpaperManager.getDrawable());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // A one-column grid, so the nine rows stack vertically.
        GridLayoutManager mLayoutManager =
                new GridLayoutManager(this, 1);

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(mLayoutManager);

        loadGestureItems();

        reminderIconView = findViewById(R.id.reminder_icon_view);

        // Static threshold shared with GestureTracker; it is set here, before the touch listener
        // below can receive events.
        GestureTracker.minDistance = getResources().getDimensionPixelSize(R.dimen.gesture_threshold);

        reminderIconView.setOnTouchListener(touchListener);
    }

    /**
     * Removes gestureIndex from every owner other than except, writing through the open
     * iconEditor, so that after an assignment the gesture maps to a single target. The caller must
     * open iconEditor before calling and close it afterwards.
     */
    private void clearGestureConflicts(int gestureIndex, IconEditor iconEditor, long except) {
        //make sure gesture is not set for something else

        if(except != -2 && WheelData.getInstance(this).launchGesture == gestureIndex) {
            SettingsStore.getInstance(this).putIntNotify("launchGesture", 0, false);
            WheelData.getInstance(this).launchGesture = 0;
            return;
        }

        if (WheelData.getInstance(this).wrapperList != null) {
            for (int i = 0; i < WheelData.getInstance(this).wrapperList.size(); i++) {
                WrapperInfo itemInfo = WheelData.getInstance(this).wrapperList.get(i);

                // type 7: folder, its children are checked too
                if(itemInfo.getType() == 7) {
                    List<WrapperInfo> children = LauncherUtils.getFolderItems(this, WheelData.getInstance(this).wrapperList, itemInfo.getId());

                    for(int j = 0; j < children.size(); j++) {
                        WrapperInfo child = children.get(j);

                        if(except != child.getId()) {
                            if(child.getGesture() == gestureIndex) {
                                child.setGesture(0);
                                iconEditor.setGesture(child.getId(), 0);
                            }
                        }
                    }
                }

                // The item being assigned is skipped, so its new gesture survives the scan.
                if(except != itemInfo.getId()) {
                    if (itemInfo.getGesture() == gestureIndex) {
                        itemInfo.setGesture(0);
                        iconEditor.setGesture(itemInfo.getId(), 0);
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter's first list and wires row taps to setGesture. If WheelData has no
     * gesture items yet, it loads the wrappers when they are missing and then the gesture items.
     */
    private void loadGestureItems() {
        if (WheelData.getInstance(this).gestureItemList == null || WheelData.getInstance(this).gestureItemList.size() == 0) {
            if (WheelData.getInstance(this).wrapperList == null) {
                WheelData.getInstance(this).wrapperList = Collections.synchronizedList(WrapperInfoFactory.loadWrappers(this, -2, false));
            }
            WheelData.getInstance(this).gestureItemList = WrapperInfoFactory.loadGestureItems(this);
        }

        List<GestureItem> itemList = new ArrayList<>();

        // Always nine rows, for gesture indices 1 to 9. Rows with no owner keep the not_set label
        // and id -1.
        for (int i = 1; i < 10; i++) {
            String label = getResources().getString(R.string.not_set);
            long id = -1;

            if (WheelData.getInstance(this).gestureItemList != null) {
                for (WrapperInfo wrapperInfo : WheelData.getInstance(this).gestureItemList) {
                    // No break here: if two items carry the same gesture, the later one in the
                    // list supplies the label and id.
                    if(wrapperInfo.getGesture() == i) {
                        label = wrapperInfo.getLabel(this);
                        id = wrapperInfo.getId();
                    }
                }
            }

            // The launcher takes precedence over any item. For example, launchGesture = 4 makes
            // row 4 read "Wheel Launcher" with id -2.
            if (WheelData.getInstance(this).launchGesture == i) {
                label = "Wheel Launcher";
                id = -2;
            }

            itemList.add(new GestureItem(i, label, id));
        }

        adapter = new GestureAdapter(this, itemList);
        adapter.setListener(new GestureListener() {

            @Override
            public void onGestureSelected(int pos, int gestureIndex) {
                // The tapped row supplies only the gesture index; the owner is always itemId, the
                // item this screen was opened for.
                setGesture(gestureIndex, itemId);

                refreshGestureList();

                Bundle bundle = new Bundle();
                bundle.putString("GestureIndex", String.valueOf(gestureIndex));
                AnalyticsTracker.getInstance(GestureActivity.this).logEvent("Gesture", bundle);
            }

            @Override
            public void onGestureRemoved(int pos, long id) {
                // The close icon clears the gesture of the row's current owner, which may be an
                // item other than itemId or the launcher (-2).
                setGesture(0, id);
                refreshGestureList();
            }

        });

        recyclerView.setAdapter(adapter);

        adapter.attachToRecycler(recyclerView);
    }

    /**
     * Compares each row's gestureIndex to the recognized gesture and counts positions to find the
     * view holder. findViewHolderForAdapterPosition returns null for a row that is not laid out;
     * highlightItem then does nothing, but vibrate still runs.
     */
    private void highlightGesture(int gestureIndex) {
        int i = 0;
        for(GestureItem item : adapter.items) {
            if(item.gestureIndex == gestureIndex) {
                adapter.highlightItem((GestureAdapter.GestureViewHolder) recyclerView.findViewHolderForAdapterPosition(i));
                vibrate();
            }

            i++;
        }
    }

    /**
     * Repeats the row-building loop of loadGestureItems, but always reloads gestureItemList first,
     * so changes written by setGesture are shown.
     */
    private void refreshGestureList() {
        List<GestureItem> itemList = new ArrayList<>();

        WheelData.getInstance(this).gestureItemList = WrapperInfoFactory.loadGestureItems(this);

        for (int i = 1; i < 10; i++) {
            String label = getResources().getString(R.string.not_set);
            long id = -1;

            if (WheelData.getInstance(this).gestureItemList != null) {
                for (WrapperInfo wrapperInfo : WheelData.getInstance(this).gestureItemList) {
                    if(wrapperInfo.getGesture() == i) {
                        label = wrapperInfo.getLabel(this);
                        id = wrapperInfo.getId();
                    }
                }
            }

            if (WheelData.getInstance(this).launchGesture == i) {
                label = "Wheel Launcher";
                id = -2;
            }

            itemList.add(new GestureItem(i, label, id));
        }
        // setItems only swaps the list, so the full notify is needed for the rows to redraw.
        adapter.setItems(itemList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returning true consumes ACTION_DOWN, which keeps MOVE and UP events coming to this view.
     * While WheelData.movable is set, gesture tracking is skipped, but the down point is still
     * recorded.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();

                    if(!WheelData.getInstance(GestureActivity.this).movable) {
                        GestureTracker.reset();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(!WheelData.getInstance(GestureActivity.this).movable) {
                        // Turns the points collected since ACTION_DOWN into a gesture index, which
                        // is matched against the rows' indices 1 to 9.
                        int gesture = GestureTracker.resolveGesture(GestureActivity.this, 500);

                        highlightGesture(gesture);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int posX = (int) (event.getX() - touchDownX);
                    int posY = (int) (event.getY() - touchDownY);

                    if(!WheelData.getInstance(GestureActivity.this).movable) {
                        GestureTracker.addPoint(posX, posY);
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * WheelData.haptic is used as the vibration length in milliseconds, and 0 turns vibration off.
     * The Vibrator is fetched again if setupViews did not get one.
     */
    private void vibrate() {
        if (WheelData.getInstance(this).haptic != 0) {
            if (vibrator != null) {
                vibrator.vibrate(WheelData.getInstance(this).haptic);
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(WheelData.getInstance(this).haptic);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Assigns gestureIndex to the item with this id, or to the launcher when id is -2; index 0
     * removes an assignment. The value is written to storage and to WheelData, and then other
     * owners of the same gesture are cleared.
     */
    public void setGesture(int gestureIndex, long id) {
        // Launcher branch: it stores launchGesture, also turns tapEnabled off, and returns before
        // the gestureItemList reload at the end. The callers in this class call refreshGestureList
        // next, and that reloads the list.
        if(id == -2) {
            SettingsStore.getInstance(this).putIntNotify("launchGesture", gestureIndex, false);
            WheelData.getInstance(this).launchGesture = gestureIndex;

            SettingsStore.getInstance(this).putBooleanNotify("tapEnabled", false, true);
            WheelData.getInstance(this).tapEnabled = false;

            // Without loaded wrappers there is nothing to scan for conflicts, so only the settings
            // write above takes effect.
            if (WheelData.getInstance(this).wrapperList == null) {
                return;
            }

            IconEditor iconEditor = new IconEditor(this);
            iconEditor.open();

            clearGestureConflicts(gestureIndex, iconEditor, -2);

            iconEditor.close();
            return;
        }

        if (WheelData.getInstance(this).wrapperList != null) {
            IconEditor iconEditor = new IconEditor(this);
            iconEditor.open();

            // The in-memory wrapper and the stored record are both updated. An unknown id changes
            // nothing, and the conflict scan is skipped.
            WrapperInfo itemInfo = WrapperInfoFactory.findById(this, id);

            if(itemInfo != null) {
                itemInfo.setGesture(gestureIndex);
                iconEditor.setGesture(id, gestureIndex);
            }

            if(itemInfo != null) {
                clearGestureConflicts(gestureIndex, iconEditor, itemInfo.getId());
            }

            iconEditor.close();
        }

        // Reloaded so that WheelData reflects the new assignment, and resetFolder is set for
        // whatever code reads that flag.
        WheelData.getInstance(this).gestureItemList = WrapperInfoFactory.loadGestureItems(this);

        WheelData.getInstance(this).resetFolder = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LauncherUtils.setupWindow(this, true);

        Intent launchIntent = getIntent();
        // Without extras there is no item to edit, so the screen closes before any layout is set.
        if (launchIntent.getExtras() == null) {
            finish();
            return;
        }
        // Bundle.getLong returns 0 when the "id" key is absent, so a missing id is treated as item
        // 0, not as the launcher.
        itemId = launchIntent.getExtras().getLong("id");

        // The left variant goes with the mirrored gesture icons in GestureViewHolder.
        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            setContentView(R.layout.activity_gestures_left);
        } else {
            setContentView(R.layout.activity_gestures);
        }

        backgroundView = findViewById(R.id.iv_background);

        // Fallback background, shown when the wallpaper cannot be read in loadWallpaper.
        int[] colors = {0xff233f55, 0xff284c62, 0xff447989, 0xff7fb2b1, 0xffa6d4ca};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        backgroundView.setImageDrawable(gradient);

        loadWallpaper();

        setupViews();

        WheelData.getInstance(this).resumeID = -2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When an item was being edited, AppService is told directly. When the screen was opened
        // for the launcher (-2), a "settings.action.PAUSED" broadcast carrying this package's name
        // is sent instead.
        if(itemId != -2) {
            AppService.onSettingsPaused(this, true);
        } else {
            Intent intent = new Intent();
            intent.setAction("settings.action.PAUSED");
            intent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only a first-grant result for request code 99 retries the wallpaper; denials and
            // other codes leave the background unchanged.
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        backgroundView.setImageDrawable(wallpaperManager.getDrawable());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A failure in AppService is logged so that resuming the screen continues.
            AppService.onActivityResumed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row: gestureIndex 1 to 9, the owner's label, and the owner id, where -1 means none and
     * -2 means the launcher.
     */
    class GestureItem {
        public int gestureIndex;
        public String label;
        private long id;

        public GestureItem(int gestureIndex, String label, long id) {
            this.gestureIndex = gestureIndex;
            this.label = label;
            this.id = id;
        }
    }

    /**
     * Row callbacks from GestureViewHolder.onClick: a selection reports the row's gesture index,
     * and a removal reports the row's owner id.
     */
    public interface GestureListener {
        void onGestureSelected(int pos, int gestureIndex);

        void onGestureRemoved(int pos, long id);
    }

    class GestureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<GestureItem> items;
        private Context context;

        private GestureListener listener;

        public GestureAdapter(Context context, List<GestureItem> items) {
            this.items = items;
            this.context = context;
        }

        /**
         * Flashes the row from the accent colour to white over 2000 ms; a null holder (row not on
         * screen) is ignored.
         */
        public void highlightItem(GestureAdapter.GestureViewHolder holder) {
            if(holder != null) {
                try {
                    ColorDrawable[] color = {new ColorDrawable(getResources().getColor(R.color.colorAccent)), new ColorDrawable(getResources().getColor(R.color.colorWhite))};
                    TransitionDrawable trans = new TransitionDrawable(color);
                    holder.baseLayout.setBackground(trans);
                    trans.startTransition(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public GestureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gesture, null);

            return new GestureViewHolder(view);
        }

        public void setListener(GestureListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((GestureViewHolder)holder).labelView.setText(items.get(position).label);

            // The label is compared with the not_set string, so unassigned rows are grey and have
            // no close icon; this hides removal where there is nothing to remove.
            if(items.get(position).label == null || items.get(position).label.equals(getResources().getString(R.string.not_set))) {
                ((GestureViewHolder)holder).labelView.setTextColor(getResources().getColor(R.color.colorMediumGray));
                ((GestureViewHolder)holder).closeIcon.setVisibility(View.INVISIBLE);
            } else {
                ((GestureViewHolder)holder).labelView.setTextColor(getResources().getColor(R.color.colorAccent));
                ((GestureViewHolder)holder).closeIcon.setVisibility(View.VISIBLE);
            }

            try {
                VectorDrawableCompat drawable = null;
                // Maps gesture indices 1 to 9 to their pictograms; any other index leaves drawable
                // null, which clears the icon.
                switch (items.get(position).gestureIndex) {
                    case 1:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_up, null);
                        break;
                    case 2:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_up_down, null);
                        break;
                    case 3:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_up_out, null);
                        break;
                    case 4:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_down, null);
                        break;
                    case 5:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_down_up, null);
                        break;
                    case 6:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_down_out, null);
                        break;
                    case 7:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_out, null);
                        break;
                    case 8:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_out_up, null);
                        break;
                    case 9:
                        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_gesture_out_down, null);
                        break;
                }

                ((GestureViewHolder)holder).iconView.setImageDrawable(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Does not notify the view itself; the caller has to call a notify method afterwards.
         */
        public void setItems(List<GestureItem> itemList) {
            this.items = itemList;
        }

        public void attachToRecycler(RecyclerView recyclerView) {

        }

        public class GestureViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public AppCompatImageView iconView, closeIcon;
            public TextView labelView;
            public RelativeLayout baseLayout;

            public GestureViewHolder(View itemView) {
                super(itemView);

                closeIcon = itemView.findViewById(R.id.icon_close);

                iconView = itemView.findViewById(R.id.icon);

                // Mirrors the pictogram horizontally when the wheel sits on the left, so
                // out-gestures point away from that edge.
                if (WheelData.getInstance(context).stickSide == WheelData.getInstance(context).STICK_LEFT) {
                    iconView.setScaleX(-1);
                }
                baseLayout = itemView.findViewById(R.id.base);
                labelView = itemView.findViewById(R.id.textView);

                itemView.setOnClickListener(this);
                closeIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                // A tap between a list refresh and the next layout has no position yet.
                if (pos == RecyclerView.NO_POSITION) return;
                // The close icon and the whole row share this handler; the view that was tapped
                // decides between removing and selecting.
                if (view == closeIcon) {
                    if(listener != null) {
                        listener.onGestureRemoved(pos, items.get(pos).id);
                    }
                } else {
                    if (listener != null) {
                        listener.onGestureSelected(pos, items.get(pos).gestureIndex);
                    }
                }
            }
        }
    }


}
