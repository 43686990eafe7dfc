package com.velnenor.flix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DebugScene;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.test.ProxyViewRoot;

/**
 * Hosts a {@code Scene}, responsible for miscellaneous setup work and for drawing the {@code Scene} on the screen and
 * dispatching touch events to it.
 * Create a {@code Scene} by overriding {@link #newScene()} and use {@link #getScene()} to use it.
 */
public class SceneView extends FrameLayout {

    private FpsCounter mDebugFpsCounter;

    private boolean mDebugDrawInvalidatedRegion;

    private boolean mDebugDrawEveryOther;

    private boolean mSceneCreated;

    private Component mContentComponent;

    private boolean mProxyViewTestingSetup;

    private Scene mScene;

    private int mSceneViewWidth;

    private int mSceneViewHeight;

    private int mDrawCount;

    /**
     * Creates a {@code SceneView}.
     * @param context
     *        The context of the view.
     */
    public SceneView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Performs initialization common to all constructors.
     * @param context
     *        The context of the view.
     * @param scene
     *        The {@code Scene} to set.
     */
    private void init(Context context, Scene scene) {
        // newScene() must not return null, because the next line dereferences the result.
        mScene = scene != null ? scene : newScene();
        mScene.setContext(context);
        mScene.setView(this);

        // Make sure onDraw() is called so the scene gets drawn.
        setWillNotDraw(false);
    }

    /**
     * Clamps the touch event to fit inside the View. Coordinates at most one pixel outside the View are moved to its
     * edge.
     * @param event
     *        The touch event to be clamped
     */
    protected void clampTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean clamped = false;

        // Only coordinates at most one pixel outside are pulled to the edge. For example, x = -0.5
        // becomes 0, while x = -2 is left as is.
        if (x < 0 && x >= -1) {
            x = 0;
            clamped = true;
        }

        if (y < 0 && y >= -1) {
            y = 0;
            clamped = true;
        }

        // For a width of 100, x = 99.5 or x = 100 becomes 99, while x = 100.5 is left unchanged.
        if (x > getWidth() - 1 && x <= getWidth()) {
            x = getWidth() - 1;
            clamped = true;
        }

        if (y > getHeight() - 1 && y <= getHeight()) {
            y = getHeight() - 1;
            clamped = true;
        }

        // The event is only rewritten when something changed. Note that this mutates the caller's
        // event.
        if (clamped) {
            event.setLocation(x, y);
        }
    }

    /**
     * Destroys the {@link Accessibility} component if it has been set up.
     * @see #setupAccessibility()
     */
    public final void destroyAccessibility() {
        if (mScene.getAccessibility() != null) {
            mScene.getAccessibility().detach();
            mScene.setAccessibility(null);
        }
    }

    /**
     * Destroys the {@link ViewWrappersRoot} if it has been set up.
     * @see #setupViewWrappers()
     */
    public final void destroyViewWrappers() {
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.detach();
            mScene.setViewWrappersRoot(null);
        }
    }

    /**
     * Retrieves the draw count. The draw count is the number of calls to onDraw in this {@code View}.
     * @return The draw count.
     */
    public final int getDrawCount() {
        return mDrawCount;
    }

    /**
     * Retrieves the {@code FpsCounter} used for debugging or <code>null</code> if not in use.
     * @see #setFpsCounter(FpsCounter)
     */
    public FpsCounter getFpsCounter() {
        return mDebugFpsCounter;
    }

    /**
     * Retrieves the hosted {@code Scene}.
     * @return The {@code Scene} currently hosted.
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * Retrieves whether the proxy view testing has been setup or not.
     * @see #setupProxyViewTesting()
     * @see #setupProxyViewTesting(int)
     */
    public final boolean isProxyViewTestingSetup() {
        return mProxyViewTestingSetup;
    }

    /**
     * Retrieves whether the view wrappers have been setup or not.
     * @see #setupViewWrappers()
     */
    public final boolean isViewWrappersSetup() {
        return mScene.getViewWrappersRoot() != null;
    }

    /**
     * Factory method for creating the {@code Scene} to host. The default implementation returns a {@code DebugScene}.
     * Returning null is not allowed. Override this method to use another {@code Scene} class.
     * @return An instance of {@code Scene} to be hosted in this {@code SceneView}.
     */
    protected Scene newScene() {
        return new DebugScene();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        mScene.dispatchConfigurationChanged(configuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Incremented before drawing, so the count includes frames whose drawing throws.
        mDrawCount++;
        mScene.draw(canvas);

        if (mDebugDrawInvalidatedRegion) {
            // Toggling on every draw shows the magenta overlay on alternate frames, which produces
            // the flashing described in setDrawInvalidatedRegion.
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3fff00ff);
            }
        }

        if (mDebugFpsCounter != null) {
            mDebugFpsCounter.showFps(canvas);
            // The counter runs only while the scene has another frame scheduled, and resumes as
            // soon as one is.
            if (mScene.isNewFrameScheduled()) {
                if (mDebugFpsCounter.isPaused()) {
                    mDebugFpsCounter.resume();
                }
            } else {
                mDebugFpsCounter.pause();
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return mScene.dispatchHoverEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both explicit sizes are set, super.onMeasure is skipped, so children are not
        // measured. If only one is set, the other dimension comes from normal measurement.
        if (mSceneViewWidth <= 0 || mSceneViewHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Round the size up to even numbers.
        int evenMeasuredWidth = ((mSceneViewWidth > 0 ? mSceneViewWidth : measuredWidth) + 1) & ~1;
        // For example, 481 becomes 482, while 480 stays 480.
        int evenMeasuredHeight = ((mSceneViewHeight > 0 ? mSceneViewHeight : measuredHeight) + 1) & ~1;

        setMeasuredDimension(evenMeasuredWidth, evenMeasuredHeight);
    }

    /**
     * Notifies of scene creation. This method is invoked when the scene has been created and its size is known for the
     * first time.
     * @param scene
     *        The created scene.
     * @param width
     *        The scene width.
     * @param height
     *        The scene height.
     */
    protected void onSceneCreated(Scene scene, int width, int height) {
        // Empty.
    }

    /**
     * Notifies of scene size change. When the size of an already created scene changes, the method is invoked so that
     * subclasses can handle the size change.
     * @param scene
     *        The resized scene.
     * @param oldWidth
     *        The old scene width.
     * @param oldHeight
     *        The old scene height.
     * @param width
     *        The new scene width.
     * @param height
     *        The new scene height.
     */
    protected void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        // Empty.
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = getWidth();
        int height = getHeight();

        // The old size is read before setSize, so the size-change callbacks receive the previous
        // values.
        int oldSceneWidth = (int)mScene.getWidth();
        int oldSceneHeight = (int)mScene.getHeight();

        mScene.setSize(width, height);
        // Centers the scene. For a width of 481, x = (int)240.5 = 240.
        mScene.setPosition((int)(width * 0.5f), (int)(height * 0.5f));

        // The first size change counts as creation, and later ones count as resizes. A content
        // component set after creation is never added by this path.
        if (!mSceneCreated) {
            mSceneCreated = true;
            onSceneCreated(mScene, width, height);
            mScene.dispatchSceneCreated(width, height);

            if (mContentComponent != null) {
                // Added after dispatchSceneCreated, so the scene is already sized and notified
                // when the component joins.
                mScene.addChild(mContentComponent);
            }
        } else {
            onSceneSizeChanged(mScene, oldSceneWidth, oldSceneHeight, width, height);
            mScene.dispatchSceneSizeChanged(oldSceneWidth, oldSceneHeight, width, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is clamped before dispatch, so edge touches up to one pixel outside still
        // reach the scene.
        clampTouchEvent(event);
        return mScene.dispatchTouchEvent(event);
    }

    /**
     * Sets a main {@code Component} to be added as a child of the Scene. The method has no immediate effect; the
     * component is added when the {@code Scene} is created.
     * @param component
     *        The component to set as content.
     */
    public final void setContentComponent(Component component) {
        mContentComponent = component;
    }

    /**
     * Enables or disables visual highlighting of draw operations. The invalidated region of the view is drawn with a
     * flashing overlay of magenta, which indicates how much of the view's content is repainted.
     * @param value
     *        If the invalidated region should be highlighted.
     */
    public final void setDrawInvalidatedRegion(boolean value) {
        mDebugDrawInvalidatedRegion = value;
    }

    /**
     * Sets an {@code FpsCounter} for helping profiling and debugging.
     * @param fpsCounter An fps counter or null.
     */
    public final void setFpsCounter(FpsCounter fpsCounter) {
        mDebugFpsCounter = fpsCounter;
    }

    /**
     * Sets the Scene view height.
     * @param sceneViewHeight The new scene view height.
     */
    public final void setSceneViewHeight(int sceneViewHeight) {
        mSceneViewHeight = sceneViewHeight;
        // requestLayout re-runs onMeasure. A value of zero or less falls back to the measured
        // height.
        requestLayout();
    }

    /**
     * Sets the Scene view width.
     * @param sceneViewWidth The new scene view width.
     */
    public final void setSceneViewWidth(int sceneViewWidth) {
        mSceneViewWidth = sceneViewWidth;
        requestLayout();
    }

    /**
     * Sets up an {@code Accessibility} component. The method creates a new component, attaches it to {@code this}
     * and returns it.
     * @return The created accessibility component.
     * @see #destroyAccessibility()
     */
    public final Accessibility setupAccessibility() {
        Accessibility accessibility = new Accessibility(getContext());
        mScene.setAccessibility(accessibility);
        accessibility.attachTo(this);
        return accessibility;
    }

    /**
     * Sets up toast penalty mode for Flix usage warnings.
     * @param showCommonWarnings
     *        If false, the draw null, not prepared for drawing and touch event not consumed warnings are disabled.
     */
    public final void setupFlixUsageWarnings(boolean showCommonWarnings) {
        FlixUsageWarnings.setPenaltyToast(true, 4000, getContext());

        if (!showCommonWarnings) {
            FlixUsageWarnings.ComponentWarnings.disableDrawNull();
            FlixUsageWarnings.ComponentWarnings.disableNotPreparedForDrawing();
            FlixUsageWarnings.SceneWarnings.disableTouchEventNotConsumed();
        }
    }

    /**
     * Sets up proxy view testing.
     * @see #setupProxyViewTesting(int)
     * @see #setupProxyViewTesting(ProxyViewRoot)
     */
    public final void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    /**
     * Sets up proxy view testing.
     * @param viewId
     *        The view id passed to the created {@code ProxyViewRoot}.
     * @see #setupProxyViewTesting()
     * @see #setupProxyViewTesting(ProxyViewRoot)
     */
    public final void setupProxyViewTesting(int viewId) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, viewId));
    }

    /**
     * Sets up proxy view testing.
     * @param root
     *        The root view to add.
     * @see #setupProxyViewTesting()
     * @see #setupProxyViewTesting(int)
     */
    public final void setupProxyViewTesting(ProxyViewRoot root) {
        // The proxy root becomes a child view. The flag is never cleared by this class.
        addView(root);
        mProxyViewTestingSetup = true;
    }

    /**
     * Sets up view wrappers. The method creates a new {@link ViewWrappersRoot}, attaches it to {@code this}
     * and returns it.
     * @return The created {@code ViewWrappersRoot}.
     * @see #destroyViewWrappers()
     */
    public final ViewWrappersRoot setupViewWrappers() {
        // An existing root is detached first, so only one ViewWrappersRoot is attached at a time.
        if (isViewWrappersSetup()) {
            destroyViewWrappers();
        }
        ViewWrappersRoot viewWrappersRoot = new ViewWrappersRoot(getContext());
        viewWrappersRoot.attachTo(this);
        // Registered with the scene only after attaching to this view.
        mScene.setViewWrappersRoot(viewWrappersRoot);
        return viewWrappersRoot;
    }
}
