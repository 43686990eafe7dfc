package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.dynamic.DynamicStageAdapter;
import com.velnenor.home.stage.dynamic.DynamicStageHintPositionCalculator;
import com.velnenor.home.stage.dynamic.DynamicStageModel;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.stage.fixed.FixedStageAdapter;
import com.velnenor.home.stage.fixed.FixedStageHintPositionCalculator;
import com.velnenor.home.stage.fixed.FixedStageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;

/**
 * Controller class for the Stage.
 */
public class Stage extends LifeCycleBase {

    private final Scene mScene;

    private final StageModel mStageModel;

    private StagePresenter mStagePresenter;

    private StageView mStageView;

    private final UserSettings mUserSettings;

    private StageAdapter mStageAdapter;

    /**
     * Sets up the stage components.
     * @param scene component
     * @param context to use
     * @param packageHandler for packages
     * @param resourceHandler for resources
     * @param statisticsManager for statistics
     * @param grid layout
     * @param transferView used as transfer handler
     * @param itemCreator to create items
     * @param folderOpener to handle folder open/close
     * @param userSettings user settings
     * @param intentHandler to use for starting activities
     */
    public Stage(Scene scene, Context context, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager, Grid grid,
            TransferView transferView, ItemCreator itemCreator, FolderOpener folderOpener,
            UserSettings userSettings, IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper searchableModelsWrapper) {
        mScene = scene;

        // The context must be the HomeApplication or this cast throws. The model is shared from
        // the application, not created per stage.
        HomeApplication app = (HomeApplication)context;
        mStageModel = app.getStageModel();
        mStageModel.setResourceHandler(resourceHandler);
        // Must be set before createPresenter, which passes mUserSettings to the presenter.
        mUserSettings = userSettings;
        // Order matters. This creates both the presenter and mStageAdapter, which setFolderOpener
        // and initializeView need.
        createPresenter(packageHandler, statisticsManager, grid, transferView, itemCreator,
                intentHandler, dialogHandler, fragmentHandler, searchableModelsWrapper);
        mStagePresenter.setFolderOpener(folderOpener);
        mStageView = createStageView(grid);
        // Needs the view, presenter and adapter to already exist, so it runs after both create
        // calls.
        initializeView();
        mStageView.setVisible(true);
    }

    /**
     * Adds a listener to the stage presenter
     * @param listener to add
     */
    public void addStagePresenterListener(StagePresenter.StagePresenterListener listener) {
        mStagePresenter.addStagePresenterListener(listener);
    }

    /**
     * Creates the StagePresenter for the view
     * @param packageHandler for packages
     * @param statisticsManager for statistics
     * @param grid layout
     * @param transferHandler to use
     * @param itemCreator to create new items
     * @param intentHandler to use to start activities
     * @param dialogHandler to handle dialogs
     * @param fragmentHandler to handle fragments
     * @param searchableModelsWrapper searchable models
     * @return new presenter
     */
    public StagePresenter createPresenter(PackageHandler packageHandler,
            StatisticsManager statisticsManager, Grid grid, TransferHandler transferHandler,
            ItemCreator itemCreator, IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper searchableModelsWrapper) {
        mStagePresenter = new StagePresenter(
                mScene, mStageModel, statisticsManager, grid, transferHandler, itemCreator,
                packageHandler, intentHandler, dialogHandler, fragmentHandler,
                searchableModelsWrapper, mUserSettings);
        StageHintPositionCalculator stageHintPositionCalculator;
        // The model type picks the adapter and hint calculator. createStageView uses the same
        // test, so the view always matches the adapter.
        if (mStageModel instanceof DynamicStageModel) {
            mStageAdapter = new DynamicStageAdapter(mStageModel, mScene, mStagePresenter, grid);
            stageHintPositionCalculator = new DynamicStageHintPositionCalculator(mStageAdapter);
        } else {
            mStageAdapter = new FixedStageAdapter(mStageModel, mScene, mStagePresenter, grid);
            stageHintPositionCalculator = new FixedStageHintPositionCalculator();
        }
        mStagePresenter.setAdapter(mStageAdapter);
        mStagePresenter.setStageHintPositionCalculator(stageHintPositionCalculator);
        // The adapter hears model changes from here on. onDestroy removes it again, because the
        // model outlives this stage.
        mStageModel.addModelObserver(mStageAdapter);
        return mStagePresenter;
    }

    /**
     * Creates the StageView for the model
     * @param grid layout
     * @return a new view
     */
    public StageView createStageView(Grid grid) {
        // Assigns the field as well as returning it, so the constructor's assignment gets the same
        // object.
        if (mStageModel instanceof DynamicStageModel) {
            mStageView = new DynamicStageView(mScene, grid, mUserSettings);
        } else {
            mStageView = new FixedStageView(mScene, grid, mUserSettings);
        }
        return mStageView;
    }

    public StageModel getModel() {
        return mStageModel;
    }

    public StagePresenter getPresenter() {
        return mStagePresenter;
    }

    public StageView getView() {
        return mStageView;
    }

    public void initializeView() {
        mStageView.addItemClickListener(mStagePresenter);
        mStagePresenter.setView(mStageView);
        mStageView.setAdapter(mStageAdapter);
    }

    @Override
    public void onDestroy() {
        // Undoes the observer and click-listener registrations made during construction.
        mStageModel.removeModelObserver(mStageAdapter);
        mStagePresenter.onDestroy();
        mStageView.removeItemClickLister(mStagePresenter);
    }

    @Override
    public void onDetach() {
        // Null check kept even though the constructor always sets the view.
        if (mStageView != null) {
            mStageView.onDetach();
        }
    }

    /**
     * Updates the view and presenter with a new layout.
     */
    public void updateConfiguration() {
        // Builds a fresh grid from current resources, then hands the same grid to the view,
        // adapter and presenter.
        Grid grid = StagePresenter.createStageGrid(HomeApplication.getResourceManager(
                mScene.getContext()));
        mStageView.updateConfiguration(grid);
        mStageAdapter.updateConfiguration(grid);
        mStagePresenter.updateConfiguration(grid);
    }
}
