package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of widgets that request auto advance and advances them
 * at suitable intervals.
 */
public class WidgetAutoAdvanceManager {

    /**
     * How often, at least, the auto-advanced views should be advanced
     * when the host is active.
     */
    private static final long DEFAULT_AUTOADVANCE_FREQ_MILLIS = 20000;

    /**
     * Leaves some delay between each advance() call if several widgets are
     * scheduled to advance at once. This to reduce the impact of advancing
     * all views in the same frame.
     */
    private static final long INTER_ADVANCE_DELAY = 250;

    /**
     * Message code for the periodic tick. sendAdvanceMessage clears any pending one first, so at
     * most one tick is queued.
     */
    private static final int AUTO_ADVANCE = 1;

    private final Map<View, AppWidgetProviderInfo> mWidgetsToAdvance =
            new HashMap<View, AppWidgetProviderInfo>();

    private long mTimeAdvanceMsgSent;

    private long mAdvanceMsgDelay = DEFAULT_AUTOADVANCE_FREQ_MILLIS;

    private boolean mIsRunning = false;

    private boolean mIsEnabled = false;

    /**
     * Time left in the interval, saved when ticking pauses so that resuming keeps the cadence. -1
     * means nothing is saved.
     */
    private long mAdvanceDelayLeft = -1;

    private final AutoAdvanceHandler mAutoAdvanceHandler = new AutoAdvanceHandler(this);

    /**
     * Replaces any queued tick and records when it was sent and its delay. updateRunning uses
     * these to work out how much of the delay was left.
     */
    private void sendAdvanceMessage(long delayMsec) {
        mAutoAdvanceHandler.removeMessages(AUTO_ADVANCE);

        Message msg = mAutoAdvanceHandler.obtainMessage(AUTO_ADVANCE);
        mAutoAdvanceHandler.sendMessageDelayed(msg, delayMsec);

        mTimeAdvanceMsgSent = System.currentTimeMillis();
        mAdvanceMsgDelay = delayMsec;
    }

    /**
     * Acts only when the running state changes, so repeated enable(true) calls or adds do not
     * restart the timer. On pause, if 15000 ms of a 20000 ms queued delay have passed since the
     * send, 5000 ms is kept as the resume delay. Past the queued delay it clamps to 0.
     */
    private void updateRunning() {
        boolean hasItemsToAdvance = mIsEnabled && !mWidgetsToAdvance.isEmpty();
        if (hasItemsToAdvance != mIsRunning) {
            mIsRunning = hasItemsToAdvance;
            if (mIsRunning) {
                long delay = DEFAULT_AUTOADVANCE_FREQ_MILLIS;
                if (mAdvanceDelayLeft != -1) {
                    delay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1;
                }
                sendAdvanceMessage(delay);
           } else {
               // The remaining delay is saved only when widgets remain. With none left, the next
               // start waits a full interval.
               if (!mWidgetsToAdvance.isEmpty()) {
                   long timeSinceLastAdvance = System.currentTimeMillis() - mTimeAdvanceMsgSent;
                   mAdvanceDelayLeft =
                           Math.max(0, mAdvanceMsgDelay - timeSinceLastAdvance);
               }
               mAutoAdvanceHandler.removeMessages(AUTO_ADVANCE);
               mAutoAdvanceHandler.removeMessages(0);
            }
        }
    }

    /**
     * Adds a widget to keep track of for auto advance if it requests auto advance.
     * @param hostView The widget's host view.
     * @param appWidget The widget's AppWidgetProviderInfo object.
     */
    public void addWidgetIfNeeded(View hostView, AppWidgetProviderInfo appWidget) {
        if (hostView != null && appWidget != null && appWidget.autoAdvanceViewId != -1) {
            View targetView = hostView.findViewById(appWidget.autoAdvanceViewId);
            if (targetView instanceof Advanceable) {
                // Keyed by host view, so adding the same view again replaces its info instead of
                // adding a second entry.
                mWidgetsToAdvance.put(hostView, appWidget);
                ((Advanceable) targetView).fyiWillBeAdvancedByHostKThx();
                updateRunning();
            }
        }
    }

    /**
     * Enables or disables this manager depending on if the host is active/visible or not.
     * @param enable Set to true if the widget host is active, otherwise false.
     */
    public void enable(boolean enable) {
        mIsEnabled = enable;
        updateRunning();
    }

    /**
     * Release all references.
     */
    public void onDestroy() {
        removeAllWidgets();
        mIsEnabled = false;
    }

    /**
     * Removes all widgets currently kept track of.
     */
    public void removeAllWidgets() {
        mWidgetsToAdvance.clear();
        // Also drops the per-widget advance runnables already posted, not only the tick.
        mAutoAdvanceHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        mAdvanceDelayLeft = -1;
        mTimeAdvanceMsgSent = 0;
    }

    /**
     * Removes a specific widget from the tracking.
     * @param hostView The widget to remove.
     */
    public void removeWidget(View hostView) {
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }

    private static class AutoAdvanceHandler extends Handler {

        private final WeakReference<WidgetAutoAdvanceManager> mManager;

        public AutoAdvanceHandler(WidgetAutoAdvanceManager manager) {
            mManager = new WeakReference<WidgetAutoAdvanceManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetAutoAdvanceManager manager = mManager.get();
            switch (msg.what) {
                case AUTO_ADVANCE:
                    int k = 0;
                    // Advances are staggered: the k-th widget runs k * 250 ms after the tick, so
                    // the fourth runs at 750 ms. A view that is no longer Advanceable is skipped
                    // but still takes its slot in the stagger.
                    for (View key : manager.mWidgetsToAdvance.keySet()) {
                        AppWidgetProviderInfo appWidget = manager.mWidgetsToAdvance.get(key);
                        View targetView = key.findViewById(appWidget.autoAdvanceViewId);
                        long delay = k * INTER_ADVANCE_DELAY;
                        if (targetView instanceof Advanceable) {
                            final Advanceable castAdvanceableView = ((Advanceable) targetView);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    castAdvanceableView.advance();
                                }
                            }, delay);
                        }
                        k++;
                    }
                    // Rescheduled right after posting, so the interval is measured from this tick,
                    // not from the last staggered advance.
                    manager.sendAdvanceMessage(DEFAULT_AUTOADVANCE_FREQ_MILLIS);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

}
