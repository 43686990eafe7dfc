package com.velnenor.home.tutorial;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.presenter.HomeAnimationUtils;

import java.util.ArrayList;

/**
 * Controls a tutorial which consists of several tutorial pages.
 */
public class Tutorial {

    private boolean mAnimationRunning;
    private int mCurrentIndex;
    private TutorialPage mCurrentPage;
    private boolean mTutorialFinished;
    private boolean mTutorialInProgress;
    private TutorialListener mTutorialListener;

    /**
     * The view used for drawing the tutorial.
     */
    protected final Scene mScene;
    private final Component mView;

    private final ArrayList<TutorialPage> mPages = new ArrayList<TutorialPage>();

    private final TutorialPage.TutorialPageListener mPageListener =
            new TutorialPage.TutorialPageListener() {
        @Override
        public void onPageFinished() {
            // Page-finished events that arrive while a switch or fade is animating are dropped, so
            // a second switch cannot start before the first one's onFinish clears the flag.
            if (!mAnimationRunning) {
                switchPage(Direction.NEXT);
            }
        }
    };

    /**
     * @see com.velnenor.home.tutorial.Tutorial#switchPage(Direction) .
     */
    public enum Direction {
        NEXT,
        BACK;
    }

    /**
     * Interface definition for callbacks to be invoked when tutorial events occurs.
     *
     * @see #setTutorialListener(TutorialListener).
     */
    public interface TutorialListener {
        /**
         * A callback method invoked when tutorial has been started.
         */
        void onTutorialStart();

        /**
         * A callback method invoked when the complete tutorial has finished/is finished.
         */
        void onTutorialFinished();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param scene The scene where this tutorial will be drawn.
     * @param parentView The view in the scene where this tutorial will be drawn.
     *          The tutorial view will be added after this view.
     */
    protected Tutorial(Scene scene, Component parentView) {
        mScene = scene;
        mView = new Component(mScene) {
            @Override
            public void onAddedTo(Component parent) {
                super.onAddedTo(parent);
                setSizeToParent();
            }
        };

        // The tutorial view is inserted right after the parent view only when that view is already
        // in the scene. Otherwise the view is appended with an explicit order.
        if (parentView != null && mScene.hasChild(parentView)) {
            mScene.addChildAfter(parentView, mView);
        } else {
            mView.setOrder(100.0f);
            mScene.addChild(mView);
        }
    }

    /**
     * Moves mCurrentIndex and returns true only when a new page should be shown. NEXT past the
     * last page starts the fade-out and returns false; with 3 pages, index 2 becomes 3, and 3 > 2
     * finishes the tutorial. BACK on the first page clamps the index to 0 and returns false.
     */
    private boolean continueTutorial(Direction navigation) {
        switch (navigation) {
            case NEXT:
                mCurrentIndex++;
                if (mCurrentIndex > mPages.size() - 1) {
                    finishTutorial();
                    return false;
                }
                break;
            case BACK:
                --mCurrentIndex;
                if (mCurrentIndex < 0) {
                    mCurrentIndex = 0;
                    return false;
                }
                break;
        }
        return true;
    }

    private ComponentAnimation createPageAnimation(TutorialPage page) {
        ComponentAnimation pageAnim = new ComponentAnimation(page);
        pageAnim.setDuration(300);
        pageAnim.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        return pageAnim;
    }

    /**
     * Fades the current page out over 400 ms. The page and the tutorial view are removed only when
     * the fade ends. Setting mAnimationRunning when the fade is queued blocks page switches until
     * it ends.
     */
    private void finishTutorial() {
        mAnimationRunning = true;
        ComponentAnimation fadeTutorial = new ComponentAnimation(mCurrentPage);
        fadeTutorial.setDuration(400);
        fadeTutorial.setAlpha(1.0f, 0.0f);
        fadeTutorial.setDescendantAlpha(1.0f, 0.0f);
        fadeTutorial.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        fadeTutorial.addListener(new Animation.Listener() {
            @Override
            public void onFinish(Animation animation) {
                // The listener is detached before removal, so a late click on this page's button
                // cannot call switchPage again.
                mCurrentPage.setTutorialPageListener(null);
                mView.removeChild(mCurrentPage);

                mAnimationRunning = false;
                // mCurrentPage stays set and mTutorialFinished becomes true, so start() never runs
                // the tutorial a second time.
                mTutorialFinished = true;
                mTutorialInProgress = false;
                mScene.removeChild(mView);
                if (mTutorialListener != null) {
                    mTutorialListener.onTutorialFinished();
                }
            }

            @Override
            public void onStart(Animation animation) {
                mAnimationRunning = true;
            }
        });
        mScene.addTask(fadeTutorial);
        mScene.invalidate();
    }

    /**
     * The old page's listener is cleared first, so its button no longer advances. The new page is
     * added before place() and layout(), because layout() sizes it to its parent.
     */
    private void preparePageSwitch(TutorialPage from, TutorialPage to) {
        if (from != null) {
            from.setTutorialPageListener(null);
        }
        mView.addChild(to);
        Layouter.place(to, 0.5f, 0.5f, mView, 0.5f, 0.5f);
        to.layout();
        to.setTutorialPageListener(mPageListener);
    }

    private void switchPage(Direction navigation) {
        if (!mAnimationRunning && continueTutorial(navigation)) {
            final TutorialPage fromPage = mCurrentPage;
            final TutorialPage toPage = mPages.get(mCurrentIndex);
            preparePageSwitch(fromPage, toPage);

            AnimationSet switchPageAnimSet = new AnimationSet();

            // From
            ComponentAnimation fromPageAnim = createPageAnimation(fromPage);
            // To
            ComponentAnimation toPageAnim = createPageAnimation(toPage);

            // Both pages slide together by their widths. For example, with NEXT, from at x=0 and
            // width 1080, the old page moves from 0 to -1080 and the new page moves from 1080 to
            // 0. BACK mirrors this.
            float currentX = fromPage.getX();
            float fromPageWidth = fromPage.getWidth();
            float toPageWidth = toPage.getWidth();

            switch (navigation) {
                case NEXT:
                    fromPageAnim.setX(currentX, currentX - fromPageWidth);
                    toPageAnim.setX(currentX + toPageWidth, currentX);
                    break;
                case BACK:
                    fromPageAnim.setX(currentX, currentX + fromPageWidth);
                    toPageAnim.setX(currentX - toPageWidth, currentX);
                    break;
            }
            switchPageAnimSet.addAnimation(fromPageAnim);
            switchPageAnimSet.addAnimation(toPageAnim);
            switchPageAnimSet.addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation animation) {
                    fromPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationFinished(TutorialPage.Navigation.TO);
                    // The outgoing page is removed only after both pages have received their
                    // finish callbacks.
                    mView.removeChild(fromPage);
                    mAnimationRunning = false;
                }

                @Override
                public void onStart(Animation animation) {
                    mAnimationRunning = true;

                    fromPage.onSwitchPageAnimationStart(TutorialPage.Navigation.FROM);
                    toPage.onSwitchPageAnimationStart(TutorialPage.Navigation.TO);
                }
            });
            // mCurrentPage is switched before the animation runs, so a layout() during the slide
            // lays out the incoming page.
            mCurrentPage = toPage;
            mScene.addTask(switchPageAnimSet);
            mScene.invalidate();
        }
    }

    /**
     * Adds a page to the tutorial.
     *
     * @param page The tutorial page to add.
     */
    protected void addTutorialPage(TutorialPage page) {
        if (page != null) {
            mPages.add(page);
        }
    }

    /**
     * Determines if the tutorial is in progress.
     *
     * @return true if the tutorial is in progress, false otherwise.
     */
    public boolean isInProgress() {
        return mTutorialInProgress;
    }

    /**
     * Sets the size and position of this tutorial and its pages to match those of their parents.
     */
    public void layout() {
        mView.setSizeToParent();
        // The view is added back here if it is missing, unless finishTutorial() removed it.
        if (!mTutorialFinished && mScene.getChildIndex(mView) == -1) {
            mScene.addChild(mView);
        }
        if (mCurrentPage != null) {
            mCurrentPage.layout();
        }
    }

    /**
     * Handle the feedback when the back button is pressed.
     */
    public boolean onBackButtonPressed() {
        // Returns true even when no page changes, so the back press is always consumed.
        if (!mAnimationRunning) {
            switchPage(Direction.BACK);
        }
        return true;
    }

    /**
     * Sets a listener which will be notified of tutorial events.
     *
     * @param tutorialListener The listener that will be notified.
     */
    public void setTutorialListener(TutorialListener tutorialListener) {
        mTutorialListener = tutorialListener;
    }

    /**
     * Starts the tutorial, but only if not running.
     */
    public void start() {
        // Runs only once: there must be no current page, the tutorial must not be finished, and
        // there must be at least one page.
        if (mCurrentPage == null && !mTutorialFinished && mPages.size() > 0) {
            mTutorialInProgress = true;
            if (mTutorialListener != null) {
                mTutorialListener.onTutorialStart();
            }
            mCurrentIndex = 0;
            mCurrentPage = mPages.get(mCurrentIndex);
            preparePageSwitch(null, mCurrentPage);
            mScene.invalidate();
        }
    }

    /**
     * Updates the tutorial pages whenever the configuration changes.
     * Typically when locale or orientation changes.
     */
    public void updateConfiguration() {
        for (TutorialPage page : mPages) {
            page.updateConfiguration();
        }
    }
}
