/*
 * Supplies the single page of item views for an open folder and tracks one drag inside it.
 * mFolderItems is a local copy of the model's items that is refilled on model changes.
 * mOriginalPosition is where the dragged item was picked up and mHolePosition is where it would
 * land; both are -1 when nothing is picked up. pickup sets both, makeRoom moves the hole, and
 * dropItem reorders the local list and clears them. The original slot shows a blank hint view, and
 * delete badges follow the option checker set by FolderOpener. onDestroy undoes the model,
 * folder-change and settings registrations made in the constructor.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

public class OpenFolderAdapter extends PageViewBaseAdapter implements
        FolderManager.FolderChangeListener {

    /**
     * Local order of items. dropItem changes it without touching the model, and model callbacks
     * replace it with the model's list.
     */
    private final ArrayList<Item> mFolderItems = new ArrayList<Item>();

    private final ArrayList<FolderDataObserver> mFolderDataObservers = new
            ArrayList<FolderDataObserver>();

    /**
     * Index where the dragged item would be dropped, from 0 to the item count inclusive, or -1
     * with no pickup.
     */
    private int mHolePosition = -1;

    /**
     * Index the dragged item was picked up from, or -1. getItemView and updateItemView treat this
     * slot specially.
     */
    private int mOriginalPosition = -1;

    private final Scene mScene;

    private final OpenFolderModel mModel;

    private final PageItemViewFactory mViewFactory;

    private final PageItemViewListener mPageItemViewListener;

    /**
     * Desktop icon size plus 2. The settings listener recomputes it and refreshes every view when
     * the icon size changes.
     */
    private int mMaxIconSize;

    private final UserSettings mUserSettings;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    private final int mItemTextColor;

    /**
     * One blank, label-less view that stands in for the picked-up item. It is reused for any
     * pickup and nulled in onDestroy.
     */
    private PageItemView mOpenFolderHintView;

    public OpenFolderAdapter(Scene scene, OpenFolderModel model,
            PageItemViewListener pageItemViewListener, Resources res,
            final UserSettings userSettings) {
        mScene = scene;
        mModel = model;
        mFolderItems.addAll(model.getItems());
        mViewFactory = PageItemViewFactory.getFactory();
        mPageItemViewListener = pageItemViewListener;
        mModel.addModelObserver(this);
        mMaxIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                mMaxIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;
                notifyContentChanged();
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mItemTextColor =
                    res.getColor(R.color.open_folder_item_text_color_old);
        } else {
            mItemTextColor =
                    res.getColor(R.color.open_folder_item_text_color);
        }
        mOpenFolderHintView = new IconLabelView(mScene, null, null, "", false,
                1,
                mPageItemViewListener);
        // new Handler() binds to the calling thread's Looper, so the adapter must be built on a
        // thread that has one.
        mModel.addFolderChangeListener(this, new Handler());
    }

    /**
     * Must run before mFolderItems is refilled, because it compares the old local list against the
     * model's new list. It acts only when the model now has fewer items. For example, with local
     * ids a,b,c,d and c picked up at 2, a model of a,c,d holds d at 2, so the search finds c and
     * the position becomes 1. If c itself was removed (a,b,d), the search fails and the position
     * falls back to the last index, 2.
     */
    private void updateOriginalHolePosition() {
        List<Item> newFolderItems = mModel.getItems();
        int numberOfItems = newFolderItems.size();
        if (mFolderItems.size() <= numberOfItems) {
            return;
        }
        int lastPosition = numberOfItems - 1;
        int newOrigPosition = lastPosition;
        if (mOriginalPosition < numberOfItems) {
            long uniqueId = mFolderItems.get(mOriginalPosition).getUniqueId();
            Item newItem = newFolderItems.get(mOriginalPosition);
            // Check if it's an item that has been moved
            if (uniqueId != newItem.getUniqueId()) {
                // Find item position after the move
                for (int i = 0; i < numberOfItems; i++) {
                    Item item = newFolderItems.get(i);
                    if (item.getUniqueId() == uniqueId) {
                        newOrigPosition = i;
                    }
                }
            } else {
                newOrigPosition = mOriginalPosition;
            }
        }
        mOriginalPosition = newOrigPosition;
    }

    public void clearPickup() {
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    /**
     * The drop target is the hole, or the original slot when there is no hole. The method returns
     * whether the item moved. For example, with original 1 and hole 3 in five items, index 1 is
     * removed leaving four, and the item is inserted at min(3,4), which is 3, so the result is
     * true. With no pickup both values are -1, nothing changes, and the result is false.
     */
    public boolean dropItem(Item item) {
        int newPosition = getHolePosition();
        if (newPosition == -1) {
            newPosition = mOriginalPosition;
        }
        boolean positionChanged = newPosition != mOriginalPosition;
        if (newPosition != -1) {
            int originalSize = mFolderItems.size();
            if (mOriginalPosition < originalSize) {
                mFolderItems.remove(mOriginalPosition);
                mFolderItems.add(Math.min(newPosition, mFolderItems.size()), item);
            } else {
                mFolderItems.remove(originalSize - 1);
                mFolderItems.add(item);
            }
            clearPickup();
        }
        return positionChanged;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    protected String getFolderName() {
        return mModel.getFolderName();
    }

    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public int getIndex(long itemId) {
        int index = -1;
        for (Item item : mFolderItems) {
            if (item.getUniqueId() == itemId) {
                index = mFolderItems.indexOf(item);
                break;
            }
        }
        return index;
    }

    @Override
    public int getItemCount() {
        return mFolderItems.size();
    }

    @Override
    public long getItemId(int position) {
        return mFolderItems.get(position).getUniqueId();
    }

    /**
     * A null entry yields a null view. The original slot gets the shared hint view instead of a
     * fresh view from the factory. Icon-label views are centred, capped at mMaxIconSize and drawn
     * without a text shadow.
     */
    @Override
    public PageItemView getItemView(int position) {
        Item item = mFolderItems.get(position);
        PageItemView pageItemView;
        if (item == null) {
            pageItemView = null;
        } else {
            if (mOriginalPosition == position) {
                pageItemView = mOpenFolderHintView;
            } else {
                ResourceItem resourceItem = mModel.getResource(item);
                pageItemView =
                        mViewFactory.createPageItemView(item, resourceItem, mScene,
                                mPageItemViewListener);
            }
            if (pageItemView instanceof IconLabelView) {
                IconLabelView iconLabelView = (IconLabelView) pageItemView;
                iconLabelView.setCenterVertically(true);
                iconLabelView.setMaxIconSize(mMaxIconSize);
                iconLabelView.setTextColor(mItemTextColor);
                iconLabelView.setTextShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
            }
            // The delete badge replaces the unavailable badge only when the option checker allows
            // uninstalling this item.
            if (isUninstallOptionEnabled(item)) {
                pageItemView.removeUnavailableBadge();
                pageItemView.addDeleteBadge();
            }
        }
        return pageItemView;
    }

    @Override
    public void getLocation(int position, final PageLocation out) {
        // Do nothing
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public int getMinimumNumberOfPages() {
        return 1;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int[] getPages() {
        return new int[] {
                0
        };
    }

    /**
     * @param pageIndex The page index including pick up and hole
     * @return The model position, -1 if the index is out of range
     */
    public int getPosition(int pageIndex) {
        // Starts from the item's stored location and shifts it around the pickup. For example,
        // with original 1 and hole 3, index 2 maps to 2-1, which is 1, and index 4 maps to 4-1+1,
        // which is 4. With original 3 and hole 1, index 2 takes the else branch and maps to 3.
        int position;
        if (pageIndex < mFolderItems.size()) {
            position = mFolderItems.get(pageIndex).getLocation().position;

            if (mOriginalPosition >= 0 && pageIndex > mOriginalPosition) {
                position--;
                if (mHolePosition >= 0 && pageIndex > mHolePosition) {
                    position++;
                }
            } else if (mHolePosition >= 0 && pageIndex >= mHolePosition) {
                position++;
            }
        } else {
            position = -1;
        }
        return position;
    }

    public boolean hasHole() {
        return mHolePosition != -1;
    }

    /**
     * Replaces the list and clears any pickup without notifying views. FolderOpener calls it after
     * the model loads and before the adapter is attached.
     */
    public void initialize(List<Item> itemList) {
        mFolderItems.clear();
        mFolderItems.addAll(itemList);
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return hasHole() && item.getLocation().position == mOriginalPosition;
    }

    @Override
    public boolean isPageEmpty(int page) {
        return mModel.isPageEmpty(page);
    }

    /**
     * Views are told about a reorder only when setHole actually moved the hole.
     */
    public void makeRoom(int position, Item item) {
        if (setHole(position)) {
            notifyPageItemOrderChanged();
        }
    }

    public void onDestroy() {
        mModel.removeModelObserver(this);
        mModel.removeFolderChangeListener(this);
        mOpenFolderHintView = null;
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public void onFolderAdded(String title) {
    }

    @Override
    public void onFolderChanged(long itemId) {
    }

    @Override
    public void onFolderNameChanged(long itemId, String title) {
        for (FolderDataObserver observer : mFolderDataObservers) {
            observer.onFolderNameChanged(title);
        }
    }

    @Override
    public void onModelChanged() {
        int currentSize = mFolderItems.size();
        if (mOriginalPosition >= 0) {
            // Keep the pickup position on the item that was originally
            // picked up, if it is still present on a different position.
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());
        if (mFolderItems.size() != currentSize) {
            // The number of items has changed, renumber the item locations
            removeHoles();
        }
        notifyContentChanged();

        if (Model.isBelowMinimumNumberOfItemsInFolder(mFolderItems.size())) {
            for (FolderDataObserver observer : mFolderDataObservers) {
                observer.onBelowMinimumNumberOfFolderItems();
            }
        }
    }

    @Override
    public void onModelItemChanged(Item item) {
        // Matches items by equals and notifies each match by its unique id.
        for (Item folderItem : mFolderItems) {
            if (folderItem.equals(item)) {
                notifyPageItemChanged(folderItem.getUniqueId());
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        if (mOriginalPosition >= 0) {
            // Keep the pickup position on the item that was originally
            // picked up, if it is still present on a different position.
            updateOriginalHolePosition();
        }
        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());
        removeHoles();
        notifyPageItemOrderChanged();
    }

    /**
     * The hole starts at the origin, so a drop without a move leaves the order unchanged and
     * dropItem returns false.
     */
    public void pickup(Item item) {
        int location = item.getLocation().position;
        mHolePosition = location;
        mOriginalPosition = location;
        notifyContentChanged();
    }

    public void registerFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.add(folderDataObserver);
    }

    @Override
    public void releaseView(PageItemView cacheView) {
    }

    /**
     * Resets the locations of the items to their order in the list.
     *
     * @return A copy of the list of items.
     */
    public List<Item> removeHoles() {
        // The copy is shallow. Page and position are written on the same Item objects that
        // mFolderItems holds, and the returned list shares them.
        ArrayList<Item> newList = new ArrayList<Item>(mFolderItems);
        for (int i = 0; i < newList.size(); i++) {
            Item item = mFolderItems.get(i);
            item.getLocation().page = 0;
            item.getLocation().position = i;
        }
        return newList;
    }

    public boolean setHole(int position) {
        // Returns true only when the position passed through MathUtil.clamp with bounds 0 and the
        // item count differs from the current hole.
        boolean holePositionChanged = false;
        int newPosition = MathUtil.clamp(position, 0, mFolderItems.size());
        if (newPosition != mHolePosition) {
            mHolePosition = newPosition;
            holePositionChanged = true;
        }
        return holePositionChanged;
    }

    @Override
    public void setItemViewOptionChecker(ItemViewOptionChecker itemViewOptionChecker) {
        mItemViewOptionChecker = itemViewOptionChecker;
    }

    public void unregisterFolderDataObserver(FolderDataObserver folderDataObserver) {
        mFolderDataObservers.remove(folderDataObserver);
    }

    @Override
    public void updateItemView(PageItemView pageItemView, int position) {
        Item item = mFolderItems.get(position);
        if (mOriginalPosition != position) {
            ResourceItem resourceItem = mModel.getResource(item);
            mViewFactory.updatePageItemView(pageItemView, item, resourceItem);
        }
        pageItemView.setVisible(!isItemPickedUp(item));
        if (isUninstallOptionEnabled(item)) {
            pageItemView.removeUnavailableBadge();
            pageItemView.addDeleteBadge();
        } else {
            pageItemView.removeDeleteBadge();
        }
    }

    /**
     * Notified from onModelChanged when the folder drops below the minimum item count, and from
     * onFolderNameChanged.
     */
    public interface FolderDataObserver {

        void onBelowMinimumNumberOfFolderItems();

        void onFolderNameChanged(String newTitle);
    }
}
