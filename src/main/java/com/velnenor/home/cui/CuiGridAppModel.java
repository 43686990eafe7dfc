package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The model for the applications grid: one item per launcher activity, sorted by label.
 */
public class CuiGridAppModel extends CuiGridModel {

    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    private final float mTextSize;
    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Orders items by label with the default-locale Collator taken when the model is built.
     */
    private final Comparator<CuiGridItem> mLabelComparator = new Comparator<CuiGridItem>() {

        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(CuiGridItem itemA, CuiGridItem itemB) {
            return mCollator.compare(itemA.getResource().getLabel(),
                    itemB.getResource().getLabel());
        }
    };

    /**
     * Creates an instance.
     *
     * @param context The Context.
     * @param resourceHandler The resource handler the icons are taken from, so they match the
     *            icons shown elsewhere, icon pack included.
     * @param packageHandler The package handler listing the launcher activities.
     * @param userSettings The user settings.
     */
    public CuiGridAppModel(Context context, ResourceHandler resourceHandler,
            PackageHandler packageHandler, UserSettings userSettings) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_APPS, context));

        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem cuiGridItem) {
                // Loads synchronously on this thread unless the resource is already cached.
                ResourceItem resourceItem = mResourceHandler.fetchResource(cuiGridItem.getItem());
                if (resourceItem instanceof ActivityResource) {
                    Bitmap labelBitmap = createBitmapFromLabel(
                            cuiGridItem.getResource().getLabel(), mTextSize, 1);
                    return new BitmapLoaderItem(((ActivityResource) resourceItem).getBitmap(),
                            labelBitmap);
                }
                return null;
            }
        };
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_APPS;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // The activities are kept in a concurrent map, so they can be listed here.
                for (PackageHandler.AppInfo appInfo : mPackageHandler.getActivityResolveInfos()) {
                    ActivityItem activityItem = new ActivityItem(appInfo);
                    CharSequence label = appInfo.getLabel();
                    String labelString = (label != null) ? label.toString()
                            : appInfo.getComponentName().getClassName();
                    CuiGridLabelAndIconResource resource =
                            new CuiGridLabelAndIconResource(null, labelString, null, null);
                    gridItems.add(new CuiGridItem(CuiGridItem.CuiGridItemType.ITEM_APP_LEAF,
                            resource, activityItem, 1, 1));
                }
                Collections.sort(gridItems, mLabelComparator);
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);

                for (CuiGridItem cuiGridItem : mGridItems) {
                    mAsyncBitmapLoader.load(cuiGridItem, CuiGridAppModel.this);
                }

                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }
}
