/*
 * Searches a jsoup-parsed page for icon links in order of preference, then falls back to the
 * conventional favicon path on the page's host.
 */
package com.veltazo.wheellauncher.web;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the address of a web page's icon.
 */
public class IconExtractor {

    private static IconExtractor instance;

    /**
     * Created lazily on first call; synchronized so that two threads never create two instances.
     */
    public static synchronized IconExtractor getInstance() {
        if (instance == null) {
            instance = new IconExtractor();
        }
        return instance;
    }

    /**
     * The absolute address of the page's apple-touch-icon or icon link, else /favicon.ico of the
     * page's host.
     */
    public String extract(Document document) {
        // Apple touch icons are preferred over plain icon links. The first query matches any rel
        // starting with apple-touch-icon, including longer names. The second matches a rel whose
        // last word is "icon", such as "icon" or "shortcut icon". Both ignore case.
        for (String query : new String[]{"link[rel~=(?i)^apple-touch-icon][href]", "link[rel~=(?i)(^|\\s)icon$][href]"}) {
            for (Element link : document.select(query)) {
                // absUrl() resolves the href against the page's base URL and returns "" when it
                // cannot, in which case the next link is tried.
                String href = link.absUrl("href");
                if (!href.isEmpty()) {
                    return href;
                }
            }
        }
        try {
            return new URL(new URL(document.location()), "/favicon.ico").toString();
        } catch (MalformedURLException e) {
            // When the page has no usable location, only the relative path can be returned.
            return "/favicon.ico";
        }
    }
}
