package com.velnenor.flix.components.accessibility;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;

/**
 * A class to help with adding accessibility features. Enables posting
 * messages to the Android accessibility system.
 */
public class Accessibility {

    private final AccessibilityManager mAccessibilityManager;
    private final View mAccessibilityView;

    /**
     * Creates an accessibility helper.
     *
     * @param context Android context used to acquire accessibility resources.
     */
    public Accessibility(final Context context) {
        // The manager's enabled state is half of the isEnabled() check, which gates announce() and
        // sendEvent().
        mAccessibilityManager = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A view to delegate accessibility events through.
        mAccessibilityView = new AccessibilityDelegateView(context);
        // Makes the delegate view clickable.
        mAccessibilityView.setOnClickListener(new View.OnClickListener() {
            // The empty listener makes the delegate view clickable.
            // AccessibleButton.makeClickSound() sends ACTION_CLICK through this view and relies on
            // it being clickable.
            @Override
            public void onClick(final View v) { }
        });
    }

    /**
     * Post a message to the accessibility system to announce information.
     *
     * @param message Text message to announce to the accessibility system.
     */
    public void announce(final String message) {
        if (isEnabled()) {
            // Clears any text left by an earlier sendEvent(), so the delegate view does not keep
            // carrying that description while announcing.
            mAccessibilityView.setContentDescription("");
            AccessibilityRunnable runnable = AccessibilityRunnable
                    .obtain(AccessibilityRunnable.ANNOUNCE_FOR_ACCESSIBILITY,
                            mAccessibilityView, 0, null, message);
            // If the post is refused, the runnable runs at once on the calling thread, so the
            // message is not dropped. Either path ends in run(), which returns the runnable to the
            // pool.
            if (!mAccessibilityView.post(runnable)) {
                runnable.run();
            }
        }
    }

    /**
     * Attach a invisible view to an Android Viewgroup so accessibility events
     * can be delegated through so that the Android accessibility system can
     * process messages posted to a scene.
     *
     * @param group Android Viewgroup to attach to
     */
    public void attachTo(final ViewGroup group) {
        // Attaching gives the delegate view a parent, and isEnabled() requires one. Until this is
        // called, announce() and sendEvent() do nothing.
        group.addView(mAccessibilityView);
    }

    /**
     * Remove a invisible delegated view from the Android Viewgroup
     */
    public void detach() {
        // Only a ViewGroup parent can be removed from; once detached, isEnabled() returns false.
        if (mAccessibilityView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mAccessibilityView.getParent()).removeView(mAccessibilityView);
        }
    }

    /**
     * Check if the Android accessibility manager is enabled and the delegate
     * view is attached.
     *
     * @return True if accessibility is enabled.
     */
    public boolean isEnabled() {
        // Both the system switch and attachment are required. performAction() and
        // playSoundEffect() do not check this.
        return mAccessibilityManager.isEnabled() && mAccessibilityView.getParent() != null;
    }

    /**
     * Post an accessibility action message to the system without extra info.
     *
     * @param action Accessibility action to post
     */
    public void performAction(final int action) {
        performAction(action, null);
    }

    /**
     * Post an accessibility action message to the system with additional
     * argument information.
     *
     * @param action Accessibility action to post
     * @param args Additional argument bundle
     */
    public void performAction(final int action, final Bundle args) {
        // Unlike announce() and sendEvent(), this is sent whether or not accessibility is enabled
        // or the view is attached.
        AccessibilityRunnable runnable = AccessibilityRunnable
                .obtain(AccessibilityRunnable.PERFORM_ACTION,
                        mAccessibilityView, action, args, null);
        if (!mAccessibilityView.post(runnable)) {
            runnable.run();
        }
    }

    /**
     * Perform an Android sound using the accessibility system.
     *
     * @param soundConstant One of the constants SoundEffectConstants.
     */
    public void playSoundEffect(final int soundConstant) {
        AccessibilityRunnable runnable = AccessibilityRunnable
                .obtain(AccessibilityRunnable.PLAY_SOUND_EFFECT,
                        mAccessibilityView, soundConstant, null, null);
        if (!mAccessibilityView.post(runnable)) {
            runnable.run();
        }
    }

    /**
     * Post an Android accessibility event.
     *
     * @param event Event to be posted
     * @param text Content description to send with the event
     */
    public void sendEvent(final int event, final String text) {
        if (isEnabled()) {
            // The description is set now, but the event is sent when the runnable runs. A second
            // sendEvent() before then replaces the text the first event carries.
            mAccessibilityView.setContentDescription(text);
            AccessibilityRunnable runnable = AccessibilityRunnable
                    .obtain(AccessibilityRunnable.SEND_EVENT,
                            mAccessibilityView, event, null, null);
            if (!mAccessibilityView.post(runnable)) {
                runnable.run();
            }
        }
    }

    /**
     * A view to delegate events through so they reach the Android accessibility
     * system for processing.
     */
    protected static class AccessibilityDelegateView extends View {

        public AccessibilityDelegateView(final Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(final Canvas canvas) {
            // Avoid redrawing children views
        }

        @Override
        public boolean dispatchGenericMotionEvent(final MotionEvent event) {
            // Do not pass on events to child views
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            // Do not pass on events to child views
            return false;
        }

        @Override
        public void draw(final Canvas canvas) {
            // Nothing is drawn by this view.
        }

        /**
         * Always reports focus, whatever the view's real state.
         */
        @Override
        public boolean isFocused() {
            return true;
        }

        @Override
        public boolean isShown() {
            // Counts as shown whenever attached, even though it draws nothing and takes no input.
            return getParent() != null;
        }
    }

    /**
     * A runnable to give to the accessibility system for execution.
     */
    protected static class AccessibilityRunnable implements Runnable {

        /**
         * Type codes for run(). 0 matches no case, so a recycled runnable does nothing if run
         * again.
         */
        protected static final int ANNOUNCE_FOR_ACCESSIBILITY = 2;
        protected static final int PERFORM_ACTION = 3;
        protected static final int PLAY_SOUND_EFFECT = 4;
        protected static final int SEND_EVENT = 1;

        // Mutable fields
        protected View mAccessibilityView;
        protected int mAction;
        protected String mDescription;
        protected Bundle mArguments;
        protected int mType;
        /**
         * One pool shared by every Accessibility instance and guarded by locking on itself. It has
         * no size limit.
         */
        protected static final ArrayList<AccessibilityRunnable> sPool =
                new ArrayList<AccessibilityRunnable>();

        private AccessibilityRunnable() { }

        /**
         * Reuses the most recently recycled instance if there is one. Fields are set outside the
         * lock, because the instance is no longer in the pool.
         */
        public static AccessibilityRunnable obtain(final int type,
                final View v, final int action, final Bundle args,
                final String description) {
            AccessibilityRunnable runnable;
            synchronized (sPool) {
                if (sPool.isEmpty()) {
                    runnable = new AccessibilityRunnable();
                } else {
                    runnable = sPool.remove(sPool.size() - 1);
                }
            }
            runnable.set(type, v, action, args, description);
            return runnable;
        }

        public static void recycle(final AccessibilityRunnable runnable) {
            if (runnable != null) {
                // Drops the view, bundle and text references so pooled instances do not keep them
                // alive.
                runnable.set(0, null, 0, null, null);
                synchronized (sPool) {
                    sPool.add(runnable);
                }
            }
        }

        /**
         * Runs one action and then recycles itself. Nothing may hold or rerun the instance after
         * this call.
         */
        @Override
        public void run() {
            switch (mType) {
            case SEND_EVENT:
                mAccessibilityView.sendAccessibilityEvent(mAction);
                break;
            case ANNOUNCE_FOR_ACCESSIBILITY:
                mAccessibilityView.announceForAccessibility(mDescription);
                break;
            case PERFORM_ACTION:
                mAccessibilityView.performAccessibilityAction(mAction, mArguments);
                break;
            case PLAY_SOUND_EFFECT:
                mAccessibilityView.playSoundEffect(mAction);
                break;
            }
            // From here, obtain() may hand this same instance to another caller.
            AccessibilityRunnable.recycle(this);
        }

        protected void set(final int type, final View view, final int action,
                final Bundle args, final String description) {
            mType = type;
            mAccessibilityView = view;
            mAction = action;
            mArguments = args;
            mDescription = description;
        }
    }
}
