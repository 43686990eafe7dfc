/*
 * Builds and runs the home screen's single scene: once the scene exists, a 3D container is filled
 * with a background gradient, the desktop, the app tray, an open-folder layer, a removed-items
 * layer and the transfer view, and MainViewSwitcher then decides which of desktop and app tray is
 * the current resident. Activity lifecycle calls are passed on, to every resident or only to the
 * current one, and are recorded in mLifeCycleState. onSceneCreated reads that state to bring the
 * desktop up to date when the scene appears after start or resume. Size changes that disagree with
 * the configured orientation are retried on a posted runnable; accepted sizes refresh DisplayData,
 * then the scene margins, and then every resident is laid out against the current one. Touch,
 * hover, back, home and keyboard-focus input goes either to the current resident or to the
 * HomeKeyboardFocusManager.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.grid.Grid;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.apptray.AppTrayDropZoneView;
import com.velnenor.home.apptray.AppTrayListener;
import com.velnenor.home.apptray.AppTrayPresenter;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopListener;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.AccessibleTransferHandlerListener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.BackgroundGradient;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.xmarshmallow.home.R;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is the root container for all the views that should be drawn
 * in the home application.
 * It will not decide which specific subview that will be on top at any given
 * moment, that is up to each {@link MainViewResident} to decide.
 */
public class MainView extends SceneView implements
        ViewWrappersRoot.ViewWrapperFocusListener,
        HomeKeyboardFocusManager.ViewInteractionConnector,
        AppTrayListener, DesktopListener {

    /**
     * A layer that reports every touch and hover dispatch as not handled, so it sits in the
     * container without taking input; onSceneCreated adds it just before the transfer view.
     */
    private static class RemovedItemsLayer extends Component implements Scene.Touchable.Dispatcher {

        public RemovedItemsLayer(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onDispatchTouchEvent(MotionEvent event) {
            // Returning false reports the event as not handled by this layer.
            return false;
        }

        @Override
        public boolean onDispatchHoverEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Listener told at the start of each draw of the main view.
     */
    public interface OnDrawListener {

        /**
         * Called before the scene draws into the canvas.
         *
         * @param canvas the canvas the frame is drawn on
         */
        void onDrawStart(Canvas canvas);
    }

    /**
     * Tag for the warnings logged when onSizeChanged gets a size that disagrees with the
     * orientation.
     */
    private static final String TAG = MainView.class.getSimpleName();

    // TODO Remove
    private boolean mDebugFirstDraw = true;

    /**
     * Created in onSceneCreated and shared with FolderOpener, Desktop and AppTray; it is null
     * before then, which is why onDestroy, onPause and onHomeButtonPressed check it.
     */
    protected TransferView mTransferView;
    /**
     * Taken from context.getApplicationContext(); onSceneCreated casts it to HomeApplication, so
     * the application object must be one.
     */
    protected final Context mApplicationContext;
    protected final IntentHandler mIntentHandler;
    protected final FragmentHandler mFragmentHandler;
    protected final PackageHandler mPackageHandler;
    protected final ResourceHandler mResourceHandler;
    protected final FolderManager mFolderManager;
    protected final BadgeManager mBadgeManager;
    /**
     * Created in onSceneCreated and null before it; the home-button and touch-mode paths check for
     * null, but onTouchEvent and the focus callbacks expect it to exist.
     */
    protected HomeKeyboardFocusManager mKeyboardFocusManager;

    /**
     * Holds the desktop and the app tray once onSceneCreated has run; create, destroy, detach,
     * refresh and resource reloads go to every entry, in HashSet order, which is not fixed.
     */
    private final Set<MainViewResident> mMainViewResidents = new HashSet<MainViewResident>();
    /**
     * Assigned only from MainViewSwitcher's return value, in onSceneCreated, showApptray and
     * showDesktop; several methods use it without a null check and so depend on the scene having
     * been created.
     */
    private MainViewResident mCurrentMainViewResident;
    protected MainViewSwitcher mViewSwitcher;

    /**
     * True from a first-pointer ACTION_DOWN until UP, CANCEL or a first-pointer POINTER_UP; while
     * it is true, back and home presses are ignored.
     */
    private boolean mTouching;
    protected final DialogHandler mDialogHandler;
    private ItemCreator mItemCreator = null;
    protected FolderOpener mFolderOpener;

    /**
     * Read once in the constructor and applied as the camera perspective of the 3D container.
     */
    private final float mPerspectiveFactor;
    private BackgroundGradient mBgGradient;
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * Result of the last width > height test; onSceneSizeChanged compares it with the new result
     * to detect an orientation flip.
     */
    protected boolean mLandscape;
    /**
     * Values for mLifeCycleState, which starts at 0 before onCreate; onSceneCreated reads STARTED
     * and RESUMED, and onSizeChanged reads DESTROYED.
     */
    private static final int LIFE_CYCLE_CREATED = 1;
    private static final int LIFE_CYCLE_DESTROYED = 2;
    private static final int LIFE_CYCLE_DETACHED = 3;
    private static final int LIFE_CYCLE_STOPPED = 4;
    private static final int LIFE_CYCLE_PAUSED = 5;
    private static final int LIFE_CYCLE_STARTED = 6;
    private static final int LIFE_CYCLE_RESUMED = 7;
    private int mLifeCycleState = 0;

    /**
     * Read from resources once; it picks translucent over transparent bars in onAttachedToWindow
     * and, when true, leaves the background gradient hidden and never shown, hidden or reloaded.
     */
    private final boolean mEnableTranslucentSystemBars;
    /**
     * True until the first non-zero size reaches onSceneSizeChanged; that first pass always loads
     * the gradient bitmap and skips updateConfiguration on the residents.
     */
    private boolean mIsInitialSetup = true;
    private Scene mScene;
    private OnDrawListener mOnDrawListener;
    /**
     * The pending retry of a rejected onSizeChanged; it is removed before every new call and in
     * onDestroy, so at most one is queued.
     */
    private Runnable mOnSizeChangedRunnable;

    /**
     * Creates a new MainView
     * @param context The context
     */
    public MainView(Context context, IntentHandler intentHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, ResourceHandler resourcesHandler,
            FolderManager folderManager, BadgeManager badgeManager, DialogHandler dialogHandler,
            ItemCreator itemCreator,
            AdvWidgetExceptionHandler advWidgetExceptionHandler) {
        super(context);
        mApplicationContext = context.getApplicationContext();

        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mResourceHandler = resourcesHandler;
        mFolderManager = folderManager;
        mBadgeManager = badgeManager;
        mDialogHandler = dialogHandler;

        Resources resources = context.getResources();
        mEnableTranslucentSystemBars
                = resources.getBoolean(R.bool.enable_translucent_system_bars);

        mItemCreator = itemCreator;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the value is looked up through references and read with getFloat,
        // so the resource must hold a float.
        resources.getValue(R.raw.camera_perspective_factor, typedValue, true);
        mPerspectiveFactor = typedValue.getFloat();

        // Lets content lay out under the status and navigation bars; the bar offsets are then
        // applied as the scene's inner margin in updateSceneMargins.
        enableFullscreenDrawing();
        // Focusable so that the focus changes and keys routed to HomeKeyboardFocusManager in
        // onSceneCreated can reach this view.
        setFocusable(true);
        setContentDescription(context.getResources().getString(R.string.home_application_name_txt));
    }

    /**
     * Enables fullscreen drawing.
     */
    private void enableFullscreenDrawing() {
        // The flags are ORed into the current visibility, so flags already set are kept.
        int visibility = getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        setSystemUiVisibility(visibility);
    }

    /**
     * Enables translucent (theme based) system bars. In translucent system bars
     * will have some transparency and system bar items are placed on top of content.
     */
    private void enableTranslucentSystemBars() {
        // Needs the activity's window rather than the application context, which is why it runs
        // from onAttachedToWindow.
        Window window = mFragmentHandler.getActivityContext().getWindow();
        // Clearing the bar-background flag before adding the translucent flags keeps the two modes
        // exclusive; enableTransparentSystemBars does the reverse.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Enables transparent (theme based) system bars. In transparent system bars
     * will be completely transparent and system bar items are placed on top of content.
     */
    private void enableTransparentSystemBars() {
        Window window = mFragmentHandler.getActivityContext().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * The application should close the appDrawer and show the homescreen,
     * with the possibility to animate the transition
     * @param animate True if the transition should be animated.
     */
    @Override
    public void closeAppTray(boolean animate) {
        // Show the desktop if the appTray is closed.
        showDesktop(animate);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // The scene still receives the event, but the parent is told it was consumed whatever the
        // scene did.
        super.dispatchHoverEvent(event);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // As with hover: the scene gets the event, and true is always returned to the parent.
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean focusView() {
        // Delegated without a null check, so it is valid only after onSceneCreated.
        return mCurrentMainViewResident.focusView();
    }

    /**
     * Forces onto the next layout pass. Calling requestLayout will cause the contained scene to
     * re-measure and re-layout.
      */
    public void forceLayoutInNextLayoutPass() {
        requestLayout();
    }

    /**
     * Returns the base component of the view.
     * @return the base component of the view.
     */
    protected Component getContainerView() {
        // Finds the container by the id set in onSceneCreated; it returns null until then.
        return getScene().findById(R.id.container3d);
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return mCurrentMainViewResident.getSpecialCaseFocusComponent(direction);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Transparent bars apply only when translucent bars are off in resources and
        // transparent_status_and_nav_bar is true; for example false/true gives transparent, and
        // any other pair gives translucent.
        if (!mEnableTranslucentSystemBars
                && getResources().getBoolean(R.bool.transparent_status_and_nav_bar)) {
            enableTransparentSystemBars();
        } else {
            enableTranslucentSystemBars();
        }
        // The resident is null when the view attaches before the scene is created.
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onAttachedToWindow();
        }
        // Added here and removed in onDetachedFromWindow, so each attach has exactly one
        // registration.
        getViewTreeObserver().addOnTouchModeChangeListener(mOnTouchModeChangeListener);
    }

    public boolean onBackButtonPressed() {
        // Ignored during a touch gesture; false lets the caller handle the press.
        if (mCurrentMainViewResident != null && !mTouching) {
            return mCurrentMainViewResident.onBackButtonPressed();
        }
        return false;
    }

    public void onCreate() {
        // If this runs before onSceneCreated the set is empty, so only the state is recorded.
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onCreate();
        }
        mLifeCycleState = LIFE_CYCLE_CREATED;
    }

    /**
     * Called when the MainView is no longer used.
     */
    public void onDestroy() {
        // Touch is disabled first, so no input reaches the residents while they are destroyed.
        if (mScene != null) {
            mScene.disableTouch();
        }
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDestroy();
        }
        if (mTransferView != null) {
            mTransferView.cancelTransfer();
            mTransferView.removeAllListeners();
        }

        if (mFolderOpener != null) {
            mFolderOpener.onDestroy();
        }
        // Drops a queued size retry; onSizeChanged also returns early once the state is DESTROYED.
        if (mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }
        destroyAccessibility();
        mOnDrawListener = null;
        mLifeCycleState = LIFE_CYCLE_DESTROYED;
    }

    public void onDetach() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDetach();
        }
        mLifeCycleState = LIFE_CYCLE_DETACHED;
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnTouchModeChangeListener(mOnTouchModeChangeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The listener runs before super.onDraw, so its canvas work comes before the scene's
        // drawing.
        if (mOnDrawListener != null) {
            mOnDrawListener.onDrawStart(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * This method is called when the user presses the the home button.
     * @param animate If true, the transition between the appTray and the desktop should be animated
     */
    public void onHomeButtonPressed(boolean animate) {
        // Keyboard focus is cleared even when the resident is not told, for example during a
        // transfer.
        if (!mTouching) {
            if (mKeyboardFocusManager != null) {
                mKeyboardFocusManager.clearFocus();
            }
            // Forwarded only when no transfer is in progress, so a home press during a drag does
            // nothing more.
            if (mCurrentMainViewResident != null && mTransferView != null
                    && !mTransferView.isInTransfer()) {
                mCurrentMainViewResident.onHomeButtonPressed(animate);
            }
        }
    }

    public void onPause() {
        // Touch is disabled while paused and enabled again in onResume.
        if (mScene != null) {
            mScene.disableTouch();
        }
        if (mCurrentMainViewResident != null) {
            // Pause, resume, start and stop reach only the current resident, while create, destroy
            // and detach reach every resident.
            mCurrentMainViewResident.onPause();
        }
        // A transfer is kept across the pause while the intent handler has a request pending;
        // otherwise it is cancelled.
        if (mTransferView != null && !mIntentHandler.isRequestPending()) {
            mTransferView.cancelTransfer();
        }

        mLifeCycleState = LIFE_CYCLE_PAUSED;
    }

    public void onResume() {
        if (mScene != null) {
            mScene.enableTouch();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onResume();
        }
        if (mFolderOpener != null) {
            mFolderOpener.onResume();
        }

        mLifeCycleState = LIFE_CYCLE_RESUMED;
        // Requests a layout pass after resuming, which makes the scene re-measure and re-layout.
        requestLayout();
    }

    @Override
    protected void onSceneCreated(Scene scene, int width, int height) {
        mScene = scene;
        mScene.setAutoInvalidation(0);
        // Margins are applied before any child is added and again on every non-zero size change.
        updateSceneMargins();

        // Every other component goes under this container; getContainerView finds it again by this
        // id.
        Component mainContainer = new Component(scene);
        mainContainer.setId(R.id.container3d);
        mainContainer.setName("Container3D");
        mainContainer.setCameraProjection(3);
        mainContainer.setCameraPerspective(mPerspectiveFactor);
        // Sorting is enabled so that child order values, such as the gradient's -100, take effect.
        mainContainer.setSortingEnabled(true);
        scene.addChild(mainContainer);
        mainContainer.setSizeToParent();

        mBgGradient = new BackgroundGradient(scene);
        // PorterDuff SRC makes the gradient's pixels replace what is already in the canvas instead
        // of blending over it.
        mBgGradient.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mBgGradient.setOrder(-100);
        mainContainer.addChild(mBgGradient);

        if (mEnableTranslucentSystemBars) {
            // The background gradient is hidden when translucent system bars are enabled.
            mBgGradient.setVisible(false);
        }

        mKeyboardFocusManager = new HomeKeyboardFocusManager(scene, this);
        mKeyboardFocusManager.setAllowedAngle(160);
        mKeyboardFocusManager.setAnglePenalty(0.35f);
        mKeyboardFocusManager.enableAutoAddFocusables(scene);
        final Storage storage = StorageManager.getStorage(mApplicationContext);

        // This view's focus changes and key events go to the focus manager, so keyboard navigation
        // in the scene runs through it.
        setOnFocusChangeListener(mKeyboardFocusManager);
        setOnKeyListener(mKeyboardFocusManager);
        scene.setConsumeTouchEvents(true);

        // Created before FolderOpener, Desktop and AppTray because all three take it; it is added
        // to the container last.
        mTransferView = new TransferView(scene);
        mTransferView.addTransferListener(new AccessibleTransferHandlerListener(scene));

        Component cuiLayer = new Component(scene);
        cuiLayer.setName("CuiLayer");
        mainContainer.addChild(cuiLayer);
        cuiLayer.setSizeTo(scene);

        Resources resources = mApplicationContext.getResources();
        ResourceManager resourceManager =
                HomeApplication.getResourceManager(mApplicationContext);
        TipManager tipManager = TipManager.getInstance();
        Grid desktopGrid = DesktopPresenter.createDesktopGrid(resourceManager);
        StatisticsManager statistics =
                StorageManager.getStatistics(mApplicationContext, mPackageHandler);
        final Desktop desktop;

        // Relies on the application context being a HomeApplication.
        UserSettings userSettings = ((HomeApplication)mApplicationContext).getUserSettings();
        // Built before the desktop and the app tray because both take the opener.
        mFolderOpener = new FolderOpener(mScene, storage, mPackageHandler, mBadgeManager,
                mFolderManager, mResourceHandler, statistics, mDialogHandler, mTransferView,
                mKeyboardFocusManager, resources, mItemCreator, userSettings);

        // One search wrapper for the desktop and one for the app tray; both are filled at the end,
        // once both residents exist.
        final SearchableModelsWrapper searchableModelsWrapper = new SearchableModelsWrapper();
        final SearchableModelsWrapper appTraySearchableModelsWrapper =
                new SearchableModelsWrapper();

        desktop = new Desktop(scene, mApplicationContext, mPackageHandler,
                mResourceHandler, resourceManager, tipManager, statistics, mTransferView,
                desktopGrid, cuiLayer, mDialogHandler, mItemCreator,
                mKeyboardFocusManager, mFolderOpener, this, mainContainer,
                mAdvWidgetExceptionHandler, mIntentHandler, mFragmentHandler,
                searchableModelsWrapper);
        // addChildFirst places the desktop view ahead of the gradient and cuiLayer in the
        // container's child list.
        mainContainer.addChildFirst(desktop.getView());
        desktop.onAttachedToScene();
        desktop.setVisible(true);

        Grid gridTemplate = AppTrayPresenter.createAppTrayGrid(resourceManager);
        // Space counts as available when the transfer can go into a folder, or else when the
        // desktop presenter reports room for a 1 by 1 item.
        final AppTrayDropZoneView.AppTrayDropZoneSpaceCallback callback =
                new AppTrayDropZoneView.AppTrayDropZoneSpaceCallback() {
            @Override
            public boolean isSpaceAvailable() {
                return mTransferView.canBePutIntoAFolder() || desktop.getPresenter()
                        .isSpaceAvailable(1, 1);
            }
        };

        // getWidth() is the view's width at the moment the scene is created.
        AppTray appTray = new AppTray(scene, mApplicationContext, resourceManager, callback,
                getWidth(), mResourceHandler, mPackageHandler, mFolderManager, mBadgeManager,
                storage, statistics, gridTemplate, mTransferView, mIntentHandler, mFragmentHandler,
                mDialogHandler, mItemCreator, mTransferView, mFolderOpener,
                mKeyboardFocusManager, this, appTraySearchableModelsWrapper);

        appTray.attachToContainer(mainContainer);
        // The tray starts hidden; setDesktop(false) below confirms the desktop as the current
        // resident.
        appTray.setVisible(false);

        Component openFolderLayer = new Component(scene);
        openFolderLayer.setId(R.id.open_folder_layer);
        mainContainer.addChild(openFolderLayer);

        RemovedItemsLayer transferRestoreLayer = new RemovedItemsLayer(mScene);
        transferRestoreLayer.setName("RemovedItems");
        mainContainer.addChild(transferRestoreLayer);
        // The layer is offset by minus the scene position, which cancels that offset for this
        // layer.
        transferRestoreLayer.setPosition(-mScene.getX(), -mScene.getY());
        mainContainer.addChild(mTransferView);

        // Brings the desktop up to date when the scene appears late; for example, a scene created
        // after onResume (state 7) gets both onStart and onResume. Only the desktop gets them,
        // since it becomes the current resident.
        if (mLifeCycleState == LIFE_CYCLE_STARTED || mLifeCycleState == LIFE_CYCLE_RESUMED) {
            desktop.onStart();
        }
        if (mLifeCycleState == LIFE_CYCLE_RESUMED) {
            desktop.onResume();
        }
        // Residents are added only here, so lifecycle calls made earlier never reached them.
        mMainViewResidents.add(desktop);
        mMainViewResidents.add(appTray);

        mViewSwitcher = new MainViewSwitcher(desktop, appTray);
        // Hides the tray, shows the desktop without animation and returns the desktop as the
        // current resident.
        mCurrentMainViewResident = mViewSwitcher.setDesktop(false);
        // Search types of SearchAdapterHelper: 1 apps, 2 shortcuts, 4 folders. A search offers
        // the folders that open where it starts: the desktop's and the stage's from those, the
        // app tray's from the tray.
        searchableModelsWrapper.addModel(appTray.getModel(), 1);
        searchableModelsWrapper.addModel(desktop.getModel(), 2 | 4);
        searchableModelsWrapper.addModel(desktop.getStage().getModel(), 2 | 4);
        appTraySearchableModelsWrapper.addModel(appTray.getModel(), 1 | 4);
        appTraySearchableModelsWrapper.addModel(desktop.getModel(), 2);
        appTraySearchableModelsWrapper.addModel(desktop.getStage().getModel(), 2);
        // The first layout runs here with an old size of 0 by 0 and mIsInitialSetup still true, so
        // the gradient bitmap is loaded.
        onSceneSizeChanged(scene, 0, 0, width, height);
    }

    @Override
    protected void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width,
            int height) {
        // Zero sizes are skipped entirely, including the initial-setup flag.
        if (width != 0 && height != 0) {
            updateSceneMargins();
            boolean landscape = width > height;
            getContainerView().setSizeToParent();
            // The bitmap is reloaded on the first pass or on a flip; for example 1080x1920
            // followed by 1920x1080 changes landscape from false to true and reloads it.
            if (!mEnableTranslucentSystemBars && (mIsInitialSetup || (landscape != mLandscape))) {
                mBgGradient.setNinePatchBitmap(R.drawable.bg_gradient_v2);
            }
            mBgGradient.setSizeToParent();
            mLandscape = landscape;
            mKeyboardFocusManager.setLandscape(mLandscape);
            if (!mIsInitialSetup) {
                for (MainViewResident res : mMainViewResidents) {
                    res.updateConfiguration();
                }
            }

            mIsInitialSetup = false;

            // The current resident is moved to the origin first, because every resident is then
            // laid out relative to it.
            // Move the current view to cover the screen before laying out the views.
            mCurrentMainViewResident.setPosition(0, 0);
            // Each resident lays itself out relative to the current one, which has just been
            // placed at the origin.
            for (MainViewResident res : mMainViewResidents) {
                res.layout(mCurrentMainViewResident);
            }
        }

    }

    private void updateSceneMargins() {
        // The left inset is always 0; the other three come from DisplayData, which onSizeChanged
        // refreshes through updateOffsets.
        getScene().setInnerMargin(0 /* left */, DisplayData.getTopOffset(),
                DisplayData.getRightOffset(),
                DisplayData.getBottomOffset());
    }

    /**
     * Handler to make sure that everything is updated properly,
     * whenever the display is turned off.
     */
    public void onScreenOff() {
        if (mCurrentMainViewResident != null){
            mCurrentMainViewResident.onScreenOff();
        }
    }

    @Override
    protected void onSizeChanged(final int width, final int height,
            final int oldWidth, final int oldHeight) {
        // Only the newest size may be retried, so any queued retry is dropped first.
        if (mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }

        // After onDestroy, size changes are ignored and no retry is queued.
        if (mLifeCycleState == LIFE_CYCLE_DESTROYED) {
            return;
        }

        if (width != 0 && height != 0) {
            final int orientation
                    = getResources().getConfiguration().orientation;

            // For example, a landscape configuration with 1080x1920 fails the check and is retried
            // later; a square size passes for either orientation, and so does any other
            // orientation value.
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && width < height) ||
                    orientation == Configuration.ORIENTATION_PORTRAIT && width > height) {
                // Bogus size as other orientation were expected
                Log.w(TAG, "onSizeChanged failed due to incorrect orientation. Retrying later. "
                        + width + "x" + height + ", orientation=" + orientation);
                mOnSizeChangedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The field is cleared before the call so the call does not remove this
                        // runnable; a retry posts again until the size agrees or the view is
                        // destroyed.
                        mOnSizeChangedRunnable = null;
                        Log.w(TAG, "Delayed onSizeChanged: " + width + "x" + height);
                        MainView.this.onSizeChanged(
                                width, height,
                                oldWidth, oldHeight);
                    }
                };
                post(mOnSizeChangedRunnable);
            } else {
                // DisplayData is refreshed before the call to super, so the margins read
                // afterwards by updateSceneMargins match the new size.
                WindowManager manager = (WindowManager) mApplicationContext
                        .getSystemService(Context.WINDOW_SERVICE);
                DisplayData.updateConfiguration(mApplicationContext.getResources(),
                        manager.getDefaultDisplay());
                DisplayData.updateOffsets(width, height);
                super.onSizeChanged(width, height, oldWidth, oldHeight);
            }
        }
    }

    public void onStart() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStart();
        }
        mLifeCycleState = LIFE_CYCLE_STARTED;
    }

    public void onStop() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStop();
        }
        mLifeCycleState = LIFE_CYCLE_STOPPED;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // When touch is enabled, multi-touch events also go to the current resident, in addition
        // to the dispatch below.
        if (mScene.isTouchEnabled() && event.getPointerCount() > 1) {
            // Multi-touch events are forwarded to the current view.
            mCurrentMainViewResident.onTouchEvent(event);
        }
        // Only events whose action index is 0 update mTouching and reach super; events for other
        // pointers return false.
        if (event.getActionIndex() == 0) {
            // Use raw action for the top level view
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                // A new touch clears the focus manager's record of the last focused component.
                mKeyboardFocusManager.setLastFocused(null);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouching = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With action index 0, getAction equals ACTION_POINTER_UP; the event is changed to
                // ACTION_UP in place, so super sees the first pointer's lift as an ordinary up.
                event.setAction(MotionEvent.ACTION_UP);
                mTouching = false;
                break;
            }
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    @Override
    public void onViewWrapperFocusEvent(ViewWrappersRoot root, int event, ViewWrapper viewWrapper,
            View view, int direction) {
        // Event 0 moves focus in the given direction, 3 clears keyboard focus, 1 and 2 do nothing,
        // and any other value throws.
        switch (event) {
            case 0:
                Component nextComponent = mKeyboardFocusManager.getNext(direction);
                if (nextComponent != null) {
                    // The keyboardFocusManager found a new thing to focus. Make sure we have
                    // focus and move the focus to the next component.
                    requestFocus();
                    mKeyboardFocusManager.focus(nextComponent, direction);
                } else {
                    // The keyboardFocusManager could not find anything to focus from here.
                    // Try to use the android focus finder to find whatever is next best to
                    // focus. Then clear the focus in the KeyboardFocusManager.
                    View nextView = null;
                    View rootView = getRootView();
                    // FocusFinder needs a ViewGroup root; without one nextView stays null and
                    // focus is returned to the wrapper root.
                    if (rootView instanceof ViewGroup) {
                        nextView = FocusFinder.getInstance()
                                .findNextFocus((ViewGroup) rootView, this, direction);
                    }
                    // An Android view is focused only when the wrapper root does not wrap it;
                    // otherwise the root takes focus back.
                    if (nextView != null && root.findViewWrapper(nextView) == null) {
                        nextView.requestFocus();
                        mKeyboardFocusManager.clearFocus();
                    } else {
                        root.returnFocus();
                    }
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                mKeyboardFocusManager.clearFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    /**
     * Asks the current {@link MainViewResident main view resident} to refresh.
     */
    public void refreshViewContent() {
        // Every resident is refreshed, then the folder opener if it exists.
        for (MainViewResident res : mMainViewResidents) {
            res.refreshViewContent();
        }

        if (mFolderOpener != null) {
            mFolderOpener.refreshViewContent();
        }
    }

    /**
     * Reloads all resources for all {@link MainViewResident main view residents}.
     */
    public void reloadResources() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.updateResources();
        }
    }

    /**
     * Adds a listener for the draw start.
     * The listener is removed when {@link MainView#onDestroy()} is called.
      */
    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    @Override
    public void showApptray(boolean animate, boolean animateDim) {
        // The switcher hides the desktop and shows the tray; the dim animates only when both flags
        // are true, and the gradient hides with the same animate flag.
        mCurrentMainViewResident = mViewSwitcher.setAppTray(animate, animateDim);
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.hide(animate);
        }
        mScene.invalidate();
    }

    public void showDesktop(boolean animate) {
        // Mirror of showApptray: the tray hides, the desktop shows, and the gradient is shown
        // again unless translucent bars are on.
        mCurrentMainViewResident = mViewSwitcher.setDesktop(animate);
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.show(animate);
        }
        mScene.invalidate();
    }

    /**
     * Starts the global search provided by the {@link MainViewResident}.
     * @param initialQuery the string to pre-fill the search. may be null.
     * @param selectInitialQuery select the pre-filled text in the search field.
     * @param appSearchData additional data for the search.
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        // Both fields are set in onSceneCreated, so a search requested before then is dropped.
        if (mViewSwitcher != null && mCurrentMainViewResident != null) {
            mCurrentMainViewResident.startSearch(initialQuery, selectInitialQuery,
                    appSearchData);
        }
    }

    private final ViewTreeObserver.OnTouchModeChangeListener mOnTouchModeChangeListener
            = new ViewTreeObserver.OnTouchModeChangeListener() {
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            // Entering touch mode clears keyboard focus and disallows it; leaving touch mode
            // changes nothing here.
            if (isInTouchMode) {
                if (mKeyboardFocusManager != null) {
                    mKeyboardFocusManager.clearFocus();
                    mKeyboardFocusManager.setAllowFocus(false);
                }
            }
        }
    };
}
