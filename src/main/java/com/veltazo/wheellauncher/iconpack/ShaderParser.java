/*
 * Walks the XML events once and counts depth, so the root element itself never becomes an entry.
 * The resulting map is what IconPack.setShader takes. A later element with the same key overwrites
 * an earlier one.
 */
package com.veltazo.wheellauncher.iconpack;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an icon pack's res/xml/shader into a map of shader values. Each element below the root
 * gives one entry: <item name="saturation" value="0.5"/> gives saturation=0.5, and
 * <saturation>0.5</saturation> or <saturation value="0.5"/> give the same. IconPack.getShaderMatrix
 * knows the keys saturation, brightness, contrast, alpha and tint (a colour "#RRGGBB").
 */
public class ShaderParser {

    /**
     * Pixel count of one icon (side squared), set by IconPackLoader before parsing.
     */
    public static int iconSize = 0;

    public static Map<String, String> parse(XmlPullParser parser) throws Exception {
        Map<String, String> shader = new HashMap<>();
        String openTag = null;
        int depth = 0;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Depth 1 is the root element.
                depth++;
                openTag = null;
                if (depth > 1) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    if (name != null && value != null) {
                        shader.put(name, value);
                    } else if (value != null) {
                        shader.put(tag, value);
                    } else {
                        // With no value attribute, the element's text becomes the value under its
                        // tag, even when a name attribute is present.
                        openTag = tag;
                    }
                }
            } else if (event == XmlPullParser.TEXT) {
                // Whitespace-only text, such as the indentation between elements, is ignored.
                // openTag is cleared on every start and end tag, so only text directly inside the
                // last opened element counts.
                if (openTag != null && parser.getText().trim().length() > 0) {
                    shader.put(openTag, parser.getText().trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
                openTag = null;
            }
            event = parser.next();
        }
        return shader;
    }
}
