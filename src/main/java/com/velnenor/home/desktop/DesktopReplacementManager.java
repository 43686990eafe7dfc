package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A desktop specific implementation of {@link com.velnenor.home.replacements.ReplacementManager}.
 */
public class DesktopReplacementManager extends ReplacementManager {

    /** Reference to context in which replacement manager is running. */
    private final Context mContext;
    /** Reference to the model for the desktop data. */
    private final DesktopModel mModel;
    /** Reference to the HomeAppWidgetManager. */
    private final HomeAppWidgetManager mAppWidgetManager;
    /** Reference to the HomeAdvWidgetManager. */
    private final HomeAdvWidgetManager mAdvWidgetManager;
    /** Reference to the PackageHandler. */
    private final PackageHandler mPackageHandler;

    /**
     * Constructor
     * @param context The context in which we are running.
     * @param packageHandler The {@link com.velnenor.home.model.PackageHandler}.
     * @param parser The replacements xml parser.
     * @param appWidgetManager The home app widget manager
     * @param advWidgetManager The home advanced widget manager
     * @param model The desktop model to update
     */
    public DesktopReplacementManager(final Context context, final PackageHandler packageHandler,
            final DesktopReplacementsXmlParser parser, final HomeAppWidgetManager appWidgetManager,
            final HomeAdvWidgetManager advWidgetManager, final DesktopModel model) {
        super(parser);
        mContext = context;
        mPackageHandler = packageHandler;
        mAppWidgetManager = appWidgetManager;
        mAdvWidgetManager = advWidgetManager;
        mModel = model;
    }

    /**
     * Returns the first item whose class name and package both match. Returns null if either
     * argument is null or nothing matches.
     */
    private static Item findItem(final String packageName, final String name, final Set<Item> items) {
        Item item = null;
        if (packageName != null && name != null) {
            for (Item i : items) {
                final String n = getClassNameFromItem(i);
                final String p = i.getPackageName();
                if (n != null && p != null && n.equals(name) && p.equals(packageName)) {
                    item = i;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Only ad widget, app widget and activity items have a class name here; other item types give
     * null.
     */
    private static String getClassNameFromItem(final Item item) {
        String name = null;
        if (isAdvWidget(item)) {
            name = ((AdvWidgetItem) item).getClassName();
        } else if (isAppWidget(item)) {
            name = ((WidgetItem) item).getClassName();
        } else if (isActivityItem(item)) {
            name = ((ActivityItem) item).getName();
        }
        return name;
    }

    private static boolean isActivityItem(final Item item) {
        return item instanceof ActivityItem;
    }

    private static boolean isAdvWidget(final Item item) {
        return item instanceof AdvWidgetItem;
    }

    private static boolean isAppWidget(final Item item) {
        return item instanceof WidgetItem;
    }

    /**
     * @param item The item to test
     * @return True if the item is able to be replaced.
     */
    public static boolean isItemReplaceable(final Item item) {
        return isAppWidget(item) ||
                isAdvWidget(item) ||
                isActivityItem(item);
    }

    /**
     * Returns null if the widget is not installed or no app widget id could be registered.
     */
    private WidgetItem registerAppWidget(final String packageName, final String className,
            final UserHandle user) {
        final UserComponentName componentName = new UserComponentName(packageName, className, user);
        final boolean isInstalled = mPackageHandler.isWidgetInstalled(componentName);
        WidgetItem item = null;
        if (isInstalled) {
            final int appWidgetId =
                    mAppWidgetManager.registerAppWidgetIdSync(packageName, className, user);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                item = new WidgetItem(appWidgetId, packageName, className, user);
            }
        }
        return item;
    }

    /**
     * Returns true if the widget can stay where it is, possibly shrunk, or was moved to a vacant
     * spot. Accepted widgets in newItems count as occupied.
     */
    private boolean validateLocation(final WidgetItem appWidget, final List<Item> newItems) {
        boolean valid = false;

        // Validate the size of the app widget and change if necessary.
        final int appWidgetId = appWidget.getAppWidgetId();
        int minWidth;
        int minHeight;
        try {
            int[] minSize =
                    WidgetSizeCalculator.getMinimumSpan(mAppWidgetManager, appWidgetId);
            minWidth = minSize[0];
            minHeight = minSize[1];
        } catch (IllegalArgumentException e) {
            // A widget whose minimum span cannot be determined is rejected.
            return valid;
        }
        final ItemLocation location = appWidget.getLocation();
        final int resizeMode = mAppWidgetManager.getResizeMode(appWidgetId);
        int width = minWidth;
        int height = minHeight;
        // Resizable axes keep the current span if it is larger than the minimum; fixed axes use
        // the minimum. Example: minimum 2x1, span 3x3, RESIZE_HORIZONTAL gives 3x1.
        switch (resizeMode) {
        case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
            width = Math.max(width, location.grid.colSpan);
            height = minHeight;
            break;
        case AppWidgetProviderInfo.RESIZE_VERTICAL:
            width = minWidth;
            height = Math.max(height, location.grid.rowSpan);
            break;
        case AppWidgetProviderInfo.RESIZE_BOTH:
            width = Math.max(width, location.grid.colSpan);
            height = Math.max(height, location.grid.rowSpan);
            break;
        default:
            // Not resizable; use the minimum size.
            width = minWidth;
            height = minHeight;
            break;
        }

        // The 3x1 example fits inside 3x3, so only rowSpan shrinks to 1 and the position is kept.
        if (width == location.grid.colSpan && height == location.grid.rowSpan) {
            // App widget's size is unchanged, it can stay where it is.
            valid = true;
        } else if (width <= location.grid.colSpan && height <= location.grid.rowSpan) {
            // App widget can still fit in the area, no need for a new location.
            location.grid.colSpan = width;
            location.grid.rowSpan = height;
            valid = true;
        } else {
            // The app widget is now too big for where it is currently located,
            // need to find a new, vacant spot for it.
            ItemLocation targetLocation = ItemLocation.copy(location);
            targetLocation.grid.colSpan = width;
            targetLocation.grid.rowSpan = height;
            // Occupied cells are the model items plus accepted new items. The widget itself is
            // left out so it cannot collide with its own old spot.
            List<Item> items = new ArrayList<Item>(mModel.getItems());
            items.addAll(newItems);
            items.remove(appWidget);
            // The same position with the new size is tried first; only if that collides is the
            // first vacant location searched, starting at the current page.
            if (!Model.isVacant(targetLocation, items)) {
                final int[] pages = mModel.getPages();
                // Without a page list no spot can be searched, and the widget is rejected.
                if (pages != null) {
                    Grid grid = DesktopPresenter.createDesktopGrid(
                            HomeApplication.getResourceManager(mContext));
                    targetLocation = SearchUtil.getFirstVacantLocation(
                            width, height, items, location.page, pages, grid);
                } else {
                    targetLocation = null;
                }
            }
            if (targetLocation != null) {
                // Update the widget with the resized location.
                appWidget.setLocation(targetLocation);
                valid = true;
            }
        }

        return valid;

    }

    /**
     * For each original item, walks the replacement chain until a usable replacement is found.
     * itemCount limits the steps, so a cyclic chain still ends.
     */
    @Override
    protected List<Item> getNewItemsFromReplacementMap(
            final Map<Item, Item> replacementMap) {

        List<Item> newItems = new ArrayList<Item>();
        final Set<Item> origItems = replacementMap.keySet();
        int itemCount = origItems.size();

        for (Item origItem : origItems) {
            // Copied before the walk, so the replacement always takes the location of the item
            // that started the chain.
            ItemLocation origItemLocation = ItemLocation.copy(origItem.getLocation());
            Item replacement = null;

            for (int i = 0; origItem != null && replacement == null && i < itemCount; i++) {
                replacement = replacementMap.get(origItem);

                String className = null;
                String packageName = null;

                // App widget replacements become real widgets only after an id is registered for
                // the chosen user.
                if (isAppWidget(replacement)) {
                    UserHandle user;
                    if (isAdvWidget(origItem)) {
                        // For advanced widgets, the replacement widget is always located in
                        // the main user space.
                        user = mPackageHandler.getMainUser();
                    } else {
                        user = origItem.getUser();
                    }

                    packageName = replacement.getPackageName();
                    className = getClassNameFromItem(replacement);
                    if (packageName != null && className != null && user != null) {
                        replacement = registerAppWidget(packageName, className, user);
                    } else {
                        replacement = null;
                    }
                } else if (isActivityItem(replacement)) {
                    final UserHandle user = origItem.getUser();
                    packageName = replacement.getPackageName();
                    className = getClassNameFromItem(replacement);
                    final ActivityItem activityItem =
                            new ActivityItem(packageName, className, user);
                    if (mPackageHandler.isActivityInstalled(activityItem)) {
                        replacement = activityItem;
                    } else {
                        replacement = null;
                    }
                }

                // Any other replacement type comes from the map unchanged and is added as is.
                if (replacement != null && origItemLocation != null) {
                    // We set the page view name and location on the replacement
                    // and add it to the new items list.
                    replacement.setPageViewName(mModel.getPageViewName());
                    replacement.setLocation(origItemLocation);
                    newItems.add(replacement);
                } else {
                    // No usable replacement; follow the chain in case the replacement
                    // is itself replaced by another rule.
                    origItem = findItem(packageName, className, origItems);
                }
            }
        }

        return newItems;
    }

    /**
     * Releases the widget ids held by ad widgets and app widgets; other items are ignored.
     */
    public void unregisterItems(final List<Item> items) {
        for (Item item : items) {
            if (isAdvWidget(item)) {
                mAdvWidgetManager.removeWidget(((AdvWidgetItem) item).getId());
            } else if (isAppWidget(item)) {
                mAppWidgetManager.removeAppWidget(((WidgetItem) item).getAppWidgetId());
            }
        }
    }

    @Override
    protected List<Item> validateItems(final List<Item> items) {
        List<Item> newItems = new ArrayList<Item>();
        for (Item item : items) {
            if (isAppWidget(item)) {
                WidgetItem widget = (WidgetItem) item;
                if (validateLocation(widget, newItems)) {
                    newItems.add(widget);
                } else {
                    // The replacement widget did not fit in its previous location,
                    // or we could not find a new spot.
                    // Remove the replacement.
                    mAppWidgetManager.removeAppWidget(widget.getAppWidgetId());
                }
            } else {
                newItems.add(item);
            }
        }
        return newItems;
    }
}
