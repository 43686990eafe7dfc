/*
 * Shows a picture of the stage: a bitmap copy of the stage view, faint circles on empty slots and
 * the app tray icon centered. updateConfiguration picks the slot count and slot size for the
 * orientation, and layout uses them to place the circles. onAddedTo calls updateConfiguration and
 * then layout, so these values exist before any circle is placed. layout posts the bitmap copy and
 * circle rebuild to a Handler, so they run after it returns. show fades everything in over 600 ms,
 * and hide sets it invisible and cancels that fade.
 */
package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

/**
 * A tutorial component containing the stage view.
 */
public class TutorialStage extends Component {

    private final Image mAppTrayIcon;
    private final Component mPlaceHolderContainer;
    private final ResourceManager mResourceManager;
    private final Stage mStage;
    private final int mMaxItems;
    /**
     * When true, landscape uses the same horizontal row of slots as portrait.
     */
    private final boolean mPortraitInLandscape;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that builds this
     * component.
     */
    private final Handler mHandler;

    private ComponentAnimation mShowAnimation;
    /**
     * Replaced by a new bitmap of the stage view on each layout pass while the stage has items.
     */
    private Image mStageViewCopy;

    private int mSlots;
    private float mSlotSize;

    /**
     * Creates a new instance of this class.
     *
     * @param scene The scene where this tutorial stage will be displayed.
     * @param stage The view of the stage that this tutorial stage will represent.
     */
    public TutorialStage(Scene scene, Stage stage) {
        super(scene);
        prepareForDrawing();
        mStage = stage;
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());
        mHandler = new Handler();

        mAppTrayIcon = new Image(mScene, R.drawable.home_apptray_normal);
        addChild(mAppTrayIcon);

        mPlaceHolderContainer = new Component(mScene);
        addChild(mPlaceHolderContainer);

        mMaxItems = mResourceManager.getInteger(R.integer.max_stage_items);
        mPortraitInLandscape = mResourceManager.getBoolean(R.bool.portrait_layout_in_landscape);
    }

    private void addPlaceHolder(boolean landscape, float offsetFactor) {
        // The radius is half the icon width, so each circle is as wide as the app tray icon.
        PlaceHolder placeHolder = new PlaceHolder(mScene, mAppTrayIcon.getWidth() / 2.0f);
        mPlaceHolderContainer.addChild(placeHolder);
        if (!landscape || mPortraitInLandscape) {
            Layouter.place(placeHolder, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f + offsetFactor, 0.5f);
        } else {
            Layouter.place(placeHolder, 0.5f, 0.5f, mPlaceHolderContainer, 0.5f, 0.5f + offsetFactor);
        }
    }

    private boolean isStagePopulated() {
        return mStage.getModel().getCount() > 0;
    }

    private void positionPlaceHolders() {
        boolean landscape = LayoutUtils.isLandscape(mScene);
        // Clearing first stops repeated layouts from stacking extra circles.
        mPlaceHolderContainer.clear();

        float w = mPlaceHolderContainer.getWidth();
        float h = mPlaceHolderContainer.getHeight();

        float offsetFactor;
        // The length along the slot axis becomes slots times slot size, and offsetFactor is one
        // slot as a fraction of it. For example, 5 slots of 100 px give 500 and 0.2.
        if (!landscape || mPortraitInLandscape) {
            w = mSlotSize * mSlots;
            offsetFactor = mSlotSize / w;
        } else {
            h = mSlotSize * mSlots;
            offsetFactor = mSlotSize / h;
        }

        mPlaceHolderContainer.setSize(w, h);

        // An odd maximum is rounded down, so 5 becomes 4 and the middle location is never checked.
        int evenMaxItems = mMaxItems - mMaxItems % 2;

        // Check the slots pairwise from both ends towards the middle
        for (int i = 0; i < evenMaxItems / 2; i++) {
            // With evenMaxItems 4 and offsetFactor 0.2, pass 0 checks locations 0 and 3 with
            // offset 0.4, giving anchors 0.1 and 0.9. Pass 1 checks locations 1 and 2 with offset
            // 0.2, giving anchors 0.3 and 0.7.
            Item item = mStage.getModel().getItemAtLocation(new ItemLocation(0, i));
            Item item2 = mStage.getModel().getItemAtLocation(new ItemLocation(0, evenMaxItems - i - 1));
            float offset = offsetFactor * (evenMaxItems / 2 - i);
            if (item == null) {
                addPlaceHolder(landscape, -offset);
            }
            if (item2 == null) {
                addPlaceHolder(landscape, offset);
            }
        }
    }

    /**
     * Make the stage invisible.
     */
    public void hide() {
        // Removing the show task keeps a fade that is still running from making the stage visible
        // again.
        setDescendantAlpha(0.0f);
        mScene.removeTask(mShowAnimation);
        mShowAnimation = null;
    }

    public void layout() {
        if (isStagePopulated()) {
            // Deferred to the handler, so the bitmap and circles are built after the placement
            // lines below have run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeChild(mStageViewCopy);
                    mStageViewCopy = new Image(mScene, mStage.getView().createBitmap());
                    TutorialStage.this.addChild(mStageViewCopy);
                    Layouter.place(mStageViewCopy, 0.5f, 0.5f, TutorialStage.this, 0.5f, 0.5f);

                    mPlaceHolderContainer.setDescendantAlpha(1.0f);
                    // Sized before positionPlaceHolders, which reads this size and then replaces
                    // only the dimension along the slot axis.
                    mPlaceHolderContainer.setSizeToParent();
                    positionPlaceHolders();
                }
            });
        }
        Layouter.place(mAppTrayIcon, 0.5f, 0.5f, TutorialStage.this, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        updateConfiguration();
        layout();
    }

    /**
     * Makes the stage visible again.
     */
    public void show() {
        // Each call makes a new fade, and hide cancels only the latest one.
        mShowAnimation = new ComponentAnimation(TutorialStage.this);
        mShowAnimation.setAlpha(0.0f, 1.0f);
        mShowAnimation.setDescendantAlpha(0.0f, 1.0f);
        mShowAnimation.setDuration(600);
        mShowAnimation.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        mScene.addTask(mShowAnimation);
    }

    public void updateConfiguration() {
        // Horizontal layouts use grid columns and cell width, and vertical ones use grid rows and
        // cell height.
        setSizeTo(mStage.getView());
        if (!LayoutUtils.isLandscape(mScene) || mPortraitInLandscape) {
            mSlots = mResourceManager.getInteger(R.integer.stage_grid_columns);
            mSlotSize = mResourceManager.getDimensionPixelSize(R.dimen.stage_cell_width);
        } else {
            mSlots = mResourceManager.getInteger(R.integer.stage_grid_rows);
            mSlotSize = mResourceManager.getDimensionPixelSize(R.dimen.stage_cell_height);
        }
    }

    /**
     * A filled circle as wide as the icon, drawn at alpha 0.1 so it shows as a faint empty-slot
     * marker.
     */
    private static class PlaceHolder extends Component {

        private final float mRadius;
        private final Paint mPaint;

        /**
         * Creates a new instance of this class.
         *
         * @param scene The scene where this component will be added.
         * @param radius The radius of this component in pixels.
         */
        public PlaceHolder(Scene scene, float radius) {
            super(scene);
            prepareForDrawing();
            setSize(radius * 2, radius * 2);
            mRadius = radius;
            mPaint = getPaint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFFFFFFF);
            setAlpha(0.1f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
        }
    }
}
