/*
 * Loads TestIconPack packs through IconPackLoader and calls IconPack directly, with no settings,
 * jobs or wheel. The load helper builds, installs and reads a pack in one step. Each test then
 * checks name lookups, and the pixels of 48-pixel icons from buildIcon against the pack's
 * plain-colour drawables.
 */
package com.veltazo.wheellauncher.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.veltazo.wheellauncher.WheelTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Reading a pack (appfilter from res/xml or assets, drawable list, shader) and the rules of
 * building one icon with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest extends WheelTestSupport {

    /**
     * MAPPED has an item entry and CALENDAR a calendar entry in the test appfilter; OTHER has
     * none.
     */
    private static final ComponentName MAPPED = new ComponentName("com.test.mapped", "com.test.mapped.Main");
    private static final ComponentName CALENDAR = new ComponentName("com.test.calendar", "com.test.calendar.Main");
    private static final ComponentName OTHER = new ComponentName("com.test.other", "com.test.other.Main");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private IconPack load(String packageName, boolean inAssets, String shader) throws Exception {
        TestIconPack.install(context, packageName, TestIconPack.build(tmp.getRoot(), packageName, inAssets, shader));
        return IconPackLoader.get(context, packageName);
    }

    @Test
    public void appfilterIsReadFromResXmlAndElseFromAssets() throws Exception {
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The same checks run on a pack whose appfilter is in res/xml and on one whose appfilter
        // is in assets.
        for (IconPack pack : new IconPack[]{load("com.test.xmlpack", false, null), load("com.test.assetpack", true, null)}) {
            assertEquals("mapped", pack.getMappedName(MAPPED));
            assertEquals("cal_" + day, pack.getMappedName(CALENDAR));
            assertNull(pack.getMappedName(OTHER));
            // The drawable list reads mapped, back, mapped; the duplicate is dropped and
            // first-seen order is kept.
            assertEquals(Arrays.asList("mapped", "back"), pack.getIconNames());
            // Scale 0.5, no shader: the app's own blue at half size, the back around it.
            Bitmap icon = pack.buildIcon(OTHER, new ColorDrawable(Color.BLUE), 48);
            assertEquals(Color.BLUE, icon.getPixel(30, 24));
            assertEquals(TestIconPack.GREEN, icon.getPixel(44, 24));
        }
        // A package that is not installed is remembered as no pack.
        assertNull(IconPackLoader.get(context, "com.test.missing"));
    }

    @Test
    public void aCalendarAppGetsTodaysDrawable() throws Exception {
        IconPack pack = load("com.test.calendarpack", false, null);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The drawable for day N is black with N as its blue channel. Pixel 2,2 is not white, so
        // the upon image is not laid over a calendar icon.
        assertEquals(0xFF000000 | day, pack.buildIcon(CALENDAR, new ColorDrawable(Color.BLUE), 48).getPixel(2, 2));
    }

    @Test
    public void otherAppsAreMaskedCoveredAndShaded() throws Exception {
        Bitmap icon = load("com.test.plainpack", false, null).buildIcon(OTHER, new ColorDrawable(Color.BLUE), 48);
        // The mask covers x 0 to 23, so at x 16 the half-size app icon (x 12 to 35) is cut away
        // and the back shows.
        assertEquals(TestIconPack.GREEN, icon.getPixel(16, 24));  // cut by the mask: the back
        assertEquals(TestIconPack.WHITE, icon.getPixel(2, 2));    // the upon image on top

        // Saturation 0 turns the blue app icon grey, so its red and blue channels match.
        IconPack shaded = load("com.test.shaderpack", false, "<shader><item name=\"saturation\" value=\"0\"/></shader>");
        int pixel = shaded.buildIcon(OTHER, new ColorDrawable(Color.BLUE), 48).getPixel(30, 24);
        assertEquals(Color.red(pixel), Color.blue(pixel));
        // A mapped icon keeps its pure red at 2,2: neither the shader nor the upon image touches
        // it.
        assertEquals(TestIconPack.RED, shaded.buildIcon(MAPPED, new ColorDrawable(Color.BLUE), 48).getPixel(2, 2));
    }
}
