/*
 * Builds the desktop's starting layout for one page view as an in-memory list of items, and can
 * write that list and the desktop preferences to storage or clear them. The handleKey override
 * turns widget and advanced-widget entries into add or remove calls. Those calls build items with
 * a grid location and pass them to addItem or removeItem, whose onAddItem and onRemoveItem hooks
 * edit the shared mCache list. applyCustomization writes the page setup to preferences, runs the
 * base customization, swaps each cached widget for one with a registered app widget id, and may
 * add a centred tip item. The later hooks load, then customize, the advanced widgets that carry
 * extra attributes.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class reads data from desktop customization xml file and stores it in a data structure
 * which contains widgets, shortcuts and folders.
 * That data can also be saved into the database or removed.
 */
public abstract class DesktopCustomization extends PageViewCustomization {

    /**
     * Log tag used when an advanced widget fails to load in postCustomization.
     */
    private static final String TAG = DesktopCustomization.class.getSimpleName();

    /**
     * Group tags this desktop accepts, checked by supportsGroup. handleKey here acts on only the
     * four widget tags and returns false for every other tag.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "activities", "remove-activities",
            "widgets", "remove-widgets",
            "advanced-widgets", "remove-advanced-widgets",
            "shortcuts", "remove-shortcuts", "internal-functions",
            "folders", "remove-folders"
    };


    /**
     * Set on every item created here, and used as the storage key when items are inserted or
     * cleared.
     */
    private final String mPageViewName;

    private final DesktopPreferenceManager mPreferences;

    /**
     * mRowSpan and mColSpan are the grid size read from resources. isWithinBounds rejects any
     * location whose bottom or right edge passes them.
     */
    private final int mRowSpan;

    private final int mColSpan;

    /**
     * Valid page indices run from 0 to mNumberOfPages - 1. The same value is written to
     * preferences as the page count.
     */
    private final int mNumberOfPages;

    private final int mHomePage;

    private final Storage mStorage;

    /**
     * When true, preCustomization deletes all existing app widgets, provided a widget manager
     * instance exists.
     */
    private boolean mRemoveOldWidgets = false;

    /**
     * Cache containing the items.
     */
    private final ArrayList<Item> mCache = new ArrayList<Item>(50);

    /**
     * The grid size comes from resources rather than from arguments, while the page count and home
     * page are taken as given.
     */
    public DesktopCustomization(Context context, PackageHandler packageHandler, FolderManager folderManager,
            Storage storage, ResourceManager resourceManager, int numberOfPages, int homePage,
            String pageViewName, DesktopPreferenceManager preferences, boolean removeOldWidgets) {
        super(context, packageHandler, folderManager);
        mStorage = storage;
        mPageViewName = pageViewName;
        mPreferences = preferences;
        mRowSpan = resourceManager.getInteger(R.integer.desktop_grid_rows);
        mColSpan = resourceManager.getInteger(R.integer.desktop_grid_columns);
        mNumberOfPages = numberOfPages;
        mHomePage = homePage;
        mRemoveOldWidgets = removeOldWidgets;
    }

    @Override
    public boolean applyCustomization() {
        // Preferences get the page count and home page before the base run. addTipItem later reads
        // the home page id back from them.
        updatePreferences();
        boolean ret = super.applyCustomization();

        // Runs after the base run so that every WidgetItem then in the cache gets a registered id.
        // Widgets whose registration fails are dropped from the cache.
        registerAppWidgets();

        // The tip goes in last, so its search for a free spot sees only the widgets that survived
        // registration.
        if (isTipItemEnabled()) {
            addTipItem();
        }

        return ret;
    }

    private boolean isTipItemEnabled() {
        return mContext.getResources().getBoolean(R.bool.enable_desktop_tip_item);
    }

    /**
     * Places one tip item on the home page. It first tries a column band centred on the grid, then
     * falls back to a search with no band. If neither search finds room, no tip is added.
     */
    private void addTipItem() {
        Grid grid = DesktopPresenter.createDesktopGrid(HomeApplication.getResourceManager(mContext));

        int gridCols = grid.getNumCols();
        int gridRows = grid.getNumRows();

        // The width is 4 on an even grid and 5 on an odd one, capped at the grid width. For
        // example, 6 columns give 4, 7 give 5 and 3 give 3.
        int spanX = Math.min(4 + gridCols % 2, gridCols); // Ensures odd/even width
        int spanY = Math.min(2, gridRows);

        final GridRect rect = new GridRect();
        // When the width is below the grid width, its parity matches the grid's, so the gap
        // divides evenly. For example, 6 columns and width 4 give col 1, which covers columns 1 to
        // 4 with one free column on each side.
        rect.col = (gridCols - spanX) / 2;
        rect.colSpan = spanX;
        rect.row = 0;
        // The band covers every row, so only the columns are limited.
        rect.rowSpan = gridRows;

        mPreferences.read();
        List<Item> items = getItems();
        int page = mPreferences.getHomePageId();
        int[] pages = DesktopModel.getPages(mPreferences);
        // The search is limited to the centred band first. A null result means no free spot of
        // spanX by spanY fits inside it.
        ItemLocation location =
                SearchUtil.getFirstVacantLocation(spanX, spanY, items, page, pages, rect, grid);
        if (location == null) {
            // Second try, without the band limit.
            location = SearchUtil.getFirstVacantLocation(spanX, spanY, items, page, pages, grid);
        }

        if (location != null) {
            Item tipItem = new TipItem(mPreferences.getDesktopEnterTipId());
            tipItem.setPageViewName(mPageViewName);
            tipItem.setLocation(location);
            addItem(tipItem);
        }
    }

    private void updatePreferences() {
        mPreferences.setNumberOfPages(mNumberOfPages);
        mPreferences.setLeftPageId(0);
        mPreferences.setHomePageId(mHomePage);
    }

    @Override
    public void preCustomization(int completedCustomizations) {
        super.preCustomization(completedCustomizations);

        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        // Deleting needs both the flag and a manager instance. Without a manager, nothing is
        // deleted even when the flag is set.
        if (homeAppWidgetManager != null && mRemoveOldWidgets) {
            homeAppWidgetManager.deleteAllWidgets();
        }
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Spans must be at least 1 and the far edges may touch the grid size. For example, with 4
        // rows, row 2 with rowSpan 2 ends at 4 and passes, while rowSpan 3 ends at 5 and fails.
        return location.grid.row >= 0 && location.grid.col >= 0 && location.grid.rowSpan >= 1 &&
                location.grid.colSpan >= 1 &&
                location.grid.row + location.grid.rowSpan <= mRowSpan &&
                location.grid.col + location.grid.colSpan <= mColSpan &&
                location.page >= 0 && location.page < mNumberOfPages;
    }

    @Override
    public String getPageViewName() {
        return mPageViewName;
    }

    @Override
    protected boolean supportsGroup(String tag) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, tag);
    }

    @Override
    protected boolean handleKey(String tag, HashMap<String, String> attrs) {
        // Layout numbers are parsed with 0 passed as the fallback, and the class name is qualified
        // with the package name.
        if ("widgets".equals(tag)) {
            String packageName = attrs.get("package-name");
            String className = attrs.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);
            int pane = StringUtil.parseInt(attrs.get("pane"), 0);
            int x = StringUtil.parseInt(attrs.get("x"), 0);
            int y = StringUtil.parseInt(attrs.get("y"), 0);
            int width = StringUtil.parseInt(attrs.get("width"), 0);
            int height = StringUtil.parseInt(attrs.get("height"), 0);

            // The widget becomes an item only if it is installed, and the entry counts as handled
            // even when it is not added.
            addAppWidget(packageName, className, pane, x, y, width, height);
            return true;
        } else if ("remove-widgets".equals(tag)) {
            String packageName = attrs.get("package-name");
            String className = attrs.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);

            removeAppWidget(packageName, className);
            return true;
        } else if ("advanced-widgets".equals(tag)) {
            String packageName = attrs.get("package-name");
            String className = attrs.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);
            int pane = 0;
            int x = 0;
            int y = 0;
            int width = 0;
            int height = 0;
            // Stays null unless an extra key appears. postCustomization and finalizeCustomization
            // skip widgets whose map is null.
            HashMap<String, String> customization = null;

            Iterator<Map.Entry<String, String>> iter = attrs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> pairs = iter.next();
                String key = pairs.getKey();
                String value = pairs.getValue();

                if ("package-name".equals(key) || "name".equals(key)) {
                    // already read these above
                } else if ("pane".equals(key)) {
                    pane = StringUtil.parseInt(value, 0);
                } else if ("x".equals(key)) {
                    x = StringUtil.parseInt(value, 0);
                } else if ("y".equals(key)) {
                    y = StringUtil.parseInt(value, 0);
                } else if ("width".equals(key)) {
                    width = StringUtil.parseInt(value, 0);
                } else if ("height".equals(key)) {
                    height = StringUtil.parseInt(value, 0);
                } else {
                    if (customization == null) {
                        customization = new HashMap<String, String>();
                    }
                    customization.put(key, value);
                }
            }

            // TextUtils.isEmpty also treats null as empty, so a missing name becomes the package
            // name plus .SemcWidget. For example, package a.b gives a.b.SemcWidget.
            if (TextUtils.isEmpty(className)) {
                className = packageName + ".SemcWidget";
            }

            addAdvWidget(packageName, className, pane, x, y, width, height, customization);

            return true;
        } else if ("remove-advanced-widgets".equals(tag)) {
            String packageName = attrs.get("package-name");
            String className = attrs.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);

            if (TextUtils.isEmpty(className)) {
                className = packageName + ".SemcWidget";
            }

            removeAdvWidget(packageName, className);
            return true;
        }
        return false;
    }

    @Override
    protected void store() {
        // Writes the whole cache under this page view name, then stores the preferences.
        mStorage.insertPageViewItems(mPageViewName, mCache);
        mPreferences.store(true);
    }

    @Override
    protected List<Item> getItems() {
        // Returns the live list, so any caller that changes it changes mCache.
        return mCache;
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Every item is accepted and appended, including duplicates.
        mCache.add(item);
        return true;
    }

    /**
     * The item is created with app widget id 0. registerAppWidgets later replaces it with an item
     * holding a registered id, or drops it.
     */
    protected boolean addAppWidget(String packageName, String className, int pane, int x, int y,
            int width, int height) {

        UserHandle user = mPackageHandler.getMainUser();
        UserComponentName component = new UserComponentName(packageName, className, user);
        boolean added = false;
        // The check is made for the main user only. When the widget is not installed, this returns
        // false and nothing is added.
        if (mPackageHandler.isWidgetInstalled(component)) {
            WidgetItem item = new WidgetItem(0, packageName, className, user);
            ItemLocation location = new ItemLocation(pane, x, y, width, height);
            item.setLocation(location);
            item.setPageViewName(getPageViewName());

            added = addItem(item);
        }
        return added;
    }

    protected boolean addAdvWidget(String packageName, String className, int pane, int x, int y,
            int width, int height, HashMap<String, String> customization) {
        // Adding needs both the advanced widget manager and the component's presence in the
        // handler's advanced widget list. Otherwise this returns false.
        HomeAdvWidgetManager mgr = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (mgr != null) {
            ComponentName component = new ComponentName(packageName, className);
            if (mPackageHandler.getAdvancedWidgets().contains(component)) {
                ItemLocation location = new ItemLocation(pane, -1, x, y, width, height);
                AdvWidgetItem item = new AdvWidgetItem(packageName, className,
                        mgr.generateId(), customization);
                item.setLocation(location);
                item.setPageViewName(getPageViewName());

                return addItem(item);
            }
        }
        return false;
    }

    /**
     * Uses a ListIterator so each widget can be replaced with set or dropped with remove while
     * mCache is being walked. Changing the list directly would break the iteration. Each
     * WidgetItem gets one synchronous registration call.
     */
    private void registerAppWidgets() {
        HomeAppWidgetManager mgr = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (mgr == null) {
            return;
        }

        ListIterator<Item> it = mCache.listIterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item instanceof WidgetItem) {
                final WidgetItem widget = (WidgetItem) item;

                int appWidgetId = mgr.registerAppWidgetIdSync(widget.getPackageName(),
                        widget.getClassName(), widget.getUser());
                // 0 means registration failed
                if (appWidgetId != 0) {
                    // A new item is built with the registered id, copying the location and page
                    // view name so the widget keeps its place.
                    WidgetItem createdWidget = new WidgetItem(appWidgetId,
                            widget.getPackageName(), widget.getClassName(), widget.getUser());
                    createdWidget.setLocation(widget.getLocation());
                    createdWidget.setPageViewName(widget.getPageViewName());
                    it.set(createdWidget);
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Removes matching widgets from the manager and then from the cache. Without a manager,
     * nothing is removed and the method returns false.
     */
    protected boolean removeAppWidget(String packageName, String className) {
        HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();

        boolean complete = false;

        if (widgetManager != null) {
            widgetManager.removeAppWidget(packageName, className);

            // The matches are collected into a separate list first, so removeItem can shrink
            // mCache without disturbing the loop over it.
            List<WidgetItem> widgets = findWidgets(mCache, packageName, className);
            for (WidgetItem widget : widgets) {
                removeItem(widget);
            }
            complete = true;
        }
        return complete;
    }

    /**
     * Always returns true, even when no cached advanced widget matched.
     */
    protected boolean removeAdvWidget(String packageName, String className) {
        List<AdvWidgetItem> widgets = findAdvWidgets(mCache, packageName,
                className);
        for (AdvWidgetItem widget : widgets) {
            removeItem(widget);
        }
        return true;
    }

    private List<WidgetItem> findWidgets(ArrayList<Item> items, String packageName,
            String className) {
        List<WidgetItem> widgets = new ArrayList<WidgetItem>();

        for (Item item : items) {
            if (item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem) item;

                // A match needs the same package name and the same class name.
                if (widget.getPackageName().equals(packageName)
                        && className.equals(widget.getClassName())) {
                    widgets.add(widget);
                }
            }
        }
        return widgets;
    }

    private List<AdvWidgetItem> findAdvWidgets(ArrayList<Item> items,
            String packageName, String className) {
        List<AdvWidgetItem> widgets = new ArrayList<AdvWidgetItem>();

        for (Item item : items) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widget = (AdvWidgetItem) item;

                // A null class name matches every advanced widget of the package. handleKey never
                // passes null here, because it replaces an empty or null name first.
                if (className == null) {
                    if (widget.getPackageName().equals(packageName)) {
                        widgets.add(widget);
                    }
                } else {
                    if (widget.getPackageName().equals(packageName)
                            && className.equals(widget.getClassName())) {
                        widgets.add(widget);
                    }
                }
            }
        }

        return widgets;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        // ArrayList.remove removes only the first equal element and returns whether one was found.
        return mCache.remove(item);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        removeOverlappingItems(mCache, item);
    }

    /**
     * Removes every cached item whose location overlaps the given item's location. Removal goes
     * through the iterator, not removeItem, so onRemoveItem is not called. Overlapping app widgets
     * are also removed from the manager by their id when a manager exists.
     */
    private void removeOverlappingItems(ArrayList<Item> items, Item item) {
        Iterator<Item> iterator = items.iterator();
        HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        while (iterator.hasNext()) {
            Item removeItem = iterator.next();
            if (removeItem.getLocation().overlaps(item.getLocation())) {
                if (removeItem instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) removeItem;
                    if (widgetManager != null) {
                        widgetManager.removeAppWidget(widget.getAppWidgetId());
                    }
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void postCustomization() {
        super.postCustomization();

        // Load items marked with customization
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (homeAdvWidgetManager != null) {
            for (Item item : mCache) {
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                    if (advWidgetItem.getCustomization() != null) {
                        String packageName = advWidgetItem.getPackageName();
                        String className = advWidgetItem.getClassName();
                        HomeAdvWidget widget = null;
                        try {
                            widget = homeAdvWidgetManager.loadWidgetSync(packageName, className, advWidgetItem.getId());
                        } catch (Exception e) {
                            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext, packageName, className, "Error loading advanced widget due to ", e);
                        }

                        if (widget == null) {
                            Log.w(TAG, "Failed loading advanced widget " + packageName + " / " + className);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void finalizeCustomization() {
        super.finalizeCustomization();

        // Ask advanced widget to customize
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (homeAdvWidgetManager != null) {
            for (Item item : mCache) {
                if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                    HashMap<String, String> customizationData = advWidgetItem.getCustomization();
                    if (customizationData != null) {
                        Bundle bundle = new Bundle();
                        for (Map.Entry<String, String> data : customizationData.entrySet()) {
                            bundle.putString(data.getKey(), data.getValue());
                        }

                        homeAdvWidgetManager.customizeAdvWidget(advWidgetItem, bundle);
                    }
                }
            }
        }
    }

    @Override
    public void clearData() {
        // Clears the stored items for this page view and all preferences. mCache itself is left
        // unchanged.
        mStorage.clear(mPageViewName);
        mPreferences.clearAll();
    }

}
