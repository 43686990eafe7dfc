package com.velnenor.home.presenter;

import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the adapters of the page views. Keeps the registered {@link PageViewObserver}s and
 * passes change notifications on to them, and holds the {@link ItemViewOptionChecker} that decides
 * which item views show a delete badge while in manage (edit) mode.
 */
public abstract class PageViewBaseAdapter implements PageViewAdapter, ModelObserver {

    private final List<PageViewObserver> mObservers = new ArrayList<>();

    /**
     * Set while in manage mode; null otherwise.
     */
    protected ItemViewOptionChecker mItemViewOptionChecker;

    @Override
    public void registerObserver(PageViewObserver pageViewObserver) {
        mObservers.add(pageViewObserver);
    }

    @Override
    public void unregisterObserver(PageViewObserver pageViewObserver) {
        mObservers.remove(pageViewObserver);
    }

    /**
     * Tells all observers that the content has changed.
     */
    public void notifyContentChanged() {
        for (PageViewObserver observer : mObservers) {
            observer.onContentChanged();
        }
    }

    /**
     * Tells all observers that an item has changed.
     *
     * @param itemId The unique id of the item that changed.
     */
    public void notifyPageItemChanged(long itemId) {
        for (PageViewObserver observer : mObservers) {
            observer.onPageItemChanged(itemId);
        }
    }

    /**
     * Tells all observers that the order of the items has changed.
     */
    public void notifyPageItemOrderChanged() {
        for (PageViewObserver observer : mObservers) {
            observer.onPageItemOrderChanged();
        }
    }

    /**
     * Sets the checker for the item view options and refreshes the content, so that the item
     * views get or lose their delete badges.
     *
     * @param itemViewOptionChecker The checker to use in manage mode, or null to leave manage
     *        mode.
     */
    public void setItemViewOptionChecker(ItemViewOptionChecker itemViewOptionChecker) {
        mItemViewOptionChecker = itemViewOptionChecker;
        notifyContentChanged();
    }

    /**
     * @return true if an item view option checker is set, i.e. in manage mode.
     */
    public boolean hasItemViewOptionChecker() {
        return mItemViewOptionChecker != null;
    }

    /**
     * Checks if an item offers the uninstall (delete) option. Only in manage mode. An app that
     * cannot be uninstalled but can be disabled offers it too; the option then disables it.
     *
     * @param item The item to check.
     * @return true if there is a checker and it finds the item uninstallable or disableable.
     */
    public boolean isUninstallOptionEnabled(Item item) {
        return mItemViewOptionChecker != null && (mItemViewOptionChecker.isUninstallable(item)
                || mItemViewOptionChecker.isDisableable(item));
    }

    /**
     * Shows or hides the delete badge of an item view. The delete badge replaces the unavailable
     * badge.
     *
     * @param pageItemView The item view to refresh.
     * @param enabled true if the uninstall option is enabled for the item.
     */
    protected void refreshItemViewOptions(PageItemView pageItemView, boolean enabled) {
        if (enabled) {
            pageItemView.removeUnavailableBadge();
            pageItemView.addDeleteBadge();
        } else {
            pageItemView.removeDeleteBadge();
        }
    }
}
