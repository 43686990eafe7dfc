package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A "Mock" test proxy that is an {@link android.widget.TextView} that represents
 * the component the proxy is mirroring.
 * <p>
 * Will provide the text of the text view based on either of the two use cases:<br>
 * 1: The wrapped component is a {@link com.velnenor.flix.components.Component.TextComponent},
 *    the text is the string from that component.<br>
 * 2: The wrapped component is anything else, the text is the name of the component.<br>
 * The text is set regardless of if the component is visible or not.<br>
 * <p>
 * The text view will not render anything, and the layout (position) is set to
 * the bounding rectangle on screen.
 * <p>
 * The mock container layer is available as {@link com.velnenor.flix.test.ProxyViewRoot}.
 */
public class ProxyTextView extends TextView implements TestProxy {
    /**
     * Component to mock
     */
    protected Component mComponent;
    
    /**
     * Helper variable for repeated bounding rectangle calculations.
     */
    protected RectF mBoundingRect;
    
    public ProxyTextView(final Context context, final Component component) {
        super(context);
        mComponent = component;
        mBoundingRect = new RectF();
        ProxyView.setupProxyView(this, component);
    }
    
    public static CharSequence getText(final Component component) {
        if (component instanceof Component.TextComponent) {
            return ((Component.TextComponent) component).getText();
        } else {
            // For a component that is not a TextComponent the name is returned, which may be null
            // or empty.
            return component.getName();
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Do nothing
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Do nothing
    }
    
    @Override
    public Component getComponent() {
        return mComponent;
    }
    
    @Override
    /**
     * {@inheritDoc}
     *<p>
     * This override allows the view location to be correct when it is not part of a view hierarchy.
     * If the backing component is visible, the regular getLocationInWindow() will be called,
     * otherwise the location will be set to {@link Integer#MIN_VALUE}.
     */
    public void getLocationInWindow(final int[] outLocation) {
        if (mComponent.isVisible()) {
            // The arguments are ignored; layout recomputes the bounds from the component, so the
            // location reflects its current position.
            layout(0, 0, 0, 0);
            super.getLocationInWindow(outLocation);
        } else {
            // Integer.MIN_VALUE in both slots marks an invisible component.
            outLocation[0] = Integer.MIN_VALUE;
            outLocation[1] = Integer.MIN_VALUE;
        }
    }

    @Override
    public CharSequence getText() {
        // Always reads from the component, so the text stays current even though setText runs only
        // once, when the proxy is added.
        return getText(mComponent);
    }
    
    @Override
    public int getVisibility() {
        // Visibility follows the component, overriding the INVISIBLE stored by setupProxyView.
        return ProxyView.getVisibility(mComponent);
    }

    @Override
    public boolean isShown() {
        return ProxyView.isShown(mComponent);
    }
    
    @Override
    public void layout(int l, int t, int r, int b) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        // Left and top are truncated and right and bottom rounded up, so the pixel box covers the
        // fractional rectangle. For example, left 10.3 and right 50.2 give 10 and 51, a width of
        // 41.
        int right = (int) (mBoundingRect.right + 0.9999999);
        int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        // Sets the measured size here too, since getLocationInWindow reaches layout without a
        // measure pass.
        this.setMeasuredDimension(right - left, bottom - top);
    
        super.layout(left, top, right, bottom);
    }    
    

    @Override
    public void onAddedForComponent(final Component addedForComponent) {
        // Set the text of the backing component (or its name) on the text view
        this.setText(getText(addedForComponent));
    }    
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Do nothing
    }    
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        int right = (int) (mBoundingRect.right + 0.9999999);
        int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        this.setMeasuredDimension(right - left, bottom - top);
    }    
    
}
