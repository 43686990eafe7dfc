package com.velnenor.home.apptray;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.xmarshmallow.home.R;

/**
 * Representation of the App Tray component.
 */
public class AppTray extends LifeCycleBase implements MainViewResident, TransferView.TransferViewListener {

    /**
     * Shared by the show and hide animations, so opening and closing ease out the same way.
     */
    private static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR
            = new DecelerateInterpolator(1.5f);

    private final Scene mScene;

    private final Context mApplicationContext;

    private final TransferView mTransferView;

    private final FolderOpener mFolderOpener;

    private final KeyboardFocusManager mKeyboardFocusManager;

    private final UserSettings mUserSettings;

    private final FragmentHandler mFragmentHandler;

    private final AppTrayListener mAppTrayListener;

    private AppTrayPresenter mAppTrayPresenter;

    private final AppTrayDropZonePresenter mDropZonePresenter;

    private AppTrayModel mAppTrayModel;

    private AppTrayView mAppTrayView;

    private AppTrayDropZoneView mDropZoneView;

    private ComponentAnimation mAppTrayAnim;

    private AppTraySorter mAppTraySorter;

    private ScaleGestureDetector mScaleGestureDetector;

    private AppTrayAdapter mAppTrayAdapter;

    private Component mAppTrayPageIndicatorView;

    private float mAppTrayPageIndicatorVerticalOffset;

    private ResourceManager mResourceManager;

    private AppTrayActionBar mAppTrayActionBar;

    /**
     * Creates a new instance of AppTray
     *
     * @param scene The component container that owns the AppTray.
     * @param applicationContext The application context.
     * @param rm For finding resources.
     * @param dropZoneCallback Callback for the drop zone space
     * @param width Width of the drop zone
     * @param resourceHandler For handling resource data.
     * @param packageHandler For handling application packages.
     * @param folderManager For handling folder data.
     * @param badgeManager For handling badges.
     * @param storage For handling persistent data.
     * @param statisticsManager For handling app statistics.
     * @param grid Current item grid dimensions.
     * @param transferHandler For handling dragging operations.
     * @param intentHandler For handling intent operations.
     * @param fragmentHandler For handling fragments and the status bar.
     * @param dialogHandler For showing dialog boxes.
     * @param itemCreator For creating item elements.
     * @param transferView View handling transfers
     * @param folderOpener Handler for opening folders
     * @param focusManager Manager used for keyboard navigation
     * @param listener Listener for callbacks from the app tray
     * @param searchableModelsWrapper Wrapper class keeping all the searchable models (App Tray and folders)
     */
    public AppTray(Scene scene, Context applicationContext, ResourceManager rm,
            AppTrayDropZoneView.AppTrayDropZoneSpaceCallback dropZoneCallback, int width,
            ResourceHandler resourceHandler, PackageHandler packageHandler,
            FolderManager folderManager, BadgeManager badgeManager, Storage storage,
            StatisticsManager statisticsManager, Grid grid, TransferHandler transferHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            DialogHandler dialogHandler, ItemCreator itemCreator, TransferView transferView,
            FolderOpener folderOpener, KeyboardFocusManager focusManager,
            AppTrayListener listener, SearchableModelsWrapper searchableModelsWrapper) {
        // Construction order matters. The model must exist before the presenter, the presenter
        // before the adapter, and the adapter before the view and sorter, because each is passed
        // into the next.
        mScene = scene;
        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mFolderOpener = folderOpener;
        mKeyboardFocusManager = focusManager;
        mAppTrayListener = listener;

        // The constructor reads the mDropZoneView field, not the return value, so an override must
        // still assign the field.
        createAppTrayDropZoneView();
        mDropZoneView.setAppTrayDropZoneSpaceCallback(dropZoneCallback);
        mDropZoneView.setSize(width, rm.getDimension(R.dimen.apptray_dropzone_height));
        mDropZoneView.setVisible(false);
        // Must be created before createAppTrayPresenter, which hands mDropZonePresenter to the
        // presenter.
        mDropZonePresenter = new AppTrayDropZonePresenter(mScene, mDropZoneView);

        mDropZonePresenter.setDropZoneListener(new AppTrayDropZonePresenter.AppTrayDropZoneListener() {

            @Override
            public void onEnterDropZone() {
                closeAppTrayAndMoveTransferable();
            }

        });

        // Throws ClassCastException unless the application context is the HomeApplication
        // instance.
        HomeApplication homeApp = (HomeApplication) mApplicationContext;
        // Assigned before the presenter and view are created, since both receive mUserSettings.
        mUserSettings = homeApp.getUserSettings();

        mFragmentHandler = fragmentHandler;

        createModel(resourceHandler, packageHandler, folderManager, badgeManager, storage,
                statisticsManager, grid, itemCreator);
        createAppTrayPresenter(transferHandler, folderManager, packageHandler, intentHandler,
                fragmentHandler, grid, dialogHandler, itemCreator, folderOpener,
                searchableModelsWrapper);
        createAppTrayAdapter(grid);
        createAppTrayView(resourceHandler, packageHandler, grid, rm);
    }

    /**
     * Listeners are dropped before the task is removed, so no show/hide lifecycle callback
     * attached to the animation can run afterwards.
     */
    private void abortAnimation() {
        if (mAppTrayAnim != null) {
            mAppTrayAnim.clearListeners();
            mScene.removeTask(mAppTrayAnim);
        }
    }

    /**
     * Closes the app tray and changes the transferable to move mode.
     */
    private void closeAppTrayAndMoveTransferable() {
        // The tray stops being a drop target before it closes, so the ongoing drag continues
        // against the view behind it.
        mTransferView.removeTarget(R.id.apptray);
        mAppTrayListener.closeAppTray(true);
    }

    private void createAppTraySorter(ResourceHandler resourceHandler,
            PackageHandler packageHandler) {
        // Needs mAppTrayModel, mAppTrayAdapter and mAppTrayPresenter to be already set.
        mAppTraySorter = new AppTraySorter(mApplicationContext, mAppTrayModel, mAppTrayAdapter,
                resourceHandler, packageHandler);
        mAppTrayPresenter.setSorter(mAppTraySorter);
        // Registered as a model observer so the sorter is notified of model changes.
        mAppTrayModel.addModelObserver(mAppTraySorter);
    }

    private float getPageIndicatorVerticalOffset() {
        // When the display has a positive Y offset, the indicator sits on the tray's bottom edge
        // with no extra lift.
        return DisplayData.getYoffset() > 0 ? 0 : mAppTrayPageIndicatorVerticalOffset;
    }

    /**
     * Retrieve resource references. Call this if the resources change and the numbers need
     * to be updated. Called from {@link #updateConfiguration()}.
     */
    private void updateResourceValues() {
        TypedValue result = new TypedValue();
        // Read as a float fraction of the tray height. With 0.05, layout() puts the indicator's
        // bottom at 95% of the tray height.
        mResourceManager.getValue(R.raw.apptray_pagination_vertical_offset, result, true);
        mAppTrayPageIndicatorVerticalOffset = result.getFloat();
    }

    /**
     * Attaches components to the given container. Call this function to set
     * the component parent.
     *
     * @param container The container that owns the components.
     */
    public void attachToContainer(Component container) {
        container.addChild(mAppTrayView);
        container.addChild(mDropZoneView);
    }

    /**
     * Creates AppTrayAdapter, for creating and managing of the Item Cell Views
     *
     * @param grid The Item grid with available cells.
     * @return The Item Adapter item.
     */
    public AppTrayAdapter createAppTrayAdapter(Grid grid) {
        // mAppTrayModel and mAppTrayPresenter must already exist, or the adapter receives null.
        mAppTrayAdapter = new AppTrayAdapter(mScene, mAppTrayModel, grid, mAppTrayPresenter);

        return mAppTrayAdapter;
    }

    /**
     * Creates AppTrayDropZoneView.
     *
     * Can be overridden for custom components.
     *
     * @return The AppTrayDropZoneView.
     */
    public AppTrayDropZoneView createAppTrayDropZoneView() {
        mDropZoneView = new AppTrayDropZoneView(mScene, R.id.dropzone, R.id.dropzone_droparea);
        return mDropZoneView;
    }

    /**
     * Creates AppTrayPresenter.
     *
     * Can be overridden for custom components.
     *
     * @param transferHandler Transfer handler for the protocol.
     * @param folderManager Manager for opening folders and creating new folders.
     * @param packageHandler Package handler for loading resolve info.
     * @param intentHandler Intent handler for starting activities.
     * @param fragmentHandler Fragment handler for launching dialogs
     * @param grid A model class describing the app tray grid
     * @param dialogHandler Dialog handler for showing dialogs
     * @param itemCreator Creator for creating item elements.
     * @param folderOpener Handler for opening folders
     * @param searchableModelsWrapper Wrapper class keeping all the searchable models (App Tray and folders)
     * @return The AppTrayPresenter.
     */
    public AppTrayPresenter createAppTrayPresenter(TransferHandler transferHandler,
            FolderManager folderManager, PackageHandler packageHandler, IntentHandler intentHandler,
            FragmentHandler fragmentHandler, Grid grid, DialogHandler dialogHandler,
            ItemCreator itemCreator, FolderOpener folderOpener,
            SearchableModelsWrapper searchableModelsWrapper) {
        // Bound to the main looper so anything the presenter posts runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        mAppTrayPresenter = new AppTrayPresenter(mScene, mAppTrayModel, StorageManager
                .getStatistics(mApplicationContext, packageHandler), transferHandler,
                folderManager, packageHandler, intentHandler, fragmentHandler, grid,
                mDropZonePresenter, dialogHandler, itemCreator, handler, mUserSettings,
                searchableModelsWrapper);
        mAppTrayPresenter.setFolderOpener(folderOpener);
        return mAppTrayPresenter;
    }

    /**
     * Creates AppTrayView with object creation help functions, the view will
     * automatically have a sorter attached.
     *
     * Can be overridden for custom components.
     *
     * @param resourceHandler For handling resource data.
     * @param packageHandler For handling application packages.
     * @param grid Current item grid dimensions.
     * @param rm For finding resources.
     */
    public void createAppTrayView(ResourceHandler resourceHandler,
            PackageHandler packageHandler, Grid grid, ResourceManager rm) {
        mAppTrayView = new AppTrayView(mScene, grid, mUserSettings);
        // Placed after mAppTrayAdapter exists, because the sorter is built with the adapter.
        createAppTraySorter(resourceHandler, packageHandler);
        mAppTrayView.addItemClickListener(mAppTrayPresenter);
        mAppTrayView.setAdapter(mAppTrayAdapter);
        mAppTrayPresenter.setView(mAppTrayView);
        mAppTrayPresenter.setAdapter(mAppTrayAdapter);
        mAppTrayView.addPageViewGroupListener(mAppTrayPresenter);
        // Pinch gestures reach the presenter through onTouchEvent(), which forwards every event
        // here.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext, mAppTrayPresenter);
        mAppTrayPageIndicatorView = mAppTrayPresenter.getPageIndicatorView();
        // The page indicator and action bar are children of the tray view, so they move and fade
        // with it in show() and hide().
        mAppTrayView.addChild(mAppTrayPageIndicatorView);
        // Must be set before updateResourceValues(), which reads mResourceManager.
        mResourceManager = rm;
        updateResourceValues();
        mAppTrayActionBar = mAppTrayPresenter.getActionBarView();
        mAppTrayView.addChild(mAppTrayActionBar);
    }

    /**
     * Creates model and loads Activities.
     *
     * Can be overridden for custom components.
     *
     * @param resourceHandler For handling resource data.
     * @param packageHandler For handling application packages.
     * @param folderManager For handling folder data.
     * @param badgeManager For handling badges.
     * @param storage For handling persistent data.
     * @param statisticsManager For handling app statistics.
     * @param grid Current item grid dimensions.
     * @param itemCreator Creator for creating item elements.
     * @return The loaded model.
     */
    public AppTrayModel createModel(ResourceHandler resourceHandler,
            PackageHandler packageHandler, FolderManager folderManager,
            BadgeManager badgeManager, Storage storage, StatisticsManager statisticsManager,
            Grid grid, ItemCreator itemCreator) {
        mAppTrayModel = new AppTrayModel(mApplicationContext, storage, packageHandler,
                resourceHandler, statisticsManager, badgeManager, folderManager, itemCreator);
        // Page capacity is columns times rows; a 5 x 4 grid gives 20. It is set before load() so
        // the value is in place when loading starts.
        mAppTrayModel.setMaxPageItemCount(grid.getNumCols() * grid.getNumRows());
        mAppTrayModel.load();

        return mAppTrayModel;
    }

    @Override
    public boolean focusView() {
        // An open folder takes keyboard focus instead of the tray. This always reports that focus
        // was handled.
        if (mFolderOpener.hasFolderOpen()) {
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
        } else {
            mKeyboardFocusManager.focus(getView());
        }
        return true;
    }

    public AppTrayModel getModel() {
        return mAppTrayModel;
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return null;
    }

    /**
     * Get the app tray component.
     *
     * @return The top container component for the apptray.
     */
    @Override
    public AppTrayView getView() {
        return mAppTrayView;
    }

    /**
     * Close the app tray.
     *
     * @param animated If true, close with animation.
     */
    public void hide(boolean animated) {
        setAnimateBackgroundDim(animated);
        if (animated) {
            // Touch stays off while the tray slides away and is restored in onFinish.
            mAppTrayView.setTouchEnabled(false);
            // Cancels any running show animation so the two cannot fight over Y and alpha.
            mScene.removeTask(mAppTrayAnim);
            if (mTransferView.isInTransfer()) {
                // An ongoing drag is ended before the tray starts leaving.
                mAppTrayPresenter.exitTransferMode(false);
            }
            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            // Slides down by 30% of the scene height; on a 1920 px scene that is 576 px.
            mAppTrayAnim.setY(0, mScene.getHeight() * 0.3f);
            mAppTrayAnim.setDescendantAlpha(1f, 0f);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            // The fade takes 200 ms and ends before the 300 ms slide does.
            mAppTrayAnim.getDescendantAlpha().setDuration(200);
            mAppTrayAnim.setInvisibleOnEnd(true);
            mAppTrayAnim.addListener(new Animation.Listener() {

                {
                    // The initializer runs when the listener is created, so pausing and closing
                    // folders happen at once, not when the animation starts.
                    onPause();
                    onPrepareClose();
                }

                @Override
                public void onFinish(Animation animation) {
                    onStop();
                    onClose();
                    // Touch and full alpha are restored after the view is hidden, so the next
                    // show() starts from a usable state.
                    getView().setTouchEnabled(true);
                    getView().setDescendantAlpha(1f);
                }

                @Override
                public void onStart(Animation animation) {
                    mScene.findById(R.id.dropzone).setVisible(false);
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            // Same lifecycle order as the animated path, but with no animation in between.
            onPause();
            onStop();
            mAppTrayView.setVisible(false);
            onClose();
        }
        // Removed on both paths immediately, not at the end of the animation.
        mTransferView.removeTransferListener(this);
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#layout(MainViewResident)
     */
    @Override
    public void layout(MainViewResident parent) {
        mAppTrayView.setSizeToParent();
        // The indicator's bottom centre is anchored at 1 - offset of the tray height.
        Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1f, mAppTrayView, 0.5f, 1f
                - getPageIndicatorVerticalOffset());
        mAppTrayPresenter.zoomToFitSearchState(false);
        // When hosted by another resident, the tray's top edge is aligned to the parent's bottom
        // edge.
        if (parent != this) {
            Layouter.place(mAppTrayView, 0.5f, 0f, parent.getView(), 0.5f, 1f);
        }
        // The bottom inner margin keeps content clear of the display's bottom offset.
        mAppTrayView.setInnerMargin(0, 0, 0, DisplayData.getBottomOffset());
        Layouter.place(mDropZoneView, 0.5f, 0f, mAppTrayView, 0.5f, 0f);

        // The action bar is laid out first so its size is known when it is placed.
        mAppTrayActionBar.layout();
        Layouter.place(mAppTrayActionBar, 0, 0, mAppTrayView, 0, 0);
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#onBackButtonPressed()
     */
    @Override
    public boolean onBackButtonPressed() {
        // If the presenter does not handle back, the tray closes with animation. The press is
        // always reported as consumed.
        if (!mAppTrayPresenter.onBackButtonPressed()) {
            mAppTrayListener.closeAppTray(true);
        }
        return true;
    }

    public void onClose() {
        mAppTrayPresenter.close();
    }

    @Override
    public void onDestroy() {
        // Aborted first so no pending lifecycle callback reaches the presenter after it is
        // destroyed.
        abortAnimation();

        mAppTrayModel.onDestroy();
        mAppTrayPresenter.onDestroy();
        mAppTraySorter.onDestroy();
        // Detaches the adapter and presenter listeners so the view no longer calls into destroyed
        // objects.
        mAppTrayView.setAdapter(null);
        mAppTrayView.removeItemClickLister(mAppTrayPresenter);
        mAppTrayView.removePageViewGroupListener(mAppTrayPresenter);

        mDropZonePresenter.onDestroy();
        mDropZoneView.onDestroy();
    }

    @Override
    public void onDetach() {
        if (mAppTrayView != null) {
            mAppTrayView.onDetach();
        }
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#onHomeButtonPressed(boolean)
     */
    @Override
    public void onHomeButtonPressed(boolean animated) {
        if (mFolderOpener.hasFolderOpen()) {
            // An open folder is closed without animation before the tray itself closes.
            mFolderOpener.close(false);
        }
        mAppTrayPresenter.homeButtonPressed();
        // Animates only when the caller asked for it and wasSearchCancelled() reports false.
        boolean animate = animated && !mAppTrayPresenter.wasSearchCancelled();
        mAppTrayListener.closeAppTray(animate);
    }

    @Override
    public void onPause() {
        mAppTrayPresenter.onPause();
    }

    public void onPrepareClose() {
        mAppTrayPresenter.closeFolders();
    }

    @Override
    public void onResume() {
        mAppTrayPresenter.onResume();
    }

    @Override
    public void onScreenOff() {
        mAppTrayPresenter.onScreenOff();
    }

    @Override
    public void onStart() {
        mAppTrayPresenter.onStart();
    }

    @Override
    public void onStop() {
        mAppTrayPresenter.onStop();
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only scale gestures are detected here; the detector's result is returned as the handled
        // flag.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTransferEnd() {
        mAppTrayPresenter.exitTransferMode(true);
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // While a folder is open, the tray ignores the transfer start.
        if (!mFolderOpener.hasFolderOpen()) {
            // In straight-to-desktop mode, a drag not started in edit state leaves the tray at
            // once and is marked cancellable. Otherwise the tray enters its own transfer mode.
            if (mUserSettings.isInStraightToDesktopMode()
                    && !mAppTrayPresenter.wasInEditStateAtTransferStart()) {
                transferable.setIsCancellable(true);
                closeAppTrayAndMoveTransferable();
            } else {
                mAppTrayPresenter.enterTransferMode();
            }
        }
    }

    @Override
    public void refreshViewContent() {
        mAppTrayPresenter.refreshViewContent();
    }

    public void setAnimateBackgroundDim(boolean animate) {
        mAppTrayView.setAnimateBackgroundDim(animate);
    }

    @Override
    public void setPosition(float x, float y) {
        mAppTrayView.setPosition(x, y);
    }

    public void setVisible(boolean visible) {
        mAppTrayView.setVisible(visible);
    }

    /**
     * Open the app tray. This will make the component visible.
     *
     * @param animated If true, open with animation.
     */
    public void show(boolean animated) {
        // The status bar is hidden on both the animated and the immediate path.
        mFragmentHandler.showStatusBar(false);
        if (animated) {
            mAppTrayView.setTouchEnabled(false);
            mScene.removeTask(mAppTrayAnim);
            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            // Mirrors hide(): rises from 30% of the scene height back to 0.
            mAppTrayAnim.setY(mScene.getHeight() * 0.3f, 0);
            mAppTrayAnim.setDescendantAlpha(0.000000001f, 1f);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mAppTrayAnim.getDescendantAlpha().setDuration(200);
            mAppTrayAnim.setVisibleOnStart(true);
            // Touch is re-enabled when the 300 ms slide ends, not when the 200 ms fade ends.
            mAppTrayAnim.getY().addListener(new Animation.Listener() {

                @Override
                public void onFinish(Animation animation) {
                    mAppTrayView.setTouchEnabled(true);
                }

                @Override
                public void onStart(Animation animation) {
                }

            });
            mAppTrayAnim.addListener(new Animation.Listener() {
                {
                    // Qualified because the listener declares onStart(Animation), which hides the
                    // outer onStart() from an unqualified call. It runs when the listener is
                    // created; onResume waits for the animation to finish.
                    AppTray.this.onStart();
                }

                @Override
                public void onFinish(Animation animation) {
                    onResume();
                    focusView();
                }

                @Override
                public void onStart(Animation animation) {
                    // The tray always reopens on its default page.
                    mAppTrayView.gotoDefaultPage();
                    mKeyboardFocusManager.focus(mAppTrayView);
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            onStart();
            onResume();
            // The drop zone is hidden explicitly because this path has no animation onStart to do
            // it.
            mScene.findById(R.id.dropzone).setVisible(false);
            mAppTrayView.setVisible(true);
            // The position is reset to 0, 0 because hide() leaves the tray shifted down by 30% of
            // the scene height.
            mAppTrayView.setPosition(0, 0);
            mAppTrayView.gotoDefaultPage();
            focusView();
        }
        // Paired with the removal in hide(), so transfer callbacks arrive only while the tray is
        // open.
        mTransferView.addTransferListener(this);
    }

    /**
     * @see com.velnenor.home.mainview.MainViewResident#startSearch(java.lang.String, boolean,
     * android.os.Bundle)
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
    }

    @Override
    public void updateConfiguration() {
        // The grid is recomputed from current resources, and the page capacity is recalculated the
        // same way as in createModel().
        Grid grid = AppTrayPresenter.createAppTrayGrid(
                HomeApplication.getResourceManager(mScene.getContext()));
        mAppTrayModel.setMaxPageItemCount(grid.getNumCols() * grid.getNumRows());
        mAppTrayPresenter.updateConfiguration(grid);
        mAppTrayAdapter.updateConfiguration(grid);
        mAppTrayView.updateConfiguration(grid);
        mDropZoneView.updateConfiguration();
        // Runs last, after the views have taken the new grid.
        updateResourceValues();
    }

    @Override
    public void updateResources() {
        mAppTrayModel.updateResources();
    }
}
