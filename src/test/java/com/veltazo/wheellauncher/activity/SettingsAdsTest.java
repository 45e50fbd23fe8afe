/*
 * Robolectric tests of when the settings screen and InterstitialAdHelper ask for an interstitial.
 * The time of the last one is kept under lastAddTime in the Preferences shared preferences. A
 * request is made only when over ten minutes have passed, only in the base package, and not once
 * the screen has finished. Tests move that time back to simulate elapsed time, then check whether
 * a request rewrote it with the current time.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.veltazo.wheellauncher.InterstitialAdHelper;
import com.veltazo.wheellauncher.SettingsStore;
import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Interstitials of the free package: asked for by the settings screen at most every ten minutes.
 * The ad stand-in gives no ad unless a test turns fill on, as these do.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdsTest extends WheelTestSupport {

    /**
     * Milliseconds in a minute.
     */
    private static final long MINUTE = 60 * 1000L;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Fill is turned on so loads succeed, and turned off after each test so other tests keep
        // the default.
        InterstitialAd.setTestFill(true);
    }

    @After
    public void tearDown() {
        InterstitialAd.setTestFill(false);
    }

    private long lastAdTime() {
        return prefs.getLong("lastAddTime", -1);
    }

    /** Moves the stored ad time back, as if that much time had passed since. */
    private void backBy(long millis) {
        // Subtracting from the stored time makes elapsed time take effect at once, without
        // waiting.
        prefs.edit().putLong("lastAddTime", lastAdTime() - millis).commit();
    }

    private void assertStoredBetween(long from, long to) {
        // A range is checked because the stored time is taken from the clock somewhere between the
        // two reads made around the call.
        assertTrue(lastAdTime() + " in " + from + ".." + to, lastAdTime() >= from && lastAdTime() <= to);
    }

    @Test
    public void settingsShowAnAdAtMostEveryTenMinutesAndNoneAfterFinish() throws Exception {
        SettingsStore.getInstance(app).putBoolean("firstTimeInterstitial", true);
        long start = System.currentTimeMillis();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The first run only notes the time.
        assertStoredBetween(start, System.currentTimeMillis());
        // Waits in 20 ms steps, two seconds at most, for the first-run flag to clear before the
        // timing checks begin.
        for (int i = 0; i < 100 && SettingsStore.getInstance(app).getBoolean("firstTimeInterstitial", true); i++) {
            Thread.sleep(20);
        }

        // Five minutes back: resuming finds the ad not yet due and leaves the time alone.
        backBy(5 * MINUTE);
        long before = lastAdTime();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastAdTime());

        // Six more makes eleven minutes, over ten, so resuming stores a new time.
        backBy(6 * MINUTE);
        start = System.currentTimeMillis();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertStoredBetween(start, System.currentTimeMillis());

        // An ad that arrives after the screen finished is dropped.
        backBy(11 * MINUTE);
        before = lastAdTime();
        final SettingsActivity activity = controller.get();
        // The request is held back a second while a finish is posted for the same moment, so a
        // screen that has finished must record no ad.
        activity.delayMillis = 1000;
        controller.pause().resume();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before, lastAdTime());
    }

    @Test
    public void anAdIsAskedForOnlyAfterMoreThanTenMinutesAndOnlyInTheFreePackage() {
        // One case is a second short of ten minutes and must not request; the other is a
        // millisecond over and must.
        long[] sinceLastAd = {10 * MINUTE - 1000, 10 * MINUTE + 1};
        for (long since : sinceLastAd) {
            long start = System.currentTimeMillis();
            prefs.edit().putLong("lastAddTime", start - since).commit();
            InterstitialAdHelper ads = new InterstitialAdHelper(app);
            ads.setShowWhenLoaded(true);
            ads.requestAdIfDue(app);
            shadowOf(Looper.getMainLooper()).idle();
            if (since > 10 * MINUTE) {
                assertStoredBetween(start, System.currentTimeMillis());
            } else {
                assertEquals(start - since, lastAdTime());
            }
        }

        prefs.edit().putLong("lastAddTime", 0).commit();
        // Only the package name changes, so the helper sees the full edition; even with time 0,
        // long past, no request is made and the time stays 0.
        Context full = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.veltazo.wheellauncherfull";
            }
        };
        InterstitialAdHelper ads = new InterstitialAdHelper(full);
        ads.setShowWhenLoaded(true);
        ads.requestAdIfDue(full);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lastAdTime());
    }
}
