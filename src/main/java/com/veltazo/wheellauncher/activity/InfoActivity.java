/*
 * Shows an info screen: a toolbar-titled activity hosting a preference fragment. The fragment
 * picks one of three preference XML files by comparing the running package name, then attaches
 * click handlers for the share, contact, rate and upgrade entries. Each handler builds an implicit
 * Intent, launches it, and shows a toast when it cannot be started. The same package-name checks
 * decide which handlers are attached, so each XML must define every key looked up for its variant,
 * because findPreference results are used directly. A custom adapter clears list dividers on every
 * row.
 */
package com.veltazo.wheellauncher.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;

/**
 * Sets the layout and toolbar title on creation and closes on the back key; the other lifecycle
 * overrides only call through.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.item_info_title));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyReceived, KeyEvent event) {
        // Back is handled on key release and closes the activity directly, returning true so the
        // default handler does not process the same event again.
        if (keyReceived == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyReceived, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Builds its list with PreferenceAdapter instead of the library default so that row dividers
     * can be controlled per item.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
            // Every row bound through this adapter gets its dividers turned off.
            return new PreferenceAdapter(preferenceScreen);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            if (getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                // One XML per package variant: the first name gets infoc2, the second gets
                // infofull, and any other package gets info. The later comparisons repeat these
                // names to choose listeners.
                addPreferencesFromResource(R.xml.infoc2);
            } else {
                if (getActivity().getPackageName().equals("com.veltazo.wheellauncherfull")) {
                    addPreferencesFromResource(R.xml.infofull);
                } else {
                    addPreferencesFromResource(R.xml.info);
                }
            }

            // The variant that loaded infoc2 gets no share or rate handler, so those keys need not
            // exist in its XML. For the other variants findPreference must find the entry, or
            // setting the listener throws.
            if (!getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                Preference shareBtn = findPreference("share");
                shareBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_SEND with text/plain lets any app that accepts plain text receive
                        // the store link as its message body.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");

                        // The shared link names the second variant's listing when that package is
                        // running, and the default package's listing otherwise.
                        if (getActivity().getPackageName().equals("com.veltazo.wheellauncherfull")) {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.veltazo.wheellauncherfull");
                        } else {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.veltazo.wheellauncher");
                        }

                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_this_app));
                        try {
                            // The chooser makes the system show the app picker every time; any
                            // exception while starting it becomes a toast rather than a crash.
                            startActivity(Intent.createChooser(sharingIntent, "Share via"));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_share_error, Toast.LENGTH_SHORT).show();
                        }
                        // Returning false lets the preference's normal click handling continue
                        // after the intent has been launched.
                        return false;
                    }
                });
            }

            Preference supportBtn = findPreference("contact");
            supportBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The first variant sends a prefilled support email with device details; the
                    // other variants open a feedback message whose subject depends on the package.
                    if (getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                        sendSupportEmail();
                    } else {

                        String emailSubject;
                        if (getActivity().getPackageName().equals("com.veltazo.wheellauncherfull")) {
                            emailSubject = "Wheel Launcher full feedback";
                        } else {
                            emailSubject = "Wheel Launcher lite feedback";
                        }

                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type steers the chooser toward mail apps for this
                        // ACTION_SEND intent.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                        try {
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException e) {
                            // Shown when no activity can handle the chooser intent.
                            Toast.makeText(getActivity(), R.string.toast_email_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return false;
                }
            });

            if (!getActivity().getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
                Preference ratingbtn = findPreference("rate");
                ratingbtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent i;
                        if (getActivity().getPackageName().equals("com.veltazo.wheellauncherfull")) {
                            // The market scheme opens the store app; if none can handle it,
                            // startActivity throws and a toast is shown instead.
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.wheellauncherfull"));
                        } else {
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.wheellauncher"));
                        }
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                        }

                        return false;
                    }
                });
            }

            // Only the exact default package gets the upgrade handler, so the pro key is looked up
            // only for the variant whose XML is expected to define it.
            if (getActivity().getPackageName().equals("com.veltazo.wheellauncher")) {
                Preference pro = findPreference("pro");
                pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Opens the second variant's listing. This branch runs only in the default
                        // package, so it always points away from the running app.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.wheellauncherfull"));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                        }

                        return false;
                    }
                });
            }


        }

        /**
         * Builds a mailto chooser addressed to the support_address string, with the app name as
         * subject. The body lists device, model, SDK level, OS release and, when known, the app
         * version name. Only the first variant's contact handler calls it.
         */
        public void sendSupportEmail()
        {

            // Stays null if the package lookup fails, in which case the AppVer line is left out of
            // the body.
            PackageInfo pInfo = null;
            try {
                pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.support_address)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name));



            // The body begins with a newline and ends with two, so it holds one padded label per
            // line and leaves blank lines after them for the user's own text.
            String body = "\ndevice:" + Build.DEVICE;

            body += "\nmodel :" + Build.MODEL;

            body += "\nSDK   :" + Build.VERSION.SDK_INT;

            body += "\nOSVer :" + Build.VERSION.RELEASE;

            if (pInfo != null) {
                body += "\nAppVer:" + pInfo.versionName;
            }

            body += "\n\n";

            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            // A null title leaves the chooser with the system's default heading.
            startActivity(Intent.createChooser(emailIntent, null));
        }

        /**
         * PreferenceGroupAdapter is a library-restricted class, hence the RestrictedApi
         * suppressions on the class and on the bind override.
         */
        @SuppressLint("RestrictedApi")
        static class PreferenceAdapter extends PreferenceGroupAdapter {

            public PreferenceAdapter(PreferenceGroup preferenceGroup) {
                super(preferenceGroup);

            }

            // Dividers are disabled for every item
            @SuppressLint("RestrictedApi")
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // The test separates category headers after the first row from other rows, yet
                // both branches clear both divider flags, so the outcome does not depend on
                // position or item type.
                if(position!=0 && preference instanceof PreferenceCategory) {
                    holder.setDividerAllowedAbove(false);
                    holder.setDividerAllowedBelow(false);
                } else {
                    holder.setDividerAllowedAbove(false);
                    holder.setDividerAllowedBelow(false);
                }
            }
        }
    }


}
