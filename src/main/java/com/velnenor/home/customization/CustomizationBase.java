/*
 * Parses settings XML resources and passes each setting to hooks that subclasses override.
 * applyCustomization runs the subclass's default resource and then its custom-settings resource,
 * each through the same parsing loop. The loop walks a root settings element. A setting outside
 * any group goes straight to handleSetting; one inside a group is stored in the innermost open
 * group. When a group closes, it is handed whole to handleSettingsGroup with the type of the
 * innermost open groups element. The two deques track the nesting of open elements and are cleared
 * at the start of each parse. Subclasses supply the parsers, for instance through getXmlResource.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Module for handling customization of the desktop configuration.
 */
public abstract class CustomizationBase implements Customization {
    /**
     * Stack of the type attributes of the open groups elements, with the innermost at the head.
     * ArrayDeque rejects null, so a groups element without a type attribute makes push throw, and
     * the parse ends as a failure.
     */
    protected final ArrayDeque<String> mGroupTypes = new ArrayDeque<String>();
    /**
     * Stack of the open group elements. The head is the group that receives settings.
     */
    protected final ArrayDeque<SettingsGroup> mGroups = new ArrayDeque<SettingsGroup>();
    protected final Context mContext;

    /**
     * Default constructor.
     * @param context A context reference.
     */
    public CustomizationBase(Context context) {
        mContext = context;
    }

    /**
     * Applies the default and the custom settings resources.
     */
    @Override
    public boolean applyCustomization() {
        // Both resources are always parsed, because both calls run before the result is combined.
        // A failure in the default resource does not stop the custom one from being applied.
        boolean defaultOk = applyCustomization(getDefaultResource());
        boolean customOk = applyCustomization(getCustomSettingsResource());
        return defaultOk && customOk;
   }

    /**
     * May return null; applyCustomization treats a null parser as nothing to apply and counts it
     * as success.
     */
    protected abstract XmlPullParser getDefaultResource();

    protected abstract XmlPullParser getCustomSettingsResource();

    /**
     * Apply the customization from the xml resources.
     * @param parser
     *            The XML.
     * @return
     *            True or false for success.
     */
    protected boolean applyCustomization(XmlPullParser parser) {
        // Set to true only after the whole document has been read; every error path leaves it
        // false.
        boolean result = false;
        String tag = getName();

        if (parser == null) {
            result = true; // Ignore
        } else {
            try {
                // Removes groups left open by an earlier parse that stopped partway, so they
                // cannot capture settings from this resource.
                mGroups.clear();
                mGroupTypes.clear();
                // Only a parser that has not yet been advanced is accepted; any other state
                // returns false without reading.
                if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                    Log.e(tag, "Error: Wrong XML parser state");
                } else {
                    int xmlEventType = parser.next();
                    // Tolerates a parser that reports START_DOCUMENT again on its first next().
                    if (xmlEventType == XmlPullParser.START_DOCUMENT) {
                        xmlEventType = parser.next();
                    }

                    // The first element must be settings; any other root is logged and yields
                    // false.
                    if (xmlEventType == XmlPullParser.START_TAG
                            && parser.getName().equals("settings")) {
                        SettingsGroup currentGroup = null;
                        String currentGroupType = null;
                        while ((xmlEventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                            if (xmlEventType == XmlPullParser.START_TAG) {
                                String nodeName = parser.getName();
                                if ("setting".equals(nodeName)) {
                                    String key = parser.getAttributeValue(null, "key");
                                    // If the key is missing, nextText is not called and the parser
                                    // stays on the start tag. The require check below then throws,
                                    // which ends the parse as a failure.
                                    if (key != null) {
                                        // Reads the text content and moves the parser to the
                                        // matching end tag. A setting that has child elements
                                        // makes it throw.
                                        String value = parser.nextText();
                                        // Return values of the handlers are not read, so a setting
                                        // the subclass rejects does not affect the result.
                                        if (currentGroup != null) {
                                            currentGroup.putSetting(key, value);
                                        } else {
                                            handleSetting(key, value);
                                        }
                                    }
                                    parser.require(XmlPullParser.END_TAG, null, "setting");
                                } else if ("group".equals(nodeName)) {
                                    // The group takes the type of the innermost open groups
                                    // element, or null if there is none. Example: <groups
                                    // type="a"><group id="x"><setting
                                    // key="k">v</setting></group></groups> produces
                                    // handleSettingsGroup("a", "x", {k=v}).
                                    currentGroup = new SettingsGroup(currentGroupType,
                                            parser.getAttributeValue(null, "id"));
                                    // With nested groups, the inner group becomes current; the
                                    // outer group resumes when the inner one closes.
                                    mGroups.push(currentGroup);

                                } else if ("groups".equals(nodeName)) {
                                    currentGroupType = parser.getAttributeValue(null, "type");
                                    mGroupTypes.push(currentGroupType);
                                } else {
                                    // Only the unknown tag is skipped; its child elements are
                                    // still handled by this loop.
                                    Log.w(tag, "Ignoring unknown tag: " + nodeName);
                                }
                            } else if (xmlEventType == XmlPullParser.END_TAG) {
                                String nodeName = parser.getName();
                                if ("group".equals(nodeName)) {
                                    // A closing group with no open group throws, so the whole
                                    // parse fails.
                                    SettingsGroup group = mGroups.poll();
                                    if (group != null) {
                                        // Called only on the closing tag, so the handler receives
                                        // every setting of the group. Duplicate keys keep the last
                                        // value.
                                        handleSettingsGroup(group.type, group.id,
                                                group.settings);
                                        currentGroup = mGroups.peek();
                                    } else {
                                        throw new XmlPullParserException("Incorrect XML format");
                                    }
                                } else if ("groups".equals(nodeName)) {
                                    // An unmatched closing groups tag is not an error, because
                                    // poll on an empty deque returns null. The peek then restores
                                    // the outer type, or null.
                                    mGroupTypes.poll();
                                    currentGroupType = mGroupTypes.peek();
                                }
                            }
                        }
                        result = true;
                    } else {
                        Log.e(tag,
                                "Error: Missing expected <settings> tag in customization xml file");
                    }
                }

            } catch (IOException ex) {
                // Each catch logs and leaves result false. Handler calls made before the error
                // keep their effects.
                Log.w(tag, "Failed to read customization xml file " + ex.toString(), ex);
            } catch (XmlPullParserException ex) {
                Log.w(tag, "Customization XML parsing failed " + ex.toString(), ex);
            } catch (Throwable ex) {
                Log.w(tag, "Customization failed " + ex.toString(), ex);
            } finally {
                // Runs on every path, so a parser obtained from resources is always closed once
                // the parse ends.
                if (parser instanceof XmlResourceParser) {
                    ((XmlResourceParser) parser).close();
                }
            }
        }

        return result;
    }

    protected abstract boolean supportsGroup(String key);

    protected boolean handleKey(String key, HashMap<String, String> settings) {
        return false;
    }

    /**
     * The default ignores top-level settings.
     */
    protected boolean handleSetting(String key, String value) {
        return false;
    }

    /**
     * The default ignores groups. The map passed in is the group's own settings map.
     */
    protected boolean handleSettingsGroup(
            String type, String id, HashMap<String, String> settings) {
        return false;
    }

    /**
     * Get the customization name.
     *
     * @return
     *            Customization name.
     */
    @Override
    public String getName() {
        // Used as the log tag by this class and in the error message that CustomizationProcess
        // logs.
        return getClass().getSimpleName();
    }

    /**
     * Returns null when the resource id is not found. Because applyCustomization counts a null
     * parser as success, a missing file only produces a warning.
     */
    protected XmlPullParser getXmlResource(int resId) {
        XmlPullParser result = null;
        try {
            result = mContext.getResources().getXml(resId);
        } catch (Resources.NotFoundException notFound) {
            Log.w(this.getName(), "Failed to find customization xml file", notFound);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preCustomization(int completedCustomizations) {
        // No implementation
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postCustomization() {
        // No implementation
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalizeCustomization() {
        // No implementation
    }

    /**
     * One open group element. Its type and id are fixed when the start tag is read, and its
     * settings accumulate until the end tag.
     */
    private static class SettingsGroup {
        public final HashMap<String, String> settings = new HashMap<String, String>();
        public final String type;
        public final String id;

        public SettingsGroup(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public void putSetting (String key, String value) {
            settings.put(key, value);
        }
    }

}
