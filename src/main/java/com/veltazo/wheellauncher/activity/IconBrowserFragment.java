/*
 * Shows a searchable grid of the drawables in another installed package's resources and reports
 * the tapped drawable name. onCreate reads the package name from the host activity's intent extras
 * and gets that package's Resources, and onCreateView sizes the grid before setupListeners wires
 * the search box and item clicks and starts a first LoadIconsTask. Each task loads the names from
 * IconPackLoader only while iconNames is null, prunes them, then filters by the current query in
 * the background. On the main thread the task copies the result into filteredNames, builds the
 * single IconAdapter on that list the first time, and only notifies it after that. A tap hands the
 * Resources, the name and the package to the listener set through setOnIconSelectedListener.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.iconpack.IconPack;
import com.veltazo.wheellauncher.iconpack.IconPackLoader;

import com.veltazo.wheellauncher.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class IconBrowserFragment extends Fragment {

    /**
     * Every usable name from the pack once removeInvalidIcons has run; null until the first task
     * loads it, after which no task reloads it.
     */
    public ArrayList<String> iconNames;
    /**
     * Stays null until the first filter result arrives, which is how onPostExecute tells a pack
     * with no names from an empty search result.
     */
    public ArrayList<String> filteredNames;

    private OnIconSelectedListener iconListener;
    /**
     * Set to 0 in onCreateView, so the column formulas below reduce to plain width divided by icon
     * size.
     */
    private int gridPadding;

    private GridView gridView;
    private int iconSize;
    private int columnCount;

    private IconAdapter iconAdapter = null;
    private String packageName;

    Resources resources;
    PackageManager packageManager;

    EditText searchText;

    private ProgressBar progressBar;

    public void setOnIconSelectedListener(OnIconSelectedListener listener) {
        this.iconListener = listener;
    }

    private void setupListeners() {

        TextWatcher filterTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Every edit starts a new task, and that task filters the whole name list again
                // with the new query.
                query = s.toString();
                new LoadIconsTask().execute();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        };

        searchText.addTextChangedListener(filterTextWatcher);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view,
                                                                    int position, long id) {
                                                if (iconListener != null) {
                                                    // position indexes filteredNames, the same list the
                                                    // adapter shows, so the name matches the tapped
                                                    // cell.
                                                    iconListener.onIconSelected(resources, filteredNames.get(position), packageName);
                                                }
                                            }

                                        }
        );

        // The first task runs with the empty query, which every name contains, so all usable icons
        // show at first.
        new LoadIconsTask().execute();
    }

    // Drops null names and names that have no drawable in the icon pack
    public void removeInvalidIcons() {
        // Stepping i back after a remove keeps the loop from skipping the element that slides into
        // slot i; getIdentifier returns 0 when the package has no drawable of that name.
        for (int i = 0; i < iconNames.size(); i++) {
            if (iconNames.get(i) == null) {
                iconNames.remove(i);
                i--;
            } else if (resources.getIdentifier(iconNames.get(i), "drawable", packageName) == 0) {
                iconNames.remove(i);
                i--;
            }

        }
    }

    /**
     * Written on the main thread by the text watcher and read on the task's thread by filterIcons.
     */
    String query = "";
    // The last filter result, made on the task's thread; onPostExecute copies it into filteredNames.
    private volatile ArrayList<String> foundNames;

    public void filterIcons() {
        if (filteredNames == null) {
            filteredNames = new ArrayList<>();
        }
        // A fresh list is filled here. filteredNames, which the adapter holds, is cleared and
        // refilled from it in place, never replaced, on the main thread in onPostExecute.
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < iconNames.size(); i++) {
            // A case-sensitive substring test: the query "cam" keeps "camera" and "webcam" but not
            // "Camera".
            if (iconNames.get(i).contains(query)) {
                found.add(iconNames.get(i));
            }
        }
        foundNames = found;
    }

    public Drawable getIconDrawable(Context context, String name) {
        Drawable drawable;
        try {
            // An unknown name gives identifier 0, and getDrawable then throws; the catch turns
            // that into null, so bindView shows its placeholder.
            drawable = resources.getDrawable(resources.getIdentifier(name, "drawable", packageName));
        } catch (Exception e) {
            drawable = null;
        }
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw.
        Bundle extras = getActivity().getIntent().getExtras();
        packageName = extras.getString("packageName");
        extras.getLong("id");
        extras.getInt("type");

        packageManager = getActivity().getPackageManager();
        try {
            // When the package is not installed, resources stays null.
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_icon_browser, null);
        view.getRootView().setBackgroundColor(0xFF2f2f2f);

        searchText = view.findViewById(R.id.searchText);
        gridView = view.findViewById(R.id.themeGridView);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        gridPadding = 0;
        // Cell width in pixels, taken from a dp value in an integer resource.
        iconSize = (int) DisplayUtils.dpToPx(getResources().getInteger(R.integer.iconDpiWidth), getActivity());

        // Example: a 1080 px wide screen with 200 px icons gives 1080 / 200 = 5 columns.
        columnCount = (getResources().getDisplayMetrics().widthPixels - gridPadding) / (iconSize - gridPadding);

        // Forcing at least two columns keeps the columnCount - 1 divisor below from being zero.
        if (columnCount == 1) {
            columnCount = 2;
        }

        // Spread leftover width between columns, or shrink icons to fit
        int extraSize = (getResources().getDisplayMetrics().widthPixels - gridPadding) / columnCount - gridPadding;
        if (extraSize > iconSize) {
            // With 5 columns: 1080 / 5 = 216 px per column, 16 px spare, so the spacing is 16 * 5
            // / 4 = 20 px. With 300 px and a forced 2 columns, 150 is less than 200, so the icons
            // shrink to 150 px.
            gridView.setHorizontalSpacing((extraSize - iconSize) * columnCount / (columnCount - 1));
        } else {
            iconSize = extraSize;
        }

        gridView.setNumColumns(columnCount);

        setupListeners();

        return view;
    }

    class IconAdapter extends ArrayAdapter<String> {
        /**
         * The very list object passed in, filteredNames, so clearing and refilling it in
         * onPostExecute changes what the grid shows once notified.
         */
        private List<String> icons;
        private AbsListView.LayoutParams layoutParams;

        IconAdapter(Context context, int resource, List<String> icons) {
            super(context, resource, icons);
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            this.icons = icons;
        }

        private void bindView(int position, View itemView) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView1);
            Drawable icon = getIconDrawable(getActivity(), getItem(position));

            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setImageResource(R.drawable.ic_app_bottom);
            }

            // Each bound cell fills its column's width and gets a height of iconSize, the value
            // that may have been shrunk in onCreateView.
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, iconSize);
            itemView.setLayoutParams(layoutParams);
        }

        private View createItemView(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.icon_item, parent, false);
        }

        @Override
        public String getItem(int position) {
            String icon = null;
            // A position past the end yields null instead of throwing.
            if (icons != null && icons.size() > position) {
                icon = icons.get(position);
            }
            return icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled cell is reused as it is, and bindView resets its image and size each
            // time.
            if (view == null) {
                view = createItemView(parent);
            }

            bindView(position, view);

            return view;
        }
    }

    public interface OnIconSelectedListener {
        void onIconSelected(Resources resources, String drawableName, String packageName);
    }

    private class LoadIconsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Only the first task loads and prunes the pack; later tasks just filter again.
            if (iconNames == null) {

                IconPack currentPack = IconPackLoader.get(getActivity(), packageName);
                if (currentPack != null) {
                    iconNames = currentPack.getIconNames();
                }

                if (iconNames == null) {
                    // Leaves foundNames and filteredNames untouched, so onPostExecute sees a null
                    // filteredNames and shows the error toast.
                    return null;
                }

                removeInvalidIcons();
            }
            if (iconNames != null) {
                filterIcons();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                progressBar.setVisibility(View.GONE);
                if (filteredNames != null) {
                    filteredNames.clear();
                    // foundNames holds the result from the most recent filterIcons run, written on
                    // the background thread.
                    filteredNames.addAll(foundNames);

                    if (iconAdapter == null) {
                        Activity activity = getActivity();
                        // The task can finish after the fragment has left its activity, so no
                        // adapter is made without a live one.
                        if (activity != null && !activity.isFinishing()) {

                            iconAdapter = new IconAdapter(activity, R.layout.icon_item, filteredNames);
                            gridView.setAdapter(iconAdapter);
                        }
                    } else {
                        iconAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), R.string.toast_icons_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any failure while updating the views is printed instead of being rethrown on the
                // main thread.
                e.printStackTrace();
            }
            super.onPostExecute(aVoid);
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
}
