/*
 * Creates, once, the full list of Customization objects the application uses, and hands that same
 * list to every caller. The constructor builds the manual and automatic desktop, app tray, fixed
 * and dynamic stage, search suggestion and application customizations in that order, from the
 * shared context, package handler, folder manager, storage, resource manager and user settings.
 * getCustomizations builds nothing new; it returns the list filled at construction.
 */
package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayCustomization;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.desktop.AutomaticDesktopCustomization;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchSuggestionsCustomization;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageDynamicCustomization;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A CustomizationFactory which creates all Customization implementations used by the application.
 */
public class ApplicationCustomizationFactory implements CustomizationFactory {

    private final List<Customization> mCustomizations;

    /**
     * Creates a new ApplicationCustomizationFactory.
     *
     * @param context the Context.
     * @param packageHandler the PackageHandler to use.
     * @param folderManager the FolderManager to use.
     * @param storage the Storage to use.
     * @param resourceManager the ResourceManager to use.
     * @param userSettings the user preferences
     */
    public ApplicationCustomizationFactory(final Context context,
            final PackageHandler packageHandler, final FolderManager folderManager,
            final Storage storage, final ResourceManager resourceManager,
            final UserSettings userSettings) {

        // The initial capacity of 7 matches the seven customizations added below, so the list
        // never grows.
        mCustomizations = new ArrayList<Customization>(7);
        // The manual and automatic desktop customizations take the same arguments except the final
        // flag, which is true here and false for the automatic one.
        mCustomizations.add(new ManualDesktopCustomization(
                context, packageHandler, folderManager, storage, resourceManager, true));
        mCustomizations.add(new AutomaticDesktopCustomization(
                context, packageHandler, folderManager, storage, resourceManager, false));
        mCustomizations.add(new AppTrayCustomization(
                context, packageHandler, folderManager, storage, resourceManager));
        mCustomizations.add(new StageFixedCustomization(
                context, packageHandler, folderManager, storage, resourceManager));
        mCustomizations.add(new StageDynamicCustomization(
                context, packageHandler, folderManager, storage, resourceManager));
        // Search suggestions take the user settings and need no folder manager or resource
        // manager.
        mCustomizations.add(new SearchSuggestionsCustomization(
                context, packageHandler, storage, userSettings));
        // The application customization needs only the context, because it reads its own XML
        // resources and preferences.
        mCustomizations.add(new ApplicationCustomization(context));
    }

    @Override
    public List<Customization> getCustomizations() {
        // Returns the list itself rather than a copy, so a change a caller makes to it also
        // changes what later callers receive.
        return mCustomizations;
    }
}
