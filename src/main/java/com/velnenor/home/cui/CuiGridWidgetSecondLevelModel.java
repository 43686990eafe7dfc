/*
 * Builds the widget grid for a single category group. load() posts a worker task that turns each
 * provider recorded in the group into a leaf item through CuiWidgetLoadHelper.loadWidget.
 * Providers that fail to load are dropped, and the rest are sorted by their order value. Each leaf
 * with a label becomes a grid item carrying its spans and a prebuilt label bitmap. onFinish
 * appends them, queues preview loading for each one, and marks the model loaded. onDestroy closes
 * the loader.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Widget model which stores the widgets in a category
 */
public class CuiGridWidgetSecondLevelModel extends CuiGridModel {

    private final CuiGridWidgetGroupItem mGroupItem;

    private final PackageManager mPackageManager;

    private final UserHandle mMainUser;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    private final float mTextSize;

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Sorts ascending by getOrder(), with null items last. Leaves start at order 50, so a leaf set
     * to 10 gives 10 - 50 = -40 and is placed before a default one.
     */
    private static final Comparator<CuiGridWidgetLeafItem> sWidgetOrderComparator =
            new Comparator<CuiGridWidgetLeafItem>() {

                @Override
                public int compare(CuiGridWidgetLeafItem widgetA, CuiGridWidgetLeafItem widgetB) {
                    int result = 0;
                    if (widgetA != null && widgetB != null) {
                        result = widgetA.getOrder() - widgetB.getOrder();
                    } else if (widgetA != null && widgetB == null) {
                        result = -1;
                    } else if (widgetA == null && widgetB != null) {
                        result = 1;
                    }
                    return result;
                }
            };

    /**
     * Constructor for CuiGridWidgetSecondLevelModel.
     *
     * @param context Application context
     * @param groupItem the widget group item
     */
    public CuiGridWidgetSecondLevelModel(Context context, CuiGridWidgetGroupItem groupItem) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));

        // The group is kept as given. load() reads its provider list, and the two accessors below
        // read from it.
        mGroupItem = groupItem;
        mPackageManager = context.getPackageManager();
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mWidgetSizeCalculator =
                new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));
        mMainUser = Process.myUserHandle();

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem data) {
                // Uses the same sizing as the first-level menu: 94% of the cell width and half the
                // cell height, so a 200x240 cell gives 188 by 120.
                int bitmapWidth = (int) (mGrid.getCellWidth() * 0.94f);
                int bitmapHeight = (int) (mGrid.getCellHeight() * 0.5f);

                // The cast holds because load() only creates items that carry a
                // CuiGridWidgetLeafItem.
                Bitmap iconBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext,
                        mPackageManager, bitmapWidth, bitmapHeight,
                        (CuiGridWidgetBaseItem) data.getItem(), mMainUser);
                // The label bitmap is rendered again here even though onExecute already built one
                // for the resource.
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

    public CuiGridWidgetGroupItem getWidgetGroupItem() {
        return mGroupItem;
    }

    public String getWidgetGroupLabel() {
        // Returns whatever label the group was given, and this is null if setLabel was never
        // called.
        return mGroupItem.getLabel();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // Get the current PackageManager
                CuiWidgetLoadHelper widgetHelper = new CuiWidgetLoadHelper(mContext,
                        mContext.getPackageManager(), mWidgetSizeCalculator);

                // Only leaves that loadWidget returns are kept. A null return means that provider
                // could not be loaded for its user.
                ArrayList<CuiGridWidgetLeafItem> widgets = new ArrayList<CuiGridWidgetLeafItem>();
                // getWidgetProviders returns a new array, so this loop walks a snapshot of the
                // group's providers.
                for (UserComponentName p : mGroupItem.getWidgetProviders()) {
                    CuiGridWidgetLeafItem item = widgetHelper.loadWidget(p.getComponentName(),
                            p.getUser());
                    if (item != null) {
                        widgets.add(item);
                    }
                }
                // The sort happens before the null-label filter, and Collections.sort is stable,
                // so leaves with equal order keep the group's provider order.
                Collections.sort(widgets, sWidgetOrderComparator);
                for (CuiGridWidgetLeafItem widgetData : widgets) {
                    final String label = widgetData.getLabel();
                    // Leaves without a label are left out of the grid.
                    if (label != null) {
                        int spanX = widgetData.getSpanX();
                        int spanY = widgetData.getSpanY();
                        Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 1);
                        CuiGridLabelAndIconResource resource =
                                new CuiGridLabelAndIconResource(labelBitmap, label, null, null);
                        // The arguments are spanY then spanX, matching the constructor's order.
                        CuiGridItem item = new CuiGridItem(
                                CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF, resource,
                                widgetData, spanY, spanX);
                        gridItems.add(item);
                    }
                }

                // The helper is released once every provider has been loaded.
                widgetHelper.onDestroy();
            }

            @Override
            public void onFinish() {
                // All grid items come from this one task, so mGridItems holds only this group's
                // leaves unless load() is called again.
                mGridItems.addAll(gridItems);

                // Load the bitmaps
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetSecondLevelModel.this);
                }

                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first, then the loader is closed.
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }
}
