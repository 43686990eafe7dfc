package com.velnenor.home.apptray;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.PagedList;
import com.velnenor.home.util.PagedList.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the items held by the AppTrayView.
 */
public class AppTrayAdapter extends PageViewBaseAdapter {

    private final PageItemViewListener mPageItemViewListener;

    private PagedList<Item> mPagedList;

    private int mCols;

    private int mRows;

    /**
     * Page and slot of the gap left open for a dragged item. -1 on both means there is no hole.
     */
    private int mHolePage = -1;

    private int mHolePosition = -1;

    /**
     * Where the picked-up item was when pickup() ran. dropItem falls back to it when no hole is
     * set, and compares the drop location against it.
     */
    private int mOriginalPage = -1;

    private int mOriginalPosition = -1;

    private Item mPickedUpItem = null;

    private final AppTrayModel mModel;

    /**
     * Items exactly as last passed to setModelItems. Pickups and drops change only the paged list,
     * not this copy.
     */
    private final List<Item> mOriginalItems = new ArrayList<Item>();

    /** The addLast of the last setModelItems call. */
    private boolean mOriginalItemsAddedLast;

    private final Scene mScene;

    /**
     * Constructor.
     * @param scene the {@link Scene}.
     * @param model the {@link AppTrayModel}.
     * @param grid the {@link Grid}.
     * @param pageItemViewListener the {@link PageItemViewListener}.
     */
    public AppTrayAdapter(
            Scene scene,
            AppTrayModel model,
            Grid grid,
            PageItemViewListener pageItemViewListener) {
        mScene = scene;
        mModel = model;
        // This must run before the paged list is created, because the page size is read from mCols
        // * mRows. For example, 4 columns and 5 rows give 20 items per page.
        updateConfiguration(grid);
        mPageItemViewListener = pageItemViewListener;
        mPagedList = new PagedList<Item>(mCols * mRows);
    }

    private int getMaxItems() {
        return mCols * mRows;
    }

    private int getNumberOfItemsOnPage(int pageIndex) {
        return mPagedList.getPageSize(pageIndex);
    }

    /**
     * Adds a new paged list page.
     * @return the added pages index.
     */
    public int addPage() {
        return mPagedList.addPageLast();
    }

    /**
     * Clears the original pickup position.
     */
    public void clearOriginalPickupPosition() {
        mOriginalPage = -1;
        mOriginalPosition = -1;
    }

    /**
     * Clears the picked up item.
     */
    public void clearPickup() {
        mHolePage = -1;
        mHolePosition = -1;
        mPickedUpItem = null;
    }

    /**
     * Drops an item at the hole position in this adapter.
     * <p>
     * If a hole position is not set, it will be inserted at initial pick-up position.
     * @param item the item to drop.
     * @return {@code true} if the item was dropped at a position other than its original one.
     */
    public boolean dropItem(Item item) {
        int page = getHolePage();
        int position = getHolePosition();
        // With no hole set, the item goes back to where it was picked up.
        if (page == -1 && position == -1) {
            page = mOriginalPage;
            position = mOriginalPosition;
        }

        // A hole one page past the last page means dropping onto a new page, so that page is
        // created first.
        if (mPagedList.getNumberOfPages() == page) {
            mPagedList.addPageLast();
        }
        // Clamped so the insert cannot leave empty slots past the page's last item.
        if (position > mPagedList.getPageSize(page)) {
            position = mPagedList.getPageSize(page);
        }
        // Computed before the pickup state is cleared below, since it compares against the
        // original location.
        boolean changed = position != mOriginalPosition || page != mOriginalPage;
        mPagedList.insert(page, position, item);
        // Closes gaps and drops pages left empty after the move, such as the page whose only item
        // was just dragged away.
        mPagedList.removeGaps();
        removeEmptyPages();

        // Things has changed so reset the pickup data
        clearPickup();
        clearOriginalPickupPosition();

        return changed;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    /**
     * Gets the hole page.
     * @return the hole page.
     */
    public int getHolePage() {
        return mHolePage;
    }

    /**
     * Gets the hole position.
     * @return the hole position.
     */
    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    /**
     * Gets the index of an item with a certain id;
     * @param id the id of the item in question.
     * @return the index of the item in question.
     */
    @Override
    public int getIndex(long id) {
        // Linear scan in display order. Returns -1 when no item has the id.
        int index = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == id) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Gets item position at a certain location.
     * @param page the items page.
     * @param position the items position.
     * @return the item at the {@code page} and {@code position}.
     */
    public Item getItemAtLocation(int page, int position) {
        Item item = null;
        // The hole slot itself shows no item. Slots after the hole on its page show the item one
        // index earlier, because the hole shifts them by one.
        if (page != mHolePage || position != mHolePosition) {
            if (page == mHolePage && position >= mHolePosition) {
                position -= 1;
                position = MathUtil.clamp(position, 0, position);
            }

            if (mPagedList.getNumberOfPages() > page
                    && mPagedList.getPageSize(page) > position) {
                item = mPagedList.get(page, position);
            }
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return mPagedList.size();
    }

    @Override
    public long getItemId(int position) {
        // Returned when no item is found at the position.
        long id = Integer.MIN_VALUE;
        Location location = new Location();
        mPagedList.mapLocation(position, location);
        Item item = mPagedList.get(location.pageIndex, location.pageLocation);
        if (item != null) {
            id = item.getUniqueId();
        }
        return id;
    }

    @Override
    public PageItemView getItemView(int position) {
        PageItemView view = null;
        if (position >= 0 && position < getItemCount()) {
            Location location = new Location();
            mPagedList.mapLocation(position, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            ResourceItem resource = mModel.getResource(item);
            view = PageItemViewFactory.getFactory().createPageItemView(
                    item, resource, mScene, mPageItemViewListener);
            refreshItemViewOptions(view, isUninstallOptionEnabled(item));
        }
        return view;
    }

    /**
     * Gets the number of items on a page.
     * @param page the index of the page to get the number of items from.
     * @return the number of items on the page.
     */
    public int getItemsOnPage(int page) {
        return getNumberOfItemsOnPage(page);
    }

    @Override
    public void getLocation(int index, PageLocation pageLocation) {
        Location location = new Location();
        mPagedList.mapLocation(index, location);

        int page = location.pageIndex;
        int position = location.pageLocation;

        // Items at or after the hole on its page are drawn one slot later, which leaves the hole
        // cell empty. For example, with 4 columns position 5 becomes 6, giving col 2, row 1.
        if (page == mHolePage && position >= mHolePosition) {
            position += 1;
        }

        pageLocation.page = page;
        pageLocation.col = position % mCols;
        pageLocation.row = position / mCols;
        pageLocation.colSpan = 1;
        pageLocation.rowSpan = 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMinimumNumberOfPages() {
        return AppTrayModel.getMinimumNumberOfPages();
    }

    /**
     * Retrieves all items in this adapter.
     * <p>
     * The list in not modifiable
     * @return the items in this adapter.
     * @see AppTrayAdapter#setModelItems(List, boolean)
     */
    public List<Item> getModelItems() {
        // A read-only view backed by mOriginalItems, so it reflects later setModelItems calls.
        return Collections.unmodifiableList(mOriginalItems);
    }

    @Override
    public int getPageCount() {
        return mPagedList.getNumberOfPages();
    }

    @Override
    public int[] getPages() {
        int[] pages = new int[getPageCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = i;
        }
        return pages;
    }

    /**
     * Gets if this adapter has an original picked up items position.
     * @return {@code true} if this adapter has an original picked up items position.
     */
    public boolean hasOriginalPickupPosition() {
        // Both values must be set. clearOriginalPickupPosition resets both to -1.
        return mOriginalPage != -1 && mOriginalPosition != -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.equals(item);
    }

    @Override
    public boolean isPageEmpty(int page) {
        return getNumberOfItemsOnPage(page) == 0;
    }

    /**
     * Gets if a page is full.
     * @param index the index of the page to inspect.
     * @return {@code true} if the page is full.
     */
    public boolean isPageFull(int index) {
        return getNumberOfItemsOnPage(index) == getMaxItems();
    }

    /**
     * Gets if an item has the UninstallOption.
     *
     * @param index
     *        The index of the item.
     * @return
     *        {@code true} if the item with the supplied index has the UninstallOption.
     */
    public boolean isUninstallOptionEnabled(int index) {
        boolean result = false;
        if (index < mPagedList.size()) {
            Location location = new Location();
            mPagedList.mapLocation(index, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);

            result = isUninstallOptionEnabled(item);
        }
        return result;
    }

    /**
     * Makes room for an item at a certain location.
     * @param page the page to move the hole to.
     * @param position the position to move the hole to within the {@code page}.
     * @return the item that was displaced, if any.
     */
    public Item makeRoom(int page, int position) {
        Item displacedItem = null;

        // Read before setHole moves the hole, so the check sees the page as it stands now.
        boolean pageIsFull = isPageFull(page);

        if (setHole(page, position)) {
            if (pageIsFull) {
                // The last item on a full page is displaced by the hole
                int lastPosition = getMaxItems() - 1;
                // The item is only read here, not removed. For example, with 4 columns and 5 rows
                // this is slot 19.
                displacedItem = mPagedList.get(page, lastPosition);
            }

            notifyContentChanged();
        }

        return displacedItem;
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        // Each equal item in the list gets its own notification.
        for (Item listItem : mPagedList) {
            if (listItem.equals(item)) {
                notifyPageItemChanged(listItem.getUniqueId());
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        notifyPageItemOrderChanged();
    }

    /**
     * Picks up an item.
     * @param item the item to pick up.
     */
    public void pickup(Item item) {
        // The hole starts at the item's stored location, so the grid keeps a gap where it was.
        // That same location is kept as the original for dropItem and hasOriginalPickupPosition.
        mHolePage = item.getLocation().page;
        mHolePosition = item.getLocation().position;
        mOriginalPage = mHolePage;
        mOriginalPosition = mHolePosition;
        mPickedUpItem = item;
        // The item leaves the paged list and is held only in mPickedUpItem until it is dropped.
        mPagedList.remove(item);
        notifyContentChanged();
    }

    @Override
    public void releaseView(PageItemView itemView) {
        if (itemView != null) {
            itemView.release();
        }
    }

    /**
     * Removes an empty page.
     * @param page the empty page.
     */
    public void removeEmptyPage(int page) {
        if (isPageEmpty(page)) {
            mPagedList.removePage(page);
        }
    }

    /**
     * Removes empty pages.
     */
    public void removeEmptyPages() {
        // Walks from the last page down so removing a page does not skip the page after it.
        for (int i = mPagedList.getNumberOfPages() - 1; i >= 0; i--) {
            removeEmptyPage(i);
        }
    }

    /**
     * Removes all holes.
     * @return a list of the effected items. The items in list are valid at the moment
     * they are added to the list. In theory they could be invalid before their are returned
     * from this function.
     */
    public List<Item> removeHoles() {
        // Writes each item's current page and slot back into its ItemLocation, so stored locations
        // match the compacted order. Items are listed page by page, in slot order.
        int numberOfPages = mPagedList.getNumberOfPages();

        List<Item> effectedItems = new ArrayList<Item>(mPagedList.size());
        for (int page = 0; page < numberOfPages; page++) {
            int numberOfItems = mPagedList.getPageSize(page);
            for (int index = 0; index < numberOfItems; index++) {
                Item item = mPagedList.get(page, index);
                item.getLocation().page = page;
                item.getLocation().position = index;
                effectedItems.add(item);
            }
        }

        return effectedItems;
    }

    /**
     * Sets a new hole position.
     * @param page the page to move the hole to.
     * @param position the position to move the hole to within the {@code page}.
     * @return {@code true} if the hole position was updated.
     */
    public boolean setHole(int page, int position) {
        boolean changed = false;

        // The hole stays within existing pages. Its position may equal the page size, which is one
        // past the last item, so it can sit at the end.
        page = MathUtil.clamp(page, 0, mPagedList.getNumberOfPages() - 1);
        position = MathUtil.clamp(position, 0, mPagedList.getPageSize(page));

        if (page != mHolePage || position != mHolePosition) {
            mHolePage = page;
            mHolePosition = position;
            changed = true;
        }

        return changed;
    }

    /**
     * Sets all {@link Item}s.
     * @param items the list of items.
     * @param addLast if {@code true} the items will be added at the end of the list,
     * if {@code false} the items will be placed at their stored locations.
     */
    public void setModelItems(List<Item> items, boolean addLast) {
        // Replaces all content. The original item list is rebuilt alongside it.
        mPagedList.clear();
        mOriginalItems.clear();
        mOriginalItemsAddedLast = addLast;

        if (items != null) {
            mOriginalItems.addAll(items);
            if (addLast) {
                for (Item item : items) {
                    mPagedList.addLast(item);
                }
            } else {
                for (Item item : items) {
                    final ItemLocation location = item.getLocation();

                    // pages might be missing
                    while (mPagedList.getNumberOfPages() <= location.page) {
                        // Each new page is filled with nulls up to the page size so set() can
                        // target any slot. removeGaps below then closes the slots left unused. For
                        // example, an item stored on page 2 with no pages yet creates pages 0, 1
                        // and 2.
                        final int index = mPagedList.addPageLast();
                        for (int i = 0; i < mPagedList.getMaxPageSize(); i++) {
                            mPagedList.addToPage(index, null);
                        }
                    }
                    mPagedList.set(location.page, location.position, item);
                }
                mPagedList.removeGaps();
            }
        }

        // An item being dragged stays out of the list even after a reload, so the hole and drop
        // logic keep working.
        if (mPickedUpItem != null) {
            mPagedList.remove(mPickedUpItem);
        }
    }

    /**
     * Update configuration.
     * @param spec the grid spec.
     */
    public void updateConfiguration(Grid spec) {
        // This drives the column and row split in getLocation and the full-page check in
        // isPageFull.
        mCols = spec.getNumCols();
        mRows = spec.getNumRows();
        // Another page size takes a new paged list, filled again as the items were last given.
        if (mPagedList != null && mPagedList.getMaxPageSize() != getMaxItems()) {
            mPagedList = new PagedList<Item>(getMaxItems());
            setModelItems(new ArrayList<Item>(mOriginalItems), mOriginalItemsAddedLast);
            notifyContentChanged();
        }
    }

    @Override
    public void updateItemView(PageItemView itemView, int position) {
        if (position >= 0 && position < getItemCount()) {
            Location location = new Location();
            mPagedList.mapLocation(position, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            ResourceItem resource = mModel.getResource(item);
            PageItemViewFactory.getFactory().updatePageItemView(
                    itemView, item, resource);
            refreshItemViewOptions(itemView, isUninstallOptionEnabled(item));
        }
    }
}
