package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A "Mock" test proxy that is a {@link android.view.View} that represents
 * the component the proxy is mirroring.
 * <p>
 * The bounding rectangle of the view is calculated from the wrapped component on
 * layout and measure, and the visibility is taken from the wrapped component:
 * {@link View#VISIBLE} if the component is visible, otherwise {@link View#INVISIBLE}.
 * The id follows the id change events of the wrapped component.
 * <p>
 * Will not set any layout parameters, i.e. the bounding rectangle of the component will
 * be the bounding rectangle of the proxy view on the screen surface.
 * <p>
 * Will not render anything unless the class is derived and the drawing methods are overridden.
 * <p>
 * The mock container layer is available as {@link com.velnenor.flix.test.ProxyViewRoot}.
 */
public class ProxyView extends View implements TestProxy {

    /**
     * Component to mock
     */
    protected Component mComponent;
    
    /**
     * Helper variable for repeated bounding rectangle calculations.
     */
    protected RectF mBoundingRect;
    
    public ProxyView(final Context context, final Component component) {
        super(context);
        mComponent = component;
        mBoundingRect = new RectF();
        ProxyView.setupProxyView(this, component);
    }
    
    public static int getVisibility(final Component component) {
        // Only VISIBLE or INVISIBLE is returned, never GONE.
        return component.isVisible() ? VISIBLE : INVISIBLE;
    }
    
    public static boolean isShown(final Component component) {
        // Unlike getVisibility, a culled component counts as not shown even while it is visible.
        return component.isVisible() && !component.isCulled();
    }
    
    /**
     * Copies the id now and registers a listener that keeps it in step when the component changes
     * its id. The stored visibility is INVISIBLE, but getVisibility and isShown read the component
     * instead.
     */
    public static void setupProxyView(final View view, final Component backingComponent) {
        view.setId(backingComponent.getId());
        view.setVisibility(INVISIBLE);
        view.setWillNotCacheDrawing(true);
        // Nothing is drawn; draw, dispatchDraw and onDraw are empty as well.
        view.setWillNotDraw(true);
        backingComponent.getListeners().addListener(new ProxyViewChangeHandler(view));
    }

    /**
     * Listens to component events and forwards them to the proxy view,
     * set the id when the component re-assigns the id 
     */
    public static class ProxyViewChangeHandler extends ComponentListeners.ChangeListener.Adapter {
        private final View mProxyView;
        
        public ProxyViewChangeHandler(final View proxyView) {
            mProxyView = proxyView;
        }
        
        /**
         * @see ComponentListeners.ChangeListener.Adapter#onIdChanged(Component, int)
         */
        @Override
        public void onIdChanged(final Component component, int newId) {
            // Keeps the view id equal to the component id, so the view can still be found by the
            // component's current id.
            mProxyView.setId(newId);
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
            // The arguments are ignored; layout recomputes the bounds from the component before
            // the location is read.
            layout(0, 0, 0, 0);
            super.getLocationInWindow(outLocation);
        } else {
            // Integer.MIN_VALUE in both slots marks an invisible component.
            outLocation[0] = Integer.MIN_VALUE;
            outLocation[1] = Integer.MIN_VALUE;
        }
    }
    
    @Override    
    public int getVisibility() {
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
        // Left and top are truncated and right and bottom rounded up; a rectangle from 2.5 to 7.1
        // gives 2 to 8, a width of 6.
        int right = (int) (mBoundingRect.right + 0.9999999);
        int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        // The measured size is set before super.layout because getLocationInWindow calls layout
        // without a measure pass.
        this.setMeasuredDimension(right - left, bottom - top);
    
        super.layout(left, top, right, bottom);
    }

    @Override
    public void onAddedForComponent(final Component addedForComponent) {
        // This is a mock implementation, so nothing is displayed even if the backing component is a
        // TextComponent. A derived class may set up its content here.
    }    
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Do nothing
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        final int left = (int) mBoundingRect.left;
        final int top = (int) mBoundingRect.top;
        final int right = (int) (mBoundingRect.right + 0.9999999);
        final int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        this.setMeasuredDimension(right - left, bottom - top);
    }
    
}
