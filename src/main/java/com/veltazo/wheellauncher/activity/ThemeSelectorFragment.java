/*
 * Shows a grid of themes for one tab, chosen by the "tab" argument. On the installed tab it lists
 * installed theme packages, which are loaded off the UI thread into the shared WheelData
 * themeList, and a tap applies the theme. On the other tab it lists bundled entries whose packages
 * are not installed, and a tap opens their store page. onCreateView sizes the grid columns from
 * the screen width, then one of the two loaders sets the click listener and the adapter, and
 * onResume reloads that list. ThemeAdapter binds each cell, highlights selectedPosition on the
 * installed tab and shows an uninstall button on every cell but the first.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.LauncherUtils;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.ThemeItem;
import com.veltazo.wheellauncher.analytics.AnalyticsTracker;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.theme.ThemeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of the theme selector: either the installed themes
 * or the themes that can be fetched from the store, depending on the
 * "tab" argument.
 */
public class ThemeSelectorFragment extends Fragment{

    private String tabName; //which tab (installed or store) this page shows

    private GridView themeGrid;
    private ThemeAdapter adapter = null;
    /**
     * Preview images for the store tab, added in step with the adapter's list so that index i
     * belongs to item i.
     */
    private ArrayList<Drawable> previewDrawables;

    private int spacing;
    /**
     * Pixel width set in onCreateView; it may be shrunk there to the computed column width, and it
     * is later doubled for a cell's image height.
     */
    private int itemWidth;
    private int columnCount;

    /**
     * Adapter position of the current theme on the installed tab; it is set by
     * updateSelectedPosition or a tap, and getView reads it to pick the highlighted frame.
     */
    private int selectedPosition = 0;

    /**
     * Swaps both frame backgrounds of a visible cell; a null view, which getChildAt returns for an
     * index past the visible children, is ignored.
     */
    private void setFrameSelected(ViewGroup view, boolean selected){
        if (view == null) return;
        RelativeLayout imageFrame = (RelativeLayout) view.findViewById(R.id.imageFrame);
        FrameLayout textFrame = (FrameLayout) view.findViewById(R.id.textFrame);
        if (selected) {
            imageFrame.setBackgroundResource(R.drawable.selected_theme_frame);
            textFrame.setBackgroundResource(R.drawable.selected_theme_frame);
        } else {
            imageFrame.setBackgroundResource(R.drawable.theme_frame);
            textFrame.setBackgroundResource(R.drawable.theme_frame);
        }
        // Makes the grid rebind its cells, so getView redraws every frame from selectedPosition.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the tap handler for the installed tab and starts ThemeLoadTask, which sets the adapter
     * only when it finishes.
     */
    private void loadInstalledThemes(){
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ThemeItem item = (ThemeItem) a.getAdapter().getItem(position);
                // Tapping the current theme changes nothing; it only opens ColorPreviewActivity
                // when the theme's colors exist and are marked customizable.
                if (LauncherUtils.currentThemePackage.equals(item.packageName.toString())) {
                    if (LauncherUtils.hasThemeColors(getActivity(), item.packageName.toString())) {
                        if (WheelData.getInstance(getActivity()).themeColorData != null && WheelData.getInstance(getActivity()).themeColorData.customizable) {
                            startActivity(new Intent(getActivity(), ColorPreviewActivity.class));
                        }
                    }
                } else {
                    // The package is stored here with the flag false and again at the end with
                    // true, so the second write happens only after the color data has been loaded
                    // or cleared.
                    SettingsStore.getInstance(getActivity()).putStringNotify("themePackage", item.packageName.toString(), false);
                    LauncherUtils.reloadTheme(getActivity());
                    // Clears the highlight on every visible cell before marking the tapped one.
                    for (int i = 0; i < themeGrid.getChildCount(); i++) {
                        setFrameSelected((ViewGroup) themeGrid.getChildAt(i), false);
                    }
                    selectedPosition = position;
                    setFrameSelected((ViewGroup) themeGrid.getChildAt(selectedPosition), true);
                    if (LauncherUtils.hasThemeColors(getActivity(), item.packageName.toString())) {
                        LauncherUtils.loadThemeColors(getActivity(), item.packageName.toString());
                        try {
                            // Any existing structure.json is deleted and then rewritten from the
                            // theme's color data; an error is only printed, and the preview may
                            // still open.
                            File f = new File(getActivity().getFilesDir(), "structure.json");
                            if (f.exists()) {
                                f.delete();
                            }
                            ThemeWriter.write(new FileOutputStream(f), WheelData.getInstance(getActivity()).themeColorData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (WheelData.getInstance(getActivity()).themeColorData != null && WheelData.getInstance(getActivity()).themeColorData.customizable) {
                            startActivity(new Intent(getActivity(), ColorPreviewActivity.class));
                        }
                    } else {
                        // A theme without colors must not keep the previous theme's color data.
                        WheelData.getInstance(getActivity()).themeColorData = null;
                    }
                    SettingsStore.getInstance(getActivity()).putStringNotify("themePackage", item.packageName.toString(), true);
                }
            }
        });
        ThemeLoadTask themeLoadTask = new ThemeLoadTask();
        themeLoadTask.execute();
    }

    /**
     * Builds the store tab synchronously from the themes array, skipping entries whose package is
     * installed, then sets its tap handler and its adapter.
     */
    private void loadBundledThemes(){
        TypedArray themes = getResources().obtainTypedArray(R.array.themes);
        previewDrawables = new ArrayList<Drawable>();
        ArrayList<ThemeItem> bundledThemes = new ArrayList<ThemeItem>();
        for (int i = 0; i < themes.length(); i += 3) {  //iterate by 3 (name - package name of theme - image)
            ThemeItem newItem = new ThemeItem();
            try{
                newItem.name = themes.getText(i).toString();
                newItem.packageName = themes.getText(i + 1);
                // A package that is already installed is left out of both lists, which keeps their
                // positions aligned. Example: a 9-entry array gives triples at 0, 3 and 6; if the
                // second package is installed, the grid shows two items with previews taken from
                // entries 2 and 8.
                if(!isPackageInstalled(newItem.packageName.toString())){
                    bundledThemes.add(newItem);
                    previewDrawables.add(themes.getDrawable(i + 2));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The TypedArray must be recycled after use; the drawables already taken from it stay in
        // previewDrawables.
        themes.recycle();

        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ThemeItem item = (ThemeItem) a.getAdapter().getItem(position);
                String packageName = item.packageName.toString();

                // Opens the store page through the market scheme; if no app handles it,
                // startActivity throws and a toast is shown instead.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + packageName));

                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(),
                        R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        adapter = new ThemeAdapter(getActivity(), R.layout.theme_item, bundledThemes);
        themeGrid.setAdapter(adapter);
    }

    /**
     * Sets selectedPosition to the index of the first listed theme whose package equals the
     * current one, or to 0 when the list is null or has no match.
     */
    private void updateSelectedPosition(){
        if (WheelData.getInstance(getActivity()).themeList != null) {
            for (int i = 0; i < WheelData.getInstance(getActivity()).themeList.size(); i++) {
                if (WheelData.getInstance(getActivity()).themeList.get(i).packageName.equals(LauncherUtils.currentThemePackage)) {
                    selectedPosition = i;
                    return;
                }
            }
        }
        selectedPosition = 0;
    }

    /**
     * Reads the installed themes off the UI thread into the shared WheelData themeList, then
     * rebuilds the adapter on the UI thread.
     */
    private class ThemeLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            Activity activity = getActivity();
            // Skips the query when the fragment is detached or its activity is closing, which
            // leaves any earlier themeList in place.
            if(activity != null && !activity.isFinishing()){
                WheelData.getInstance(activity).themeList = LauncherUtils.getInstalledThemes(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The selection is computed before the new adapter exists, so the first getView
                // calls already highlight the current theme; any exception is printed rather than
                // thrown.
                updateSelectedPosition();
                Activity activity = getActivity();
                if(activity != null && !activity.isFinishing() && WheelData.getInstance(getActivity()).themeList != null){
                    adapter = new ThemeAdapter(activity, R.layout.theme_item, WheelData.getInstance(getActivity()).themeList);
                    themeGrid.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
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
     * Asks the system to uninstall the item's package; if the request cannot be started, the
     * failure is reported to AnalyticsTracker instead of crashing.
     */
    private void uninstallTheme(ThemeItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + item.packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsTracker.getInstance(getActivity()).logException(e);
        }
    }

    /**
     * Grid adapter over a list of ThemeItem; items holds the same list that is passed to the
     * superclass, and getItem reads from it.
     */
    class ThemeAdapter extends ArrayAdapter<ThemeItem> {
        private List<ThemeItem> items;

        ThemeAdapter(Context context, int textViewResourceId, List<ThemeItem> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        /**
         * Replaced in each bindView call by params with the height computed for that cell.
         */
        private AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        private void bindView(final int position, View v, boolean selected) {
            RelativeLayout imageFrame = (RelativeLayout) v.findViewById(R.id.imageFrame);
            FrameLayout textFrame = (FrameLayout) v.findViewById(R.id.textFrame);
            ImageView removeButton = (ImageView) v.findViewById(R.id.remove);
            if (selected) {
                imageFrame.setBackgroundResource(R.drawable.selected_theme_frame);
                textFrame.setBackgroundResource(R.drawable.selected_theme_frame);
            } else {
                imageFrame.setBackgroundResource(R.drawable.theme_frame);
                textFrame.setBackgroundResource(R.drawable.theme_frame);
            }
            ImageView imgView = (ImageView) v.findViewById(R.id.imageViewTheme);
            // The installed tab loads each preview from the theme's own package, while the store
            // tab takes it by position from previewDrawables.
            if(tabName.equals(getActivity().getString(R.string.tab_installed))){
                imgView.setImageDrawable(LauncherUtils.getPackageDrawable(getActivity(), "theme", getItem(position).packageName
                        .toString()));
            }
            else{
                imgView.setImageDrawable(previewDrawables.get(position));
            }

            TextView tv = (TextView) v.findViewById(R.id.textViewName);
            tv.setText(getItem(position).name);
            // Cell height is twice itemWidth plus the measured height of the text frame; with an
            // itemWidth of 300 and a 60-pixel text frame, the cell is 660 pixels tall.
            int height = itemWidth * 2;
            textFrame.measure(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            height += textFrame.getMeasuredHeight();
            itemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height);
            v.setLayoutParams(itemLayoutParams);

            // The first entry gets no remove button. The listener captures position, so a recycled
            // view gets a new listener on each bind.
            if (position == 0) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uninstallTheme(items.get(position));
                    }
                });
            }
        }

        private View createView(final ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false only supplies layout params; the grid attaches the
            // view itself.
            return mInflater.inflate(R.layout.theme_item, parent, false);
        }

        @Override
        public ThemeItem getItem(int index) {
            // Returns null when no list was given; items.get throws for an index out of range.
            return items != null ? items.get(index) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is offered and inflates only when none is; every
            // cell is rebound either way.
            View view = convertView;

            if (view == null) {
                view = createView(parent);
            }
            if (position == selectedPosition && tabName.equals(getActivity().getString(R.string.tab_installed))) {
                bindView(position, view, true);
            } else {
                bindView(position, view, false);
            }

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab argument must be set, because getArguments returns null without arguments and
        // this line would then throw.
        tabName = getArguments().getString("tab");
    }

    /** Need this to dynamically set the grid size based on screen size. */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LauncherUtils.setThemeSelectorOpen(getActivity(), true);

        final View view = inflater.inflate(R.layout.theme_selector, null);
        themeGrid = (GridView) view.findViewById(R.id.themeGridView);

        // The 8 dp spacing and the theme width from resources are converted to pixels.
        spacing = (int) com.veltazo.wheellauncher.utils.DisplayUtils.dpToPx(8.0F, getActivity());
        itemWidth = (int) com.veltazo.wheellauncher.utils.DisplayUtils.dpToPx(getResources().getInteger(
                R.integer.themeDpiWidth), getActivity());
        // Columns fit the screen width minus one spacing, with each item taking itemWidth minus
        // spacing. Example: a width of 1080, spacing of 20 and itemWidth of 300 give 1060 / 280 =
        // 3 columns.
        columnCount = (getResources().getDisplayMetrics().widthPixels - spacing) /
                (itemWidth - spacing);

        // A single column is raised to two, so the divisor columnCount - 1 below is not zero.
        if(columnCount == 1){
            columnCount = 2;
        }
        // Continuing the example, 1060 / 3 - 20 = 333, which is wider than 300, so the horizontal
        // spacing becomes 33 * 3 / 2 = 49; a narrower column would instead shrink itemWidth to
        // fit.
        int columnWidth = (getResources().getDisplayMetrics().widthPixels - spacing) / columnCount
                - spacing;
        if(columnWidth > itemWidth){
            themeGrid.setHorizontalSpacing(
                    (columnWidth - itemWidth) * columnCount / (columnCount - 1));
        }
        else{
            itemWidth = columnWidth;
        }
        themeGrid.setNumColumns(columnCount);
        if(tabName.equals(getActivity().getString(R.string.tab_installed))){
            loadInstalledThemes();
        }
        else{
            loadBundledThemes();
        }

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The adapter is non-null only after a list has been shown. The installed tab then reruns
        // ThemeLoadTask, and the store tab rebuilds, which drops themes installed since.
        if(adapter != null && tabName != null) {
            if (tabName.equals(getActivity().getString(R.string.tab_installed))) {
                ThemeLoadTask themeLoadTask = new ThemeLoadTask();
                themeLoadTask.execute();
            } else {
                loadBundledThemes();
            }
        }
    }

    /**
     * Returns whether a package with the given name is installed.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // A missing package makes this lookup throw NameNotFoundException, which is reported
            // as false.
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
