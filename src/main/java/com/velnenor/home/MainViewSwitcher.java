package com.velnenor.home;

import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.mainview.MainViewResident;

/**
 * Class which exchanges the {@link MainViewResident} displayed by the {@link MainView}.
 */
public class MainViewSwitcher {

    /**
     * The only two residents this class switches between.
     */
    private final Desktop mDesktop;
    private final AppTray mAppTray;

    /**
     * Constructs a MainViewSwitcher with the specified desktop
     * and app tray
     * @param desktop the desktop to be set
     * @param appTray the app tray to be set
     */
    public MainViewSwitcher(Desktop desktop, AppTray appTray) {
        mDesktop = desktop;
        mAppTray = appTray;
    }

    /**
     * Shows the app tray and hides the desktop.
     * @param animated true if this transition should be animated.
     * @param showDimmedBackground whether the dimmed background will be shown.
     * @return the main view resident now present
     */
    public MainViewResident setAppTray(boolean animated, boolean showDimmedBackground) {
        // The old resident is hidden before the new one is shown.
        mDesktop.hide(animated);
        // Background dimming is animated only when both the transition is animated and dimming is
        // requested.
        mAppTray.setAnimateBackgroundDim(animated && showDimmedBackground);
        mAppTray.show(animated);
        return mAppTray;
    }

    /**
     * Hides the app tray and shows the desktop
     * @param animated true if this transition should be animated.
     * @return the main view resident now present
     */
    public MainViewResident setDesktop(boolean animated) {
        // Hides the app tray, then shows the desktop and returns it as the current resident.
        mAppTray.hide(animated);
        mDesktop.show(animated);
        return mDesktop;
    }

}
