/*
 * Builds the top-level widget menu. load() posts a worker task that gathers widgets from two
 * sources: packages that share this app's UID and match the advanced-widget prefixes, and each
 * user profile's installed home-screen app widget providers. CuiWidgetLoadHelper may fold some of
 * them into category groups. Groups and loose widgets are then sorted together by locale-collated
 * label and turned into grid items. onFinish puts the optional apps entry and the shortcuts entry
 * first, appends the widgets, queues bitmap loading for everything, and marks the model loaded.
 * onDestroy closes the bitmap loader.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPreferences;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;
import com.xmarshmallow.home.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget model which stores all the widgets.
 */
public class CuiGridWidgetFirstLevelModel extends CuiGridModel {

    private final PackageManager mPackageManager;

    private final float mTextSize;

    /**
     * Orders labels with null labels last, and two nulls compare equal. For example, ("Clock",
     * null) returns -1, so "Clock" comes first.
     */
    private final Comparator<String> mLabelComparator = new Comparator<String>() {

        // Collator.getInstance() uses the default locale, so labels sort by that locale's rules
        // rather than by raw character codes.
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(String stringA, String stringB) {
            int result = 0;
            if (stringA != null && stringB != null) {
                result = mCollator.compare(stringA, stringB);
            } else if (stringA != null && stringB == null) {
                result = -1;
            } else if (stringA == null && stringB != null) {
                result = 1;
            }
            return result;
        }
    };

    /**
     * Compares widgets by label using mLabelComparator, and null widgets sort after non-null ones.
     */
    private final Comparator<CuiGridWidgetBaseItem> mWidgetComparator =
            new Comparator<CuiGridWidgetBaseItem>() {

                @Override
                public int compare(CuiGridWidgetBaseItem widgetA, CuiGridWidgetBaseItem widgetB) {
                    int result = 0;
                    if (widgetA != null && widgetB != null) {
                        result = mLabelComparator.compare(widgetA.getLabel(), widgetB.getLabel());
                    } else if (widgetA != null && widgetB == null) {
                        result = -1;
                    } else if (widgetA == null && widgetB != null) {
                        result = 1;
                    }
                    return result;
                }
            };

    private final DesktopPreferences mDesktopPreferences;

    /** Calculates the spans of the widgets. */
    private final WidgetSizeCalculator mWidgetSizeCalculator;

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    private final UserManager mUserManager;

    /**
     * The current process's user. It is passed to every preview load, whatever profile the widget
     * came from.
     */
    private final UserHandle mMainUser;

    /**
     * @param context Application context
     * @param preferences DesktopPreferences
     */
    public CuiGridWidgetFirstLevelModel(Context context, DesktopPreferences preferences) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));

        mPackageManager = context.getPackageManager();
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mWidgetSizeCalculator =
                new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));
        mMainUser = Process.myUserHandle();
        mDesktopPreferences = preferences;

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem data) {
                CuiGridResource r = data.getResource();
                Bitmap iconBitmap;
                // Both leaf and group items pass this check, because CuiGridWidgetBaseItem extends
                // WidgetItem. The "more" items carry a null item, so they fall through and use the
                // icon prepared in createMoreItem.
                if (data.getItem() instanceof WidgetItem) {
                    // The preview takes 94% of the cell width and half of its height. For a
                    // 200x240 cell this gives (int)(188.0) = 188 by 120.
                    int bitmapWidth = (int) (mGrid.getCellWidth() * 0.94f);
                    int bitmapHeight = (int) (mGrid.getCellHeight() * 0.5f);
                    iconBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext,
                        mPackageManager, bitmapWidth, bitmapHeight,
                        (CuiGridWidgetBaseItem) data.getItem(), mMainUser);
                } else {
                    iconBitmap = r.getIconBitmap();
                }

                // A label bitmap is rendered here for every item, including the "more" items that
                // already got one in createMoreItem.
                Bitmap labelBitmap = createBitmapFromLabel(data.getResource().getLabel(),
                        mTextSize, 1);

                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }

        };
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_WIDGETS;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            // Widgets with a null label are dropped. Leaves keep the spans computed for them, and
            // groups stay 1x1. Icon and label bitmaps are left null for the async loader to fill.
            private void addGridItems(ArrayList<CuiGridWidgetBaseItem> widgets) {
                for (CuiGridWidgetBaseItem widgetData : widgets) {
                    final String label = widgetData.getLabel();
                    if (label != null) {
                        int spanX = 1;
                        int spanY = 1;
                        CuiGridItem.CuiGridItemType itemType;
                        if (widgetData instanceof CuiGridWidgetLeafItem) {
                            itemType = CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF;

                            CuiGridWidgetLeafItem leafData = (CuiGridWidgetLeafItem) widgetData;

                            spanX = leafData.getSpanX();
                            spanY = leafData.getSpanY();
                        } else {
                            itemType = CuiGridItem.CuiGridItemType.ITEM_WIDGETS_GROUP;
                        }
                        CuiGridLabelAndIconResource resource =
                                new CuiGridLabelAndIconResource(null, label, null, null);
                        // The CuiGridItem constructor takes spanY before spanX.
                        CuiGridItem item = new CuiGridItem(itemType, resource, widgetData,
                                spanY, spanX);
                        gridItems.add(item);
                    }
                }
            }

            // Builds a 1x1 entry with a null item, whose label and icon bitmaps are made eagerly
            // from resources.
            private CuiGridItem createMoreItem(CuiGridItem.CuiGridItemType type, int resId) {
                Resources res = mContext.getResources();
                String label = res.getString(resId);
                Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 2);
                Bitmap iconBitmap = BitmapFactory.decodeResource(res, R.drawable.cui_menu_more);

                CuiGridLabelAndIconResource resource =
                        new CuiGridLabelAndIconResource(labelBitmap, label, iconBitmap, null);
                return new CuiGridItem(type, resource, null, 1, 1);
            }

            private void getAdvWidgets(CuiWidgetLoadHelper widgetHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgets,
                    Map<String, CuiGridWidgetGroupItem> groups) {
                // getPackagesForUid lists the packages that share this app's UID, and it returns
                // null when there are none. Only names with one of the two prefixes are passed to
                // setupAdvWidget.
                int uid = mContext.getApplicationInfo().uid;
                String[] packageNames = mPackageManager.getPackagesForUid(uid);
                if (packageNames != null) {
                    for (String pkg : packageNames) {
                        if (pkg.startsWith("com.sonyericsson.advancedwidget.") ||
                                pkg.startsWith("com.velnenor.advancedwidget.")) {
                            widgetHelper.setupAdvWidget(widgets, groups, pkg);
                        }
                    }
                }
            }

            // Walks every user profile's installed providers and keeps only home-screen ones. For
            // packages with the listed prefixes, it tries to place the widget in a group from its
            // receiver meta-data. A missing receiver is logged and the widget is treated as
            // uncategorized. Each uncategorized provider becomes a leaf of widget type 1 that
            // carries its profile and loaded label.
            private void getAppWidgets(CuiWidgetLoadHelper widgetHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgets,
                    Map<String, CuiGridWidgetGroupItem> groups) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                for (UserHandle user : mUserManager.getUserProfiles()) {
                    List<AppWidgetProviderInfo> appWidgets =
                            appWidgetManager.getInstalledProvidersForProfile(user);
                    for (AppWidgetProviderInfo appWidget : appWidgets) {
                        if (!HomeAppWidgetManager.isHomeScreenCategory(appWidget)) {
                            continue;
                        }
                        boolean categorized = false;
                        ComponentName componentName = appWidget.provider;
                        if (componentName.getPackageName().startsWith(
                                "com.sonyericsson.") ||
                                componentName.getPackageName().startsWith("com.velnenor.")) {
                            try {
                                ActivityInfo activityInfo = mPackageManager.getReceiverInfo(
                                        componentName, PackageManager.GET_META_DATA);
                                categorized =
                                        widgetHelper.categorizeWidget(activityInfo, groups, user);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("CuiWidgetFirstLevel", "NameNotFoundException "
                                        + e.getMessage());
                            }
                        }
                        if (!categorized) {
                            String label = appWidget.loadLabel(mPackageManager);
                            CuiGridWidgetLeafItem widget = new CuiGridWidgetLeafItem(
                                    componentName.getClassName(), componentName.getPackageName(),
                                    appWidget, 1, user, label);
                            int[] spans = mWidgetSizeCalculator.getResizedWidgetSpanXY(mContext,
                                    appWidget);
                            // A widget whose spans cannot be calculated is left out of the menu
                            // entirely.
                            if (spans != null) {
                                widget.setSpanX(spans[0]);
                                widget.setSpanY(spans[1]);
                                widgets.add(widget);
                            }
                        }
                    }
                }
            }

            @Override
            public void onExecute() {
                CuiWidgetLoadHelper widgetHelper = new CuiWidgetLoadHelper(mContext,
                        mPackageManager, mWidgetSizeCalculator);
                ArrayList<CuiGridWidgetBaseItem> widgets = new ArrayList<CuiGridWidgetBaseItem>();
                Map<String, CuiGridWidgetGroupItem> groups =
                        new HashMap<String, CuiGridWidgetGroupItem>();

                getAdvWidgets(widgetHelper, widgets, groups);
                getAppWidgets(widgetHelper, widgets, groups);
                // Groups are added only after both sources have filled the map, so every widget
                // that belongs to a category is already in its group.
                for (CuiGridWidgetGroupItem groupWidget : new ArrayList<CuiGridWidgetGroupItem>(
                        groups.values())) {
                    widgets.add(groupWidget);
                }

                // The sort mixes groups and loose widgets by label. Any null labels end up last,
                // and addGridItems then skips them.
                Collections.sort(widgets, mWidgetComparator);

                addGridItems(widgets);

                // The helper is only needed during collection and is released before the task
                // ends.
                widgetHelper.onDestroy();
            }

            @Override
            public void onFinish() {
                // Fixes the final order: the apps entry first when preferences allow it, then
                // shortcuts, then the sorted widgets.
                if (mDesktopPreferences.allowUserToAddAppsToDesktop()) {
                    mGridItems.add(createMoreItem(
                            CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_APP_GROUP,
                            R.string.home_cui_menu_apps_txt));
                }
                mGridItems.add(createMoreItem(
                        CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_SHORTCUT_GROUP,
                        R.string.home_cui_menu_shortcuts_txt));

                // Add the widgets
                mGridItems.addAll(gridItems);

                // Load the bitmaps
                for (CuiGridItem item : mGridItems) {
                    // The queued items include the "more" entries, whose icon the loader takes
                    // from their resource because their item is null.
                    mAsyncBitmapLoader.load(item, CuiGridWidgetFirstLevelModel.this);
                }

                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the loader only after the base teardown.
        mAsyncBitmapLoader.close();
    }
}
