/*
 * Sets up a toolbar and a ViewPager of two ThemeSelectorFragment pages, with the same localized
 * tab labels serving as page titles and as each page's "tab" argument, so the fragment tells the
 * installed page from the store page by comparing text.
 */
package com.veltazo.wheellauncher.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltazo.wheellauncher.R;

/**
 * Hosts the two pages of ThemeSelectorFragment: the installed themes (argument "tab" equal to
 * R.string.tab_installed) and the store themes.
 */
public class ThemeBrowserActivity extends SettingsScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_browser);
        Toolbar toolbar = findViewById(R.id.theme_browser_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.theme_browser_title));

        final String[] tabs = {getString(R.string.tab_installed), getString(R.string.theme_tab_store)};
        ViewPager pager = findViewById(R.id.theme_browser_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed; the
        // neighbouring page is kept at the started state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                ThemeSelectorFragment fragment = new ThemeSelectorFragment();
                Bundle args = new Bundle();
                args.putString("tab", tabs[position]);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position];
            }
        });
    }
}
