/*
 * Reads an icon pack's appfilter, drawable list and optional shader definitions from another
 * installed package, and keeps the resulting IconPack in a static cache keyed by package name.
 * getWithRefresh is the entry point. On a cache miss it calls load, which runs parseAppFilter,
 * then parseDrawableXml, then the shader parse, and stores either the finished pack or null. Each
 * XML source is looked up first as a compiled res/xml resource and otherwise as a raw file in the
 * pack's assets. A null entry left by a failed load is returned by later calls rather than loaded
 * again.
 */
package com.veltazo.wheellauncher.iconpack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {
    /**
     * Maps a pack's package name to its loaded IconPack, or to null when loading threw; entries
     * stay until a refresh call misses and clears the whole map.
     */
    private static Map<String, IconPack> cache = new HashMap<>();

    static {
        new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the compiled res/xml/appfilter when getIdentifier finds it (non-zero id), else a
     * non-validating parser over assets/appfilter.xml. Any failure, such as an unknown package or
     * a missing asset, prints the trace and returns null, which the parse loop treats as an empty
     * document.
     */
    private static XmlPullParser getAppFilterParser(Context context, String packageName) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);

            int appfilterid = res.getIdentifier("appfilter", "xml", packageName);
            if (appfilterid != 0) {
                return context.getPackageManager().getXml(packageName, appfilterid, null);
            } else {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);

                XmlPullParser parser = factory.newPullParser();
                parser.setInput(res.getAssets().open("appfilter.xml"), null);
                return parser;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getAppFilterParser, for the pack's drawable list: res/xml/drawable first,
     * assets/drawable.xml otherwise, null on any failure.
     */
    private static XmlPullParser getDrawableParser(Context context, String packageName) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int drawableXmlId = res.getIdentifier("drawable", "xml", packageName);
            if (drawableXmlId != 0) {
                return context.getPackageManager().getXml(packageName, drawableXmlId, null);
            } else {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);

                XmlPullParser parser = factory.newPullParser();
                parser.setInput(res.getAssets().open("drawable.xml"), null);
                return parser;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static IconPack getCached(String packageName) {
        return cache.get(packageName);
    }

    public static IconPack get(Context context, String packageName) {
        return getWithRefresh(context, packageName, false);
    }

    /**
     * An empty name returns null without touching the cache. The refresh flag only acts on a cache
     * miss: a cached package is returned unchanged even with refresh true, while a miss with
     * refresh true empties the whole cache before loading.
     */
    public static IconPack getWithRefresh(Context context, String packageName, boolean refresh) {
        if ("".equals(packageName)) {
            return null;
        }
        if (!cache.containsKey(packageName)) {
            if (refresh) cache.clear();
            load(context, packageName);
        }
        return getCached(packageName);
    }

    /**
     * The pack object comes from the appfilter parse, and the drawable list and shader map are
     * attached to it afterwards. Any exception along the way, including a package that cannot be
     * resolved, stores null for the name, so the next lookup finds that null already cached.
     */
    private static void load(Context context, String packageName) {
        if ("".equals(packageName))
            cache.put(packageName, null);
        try {
            IconPack iconPack = parseAppFilter(context, packageName);
            List<String> drawables = parseDrawableXml(context, packageName);
            iconPack.setDrawables(drawables);

            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int shaderId = res.getIdentifier("shader", "xml", packageName);
            if (shaderId != 0) {
                // The shader parser reads its icon size from a static field, so it is set before
                // parse. The value is the squared pixel size of a 48dp icon: density 2.0 gives 96
                // px and 9216.
                float density = context.getResources().getDisplayMetrics().density;
                ShaderParser.iconSize = (int) Math.pow(48 * density, 2);
                XmlPullParser parser = res.getXml(shaderId);
                Map<String, String> shaderMap = ShaderParser.parse(parser);
                iconPack.setShader(shaderMap);
            }

            cache.put(packageName, iconPack);
        } catch (Exception e) {
            e.printStackTrace();
            cache.put(packageName, null);
        }
    }

    private static IconPack parseAppFilter(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        XmlPullParser xpp = getAppFilterParser(context, packageName);

        List<String> backs = new ArrayList<>();
        Map<String, String> componentNameToDrawableString = new HashMap<>();
        Map<String, String> componentNameToDrawablePrefix = new HashMap<>();
        String iconUpon = null;
        String iconMask = null;
        float scale = 1;

        // With a null parser the loop is skipped, and the pack is built with empty maps, no backs,
        // no upon or mask image and scale 1.
        while (xpp != null && xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xpp.getName();
            // Each tag is handled in its own try, so a malformed tag is skipped without abandoning
            // the rest of the file.
            try {
                switch (name) {
                    case "iconback":
                        // Collects up to 15 background images from attributes img0 through img14
                        // in that order, skipping absent ones.
                        for (int i = 0; i < 15; i++) {
                            String currentBack = xpp.getAttributeValue(null, "img" + i);
                            if (currentBack != null) {
                                backs.add(currentBack);
                            }
                        }
                        break;
                    case "iconupon":
                        iconUpon = xpp.getAttributeValue(null, "img1");
                        break;
                    case "iconmask":
                        iconMask = xpp.getAttributeValue(null, "img1");
                        break;
                    case "calendar":
                    case "item":
                        String componentName = xpp.getAttributeValue(null, "component");
                        String drawable = xpp.getAttributeValue(null, name.equals("calendar") ?
                                "prefix" : "drawable");
                        // calendar entries without a prefix fall back to their drawable
                        if (drawable == null && name.equals("calendar"))
                            drawable = xpp.getAttributeValue(null, "drawable");
                        // Entries missing either the component or an image name are dropped; a
                        // repeated component keeps the last value seen.
                        if (drawable != null && componentName != null) {
                            if (name.equals("calendar"))
                                componentNameToDrawablePrefix.put(componentName, drawable);
                            else
                                componentNameToDrawableString.put(componentName, drawable);
                        }
                        break;
                    case "scale":
                        // A missing or non-numeric factor throws here; the empty catch swallows it
                        // and scale keeps its earlier value.
                        scale = Float.parseFloat(xpp.getAttributeValue(null, "factor"));
                        break;
                }
            } catch (Exception e) {
            }
        }
        // An assets parser holds the asset stream open until closed.
        if (xpp instanceof Closeable) ((Closeable) xpp).close();

        return new IconPack(componentNameToDrawableString, componentNameToDrawablePrefix, context, packageName, backs, iconUpon, iconMask, scale);
    }

    private static List<String> parseDrawableXml(Context context, String packageName) throws IOException, XmlPullParserException {
        XmlPullParser xpp = getDrawableParser(context, packageName);

        List<String> list = new ArrayList<String>();

        while (xpp != null && xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xpp.getName();
            try {
                switch (name) {
                    case "item":
                        String drawable = xpp.getAttributeValue(null, "drawable");
                        // Keeps document order and drops duplicates with a linear contains check;
                        // items without a drawable attribute add null at most once.
                        if (!list.contains(drawable)) {
                            list.add(drawable);
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }
        if (xpp instanceof Closeable) ((Closeable) xpp).close();

        return list;
    }
}
