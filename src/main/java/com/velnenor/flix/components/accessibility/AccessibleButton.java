package com.velnenor.flix.components.accessibility;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * A button with support for accessibility.
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {

    /**
     * Text spoken on hover and sent with the focus-gained event. It may be null.
     */
    protected String mDescription;

    /**
     * Flags for keyboard events that can be disabled. This can be useful to do custom
     * handling of focus and selection behavior.
     */
    protected int mDisabledKeyboardEvents;
    /**
     * Created on the first hoverEnter(). onDraw() uses it only after mFocusedInAccessibility is
     * set in that same call, so it is non-null there.
     */
    protected Paint mAccessibilityPaint;
    protected boolean mFocusedInAccessibility;

    /**
     * Creates a accessible button.
     *
     * @param scene Scene that the button will belong to
     */
    public AccessibleButton(final Scene scene) {
        super(scene);
    }

    /**
     * Creates a accessible button.
     *
     * @param scene Scene that the button will belong to
     * @param width Button width in world coordinates
     * @param height Button height in world coordinates
     */
    public AccessibleButton(final Scene scene, final float width, final float height) {
        super(scene, width, height);
    }

    private void clearFocusFromExternalViews() {
        // Moves accessibility focus onto the delegate view and then clears it. Other views in the
        // window lose accessibility focus, and none is left on the delegate. The order matters.
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
    }

    @Override
    public void click(final float x, final float y) {
        // The sound is requested before the click listeners run.
        makeClickSound();
        super.click(x, y);
    }

    /**
     * Returns the accessibility object for the scene that the button belongs to
     * @return The accessibility object
     * @throws IllegalStateException if no accessibility object is assigned to the scene
     */
    protected Accessibility getAccessibility() {
        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility == null) {
            // Raised for every accessibility call if the scene has none set up.
            throw new IllegalStateException(
                "Accessibility not set up. Use SceneView.setupAccessibility()");
        }
        return accessibility;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public void hoverEnter() {
        getAccessibility().announce(getDescription());
        if (mAccessibilityPaint == null) {
            mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // 4 dp in pixels. At density 2.0 this is an 8 px stroke, dashed as 8 px on and 4 px
            // off.
            final float thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
                    mScene.getContext().getResources().getDisplayMetrics());
            mAccessibilityPaint.setColor(0xFF007F00);
            mAccessibilityPaint.setStrokeWidth(thickness);
            mAccessibilityPaint.setStyle(Paint.Style.STROKE);
            mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            mAccessibilityPaint.setPathEffect(new DashPathEffect(
                    new float[] { thickness, thickness / 2 }, 1f));
        }
        // The scene stores a single button under this key. The previous holder is cleared so only
        // one outline is drawn per scene.
        Object currentFocus = getScene().getProperty(
                "AccessibleButton.CurrentlyFocusedInAccessibility");
        if (currentFocus instanceof AccessibleButton) {
            ((AccessibleButton) currentFocus).mFocusedInAccessibility = false;
        }
        mFocusedInAccessibility = true;
        getScene().setProperty(
                "AccessibleButton.CurrentlyFocusedInAccessibility", this);
        // Redraws the scene so the old outline disappears and the new one appears.
        getScene().invalidate();
        clearFocusFromExternalViews();
        super.hoverEnter();
    }

    /**
     * Emit a click sound by performing a click action through the accessibility system.
     */
    protected void makeClickSound() {
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusedInAccessibility && getAccessibility().isEnabled()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mAccessibilityPaint);
        }
    }

    @Override
    public boolean onKeyboardFocusEvent(final KeyboardFocusManager manager, final int eventType,
            final Component component, final int direction) {

        boolean handled = false;

        // Listeners see the event first, but their result is only returned. It does not stop the
        // built-in handling below.
        int listenersSize = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < listenersSize; i++) {
            ButtonListener listener = mButtonListeners.get(i);
            if (listener instanceof AccessibleButtonListener) {
                handled |= ((AccessibleButtonListener)listener)
                        .onKeyboardFocusEvent(this, manager, eventType, direction);
            }
        }
        // Masks out disabled event types. The event is a single flag, so a disabled type becomes 0
        // and matches no case.
        switch (eventType & ~mDisabledKeyboardEvents) {
            case KeyboardFocusManager.EVENT_LOST:
                // Direction 0 means a non-directional change, so no navigation sound is played.
                if (direction != 0) {
                    getAccessibility().playSoundEffect(
                            SoundEffectConstants.getContantForFocusDirection(direction));
                }
                break;
            case KeyboardFocusManager.EVENT_GAINED:
                getAccessibility().sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED,
                        getDescription());
                break;
            case KeyboardFocusManager.EVENT_ACTIVATE:
                makeClickSound();
                // Calls the parent's click directly so the click sound from makeClickSound() is
                // not played a second time.
                super.click(0f, 0f);
                break;
        }
        return handled;
    }

    public void setDescription(final String description) {
        mDescription = description;
    }
}
