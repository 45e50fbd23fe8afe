/*
 * Hosts the extra-settings preference screen and broadcasts when it comes to the foreground or
 * leaves it. The fragment binds each switch and the seek bar to SettingsStore: it writes changes
 * through notify calls and reads stored values back on creation. It also runs a badge dialog whose
 * radio buttons and colour palette write to SettingsStore. Choosing a badge style needs
 * notification listener access. Without it, the fragment opens the system access screen, shows
 * overlay window 2 and remembers the wanted radio, then applies that radio in onActivityResult if
 * access was granted.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.util.LauncherScanner;
import com.veltazo.wheellauncher.view.BadgeDotView;
import com.veltazo.wheellauncher.view.BadgeTextView;
import com.veltazo.wheellauncher.view.preferences.IconPreference;
import com.thebluealliance.spectrum.SpectrumPalette;

public class MoreSettingsActivity extends AppCompatActivity {


    /**
     * Set by onResume and cleared just before the notification access screen is launched, so the
     * pause that screen causes does not send a PAUSED broadcast.
     */
    public boolean resumed;

    /**
     * Asks OverlayService to show the window whose index is passed in the window extra; the
     * fragment passes 2 while the access screen is open.
     */
    public void showOverlayWindow(int index) {

        Intent i = new Intent(this, OverlayService.class);
        i.putExtra("window", index);
        startService(i);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.more_settings));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped when the user was sent to the system access screen, so that trip is not reported
        // as leaving settings.
        if (resumed) {
            Intent intent = new Intent();
            intent.setAction("settings.action.PAUSED");
            intent.putExtra("package", getPackageName());
            // Sent through the application context, with the package name as an extra so receivers
            // can tell which app's settings screen changed state.
            getApplicationContext().sendBroadcast(intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before broadcasting so the next onPause reports again, including after returning
        // from the access screen.
        resumed = true;

        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {


        /**
         * Root screen, kept so the badge entry can be removed on platform levels below O.
         */
        private PreferenceScreen screen;

        private IconPreference badgesPref;
        private SwitchPreferenceCompat iconCachingPref;
        private SwitchPreferenceCompat hideInLandscapePref;
        private SwitchPreferenceCompat shakeTriggerPref;
        private SeekBarPreference shakeSensitivityPref;

        /**
         * Radios of the current badge dialog. They are replaced each time the dialog is built and
         * act as one group only through onBadgeOptionChanged.
         */
        private RadioButton noneRadio;
        private RadioButton countRadio;
        private RadioButton dotRadio;

        /**
         * Current badge colour: the stored value or the first badge_colors entry, later updated by
         * the palette.
         */
        private int badgeColor;

        /**
         * Kept so onActivityResult can tell whether the dialog is still open.
         */
        private AlertDialog badgeDialog;

        /**
         * The count or dot radio the user tried to pick while access was missing; checked after a
         * return with access granted.
         */
        private RadioButton pendingRadio;

        /**
         * Shared check listener that keeps the three radios mutually exclusive by hand and stores
         * the choice; unchecking events do nothing. None always succeeds and stores showBadges
         * false. Count or dot need notification listener access. Without it, the access screen
         * opens, the radios fall back to None and the wanted radio is remembered. With it,
         * showBadges is stored true and showDots is stored false for count or true for dot.
         */
        private void onBadgeOptionChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                if (buttonView == noneRadio) {
                    // Unchecking the other radios re-enters this method with isChecked false,
                    // which returns at once.
                    countRadio.setChecked(false);
                    dotRadio.setChecked(false);

                    SettingsStore.getInstance(getActivity()).putBooleanNotify("showBadges", false, true);
                } else if (!LauncherScanner.isNotificationListenerEnabled(getActivity())) {
                    openNotificationAccessSettings();
                    countRadio.setChecked(false);
                    dotRadio.setChecked(false);
                    // setChecked fires this listener again, so falling back to None also stores
                    // showBadges false.
                    noneRadio.setChecked(true);
                    if (buttonView == countRadio) {
                        pendingRadio = countRadio;
                    } else if (buttonView == dotRadio) {
                        pendingRadio = dotRadio;
                    }
                } else {

                    SettingsStore.getInstance(getActivity()).putBooleanNotify("showBadges", true, true);
                    if (buttonView == countRadio) {
                        noneRadio.setChecked(false);
                        dotRadio.setChecked(false);
                        // Count and dot share showBadges true and differ only in showDots; picking
                        // dot, for example, stores true for both keys.
                        SettingsStore.getInstance(getActivity()).putBooleanNotify("showDots", false, true);
                    } else if (buttonView == dotRadio) {
                        noneRadio.setChecked(false);
                        countRadio.setChecked(false);
                        SettingsStore.getInstance(getActivity()).putBooleanNotify("showDots", true, true);
                    }
                }
            }
        }

        /**
         * Builds a new dialog from dialog_badge each time. It has three sample rows with the
         * launcher icon: no badge, a count badge reading 5, and a dot badge, both badges tinted
         * with the stored colour. Listeners are attached before the initial selection, so that
         * selection runs onBadgeOptionChanged and writes the current values back. Without access
         * it stores showBadges false. The palette recolours both samples and stores each new
         * colour at once.
         */
        private void showBadgeDialog() {


            int[] colorArray = getResources().getIntArray(R.array.badge_colors);
            // Falls back to the first colour of badge_colors when none has been stored.
            badgeColor = SettingsStore.getInstance(getActivity()).getInt("badgeColor", colorArray[0]);

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            View badgeDialogView = inflater.inflate(R.layout.dialog_badge, null);
            builder.setView(badgeDialogView);

            badgeDialog = builder.create();

            final SpectrumPalette palette = badgeDialogView.findViewById(R.id.palette);

            View badgeNone = badgeDialogView.findViewById(R.id.badge_none);
            ImageView iconNone = badgeNone.findViewById(R.id.app_icon);
            iconNone.setImageResource(R.drawable.ic_launcher);
            // Each sample row holds both badge views, and the one its option does not use is
            // hidden.
            badgeNone.findViewById(R.id.count_badge).setVisibility(View.GONE);

            badgeNone.findViewById(R.id.dot_badge).setVisibility(View.GONE);
            noneRadio = badgeNone.findViewById(R.id.radioButton);

            View badgeCount = badgeDialogView.findViewById(R.id.badge_count);
            ImageView iconCount = badgeCount.findViewById(R.id.app_icon);
            iconCount.setImageResource(R.drawable.ic_launcher);
            BadgeTextView countBadge = badgeCount.findViewById(R.id.count_badge);
            countBadge.setBackgroundResource(R.drawable.badge16);
            countBadge.setBGColor(badgeColor);
            countBadge.setCount(5);

            badgeCount.findViewById(R.id.dot_badge).setVisibility(View.GONE);
            countRadio = badgeCount.findViewById(R.id.radioButton);

            View badgeDot = badgeDialogView.findViewById(R.id.badge_dot);
            ImageView iconDot = badgeDot.findViewById(R.id.app_icon);
            iconDot.setImageResource(R.drawable.ic_launcher);
            BadgeDotView dotBadge = badgeDot.findViewById(R.id.dot_badge);
            dotBadge.setImageResource(R.drawable.badge10);
            dotBadge.setBGColor(badgeColor);

            badgeDot.findViewById(R.id.count_badge).setVisibility(View.GONE);
            dotRadio = badgeDot.findViewById(R.id.radioButton);


            CompoundButton.OnCheckedChangeListener badgeListener = (buttonView, isChecked) -> onBadgeOptionChanged(buttonView, isChecked);

            noneRadio.setOnCheckedChangeListener(badgeListener);
            countRadio.setOnCheckedChangeListener(badgeListener);
            dotRadio.setOnCheckedChangeListener(badgeListener);

            // Without listener access the dialog shows None whatever is stored, and the listener
            // then stores showBadges false.
            if(!LauncherScanner.isNotificationListenerEnabled(getActivity())) {
                noneRadio.setChecked(true);
            } else {
                // Defaults are badges on and dots off, so with access and nothing stored the Count
                // option is selected.
                if (SettingsStore.getInstance(getActivity()).getBoolean("showBadges", true)) {
                    if (SettingsStore.getInstance(getActivity()).getBoolean("showDots", false)) {
                        dotRadio.setChecked(true);
                    } else {
                        countRadio.setChecked(true);
                    }
                } else {
                    noneRadio.setChecked(true);
                }
            }




            palette.setOnColorSelectedListener(new SpectrumPalette.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int c) {
                    badgeColor = c;
                    countBadge.setBGColor(badgeColor);
                    dotBadge.setBGColor(badgeColor);
                    SettingsStore.getInstance(getActivity()).putIntNotify("badgeColor", c, true);
                }
            });

            // Marks the stored colour as selected in the palette.
            palette.setSelectedColor(badgeColor);
            badgeDialog.show();
            // Replaces the window's default background with a transparent one so only the dialog
            // layout's own background shows.
            badgeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * Clears the activity's resumed flag, opens the system notification listener settings with
         * request code 130, then asks for overlay window 2 on top. The host must be a
         * MoreSettingsActivity for the casts; any exception, including a missing settings screen,
         * is only logged.
         */
        private void openNotificationAccessSettings() {
            try {
                ((MoreSettingsActivity) getActivity()).resumed = false;
                startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 130);
                ((MoreSettingsActivity) getActivity()).showOverlayWindow(2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.more);

            // Kept for removing the badges entry below Android O, where the badge dialog is not
            // offered.
            screen = getPreferenceScreen();


            badgesPref = (IconPreference) findPreference("badges");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                badgesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showBadgeDialog();
                        return false;
                    }
                });
            } else {
                screen.removePreference(badgesPref);
            }

            iconCachingPref = (SwitchPreferenceCompat) findPreference("iconCaching");

            // Each switch listener stores the new value and sets the checked state itself, then
            // returns false so the library does not persist it. SettingsStore stays the source of
            // truth and is read back into the switch below.
            iconCachingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SettingsStore.getInstance(getActivity()).putBooleanNotify("iconCaching", (Boolean) newValue, true);

                    iconCachingPref.setChecked((Boolean) newValue);
                    return false;
                }
            });

            // Off by default when nothing has been stored.
            iconCachingPref.setChecked(SettingsStore.getInstance(getActivity()).getBoolean("iconCaching", false));

            hideInLandscapePref = (SwitchPreferenceCompat) findPreference("hideInLandscape");

            hideInLandscapePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SettingsStore.getInstance(getActivity()).putBooleanNotify("hideInLandscape", (Boolean) newValue, true);

                    hideInLandscapePref.setChecked((Boolean) newValue);
                    return false;
                }
            });

            hideInLandscapePref.setChecked(SettingsStore.getInstance(getActivity()).getBoolean("hideInLandscape", false));

            // bootStart alone is read from the default SharedPreferences, defaults to on, and gets
            // no change listener in this method.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            SwitchPreferenceCompat bootStart = (SwitchPreferenceCompat) findPreference("bootStart");
            bootStart.setChecked(settings.getBoolean("bootStart", true));

            shakeTriggerPref = (SwitchPreferenceCompat) findPreference("shakeTrigger");

            shakeTriggerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SettingsStore.getInstance(getActivity()).putBooleanNotify("shakeTrigger", (Boolean) newValue, true);

                    shakeTriggerPref.setChecked((Boolean) newValue);

                    // Runs after the switch state is updated, so isChecked() here reflects the new
                    // value.
                    findPreference("shakeSensitivityInt").setEnabled(shakeTriggerPref.isChecked());


                    return false;
                }
            });

            // Loaded before the sensitivity preference is set up, so its enabled state follows the
            // stored trigger value.
            shakeTriggerPref.setChecked(SettingsStore.getInstance(getActivity()).getBoolean("shakeTrigger", false));


            shakeSensitivityPref = (SeekBarPreference) findPreference("shakeSensitivityInt");
            shakeSensitivityPref.setEnabled(shakeTriggerPref.isChecked());


            shakeSensitivityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue instanceof  Integer) {
                        try {
                            // Stores the seek bar integer divided by 100, so 75 becomes 0.75f.
                            // Returning true lets the seek bar keep the new position.
                            SettingsStore.getInstance(getActivity()).putFloatNotify("shakeSensitivity", ((int) newValue) / 100f, true);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                    return true;
                }
            });

            // Reverse mapping with a 0.5f default, so an unset value shows 50; the cast truncates,
            // so 0.333f shows 33.
            shakeSensitivityPref.setValue((int)(SettingsStore.getInstance(getActivity()).getFloat("shakeSensitivity", 0.5f)*100f));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // 130 is the request code used for the access screen. If access is now granted and
                // the dialog is still open, all radios are cleared and the remembered one is
                // checked, which runs onBadgeOptionChanged and stores that choice. If access is
                // still missing, None stays selected. Any exception is logged.
                if (requestCode == 130) {
                    if (LauncherScanner.isNotificationListenerEnabled(getActivity())) {
                        if (badgeDialog != null && badgeDialog.isShowing()) {
                            countRadio.setChecked(false);
                            dotRadio.setChecked(false);
                            noneRadio.setChecked(false);
                            pendingRadio.setChecked(true);
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Always use a transparent divider
        @Override
        public void setDivider(Drawable background) {
            // Whatever drawable the caller passes is ignored.
            super.setDivider(new ColorDrawable(Color.TRANSPARENT));
        }

        // Always use a zero divider height
        @Override
        public void setDividerHeight(int height) {
            // Whatever height the caller passes is ignored.
            super.setDividerHeight(0);
        }
    }


}
