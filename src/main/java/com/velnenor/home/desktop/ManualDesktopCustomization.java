/*
 * Builds a desktop customization whose page count and default home page come from integer
 * resources, under the name "desktop", with a ManualDesktopPreferenceManager. The superclass reads
 * the custom-settings and default-settings XML resources supplied here, and takes its identifier
 * from an integer resource.
 */
package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.xmarshmallow.home.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Manual customization implementation for the desktop
 */
public class ManualDesktopCustomization extends DesktopCustomization {

    public ManualDesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager,
            boolean isFirstMode) {
        super(context, packageHandler, folderManager, storage, resourceManager,
                resourceManager.getInteger(R.integer.desktop_number_of_pages),
                resourceManager.getInteger(R.integer.desktop_default_home_page),
                "desktop",
                new ManualDesktopPreferenceManager(context),
                isFirstMode
        );
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        // Custom settings and defaults come from two separate XML files; this one supplies the
        // custom settings.
        return getXmlResource(R.xml.custom_settings_desktop);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.desktop_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_desktop);
    }
}
