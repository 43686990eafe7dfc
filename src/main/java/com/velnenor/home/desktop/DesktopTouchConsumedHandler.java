/*
 * Keeps a sticky flag that is set whenever a scrollable child reports it consumed a touch. The
 * flag stays set until resetTouchOnScrollableConsumed clears it.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.components.Component;
import com.velnenor.home.presenter.view.TouchListeningViewWrapper;

/**
 * Handler that tracks whether an event was consumed by the scrollable page component.
 */
public class DesktopTouchConsumedHandler implements TouchListeningViewWrapper.TouchOnScrollableConsumedListener {

    private boolean mWasTouchOnScrollableConsumed;

    @Override
    public void onTouchOnScrollableConsumed(Component child) {
        // The child is ignored, so consumption by any child sets the flag.
        mWasTouchOnScrollableConsumed = true;
    }

    public void resetTouchOnScrollableConsumed() {
        mWasTouchOnScrollableConsumed = false;
    }

    public boolean wasTouchOnScrollableConsumed() {
        return mWasTouchOnScrollableConsumed;
    }

}
