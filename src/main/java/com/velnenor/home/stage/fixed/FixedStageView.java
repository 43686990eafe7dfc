package com.velnenor.home.stage.fixed;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageView;
import com.xmarshmallow.home.R;

/**
 * View for the Fixed Stage.
 *
 * <p>Note: This class is currently only designed to support one fixed page. If multi-paging
 * is in need, the {@link StageView#pageViewResized(float, float)} method requires restructuring.</p>
 */
public class FixedStageView extends StageView {

    /**
     * Constructor.
     *
     * @param scene the Scene.
     * @param grid the grid to be used for layouting.
     * @param homeSettings the settings holder.
     */
    public FixedStageView(Scene scene, Grid grid, UserSettings homeSettings) {
        super(scene, grid, homeSettings);
    }

    @Override protected float getHintPivotX() {
        // Hint pivot is fixed at the origin instead of being computed from the view.
        return 0;
    }

    @Override protected float getHintPivotY() {
        return 0;
    }

    @Override protected void onPendingItemAdded() {
        // Ignored.
    }

    @Override protected void pageViewResized(float width, float height) {
        // The page view takes the exact size given, with no content-size recalculation;
        // updateContentSize is a no-op too.
        mPageView.setSize(width, height);
    }

    @Override public void updateContentSize() {
        // Ignored since we use fixed size for stage.
    }

    @Override protected void updateSize() {
        // The stage is stage_breadth thick across the screen's short edge and spans the whole
        // scene along the other. In landscape that is a vertical strip of full scene height; in
        // portrait a horizontal strip of full scene width.
        float breadth = HomeApplication.getResourceManager(mScene.getContext())
                .getDimensionPixelSize(R.dimen.stage_breadth);
        if (mLandscape) {
            setSize(breadth, mScene.getHeight());
        } else {
            setSize(mScene.getWidth(), breadth);
        }
    }
}
