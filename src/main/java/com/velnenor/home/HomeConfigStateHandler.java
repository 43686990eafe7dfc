package com.velnenor.home;

/**
 * Handles the state of the configuration used
 */
public final class HomeConfigStateHandler {

    private static boolean sIsEnabled = false;
    private static ConfigState sConfigState = ConfigState.UNCHANGED;

    /**
     * The current config state
     */
    public enum ConfigState {
        ONGOING_CHANGE,
        ONGOING_FIRST_INITIALIZATION,
        UNCHANGED
    }

    /**
     * @return The current config state
     */
    public synchronized static ConfigState getState() {
        // While disabled, every caller sees UNCHANGED whatever state is stored. A state set while
        // disabled takes effect as soon as the handler is enabled.
        return sIsEnabled ? sConfigState : ConfigState.UNCHANGED;
    }

    /**
     * @return True if the handler is enabled and a configuration change is ongoing
     */
    public synchronized static boolean hasConfigChanged() {
        return sIsEnabled && sConfigState == ConfigState.ONGOING_CHANGE;
    }

    /**
     * Set the state of the handler to enabled
     */
    public synchronized static void setEnabled(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    /**
     * Set the state of config.
     */
    public synchronized static void setState(ConfigState configState) {
        sConfigState = configState;
    }
}
