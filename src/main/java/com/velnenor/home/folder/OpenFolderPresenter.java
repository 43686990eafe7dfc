/*
 * Coordinates an open folder's view, adapter and model: it opens and closes the folder view,
 * routes item clicks to launching or to uninstall callbacks, and renames the folder through a
 * dialog. A long press starts a drag through the TransferHandler, with mDragSource as the source.
 * While the item is over the grid, the inner OpenFolderDropTarget moves a hole in the adapter, and
 * on drop it writes the new item order to the model. mDraggedView is the shared drag state: set on
 * long press, and cleared when the drag completes, is cancelled or is dropped. setView and
 * setAdapter must be called before open, close, setMode or any drag, because those use mView and
 * mAdapter without null checks.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles open folder-related behavior.
 */
public class OpenFolderPresenter implements DialogActionResultHandler.DialogActionListener,
        OpenFolderAdapter.FolderDataObserver, PageItemViewListener {

    /**
     * Null until setView is called; later setView calls with null keep the current view.
     */
    private OpenFolderView mView;

    /**
     * Replaced by setAdapter, which moves this presenter's folder-data observer registration from
     * the old adapter to the new one.
     */
    private OpenFolderAdapter mAdapter;

    private final OpenFolderModel mModel;

    private final Context mContext;

    private final Scene mScene;

    private final StatisticsManager mStatisticsManager;

    /**
     * Item whose click launched something, kept so onResume can clear its stay-pressed state.
     */
    private PageItemView mClickedView;

    private final TransferHandler mTransferHandler;

    /**
     * The component with id open_folder; over() projects screen points into its coordinate space.
     */
    private Component mDropTargetView;

    private final DialogHandler mDialogHandler;

    /**
     * First entry of the default folder-name array; the edit icon is shown only while the folder
     * label equals this string.
     */
    private final String mDefaultLabel;

    /**
     * Listeners are notified in insertion order; add does not check for duplicates, so a listener
     * added twice is called twice.
     */
    private final List<OpenFolderPresenterListener> mListeners = new ArrayList<OpenFolderPresenterListener>();

    private final OpenFolderDropTarget mDropTarget;

    /**
     * Non-null from a long press until the drag completes, is cancelled or is dropped here;
     * notifyClose reports this as the in-transfer flag.
     */
    private PageItemView mDraggedView = null;

    /**
     * Makes open and close no-ops when the folder is already in the requested state.
     */
    private boolean mIsOpen;

    /**
     * Set from mode bit 4; decides whether an item dropped on a non-persistent target outside the
     * folder is put back or removed.
     */
    private boolean mIsPersistentMode;

    /**
     * Set from mode bit 2; in this mode clicks ask for uninstall instead of launching the item.
     */
    private boolean mIsUninstallMode;

    private final OpenFolderView.OpenFolderViewListener mOpenFolderViewListener =
            new OpenFolderView.OpenFolderViewListener() {

        @Override
        public void onClose() {
            // The view closed itself, so only the state is reset and the listeners are told;
            // unlike close(), no accessibility announcement is sent.
            mIsOpen = false;
            notifyClose();
        }

        @Override
        public void onLabelClicked() {
            // Opens the rename dialog filled with the current name; the result arrives in
            // onDialogActionPerformed because the constructor registered this presenter for the
            // FOLDER_NAME action code.
            DialogFactory.showDialog(DialogFactory.Action.FOLDER_NAME.getTag(),
                    FolderNameDialogFragment.newInstance(
                            DialogFactory.Action.FOLDER_NAME.getActionCode(),
                            R.string.home_folder_dialog_folder_name_txt,
                            mModel.getFolderName()));
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onDeleteClicked() {
            notifyDelete();
        }
    };

    /**
     * Constructs a {@link OpenFolderPresenter}.
     * @param scene the scene that the open folder view is displayed in
     * @param model the open folder backend
     * @param statisticsManager the statistics manager
     * @param dialogHandler the {@link DialogHandler}
     * @param transferHandler the transfer handler
     */
    public OpenFolderPresenter(Scene scene, OpenFolderModel model, StatisticsManager statisticsManager,
                               DialogHandler dialogHandler, TransferHandler transferHandler) {
        // Strings and click handling use the application context, not the scene's own context.
        mContext = scene.getContext().getApplicationContext();
        mScene = scene;
        mModel = model;
        mStatisticsManager = statisticsManager;
        mTransferHandler = transferHandler;
        mDialogHandler = dialogHandler;
        // Paired with the removal in onDestroy.
        mDialogHandler.addDialogActionListener(
                DialogFactory.Action.FOLDER_NAME.getActionCode(), this);
        mDropTarget = new OpenFolderDropTarget(scene);
        // Lets the drop target react to model changes while a drag is in progress; the observer is
        // removed in onDestroy.
        mModel.addModelObserver(mDropTarget);
        mDefaultLabel = mContext.getResources().getStringArray(R.array.home_folder_name_default_txt)[0];
    }

    /**
     * Receives the outcome of transfers started in handleOnLongPressEvent.
     */
    private final DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferItem, DropEvent dropEvent) {

            // Local drops were already committed by OpenFolderDropTarget.drop, so only drops
            // outside the folder change the model here.
            if (!dropEvent.isLocal) {
                // A persistent target takes the item out of the folder, so it is removed from the
                // model and the adapter's holes are closed.
                if (dropEvent.targetPersistent) {
                    mModel.removeItemWithId(mDraggedView.getItem().getUniqueId());
                    mAdapter.removeHoles();
                } else {
                    // In persistent mode, a drop on a non-persistent target puts the item back
                    // into the adapter; otherwise it is removed as well.
                    if (mIsPersistentMode) {
                        if (mDraggedView != null) {
                            mAdapter.dropItem(mDraggedView.getItem());
                        }
                    } else {
                        mModel.removeItemWithId(mDraggedView.getItem().getUniqueId());
                        mAdapter.removeHoles();
                    }
                }
            }

            // The drag state is cleared after every completion, local or not.
            mDraggedView = null;
            mAdapter.clearPickup();
        }

        @Override
        public void onTransferCanceled(Transferable transferItem) {
            // Undoes the long press: the dragged view is made visible again, and the picked-up
            // item is returned to the adapter and the content refreshed.
            transferItem.getComponent().setVisible(true);
            mAdapter.clearPickup();

            if (mDraggedView != null) {
                mAdapter.dropItem(mDraggedView.getItem());
                mDraggedView = null;
                mAdapter.notifyContentChanged();
            }
        }
    };

    /**
     * This listener is called from {@link OpenFolderPresenter} when
     * something of interest occurs.
     */
    public interface OpenFolderPresenterListener {

        /**
         * Called when an item in the folder is long pressed and starts being dragged.
         *
         * @param item the long pressed item
         */
        void onFolderItemLongPressed(Item item);

        /**
         * Called when an item has been dropped in the folder.
         *
         * @param item the dropped item
         * @param added whether the adapter accepted the dropped item
         */
        void onFolderItemDropped(Item item, boolean added);

        /**
         * Called when the open folder view is closed.
         *
         * @param inTransferMode whether the closing happened when an item was being transferred
         */
        void onClose(boolean inTransferMode);

        /**
         * Called when the delete button is clicked.
         */
        void onDelete();

        /**
         * Called when an item that cannot be uninstalled is clicked in uninstall mode.
         * @param item the clicked item
         */
        void onCannotUninstall(Item item);

        /**
         * Called when the uninstall option is selected.
         * @param item which item to uninstall
         */
        void onUninstall(Item item);
    }

    /**
     * Add a listener to listen to changes when the {@link OpenFolderPresenter} state changes.
     *
     * @param listener the listener instance
     */
    public void addOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.add(listener);
    }

    /**
     * Closes the folder content with or without animation.
     *
     * @param smooth - true for animation
     */
    public void close(boolean smooth) {
        // Does nothing when already closed; the announcement is sent only when the scene has
        // accessibility and it is enabled.
        if (mIsOpen) {
            mView.close(smooth);
            mIsOpen = false;
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_closed));
            }
        }
    }

    /**
     * @return {@code true} if an item is being moved around in a folder.
     */
    public boolean isInTransfer() {
        // All three must hold: a drag started here is still recorded, the handler is busy, and the
        // active transfer belongs to mDragSource, so a drag from elsewhere returns false.
        return mDraggedView != null
                && mTransferHandler.isInTransfer()
                && mTransferHandler.isOurTransfer(mDragSource);
    }

    /**
     * @return {@code true} when in uninstall mode.
     */
    public boolean isInUninstallMode() {
        return mIsUninstallMode;
    }

    /**
     * Tell the {@link OpenFolderView} to move an item into view.
     *
     * @param item - the item to locate
     */
    public void locateItem(Item item) {
        mView.locateItem(item);
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // Not needed now
    }

    @Override
    public void onClicked(PageItemView itemView) {
        // In normal mode, handleClick returning true means the click was handled; the view is then
        // remembered for onResume and the item's start count is increased. In uninstall mode, the
        // adapter decides which callback listeners get, and without an adapter the click is
        // ignored.
        final Item item = itemView.getItem();
        if (!isInUninstallMode()) {
            if (itemView.handleClick(mContext)) {
                mClickedView = itemView;
                mStatisticsManager.incrementStartCount(item);
            }
        } else {
            if (mAdapter != null) {
                boolean canBeUninstalled = mAdapter.isUninstallOptionEnabled(item);
                if (canBeUninstalled) {
                    notifyUninstall(item);
                } else {
                    notifyCannotUninstall(item);
                }
            }
        }
    }

    /**
     * Should be called before losing the reference to the presenter.
     */
    public void onDestroy() {
        // Undoes the registrations made by setView and the constructor, and drops all presenter
        // listeners.
        if (mView != null) {
            mView.setListener(null);
        }
        mModel.removeModelObserver(mDropTarget);
        mDialogHandler.removeDialogActionListener(DialogFactory.Action.FOLDER_NAME.getActionCode());
        mListeners.clear();
    }

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle extras) {
        // Only FOLDER_NAME results with extras are handled; the new name is read from the
        // "message" key, and a missing name leaves the model unchanged.
        if (actionCode == DialogFactory.Action.FOLDER_NAME.getActionCode() && extras != null) {
            String folderName = extras.getString("message");
            if (folderName != null) {
                mModel.setFolderName(folderName);
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    // The renamed-folder string is formatted with the new name before it is
                    // announced.
                    String message =
                            String.format(mScene.getContext().getString(
                                    R.string.home_accessibility_folder_renamed), folderName);
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, message);
                }
            }
        }
    }

    @Override
    public void onFolderNameChanged(String folderName) {
        // Keeps the edit icon in sync when the adapter reports a rename.
        updateEditIconVisibility(folderName);
    }

    @Override
    public void onLongPress(PageItemView pageItemView, float x, float y) {
        handleOnLongPressEvent(pageItemView, x, y);
    }

    /**
     * Releases the pressed state of the last clicked item.
     */
    public void onResume() {
        // Clears the pressed look left on the launched item once the home screen resumes.
        if (mClickedView != null) {
            mClickedView.setStayPressed(false);
            mClickedView = null;
        }
    }

    /**
     * Displays the folder content.
     *
     * @param folderIcon to know its screen position
     * @param mode used mode for entering folder view
     */
    public void open(Component folderIcon, int mode) {
        if (!mIsOpen) {
            // Mode bits: 4 is persistent, 2 is uninstall, 0x10 shows the delete button; for
            // example 0x14 gives persistent, not uninstall, with the delete button.
            mIsPersistentMode = (mode & 4) == 4;
            mIsUninstallMode = (mode & 2) == 2;
            mView.setShowDeleteButton((mode & 0x10) == 0x10);
            // The edit icon is set from the adapter's name before the view opens.
            updateEditIconVisibility(mAdapter.getFolderName());
            mView.open(folderIcon);
            mIsOpen = true;
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_opened));
            }
        }
    }

    /**
     * Remove a listener from the {@link OpenFolderPresenter}.
     *
     * @param listener the listener instance
     */
    public void removeOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Set the backend for this presenter.
     *
     * @param adapter the folder backend
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // Either adapter may be null; the observer is unregistered from the old one before it is
        // registered with the new one.
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }
        if (adapter != null) {
            adapter.registerFolderDataObserver(this);
        }
        mAdapter = adapter;
    }

    /**
     * Sets the mode that the folder is opened in.
     * @param mode the mode flags
     */
    public void setMode(int mode) {
        // Same bit decoding as open, but applied even while the folder is open, followed by a
        // relayout.
        mIsPersistentMode = (mode & 4) == 4;
        mIsUninstallMode = (mode & 2) == 2;
        mView.setShowDeleteButton((mode & 0x10) == 0x10);
        mView.layout();
    }

    /**
     * Set the view for the open folder.
     *
     * @param view the {@link OpenFolderView}
     */
    public void setView(OpenFolderView view) {
        if (view != null) {
            mView = view;
            view.setListener(mOpenFolderViewListener);

            // The drop target is attached to the open_folder component under the
            // "DropTarget.DropTarget" property key.
            mDropTargetView = mView.findById(R.id.open_folder);
            mDropTargetView.setProperty("DropTarget.DropTarget", mDropTarget);
        }
    }

    /**
     * Ignored while any transfer is running or when the item is not draggable.
     */
    private void handleOnLongPressEvent(PageItemView itemView, float x, float y) {
        if (!mTransferHandler.isInTransfer() && itemView.isDraggable()) {
            mView.cancelItemPressed();
            // mDraggedView is set before the transfer starts; then the adapter marks the item
            // picked up and its view is hidden until the drop or cancel.
            mDraggedView = itemView;
            mTransferHandler.startTransfer(mDragSource,
                    6, new OpenFolderTransferable(itemView), x, y);

            mAdapter.pickup(itemView.getItem());
            mDraggedView.setVisible(false);
            notifyLongPress(itemView.getItem());
        }
    }

    private void notifyCannotUninstall(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onCannotUninstall(item);
        }
    }

    private void notifyLongPress(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onFolderItemLongPressed(item);
        }
    }

    private void notifyUninstall(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onUninstall(item);
        }
    }

    private void notifyDelete() {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onDelete();
        }
    }

    private void notifyDrop(Item item, boolean added) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onFolderItemDropped(item, added);
        }
    }

    private void notifyClose() {
        for (OpenFolderPresenterListener listener : mListeners) {
            // The flag tells listeners whether the close happened while an item was still being
            // dragged.
            listener.onClose(mDraggedView != null);
        }
    }

    private void updateEditIconVisibility(String label) {
        // A null label gives false, because equals is called on the default label.
        if (mDefaultLabel.equals(label)) {
            mView.setShowEditIcon(true);
        } else {
            mView.setShowEditIcon(false);
        }
    }

    /**
     * Transferable for items dragged from the open folder.
     */
    private class OpenFolderTransferable extends PageItemViewTransferable {

        /**
         * @param view the view to use as dragged view
         */
        public OpenFolderTransferable(PageItemView view) {
            super(view);
        }

        @Override
        public int getRowSpan() {
            // Items dragged out of the folder always occupy a single cell, whatever their size
            // elsewhere.
            return 1;
        }

        @Override
        public int getColSpan() {
            return 1;
        }
    }

    /**
     * Represents the drop target in the open folder.
     * This holds the logic for the open folder drop behavior.
     */
    private class OpenFolderDropTarget implements ModelObserver, DropTarget {

        /**
         * Grid index last chosen for the drag; set by over() and by HoleMaker.run.
         */
        private int mDragPosition;

        /**
         * The scene's view, used only to post and remove the HoleMaker runnable.
         */
        private final View mPostman;

        /**
         * Grid height taken in enter() and used for the edge-scroll zones in over().
         */
        float mViewHeight;

        private final HoleMaker mHoleMaker = new HoleMaker();

        /**
         * @param scene the scene whose view is used to post hole updates
         */
        public OpenFolderDropTarget(Scene scene) {
            mPostman = scene.getView();
        }

        /**
         * Reused buffer for the projected point: index 0 is x, index 1 is y.
         */
        final float[] mCoordsOver = new float[2];

        /**
         * Delays hole moves: each new position replaces any pending run, and run applies the most
         * recent one later on the view's message queue.
         */
        private final class HoleMaker implements Runnable {

            /**
             * -1 means no hole is requested.
             */
            private int mHolePosition = -1;

            private void cancel() {
                // Resetting to -1 lets the next updateHole call post again, even for the same
                // position.
                mHolePosition = -1;
                mPostman.removeCallbacks(this);
            }

            private boolean updateHole(int position) {
                // A repeated position returns false without reposting, so hovering over index 3
                // posts only once.
                if (position != mHolePosition) {
                    mHolePosition = position;
                    mPostman.removeCallbacks(this);
                    mPostman.post(this);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void run() {
                // Skipped when the drag ended before the posted run executed.
                if (mDraggedView != null) {
                    mAdapter.makeRoom(mHolePosition, mDraggedView.getItem());
                    mDragPosition = mHolePosition;
                }
            }
        }

        @Override
        public boolean enter(Transferable transferItem, Image dropPreview, TransferEvent event) {
            // Every transfer is accepted.
            mViewHeight = mView.getGridHeight();
            return true;
        }

        @Override
        public void over(Transferable transferItem, TransferView dropPreview, TransferEvent event) {
            // Scroll zones are the top and bottom eighths: with a height of 800, y below 100
            // scrolls up and y above 700 scrolls down.
            ComponentTransform.projectScreenPointOnComponent(mDropTargetView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
            // Scroll when dragging near the top or bottom edge
            if (mCoordsOver[1] < mViewHeight / 8.0f) {
                mView.scrollContent(-1);
            } else if (mCoordsOver[1] > mViewHeight * 7.0f / 8.0f) {
                mView.scrollContent(1);
            }

            final int position = mView.getItemIndexAtScreenLocation(mCoordsOver);
            // Clamped to 0 for an empty adapter; with 5 items lastIndex is 4, and any index
            // outside 0..4 puts the hole at 4.
            final int lastIndex = Math.max(0, mAdapter.getItemCount() - 1);
            if (position >= 0 && position <= lastIndex) {
                PageItemView itemViewAt = mAdapter.getItemView(position);

                mDragPosition = position;

                // Over a visible item, the half it is in decides where the hole goes.
                if (itemViewAt != null && itemViewAt.isVisible()) {
                    float fraction = mView.getItemViewFraction(mCoordsOver);
                    if (fraction <= 0.5f) {
                        // Left side of the icon
                        handleMoveLeftZone(mDragPosition);
                    } else if (fraction > 0.5f) {
                        // Right side of the icon
                        handleMoveRightZone(mDragPosition);
                    } else {
                        mHoleMaker.cancel();
                    }
                } else {
                    // The hole moved to an empty space
                    mHoleMaker.cancel();

                    if (mDragPosition > mAdapter.getItemCount()) {
                        if (mAdapter.setHole(mDragPosition)) {
                            mAdapter.makeRoom(mDragPosition, null);
                        }
                    }
                }
            } else {
                mDragPosition = lastIndex;
                mHoleMaker.updateHole(mDragPosition);
            }
        }

        /**
         * With 4 columns, positions 3, 7 and 11 are on the right edge.
         */
        private boolean isRightEdge(int position) {
            int nbrOfColumns = mView.getNumberOfColumns();
            return (position % nbrOfColumns == nbrOfColumns - 1);
        }

        /**
         * A hole already at position or position-1 stays. A hole before position moves to
         * position-1, and one after it moves to position; for example, hole 1 and left half of 4
         * gives 3, and hole 6 gives 4.
         */
        private void handleMoveLeftZone(int position) {
            if (mAdapter.getHolePosition() == position - 1 ||
                    mAdapter.getHolePosition() == position) {
                mHoleMaker.cancel();
            } else if (mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(position - 1);
            } else {
                mHoleMaker.updateHole(position);
            }
        }

        /**
         * A hole at position or position+1 stays. A hole before position moves to position, and
         * one after it moves to position+1 unless the item is in the last column; with 4 columns
         * and hole 9, the right half of 5 gives 6, and the right half of 3 changes nothing.
         */
        private void handleMoveRightZone(int position) {
            if (mAdapter.getHolePosition() == position + 1
                    || mAdapter.getHolePosition() == position) {
                mHoleMaker.cancel();
            } else if (mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(position);
            } else if (!isRightEdge(position)) {
                mHoleMaker.updateHole(position + 1);
            }
        }

        @Override
        public void exit(Transferable transferItem, Image dropPreview) {
            // Leaving the folder area drops any pending hole move and closes the folder with
            // animation.
            mHoleMaker.cancel();
            close(true);
        }

        @Override
        public void drop(Transferable transferItem, int dragOperation, Image dropPreview,
                DropCallback callback) {
            // The adapter accepts the item, the drag state is cleared, the holes are removed and
            // the resulting order is written to the model. Only then are the content refreshed,
            // listeners told whether the item was added, and the transfer handler informed.
            mView.enableItemAnimations(false);
            boolean added = mAdapter.dropItem(transferItem.getItem());
            if (mDraggedView != null) {
                mDraggedView = null;
            }
            List<Item> items = mAdapter.removeHoles();
            mModel.updateModelAndItems(items);
            mAdapter.notifyContentChanged();
            notifyDrop(transferItem.getItem(), added);
            callback.dropFinished(1, new DropEvent(true,
                    4, true));
        }

        @Override
        public void onModelItemChanged(Item item) {
        }

        @Override
        public void onModelChanged() {
            // During a drag, if the model no longer contains the dragged item, the transfer is
            // cancelled.
            if (inTransferMode() && mDraggedView != null) {
                List<Item> items = mModel.getItems();
                if (items != null && !items.contains(mDraggedView.getItem())) {
                    mTransferHandler.cancelTransfer();
                }
            }
        }

        private boolean inTransferMode() {
            // The null check on the handler makes this return false rather than throw.
            return mTransferHandler != null && mTransferHandler.isInTransfer()
                && mTransferHandler.isOurTransfer(this);
        }


        @Override
        public void onModelOrderChanged() {
        }

    }
}
