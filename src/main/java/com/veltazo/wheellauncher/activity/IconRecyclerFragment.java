/*
 * Lets the user browse the launcher's item tree in a horizontal list and replace or restore item
 * icons. WrapperLoadTask loads the shared tree from WheelData on a background thread and shows
 * either the top level or one folder's items through an IconAdapter; tapping a folder descends,
 * and the up button climbs back through parentId. Tapping a type 10 or 12 item swaps in a
 * ShapeAdapter of bundled toggle or audio icon names, whose custom bitmaps are kept as files. Icon
 * updates, resets and reset-all run in IconActionTask off the main thread, write through
 * IconEditor and files, broadcast SET_ICON per changed item and refresh the adapter afterwards.
 * The selection fields set by clicks must be filled before updateIcon or updateGallery will store
 * anything.
 */
package com.veltazo.wheellauncher.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.apps.IconAdapter;
import com.veltazo.wheellauncher.apps.ShapeAdapter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.iconpack.IconStorage;
import com.veltazo.wheellauncher.image.BitmapUtils;
import com.veltazo.wheellauncher.wrapper.IconEditor;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperInfoFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import e.a.a.a;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IconRecyclerFragment extends Fragment {
    /**
     * Holds either an IconAdapter over items or a ShapeAdapter over icon names; the reset button
     * and showWrappers check which one is current to pick their behaviour.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private File audioDir;
    /**
     * Custom audio icons saved from a drawable or gallery image; emptied by clearIconCache and
     * deleted one at a time by resetCurrentIcon.
     */
    private File audioCustomDir;
    private File togglesDir;
    private File togglesCustomDir;
    /**
     * Receives a copy of each custom item bitmap, named by the item id.
     */
    private File databaseDir;

    private RecyclerView recyclerView;
    private Button resetButton;
    private PackageManager packageManager;
    private View divider;
    private ImageView upButton;
    /**
     * Item last reported by onItemSelected; while it is null, resetSelectedIcon does nothing.
     */
    private WrapperInfo selectedInfo;
    /**
     * Adapter position of the selection, -1 when nothing is selected; the save and reset paths for
     * items return early on -1.
     */
    private int selectedPosition;
    /**
     * File name stem for saved bitmaps: the item id as text for items, or the chosen shape name in
     * the toggle and audio lists.
     */
    private String selectedIconName;
    /**
     * 10 or 12 while a toggle or audio icon list is shown, -1 after navigation or item clicks; it
     * routes saved bitmaps to the custom directories instead of IconEditor.
     */
    private int currentType;
    /**
     * Id of the folder whose items are shown, -2 for the top level; written by WrapperLoadTask and
     * forced to -2 when a toggle or audio list opens.
     */
    private long parentId;
    /**
     * Seeded from the host intent's id extra, so the first load opens that item's folder and the
     * adapter can mark it; every item click sets it to -1 until onItemSelected sets it again.
     */
    Long selectedItemId;
    private ButtonStateListener listener;

    /**
     * Rebuilt on each reset-all and filled by applyFinalIcons, so one SET_ICON broadcast goes out
     * per restored item.
     */
    private List<WrapperInfo> changedInfos;
    /** The item tree this screen loaded; the wheel drops WheelData's on each SET_ICON. */
    private List<WrapperInfo> wrapperTree;


    /**
     * Creates the five hidden directories under the app files dir; mkdirs on an existing directory
     * just returns false. The directory fields are null until this runs, so onCreateView calls it
     * before any task can save or clear icons.
     */
    private void createDirs() {
        audioDir = new File(getActivity().getFilesDir(), ".audio");
        audioDir.mkdirs();
        togglesDir = new File(getActivity().getFilesDir(), ".toggles");
        togglesDir.mkdirs();
        audioCustomDir = new File(getActivity().getFilesDir(), ".audioCustom");
        audioCustomDir.mkdirs();
        togglesCustomDir = new File(getActivity().getFilesDir(), ".togglesCustom");
        togglesCustomDir.mkdirs();
        databaseDir = new File(getActivity().getFilesDir(), ".database");
        databaseDir.mkdirs();
        new DisplayImageOptions.Builder().build();
    }

    /**
     * Reloads with isFolder false and the shown folder's id, so the task looks up that folder's
     * parent and shows the list containing it rather than its children.
     */
    private void navigateUp(View view) {
        resetButton.setEnabled(false);
        if (listener != null) {
            listener.onEnabledChanged(false);
        }
        // Leaves toggle or audio list mode, so later saves go to items again.
        currentType = -1;
        new WrapperLoadTask(getActivity().getApplicationContext()).execute(false, parentId);
    }

    /**
     * Called by ShapeAdapter clicks; the shape name becomes the file stem for a saved or deleted
     * custom icon.
     */
    private void setSelection(int position, String iconName) {
        selectedPosition = position;
        selectedIconName = iconName;
        resetButton.setEnabled(true);
        if (listener != null) {
            listener.onEnabledChanged(true);
        }
    }

    /**
     * Walks the tree depth first and restores the default icon of each item whose source is
     * final_icon, skipping type 9 and shortcut type 6, the same items whose reset button stays
     * disabled. Returns true when anything at this level or below changed; a folder is marked
     * iconChanged when any child changed, even if its own icon stays. A null list returns false.
     */
    private boolean applyFinalIcons(IconEditor editor, List<WrapperInfo> list) {
        boolean success = false;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                WrapperInfo wrapperInfo = list.get(i);
                // 7 is a folder; its children are reset recursively
                if (wrapperInfo.getType() == 7 && applyFinalIcons(editor, wrapperInfo.getChildren())) {
                    wrapperInfo.setIconChanged(true);
                    success = true;
                }
                // The recursive call above runs first, so a folder's children are restored before
                // the folder itself is checked.
                if (wrapperInfo.getIconSource().equals("final_icon") && wrapperInfo.getType() != 9 && (wrapperInfo.getType() != 6 || !wrapperInfo.isShortcut())) {
                    applyIconForType(editor, wrapperInfo);
                    // Collected so resetAllIcons can broadcast only after the editor is closed and
                    // wrappers are updated.
                    changedInfos.add(wrapperInfo);
                    if (wrapperInfo.getType() == 7) {
                        wrapperInfo.setIconChanged(true);
                    }
                    success = true;
                }
            }

        }
        return success;
    }

    /**
     * Runs on the IconActionTask worker; the editor is opened and closed around one write, then
     * the wrapper is updated and a SET_ICON broadcast carries the item id and this package name.
     */
    private void resetSelectedIcon() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (selectedPosition == -1 || selectedInfo == null) {
            return;
        }
        IconEditor editor = new IconEditor(getActivity());
        editor.open();
        applyIconForType(editor, selectedInfo);
        editor.close();
        LauncherUtils.updateWrapper(getActivity(), selectedInfo);
        Intent intent = new Intent("settings.action.SET_ICON");
        intent.putExtra("itemId", selectedInfo.getId());
        intent.putExtra("package", getActivity().getPackageName());
        getActivity().getApplicationContext().sendBroadcast(intent);
    }

    // Restores the default icon that belongs to the item's type
    private void applyIconForType(IconEditor editor, WrapperInfo wrapperInfo) {
        // Types not listed, such as 9, are left unchanged. For type 6 the icon key is the
        // ComponentName string of the first activity resolving the item's intent; an empty query
        // result throws inside the try and is only logged.
        switch (wrapperInfo.getType()) {
            case 6:
                List<ResolveInfo> list = packageManager.queryIntentActivities(wrapperInfo.getIntent(), 0);
                try {
                    String packageName = list.get(0).activityInfo.packageName;
                    String name = list.get(0).activityInfo.name;
                    if (packageName != null && name != null) {
                        String componentName = new ComponentName(packageName, name).toString();
                        editor.setDefaultIcon(wrapperInfo, componentName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 16:
                editor.setDefaultIcon(wrapperInfo, "ic_file_manager");
                break;
            case 8:
                editor.setDefaultIcon(wrapperInfo, "ic_recents");
                break;
            case 15:
                editor.setDefaultIcon(wrapperInfo, "ic_all_contacts");
                break;
            case 4:
                editor.setDefaultIcon(wrapperInfo, "ic_apps");
                break;
            case 11:
                // Types 11 and 13 read a key from the item intent's extras and map it to an icon
                // name through LauncherUtils.
                editor.setDefaultIcon(wrapperInfo, LauncherUtils.getSystemShortcutIconName(wrapperInfo.getIntent().getExtras().getString("systemShortcutType")));
                break;
            case 13:
                editor.setDefaultIcon(wrapperInfo, LauncherUtils.getAccessibilityIconName(wrapperInfo.getIntent().getExtras().getInt("accessibilityType")));
                break;
            case 7:
                editor.setDefaultIcon(wrapperInfo, "ic_folder_bg");
                break;
            case 12:
                editor.setDefaultIcon(wrapperInfo, "ic_music");
                break;
            case 10:
                editor.setDefaultIcon(wrapperInfo, "ic_toggles");
                break;
        }
    }

    /**
     * Deletes every custom toggle and audio bitmap first, then restores defaults over the whole
     * loaded tree, not just the folder on screen. All database writes share one open editor;
     * wrappers are updated and broadcasts sent only after it closes.
     */
    private void resetAllIcons() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        clearIconCache();
        changedInfos = new ArrayList<>();
        IconEditor editor = new IconEditor(getActivity());
        editor.open();
        applyFinalIcons(editor, wrapperTree);
        editor.close();
        LauncherUtils.updateWrappers(getActivity(), wrapperTree);
        for (WrapperInfo info : changedInfos) {
            Intent intent = new Intent("settings.action.SET_ICON");
            intent.putExtra("itemId", info.getId());
            intent.putExtra("package", getActivity().getPackageName());
            getActivity().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Reuses an existing IconAdapter by swapping its items, so folder navigation keeps one adapter
     * and listener; when the adapter is null or a ShapeAdapter, a new IconAdapter is built and
     * scrolled to the position it reports as selected.
     */
    private void showWrappers(List<WrapperInfo> wrapperList) {
        if (adapter != null && adapter instanceof IconAdapter) {
            ((IconAdapter) adapter).setItems(wrapperList);
            adapter.notifyDataSetChanged();
        } else {
            IconAdapter.ItemListener listener = new IconAdapter.ItemListener() {
                @Override
                public void onItemClick(int position, WrapperInfo info) {
                    if (IconRecyclerFragment.this.listener != null) {
                        IconRecyclerFragment.this.listener.onEnabledChanged(false);
                    }
                    selectedItemId = -1L;
                    resetButton.setEnabled(false);
                    currentType = -1;
                    // A folder loads with isFolder true, so the task sets parentId to this id and
                    // shows the up button.
                    if (info.getType() == 7) {
                        selectedPosition = -1;
                        new WrapperLoadTask(getActivity().getApplicationContext()).execute(true, info.getId());
                    } else if (info.getType() == 10) {
                        selectedPosition = -1;
                        List<String> list = new ArrayList<>();
                        list.addAll(Arrays.asList(IconStorage.TOGGLE_ICONS));
                        parentId = -2;
                        currentType = 10;
                        setNavVisible(true);
                        showResourceList(list);
                    } else if (info.getType() == 12) {
                        selectedPosition = -1;
                        List<String> list = new ArrayList<>();
                        list.addAll(Arrays.asList(IconStorage.AUDIO_ICONS));
                        currentType = 12;
                        showResourceList(list);
                        parentId = -2;
                        setNavVisible(true);
                    } else {
                        // Other items only record position and id text; selectedItemId stays -1
                        // here, so icon updates are ignored until onItemSelected runs.
                        selectedPosition = position;
                        selectedIconName = String.valueOf(info.getId());
                    }
                    recyclerView.scrollToPosition(0);
                }

                @Override
                public void onItemSelected(int position, WrapperInfo info) {
                    if (IconRecyclerFragment.this.listener != null) {
                        IconRecyclerFragment.this.listener.onEnabledChanged(true);
                    }
                    selectedInfo = info;
                    if (selectedInfo.getType() != 9 && (selectedInfo.getType() != 6 || !selectedInfo.isShortcut())) {
                        resetButton.setEnabled(true);
                    } else {
                        resetButton.setEnabled(false);
                    }
                    selectedPosition = position;
                    selectedItemId = info.getId();
                    selectedIconName = String.valueOf(info.getId());
                }
            };

            // The adapter gets selectedItemId, first the id from the launching intent, to mark and
            // scroll to that item.
            adapter = new IconAdapter(getActivity(), wrapperList, selectedItemId, listener);
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(((IconAdapter) adapter).getSelectedPosition());
        }

    }

    public void setButtonStateListener(ButtonStateListener listener) {
        this.listener = listener;
    }

    public interface ButtonStateListener {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * Public entry for an icon chosen from another package's resources; the drawable is looked up
     * by name in those Resources on a worker thread.
     */
    public void updateIcon(Resources resources, String drawableName, String packageName) {
        new IconActionTask("update").execute(resources, drawableName, packageName);
    }

    /**
     * Applies the cropped image read from SampleCropImage.png in the files dir.
     */
    public void updateGallery() {
        new IconActionTask("update_gallery").execute();
    }

    /**
     * Scales the drawable to a 48 dp square, e.g. 96 px at density 2.0, then saves it either as a
     * custom toggle or audio file named by the shape, or into the item's database icon plus
     * databaseDir. Any lookup or scaling failure leaves bitmap null and nothing is saved.
     */
    private void updateIconFromDrawable(Resources resources, String drawableName, String packageName) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        float density = getActivity().getResources().getDisplayMetrics().density;
        Bitmap bitmap = null;
        try {
            bitmap = a.c(resources.getDrawable(resources.getIdentifier(drawableName, "drawable", packageName)));
            final int iconWidth = (int) (48 * density);
            final int iconHeight = iconWidth;
            bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            if (currentType == 12 || currentType == 10) {
                if (selectedPosition == -1) {
                    return;
                }
                IconStorage.saveBitmap(currentType == 12 ? audioCustomDir : togglesCustomDir, bitmap, selectedIconName);
            } else {
                // Item mode needs both an id and a position; after a click but before
                // onItemSelected the id is -1 and this stops the write.
                if (selectedItemId == -1 || selectedPosition == -1) {
                    return;
                }
                IconEditor editor = new IconEditor(getActivity());
                editor.open();
                editor.saveIconBitmap(selectedItemId, bitmap);
                editor.close();
                // Marking final_icon is what applyFinalIcons looks for when reset-all restores
                // defaults.
                selectedInfo.setIconSource("final_icon");
                IconStorage.saveBitmap(databaseDir, bitmap, selectedIconName);
                LauncherUtils.updateWrapper(getActivity(), selectedInfo);
                Intent intent = new Intent("settings.action.SET_ICON");
                intent.putExtra("itemId", selectedItemId);
                intent.putExtra("package", getActivity().getPackageName());
                getActivity().getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Uses the same two storage paths as updateIconFromDrawable, but decodes the crop file sampled
     * toward the 48 dp target; a null decode saves nothing.
     */
    private void updateIconFromGallery() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        File image = new File(getActivity().getFilesDir(), "SampleCropImage.png");
        String path = image.getPath();
        if (path != null) {
            float density = getActivity().getResources().getDisplayMetrics().density;
            final int iconWidth = (int) (48 * density);
            final int iconHeight = iconWidth;
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, iconWidth, iconHeight);
            if (bitmap != null) {
                if (currentType == 12 || currentType == 10) {
                    if (selectedPosition == -1) {
                        return;
                    }
                    IconStorage.saveBitmap(currentType == 12 ? audioCustomDir : togglesCustomDir, bitmap, selectedIconName);
                } else {
                    if (selectedItemId == -1 || selectedPosition == -1) {
                        return;
                    }
                    IconEditor editor = new IconEditor(getActivity());
                    editor.open();
                    editor.saveIconBitmap(selectedItemId, bitmap);
                    editor.close();
                    selectedInfo.setIconSource("final_icon");
                    IconStorage.saveBitmap(databaseDir, bitmap, selectedIconName);
                    LauncherUtils.updateWrapper(getActivity(), selectedInfo);
                    Intent intent = new Intent("settings.action.SET_ICON");
                    intent.putExtra("itemId", selectedItemId);
                    intent.putExtra("package", getActivity().getPackageName());
                    getActivity().getApplicationContext().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Replaces the adapter with a ShapeAdapter built with currentType, so callers set currentType
     * first; later code checks the adapter class to know this mode is active.
     */
    private void showResourceList(List<String> list) {
        adapter = new ShapeAdapter(getActivity(), currentType, list);
        ((ShapeAdapter) adapter).setListener((position, shapeName) -> {
            setSelection(position, shapeName);
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * The up button and its divider are always shown or hidden together.
     */
    private void setNavVisible(boolean visible) {
        if (visible) {
            divider.setVisibility(View.VISIBLE);
            upButton.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            upButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread: deletes only the custom file for the chosen shape, then redraws
     * that cell.
     */
    private void resetCurrentIcon() {
        if (currentType == 12) {
            IconStorage.deleteFile(audioCustomDir, selectedIconName + ".png");
        } else if (currentType == 10) {
            IconStorage.deleteFile(togglesCustomDir, selectedIconName + ".png");
        }
        adapter.notifyItemChanged(selectedPosition);
    }

    /**
     * Reads the long id extra from the host activity's intent as the item to open on, so the host
     * must supply extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedItemId = getActivity().getIntent().getExtras().getLong("id");
        getActivity().getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_icon_recycler, null);
        view.getRootView().setBackgroundColor(0xFF2F2F2F);
        // Clearing the cached list makes the first load read the tree fresh from
        // WrapperInfoFactory instead of reusing a stale one.
        WheelData.getInstance(getActivity()).wrapperList = null;
        packageManager = getActivity().getPackageManager();
        divider = view.findViewById(R.id.divider);
        upButton = (ImageView) view.findViewById(R.id.iv_up);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        divider.setVisibility(View.GONE);
        upButton.setVisibility(View.GONE);
        upButton.setOnClickListener((v) -> {
            navigateUp(v);
        });
        resetButton = (Button) view.findViewById(R.id.bt_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are reset through the database on a worker; toggle and audio icons only
                // need a file delete, done in place.
                if (adapter instanceof IconAdapter) {
                    new IconActionTask("reset").execute();
                } else {
                    resetCurrentIcon();
                }
            }
        });
        Button resetAllButton = (Button) view.findViewById(R.id.bt_reset_all);
        resetAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IconActionTask("reset_all").execute();
            }
        });
        // Runs before the load starts because later saves and clears use these directories.
        createDirs();
        new WrapperLoadTask(getActivity().getApplicationContext()).execute(false, selectedItemId);
        return view;
    }

    /**
     * Params are (Boolean isFolder, Long id): with isFolder true the id is the folder to open,
     * otherwise the id is an item and its parent folder is shown. The application context is held
     * weakly; if it is gone the result is null and nothing changes on screen.
     */
    private class WrapperLoadTask extends AsyncTask<Object, Void, List<WrapperInfo>> {
        private WeakReference<Context> contextRef;

        public WrapperLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<WrapperInfo> doInBackground(Object... params) {
            Context context = contextRef.get();
            if (context != null) {
                boolean isFolder = (Boolean) params[0];
                long id = (long) params[1];
                WrapperInfoFactory.initialize(context);
                if (!isFolder) {
                    parentId = WrapperInfoFactory.getParentId(context, id);
                } else {
                    parentId = id;
                }
                // The tree is loaded once from top level -2 and shared through WheelData; later
                // navigation reuses it and only picks out one folder's items.
                if (WheelData.getInstance(context).wrapperList == null) {
                    WheelData.getInstance(context).wrapperList = Collections.synchronizedList(WrapperInfoFactory.loadWrappers(context, -2, false));
                }
                wrapperTree = WheelData.getInstance(context).wrapperList;
                // -2 stands for the top level list
                if (parentId == -2) {
                    return wrapperTree;
                } else {
                    return LauncherUtils.getFolderItems(context, wrapperTree, parentId);
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<WrapperInfo> wrapperInfoList) {
            // Runs on the main thread; an empty list leaves the previous items shown, though nav
            // visibility still follows the new parentId.
            Context context = contextRef.get();
            if (context != null && wrapperInfoList != null) {
                if (parentId == -2) {
                    setNavVisible(false);
                } else {
                    setNavVisible(true);
                }
                if (wrapperInfoList.size() > 0) {
                    showWrappers(wrapperInfoList);
                }
            }
            super.onPostExecute(wrapperInfoList);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Each task runs one named action: doInBackground calls the matching method off the main
     * thread and onPostExecute refreshes the adapter. Unknown names do nothing. Only update takes
     * params, in the order Resources, drawable name, package name.
     */
    private class IconActionTask extends AsyncTask<Object, Void, Void> {
        String action;

        public IconActionTask(String action) {
            this.action = action;
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (action.equalsIgnoreCase("update")) {
                Resources resources = (Resources) params[0];
                String drawableName = (String) params[1];
                String packageName = (String) params[2];
                updateIconFromDrawable(resources, drawableName, packageName);
            } else if (action.equalsIgnoreCase("reset_all")) {
                resetAllIcons();
            } else if (action.equalsIgnoreCase("reset")) {
                resetSelectedIcon();
            } else if (action.equalsIgnoreCase("update_gallery")) {
                updateIconFromGallery();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            // If the activity is gone or finishing, no view is touched.
            if (getActivity() == null || getActivity().isFinishing()) {
                super.onPostExecute(v);
                return;
            }

            // Updates redraw just the selected cell; reset-all redraws everything because any item
            // in the tree may have changed.
            if (action.equalsIgnoreCase("update") || action.equalsIgnoreCase("update_gallery")) {
                if (selectedPosition != -1) {
                    adapter.notifyItemChanged(selectedPosition);
                }
            } else if (action.equalsIgnoreCase("reset_all")) {
                adapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("reset")) {
                adapter.notifyItemChanged(selectedPosition);
            }
            super.onPostExecute(v);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Removes all custom toggle and audio bitmaps; the directory fields must be set by createDirs
     * first.
     */
    public void clearIconCache() {
        IconStorage.clearDirectory(audioCustomDir);
        IconStorage.clearDirectory(togglesCustomDir);
    }
}
