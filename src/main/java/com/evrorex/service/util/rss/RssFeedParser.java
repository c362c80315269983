package com.evrorex.service.util.rss;

import android.util.Log;
import android.util.Xml;

import com.evrorex.service.util.LogHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an RSS feed (RSS 2.0, or RSS 1.0/RDF) into one map per item, the shape the JSON feeds
 * are read into.
 *
 * <p>Each child element of an item becomes a key named as in the document, prefix included
 * ("title", "link", "pubDate", "dc:creator", "media:thumbnail"). An element with text gives its
 * trimmed text (CDATA included, attributes dropped), e.g. {{guid}}; an element without text
 * gives a map of its attributes and child elements, e.g. {{enclosure.url}}, or "" when it has
 * neither. An element name that repeats in the same parent ("category") gives a list of the
 * values.</p>
 */
public class RssFeedParser {

    private static final String ITEM = "item";

    private final BufferedReader reader;

    public RssFeedParser(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Items in document order. XML that does not parse ends the reading; the items read before
     * the error are returned.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Map<String, Object>> parse() {
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && ITEM.equals(localName(parser.getName()))) {
                    Object item = readElement(parser);
                    if (item instanceof Map) {
                        items.add((Map<String, Object>) item);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(LogHelper.getLogTag(), "RSS parse failed: " + e.getMessage());
        } catch (IOException e) {
            Log.e(LogHelper.getLogTag(), "RSS read failed: " + e.getMessage());
        }
        return items;
    }

    /**
     * Reads the element the parser is on, up to its end tag: its text when it has any, otherwise
     * a map of its attributes and child elements.
     */
    private Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                add(map, name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            event = parser.next();
        }
        String trimmed = text.toString().trim();
        if (trimmed.length() > 0) {
            return trimmed;
        }
        return map.isEmpty() ? "" : map;
    }

    /**
     * Element values are strings or maps, so a list under a name always holds repeats.
     */
    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> map, String name, Object value) {
        if (!map.containsKey(name)) {
            map.put(name, value);
            return;
        }
        Object existing = map.get(name);
        List<Object> list;
        if (existing instanceof List) {
            list = (List<Object>) existing;
        } else {
            list = new ArrayList<Object>();
            list.add(existing);
            map.put(name, list);
        }
        list.add(value);
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
