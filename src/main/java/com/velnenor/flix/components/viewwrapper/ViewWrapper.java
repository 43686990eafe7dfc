package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Utils;

/**
 * Wraps and draws a regular Android View, making it possible to use it as a Flix Component.
 */
public class ViewWrapper extends TouchArea {

    /**
     * Container that wraps the view and forwards its invalidations to the owning ViewWrapper.
     */
    public static class ViewWrapperContainer extends ViewGroup {

        /**
         * Stays true from an invalidate of the container itself until the wrapped view's next
         * invalidation reaches invalidateChildInParent, which turns it into one full scene
         * invalidation and clears it.
         */
        private boolean mFullInvalidate;
        private ViewWrapper mViewWrapper;

        /**
         * Creates a new ViewWrapperContainer.
         *
         * @param context the Android context.
         */
        public ViewWrapperContainer(Context context) {
            super(context);
            // The container never draws itself; ViewWrapper.onDraw draws the child through
            // drawChild(Canvas, View).
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        /**
         * Draws the wrapped View. Should be called from
         * {@link ViewWrapper#onDraw(android.graphics.Canvas)}.
         */
        protected void drawChild(Canvas canvas, View child) {
            // Uses the container's drawing time so animations on the wrapped view advance with it.
            drawChild(canvas, child, getDrawingTime());
        }

        @Override
        public void invalidate() {
            super.invalidate();
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            // Invalidations of the wrapped view are redirected to the ViewWrapper, fully if
            // the container itself was invalidated.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            // Returning null stops the invalidation from propagating further up the hierarchy
            return null;
        }

        /** @hide */
        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            // Same redirection as invalidateChildInParent: the dirty rect is ignored and the
            // invalidation stops here.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Lay out the wrapped view, we need to do this in order to make getLeft/Top correct
            final View child = getChildAt(0);
            // The child fills the bounds passed to the container. Its position on screen comes
            // from the container's translation, not from layout.
            child.layout(l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final View child = getChildAt(0);
            // Measure the wrapped view, using the exact measurementspecs passed down
            child.measure(widthMeasureSpec, heightMeasureSpec);

            // Let our own measuredWidth / measuredHeight be resolved from the wrapped view size
            final int measuredWidth = resolveSize(child.getMeasuredWidth(), widthMeasureSpec);
            final int measuredHeight = resolveSize(child.getMeasuredHeight(), heightMeasureSpec);

            // resolveSize clamps the child size to the specs, so an EXACTLY spec wins over the
            // child's own measured size.
            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        /**
         * Sets the ViewWrapper this container is assigned to.
         *
         * @param viewWrapper a ViewWrapper.
         *
         * @hide
         */
        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }
    }

    /**
     * One Paint shared by every wrapper that uses a hardware layer; created on first use.
     */
    protected static Paint sLayerPaint;
    protected boolean mAutoUpdateViewBounds;
    protected boolean mAutoUpdateViewHierarchy;
    protected boolean mAutoUpdateViewVisibility;
    protected boolean mAlphaChanged;
    protected final ViewWrapperContainer mContainer;
    protected boolean mSetSizeOnAdd;
    protected boolean mCachedDrawingEnabled;
    protected int mRequestedHeight;
    protected int mRequestedWidth;
    protected final View mView;

    /* the current dirty rect on screen, merged with the previous one when they differ */
    protected RectF mDirty;
    /* the dirty rect of the previous invalidation */
    protected RectF mPrevDirty;

    /**
     * Creates a new view wrapper, filling its parent.
     */
    public ViewWrapper(Scene scene, View view) {
        this(scene, view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Creates a new view wrapper.
     */
    public ViewWrapper(Scene scene, View view, float width, float height,
            ViewWrapperContainer container) {
        this(scene, view, Math.round(width), Math.round(height), container);
    }

    /**
     * Creates a new view wrapper.
     */
    public ViewWrapper(Scene scene, View view, int width, int height) {
        this(scene, view, width, height, null);
    }

    /**
     * Creates a new view wrapper.
     */
    public ViewWrapper(Scene scene, View view, int width, int height,
            ViewWrapperContainer container) {
        super(scene);

        // The more specific check must come first: a view already in a ViewWrapperContainer also
        // has a non-null parent and would otherwise get the generic message.
        if (view.getParent() instanceof ViewWrapperContainer) {
            // We assume it's already part of a ViewWrapper
            throw new IllegalArgumentException("View already has a ViewWrapper: " + view +
                    ", wrapper: " + scene.getViewWrappersRoot()
                            .findViewWrapper(view));
        } else if (view.getParent() != null) {
            throw new IllegalArgumentException("View already has a parent: " + view);
        }

        mView = view;
        mAutoUpdateViewVisibility = true;
        mAutoUpdateViewHierarchy = true;

        mRequestedWidth = width;
        mRequestedHeight = height;

        // A view that is already translucent is flagged, so the first onDraw overwrites its alpha
        // with this component's alpha.
        if (mView.getAlpha() < 1) {
            mAlphaChanged = true;
        }

        if (container != null) {
            mContainer = container;
        } else {
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        mContainer.addView(view);
        mContainer.setViewWrapper(this);

        mPrevDirty = new RectF();
        mDirty = new RectF();
        // The requested size, which defaults to MATCH_PARENT (-1) for both sides, is applied in
        // onAddedTo. A negative size there means the container's measured size is used.
        mSetSizeOnAdd = true;

        setTrackTouchDragging(true);
        prepareForDrawing();
    }

    /**
     * Adds the View to the background ViewGroup in ViewWrappersRoot. Note that this method
     * is automatically called when the ViewWrapper is added to a Scene.
     */
    public void addViewToHierarchy() {
        ViewWrappersRoot viewWrappers = mScene.getViewWrappersRoot();
        if (viewWrappers != null) {
            viewWrappers.addComponent(this, mAutoUpdateViewHierarchy);
        } else {
            FlixUsageWarnings.ViewWrapperWarnings.viewWrappersRootNotSetUp(this);
        }
    }

    @Override
    protected void cullingChanged(boolean culled) {
        super.cullingChanged(culled);
        updateViewVisibility();
    }

    /**
     * Returns the container of this ViewWrapper, which is a ViewGroup that contains
     * only the ViewWrapped view.
     *
     * @return a ViewWrapper container.
     */
    protected ViewGroup getContainer() {
        return mContainer;
    }

    /**
     * Returns the View contained in this ViewWrapper.
     *
     * @return the view.
     */
    public <T extends View> T getView() {
        return (T) mView;
    }

    /**
     * Notifies the ViewWrapper that the container needs to perform layout. Should be called from
     * {@link ViewWrappersRoot.RootView#onLayout(boolean, int, int, int, int)}.
     */
    protected void handleOnLayout() {
        // Always lays out at the origin with the size from the last measure; drawing moves the
        // container by translation instead.
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    /**
     * Notifies the ViewWrapper that the container needs to perform measuring. Should be called from
     * {@link ViewWrappersRoot.RootView#onMeasure(int, int)}.
     */
    protected void handleOnMeasure() {
        // Re-measures at the container's current size with EXACTLY specs. A layout request inside
        // the wrapped view therefore cannot change the size set through setSize.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);
        mContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Full invalidations redraw the whole scene. Others redraw the on-screen bounding rect, united
     * with the previous rect when it moved, so the old position gets cleared too.
     */
    protected void invalidate(boolean fullInvalidate) {
        if (fullInvalidate) {
            mScene.invalidate();
            // After a full invalidation, the next partial one differs from this rect and unites
            // with it. That gives one more whole-scene invalidation before the rect shrinks back.
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
        } else {
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);

            // make sure we always invalidate enough
            // this wont keep growing as long as the ViewWrapper is invalidated with the same
            // bounding rect each frame, which is supposed to be the case
            if (!mDirty.equals(mPrevDirty)) {
                float left = mDirty.left;
                float top = mDirty.top;
                float right = mDirty.right;
                float bottom = mDirty.bottom;
                // Example: previous (0,0,40,40), now (10,10,50,50). Invalidates (0,0,50,50) and
                // remembers (10,10,50,50). The next identical frame invalidates only
                // (10,10,50,50).
                mDirty.union(mPrevDirty);
                mPrevDirty.set(left, top, right, bottom);
            }
            mScene.invalidate(mDirty);
        }
    }

    @Override
    public void onAddedTo(Component component) {
        addViewToHierarchy();
        if (mSetSizeOnAdd) {
            // Skipped when setSizeOnAdd is false, leaving whatever size the component already has.
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Alpha is pushed to the view lazily, once per change, during the next draw.
        if (mAlphaChanged) {
            mAlphaChanged = false;
            mView.setAlpha(getAlpha());
        }
        if (mAutoUpdateViewBounds) {
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);

            // mView's own draw method wont be called so we have to call it manually
            mContainer.drawChild(canvas, mView);
        } else {
            mContainer.drawChild(canvas, mView);
        }
    }

    @Override
    public boolean onHover(int hoverEvent, boolean insideBounds, float x, float y,
            MotionEvent event) {
        // Hover events outside the bounds are never forwarded to the view.
        if (!insideBounds) {
            return false;
        } else if (event != null) {
            // We have to create a new event since the view may have been moved with some kind of
            // animation.

            MotionEvent transformedEvent = MotionEvent.obtain(event);
            transformedEvent.setLocation(x, y);
            switch (hoverEvent) {
            case 16:
                transformedEvent.setAction(MotionEvent.ACTION_HOVER_EXIT);
                break;
            case 17:
                transformedEvent.setAction(MotionEvent.ACTION_HOVER_ENTER);
                break;
            case 18:
                transformedEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                break;
            // Other hover codes keep the action of the copied event.
            default:
                break;
            }
            boolean eventHandled = mView.dispatchGenericMotionEvent(transformedEvent);
            transformedEvent.recycle();
            return eventHandled;
        } else {
            // With no MotionEvent to forward, the hover counts as handled, because it is inside
            // the bounds.
            return insideBounds;
        }
    }

    @Override
    public void onRemovedFrom(Component component) {
        removeViewFromHierarchy();
    }

    @Override
    public boolean onTouch(int touchEvent, boolean insideBounds, float x, float y,
            MotionEvent event) {
        if (event != null) {
            // We have to create a new motion event since the view may have been moved with some
            // kind of animation.
            MotionEvent transformedEvent = MotionEvent.obtain(event);
            transformedEvent.setLocation(x, y);
            boolean eventHandled = mView.dispatchTouchEvent(transformedEvent);
            transformedEvent.recycle();
            return eventHandled;
        } else {
            // Without a MotionEvent, the view gets nothing and only the bounds decide the result.
            return insideBounds;
        }
    }

    /**
     * Called when the view's state changes due to focus being gained or lost. Typically used with
     * D-pad and trackball navigation.
     * <p/>
     * See {@link android.view.View.OnFocusChangeListener}.
     *
     * @param type the type of focus change occurring: 0 when focus is lost, 1 when focus is
     * gained, 2 when focus moves inside a view wrapper and 3 when focus is cleared.
     * @param viewWrapper the view wrapper. May be <code>null</code> if nothing is focused.
     * @param view the view of the focused view wrapper.
     * @param direction determines where from the focus is coming, can be one of the values
     * {@link android.view.View#FOCUS_FORWARD}, {@link android.view.View#FOCUS_BACKWARD},
     * {@link android.view.View#FOCUS_RIGHT},
     * {@link android.view.View#FOCUS_LEFT},
     * {@link android.view.View#FOCUS_DOWN} or
     * {@link android.view.View#FOCUS_UP}.
     */
    public void onViewWrapperFocusEvent(int type, ViewWrapper viewWrapper, View view,
            int direction) {
    }

    public void removeViewFromHierarchy() {
        ViewWrappersRoot viewWrappers = mScene.getViewWrappersRoot();
        if (viewWrappers != null) {
            viewWrappers.removeComponent(this, mAutoUpdateViewHierarchy);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mAlphaChanged = true;
    }

    /**
     * Sets whether the View's container will be translated to this ViewWrapper's drawn position.
     * Default value is <code>false</code>. When disabled, the container's translation is reset.
     *
     * @param autoUpdateViewBounds whether the views bounds should be automatically updated when
     *                             the ViewWrapper is drawn in the scene.
     */
    public void setAutoUpdateViewBounds(boolean autoUpdateViewBounds) {
        mAutoUpdateViewBounds = autoUpdateViewBounds;
        // Resetting the translation puts the container back at the origin that handleOnLayout lays
        // it out at.
        if (!autoUpdateViewBounds) {
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        }
    }

    /**
     * Enables or disables cached drawing.
     * If cached drawing is enabled the wrapped view is rendered to a hardware layer that is fast
     * to transform.
     * If disabled the wrapped view's draw calls are used directly, which is the default.
     *
     * @param enabled If cached drawing should be enabled or disabled
     */
    public void setCachedDrawingEnabled(boolean enabled) {
        // Only transitions change the layer type, so repeated calls with the same value do
        // nothing.
        if (enabled && !mCachedDrawingEnabled) {
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
        } else if (!enabled && mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mCachedDrawingEnabled = enabled;
    }

    /**
     * Measures and lays out the View with the given size. A negative value uses the measured
     * size of the View for the component.
     *
     * @param width of the View and / or BoundingRect
     * @param height of the View and / or BoundingRect
     */
    @Override
    public void setSize(float width, float height) {
        // Stored rounded, e.g. 10.5f becomes 11. These are also the sizes handleOnMeasure keeps
        // re-applying.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);

        // Measure and lay out the container view
        Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight, true);
        int w = mContainer.getMeasuredWidth();
        int h = mContainer.getMeasuredHeight();
        mContainer.layout(0, 0, w, h);

        // Negative sizes take the measured size. Example: setSize(-1, 200) gives the component the
        // container's measured width and a height of 200.
        super.setSize(width < 0 ? mContainer.getMeasuredWidth() : width,
                height < 0 ? mContainer.getMeasuredHeight() : height);
    }

    /**
     * Sets if the View should be sized to match width and height of this component
     * when added to a Scene.
     * Note that this doesn't necessarily prevent later resizing of the view through for example
     * setSize.
     *
     * @param setSizeOnAdd if the size should be set when added to a Scene
     */
    public void setSizeOnAdd(boolean setSizeOnAdd) {
        mSetSizeOnAdd = setSizeOnAdd;
    }

    protected void updateViewVisibility() {
        if (mAutoUpdateViewVisibility) {
            // INVISIBLE rather than GONE keeps the view measured and laid out while hidden or
            // culled. The view is shown only when visible and not culled.
            mView.setVisibility(mVisible && !mCulled ? View.VISIBLE :
                    View.INVISIBLE);
        }
    }

    @Override
    protected void visibilityChanged(boolean visible) {
        super.visibilityChanged(visible);
        updateViewVisibility();
    }
}
