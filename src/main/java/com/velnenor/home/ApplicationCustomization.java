/*
 * Customization for the single application-wide setting that turns the STK USIM name display on or
 * off. The base class reads the default and custom global XML resources and hands each tag to
 * handleSetting, which parses the flag. storeData then writes the flag to the application
 * preferences and keeps the stored menu titles.
 */
package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.customization.CustomizationBase;
import com.velnenor.home.util.HomeUtils;
import com.xmarshmallow.home.R;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Data structure for application-wide data for customization, that is customization that controls the
 * whole application and is not limited to any particular fragment or activity.
 *
 */
public class ApplicationCustomization extends CustomizationBase {

    /**
     * Tags this customization accepts; supportsGroup checks incoming group tags against this list.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "stk-usim-name-display-enabled",
    };

    private boolean mIsStkUSIMNameDisplayEnabled = true; // true by default

    private final ApplicationPreferenceManager mPrefManager;

    /**
     * Constructor.
     */
    public ApplicationCustomization(final Context context) {
        super(context);

        mPrefManager = new ApplicationPreferenceManager(context);
    }

    /**
     * Returns the identifier of this customization.
     *
     * @param context a context.
     * @return the customization identifier.
     */
    public static int getCustomizationId(final Context context) {
        return context.getResources().getInteger(R.integer.application_customization_id);
    }

    @Override
    protected boolean handleSettingsGroup(final String groupTag,
            final String groupValue, final HashMap<String, String> settings) {
        // No groups are handled, so the settings inside any group are reported as unhandled.
        return false;
    }

    @Override
    protected boolean handleSetting(final String tag, final String value) {
        boolean wasHandled = false;
        if ("stk-usim-name-display-enabled".equals(tag)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; "TRUE" turns the
            // flag on, while "yes" or "1" turns it off.
            mIsStkUSIMNameDisplayEnabled = Boolean.parseBoolean(value);
            wasHandled = true;
        }
        return wasHandled;
    }

    @Override
    protected boolean supportsGroup(final String groupTag) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupTag);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_global);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_global);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public void storeData() {
        // Reading first loads the stored menu titles, so passing them back to setValues keeps them
        // while only the display flag is replaced.
        mPrefManager.read();
        mPrefManager.setValues(mIsStkUSIMNameDisplayEnabled, mPrefManager.getStkSetupMenuTitles());
        mPrefManager.store();
    }

    @Override
    public void clearData() {
        // no-op
    }
}
