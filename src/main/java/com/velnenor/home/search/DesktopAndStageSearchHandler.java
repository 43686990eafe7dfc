package com.velnenor.home.search;

import android.content.Intent;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.model.Model;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.ui.pageview.PageViewGroup;

/**
 * This class handles situations with search, involving both desktop and stage at the same time.
 */
public class DesktopAndStageSearchHandler {

    /**
     * Declared as Model, but the constructor only accepts a StageModel, so this is always the
     * stage model.
     */
    private final Model mStageModel;
    private final DesktopPresenter mDesktopPresenter;
    private final StagePresenter mStagePresenter;

    /** Creates a new instance of DesktopAndStageSearchHandler. */
    public DesktopAndStageSearchHandler(StageModel stageModel, DesktopPresenter desktopPresenter,
                                        StagePresenter stagePresenter) {
        mStageModel = stageModel;
        mDesktopPresenter = desktopPresenter;
        mStagePresenter = stagePresenter;
    }

    /**
     * Stage takes priority. An item found on the stage, directly or inside a stage folder, uses
     * the stage presenter; everything else goes to the desktop presenter.
     */
    private SearchablePageViewPresenter getActivePresenter(Item item) {
        if (mStageModel.itemExistsInItemListOrInFolder(item)) {
            return mStagePresenter;
        } else {
            return mDesktopPresenter;
        }
    }

    /**
     * When the item is inside a folder, the jump goes to the folder's page rather than the item's
     * own location. A null folder means the item's page is used.
     */
    private void handleIntentActionLocate(SearchablePageViewPresenter presenter, Item item,
                                          FolderItem folder) {
        int page;
        if (folder != null) {
            page = folder.getLocation().page;
        } else {
            page = item.getLocation().page;
        }
        presenter.startJumpAnimation(page, item, folder);
    }

    /**
     * Common method for retrieving the page view group to open the folder on.
     * @param item The item to determine which presenter to use.
     * @return The page view group.
     */
    public PageViewGroup getPageViewGroupToOpenFolderOn(Item item) {
        SearchablePageViewPresenter presenter = getActivePresenter(item);
        return presenter.getPageViewGroup();
    }

    /**
     * Locates the given item on either Desktop or Stage depending on what Item Model contains it.
     * @param item The item to locate.
     * @param intent The received intent to handle.
     */
    public void locateSearchItem(Item item, Intent intent) {
        SearchablePageViewPresenter presenter = getActivePresenter(item);
        // The folder, if any, is read from the intent by the presenter that owns the item. Null
        // means the item sits directly on a page.
        FolderItem itemFolder = presenter.getFolderInWhichItemIsLocatedFromIntent(intent);
        handleIntentActionLocate(presenter, item, itemFolder);
    }
}
