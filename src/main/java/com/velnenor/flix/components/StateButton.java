/*
 * Shows a released or a pressed graphic on top of an internal Button child and listens to that
 * button. On press and release it reads the button's state and toggles which graphic is visible.
 * The same component may serve as both graphics, in which case it is a single child whose
 * visibility is never switched. Button listeners added here are handed on to the inner button.
 * Size, alpha and quality changes are passed on to the graphics.
 */
package com.velnenor.flix.components;

/**
 * A component that wraps a button functionality. It can be created with one or
 * two component graphics, which are switched between depending on the button
 * touch state. If the pressed graphic is not specified the released graphic is
 * used for both states.
 */
public class StateButton extends Component implements ButtonListener {
    protected Component mReleasedComponent;
    protected Component mPressedComponent;
    /**
     * When true, setGraphics resizes this component to match the released graphic.
     */
    protected boolean mAutoSizeToGraphic;
    protected Button mButton;

    public StateButton(Scene scene, Component releasedGraphic, Component pressedGraphic) {
        super(scene);

        // The button must exist before any graphics are set, because setGraphics calls isPressed,
        // which reads mButton.
        setButton(createInternalButton(scene));
        // This is set before the graphics so that the first setGraphics call sizes this component
        // to the released graphic.
        setAutoSizeToGraphic(true);

        // With a null pressed graphic, the released graphic is used for both states.
        if (pressedGraphic == null) {
            setGraphic(releasedGraphic);
        } else {
            setGraphics(releasedGraphic, pressedGraphic);
        }
    }

    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    protected Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    public Button getButton() {
        return mButton;
    }

    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    public boolean isPressed() {
        return mButton.isPressed();
    }

    @Override
    public void onClick(Button button, float x, float y) {
    }

    @Override
    public void onDrag(Button button, float x, float y) {
    }

    @Override
    public void onHoverEnter(Button button) {
    }

    @Override
    public void onHoverExit(Button button) {
    }

    @Override
    public void onLongPress(Button button, float x, float y) {
    }

    @Override
    public void onPress(Button button, float x, float y) {
        // This reads the button's actual state rather than assuming a press, so the visible
        // graphic always follows isPressed.
        updateGraphic(isPressed());
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        updateGraphic(isPressed());
    }

    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    @Override
    public void setAlpha(float alpha) {
        // The graphics get the alpha whether or not mPaint exists. A shared graphic is set only
        // once.
        if (mPaint != null) {
            super.setAlpha(alpha);
        }

        mReleasedComponent.setAlpha(alpha);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setAlpha(alpha);
        }
    }

    public void setAutoSizeToGraphic(boolean enable) {
        mAutoSizeToGraphic = enable;
    }

    public void setButton(Button button) {
        // The old button is detached as listener and child first, so a replaced button no longer
        // triggers updateGraphic.
        if (mButton != null) {
            mButton.removeButtonListener(this);
            removeChild(mButton);
        }

        if (button != null) {
            button.setSizeTo(this, true);
            button.addButtonListener(this);
            addChildFirst(button);
        }
        mButton  = button;
    }

    public void setGraphic(Component graphic) {
        setGraphics(graphic, graphic);
    }

    public void setGraphics(Component released, Component pressed) {
        // If replaceChild reports failure, the released graphic is added as a new child instead.
        if (!replaceChild(mReleasedComponent, released)) {
            addChild(released);
        }
        // Example: old pair (A, B) and new pair (C, C). A is replaced by C, B is removed, and
        // nothing more is added.
        if (mPressedComponent != mReleasedComponent) {
            removeChild(mPressedComponent);
        }
        if (pressed != released) {
            addChild(pressed);
        }
        mReleasedComponent = released;
        mPressedComponent = pressed;

        if (mAutoSizeToGraphic) {
            setSizeTo(mReleasedComponent, true);
        }

        // This syncs visibility with the current button state right away, so the new pair does not
        // start with both graphics shown.
        updateGraphic(isPressed());
    }

    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);

        mReleasedComponent.setHighQuality(highQuality);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setHighQuality(highQuality);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The null check is needed because setButton accepts null.
        if (mButton != null) {
            mButton.setSize(width, height);
        }

        mReleasedComponent.setSize(width, height);
        if (mPressedComponent != mReleasedComponent) {
            mPressedComponent.setSize(width, height);
        }
    }

    public void setTouchPadding(float touchPadding) {
        mButton.setTouchPadding(touchPadding);
    }

    protected void updateGraphic(boolean isPressed) {
        // A shared graphic is left visible in both states.
        if (mPressedComponent != mReleasedComponent) {
            mReleasedComponent.setVisible(!isPressed);
            mPressedComponent.setVisible(isPressed);
        }

        // With no scene set, no redraw is requested.
        if (mScene != null) {
            mScene.invalidateComponent(this);
        }
    }
}
