package com.velnenor.home.customization;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Module for customizations that take over data saved by an earlier version of the application.
 * The data is read from a gzipped XML file in the application's files directory.
 */
public abstract class UpgradeCustomizationBase implements Customization {
    protected final Context mContext;

    /**
     * Default constructor.
     * @param context A context reference.
     */
    public UpgradeCustomizationBase(Context context) {
        mContext = context;
    }

    /**
     * Gets the name of the upgrade file in the application's files directory.
     *
     * @param context A context reference.
     * @return the file name.
     */
    public abstract String getUpgradeFile(Context context);

    /**
     * Tells if the upgrade file may be missing. A missing optional file counts as success.
     *
     * @return true if the upgrade file is optional.
     */
    protected boolean isOptional() {
        return false;
    }

    /**
     * Parses the upgrade file.
     *
     * @param parser the parser, positioned at the start of the document.
     * @return true if parsing succeeded.
     */
    protected abstract boolean parse(XmlPullParser parser)
            throws XmlPullParserException, IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void preCustomization(int completedCustomizations) {
        // No implementation
    }

    /**
     * Opens, unzips and parses the upgrade file.
     */
    @Override
    public boolean applyCustomization() {
        boolean result = false;
        String tag = getName();
        InputStream in = null;
        try {
            in = mContext.openFileInput(getUpgradeFile(mContext));
            in = new GZIPInputStream(in);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            result = parse(parser);
        } catch (FileNotFoundException ex) {
            result = isOptional();
            if (!result) {
                Log.w(tag, "Missing upgrade file " + ex.toString());
            }
        } catch (IOException ex) {
            Log.w(tag, "Failed to read upgrade file " + ex.toString(), ex);
        } catch (XmlPullParserException ex) {
            Log.w(tag, "Upgrade XML parsing failed " + ex.toString(), ex);
        } catch (Throwable ex) {
            Log.w(tag, "Upgrade failed " + ex.toString(), ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.w(tag, "Failed to close upgrade file " + ex.toString());
                }
            }
        }
        return result;
    }

    /**
     * Parses the activity info element the parser is at, attributes "packageName" and
     * "className", and skips its content.
     *
     * @param parser the parser, positioned at the start tag of the info.
     * @return the parsed info; its item is null if a name is missing.
     */
    protected ParsedInfo parseInfo(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String packageName = parser.getAttributeValue(null, "packageName");
        String className = parser.getAttributeValue(null, "className");
        int depth = parser.getDepth();
        // The content is skipped up to the matching end tag, so that nested values are not read
        // as values of the enclosing element.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            // Skip
        }
        Item item = null;
        if (packageName != null && className != null) {
            item = new ActivityItem(packageName, className);
        }
        return new ParsedInfo(item);
    }

    /**
     * An item read from the upgrade file.
     */
    protected static class ParsedInfo {
        public final Item item;

        public ParsedInfo(Item item) {
            this.item = item;
        }
    }
}
