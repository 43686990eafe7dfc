/*
 * Once all models report loaded, checks each automatic desktop model for a "search" internal
 * function item in either its stage model or the desktop itself. If neither has one, the absence
 * is logged and reported as an exception. A new search item is then added to the stage when it has
 * room, otherwise to the first vacant 1x1 cell on the desktop's home page.
 */
package com.velnenor.home.model;

import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.AutomaticDesktopModel;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.List;

public class EnsureSearchIconExists {

    private static final String TAG = EnsureSearchIconExists.class.getSimpleName();

    private static void addSearchIconIfMissing(HomeApplication homeApplication, DesktopModel model) {
        Item searchFunction = new InternalFunctionItem("search", homeApplication);
        searchFunction.setLocation(new ItemLocation(0, 0));

        // The stage model is found by the desktop's stage page view name, and the cast assumes
        // that model is a StageModel.
        final StageModel featuresModel = (StageModel)homeApplication.getModel(model.getStagePageViewName());
        boolean missingSearchIcon = !containsSearchItem(featuresModel.getItems())
                && !containsSearchItem(model.getItems());
        if (missingSearchIcon) {
            trackMissingSearchIconError();
            if (featuresModel.isFull()) {
                // The page view name is set to match the target model before the item is added
                // there.
                searchFunction.setPageViewName(model.getPageViewName());
                model.addItemAtFirstVacantLocation(searchFunction, 1, 1, model.getHomePageId());
            } else {
                searchFunction.setPageViewName(featuresModel.getPageViewName());
                featuresModel.addItemInNextAvailablePosition(searchFunction);
            }
        }
    }

    /**
     * Stops at the first InternalFunctionItem whose type is "search" and returns false for an
     * empty list.
     */
    private static boolean containsSearchItem(List<Item> items) {
        boolean found = false;
        for (Item item : items) {
            if (item instanceof InternalFunctionItem) {
                found = "search".equals(((InternalFunctionItem)item)
                        .getType());
                if (found) {
                    break;
                }
            }
        }
        return found;
    }

    public static void ensureExistOnceModelsAreLoaded(final HomeApplication homeApplication) {
        final List<Model> models = homeApplication.getModels();
        // The check runs only in the callback, after waitForModelsToBeLoaded; only
        // AutomaticDesktopModel instances are handled.
        Model.waitForModelsToBeLoaded(models, new Runnable() {
            @Override
            public void run() {
                for (Model model : models) {
                    if (model instanceof AutomaticDesktopModel) {
                        addSearchIconIfMissing(homeApplication, (DesktopModel)model);
                    }
                }
            }
        });
    }

    private static void trackMissingSearchIconError() {
        Log.e(TAG, "Search item missing!");
        // The exception is created but never thrown; it is only passed to tracking, so the missing
        // icon is recorded without interrupting the flow.
        IllegalStateException e = new IllegalStateException("Search item missing!");
        TrackingUtil.trackException(e);
    }
}
