/*
 * Shows one folder's contents above the scene and routes its events to outside listeners. The
 * constructor builds a single model, presenter, adapter, background view and folder view, wires
 * them together, and reuses them for every folder opened. open loads the folder into the model,
 * fills the adapter, attaches the background to the open-folder layer with the folder view inside
 * it, then hands control to the presenter. close asks the presenter to close, and the teardown
 * runs in the onClose callback the presenter reports. onDestroy must be the last call, because it
 * nulls the presenter, adapter, model and view.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.ItemViewOptionChecker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.transfer.TransferHandler;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

public class FolderOpener {

    /**
     * Kept in a field so the same instance that was registered in the constructor can be removed
     * from the presenter in onDestroy.
     */
    private final OpenFolderPresenter.OpenFolderPresenterListener mListener;

    /**
     * Outside listeners. Null is ignored on add and remove. Duplicates are kept, so a listener
     * added twice is notified twice.
     */
    private final List<OpenFolderListener> mListeners;

    private final PackageHandler mPackageHandler;

    private OpenFolderAdapter mAdapter;

    private OpenFolderBackgroundView mBgView;

    /**
     * The folder icon view being shown. It is set in open and cleared in onClose.
     */
    private FolderItemView mFolderItemView;

    /**
     * True from a successful open until the presenter's onClose. open will not reopen while it is
     * set, and close and the back button do nothing while it is clear.
     */
    private boolean mIsOpen = false;

    private OpenFolderModel mModel;

    private OpenFolderPresenter mPresenter;

    private final Scene mScene;

    private OpenFolderView mView;

    public FolderOpener(Scene scene, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager,
            ResourceHandler resourceHandler,
            StatisticsManager statisticsTracker, DialogHandler dialogHandler,
            TransferHandler transferHandler, KeyboardFocusManager keyboardFocusManager,
            Resources res, ItemCreator itemCreator,
            UserSettings userSettings) {
        mScene = scene;
        mPackageHandler = packageHandler;
        mListeners = new ArrayList<OpenFolderListener>();

        mModel = new OpenFolderModel(storage, mPackageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);
        mPresenter = new OpenFolderPresenter(mScene, mModel, statisticsTracker,
                dialogHandler, transferHandler);
        mAdapter = new OpenFolderAdapter(mScene, mModel, mPresenter, res, userSettings);
        mPresenter.setAdapter(mAdapter);

        // Created once and reused. Each open adds it to the open-folder layer, and each close
        // removes it.
        mBgView = new OpenFolderBackgroundView(mScene) {
            @Override
            public void onClick(float x, float y) {
                super.onClick(x, y);
                // A tap on the background closes the folder with animation.
                FolderOpener.this.close(true);
            }
        };

        mView = new OpenFolderView(mScene, keyboardFocusManager);
        mPresenter.setView(mView);

        mListener = new OpenFolderPresenter.OpenFolderPresenterListener() {
            @Override
            public void onClose(boolean inTransferMode) {
                // This guard makes a second onClose for the same open do nothing. Listeners are
                // told first, while the views are still in the scene and the model is still
                // loaded. Resetting the checker means the next open shows uninstall badges only if
                // its own mode asks for them.
                if (mIsOpen) {
                    notifyOnClosed(inTransferMode);
                    mView.removeFromScene();
                    mBgView.removeFromScene();
                    mAdapter.setItemViewOptionChecker(null);
                    mModel.unload();
                    mFolderItemView = null;
                    mIsOpen = false;
                    mScene.invalidate();
                }
            }

            @Override
            public void onCannotUninstall(Item item) {
                notifyOnCannotUninstall(item);
            }

            @Override
            public void onUninstall(Item item) {
                notifyOnUninstall(item);
            }

            @Override
            public void onDelete() {
                notifyOnDeletePressed();
            }

            @Override
            public void onFolderItemLongPressed(Item item) {
                notifyOnLongPressed(item);
            }

            @Override
            public void onFolderItemDropped(Item item, boolean success) {
                notifyOnFolderItemDropped(item, success);
            }
        };
        mPresenter.addOpenFolderPresenterListener(mListener);
    }

    /**
     * Maps a layout name to its normal-mode value. For example, "apptray" gives 5 and "desktop"
     * gives 1. Both values have bit 1 set and bit 2 clear, so open and setMode install no
     * uninstall checker for them. Any other name throws IllegalArgumentException, and a null name
     * throws NullPointerException from the string switch.
     */
    public static int getOpenFolderNormalMode(String layout) {
        switch (layout) {
            case "apptray":
                return 5;
            case "stage_dynamic":
            case "stage":
            case "desktop_automatic":
            case "desktop":
                return 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Uninstall-mode values have bit 2 set: 22 is 16+4+2 and 2 is 2. open and setMode therefore
     * install an ItemViewOptionChecker for either value. Unknown names throw just as in the
     * normal-mode lookup.
     */
    public static int getOpenFolderUninstallMode(String layout) {
        switch (layout) {
            case "apptray":
                return 22;
            case "stage_dynamic":
            case "stage":
            case "desktop_automatic":
            case "desktop":
                return 2;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * This method and the other notify methods, apart from notifyOnClosed, iterate mListeners
     * directly. A listener must not add or remove listeners from inside these callbacks, or the
     * iteration throws ConcurrentModificationException.
     */
    private void notifyOnCannotUninstall(Item item) {
        for (OpenFolderListener listener : mListeners) {
            listener.onCannotUninstall(item);
        }
    }

    private void notifyOnClosed(boolean inTransferMode) {
        // Create copy of listeners to avoid concurrent modifications
        List<OpenFolderListener> listeners = new ArrayList<OpenFolderListener>(mListeners);
        for (OpenFolderListener listener : listeners) {
            listener.onFolderClosed(inTransferMode);
        }
    }

    private void notifyOnDeletePressed() {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderDeletePressed();
        }
    }

    private void notifyOnFolderItemDropped(Item item, boolean success) {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderItemDropped(item, success);
        }
    }

    private void notifyOnLongPressed(Item item) {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderItemLongPressed(item);
        }
    }

    private void notifyOnUninstall(Item item) {
        for (OpenFolderListener listener : mListeners) {
            listener.onUninstall(item);
        }
    }

    public void addOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Does nothing when no folder is open. Views and model are not torn down here but in the
     * presenter's onClose callback.
     */
    public void close(boolean animate) {
        if (mIsOpen) {
            mPresenter.close(animate);
        }
    }

    /**
     * Returns null only after onDestroy has cleared the model.
     */
    public FolderItem getFolderItem() {
        if (mModel != null) {
            return mModel.getClosedFolderItem();
        } else {
            return null;
        }
    }

    public OpenFolderView getOpenFolderView() {
        return mView;
    }

    public boolean hasFolderOpen() {
        return mIsOpen;
    }

    public boolean isInUninstallmode() {
        return mPresenter.isInUninstallMode();
    }

    /**
     * Returns true when the press was consumed, which is when a folder was open and has started
     * its animated close.
     */
    public boolean onBackButtonPressed() {
        final boolean wasOpen = mIsOpen;
        if (mIsOpen) {
            close(true);
        }
        return wasOpen;
    }

    /**
     * Closing is requested before the listeners are cleared and the presenter listener is removed.
     * The presenter listener is removed before the presenter is destroyed. After this method, any
     * call that uses the presenter, adapter, model or view throws NullPointerException.
     */
    public void onDestroy() {
        if (mIsOpen) {
            close(false);
        }
        mListeners.clear();
        mPresenter.removeOpenFolderPresenterListener(mListener);
        mPresenter.onDestroy();
        mPresenter = null;
        mView.close(false);
        mView = null;
        mBgView = null;
        mAdapter.onDestroy();
        mAdapter = null;
        mModel.onDestroy();
        mModel = null;
    }

    public void onResume() {
        mPresenter.onResume();
    }

    /**
     * Ignored when a folder is already open, the view is null, or the presenter reports a transfer
     * in progress. The model is loaded before the adapter is initialized because the adapter
     * copies mModel.getItems(). The background is attached and sized to the scene before the
     * folder view goes inside it. mIsOpen is set only after the presenter has opened.
     */
    public void open(FolderItemView folderItemView, int openFolderMode, float z) {
        if (!mIsOpen && folderItemView != null && !mPresenter.isInTransfer()) {
            mFolderItemView = folderItemView;
            // The view's item must be a FolderItem, or this cast throws ClassCastException.
            mModel.load((FolderItem) folderItemView.getItem());
            mAdapter.initialize(mModel.getItems());

            mScene.findById(R.id.open_folder_layer).addChild(mBgView);
            mBgView.setSizeTo(mScene);
            mBgView.addChild(mView);
            mView.setZ(z);

            // Uninstall mode bit
            if ((openFolderMode & 2) == 2) {
                // For example, modes 2 and 22 pass this test while 1 and 5 do not. A normal-mode
                // open therefore keeps the null checker left by the last onClose.
                ItemViewOptionChecker checker = new ItemViewOptionChecker(mPackageHandler);
                mAdapter.setItemViewOptionChecker(checker);
            }

            // The checker is set before the adapter is attached, so the first item views are built
            // with the correct badges.
            mView.setAdapter(mAdapter);

            mPresenter.open(mFolderItemView, openFolderMode);
            mIsOpen = true;
        }
    }

    /**
     * locateItem runs even when open was ignored, for instance because a folder was already open
     * or a transfer was in progress.
     */
    public void openAndLocate(FolderItemView folderItemView, int openFolderMode, Item item,
            float z) {
        open(folderItemView, openFolderMode, z);
        mPresenter.locateItem(item);
    }

    /**
     * Does nothing after onDestroy has nulled the view.
     */
    public void refreshViewContent() {
        if (mView != null) {
            mView.reloadViewContent();
        }
    }

    public void removeOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Unlike open, this method does not check mIsOpen. For example, mode 22 installs a checker and
     * refreshes the items, and mode 5 (5&2 is 0, 5&1 is 1) removes it and refreshes. A mode with
     * neither bit, such as 4, still reaches the presenter but leaves the checker and the items as
     * they were.
     */
    public void setMode(int openFolderMode) {
        mPresenter.setMode(openFolderMode);
        // Bit 2 is the uninstall mode, bit 1 the normal mode
        if ((openFolderMode & 2) == 2) {
            ItemViewOptionChecker checker = new ItemViewOptionChecker(mPackageHandler);
            mAdapter.setItemViewOptionChecker(checker);
            mAdapter.notifyContentChanged();
        } else if ((openFolderMode & 1) == 1) {
            mAdapter.setItemViewOptionChecker(null);
            mAdapter.notifyContentChanged();
        }
    }

    /**
     * Receives the presenter's events as relayed by FolderOpener. onFolderClosed is delivered over
     * a copy of the list, so it may add or remove listeners.
     */
    public interface OpenFolderListener {

        void onCannotUninstall(Item item);

        void onFolderItemDropped(Item item, boolean success);

        void onFolderItemLongPressed(Item item);

        void onFolderClosed(boolean inTransferMode);

        void onFolderDeletePressed();

        void onUninstall(Item item);
    }
}
