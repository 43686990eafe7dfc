/*
 * Gives the shared desktop customization what is particular to the automatic desktop: a page count
 * and home page read from the same integer resources as the manual desktop, the page view name
 * "desktop_automatic", a preference manager of its own, and its own XML resources for default and
 * custom settings.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customization implementation for the automatic desktop
 */
public class AutomaticDesktopCustomization extends DesktopCustomization {

    /**
     * The AutomaticDesktopPreferenceManager passed here keeps its pages under its own preferences
     * key, apart from the manual desktop's store.
     */
    public AutomaticDesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager,
            boolean isFirstMode) {
        // Page count and default home page come from the same resources as for the manual
        // desktop. "desktop_automatic" is the page view name used by this customization.
        super(context, packageHandler, folderManager, storage, resourceManager,
                resourceManager.getInteger(R.integer.desktop_number_of_pages),
                resourceManager.getInteger(R.integer.desktop_default_home_page),
                "desktop_automatic",
                new AutomaticDesktopPreferenceManager(context),
                isFirstMode
        );
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_desktop_automatic);
    }

    /**
     * The identifier is read from the integer resource on every call; nothing is cached.
     */
    @Override
    public int getCustomizationIdentifier() {
        Resources res = mContext.getResources();
        return res.getInteger(R.integer.desktop_automatic_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_desktop_automatic);
    }
}
