package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * The scene component is the Flix-entry component, which follows the activity
 * life-cycle and is connected to the Android view system.
 */
public class Scene extends Component {
    protected boolean mNewFrameScheduled;
    protected boolean mNewUpdateScheduled;
    protected boolean mTouching;

    protected Scheduler mScheduler;
    protected boolean mSchedulerPaused;
    protected UpdateRunnable mUpdateRunnable;

    protected ArrayDeque<Overlay> mOverlays;

    protected int mAutoInvalidate;
    protected ViewWrappersRoot mViewWrappersRoot;
    protected View mSceneView;
    protected Matrix mRootMatrix;
    protected SharedBoolean mTouchEnabled;
    protected int[] mViewLocation;
    protected RectF mTempBoundingRect;
    protected boolean mConsumeTouchEvents;
    protected boolean mViewLocationDirty;
    protected ArrayList<LifeCycleListener> mLifeCycleListeners;

    protected DrawingStateStack mDrawingStateStack;

    protected ArrayList<Bitmap> mLoadIntoTextureMemory = new ArrayList<Bitmap>();
    protected Paint mLoadIntoTextureMemoryPaint = new Paint();

    protected boolean mTouchToggleAfterGesture;
    protected Deque<Scheduler.Task> mTasksAfterDraw;
    protected Context mContext;
    protected boolean mQualityChanged;
    protected PaintFlagsDrawFilter mHighQualityPaintFlags;
    protected PaintFlagsDrawFilter mNormalQualityPaintFlags;
    protected BitmapCache mBitmapCache;
    protected Accessibility mAccessibility;

    public Scene() {
        super(null);
        // The scene is its own scene, since super(null) could not pass it.
        mScene = this;
        mScheduler = createScheduler();
        mUpdateRunnable = new UpdateRunnable();
        mOverlays = new ArrayDeque<Overlay>();
        mRootMatrix = new Matrix();
        mTouchEnabled = new SharedBoolean(1);
        mViewLocation = new int[2];
        mTempBoundingRect = new RectF();
        mLifeCycleListeners = new ArrayList<LifeCycleListener>();
        // PaintFlagsDrawFilter takes (clear, set): high quality forces bitmap filtering and
        // anti-aliasing on every paint.
        mHighQualityPaintFlags = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        // Normal quality strips both flags from every paint instead.
        mNormalQualityPaintFlags = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG, 0);

        // Enable high quality from API level 11 (Honeycomb).
        if (Build.VERSION.SDK_INT >= 11) {
            setHighQuality(true);
        }
        // Invalidate only while there are regular tasks.
        setAutoInvalidation(2);
        setConsumeTouchEvents(true);
        setCullDescendants(true);
        enableTouch();
        mDrawingStateStack = new DrawingStateStack();

        // Every component added to or removed from the tree is told it joined or left this scene.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                component.onAddedToScene(Scene.this);
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                component.onRemovedFromScene(Scene.this);
            }
        });
    }

    /**
     * Returns true if the touch event should be skipped, either because touches are blocked
     * altogether or because the current gesture has been toggled by another component. This
     * method also updates the internal mTouchToggleAfterGesture flag if needed.
     * @param action Action, from motion event.
     */
    private boolean checkTouchDisabled(int action) {
        // When touch was enabled "after gesture" during a gesture, the rest of that gesture is
        // skipped, including its UP or CANCEL, which clears the flag.
        if (isTouchEnabled()) {
            if (mTouchToggleAfterGesture) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
                return true;
            }
        } else if (mTouchToggleAfterGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchToggleAfterGesture = false;
            }
        } else {
            FlixUsageWarnings.SceneWarnings.touchNotEnabled();
            return true;
        }

        return false;
    }

    /**
     * Add a delayed task to the scene scheduler.
     *
     * @param task The task which should be added.
     * @param delay The delay in millisecond before the task should be called the first time.
     * @param interval The interval in millisecond between following calls to the task.
     * @return The result from the scheduler.
     */
    public boolean addDelayedTask(Scheduler.Task task, long delay, long interval) {
        return mScheduler.addDelayedTask(task, delay, interval);
    }

    /**
     * Add a task to the scheduler.
     *
     * @param task The task which should be added.
     * @return The result from the scheduler.
     */
    public boolean addTask(Scheduler.Task task) {
        return addTask(null, task);
    }

    /**
     * Adds a task to the scheduler with an owner.
     *
     * @param owner The owner of the task.
     * @param task The task which should be added.
     * @return The result from the scheduler.
     */
    public boolean addTask(Object owner, Scheduler.Task task) {
        return mScheduler.addTask(owner, task);
    }

    /**
     * Runs after every draw and every update, so mode 1 keeps redrawing continuously and mode 2
     * stops once no regular tasks remain.
     */
    protected void autoInvalidate() {
        // 0: never, 1: always, 2: only while regular tasks exist.
        switch(mAutoInvalidate) {
            case 0:
                break;
            case 2:
                if(mScheduler.hasRegularTasks()) {
                    invalidate();
                }
                break;
            case 1:
                invalidate();
                break;
        }
    }

    /**
     * Cancel the current gesture by dispatching a CANCEL event to the scene.
     */
    public void cancelTouch() {
        cancelTouch(this);
    }

    public void cancelTouch(Component target) {
        // The synthetic CANCEL skips dispatchTouchEvent, so mTouching and the after-gesture flag
        // are left unchanged. The event is recycled right after dispatch and must not be kept by
        // receivers.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        getScene().dispatchTouchEventTo(target, event);
        event.recycle();
    }

    /**
     * Create a new instance of the scheduler, for controlling update tasks.
     *
     * @return A new Scheduler instance.
     */
    public SceneScheduler createScheduler() {
        return new SceneScheduler(this);
    }

    /**
     * Disable touches in the scene.
     */
    public void disableTouch() {
        disableTouch(null, false);
    }

    /**
     * Disable touches in the scene.
     *
     * @param owner The owner of the touch.
     * @param afterGesture Disable touches only after the current gesture has
     *            ended, or immediately by cancelling the current gesture.
     */
    public void disableTouch(Object owner, boolean afterGesture) {
        // The flag is raised only for an after-gesture request while a gesture is in progress.
        // checkTouchDisabled then lets that gesture finish before touches stop.
        mTouchToggleAfterGesture = !mTouchEnabled.set(owner, false) && afterGesture && mTouching;
        if (!afterGesture) {
            // The CANCEL goes straight to dispatchTouchEventTo, so components see it even though
            // touch is now disabled.
            cancelTouch();
        }
    }

    /**
     * Pass on a configuration change to all components that implement LifeCycleListener.
     *
     * @param newConfig New configuration of the screen.
     */
    public void dispatchConfigurationChanged(Configuration newConfig) {
        dispatchConfigurationChanged(this, newConfig);
    }

    /**
     * Configuration changes reach only components in the tree, not listeners in
     * mLifeCycleListeners.
     */
    protected void dispatchConfigurationChanged(Component component, Configuration newConfig) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onConfigurationChanged(this, newConfig);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; ++i) {
            dispatchConfigurationChanged(component.getChild(i), newConfig);
        }
    }

    /**
     * Dispatch a hover event to the scene.
     *
     * @param event hover event from
     *            {@link View.OnHoverListener#onHover(View, MotionEvent)}
     * @return True if the event has been consumed, false otherwise.
     */
    public boolean dispatchHoverEvent(MotionEvent event) {
        return dispatchHoverEventTo(this, event) || mConsumeTouchEvents;
    }

    public boolean dispatchHoverEventTo(Component parent, MotionEvent event) {
        if (parent instanceof Touchable.BeforeDescendants) {
            if (((Touchable.BeforeDescendants) parent).onHoverEventBeforeDescendants(event)) {
                return true;
            }
        }
        if (parent instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher) parent).onDispatchHoverEvent(event)) {
                return true;
            }
        } else {
            int nbrChildren = parent.getNbrChildren();
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component child = parent.getChild(i);
                if (child.mSetToVisible && !child.mCulled && dispatchHoverEventTo(child, event)) {
                    return true;
                }
            }
        }
        if (parent instanceof Touchable) {
            return ((Touchable) parent).onHoverEvent(event);
        }
        return false;
    }

    public boolean dispatchHoverEventToChildren(Component parent, MotionEvent event) {
        for (int i = parent.getNbrChildren() - 1; i >= 0; i--) {
            Component child = parent.getChild(i);
            if (child.mSetToVisible && !child.mCulled && dispatchHoverEventTo(child, event)) {
                return true;
            }
        }
        return false;
    }

    public void dispatchSceneCreated(int width, int height) {
        // Registered listeners are notified first, then components in the tree, parent before
        // children.
        int size = mLifeCycleListeners.size();
        for (int i = 0; i < size; ++i) {
            mLifeCycleListeners.get(i).onSceneCreated(this, width, height);
        }
        dispatchSceneCreated(this, width, height);
    }

    protected void dispatchSceneCreated(Component component, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneCreated(this, width, height);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; ++i) {
            dispatchSceneCreated(component.getChild(i), width, height);
        }
    }

    public void dispatchSceneSizeChanged(int previousWidth, int previousHeight, int width,
            int height) {
        int size = mLifeCycleListeners.size();
        for (int i = 0; i < size; ++i) {
            mLifeCycleListeners.get(i).onSceneSizeChanged(this, previousWidth, previousHeight,
                    width, height);
        }
        dispatchSceneSizeChanged(this, previousWidth, previousHeight, width, height);
        // Reapply the draw filter on the next draw.
        mQualityChanged = true;
    }

    protected void dispatchSceneSizeChanged(Component component, int previousWidth,
            int previousHeight, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneSizeChanged(this, previousWidth,
                    previousHeight, width, height);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; ++i) {
            dispatchSceneSizeChanged(component.getChild(i), previousWidth, previousHeight, width,
                    height);
        }
    }

    /**
     * Dispatch a touch event to the scene.
     *
     * @param event touch event from
     *            {@link View.OnTouchListener#onTouch(View, MotionEvent)}
     * @return True if the event has been consumed, false otherwise.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean consumed = false;
        if (!checkTouchDisabled(action)) {
            // mTouching is only tracked for delivered events; it drives the after-gesture toggles.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
                mTouching = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouching = false;
            }
            // With mConsumeTouchEvents set, the event is reported consumed even if no component
            // took it, so the parent view never gets it.
            consumed = dispatchTouchEventTo(this, event) || mConsumeTouchEvents;
            if (!consumed) {
                FlixUsageWarnings.SceneWarnings.touchEventNotConsumed(event);
            }
        } else {
            // Skipped events still report consumed per mConsumeTouchEvents, keeping the parent
            // view's view of the gesture consistent.
            consumed = mConsumeTouchEvents;
        }

        return consumed;
    }

    /**
     * Order: a BeforeDescendants hook may claim the event first. Then either a Dispatcher or the
     * children get it, then the component itself if it is Touchable.
     */
    public boolean dispatchTouchEventTo(Component parent, MotionEvent event) {
        if (parent instanceof Touchable.BeforeDescendants) {
            if (((Touchable.BeforeDescendants) parent).onTouchEventBeforeDescendants(event)) {
                return true;
            }
        }
        // A Dispatcher replaces the child walk entirely; if it returns false the children are not
        // visited.
        if (parent instanceof Touchable.Dispatcher) {
            if (((Touchable.Dispatcher) parent).onDispatchTouchEvent(event)) {
                return true;
            }
        } else {
            int nbrChildren = parent.getNbrChildren();
            // Children are tried from the last to the first, skipping hidden and culled ones; the
            // first to consume stops the walk.
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component child = parent.getChild(i);
                if (child.mSetToVisible && !child.mCulled && dispatchTouchEventTo(child, event)) {
                    return true;
                }
            }
        }
        if (parent instanceof Touchable) {
            return ((Touchable) parent).onTouchEvent(event);
        }
        return false;
    }

    public boolean dispatchTouchEventToChildren(Component parent, MotionEvent event) {
        for (int i = parent.getNbrChildren() - 1; i >= 0; i--) {
            Component child = parent.getChild(i);
            if (child.mSetToVisible && !child.mCulled && dispatchTouchEventTo(child, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draw the scene.
     */
    @Override
    public void draw(Canvas canvas, float absX, float absY,
            DrawingState drawingState) {
        // Override draw to add a draw listener.
        mNewFrameScheduled = false;
        mViewLocationDirty = true;

        // Queued bitmaps are drawn once at the origin, before the scene so scene content covers
        // them. They are then dropped so they are not drawn again.
        int size = mLoadIntoTextureMemory.size();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                canvas.drawBitmap(mLoadIntoTextureMemory.get(i), 0, 0,
                        mLoadIntoTextureMemoryPaint);
            }
            mLoadIntoTextureMemory.clear();
        }

        size = mLifeCycleListeners.size();
        for (int i = 0; i < size; ++i) {
            mLifeCycleListeners.get(i).onSceneDraw(this, canvas);
        }

        // The draw filter is applied only on frames after a quality or size change, not every
        // frame.
        if (mQualityChanged) {
            mQualityChanged = false;

            if (mHighQuality) {
                // Always enable anti aliasing and bitmap filtering when in high quality mode.
                canvas.setDrawFilter(mHighQualityPaintFlags);
            } else {
                canvas.setDrawFilter(mNormalQualityPaintFlags);
            }
        }

        if (mHighQuality) {
            // Upscale the scene by 0.001% in high quality mode.
            canvas.scale(1.00001f, 1.00001f);
        }

        super.draw(canvas, absX, absY, drawingState);
        // mNewFrameScheduled was cleared at the start of this draw; auto-invalidation may set it
        // again for the next frame.
        autoInvalidate();

        // Deferred tasks join the scheduler only after the frame. Each add schedules an update
        // through SceneScheduler.onTaskAdded.
        if (mTasksAfterDraw != null) {
            while (!mTasksAfterDraw.isEmpty()) {
                mScheduler.addTask(mTasksAfterDraw.pollFirst());
            }
        }

        // Each overlay is taken from the back and re-added at the front only if it asks to be
        // redrawn. After overlayCount steps the kept ones are back in their original order. For
        // [A, B, C] where B returns false: C and A are kept and the deque ends as [A, C]. Overlays
        // are drawn from last to first.
        synchronized (mOverlays) {
            int overlayCount = mOverlays.size();
            for (int i = 0; i < overlayCount; i++) {
                Overlay overlay = mOverlays.pollLast();
                if (overlay.onDraw(canvas)) {
                    mOverlays.addFirst(overlay);
                }
            }
        }
    }

    /**
     * Enable touches in the scene.
     */
    public void enableTouch() {
        enableTouch(null, false);
    }

    /**
     * Enable touches in the scene.
     *
     * @param owner The owner of the touch.
     * @param afterGesture Enable touches only after the current gesture has
     *            ended, or immediately.
     */
    public void enableTouch(Object owner, boolean afterGesture) {
        // The flag is raised only for an after-gesture request made mid-gesture. The remainder of
        // that gesture is then skipped, so components never get a gesture without its DOWN.
        mTouchToggleAfterGesture = mTouchEnabled.set(owner, true) && afterGesture && mTouching;
    }

    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * Geometric mean of the sides: 400 by 900 gives sqrt(360000) = 600.
     */
    public float getAverageSize() {
        return (float) Math.sqrt(mWidth * mHeight);
    }

    /**
     * Retrieves the bitmap cache for the whole scene.
     *
     * @return The bitmap cache for the scene.
     */
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Return the Android context.
     *
     * @return the current Android Context.
     *
     */
    public Context getContext() {
        return mContext;
    }

    protected DrawingState getDrawingState() {
        return mDrawingStateStack.get();
    }

    /**
     * Return the Android handler to run tasks on the UI-thread.
     *
     * @return the application Android handler.
     */
    public Handler getHandler() {
        return mSceneView.getHandler();
    }

    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Return the Android View that represents the scene.
     *
     * @return the current Scene View.
     */
    public View getView() {
        return mSceneView;
    }

    public ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    public boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * Invalidates the view so the scene will be drawn again. In general, this
     * will not need to be called by scene user, but relevant for components.
     */
    public void invalidate() {
        // Requires setView to have been called; the same holds for getHandler and scheduleUpdate.
        mNewFrameScheduled = true;
        mSceneView.invalidate();
    }

    /**
     * Invalidates the view with damage coordinates. In general, this will not
     * need to be called by scene user, but relevant for components.
     *
     * @param left Left damaged coordinate.
     * @param top Top damaged coordinate.
     * @param right Right damaged coordinate.
     * @param bottom Bottom damaged coordinate.
     */
    public void invalidate(float left, float top, float right, float bottom) {
        // Round right and bottom up so the whole damaged area is covered.
        mNewFrameScheduled = true;
        // Truncating right + 0.9999999 rounds up any fractional part. 10.2 becomes 11, while an
        // exact 10.0 stays 10.
        mSceneView.invalidate((int) left, (int) top, (int) (right + 0.9999999),
                (int) (bottom + 0.9999999));
    }

    /**
     * Invalidates the view with coordinates. In general, this will not need to
     * be called by scene user, but relevant for components.
     *
     * @param rect coordinates to be invalidated.
     */
    public void invalidate(RectF rect) {
        mNewFrameScheduled = true;
        invalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Invalidates a component. In general, this will not need to be called by
     * scene user, but relevant for components.
     *
     * @param component to be invalidated.
     */
    public void invalidateComponent(Component component) {
        mNewFrameScheduled = true;
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mTempBoundingRect);
            // Same rounding as invalidate(float, float, float, float). The lock guards the shared
            // scratch rect.
            mSceneView.invalidate((int) mTempBoundingRect.left, (int) mTempBoundingRect.top,
                    (int) (mTempBoundingRect.right + 0.9999999), (int)
                    (mTempBoundingRect.bottom + 0.9999999));
        }
    }

    /**
     * Query if a new frame has been scheduled to be drawn.
     *
     * @return True if we have scheduled a redraw, false otherwise.
     */
    public boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    /**
     * Returns true if touch is enabled.
     *
     * @return True if touch is enabled, false otherwise.
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    public boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    /**
     * Schedule an update of the scene. Usually you want to call this method if
     * you have an update task in the scheduler.
     */
    public void scheduleUpdate() {
        // At most one update runnable is pending at a time. The flag is cleared when it runs, and
        // nothing is posted while the scheduler is paused.
        if (!mSchedulerPaused && !mNewUpdateScheduled) {
            mNewUpdateScheduled = true;
            // From API 16 the update is aligned to the next animation frame; before that it is
            // posted to the UI thread queue. mSceneView must be set first.
            if (Build.VERSION.SDK_INT >= 16) {
                mSceneView.postOnAnimation(mUpdateRunnable);
            } else {
                mSceneView.post(mUpdateRunnable);
            }
        }
    }

    public void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    public void setAutoInvalidation(int type) {
        mAutoInvalidate = type;
    }

    /**
     * Enable or disable if the scene will consume all touch events or not.
     *
     * @param enable True if consume all touch events, false to let the parent
     *            view receive the same event.
     */
    public void setConsumeTouchEvents(boolean enable) {
        mConsumeTouchEvents = enable;
    }

    /**
     * Set the Android context.
     *
     * @param context The context to set.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mQualityChanged = true;
    }

    /**
     * Connect a view to the scene.
     *
     * @param sceneView The view to be associated with the Flix-scene.
     */
    public void setView(View sceneView) {
        mSceneView = sceneView;
    }

    public void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        mViewWrappersRoot = viewWrappersRoot;
    }

    protected void update() {
        mScheduler.update();
    }

    public static interface LifeCycleListener {

        /**
         * Passes on the configuration changed notification if added to any component in the scene
         * graph.
         *
         * @param scene The scene which has had a configuration change.
         * @param newConfig Android configuration data.
         */
        public void onConfigurationChanged(Scene scene, Configuration newConfig);

        /**
         * Get notifications of that the scene have been created.
         *
         * @param scene The scene which has been created.
         * @param width Current width in pixels.
         * @param height Current height in pixels.
         */
        public void onSceneCreated(Scene scene, int width, int height);

        /**
         * Passes on the draw notification if added to any component in the scene
         * graph. This will be called before the first component is drawn.
         *
         * @param scene The scene which will be drawn.
         * @param canvas A canvas where the drawing can be performed.
         */
        public void onSceneDraw(Scene scene, Canvas canvas);

        /**
         * Get notifications of that the scene size has changed.
         *
         * @param scene The scene which has had it's size changed.
         * @param previousWidth The scene width before the change.
         * @param previousHeight The scene height before the change.
         * @param width The current scene width.
         * @param height The current scene height.
         */
        public void onSceneSizeChanged(Scene scene, int previousWidth, int previousHeight,
                int width, int height);
    }

    public static interface Overlay {

        /**
         * Draw the overlay to a canvas.
         *
         * @param canvas The Canvas where overlay should draw.
         * @return true if the overlay should be redrawn in the next frame, otherwise false.
         */
        public boolean onDraw(Canvas canvas);

    }

    /**
     * The scheduler is also a Task, so it can run inside another scheduler's update.
     */
    public static class SceneScheduler extends Scheduler implements Scheduler.Task {
        private final Scene mScene;

        public SceneScheduler(Scene scene) {
            mScene = scene;
        }

        @Override
        protected void onTaskAdded(Scheduler.Task task) {
            // If a task is added, schedule an update.
            mScene.scheduleUpdate();
        }

        @Override
        public boolean onUpdate(long sceneTimeMs) {
            update(sceneTimeMs);
            return true;
        }
    }

    /**
     * Interface for catching touch events on a scene.
     */
    public interface Touchable {

        public boolean onHoverEvent(MotionEvent event);

        /**
         * Receives touch events from the scene.
         *
         * @param event The MotionEvent generated by this touch event.
         * @return True if the event should be consumed, otherwise false.
         */
        public boolean onTouchEvent(MotionEvent event);

        public interface Dispatcher {

            public boolean onDispatchHoverEvent(MotionEvent event);

            public boolean onDispatchTouchEvent(MotionEvent event);

        }

        public interface BeforeDescendants {

            public boolean onHoverEventBeforeDescendants(MotionEvent event);

            public boolean onTouchEventBeforeDescendants(MotionEvent event);

        }
    }

    protected class UpdateRunnable implements Runnable {

        @Override
        public void run() {
            // Cleared before updating, so tasks added during the update can post the next one.
            mNewUpdateScheduled = false;
            // Update all components
            Scene.this.update();

            // Keep updating only while regular tasks exist.
            if (mScheduler.hasRegularTasks()) {
                Scene.this.scheduleUpdate();
            }
            // Invalidate if we have a task in some component.
            Scene.this.autoInvalidate();
        }
    }

    /**
     * Each thread gets its own DrawingState, created on its first get.
     */
    protected static class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected DrawingState initialValue() {
            return new DrawingState();
        }
    }
}
