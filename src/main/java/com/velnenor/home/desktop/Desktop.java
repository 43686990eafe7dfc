/*
 * Builds and coordinates a home-screen desktop made of a paged desktop view, a stage strip with an
 * app tray button at its centre, a delete drop zone and a floating add button that opens the CUI
 * menu. The constructor wires the shared desktop model to a presenter, an adapter and a view. It
 * then links the desktop and stage presenters in both directions so that edit mode, transfer mode
 * and the CUI menu states stay in step. Lifecycle, back, home, touch and configuration calls from
 * the main view are passed on to these parts, and the transfer listener is registered only between
 * show and hide. Layout places the stage view first, because the app tray button and the add
 * button are positioned relative to it.
 */
package com.velnenor.home.desktop;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.cui.CuiGridHandler.CuiGridType;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneWrapper;
import com.velnenor.home.desktop.DesktopPresenter.DesktopPresenterListener;
import com.velnenor.home.desktop.DesktopPresenter.DesktopState;
import com.velnenor.home.desktop.cui.CuiPresenterListener;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.presenter.view.ItemViewCreatorBase;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.DesktopAndStageSearchHandler;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.stage.StagePresenter.StagePresenterListener;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.tutorial.Tutorial;
import com.velnenor.home.tutorial.Tutorial.TutorialListener;
import com.velnenor.home.tutorial.tutorials.UpgradeStageTutorial;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.SoftwareUpgradeUtils;
import com.velnenor.home.util.SoftwareUpgradeUtils.SoftwareUpgradeListener;
import com.xmarshmallow.home.R;

public class Desktop extends LifeCycleBase implements MainViewResident, TransferView.TransferViewListener {
    /**
     * Used for the desktop slide in hide and show. A factor of 1.5 makes the slide slow down more
     * sharply than the button animations that use the next interpolator.
     */
    private static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR = new DecelerateInterpolator(1.5f);
    /**
     * Used by runHideComponentAnimation and runShowComponentAnimation for the app tray button and
     * the add button.
     */
    private static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);
    private final Context mApplicationContext;
    private final DesktopModel mDesktopModel;
    private final Scene mScene;
    private final TransferView mTransferView;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final UserSettings mUserSettings;
    private final SoftwareUpgradeListener mSoftwareUpgradeListener;
    private final DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    private final DesktopListener mDesktopListener;
    private final FolderOpener mFolderOpener;
    private final FragmentHandler mFragmentHandler;
    private DesktopAdapter mDesktopAdapter;
    /**
     * mDesktopPresenter and mDesktopAdapter are assigned in createPresenter, mDesktopView in
     * createDesktopView and mStage in createStage. Every constructor step after those calls relies
     * on them being set.
     */
    private DesktopPresenter mDesktopPresenter;
    private DesktopView mDesktopView;
    private Stage mStage;
    private StagePresenterListener mStagePresenterListener;
    private CuiFocusComponent mCuiFocusComponent;
    private ScaleGestureDetector mScaleGestureDetector;
    protected ComponentAnimation mAppTrayButtonAnimation;
    /**
     * The current desktop slide. hide and show remove it from the scene before replacing it, so a
     * new slide takes over instead of running alongside the old one.
     */
    protected ComponentAnimation mDesktopAnim;
    private IconLabelView mAppTrayButtonView;
    private ItemViewCreatorBase mAppTrayButtonViewCreator;
    /**
     * Non-null from the moment the upgrade tutorial is started until it reports that it has
     * finished; isStageUpgradeTutorialInProgress also asks the tutorial whether it is still
     * running.
     */
    private Tutorial mStageUpgradeTutorial;
    private ViewWrapper mCuiFabView;
    private ComponentAnimation mCuiFabAnimation;
    /**
     * Starts true so that the setCuiFabVisible(false, false) call in createCuiFab gets past the
     * guard in hideCuiFab and really hides the new button. After that it records what showCuiFab
     * or hideCuiFab last applied, so repeated calls return at once instead of restarting an
     * animation.
     */
    private boolean mCuiFabIsVisible = true;
    public Desktop(Scene scene, Context applicationContext, PackageHandler packageHandler,
            ResourceHandler resourceHandler, ResourceManager resourceManager, TipManager tipManager,
            StatisticsManager statisticsManager, TransferView transferView, Grid presenterGrid, Component rootComponent,
            DialogHandler dialogHandler, ItemCreator itemCreator, KeyboardFocusManager keyboardFocusManager,
            FolderOpener folderOpener, DesktopListener desktopListener, Component parent,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, IntentHandler intentHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper searchableModelsWrapper) {
        mScene = scene;
        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mDesktopListener = desktopListener;
        mFolderOpener = folderOpener;
        mKeyboardFocusManager = keyboardFocusManager;
        mFragmentHandler = fragmentHandler;
        // The listener's callback reads mStage and mDesktopView, which are only assigned further
        // down in this constructor.
        mSoftwareUpgradeListener = createUpgradeListener();
        SoftwareUpgradeUtils.getInstance().setSoftwareUpgradeListener(mSoftwareUpgradeListener);
        // The cast requires the application context to be the HomeApplication; any other context
        // throws ClassCastException here. The one touch-consumed handler created next is shared by
        // the adapter and the desktop view.
        HomeApplication app = (HomeApplication) applicationContext;
        DesktopTouchConsumedHandler desktopTouchConsumedHandler = new DesktopTouchConsumedHandler();
        mUserSettings = app.getUserSettings();
        // The stage is built first because it needs mTransferView, mFolderOpener and
        // mUserSettings, which are already set. Its listener refers to mDesktopPresenter, but only
        // inside callbacks that run later.
        createStage(scene, resourceManager, packageHandler, resourceHandler, statisticsManager, itemCreator, parent,
                intentHandler, dialogHandler, mFragmentHandler, searchableModelsWrapper);
        // The model gets its resource handler and is activated before the presenter and adapter
        // are created and the adapter is registered as its observer.
        mDesktopModel = app.getDesktopModel();
        mDesktopModel.setResourceHandler(resourceHandler);
        mDesktopModel.activateModel();
        createPresenter(packageHandler, resourceHandler, statisticsManager, mTransferView, presenterGrid,
                rootComponent, dialogHandler, itemCreator,
                mKeyboardFocusManager, tipManager, mFolderOpener, advWidgetExceptionHandler, intentHandler,
                mFragmentHandler, searchableModelsWrapper, desktopTouchConsumedHandler);
        // Must follow createPresenter, since createDesktopView registers mDesktopPresenter as the
        // view's listener in many roles and hands the view to it.
        createDesktopView(resourceManager, mDesktopModel.getPreferences(), desktopTouchConsumedHandler);
        mDesktopPresenter.setStageView(mStage.getView());
        // One search handler is shared by both presenters, so a search covers the stage model and
        // the desktop alike.
        DesktopAndStageSearchHandler searchHandler = new DesktopAndStageSearchHandler(mStage.getModel(),
                mDesktopPresenter, mStage.getPresenter());
        mDesktopPresenter.setSearchHandler(searchHandler);
        mStage.getPresenter().setSearchHandler(searchHandler);
        // Comes after createStage because the button's view creator reads the stage model's page
        // view name and its layout uses the stage grid.
        createAppTrayButton(scene, resourceManager, parent);
        // The drop zone wrapper is given mDesktopView, so it can only be built once
        // createDesktopView has run.
        mDeleteDropZoneScreenWrapper = new DeleteDropZoneWrapper(scene, mDesktopView, dialogHandler, mFragmentHandler);
        mDesktopPresenter.setDeleteAreaScreenWrapper(mDeleteDropZoneScreenWrapper);
        createCuiFab(parent);
    }
    /**
     * The inline view creator is only called with null item and resource item, so the button's
     * text settings come from the stage model's page view name rather than from an item. The
     * button is added to parentComponent but is positioned against the stage view by
     * layoutAppTrayButton.
     */
    private void createAppTrayButton(Scene scene, ResourceManager resourceManager, Component parentComponent) {
        mAppTrayButtonViewCreator = new ItemViewCreatorBase(resourceManager, mUserSettings) {
            @Override
            public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
                    PageItemViewListener listener) {
                Resources resources = mResourceManager.getResources();
                Bitmap icon = mResourceManager.getBitmap(R.drawable.home_apptray_normal);
                String label = resources.getString(R.string.home_action_bar_option_app_tray_txt);
                String pageViewName = mStage.getModel().getPageViewName();
                IconLabelView view = new IconLabelView(scene, null, icon, label, true,
                        getItemViewTextLines(pageViewName), listener);
                view.setName("AppTrayButton");
                view.setId(R.id.app_tray_button);
                view.setContentDescription(resources.getString(R.string.home_accessibility_apptray_button));
                view.setCameraProjection(2);
                view.setAnimateClick(false);
                // Applies the same page-view-name settings that a configuration change re-applies
                // through the override below.
                updatePageItemView(view, item, resourceItem);
                return view;
            }
            @Override
            public void updateConfiguration(ResourceManager resourceManager) {
                super.updateConfiguration(resourceManager);
                // Skips the refresh until the button built by createPageItemView has been stored.
                // Once it exists, the button is updated and placed again with the stage grid's
                // current cell size.
                if (mAppTrayButtonView != null) {
                    updatePageItemView(mAppTrayButtonView, null, null);
                    layoutAppTrayButton();
                }
            }
            @Override
            public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
                // Both calls in this file pass the IconLabelView built above; item and resource
                // item are ignored.
                IconLabelView appTrayButtonView = (IconLabelView) view;
                String pageViewName = mStage.getModel().getPageViewName();
                updateViewParameters(pageViewName, appTrayButtonView);
                appTrayButtonView.setNumberOfTextLines(getItemViewTextLines(pageViewName));
            }
        };
        mAppTrayButtonView = (IconLabelView) mAppTrayButtonViewCreator.createPageItemView(null, null, scene,
                new PageItemViewListener() {
                    @Override
                    public void onClicked(PageItemView view) {
                        // The second argument is true when the desktop is in normal state or
                        // dimming is off. For example, in edit mode with dimming enabled it is
                        // false.
                        mDesktopListener.showApptray(true, mDesktopPresenter.isInNormalState()
                                || !mDesktopView.isDimmingEnabled());
                    }
                    @Override
                    public void onLongPress(PageItemView view, float x, float y) {
                    }
                });
        mAppTrayButtonAnimation = new ComponentAnimation(mAppTrayButtonView);
        mAppTrayButtonAnimation.addListener(new Animation.Listener() {
            @Override
            public void onFinish(Animation animation) {
                mAppTrayButtonView.setDescendantAlpha(1f);
                mAppTrayButtonView.setScaling(1f);
            }
            @Override
            public void onStart(Animation animation) {
            }
        });
        parentComponent.addChild(mAppTrayButtonView);
    }
    /**
     * Needs an activity context to inflate the Android layout. When getActivityContext returns
     * null, no button is built and mCuiFabView and mCuiFabAnimation stay null.
     */
    private void createCuiFab(Component parentComponent) {
        Activity activity = mFragmentHandler.getActivityContext();
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent, because the ViewWrapper created below hosts the Android
            // view inside the scene.
            View addFabView = inflater.inflate(R.layout.desktop_cui_add_fab, null);
            FloatingActionButton addFab = (FloatingActionButton) addFabView.findViewById(R.id.cui_fab_view);
            addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDesktopPresenter.openCuiMenu(CuiGridType.GRID_MAIN_MENU);
                }
            });
            mCuiFabView = new ViewWrapper(mScene, addFabView);
            mCuiFabView.setId(R.id.cui_fab);
            mCuiFabView.setAutoUpdateViewBounds(true);
            // The button starts hidden, without animation. onStateChanged shows it when the
            // desktop enters EDIT.
            setCuiFabVisible(false, false);
            parentComponent.addChild(mCuiFabView);
            mCuiFabAnimation = new ComponentAnimation(mCuiFabView);
            mCuiFabAnimation.addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation animation) {
                    mCuiFabView.setDescendantAlpha(1f);
                    mCuiFabView.setScaling(1f);
                }
                @Override
                public void onStart(Animation animation) {
                }
            });
        }
    }
    /**
     * Creates the desktop view on a grid built from current resources and registers the presenter
     * as its listener in many roles; onDestroy removes each of these registrations. It also adds
     * the focus target for the CUI menu, creates the pinch detector and adds the presenter
     * listeners that keep stage, app tray button, add button and drop zone in line with the
     * desktop state.
     */
    private void createDesktopView(ResourceManager resourceManager, DesktopPreferences preferences,
            DesktopTouchConsumedHandler desktopTouchConsumedHandler) {
        Grid desktopGrid = DesktopPresenter.createDesktopGrid(resourceManager);
        mDesktopView = new DesktopView(mScene, desktopGrid, mUserSettings, preferences, desktopTouchConsumedHandler);
        mDesktopView.addItemClickListener(mDesktopPresenter);
        mDesktopView.addInteractionListener(mDesktopPresenter);
        mDesktopView.addPageViewGroupListener(mDesktopPresenter);
        mDesktopView.addTouchListener(mDesktopPresenter);
        mDesktopView.addSelectionListener(mDesktopPresenter);
        mDesktopView.setSelectHomePageListener(mDesktopPresenter);
        mDesktopView.setDeletePageListener(mDesktopPresenter);
        mDesktopView.setResizableFrameListener(mDesktopPresenter);
        updateStatusAndNavBarMargins();
        mCuiFocusComponent = new CuiFocusComponent(mScene);
        mCuiFocusComponent.setName("CuiFocusComponent");
        mDesktopView.addChild(mCuiFocusComponent);
        // The presenter is the detector's scale listener. Events reach the detector through
        // onTouchEvent.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext, mDesktopPresenter);
        mDesktopPresenter.addCuiListener(new CuiPresenterListener() {
            @Override
            public void onLongPressItem() {
                // A long press reported through the CUI listener brings the stage back with
                // animation.
                showStage(true);
            }
        });
        mDesktopPresenter.addDesktopPresenterListener(new DesktopPresenterListener() {
            @Override
            public void onLongPressItem(Item item) {
                // A long press on a desktop item while the CUI menu is open closes the menu and
                // shows the stage again.
                if (mDesktopPresenter.isCuiMenuOpen()) {
                    mDesktopPresenter.hideCuiMenu();
                    showStage(true);
                }
            }
            @Override
            public void onStateChanged(final DesktopState prev, DesktopState next) {
                // The first switch reacts to the state being left and the second to the state
                // being entered. Moving from CUI_MAIN_MENU to CUI_SUB_MENU triggers nothing in
                // either switch, because both checks require the other state to lie outside the
                // CUI menu.
                switch (prev) {
                    case CUI_MAIN_MENU:
                    case CUI_SUB_MENU:
                        // Only when the CUI menu is left altogether, for example CUI_SUB_MENU to
                        // NORMAL: stage, app tray button and focus target come back.
                        if (next != DesktopState.CUI_SUB_MENU && next != DesktopState.CUI_MAIN_MENU) {
                            showStage(true);
                            setAppTrayButtonVisible(true, true);
                            mCuiFocusComponent.setVisible(true);
                        }
                        // For CUI_MAIN_MENU to EDIT the add button is shown here. The showCuiFab
                        // call in the EDIT case below then returns at once because of
                        // mCuiFabIsVisible.
                        if (next == DesktopState.EDIT) {
                            setCuiFabVisible(true, true);
                        }
                        break;
                    case EDIT:
                        // Leaving EDIT hides the add button. For EDIT to CUI_MAIN_MENU the second
                        // switch then also hides the focus target, drop zone, stage and app tray
                        // button.
                        setCuiFabVisible(false, true);
                        break;
                    default:
                        break;
                }
                StagePresenter stagePresenter = mStage.getPresenter();
                switch (next) {
                    case CUI_MAIN_MENU:
                    case CUI_SUB_MENU:
                        // Runs only on entering the CUI menu from a state outside it. The stage is
                        // put in edit mode if it is not already.
                        if (prev != DesktopState.CUI_SUB_MENU && prev != DesktopState.CUI_MAIN_MENU) {
                            mCuiFocusComponent.setVisible(false);
                            mDeleteDropZoneScreenWrapper.hide();
                            hideStage(true);
                            setAppTrayButtonVisible(false, true);
                            if (!stagePresenter.isInEditMode()) {
                                stagePresenter.enterEditMode();
                            }
                        }
                        break;
                    case EDIT:
                        // During a transfer the add button stays hidden; onTransferEnd shows it if
                        // the desktop is still in edit mode.
                        if (!mTransferView.isInTransfer()) {
                            setCuiFabVisible(true, true);
                        }
                        // Guarded so that edit mode is entered only once. The stage's
                        // onEditModeEnter callback in createStage acts only while the desktop is
                        // in normal state.
                        if (!stagePresenter.isInEditMode()) {
                            stagePresenter.enterEditMode();
                        }
                        break;
                    case NORMAL:
                        // Returning to NORMAL takes the stage out of edit mode. onEditModeExit in
                        // createStage changes the desktop state only when it is not already
                        // normal.
                        if (stagePresenter.isInEditMode()) {
                            stagePresenter.exitEditMode();
                        }
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onTransferModeEnter() {
                // Desktop transfer mode is passed on to the stage; createStage passes the stage's
                // transfer mode back the other way.
                mStage.getPresenter().enterTransferMode();
            }
            @Override
            public void onTransferModeExit() {
                mStage.getPresenter().exitTransferMode();
            }
        });
        // The view is handed to the presenter only after every listener above is in place.
        mDesktopPresenter.setView(mDesktopView);
    }
    /**
     * Assigns mDesktopPresenter and mDesktopAdapter as well as returning the presenter. The
     * adapter observes the shared model and the presenter listens for widget id updates; onDestroy
     * removes both registrations.
     */
    private DesktopPresenter createPresenter(PackageHandler packageHandler, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, TransferHandler transferHandler, Grid presenterGrid,
            Component rootComponent, DialogHandler dialogHandler, ItemCreator itemCreator,
            KeyboardFocusManager keyboardFocusManager, TipManager tipManager, FolderOpener folderOpener,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, IntentHandler intentHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper searchableModelsWrapper,
            DesktopTouchConsumedHandler desktopTouchConsumedHandler) {
        final WallpaperWorker wallpaperWorker = WallpaperWorker.getInstance(mApplicationContext);
        mDesktopPresenter = new DesktopPresenter(mScene, wallpaperWorker, mDesktopModel, statisticsManager,
                resourceHandler, transferHandler, packageHandler, presenterGrid, rootComponent, dialogHandler,
                itemCreator, keyboardFocusManager, tipManager,
                advWidgetExceptionHandler, mUserSettings, intentHandler, fragmentHandler, searchableModelsWrapper);
        mDesktopAdapter = new DesktopAdapter(mScene, mDesktopModel, mDesktopPresenter, desktopTouchConsumedHandler);
        mDesktopModel.addModelObserver(mDesktopAdapter);
        mDesktopModel.addUpdateWidgetIdsListener(mDesktopPresenter);
        mDesktopPresenter.setFolderOpener(folderOpener);
        return mDesktopPresenter;
    }
    /**
     * Builds the stage on its own grid and listens to its presenter so that stage edit mode, long
     * presses and transfer mode are reflected on the desktop. The stage view is added to root, not
     * to the parent component used for the buttons.
     */
    private void createStage(Scene scene, ResourceManager resourceManager, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager, ItemCreator itemCreator,
            Component root, IntentHandler intentHandler, DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper) {
        Grid stageGrid = StagePresenter.createStageGrid(resourceManager);
        mStage = new Stage(scene, mApplicationContext, packageHandler, resourceHandler, statisticsManager, stageGrid,
                mTransferView, itemCreator, mFolderOpener, mUserSettings, intentHandler, dialogHandler,
                fragmentHandler, searchableModelsWrapper);
        mStagePresenterListener = new StagePresenterListener() {
            @Override
            public void onEditModeEnter() {
                // Only a stage that enters edit mode while the desktop is normal switches the
                // desktop to EDIT. The first argument is true only while a transfer is running and
                // isItemRemovable(null) holds, so outside a transfer it is false.
                if (mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(DesktopState.EDIT);
                    mDesktopPresenter.updateTopComponentsVisibility(mDesktopModel.isItemRemovable(null)
                            && mTransferView.isInTransfer(), false);
                }
            }
            @Override
            public void onEditModeExit() {
                if (!mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(DesktopState.NORMAL);
                }
            }
            @Override
            public void onLongPressItem(Item item) {
                // A long press on a removable stage item shows the delete drop zone, passing on
                // whether the current transfer can be cancelled.
                if (mDesktopModel.isItemRemovable(item)) {
                    mDeleteDropZoneScreenWrapper.show(mTransferView.isCancellable());
                }
            }
            @Override
            public void onTransferModeEnter() {
                mDesktopPresenter.enterTransferMode();
            }
            @Override
            public void onTransferModeExit() {
                mDesktopPresenter.exitTransferMode();
            }
        };
        mStage.addStagePresenterListener(mStagePresenterListener);
        root.addChild(mStage.getView());
    }
    /**
     * The tutorial is started only if none exists yet, so further stage additions are ignored
     * while one runs. On finish, its listener and the field are cleared, so a later addition can
     * start a new one.
     */
    private SoftwareUpgradeListener createUpgradeListener() {
        return new SoftwareUpgradeListener() {
            @Override
            public void onStageAdded() {
                if (mStageUpgradeTutorial == null) {
                    mStageUpgradeTutorial = new UpgradeStageTutorial(mScene, mStage, mDesktopView);
                    mStageUpgradeTutorial.setTutorialListener(new TutorialListener() {
                        @Override
                        public void onTutorialStart() {
                        }
                        @Override
                        public void onTutorialFinished() {
                            mStageUpgradeTutorial.setTutorialListener(null);
                            mStageUpgradeTutorial = null;
                        }
                    });
                    mStageUpgradeTutorial.start();
                }
            }
        };
    }
    /**
     * True only while a tutorial object exists and it reports itself in progress. Back, touch,
     * layout and configuration handling depend on this check.
     */
    private boolean isStageUpgradeTutorialInProgress() {
        return mStageUpgradeTutorial != null && mStageUpgradeTutorial.isInProgress();
    }
    /**
     * The button is laid out at the size of one stage grid cell and its centre is placed on the
     * stage view's centre. For example, a cell of 120 by 140 gives layout(120, 140).
     */
    private void layoutAppTrayButton() {
        Grid stageGrid = mStage.getPresenter().getGrid();
        mAppTrayButtonView.layout(stageGrid.getCellWidth(), stageGrid.getCellHeight());
        Layouter.place(mAppTrayButtonView, 0.5f, 0.5f, mStage.getView(), 0.5f, 0.5f);
    }
    /**
     * Anchors the add button to the stage view and then shifts it by the two dimension resources.
     */
    private void layoutCuiFab() {
        StageView stageView = mStage.getView();
        Context context = mScene.getContext();
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        float yOffset = resourceManager.getDimension(R.dimen.desktop_cui_fab_vertical_offset);
        float xOffset = resourceManager.getDimension(R.dimen.desktop_cui_fab_horizontal_offset);
        // Landscape ignores layout direction and puts the button's point (1, 1) on the stage
        // view's point (0, 1).
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mCuiFabView, 1.0f, 1.0f, stageView, 0.0f, 1.0f);
        } else {
            Configuration configuration = resourceManager.getResources().getConfiguration();
            boolean layoutDirectionRtl =
                    configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // In right-to-left portrait the anchors are mirrored and the horizontal offset is
            // negated, for example 16 becomes -16.
            if (layoutDirectionRtl) {
                Layouter.place(mCuiFabView, 0.0f, 1.0f, stageView, 0.0f, 0.0f);
                xOffset *= -1.0f;
            } else {
                Layouter.place(mCuiFabView, 1.0f, 1.0f, stageView, 1.0f, 0.0f);
            }
        }
        // The offsets are applied after anchoring in every branch.
        mCuiFabView.move(xOffset, yOffset);
    }
    private void layoutStage() {
        Component stageView = mStage.getView();
        // In landscape the stage's right-centre point is placed on the scene's right-centre point
        // and then moved left by the right inset. A right offset of 48 moves it by -48.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(stageView, 1, 0.5f, mScene, 1, 0.5f);
            stageView.move(-DisplayData.getRightOffset(), 0);
        } else {
            // In portrait the stage's bottom centre is placed on the scene's bottom centre.
            Layouter.place(stageView, 0.5f, 1, mScene, 0.5f, 1, 2);
        }
    }
    private void setBackgroundAlpha(float alpha) {
        mDesktopView.setBackgroundAlpha(alpha);
    }
    private void updateStatusAndNavBarMargins() {
        // Left margin is 0; top, right and bottom margins come from the display offsets.
        mDesktopView.setInnerMargin(0, DisplayData.getTopOffset(), DisplayData.getRightOffset(),
                DisplayData.getBottomOffset());
    }
    @Override
    public boolean focusView() {
        // An open folder always takes focus first.
        if (mFolderOpener.hasFolderOpen()) {
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
            return true;
        }
        // Otherwise the component closest to the scene's centre gets focus, for example the point
        // (540, 960) in a 1080 by 1920 scene. Returns false when none is found.
        Component comp = mKeyboardFocusManager.findClosest(mScene.getWidth() * 0.5f, mScene.getHeight() * 0.5f);
        if (comp != null) {
            mKeyboardFocusManager.focus(comp);
            return true;
        }
        return false;
    }
    public DesktopModel getModel() {
        return mDesktopModel;
    }
    public DesktopPresenter getPresenter() {
        return mDesktopPresenter;
    }
    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        // Moving focus up leads to the app tray button; no other direction has a special target.
        if (direction == View.FOCUS_UP) {
            return mAppTrayButtonView;
        }
        return null;
    }
    public Stage getStage() {
        return mStage;
    }
    @Override
    public Component getView() {
        return mDesktopView;
    }
    /**
     * Hides the desktop, stage, app tray button and add button, sets the presenter back to NORMAL
     * and stops listening to transfers. With animation, the desktop slides up and fades out before
     * it becomes invisible.
     */
    public void hide(boolean animate) {
        if (animate) {
            mDesktopView.setTouchEnabled(false);
            mScene.removeTask(mDesktopAnim);
            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            // Slides up by 30 percent of the scene height; in a 2000-pixel-high scene y goes from
            // 0 to -600 over 300 ms.
            mDesktopAnim.setY(0, -mScene.getHeight() * 0.3f);
            mDesktopAnim.setDescendantAlpha(1f, 0f);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            // The fade takes 200 ms, so it finishes before the 300 ms slide.
            mDesktopAnim.getDescendantAlpha().setDuration(200);
            mDesktopAnim.setInvisibleOnEnd(true);

            mDesktopAnim.addListener(new Animation.Listener() {
                {
                    onPause();
                }
                @Override
                public void onStart(Animation animation) {
                }

                @Override
                public void onFinish(Animation animation) {
                    // onStop runs only after the slide. Touch and alpha are restored so that a
                    // later show without animation, which only sets the view visible, finds it
                    // usable and opaque.
                    onStop();
                    mDesktopView.setTouchEnabled(true);
                    mDesktopView.setDescendantAlpha(1f);
                    mDesktopPresenter.setState(DesktopState.NORMAL);
                }
            });
            mScene.addTask(mDesktopAnim);
        } else {
            // Without animation, pause and stop happen at once and the view is hidden immediately.
            mAppTrayButtonView.setVisible(false);
            onPause();
            onStop();
            mDesktopView.setVisible(false);
            mDesktopPresenter.setState(DesktopState.NORMAL);
        }
        // Steps run in both paths. The app tray button is hidden with its animation whatever
        // animate is.
        setBackgroundAlpha(0f);
        hideAppTrayButton(true);
        hideStage(animate);
        if (mCuiFabView.isSetToVisible()) {
            hideCuiFab(true);
        }
        // Paired with addTransferListener at the end of show.
        mTransferView.removeTransferListener(this);
    }
    /**
     * Visibility and touch change at once. The hide animation's visible-on-start setting keeps the
     * button visible while it fades. Any running button animation is removed first, so two cannot
     * overlap.
     */
    public void hideAppTrayButton(boolean animate) {
        mAppTrayButtonView.setTouchEnabled(false);
        mAppTrayButtonView.setVisible(false);
        layoutAppTrayButton();
        if (animate) {
            mScene.removeTask(mAppTrayButtonAnimation);
            runHideComponentAnimation(mAppTrayButtonAnimation, true);
        }
    }
    /**
     * Does nothing if the button is already hidden, so a hide animation is not restarted.
     */
    public void hideCuiFab(boolean animate) {
        if (mCuiFabIsVisible) {
            mCuiFabIsVisible = false;
            mCuiFabView.setTouchEnabled(false);
            mCuiFabView.setVisible(false);
            if (animate) {
                mScene.removeTask(mCuiFabAnimation);
                runHideComponentAnimation(mCuiFabAnimation, true);
            }
        }
    }
    public void hideStage(boolean animate) {
        mStage.getView().setVisible(false);
        layoutStage();
        // The app tray button is placed against the stage view, so it is placed again whenever the
        // stage is.
        layoutAppTrayButton();
        if (animate) {
            mStage.getPresenter().startHideAnimation();
        }
    }
    public boolean isOnHomePage() {
        // False while the desktop view does not exist yet or is hidden.
        return mDesktopView != null && mDesktopView.isVisible() && mDesktopView.isOnHomePage();
    }
    @Override
    public void layout(MainViewResident mainViewResident) {
        mDesktopView.setSizeToParent();
        updateStatusAndNavBarMargins();
        // When another resident is the main view, the desktop's point (0.5, 0) is placed on that
        // view's point (0.5, 1).
        if (mainViewResident != this) {
            Layouter.place(getView(), 0.5f, 0.0f, mainViewResident.getView(), 0.5f, 1.0f);
        }
        // The stage is placed before the app tray button and the add button, which are positioned
        // relative to it.
        layoutStage();
        mDesktopView.layoutDesktop();
        Layouter.place(mCuiFocusComponent, mDesktopView, 101, 101);
        layoutAppTrayButton();
        if (isStageUpgradeTutorialInProgress()) {
            mStageUpgradeTutorial.layout();
        }
        mDeleteDropZoneScreenWrapper.layout();
        layoutCuiFab();
    }
    public void onAttachedToScene() {
        // The adapter is attached only when the desktop enters the scene; onDestroy detaches it
        // from the view.
        mDesktopPresenter.setAdapter(mDesktopAdapter);
        mDesktopView.setAdapter(mDesktopAdapter);
    }
    @Override
    public void onAttachedToWindow() {
        mDesktopPresenter.updateWallpaperOffsets();
    }
    @Override
    public boolean onBackButtonPressed() {
        // A running upgrade tutorial handles back first; otherwise the presenter decides whether
        // the press was consumed.
        return isStageUpgradeTutorialInProgress() ? mStageUpgradeTutorial.onBackButtonPressed() : mDesktopPresenter
                .backButtonPressed();
    }
    @Override
    public void onDestroy() {
        // Undoes the registrations made by createPresenter, createDesktopView, createStage and the
        // constructor's upgrade listener.
        mDesktopModel.removeModelObserver(mDesktopAdapter);
        mDesktopModel.removeUpdateWidgetIdsListener(mDesktopPresenter);
        mDesktopPresenter.onDestroy();
        mAppTrayButtonViewCreator.onDestroy();
        mDesktopView.setResizableFrameListener(null);
        mDesktopView.setSelectHomePageListener(null);
        mDesktopView.setDeletePageListener(null);
        mDesktopView.setAdapter(null);
        mDesktopView.removeItemClickLister(mDesktopPresenter);
        mDesktopView.removeInteractionListener(mDesktopPresenter);
        mDesktopView.removePageViewGroupListener(mDesktopPresenter);
        mDesktopView.removeTouchListener(mDesktopPresenter);
        mDesktopView.removeSelectionListener(mDesktopPresenter);
        if (mStage != null) {
            StagePresenter stagePresenter = mStage.getPresenter();
            if (stagePresenter != null && mStagePresenterListener != null) {
                stagePresenter.removeStagePresenterListener(mStagePresenterListener);
            }
            mStage.onDestroy();
        }
        SoftwareUpgradeUtils.getInstance().removeSoftwareUpgradeListener(mSoftwareUpgradeListener);
    }
    @Override
    public void onDetach() {
        if (mDesktopView != null) {
            mDesktopView.onDetach();
        }
        if (mStage != null) {
            mStage.onDetach();
        }
    }
    @Override
    public void onHomeButtonPressed(boolean isOnCurrentView) {
        if (mFolderOpener.hasFolderOpen()) {
            // The folder close is animated only if this is the current view and the desktop is on
            // its home page. The presenter is told of the press only when this is the current
            // view.
            mFolderOpener.close(isOnCurrentView && isOnHomePage());
        }
        if (isOnCurrentView) {
            mDesktopPresenter.homeButtonPressed();
        }
    }
    @Override
    public void onPause() {
        mDesktopPresenter.onPause();
    }
    @Override
    public void onResume() {
        mDesktopPresenter.onResume();
        // Resuming covers both presenters, while onPause, onStart and onStop reach only the
        // desktop presenter.
        mStage.getPresenter().onResume();
    }
    @Override
    public void onScreenOff() {
        mDesktopPresenter.onScreenOff();
    }
    @Override
    public void onStart() {
        mDesktopPresenter.onStart();
    }
    @Override
    public void onStop() {
        mDesktopPresenter.onStop();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the upgrade tutorial runs, pinch events are not passed on and the event is
        // reported as not handled.
        return isStageUpgradeTutorialInProgress() ? false : mScaleGestureDetector.onTouchEvent(event);
    }
    @Override
    public void onTransferEnd() {
        // If the CUI menu was open during the transfer, the stage and app tray button stay hidden
        // and the menu is shown again. Otherwise transfer mode ends and the stage returns without
        // animation.
        if (mDesktopPresenter.isCuiMenuOpen()) {
            hideStage(true);
            setAppTrayButtonVisible(false, false);
            mDesktopPresenter.showCuiMenu();
        } else {
            mDesktopPresenter.exitTransferMode();
            showStage(false);
        }
        // The add button, hidden by onTransferStart, returns if the desktop is still in edit mode.
        if (mDesktopPresenter.isInEditMode()) {
            showCuiFab(true);
        }
        mDesktopPresenter.updateTopComponentsVisibility(false, false);
        mDesktopPresenter.deleteEmptyPagesAddedOnPageSwitchIfNeeded();
    }
    @Override
    public void onTransferStart(Transferable transferable) {
        // Transfer mode is entered only when no folder is open. The app tray button is shown at
        // once so it is visible during the drag.
        if (!mFolderOpener.hasFolderOpen()) {
            mDesktopPresenter.enterTransferMode();
        }
        setAppTrayButtonVisible(true, false);
        // The top components reflect whether the dragged item can be removed and whether the
        // transfer can be cancelled.
        mDesktopPresenter.updateTopComponentsVisibility(mDesktopModel.isItemRemovable(transferable.getItem()),
                transferable.isCancellable());
        if (mDesktopPresenter.isInEditMode()) {
            hideCuiFab(true);
        }
    }
    @Override
    public void refreshViewContent() {
        mDesktopPresenter.refreshViewContent();
    }
    /**
     * Resets the animation and scales from 1 to 1.3 when toFront is true, or to 1 / 1.3 (about
     * 0.77) otherwise, while fading to 0 over 300 ms. Every call in this file passes true.
     */
    public void runHideComponentAnimation(ComponentAnimation a, boolean toFront) {
        a.reset();
        a.setDuration(300);
        a.setScaling(1, toFront ? 1.3f : 1 / 1.3f);
        a.setDescendantAlpha(1f, 0f);
        a.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        a.setVisibleOnStart(true);
        a.setInvisibleOnEnd(true);
        mScene.addTask(a);
    }
    /**
     * Mirror of runHideComponentAnimation: scales from 1.3 (or about 0.77) down to 1 while fading
     * in, and leaves the component visible at the end.
     */
    public void runShowComponentAnimation(ComponentAnimation a, boolean toFront) {
        a.reset();
        a.setDuration(300);
        a.setScaling(toFront ? 1.3f : 1 / 1.3f, 1);
        a.setDescendantAlpha(0f, 1f);
        a.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        a.setVisibleOnStart(true);
        a.setInvisibleOnEnd(false);
        mScene.addTask(a);
    }
    public void setAppTrayButtonVisible(final boolean visible, boolean animate) {
        DesktopPreferences desktopPreferences = mDesktopModel.getPreferences();
        // When the preferences do not allow the app tray button, it is hidden without animation
        // whatever visible asks for.
        if (desktopPreferences.allowAppTrayKeyToBeVisible()) {
            if (visible) {
                showAppTrayButton(animate);
            } else {
                hideAppTrayButton(animate);
            }
        } else {
            hideAppTrayButton(false);
        }
    }
    public void setCuiFabVisible(boolean visible, boolean animate) {
        if (visible) {
            showCuiFab(animate);
        } else {
            hideCuiFab(animate);
        }
    }
    @Override
    public void setPosition(float x, float y) {
        mDesktopView.setPosition(x, y);
    }
    public void setVisible(boolean visible) {
        mDesktopView.setVisible(visible);
    }
    /**
     * Shows the desktop, stage and app tray button and starts listening to transfers. With
     * animation, the desktop slides down from 30 percent above its place while fading in, and
     * resume and focus wait until the slide ends.
     */
    public void show(boolean animate) {
        // The status bar is shown only when no transfer is running. In the animated path it is
        // hidden again during a transfer.
        if (!mTransferView.isInTransfer()) {
            mFragmentHandler.showStatusBar(true);
        }
        if (animate) {
            mDesktopView.setTouchEnabled(true);
            mScene.removeTask(mDesktopAnim);
            if (mTransferView.isInTransfer()) {
                mFragmentHandler.showStatusBar(false);
            }
            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            // The reverse of hide's slide: in a 2000-pixel-high scene y goes from -600 to 0.
            mDesktopAnim.setY(-mScene.getHeight() * 0.3f, 0f);
            mDesktopAnim.setDescendantAlpha(0f, 1f);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mDesktopAnim.getDescendantAlpha().setDuration(200);
            mDesktopAnim.setVisibleOnStart(true);

            mDesktopAnim.addListener(new Animation.Listener() {
                {
                    // Runs when the listener is constructed, so the desktop is started before the
                    // slide. The call must be qualified, because the listener's own
                    // onStart(Animation) hides the outer onStart().
                    Desktop.this.onStart();
                }
                @Override
                public void onStart(Animation animation) {
                    // When the slide starts, a transfer in progress keeps its top components;
                    // otherwise transfer mode is left and they are hidden.
                    boolean isInTransfer = mTransferView.isInTransfer();
                    setAppTrayButtonVisible(true, true);

                    if (isInTransfer) {
                        mDesktopPresenter.updateTopComponentsVisibility(mDesktopModel.isItemRemovable(null),
                                mTransferView.isCancellable());
                    } else {
                        mDesktopPresenter.exitTransferMode();
                        mDesktopPresenter.updateTopComponentsVisibility(false, false);
                    }
                }
                @Override
                public void onFinish(Animation animation) {
                    // The desktop is resumed and focus is moved only after the slide.
                    onResume();
                    focusView();
                }
            });
            mScene.addTask(mDesktopAnim);
        } else {
            // Without animation everything happens at once. The position is reset to 0, 0 because
            // an animated hide leaves the view slid up.
            onStart();
            onResume();
            mDesktopView.setVisible(true);
            mDesktopView.setPosition(0, 0);
            mDeleteDropZoneScreenWrapper.layout();
            setAppTrayButtonVisible(true, false);
            // The delete drop zone is looked up in the scene by id and hidden.
            Component deleteDropZone = mScene.findById(R.id.dropzone);
            deleteDropZone.setVisible(false);
            focusView();
        }
        // The stage follows the same animate choice as the desktop.
        showStage(animate);
        mTransferView.addTransferListener(this);
    }
    public void showAppTrayButton(boolean animate) {
        mAppTrayButtonView.setTouchEnabled(true);
        mAppTrayButtonView.setVisible(true);
        layoutAppTrayButton();
        if (animate) {
            mScene.removeTask(mAppTrayButtonAnimation);
            runShowComponentAnimation(mAppTrayButtonAnimation, true);
        }
    }
    public void showCuiFab(boolean animate) {
        // Does nothing if the button is already visible, so a show animation is not restarted.
        if (!mCuiFabIsVisible) {
            mCuiFabIsVisible = true;
            mCuiFabView.setTouchEnabled(true);
            mCuiFabView.setVisible(true);
            if (animate) {
                mScene.removeTask(mCuiFabAnimation);
                runShowComponentAnimation(mCuiFabAnimation, true);
            }
        }
    }
    public void showStage(boolean animate) {
        mStage.getView().setVisible(true);
        layoutStage();
        layoutAppTrayButton();
        if (animate) {
            // The stage presenter runs its own show animation after the view has been made visible
            // and placed.
            mStage.getPresenter().startShowAnimation();
        }
    }
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData) {
        mDesktopPresenter.startSearch(initialQuery, selectInitialQuery, appSearchData);
    }
    @Override
    public void updateConfiguration() {
        // Builds a new desktop grid from the current resources and passes it to the presenter and
        // the view. The drop zone, stage, app tray button and a running tutorial are then updated
        // in turn.
        Context context = mScene.getContext();
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        Grid desktopGrid = DesktopPresenter.createDesktopGrid(resourceManager);
        mDesktopPresenter.updateConfiguration(desktopGrid);
        mDesktopView.updateConfiguration(desktopGrid);
        mDeleteDropZoneScreenWrapper.updateConfiguration();
        mStage.updateConfiguration();
        if (mAppTrayButtonView != null) {
            mAppTrayButtonViewCreator.updateConfiguration(resourceManager);
        }
        if (isStageUpgradeTutorialInProgress()) {
            mStageUpgradeTutorial.updateConfiguration();
        }
    }
    @Override
    public void updateResources() {
        mDesktopModel.updateResources();
    }
    /**
     * Invisible focus target inside the desktop view. A keyboard focus EVENT_GAINED event opens
     * the CUI main menu. Every event is reported as handled.
     */
    private class CuiFocusComponent extends Component implements KeyboardFocusManager.Focusable {
        public CuiFocusComponent(Scene scene) {
            super(scene);
        }
        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event,
                Component component, int direction) {
            switch (event) {
                case KeyboardFocusManager.EVENT_GAINED:
                    // onStateChanged hides this component on entering either CUI menu state and
                    // makes it visible again when the desktop leaves them.
                    getPresenter().openCuiMenu(CuiGridType.GRID_MAIN_MENU);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
