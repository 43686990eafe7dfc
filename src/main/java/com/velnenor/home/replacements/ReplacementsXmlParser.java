package com.velnenor.home.replacements;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velnenor.home.data.Item;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses an XML file configuring items that should have their replacements stored
 * in settings.
 */
public abstract class ReplacementsXmlParser {
    private static final String LOG_TAG = ReplacementsXmlParser.class.getSimpleName();
    private final Context mContext;

    /**
     * Creates a new XmlParser.
     * @param context A context.
     */
    public ReplacementsXmlParser(Context context) {
        mContext = context;
    }

    /**
     * Key/value pairs from one <group>, tagged with the type of the enclosing <groups>. The type
     * is null when the group has no enclosing <groups> or that element has no type attribute. A
     * repeated key keeps its last value.
     */
    protected static class SettingsGroup {
        public final HashMap<String, String> settings = new HashMap<String, String>();
        public final String type;

        public SettingsGroup(String groupType) {
            type = groupType;
        }

        public void putSetting(String key, String value) {
            settings.put(key, value);
        }
    }

    /**
     * Handle settings group. After each group is parsed from XML this method will be called in
     * the {@link ReplacementsXmlParser#parseReplacementsFromXML(List, int)}
     * method.
     * @param group the completely parsed settings group
     * @param existing the list of replaceable items
     * @param replacements the map of replacements to add to
     */
    protected abstract void handleSettingsGroup(SettingsGroup group, List<Item> existing,
            Map<Item, Item> replacements);

    /**
     * Parses internal names replacement for shortcuts and packages from an xml file and
     * returns a map with replacements.
     *
     * @param existing the list of old items that should be replaced with the new ones
     * @param resId The resource id for the XML resource
     * @return map where the key is the old item and the value is the replacement item.
     * @throws XmlPullParserException if the parsing failed
     */
    public Map<Item, Item> parseReplacementsFromXML(List<Item> existing, int resId)
            throws XmlPullParserException {

        // settings element
        // settings contains groups elements, which have the attribute type (string)
        // groups contain group elements, which contain setting elements
        // setting has the attribute key (string) and its text as value

        XmlResourceParser parser;
        // A missing resource becomes an XmlPullParserException, so callers handle a single
        // exception type.
        try {
            parser = mContext.getResources().getXml(resId);
        } catch (Resources.NotFoundException e) {
            throw new XmlPullParserException("Failed to find replacement xml file", null, e);
        }
        HashMap<Item, Item> replacements = new HashMap<Item, Item>();
        try {
            // The parser from getXml must still be at START_DOCUMENT before any event is read.
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                throw new XmlPullParserException("Error: Wrong XML parser state", null, null);
            }
            // next() may report START_DOCUMENT again. Skipping it once leaves the parser on the
            // root tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_DOCUMENT) {
                eventType = parser.next();
            }
            // The root must be <settings>, otherwise the whole parse fails.
            if (eventType != XmlPullParser.START_TAG || !parser.getName().equals("settings")) {
                throw new XmlPullParserException(
                        "Error: Missing expected <settings> tag in replacement xml file", null,
                        null);
            }

            String currentType = null;
            SettingsGroup currentGroup = null;
            // The stacks restore the outer group and type when a nested <group> or <groups>
            // closes.
            Stack<String> typeStack = new Stack<String>();
            Stack<SettingsGroup> groupStack = new Stack<SettingsGroup>();

            do {
                int eType = parser.next();
                if (eType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("setting".equals(tagName)) {
                        String key = parser.getAttributeValue(null, "key");
                        if (key != null) {
                            // nextText returns the element text and leaves the parser on
                            // </setting>, which the require below checks. A setting outside any
                            // group is read but dropped.
                            String value = parser.nextText();
                            if (currentGroup != null) {
                                currentGroup.putSetting(key, value);
                            }
                        }
                        parser.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(tagName)) {
                        // A group takes the type in effect when it opens.
                        currentGroup = new SettingsGroup(currentType);
                        groupStack.push(currentGroup);
                    } else if ("groups".equals(tagName)) {
                        currentType = parser.getAttributeValue(null, "type");
                        typeStack.push(currentType);
                    } else {
                        Log.w(LOG_TAG, "Ignoring unknown tag: " + tagName);
                    }
                } else if (eType == XmlPullParser.END_TAG) {
                    String tagName = parser.getName();
                    if ("group".equals(tagName)) {
                        // A </group> with no open group fails the whole parse.
                        SettingsGroup group = groupStack.empty() ? null : groupStack.pop();
                        if (group != null) {
                            // Called once per group as it closes, in document order, so an inner
                            // group is handled before its outer group.
                            handleSettingsGroup(group, existing, replacements);
                        } else {
                            throw new XmlPullParserException("Incorrect XML format");
                        }
                        // Settings that follow go back to the enclosing group, or are dropped at
                        // top level.
                        currentGroup = groupStack.empty() ? null : groupStack.peek();
                    } else if ("groups".equals(tagName)) {
                        // An unmatched </groups> only clears the current type.
                        currentType = null;
                        if (!typeStack.empty()) {
                            typeStack.pop();
                            if (!typeStack.empty()) {
                                currentType = typeStack.peek();
                            }
                        }
                    }
                } else if (eType == XmlPullParser.END_DOCUMENT) {
                    // The loop ends only here or by an exception.
                    break;
                }
            } while (true);

        } catch (IOException e) {
            throw new XmlPullParserException("Failed to read replacement XML file "
                    + e.toString(), parser, e);
        } catch (XmlPullParserException e) {
            throw new XmlPullParserException("Replacement XML parsing failed "
                    + e.toString(), parser, e);
        } catch (Throwable e) {
            // Any other failure, including runtime exceptions from handleSettingsGroup, also
            // reaches callers as XmlPullParserException.
            throw new XmlPullParserException("Replacement failed "
                    + e.toString(), parser, e);
        } finally {
            parser.close();
        }
        return replacements;
    }
}
