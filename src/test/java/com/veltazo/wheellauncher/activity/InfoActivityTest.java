/*
 * Checks the info screen's share, contact, rate and upgrade entries by the intents they start,
 * using the SettingsScreens helpers. FullInfoActivity reports the full edition's package name,
 * which changes every store reference and removes the upgrade entry. next reads each started
 * intent in turn.
 */
package com.veltazo.wheellauncher.activity;

import static com.veltazo.wheellauncher.activity.SettingsScreens.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends WheelTestSupport {

    /** The full edition: the same screen under the full package's name. */
    public static class FullInfoActivity extends InfoActivity {
        @Override
        public String getPackageName() {
            // Only the reported package changes; everything else is inherited from InfoActivity.
            return "com.veltazo.wheellauncherfull";
        }
    }

    /** The started intent, or the one its chooser offers. */
    private static Intent next(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // A chooser is unwrapped to the intent it offers in EXTRA_INTENT; any other started intent
        // is returned as it is.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void shareContactRateAndUpgradeOpenTheirIntents() {
        // setUp runs before open, and each click starts one activity, which next reads in order.
        Application app = SettingsScreens.setUp();
        PreferenceFragmentCompat info = SettingsScreens.open(InfoActivity.class);

        click(info, "share");
        Intent share = next(app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.veltazo.wheellauncher", share.getStringExtra(Intent.EXTRA_TEXT));
        click(info, "contact");
        Intent mail = next(app);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Wheel Launcher lite feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail's recipient must be whatever the contact entry shows as its summary.
        assertEquals(info.findPreference("contact").getSummary().toString(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(info, "rate");
        assertEquals("market://details?id=com.veltazo.wheellauncher", next(app).getDataString());
        click(info, "pro");
        // The upgrade entry points at the full edition's store page, not this one's.
        assertEquals("market://details?id=com.veltazo.wheellauncherfull", next(app).getDataString());
    }

    @Test
    public void theFullEditionShowsInfofullWithoutUpgrade() {
        Application app = SettingsScreens.setUp();
        PreferenceFragmentCompat info = SettingsScreens.open(FullInfoActivity.class);
        // The full edition has no upgrade entry, and its share and rate links name its own
        // package.
        assertNull(info.findPreference("pro"));
        click(info, "share");
        assertEquals("http://play.google.com/store/apps/details?id=com.veltazo.wheellauncherfull", next(app).getStringExtra(Intent.EXTRA_TEXT));
        click(info, "rate");
        assertEquals("market://details?id=com.veltazo.wheellauncherfull", next(app).getDataString());
    }
}
