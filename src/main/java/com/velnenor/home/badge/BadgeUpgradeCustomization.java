/*
 * Reads badge entries from an upgrade XML document and saves them to badge storage. parse walks
 * the document with a pull parser and builds one BadgeData from each ActivityInfo element and a
 * String element after it, appending the result to mBadges. storeData then passes the whole list
 * to Storage in a single insertBadges call. storeData writes only what parse has already
 * collected, so it stores nothing useful unless parse runs first. Each badge is given this
 * process's user handle.
 */
package com.velnenor.home.badge;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.BadgeData;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeUpgradeCustomization extends UpgradeCustomizationBase {
    /**
     * Filled only by parse, in document order, and read by storeData; nothing shown here empties
     * it, so repeated parse calls append to earlier entries.
     */
    private final List<BadgeData> mBadges = new ArrayList<BadgeData>();
    private final Storage mStorage;

    public BadgeUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    @Override
    public String getName() {
        return "Badge upgrade customization";
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "badges.xml.gz";
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.badge_customization_id);
    }

    public void preCustomization() {

    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The document must open with a start tag; if it opens with text, for example, an
        // IllegalStateException carrying that text is thrown rather than false being returned.
        int event = parser.next();
        final String logTag = getName();
        // Item from the most recent ActivityInfo element. It is never reset after a badge is
        // built, so a second String element reuses the same item, and a String before any
        // ActivityInfo only logs a parse failure.
        Item item = null;
        if (event != XmlPullParser.START_TAG) {
            throw new IllegalStateException(parser.getText());
        }
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    if ("badges".equals(name)) {
                        // A version other than 1 on a wrapper element only logs a warning; parsing
                        // continues the same way for every version.
                        int version = StringUtil.parseInt(
                                    parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(logTag,  "Unknown badges version!");
                        }
                    } else if ("java.util.HashMap".equals(name)) {
                        int version = StringUtil.parseInt(
                                    parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(logTag,  "Unknown hashmap version!");
                        }
                    } else if ("com.sonyericsson.storage.externalfactories.EntryObject"
                            .equals(name)) {
                        int version = StringUtil.parseInt(
                                    parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(logTag,  "Unknown entry object version!");
                        }
                    } else if ("com.sonyericsson.storage.externalfactories.KeyObject"
                            .equals(name)) {
                        int version = StringUtil.parseInt(
                                    parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(logTag,  "Unknown key object version!");
                        }
                    } else if ("com.sonyericsson.storage.externalfactories.ValueObject"
                            .equals(name)) {
                        int version = StringUtil.parseInt(
                                    parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(logTag,  "Unknown value object version!");
                        }
                    } else if ("java.lang.String".equals(name)) {
                        // The badge text is taken from the string attribute; a missing attribute
                        // skips the entry with a warning instead of storing an empty badge.
                        String badge = parser.getAttributeValue(null, "string");
                        if (item != null && badge != null) {
                            // Package and activity come from the current item, while the user is
                            // always the calling process's handle, never a value read from the
                            // file.
                            BadgeData badgeData = new BadgeData(
                                    badge, item.getPackageName(),
                                    ((ActivityItem) item).getName(),
                                    Process.myUserHandle());
                            mBadges.add(badgeData);
                        } else {
                            Log.w(logTag,  "Parse failed");
                        }
                    } else if ("com.sonyericsson.home.data.ActivityInfo".equals(name)) {
                        // Replaces the current item, so the String elements that follow attach to
                        // this activity.
                        item = parseInfo(parser).item;
                    } else {
                        Log.w(logTag, "Unknown start tag " + name + " for " + getName());
                    }
                    break;
                }
                // End tags, text and other events are skipped without any check.
                default:
            }
            event = parser.next();
        }
        // Reaching the end of the document always yields true; malformed XML surfaces as an
        // exception from the parser instead.
        return true;
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public void clearData() {
    }

    @Override
    public void storeData() {
        mStorage.insertBadges(mBadges);
    }

    @Override
    public void finalizeCustomization() {
    }

}
