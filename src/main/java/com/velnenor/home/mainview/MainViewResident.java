package com.velnenor.home.mainview;

import android.os.Bundle;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;

/**
 * Interface that handles communication between the top level views of the home application.
 */
public interface MainViewResident {

    /**
     * Called when created.
     */
    void onCreate();

    /**
     * Called when destroyed.
     */
    void onDestroy();

    /**
     * Called when the view is started.
     */
    void onStart();

    /**
     * Called when the view is stopped.
     */
    void onStop();

    /**
     * Called when the view is resumed.
     */
    void onResume();

    /**
     * Called when the view is paused.
     */
    void onPause();

    /**
     * Called when the view is attached to a new owner.
     */
    void onAttachedToWindow();

    /**
     * Called when the view is detached from its owner.
     */
    void onDetach();

    /**
     * @return the view that this class controls
     */
    Component getView();

    /**
     * Called when the back button on the device has been pressed.
     *
     * @return true if the event was consumed by the UI component
     */
    boolean onBackButtonPressed();

    /**
     * Called when the home button on the device has been pressed.
     * @param consume true if consumed
     */
    void onHomeButtonPressed(boolean consume);

    /**
     * Called when the device has a touch screen motion event.
     *
     * @param motionEvent
     *            the event information
     * @return true if the event was consumed by the UI component
     */
    boolean onTouchEvent(MotionEvent motionEvent);

    /**
     * This method should only updated phone-size specific logic and resources, that is to say that
     * the view will always be of the same aspect ratio.
     */
    void updateConfiguration();

    /**
     * Let the content be refreshed.
     */
    void refreshViewContent();

    /**
     * Updates resources to match the aspect ratio.
     */
    void updateResources();

    /**
     * Sets the position of this view.
     *
     * @param x The horizontal offset
     * @param y The vertical offset
     */
    void setPosition(final float x, final float y);

    /**
     * Align the view so that it is put in the correct starting place after add.
     */
    void layout(MainViewResident refView);

    /**
     * Focus the view.
     *
     * @return true if successful, false otherwise
     */
    boolean focusView();

    /**
     * Called when the screen is turned off.
     */
    void onScreenOff();

    /**
     * Returns the component that takes focus for the given direction in cases that the usual focus
     * handling does not cover.
     */
    Component getSpecialCaseFocusComponent(int direction);

    /**
     * The parameters match Activity.startSearch: initialQuery prefills the query,
     * selectInitialQuery selects that text, and appSearchData is extra data passed along with the
     * search.
     */
    void startSearch(final String initialQuery, final boolean selectInitialQuery,
                     final Bundle appSearchData);
}
