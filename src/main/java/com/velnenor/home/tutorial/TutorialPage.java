package com.velnenor.home.tutorial;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.tutorial.components.TutorialButton;

/**
 * The page as used in the tutorial.
 */
public class TutorialPage extends Component {

    /**
     * Used in {@link #onSwitchPageAnimationFinished(com.velnenor.home.tutorial.TutorialPage.Navigation)}
     * and {@link #onSwitchPageAnimationStart(com.velnenor.home.tutorial.TutorialPage.Navigation)}
     * to differentiate from where the page animation needs to be done.
     */
    public enum Navigation {
        FROM,
        TO;
    }

    private final TutorialButton mNextButton;
    private TutorialPageListener mListener;

    /**
     * Interface definition for a callback to be invoked when tutorial page is finished.
     *
     * @see #setTutorialPageListener(com.velnenor.home.tutorial.TutorialPage.TutorialPageListener).
     */
    public interface TutorialPageListener {

        /**
         * A callback method invoked when a tutorial page has finished.
         */
        void onPageFinished();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param scene
     *            The scene where this component will be placed.
     */
    public TutorialPage(Scene scene) {
        super(scene);
        prepareForDrawing();
        mNextButton = new TutorialButton(mScene);
        // A click only notifies the listener. Tutorial sets the listener on the shown page and
        // clears it on the others, so clicks elsewhere do nothing.
        mNextButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                super.onClick(button, x, y);
                if (mListener != null) {
                    mListener.onPageFinished();
                }
            }
        });
    }

    /**
     * Sets the size and position of this component to match those of its
     * parent.
     */
    public void layout() {
        // The page is sized to its parent first, so the button is placed against the new size.
        setSizeToParent();
        setupNextButton(mNextButton);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // A page that is shown again, for example after BACK, is re-added to the view. The check
        // keeps its button from being added twice.
        if (!hasChild(mNextButton)) {
            addChild(mNextButton);
        }
    }

    /**
     * Called from {@link com.velnenor.home.tutorial.Tutorial} on a page
     * to notify it about the finished animation.
     *
     * @param navigation FROM if it is the currently visible page to be hidden, TO if it is previously hidden
     *                   page to be shown.
     */
    public void onSwitchPageAnimationFinished(Navigation navigation) {
        // Override this method to perform any application specific actions.
    }

    /**
     * Called from {@link com.velnenor.home.tutorial.Tutorial} on a page
     * to notify it about the start of the transitioning animation.
     *
     * @param navigation FROM if it is the currently visible page, TO if it is the page currently hidden.
     */
    public void onSwitchPageAnimationStart(Navigation navigation) {
        // Override this method to perform any application specific actions.
    }

    /**
     * Sets a listener which will be notified when page has finished.
     *
     * @param listener
     *            The listener that will be notified.
     */
    public void setTutorialPageListener(TutorialPageListener listener) {
        // Passing null stops this page from reporting that it has finished.
        mListener = listener;
    }

    /**
     * Sets the layout for the next button.
     *
     * @param nextButton The button that should be laid out.
     */
    public void setupNextButton(TutorialButton nextButton) {
        // Centers the button in the page. Subclasses can override this to place the button
        // elsewhere; layout() calls it after sizing.
        Layouter.place(nextButton, 0.5f, 0.5f, TutorialPage.this, 0.5f, 0.5f);
    }

    /**
     * Updates the page whenever configuration changes occurs.
     * Typically this is when the locale, screen orientation etc. has changed.
     */
    public void updateConfiguration() {
        // Override this method to perform any application specific actions.
    }
}
