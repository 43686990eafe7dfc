/*
 * Accepts drag-and-drop onto the stage: while an item is dragged, enter() and over() project the
 * drag point onto the stage view, clamp it to a grid column and row, ask the adapter for the
 * matching ItemLocation, and then show a cell hint, shift the item under the pointer, or start a
 * folder hint on it. drop() copies the last hinted location and, from the item found there,
 * creates a folder, adds to a folder, places the item in an empty cell, or rejects the drop.
 * Folder and copy work goes through ItemCreator with callbacks on the main-thread handler, and
 * every outcome is reported through DropCallback.dropFinished. The drag methods share mLocation,
 * mCoordsOver and the folder-hint fields, which the inner StageFolderHintManager also writes.
 * setView and setAdapter must be called before any drag callback, since those methods and cleanup
 * dereference mStageView and mAdapter.
 */
package com.velnenor.home.stage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop target for Stage content. Supports rearranging items, packing items,
 * folder creation and copying an app.
 */
public class StageDropTarget extends Component implements DropTarget {

    private static final String TAG = StageDropTarget.class.getSimpleName();

    /** Coordinates for the dragged item. */
    private final float[] mCoordsOver = new float[2];

    /** Current location. */
    private final ItemLocation mLocation =
            new ItemLocation(Integer.MAX_VALUE, -1, -1, -1, 1, 1);

    /** Handler for running actions on the main thread (mainly for the ItemCreator). */
    private final Handler mMainThreadHandler;

    /** The drop hint helper. */
    private final DropHintHelper mDropHintHelper;

    /** Creator class for creating items. */
    private final ItemCreator mItemCreator;

    /** The model containing stage items. */
    private final StageModel mStageModel;

    /** Coordinates and bounds calculations. */
    private final MovementBoundsCalculator mMovementBoundsCalculator;

    /** The presenter. */
    private final StagePresenter mStagePresenter;

    /** Manager class for handling the hinting of potential folder creation. */
    private final StageFolderHintManager mFolderHintManager;

    /** The adapter for the stage. */
    private StageAdapter mAdapter;

    /** The view containing stage items. */
    private StageView mStageView;

    /** The drop hint or error image for folder drop. */
    private Image mFolderHintView = null;

    /** The view that is currently hidden due to, potential or actual, folder drop. */
    private PageItemView mHiddenView = null;

    /** Id of the item currently under the dragged item. */
    private long mOverlappedFolderId = Long.MIN_VALUE;

    /** Id of the item which is currently hidden due to, potential or actual, folder drop. */
    private long mHiddenItemId = Long.MIN_VALUE + 1;

    /** The stage hint position calculator interface. */
    private StageHintPositionCalculator mStageHintPositionCalculator;

    /**
     * Indicates whether the dragged item is dragged outside it's original
     * location. This flag is used to determine whether a drop of the item at
     * its original location should enter edit mode.
     */
    private boolean mIsItemDraggedOutsideOriginalLocation;

    /**
     * Creates this StageDropTarget.
     *
     * @param scene The scene this component shall belong to.
     * @param model The model
     * @param creator The item creator
     * @param presenter The presenter
     * @param settings The user settings
     */
    public StageDropTarget(Scene scene, StageModel model, ItemCreator creator,
            StagePresenter presenter, UserSettings settings) {
        // Registers this component under the stage drop-area resource id.
        super(scene);
        setId(R.id.stage_droparea);
        mItemCreator = creator;
        mStagePresenter = presenter;
        mStageModel = model;
        // The hint helper is bound to this model, the shared page item view factory and the
        // model's page view name, so its hints belong to this stage's page view.
        mDropHintHelper = new DropHintHelper(mStageModel,
                PageItemViewFactory.getFactory(),
                mStageModel.getPageViewName());
        // Main-looper handler passed to every ItemCreator call in drop() and used by the folder
        // hint manager for its delayed and cancelled runnables.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // An inner-class instance, so its overrides write directly into mHiddenItemId,
        // mHiddenView, mFolderHintView and mOverlappedFolderId of this target.
        mFolderHintManager = new StageFolderHintManager(scene, settings);
        mMovementBoundsCalculator = new MovementBoundsCalculator();
    }

    /**
     * Resets the drop state.
     *
     * @param stopAnimation Whether the item view hidden by the folder hint is made visible again.
     */
    private void cleanup(boolean stopAnimation) {
        // Clears the cell hint first, then sets mLocation back to its empty marker
        // (Integer.MAX_VALUE followed by -1 for every other field).
        mDropHintHelper.stopHinting(false);
        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
        mOverlappedFolderId = Long.MIN_VALUE;
        // stopAnimation is passed through: true makes the hidden item view visible again, false
        // leaves it hidden, as after a folder has replaced that item.
        resetFolderHint(stopAnimation);
        // Undoes the pending slot reserved in enter(), then packItems() rearranges the items out
        // of the temporary positions chosen while dragging.
        mStageView.setPendingItemCount(0);
        mStageModel.packItems();
    }

    /**
     * Displays the drop hint.
     *
     * @param grid The grid
     * @param location The location on which to drop the item.
     * @param col The column
     * @param row The row
     */
    private void displayHint(Grid grid, ItemLocation location, int col, int row) {
        // Any folder hint is removed and its hidden view shown again before a cell hint is shown.
        resetFolderHint(true);
        // Skipped when no position calculator is set, or when the helper already hints at this
        // location, so repeated over() calls on one cell do not restart the hint; mLocation
        // changes only when a new hint is shown.
        if (mStageHintPositionCalculator != null && !mDropHintHelper.isHintingAtLocation(location)) {
            boolean isLandscape = mStagePresenter.isLandscape();
            float xPos = mStageHintPositionCalculator.getHintLocationX(grid, location, col,
                    isLandscape);
            float yPos = mStageHintPositionCalculator.getHintLocationY(grid, location, row,
                    isLandscape);
            mDropHintHelper.hint(location, xPos, yPos, mStageView.getHintPivotX(),
                    mStageView.getHintPivotY());
            mLocation.set(location);
        }
    }

    /**
     * Handle item movement if over a hinted cell. The movement of items are based on the coordinates
     * given in the drag event.
     *
     * @param item The item being dragged over the active drop area
     * @param xScreenMovement Drag event coordinate (screen space) in x direction
     * @param yScreenMovement Drag event coordinate (screen space) in y direction
     * @param lastCoord Last drag event coordinates
     * @return Whether the item was moved
     */
    private boolean handleItemMovement(Item item, float xScreenMovement, float yScreenMovement,
            float[] lastCoord) {

        // Movement is only allowed for a local drag or while the adapter still has room; otherwise
        // the method returns false without moving anything.
        boolean isItemMoved = false;
        boolean isUserActionEnabled = mStagePresenter.isDragLocal() ||
                !mAdapter.isFull();

        if (isUserActionEnabled) {
            boolean isLandscape = mStagePresenter.isLandscape();
            // Bounds are computed around the view of the item under the pointer, using the current
            // screen position of the drag.
            PageItemView startItem = mStageView.getPageItem(item.getUniqueId());
            mMovementBoundsCalculator.calculateBoundsForItem(isLandscape, startItem,
                    xScreenMovement, yScreenMovement);

            // Compares the previous and current projected points: crossing the close bound moves
            // the item DOWN in landscape or RIGHT in portrait, crossing the far bound moves it UP
            // or LEFT; crossing neither leaves it in place.
            if (mMovementBoundsCalculator.isOverCloseBound(lastCoord, mCoordsOver)) {
                isItemMoved = isLandscape ? StageItemMover.DOWN.move(item, mStageModel) :
                        StageItemMover.RIGHT.move(item, mStageModel);
            } else if (mMovementBoundsCalculator.isOverFarBound(lastCoord, mCoordsOver)) {
                isItemMoved = isLandscape ? StageItemMover.UP.move(item, mStageModel) :
                        StageItemMover.LEFT.move(item, mStageModel);
            }
        }
        return isItemMoved;
    }

    /**
     * Called through the folder hint manager's moveToCurrentPage hook and needs both
     * mFolderHintView and mHiddenView set. When the hint's parent differs from the hidden view's
     * parent, the hint is detached from any old parent and added to the current page view.
     */
    private void moveFolderHintViewToCurrentPage() {
        PageView pageView = mStageView.getPageView();
        Component folderHintParent = mFolderHintView.getParent();
        if (folderHintParent != mHiddenView.getParent()) {
            if (folderHintParent != null) {
                folderHintParent.removeChild(mFolderHintView);
            }
            pageView.addChild(mFolderHintView);
        }
    }

    /** Reset the folder hint view and restore the hidden item view (if any). */
    private void resetFolderHint(boolean stopAnimation) {
        // The folder hint manager is cancelled before its fields are cleared.
        mFolderHintManager.cancel();
        // Long.MIN_VALUE + 1 is the "nothing hidden" marker, kept distinct from the Long.MIN_VALUE
        // marker of mOverlappedFolderId; when nothing is hidden the rest of the reset is skipped.
        if (mHiddenItemId != Long.MIN_VALUE + 1) {
            if (mFolderHintView != null) {
                mFolderHintView.setVisible(false);
                mFolderHintView = null;
            }
            if (mHiddenView != null) {
                // With stopAnimation false the view stays invisible.
                mHiddenView.setVisible(stopAnimation);
            }
            mHiddenItemId = Long.MIN_VALUE + 1;
        }
    }

    /**
     * Every branch ends in exactly one dropFinished call, either directly or from an ItemCreator
     * callback: 1 with a DropEvent for success, 0 with null for rejection or failure.
     */
    @Override
    public void drop(Transferable transferable, int operation, final Image dragImage,
            final DropCallback dropCallback) {
        /**
         * Base callback implementation. Ensures the dragging is broken in case of an error.
         */
        class ResultBase implements ItemCreator.ResultListener {

            /**
             * errorMsg 0 means no message; any other value is passed to Toast.makeText as a string
             * resource id. The drop state is then reset and the drop reported as failed.
             */
            @Override
            public void onFailure(int errorMsg) {
                if (errorMsg != 0) {
                    Toast.makeText(mStagePresenter.getContext(), errorMsg,
                            Toast.LENGTH_SHORT).show();
                }
                cleanup(true);
                dropCallback.dropFinished(0, null);
            }

            /**
             * Empty by default; each branch's subclass overrides it to finish the drop on success.
             */
            @Override
            public void onResult(Item item) {
            }
        }

        // Cache values since baring some robustness they could change during this method
        final ItemLocation location = ItemLocation.copy(mLocation);
        // The drop is rejected when the model refuses the item or the copied location has a
        // negative position.
        if (mStageModel.acceptItem(transferable.getItem()) && location != null &&
                location.position >= 0) {
            // Item animations are off while the model is rewritten; the folder-creation success
            // path turns them back on.
            mStageView.enableItemAnimations(false);
            final Item item = transferable.getItem();
            final Item overlappedItem = mStageModel.getItemAtLocation(location);
            // A folder is created only when the item at the drop cell is the one the folder hint
            // currently hides. Example: app A is dropped on app B before over() has hidden B;
            // mHiddenItemId does not match B, so the drop goes to add-to-folder if B accepts A,
            // and is rejected otherwise.
            boolean isCreateFolder = overlappedItem != null &&
                    overlappedItem.getUniqueId() == mHiddenItemId &&
                    overlappedItem != null &&
                    mStageModel.canCreateContainer(item, overlappedItem);
            boolean isAddToFolder = overlappedItem != null &&
                    mStageModel.acceptItem(overlappedItem, item);
            // An empty cell means a plain move or placement.
            boolean isMovePackItem = overlappedItem == null;
            final boolean isLocalDrag = mStagePresenter.isDragLocal();

            if (isCreateFolder) {
                // The DropEvent is built now and captured by the asynchronous callbacks below.
                final DropEvent dropEvent = new DropEvent(false, 16,
                        isLocalDrag);
                ResultBase resultCallback = new ResultBase() {

                    @Override
                    public void onResult(final Item newItem) {
                        // The new folder takes the page view name and a copy of the overlapped
                        // item's location. Both source items are listed for updateModel; for a
                        // local drag the dragged item is removed from the stage as well, because
                        // it was already there.
                        ArrayList<Item> updatedItems = new ArrayList<>(2);
                        newItem.setPageViewName(mStageModel.getPageViewName());
                        newItem.setLocation(ItemLocation.copy(overlappedItem.getLocation()));
                        if (isLocalDrag) {
                            updatedItems.add(item);
                        }
                        updatedItems.add(overlappedItem);

                        if (isLocalDrag) {
                            mStageModel.removeItemWithId(item.getUniqueId());
                        }
                        mStageModel.removeItemWithId(overlappedItem.getUniqueId());
                        mStageModel.addItem(newItem);
                        // false keeps the hidden view invisible, since its item has just been
                        // replaced by the folder.
                        cleanup(false);
                        mStageView.enableItemAnimations(true);
                        mStageModel.updateModel(updatedItems);
                        dropCallback.dropFinished(1, dropEvent);
                        TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                "FolderCreated", "",
                                newItem.getLocation().position);
                    }
                };
                // For operation 16 the dragged item first goes through create(), and its result is
                // combined with the overlapped item; in other cases the dragged item is used as
                // is. A failure in either step ends in ResultBase.onFailure.
                if (operation == 16) {
                    mItemCreator.create(item, new ResultBase() {

                        @Override
                        public void onResult(Item newItem) {
                            ArrayList<Item> items = new ArrayList<>(2);
                            items.add(overlappedItem);
                            items.add(newItem);
                            mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    // Same order as the other branch: overlapped item first, dragged item second.
                    List<Item> items = new ArrayList<>(2);
                    items.add(overlappedItem);
                    items.add(item);
                    mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                }
                // The announcement is sent right after the folder request, before its result
                // arrives.
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    String text = mStagePresenter.getContext()
                            .getString(R.string.home_accessibility_folder_created);
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
                }
            } else if (isAddToFolder) {
                // Adding to an existing folder uses the same callback pattern as folder creation.
                final DropEvent dropEvent = new DropEvent(false, 8,
                        isLocalDrag);
                ResultBase resultCallback = new ResultBase() {

                    @Override
                    public void onResult(Item newItem) {
                        ArrayList<Item> updatedItems = new ArrayList<>(1);
                        // The result is cast to FolderItem, and its item count is sent as the
                        // tracking value.
                        int folderItems = mStageModel.getNumberOfItemsInFolder((FolderItem) newItem);
                        TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                "AppAddedToFolder", "",
                                folderItems);

                        // A local drag removes the dragged item from the stage model and keeps the
                        // hidden view hidden; a drag from elsewhere restores the view and tells
                        // the adapter the content changed.
                        if (isLocalDrag) {
                            updatedItems.add(item);
                            mStageModel.removeItemWithId(item.getUniqueId());
                            cleanup(false);
                            mStageModel.updateModel(updatedItems);
                            dropCallback.dropFinished(1, dropEvent);
                        } else {
                            cleanup(true);
                            mAdapter.notifyContentChanged();
                            dropCallback.dropFinished(1, dropEvent);
                        }
                    }
                };
                // As in folder creation, operation 16 creates the item first and then adds the
                // result to the folder.
                if (operation == 16) {
                    mItemCreator.create(item, new ResultBase() {

                        @Override
                        public void onResult(final Item newItem) {
                            mItemCreator.addItemToFolder(overlappedItem, newItem, resultCallback,
                                    mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    mItemCreator.addItemToFolder(overlappedItem, item, resultCallback,
                            mMainThreadHandler);
                }
            } else if (isMovePackItem) {
                // Placement in an empty cell: a local drag moves the existing item, any other drag
                // adds a new one through ItemCreator.
                final DropEvent dropEvent = new DropEvent(false, 4,
                        isLocalDrag);
                if (isLocalDrag) {
                    // The view of the item being dragged is made visible again at its destination.
                    mStagePresenter.getCurrentDragItem().setVisible(true);
                    // Edit mode is entered only when the item is dropped on its own location and
                    // was never dragged off it, so a long press released on the same cell opens
                    // edit mode.
                    boolean moved = !item.getLocation().equals(location);
                    if (!moved && !mIsItemDraggedOutsideOriginalLocation) {
                        mStagePresenter.enterEditMode();
                    }
                    // The location is set before adding, and only items whose page view name
                    // matches this stage are added; a mismatch or a refused add is logged and
                    // reported as failure.
                    item.setLocation(location);
                    if (item.getPageViewName().equals(mStageModel.getPageViewName())) {
                        if (mStageModel.addItemToStage(item)) {
                            if (moved) {
                                TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                        "ItemMoved", "",
                                        location.position);
                            }
                            dropCallback.dropFinished(1, dropEvent);
                        } else {
                            Log.e(TAG, "Item " + item.getPackageName() + " not added to the stage.");
                            dropCallback.dropFinished(0, null);
                        }
                    } else {
                        Log.e(TAG, "Item " + item.getPackageName() +
                                " to move not part of the stage context");
                        dropCallback.dropFinished(0, null);
                    }
                    // Drop state is reset on every local outcome, after the callback has been
                    // told.
                    cleanup(true);
                } else {
                    // The new item gets the stage's page view name and the copied drop location
                    // before it is added.
                    ResultBase resultCallback = new ResultBase() {

                        @Override
                        public void onResult(final Item addedItem) {
                            addedItem.setPageViewName(mStageModel.getPageViewName());
                            addedItem.setLocation(location);
                            mStageModel.addItemToStage(addedItem);
                            cleanup(true);
                            TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                    "ItemAdded",
                                    TrackingUtil.getTrackingName(item),
                                    addedItem.getLocation().position);
                            dropCallback.dropFinished(1, dropEvent);
                        }
                    };

                    // Operation 16 creates a new item; any other operation copies the dragged one.
                    if (operation == 16) {
                        mItemCreator.create(item, resultCallback, mMainThreadHandler);
                    } else {
                        mItemCreator.copy(item, resultCallback, mMainThreadHandler);
                    }
                }
            } else {
                // An occupied cell that allows neither folder action rejects the drop.
                dropCallback.dropFinished(0, null);
                cleanup(true);
            }
            // Runs as soon as the branch returns, before any asynchronous ItemCreator result
            // arrives.
            mDropHintHelper.stopHinting(true);
        } else {
            dropCallback.dropFinished(0, null);
            cleanup(true);
        }
    }

    /**
     * Always returns true, even when the item is not accepted or does not support hinting.
     */
    @Override
    public boolean enter(Transferable transferable, Image dragImage,
            DropTarget.TransferEvent event) {
        // Hint views are prepared only when the transferable has a component and a drag image
        // exists; the grid's cell size sizes the hint.
        if (transferable != null && transferable.supportsHinting() &&
                mStageModel.acceptItem(transferable.getItem())) {
            Grid grid = mStagePresenter.getGrid();
            if (transferable.getComponent() != null && dragImage != null) {
                mDropHintHelper.setView(mStageView);
                mDropHintHelper.setupHint(transferable, grid.getCellWidth(), grid.getCellHeight());
            }

            // Clears any stale location before a new one is chosen.
            mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
            if (!mStageModel.isFull()) {
                // Reserves one pending slot for the incoming item; cleanup resets this to 0.
                mStageView.setPendingItemCount(1);

                // Initialize with the position the dragged item is entering
                ComponentTransform.projectScreenPointOnComponent(mStageView,
                        event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
                // Column and row are clamped into the grid, so with 4 columns a computed column of
                // 5 becomes 3 and -1 becomes 0.
                int col = MathUtil.clamp(mStagePresenter.getCol((int) mCoordsOver[0]),
                        0, grid.getNumCols() - 1);
                int row = MathUtil.clamp(mStagePresenter.getRow((int) mCoordsOver[1]),
                        0, grid.getNumRows() - 1);
                // A null location means the cell maps to no stage position, so no hint is shown
                // and nothing is packed.
                ItemLocation entryLocation = mAdapter.getLocationForColRow(col, row);
                if (entryLocation != null) {
                    displayHint(grid, entryLocation, col, row);
                    if (!mStageModel.isEmpty()) {
                        // Pack items to a temporary positions while dragging
                        mStageModel.packItems(entryLocation.position);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Marks the item as having left its original location, so a later drop there does not open
     * edit mode, then resets all drop state.
     */
    @Override
    public void exit(Transferable transferable, Image dragImage) {
        mIsItemDraggedOutsideOriginalLocation = true;
        cleanup(true);
    }

    /**
     * Drags that cannot be hinted or that the model refuses are ignored.
     */
    @Override
    public void over(Transferable transferable, TransferView view, TransferEvent event) {
        final Item draggedItem = transferable.getItem();
        final Grid grid = mStagePresenter.getGrid();

        if (transferable.supportsHinting() && mStageModel.acceptItem(draggedItem)) {

            // The previous projected point is copied before mCoordsOver is overwritten, so
            // handleItemMovement can compare old and new positions.
            float[] lastCoord = mCoordsOver.clone();
            ComponentTransform.projectScreenPointOnComponent(mStageView, event.xScreenItemPosition,
                    event.yScreenItemPosition, mCoordsOver);
            int col = MathUtil.clamp(mStagePresenter.getCol((int) mCoordsOver[0]),
                    0, grid.getNumCols() - 1);
            int row = MathUtil.clamp(mStagePresenter.getRow((int) mCoordsOver[1]),
                    0, grid.getNumRows() - 1);
            ItemLocation overLocation = mAdapter.getLocationForColRow(col, row);

            if (overLocation != null) {
                // The flag is latched: once the pointer is over a location other than the item's
                // own, only the setter can clear it.
                if (!mIsItemDraggedOutsideOriginalLocation &&
                        !overLocation.equals(transferable.getItem().getLocation())) {
                    mIsItemDraggedOutsideOriginalLocation = true;
                }
                final Item overlappedItem = mStageModel.getItemAtLocation(overLocation);
                boolean isMovePackItem = overlappedItem == null;

                if (overlappedItem != null) {
                    // An occupied cell is first offered to shift its item; if it moves, the cell
                    // is now free, so it is hinted and the order change announced.
                    if (handleItemMovement(overlappedItem, event.xScreenItemPosition,
                            event.yScreenItemPosition, lastCoord)) {

                        // An item got moved, need to redraw the page
                        displayHint(grid, overLocation, col, row);
                        mStageModel.notifyOrderChanged();
                    } else {
                        final long overlappedId = overlappedItem.getUniqueId();
                        // If the item did not move, the choice is between starting a new folder
                        // and adding to an existing one.
                        final boolean isCreateFolder =
                                mStageModel.canCreateContainer(draggedItem, overlappedItem);
                        final boolean isAddToFolder =
                                mStageModel.acceptItem(overlappedItem, draggedItem);

                        if (isCreateFolder) {
                            final PageItemView overlappedPageItem =
                                    mStageView.getPageItem(overlappedId);
                            // The cell hint moves to this location, and is hidden again before the
                            // folder hint is created on the item's view.
                            if (!overLocation.equals(mLocation)) {
                                mDropHintHelper.hideHint(mLocation);
                                mLocation.set(overLocation);
                            }
                            if (overlappedPageItem != null) {
                                mDropHintHelper.hideHint(mLocation);
                                mFolderHintManager.createHint(overlappedPageItem, view);
                            }
                        } else if (isAddToFolder) {
                            final PageItemView overlappedPageItem =
                                    mStageView.getPageItem(overlappedId);
                            if (!overLocation.equals(mLocation)) {
                                mDropHintHelper.hideHint(mLocation);
                                mLocation.set(overLocation);
                            }
                            // The folder animation and accessibility announcement happen only when
                            // the pointer reaches a different folder than last time, not on every
                            // over() call.
                            if (mOverlappedFolderId != overlappedId) {
                                resetFolderHint(true);
                                Accessibility accessibility = mScene.getAccessibility();
                                if (accessibility.isEnabled() && overlappedPageItem != null) {
                                    accessibility.sendEvent(
                                            AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                            overlappedPageItem.getButton().getDescription());
                                }
                                mOverlappedFolderId = overlappedId;
                                mFolderHintManager.animateFolder(overlappedPageItem, view);
                            }
                        } else {
                            // Cannot create or add to folder.
                            resetFolderHint(true);
                            // Clearing the id makes a later return to the same folder restart its
                            // animation.
                            mOverlappedFolderId = Long.MIN_VALUE;
                        }
                    }
                }

                // An empty cell gets a cell hint, which also clears any folder hint.
                if (isMovePackItem) {
                    displayHint(grid, overLocation, col, row);
                }
            } else {
                // Drop item is completely out of boundaries. Reset any temporary UI.
                resetFolderHint(true);
                mOverlappedFolderId = Long.MIN_VALUE;
                mDropHintHelper.hideHint(mLocation);
                mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                mIsItemDraggedOutsideOriginalLocation = true;
            }
        }
    }

    /**
     * Sets the adapter for the stage.
     *
     * @param adapter The StageAdapter
     */
    public void setAdapter(StageAdapter adapter) {
        // Must be set before any drag callback; enter(), over() and drop() use the adapter without
        // a null check.
        mAdapter = adapter;
    }

    /**
     * @param itemDraggedOutsideOriginalLocation True if the dragged item was dragged outside
     * of its original location during the current drag.
     */
    public void setItemDraggedOutsideOriginalLocation(boolean itemDraggedOutsideOriginalLocation) {
        // The only way to clear this flag; exit(), over() and drop preparation only ever set it to
        // true.
        mIsItemDraggedOutsideOriginalLocation = itemDraggedOutsideOriginalLocation;
    }

    /**
     * @param stageHintPositionCalculator The stage hint position calculator to set.
     */
    public void setStageHintPositionCalculator(StageHintPositionCalculator
            stageHintPositionCalculator) {
        // Optional: while null, displayHint shows no cell hint and folder hints fall back to the
        // default positioning.
        mStageHintPositionCalculator = stageHintPositionCalculator;
    }

    /**
     * Sets the view used for the drop target area.
     *
     * @param stageView The StageView
     */
    public void setView(StageView stageView) {
        // Must be set before any drag callback or cleanup, which use the view without a null
        // check.
        mStageView = stageView;
    }

    /**
     * Connects the generic folder hint logic to this target: its overrides read and write the
     * outer class's hidden-item and folder-hint fields and schedule work on the main-thread
     * handler.
     */
    private final class StageFolderHintManager extends FolderHintManager {

        public StageFolderHintManager(Scene scene, UserSettings settings) {
            super(scene, 1.15F, settings);
        }

        @Override
        protected long getHiddenItemId() {
            // Returns the same field that drop() checks when deciding whether to create a folder.
            return mHiddenItemId;
        }

        @Override
        protected void moveToCurrentPage() {
            moveFolderHintViewToCurrentPage();
        }

        @Override
        protected void positionFolderHint(Image hint, long overlappedFolderId) {
            // Uses the position calculator with the overlapped item's location and its adapter
            // column and row; falls back to the default when there is no calculator, the item or
            // its location is missing, or the calculator returns false.
            boolean positionSet = false;
            if (mStageHintPositionCalculator != null) {
                Item item = mStageModel.getItemWithId(overlappedFolderId);
                ItemLocation location = item == null ? null : item.getLocation();
                if (location != null) {
                    positionSet = mStageHintPositionCalculator.positionFolderHint(hint,
                            mStagePresenter.getGrid(),
                            location, mAdapter.getCol(location), mAdapter.getRow(location),
                            mStagePresenter.isLandscape());
                }
            }
            if (!positionSet) {
                super.positionFolderHint(hint, overlappedFolderId);
            }
        }

        @Override
        protected boolean postDelayed(Runnable runnable, long delay) {
            // Delayed work runs on the main-thread handler, so removeCallbacks can cancel the same
            // runnable.
            return mMainThreadHandler.postDelayed(runnable, delay);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }

        @Override
        protected void reset() {
            // Resets with the hidden view made visible again.
            resetFolderHint(true);
        }

        @Override
        protected void setFolderHintView(Image image) {
            // Stores the hint image that resetFolderHint later hides and drops.
            mFolderHintView = image;
        }

        @Override
        protected void setHiddenItemId(long id) {
            // Setting this id marks an item as hidden, which makes resetFolderHint do its work and
            // lets drop() create a folder.
            mHiddenItemId = id;
        }

        @Override
        protected void setHiddenView(PageItemView pageItemView) {
            // The view stored here is the one resetFolderHint shows again.
            mHiddenView = pageItemView;
        }

        @Override
        protected void setOverlappedFolderId(long folderId) {
            // Writes the same id that over() compares to decide whether to restart the folder
            // animation.
            mOverlappedFolderId = folderId;
        }
    }
}
