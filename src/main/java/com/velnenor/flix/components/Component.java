package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Building block that can be deployed in a hierarchic structure. It can be
 * drawn, and have order, position, transformations, etc.
 * <p>
 * This class can also be used seamlessly with for-each iteration since it
 * implements {@link Iterable#iterator()}.
 * <p>
 * The convention is that the origin is at the top left. The x-axis increases
 * to the right. The y-axis increases downwards. Note that the origin is offset by padding.
 * <p>
 * When iterating through the components using {@link Iterable}, use {@link Iterator}
 * to be able to do changes to the underlying collection.
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    /**
     * null until the first child is added, and again after clear().
     */
    protected ArrayList<Component> mChildren;
    protected RectF mInnerMargin;
    protected RectF mPadding;
    protected float mOrder;
    protected String mName;
    /**
     * -1 means no id; findById ignores it.
     */
    protected int mId = -1;

    /** See {@link #getDrawnLeft()} */
    protected int mDrawnLeft;

    /** See {@link #getDrawnTop()} */
    protected int mDrawnTop;

    /**
     * Set and cleared by childAdded and childRemoved. While non-null, the component cannot be
     * added to another parent.
     */
    protected Component mParent;
    protected Scene mScene;

    protected float mX;
    protected float mY;
    protected float mZ;

    protected float mWidth;
    protected float mHeight;

    protected boolean mLayoutMirrored;
    protected boolean mPreventLayoutMirroring;

    /**
     * Whether or not this component has been set to visible, is the internal variable.
     * This is the get-accessor-visible {@link #isSetToVisible()}, it will return this
     * variable. BUT it might not be visible even though this is true, since a parent might
     * not be visible.
     */
    protected boolean mSetToVisible;

    /**
     * If this component is visible or not. This variable is true iff
     * all parents in the hierarchy are visible {@link #isSetToVisible}.
     */
    protected boolean mVisible;

    /** If this component is culled or not */
    protected boolean mCulled;

    /** Whether culling uses the transformed bounding rectangle on screen. */
    protected boolean mPreciseCulling;

    /** Fast iterator for children */
    protected ComponentIterator<Component> mFastIterator;

    /** 3D camera */
    protected Camera mCamera3d;

    /** @see #getPivotPointX() */
    protected float mPivotX;

    /** @see #getPivotPointY() */
    protected float mPivotY;

    /** Pivot offset along the z-axis, used when drawing in 3D. */
    protected float mPivotZ;

    /** @see #getRotationX() */
    protected float mRotationX;

    /** @see #getRotationY() */
    protected float mRotationY;

    /** @see #getRotationZ() */
    protected float mRotationZ;

    /** @see #getScalingX() */
    protected float mScalingX;

    /** @see #getScalingY() */
    protected float mScalingY;

    /** @see #getPaint() */
    protected Paint mPaint;

    /** Paint to draw background area of component (in case it has any). */
    protected Paint mBackgroundPaint;

    /* Internal variable to possibly skip certain calculations. */
    protected boolean mRotated;
    /* Internal variable to possibly skip certain calculations. */
    protected boolean mScaled;
    /* Internal variable to possibly skip certain calculations. */
    protected boolean mTransparent;
    /** Alpha multiplier applied to the descendants of this component. */
    protected float mDescendantAlpha;
    /** Component listeners */
    protected ComponentListeners mComponentListeners;
    /** Properties stored on this component. */
    protected HashMap<Object, Object> mProperties;
    /** If culling enabled */
    protected boolean mCullingEnabled;
    /** Camera projection type. */
    protected int mProjection;
    /** Whether canvas needs clipping or not */
    protected boolean mClippingEnabled;
    /** Whether highQuality is wanted or not. */
    protected boolean mHighQuality;
    /** @see #setSortingEnabled(boolean) */
    protected boolean mChildSortingEnabled;

    // Internal variables for keeping track of other stuff
    protected boolean mAffectsDrawingState;
    protected boolean mKeepTransformMatrix;
    /**
     * The canvas matrix at the last drawSelf. It stays null until keeping is enabled and the
     * component is drawn.
     */
    protected Matrix mTransformMatrix;
    protected boolean mUserSetCullingArea;
    /**
     * Either set by the user or refreshed on every draw from the drawn rectangle.
     */
    protected RectF mCullingArea;
    /**
     * Scratch array for sortChildren. During a sorted pass only the first getNbrChildren() slots
     * are valid, and they are nulled afterwards.
     */
    protected Component[] mSorted;

    /** Debug drawer. */
    protected ComponentDebug mDebug;


    /**
     * A text component is a component that has text. It can be a TextView for example.
     */
    public interface TextComponent {

        /**
         * @return the text that this component has.
         */
        public CharSequence getText();

    }

    // Internal variables for keeping the Drawing State.
    protected static class DrawingState {
        /**
         * Scratch objects reused by every draw call, so drawing allocates no matrix or rectangle
         * per component.
         */
        protected static class Temps {
            protected Matrix mMatrix;
            protected RectF mRect;

            protected Temps() {
                mMatrix = new Matrix();
                mRect = new RectF();
            }
        };

        /**
         * Current camera state. If this value is null, it means that no 3D effects
         * are active at this time.
         */
        protected Camera mCamera3d;

        /**
         * The culling area indicates the area that the current component is
         * allowed to be inside of. If the component tries to be put outside of
         * the supplied rectangle, it will be culled, i.e. not drawn at all.
         * Note that culling can be turned on and off for each component
         * individually, i.e. each component can be excluded from culling.
         */
        protected RectF mCullingArea;

        /**
         * Current descendant alpha, the product of the descendant alphas of the ancestors.
         */
        protected float mDescendantAlpha = 1.0f;

        /** Temporary variables used by {@link Component#draw(Canvas, float, float, DrawingState)}. */
        protected Temps mTemps;

        /** Next drawing state in the (single) linked list. */
        protected DrawingState mNext;


        /**
         * Public constructor.
         */
        public DrawingState() {
            mTemps = new Temps();
        }

        /** Private constructor. */
        private DrawingState(Temps temps) {
            // Every state in a chain shares one Temps, so a value left in it is overwritten by the
            // next component drawn. Use it only before descending into children.
            mTemps = temps;
        }

        /**
         * Create a reference to the next state in the queue.
         * @param c Component
         * @return reference state
         */
        public DrawingState createFrom(Component c) {
            // One state object per nesting depth is reused. Siblings at the same depth overwrite
            // the same next state, which works only because each sibling's subtree finishes
            // drawing before the next one starts.
            if (mNext == null) {
                mNext = new DrawingState(mTemps);
            }
            // The outermost camera wins: once an ancestor has a camera, descendants keep using it
            // and their own camera is ignored.
            mNext.mCamera3d = (mCamera3d == null) ? c.mCamera3d : mCamera3d;
            // The innermost culling area wins; a component without one inherits its ancestor's.
            mNext.mCullingArea = (c.mCullingArea != null) ? c.mCullingArea : mCullingArea;
            // Alphas multiply down the chain, e.g. 0.5 on an ancestor and 0.5 here give 0.25.
            mNext.mDescendantAlpha = c.mDescendantAlpha * mDescendantAlpha;
            return mNext;
        }
    }

    /**
     * Constructs a new component.
     *
     * @param scene A Scene should be provided unless this component is nested in another component
     *              that has provided one.
     */
    public Component(Scene scene) {
        mScene = scene;
        mPadding = new RectF();
        mSetToVisible = true;
        mVisible = true;
        // The pivot defaults to the centre of the padded size.
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1.0f;
        mScalingY = 1.0f;
        mDescendantAlpha = 1.0f;
        // Transparent until a paint with non-zero alpha is set, so a plain component draws nothing
        // itself.
        mTransparent = true;
        // Integer.MIN_VALUE marks "never drawn" for hasBeenDrawn().
        mDrawnLeft = Integer.MIN_VALUE;
        mDrawnTop = Integer.MIN_VALUE;
    }

    /**
     * Utility function to draw the background color, scaled by the alpha of this component.
     */
    private void drawBackground(Canvas canvas) {
        // The background alpha is multiplied by this component's alpha and put back afterwards, so
        // repeated draws do not compound. E.g. background alpha 200 and component alpha 0.5 give
        // 100; a result of 0 skips drawing.
        int backgroundAlpha = mBackgroundPaint.getAlpha();
        int alpha = Math.round(getAlpha() * backgroundAlpha);
        if (alpha > 0) {
            mBackgroundPaint.setAlpha(alpha);
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
            mBackgroundPaint.setAlpha(backgroundAlpha);
        }
    }

    /** Utility function to extract the actual value from a weak reference (if it is weak).*/
    private Object getRefValue(Object o) {
        // Properties may be stored as weak references; a cleared one yields null.
        return (o instanceof WeakReference<?>) ? ((WeakReference<?>) o).get() : o;
    }

    /**
     * Utility function to print component in error case.
     * @return component string
     */
    private String print() {
        return " Component: " + this;
    }

    /**
     * Utility function that creates a clipping area outlined by the size of the component.
     * The clip will only take effect after calling this method, it's not backwards affected.
     * The clip state can be restored by calling
     * {@link android.graphics.Canvas#restore() canvas.restore()}.
     *
     * @param canvas Canvas object to clip
     */
    private void setupClipping(Canvas canvas) {
        // Must be matched by canvas.restore() after the children are drawn; every caller in draw
        // does so.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(0, 0, mWidth, mHeight);
    }

    /**
     * Add the given component as a child of this component, with order (z-index)
     * as given by the child's own order.
     *
     * @param child component to add
     */
    public void addChild(Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child." + print());
        }
        // A component can only be in one child list; it must be removed from its previous parent
        // first.
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent." + print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>();
        }
        mChildren.add(child);
        childAdded(mChildren.size() - 1, child);
    }


    /**
     * Adds new child component after the supplied index in the list of children.
     * Does nothing if the supplied child is not in the list.
     *
     * @param child component after which the new component shall be added.
     * @param newChild component to add
     *
     * @return True if the component has been added, false otherwise.
     */
    public boolean addChildAfter(Component child, Component newChild) {
        if (mChildren != null) {
            int i = mChildren.indexOf(child);
            if (i != -1) {
                // newChild goes right after child. addChildAt throws if newChild already has a
                // parent.
                addChildAt(i + 1, newChild);
                return true;
            }
        }
        return false;
    }


    /**
     * Add the given component at the given index in the list of children.
     *
     * @param index where the child should be inserted.
     * @param child component to add
     */
    public void addChildAt(int index, Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child." + print());
        }
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent." + print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>(6);
        }
        // An index outside 0..size throws here, before any notification, so the hierarchy is left
        // unchanged.
        mChildren.add(index, child);
        childAdded(index, child);
    }

    /**
     * Add the given component as the first child of this component.
     *
     * @param child component to add
     */
    public void addChildFirst(Component child) {
        addChildAt(0, child);
    }

    /**
     * Verify that context exists.
     */
    protected void assertContext() {
        if (mScene == null || mScene.getContext() == null) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    /**
     * Verify that this component has children.
     */
    protected void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    /**
     * Notifies that the supplied child was just added at the supplied index.
     *
     * @param index Adding index.
     * @param child component that is being added
     */
    protected void childAdded(int index, Component child) {
        // mParent is set first because updateVisibility and updateCulling read the parent's state.
        child.mParent = this;
        child.updateVisibility();
        child.updateCulling();
        child.onAddedTo(this);
        // Hierarchy listeners are notified on this component and then on each ancestor up to the
        // root.
        componentAdded(child, this);
    }

    /**
     * Notifies that the supplied child was just removed from the supplied index.
     *
     * @param index Removing index.
     * @param child component that is being removed
     */
    protected void childRemoved(int index, Component child) {
        // Cleared first so the child's visibility falls back to its own setting and its culled
        // flag to false.
        child.mParent = null;
        child.updateVisibility();
        child.updateCulling();
        child.onRemovedFrom(this);
        componentRemoved(child, this);
    }

    /**
     * This method clears all components in this object.
     * After a call to this method there is no components exist.
     */
    public void clear() {
        if (mChildren != null) {
            // Removing from the end keeps the remaining indices valid and makes each remove O(1).
            // The index passed to childRemoved is the child's position at the time of removal.
            for (int i = mChildren.size() - 1; i >= 0; --i) {
                childRemoved(i, mChildren.remove(i));
            }
            // A null list is the empty state; getChild and removeChildAt throw on it through
            // assertHasChildren.
            mChildren = null;
        }
    }

    /**
     * This method clears all descendant components recursively in this object.
     * After a call to this method there is no components exist.
     */
    public void clearAllDescendants() {
        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; --i) {
                Component child = mChildren.remove(i);
                // The child is detached before its own subtree is cleared, so removals of
                // grandchildren are reported only up to the child, not to this component.
                childRemoved(i, child);
                child.clearAllDescendants();
            }
            mChildren = null;
        }
    }

    /**
     * Notifies that the supplied child was just added as a descendant in this component.
     *
     * @param descendant component in the hierarchy of this component
     * @param child active child component that the descendant is attached to

     */
    protected void componentAdded(Component descendant, Component child) {
        // The second argument stays the component the descendant was attached to while the call
        // travels up to the root.
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentAdded(descendant, child);
        }
        if (mParent != null) {
            mParent.componentAdded(descendant, child);
        }
    }

    /**
     * Notifies that a descendant (i.e. a component in the hierarchy of this component) was just
     * removed.
     *
     * @param descendant component in the hierarchy of this component
     * @param child active child component that the descendant is attached to

     */
    protected void componentRemoved(Component descendant, Component child) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentRemoved(descendant, child);
        }
        if (mParent != null) {
            mParent.componentRemoved(descendant, child);
        }
    }

    /**
     * Renders the component and its children offscreen into a new bitmap.
     *
     * @return Bitmap with drawing of the component and its children
     */
    public Bitmap createBitmap() {
        return createBitmap(null, 0);
    }

    /**
     * Renders the component and its children offscreen.
     * If a target bitmap is supplied it is cleared and the rendering of the component is stored
     * there.
     *
     * @param targetBitmap the target bitmap to use, or null to create a new one.
     * @param padding margin between the component bounds and the target bitmap.
     *
     * @return Bitmap with drawing of the component and its children. If a targetBitmap was supplied,
     *         that is returned, otherwise a new bitmap is created (or null if the component has no size).
     */
    public Bitmap createBitmap(Bitmap targetBitmap, int padding) {
        // Example: width 10.2 with scaling 2 gives ceil(20.4) = 21, plus padding 3 on both sides,
        // 27. abs() keeps negative scaling from producing a negative size.
        int width = (int) Math.abs(Math.ceil(getTransformedWidth())) + padding * 2;
        int height = (int) Math.abs(Math.ceil(getTransformedHeight())) + padding * 2;
        if (targetBitmap != null) {
            // A supplied bitmap is cleared even if nothing is drawn, and it is returned as is; it
            // is not resized to fit.
            targetBitmap.eraseColor(0);
        }
        Bitmap bitmap = targetBitmap;
        if (width > 0 && height > 0) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // Pivot (0, 0) places the top-left corner at (padding, padding). Rotations are not
            // accounted for in the size.
            drawAt(canvas, padding, padding, 0, 0);
        }
        return bitmap;
    }

    /**
     * Determines whether the component is to be culled or not.
     *
     * @param canvas Canvas to draw-on.
     * @param left Left position of component.
     * @param top Top position of component.
     * @param right Right position of component.
     * @param bottom Bottom position of component.
     * @param cullRect Rectangle to cull if component is outside.
     *
     * @return true if the component is to be culled, false otherwise.
     */
    protected boolean cull(Canvas canvas, float left, float top, float right, float bottom, RectF cullRect) {
        boolean cull = false;
        if (cullRect != null) {
            // Strict comparisons: a rectangle that only touches an edge of the culling area is not
            // culled. A null area never culls, but still clears an earlier culled state.
            if (left > cullRect.right ||
                    top > cullRect.bottom ||
                    right < cullRect.left ||
                    bottom < cullRect.top) {
                cull = true;
            }
        }
        // Listeners and descendants are notified only when the state changes.
        if (cull != mCulled) {
            cullingChanged(cull);
            dispatchCullingChanged(cull);
        }
        return cull;
    }

    /**
     * Updates the culling, and notifies all listeners (if enabled). Invoked internally.
     * @param culled new culling value
     */
    protected void cullingChanged(boolean culled) {
        mCulled = culled;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyCullingChanged(this, culled);
        }
    }

    /**
     * Notifies all descendants about the culling state. Invoked internally.
     * @param culled new culling value
     */
    protected void dispatchCullingChanged(boolean culled) {
        int c = (mChildren != null) ? mChildren.size() : 0;
        for (int i = 0; i < c; i++) {
            Component child = mChildren.get(i);
            // Culling marks every descendant. Un-culling clears only descendants with culling
            // disabled; those with culling enabled keep their flag until their own draw re-runs
            // cull(). The recursion continues past either kind.
            if (culled || !child.mCullingEnabled) {
                child.cullingChanged(culled);
            }
            child.dispatchCullingChanged(culled);
        }
    }

    /**
     * Draw the component and all its children on the provided canvas.
     * draw-method will override visibility of the component.
     *
     * @param canvas drawing methods will be performed on this canvas
     */
    public final void draw(Canvas canvas) {
        // Drawing a component directly ignores its visibility. It is made visible for this call,
        // and the previous state is put back afterwards. mVisible is forced as well, because
        // setVisible recomputes it from the parent, which may itself be invisible.
        boolean oldVisible = mVisible;
        boolean oldSetToVisible = mSetToVisible;

        if (!mVisible) {
            // If set to invisible, set to visible temporary.
            setVisible(true);

            // Force the component to be visible while drawing.
            mVisible = true;
        }

        DrawingState s;
        if (mScene != null) {
            // The scene supplies the shared state, so the chain of states is reused between
            // frames. Without a scene a fresh state is allocated on every call.
            s = mScene.getDrawingState();
        } else {
            s = new DrawingState();
        }

        // A null state from the scene means nothing is drawn.
        if (s != null) {
            draw(canvas, 0, 0, s);
        }

        // Restored through setVisible so listeners and children see the original setting again;
        // mVisible is then forced back to false.
        if (!oldVisible) {
            setVisible(oldSetToVisible);

            // Restore the invisible state.
            mVisible = false;
        }
    }

    /**
     * Draws the component and all its children on the provided canvas.
     * If culling is enabled for this component and it is outside of
     * the culling area, neither it nor its children will be drawn.
     *
     * @param canvas the canvas to draw upon
     * @param absX absolute x-position
     * @param absY absolute y-position
     * @param drawingState drawing state relative to the component.
     */
    public void draw(Canvas canvas, float absX, float absY, DrawingState drawingState) {
        if (!mSetToVisible) {
            return;
        }

        // worldX and worldY are where this component's position point lands in the coordinates of
        // the root being drawn. drawChildren passes them on as the children's absX and absY.
        float worldX = absX + mX;
        float worldY = absY + mY;

        // The actual position of the component is from top left, but the supplied pivot point makes
        // the point in the current component specified by the pivot field to be the origin. Hence
        // the corner positions are rescaled to be relative to the pivot point.
        float offsetX = -mPivotX * (mWidth + mPadding.left + mPadding.right) + mPadding.left;
        // Example for x: width 100 with padding 10 on each side and pivot 0.5 gives -0.5 * 120 +
        // 10 = -50, so the content (padding excluded) starts 50 px left of the position point.
        float offsetY = -mPivotY * (mHeight + mPadding.top + mPadding.bottom) + mPadding.top;

        // Truncated toward zero to an int. This also replaces the Integer.MIN_VALUE sentinel, so
        // hasBeenDrawn() turns true even if the component is culled below.
        mDrawnLeft = (int) (worldX + offsetX);
        mDrawnTop = (int) (worldY + offsetY);

        DrawingState fullState = drawingState;

        if (mAffectsDrawingState) {
            // An automatic culling area follows this component's drawn rectangle (padding
            // excluded) on every draw, in the same coordinates descendants use for their drawn
            // positions. It has to be refreshed before the children are drawn against it.
            if (!mUserSetCullingArea && mCullingArea != null) {
                mCullingArea.set(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight);
            }

            // Create the frame there this component shall be drawn.
            fullState = drawingState.createFrom(this);
        }


        // Determine if we are outside of the culling area. If we are, discard this component,
        // as well as its children.
        if (mCullingEnabled || mCulled) {
            // Precise culling needs the matrix that drawSelf captures, and that capture happens
            // later in this method, so the test uses the matrix from the previous draw. A culled
            // component re-runs the test even with culling disabled, so that its culled flag is
            // evaluated again.
            if (mTransformMatrix == null || !mPreciseCulling) {
                // Just do a fast culling based on the component bounds.
                if (cull(canvas, mDrawnLeft, mDrawnTop,
                        mDrawnLeft + mWidth, mDrawnTop + mHeight, drawingState.mCullingArea)) {
                    // Returning here skips this component and its whole subtree; descendants keep
                    // the drawn positions of their last draw.
                    return;
                }
            } else {
                // Do a precise culling based on the bounding rectangle on screen.
                RectF rect = fullState.mTemps.mRect;
                ComponentTransform.calculateComponentBoundingRectOnScreen(this, rect);
                if (cull(canvas, rect.left, rect.top, rect.right, rect.bottom, drawingState.mCullingArea)) {
                    return;
                }
            }
        }

        // A camera is in effect when this component or an ancestor has projection 3. Everything
        // below is then drawn through that one camera.
        if (fullState.mCamera3d != null) {
            // 3D drawing
            Camera camera = fullState.mCamera3d;
            Matrix matrix = fullState.mTemps.mMatrix;

            // Save camera
            camera.save();

            // Every branch below pairs the camera save with exactly one camera.restore(). The
            // camera is shared with the rest of the subtree, so an unbalanced save would shift
            // everything drawn after this component.
            if (mPivotZ == 0f) {
                // Not using the z pivot point.

                // Move the camera with the axis
                camera.translate(mX, -mY, mZ);

                // Rotations are applied z, then y, then x; changing the order changes the result
                // for combined rotations. The y translation is negated because the Camera y axis
                // points up, opposite to the canvas.
                if (mRotated) {
                    // Rotate the camera around each axis

                    // z
                    if (mRotationZ != 0f) {
                        camera.rotateZ(mRotationZ);
                    }

                    // y
                    if (mRotationY != 0f) {
                        camera.rotateY(-mRotationY);
                    }

                    // x
                    if (mRotationX != 0f) {
                        camera.rotateX(mRotationX);
                    }
                }
            } else {
                // Using the pivot:
                // Calculate the z position, based on the pivot point.
                float z = mZ - mPivotZ * 1.4f
                        * (float) (Math.cos(mRotationX * 0.017453292519943295)
                        * Math.sin(-(mRotationY + 90) * 0.017453292519943295));

                // Move the camera with the axis
                camera.translate(mX, -mY, z);

                // The z formula above converts degrees to radians with pi / 180. With no rotation
                // it gives cos 0 * sin(-90 degrees) = -1, so the camera first moves to mZ + 1.4 *
                // mPivotZ, and after rotating it moves a further mPivotZ along its rotated z axis.
                if (mRotated) {
                    // Rotate the camera around each axis

                    // z
                    if (mRotationZ != 0f) {
                        camera.rotateZ(mRotationZ);
                    }

                    // y
                    if (mRotationY != 0f) {
                        camera.rotateY(-mRotationY);
                    }

                    // x
                    if (mRotationX != 0f) {
                        camera.rotateX(mRotationX);
                    }
                }

                // Move the camera with the rotated angle
                camera.translate(0, 0, mPivotZ);
            }

            // Get the camera's matrix
            camera.getMatrix(matrix);

            // Apply scaling and the pivot offset
            if (mScaled) {
                // preScale and preTranslate act before the camera matrix. A local point is first
                // shifted by the pivot offset, then scaled, then projected, so scaling is about
                // the pivot point.
                matrix.preScale(mScalingX, mScalingY);
            }
            matrix.preTranslate(offsetX, offsetY);

            // Save canvas before transformation
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            // Draw the area using the new matrix for transformation
            canvas.concat(matrix);

            // Draw component background etc
            drawSelf(canvas, fullState);

            // Handling of children in 3D
            if (mProjection == 2) {
                // Restore the camera so that the children will be drawn regularly

                camera.restore();

                // Projection 2: the camera was restored above, so children are drawn flat on top
                // of the transformed canvas, relative to this component's position.
                if (mChildren != null) {
                    if (mClippingEnabled) {
                        // Setup clipping
                        setupClipping(canvas);
                    }

                    // Position the canvas at the component's upper left corner, for the children.
                    canvas.translate(-offsetX, -offsetY);

                    // We don't want to draw the children in the camera space, so we reset the
                    // camera instance here (and restore it after the drawing is completed).
                    fullState.mCamera3d = null;

                    // Children see no camera here, so a child with its own camera (projection 3)
                    // may start a new one. The field is put back right after, because this state
                    // object is reused by later siblings.
                    drawChildren(canvas, worldX, worldY, fullState);

                    fullState.mCamera3d = camera;

                    if (mClippingEnabled) {
                        canvas.restore();
                    }
                }

                // Restore canvas (for further drawing)
                canvas.restore();
            } else {
                // Other projections: the canvas is restored before the children, so they get only
                // the camera transform and not this component's scaling or pivot offset. That is
                // why scaling and clipping only produce warnings here.
                if (mClippingEnabled) {
                    FlixUsageWarnings.ComponentWarnings.clippingNotSupportedIn3d(this);
                }

                // Restore canvas (for drawing the 3d object)
                canvas.restore();

                // Draw the children still in the camera space
                if (mChildren != null) {
                    if (mScaled) {
                        FlixUsageWarnings.ComponentWarnings.scalingChildrenNotSupportedIn3d(this);
                    }
                    drawChildren(canvas, worldX, worldY, fullState);
                }

                // Restore the camera (after drawing the children)
                camera.restore();
            }
        } else if (!mScaled && mRotationZ == 0) {
            // mZ and the x and y rotations only take effect through a camera; without one they are
            // ignored.
            if (mZ != 0 || mRotationX != 0 || mRotationY != 0) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }
            // Drawing without scaling or rotation
            if (mPaint == null && !mKeepTransformMatrix) {
                // Nothing to draw for this component itself, only its children

                if (mChildren != null) {
                    // Nothing of this component itself is drawn in this branch.
                    // mKeepTransformMatrix forces the other branch so drawSelf can capture the
                    // matrix. A component with clipping always has a paint, since
                    // setClippingEnabled(true) calls prepareForDrawing(), so its clip is never
                    // skipped here.
                    if (mX == 0 && mY == 0) {
                        // No translation needed

                        drawChildren(canvas, worldX, worldY, fullState);
                    } else {
                        // Translate to child position
                        canvas.translate(mX, mY);

                        drawChildren(canvas, worldX, worldY, fullState);

                        // Translate back
                        canvas.translate(-mX, -mY);
                    }
                }
            } else {
                // Draw the component and then move to the child components
                // with proper position and transformation
                canvas.translate(mX + offsetX, mY + offsetY);

                // The clip is set after the translate, so the rectangle (0, 0, mWidth, mHeight) is
                // in this component's local coordinates.
                if (mClippingEnabled) {
                    setupClipping(canvas);
                }

                drawSelf(canvas, fullState);

                // Move to child components

                if (mChildren != null) {
                    // Position the canvas at the component's upper left corner, for the children.
                    canvas.translate(-offsetX, -offsetY);

                    drawChildren(canvas, worldX, worldY, fullState);

                    // Translate back
                    canvas.translate(-mX, -mY);
                } else {
                    // The translations in both branches sum to zero, (mX + offsetX) - offsetX -
                    // mX, so the canvas is left as it was found for the next sibling.
                    canvas.translate(-offsetX - mX, -offsetY - mY);
                }

                if (mClippingEnabled) {
                    canvas.restore();
                }
            }
        } else {

            if (mZ != 0 || mRotationX != 0 || mRotationY != 0) {
                FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
            }
            // Reuse a matrix already defined in the cache.
            Matrix matrix = fullState.mTemps.mMatrix;

            // Set position of component
            matrix.setTranslate(offsetX, offsetY);

            // Apply scaling and rotation
            if (mScaled) {
                // Order: pivot offset, scale, rotate about the pivot, then move to the position.
                // E.g. offset (-50, -50), scaling 2 and position (100, 100) put the content's
                // top-left corner at (0, 0).
                matrix.postScale(mScalingX, mScalingY);
            }
            if (mRotated) {
                // Negated so that a positive mRotationZ turns counterclockwise on screen, because
                // Matrix rotates clockwise for positive degrees in y-down coordinates.
                matrix.postRotate(-mRotationZ);
            }

            matrix.postTranslate(mX, mY);

            // Save canvas before transformation
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            // Draw the area using the new matrix for transformation
            canvas.concat(matrix);

            if (mClippingEnabled) {
                setupClipping(canvas);
            }

            drawSelf(canvas, fullState);

            // Handle children
            if (mChildren != null) {
                // Position the canvas at the component's upper left corner, for the children.
                canvas.translate(-offsetX, -offsetY);

                // Children inherit scale and rotation because they are drawn inside the
                // concatenated matrix, with the origin moved back to this component's position
                // point.
                drawChildren(canvas, worldX, worldY, fullState);
            }

            if (mClippingEnabled) {
                canvas.restore();
            }
            // Pairs with the matrix save taken before concat.
            canvas.restore();
        }
    }

    /**
     * Draw this component and its descendants, as if this component was positioned at the supplied
     * position.
     *
     * @param canvas canvas
     * @param x new x-position
     * @param y new y-position
     */
    public final void drawAt(Canvas canvas, float x, float y) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y);

        // Only the position is swapped in. draw(canvas) also forces visibility for the duration of
        // the call.
        float previousX = mX;
        float previousY = mY;
        mX = x;
        mY = y;
        draw(canvas);

        // Reset to proper position
        mX = previousX;
        mY = previousY;
    }

    /**
     * Render the component and its children with its pivot point at the supplied location.
     *
     * @param canvas canvas
     * @param nx desired x-location
     * @param ny desired y-location
     * @param pivotX local x-position
     * @param pivotY local y-position
     */
    public final void drawAt(Canvas canvas, float nx, float ny, float pivotX, float pivotY) {
        // Example: pivot 0.5, transformed width 200, nx 10 and pivotX 0 give x = 10 + 100 = 110,
        // so the left edge is drawn at 10.
        float x = nx - (pivotX - mPivotX) * getTransformedWidth();
        float y = ny - (pivotY - mPivotY) * getTransformedHeight();
        drawAt(canvas, x, y);
    }

    /**
     * Draws the children, sorted by order if sorting is enabled.
     *
     * @param canvas the canvas object under which the children should be drawn.
     * @param absX What mX + the translated x position of the parent are set to.
     * @param absY What mY + the translated y position of the parent are set to.
     * @param drawingState drawing state
     */
    protected void drawChildren(Canvas canvas, float absX, float absY, DrawingState drawingState) {
        // Callers only invoke this when mChildren is non-null.
        if (mChildSortingEnabled) {
            sortChildren();
            int size = mChildren.size();
            Component[] children = mSorted;
            for (int i = 0; i < size; i++) {
                // The sorted array is a reused scratch copy. It is nulled after drawing so it
                // holds no references to children between frames.
                children[i].draw(canvas, absX, absY, drawingState);
            }
            // Clear the remembered array.
            Arrays.fill(mSorted, null);
        } else {
            ArrayList<Component> children = mChildren;
            int size = children.size();
            for (int i = 0; i < size; i++) {
                children.get(i).draw(canvas, absX, absY, drawingState);
            }
        }
    }

    /**
     * Here the component draws itself. There are several mechanisms that makes
     * the component not be drawn. This is governed by other methods of the
     * component, and thus drawSelf does not need to handle those.
     *
     * @param canvas drawing area, in the current transformation matrix coordinate system
     * @param drawingState drawing state
     */
    protected void drawSelf(Canvas canvas, DrawingState drawingState) {
        // The matrix is captured before anything is drawn, while the canvas is at this component's
        // content top-left, so it maps local (0, 0) to the screen.
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }

        // A paint with alpha 0, or no paint at all, skips the background and onDraw. Debug
        // rendering below still runs.
        if (!mTransparent) {
            // 0.9980392 is 254.5 / 255: descendant alphas that would round to 255 are treated as
            // fully opaque.
            if (drawingState.mDescendantAlpha < 0.9980392f) {
                // An ancestor has lowered the alpha of its descendants.
                float alpha = getAlpha();
                float calculatedAlpha = alpha * drawingState.mDescendantAlpha;
                if (calculatedAlpha > 0.0f) {
                    // The paint alpha is changed only for this draw and set back below, which also
                    // restores mTransparent. With change listeners registered, this notifies them
                    // twice per frame.
                    setAlpha(calculatedAlpha);
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != Color.TRANSPARENT) {
                        drawBackground(canvas);
                    }
                    onDraw(canvas);
                    // We modify the paint object - reset it again.
                    setAlpha(alpha);
                }
            } else {
                // No lowered descendant alpha from ancestors, draw directly.
                if (mBackgroundPaint != null) {
                    drawBackground(canvas);
                }
                onDraw(canvas);
            }
        }

        if (ComponentDebug.sDebugRenderAllBorders || (mDebug != null && mDebug.mRenderBorders)) {
            ComponentDebug.renderDebug(this, canvas);
        }

        if (mDebug != null && mDebug.mRenderCullingArea) {
            ComponentDebug.renderCullingArea(this, canvas);
        }
    }

    /**
     * Finds the {@link Component} with the supplied id in the immediate children or the
     * descendant of this parent.
     *
     * @param id the identifier of the {@link Component}
     * @param <T> type of found component
     * @return Component if found, null otherwise
     */
    public <T extends Component> T findById(int id) {
        // All direct children are checked before any deeper level, then each child's subtree in
        // list order; the first match wins. -1 always gives null.
        if (id != -1) {
            int size = mChildren != null ? mChildren.size() : 0;
            Component component;
            for (int i = 0; i < size; i++) {
                Component child = mChildren.get(i);
                if (id == child.mId) {
                    return (T) child;
                }
            }
            for (int i = 0; i < size; i++) {
                Component child = mChildren.get(i);
                component = child.findById(id);
                if (component != null) {
                    return (T) component;
                }
            }
        }
        return null;
    }

    /**
     * Finds the component with the supplied name in the immediate children or the
     * descendant of this parent.
     *
     * @param name the name of the {@link Component}
     * @param <T> type of found component
     * @return Component if found, null otherwise
     */
    public <T extends Component> T findByName(String name) {
        // Same search order as findById; a null name gives null.
        if (name != null) {
            int size = mChildren != null ? mChildren.size() : 0;
            Component component;
            for (int i = 0; i < size; i++) {
                Component child = mChildren.get(i);
                if (name.equals(child.mName)) {
                    return (T) child;
                }
            }
            for (int i = 0; i < size; i++) {
                Component child = mChildren.get(i);
                component = child.findByName(name);
                if (component != null) {
                    return (T) component;
                }
            }
        }
        return null;
    }

    /**
     * Getting this component's alpha value, between 0 (fully
     * transparent) and 1 (fully opaque).
     *
     * Requires that the component is prepared for drawing ({@link #prepareForDrawing()}),
     * otherwise 0 is returned.
     *
     * @return this component's alpha in range [0,1]
     */
    public float getAlpha() {
        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
        }
        // Example: paint alpha 128 gives about 0.502.
        return (mPaint != null) ? mPaint.getAlpha()*(1/255f) : 0.0f;
    }

    /**
     * Calculates the scaling of the camera perspective projection compared to when no perspective projection is used.
     * This is to provide information for the user to be able to manually correct for the experienced scaling
     * of the object compared to if no perspective is used.
     *
     * @param distance wanted distance from camera
     * @return the object's scaling from the camera perspective, where 1 means same size. Otherwise a scaling.
     */
    public float getCameraPerspectiveScaling(float distance) {
        float perspectiveScaling = 1f;
        if (mCamera3d != null) {
            Matrix matrix = new Matrix();
            // save and restore leave the camera unchanged; values[0] is the x scale of the
            // resulting matrix. A new matrix is allocated on every call.
            mCamera3d.save();
            mCamera3d.translate(0f, 0f, distance);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();

            float[] values = new float[9];
            matrix.getValues(values);
            perspectiveScaling = values[0];
        }
        return perspectiveScaling;
    }

    /**
     * Get child by index.
     * Get a child by the supplied index. If the index is outside of the
     * range of the children's list of the component a exception is thrown.
     * Calls {@link #assertHasChildren()} at first to avoid NullPointerException being thrown.
     *
     * @param index child to get
     *
     * @return Requested child component
     */
    public Component getChild(int index) {
        assertHasChildren();
        // An index out of range throws from the list itself.
        return mChildren.get(index);
    }

    /**
     * Returns the index of the supplied component in the list of children
     *
     * @param child the component that the index shall be found
     *
     * @return the index of the component or -1 if not present.
     */
    public int getChildIndex(Component child) {
        return (mChildren != null) ? mChildren.indexOf(child) : -1;
    }

    /**
     * Gets a list of this component's children sorted by order (z-index).
     *
     * @return Sorted list of this component's (direct) children, or null if it has no children.
     */
    public List<Component> getChildrenSorted() {
        List<Component> list;
        if (mChildren != null) {
            // Returns a new list in stable order by mOrder; the scratch array is cleared again
            // before returning.
            sortChildren();
            Component[] array = mSorted;
            int c = mChildren.size();
            list = new ArrayList<Component>(c);
            for (int i = 0; i < c; ++i) {
                list.add(array[i]);
            }
            // Clear the remembered array.
            Arrays.fill(mSorted, null);
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Get the descendant alpha, i.e. the alpha multiplier applied to the descendants
     * of this component.
     *
     * @return descendant alpha
     */
    public float getDescendantAlpha() {
        return mDescendantAlpha;
    }

    /**
     * Get the left position of where this component was last drawn, without any
     * transformations.
     *
     * @return the left drawn position, or the {@link Integer#MIN_VALUE} if the
     *         component has not yet been drawn.
     * @see Component#hasBeenDrawn()
     */
    public final int getDrawnLeft() {
        return mDrawnLeft;
    }

    /**
     * Get the top position of where this component was last drawn, without any
     * transformations.
     *
     * @return the top drawn position, or the {@link Integer#MIN_VALUE} if the
     *         component has not yet been drawn.
     * @see Component#hasBeenDrawn()
     */
    public final int getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Get height, the height of the component, taking into account its padding.
     * So the actual height of the component set using {@link #setSize} is extended by its padding.
     *
     * Note: This method returns the height without any transformations applied. For the height
     * that the component will be drawn with, use {@link #getTransformedHeight()}.
     *
     * @return height of component plus its padding.
     */
    public final float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * Get the height of the component, where the supplied type states if the height shall include
     * the component's padding or components margin or not.
     *
     * <code>type = 1</code> = The height is simply the components own height. <br/>
     * <code>type = 2</code> = The height minus the components inner margin. <br/>
     * Otherwise = Include padding (same as {@link #getHeight()}). <br/>
     *
     * @param type format of height
     *
     * @return the height based on the requested format.
     */
    public float getHeight(int type) {
        // Example: mHeight 100, padding 5 top and bottom, inner margin 10 top and bottom: type 1
        // gives 100, type 2 gives 80, anything else gives 110.
        return (type == 1) ? mHeight
                : ((type == 2)  ? mHeight - getInnerMargin().top - getInnerMargin().bottom
                : getHeight());


    }

    /**
     * Get id.
     * @return id
     */
    public final int getId() {
        return mId;
    }

    /**
     * Gets the inner margin of this component.
     *
     * @return the mInnerMargin
     */
    public final RectF getInnerMargin() {
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    /**
     * Retrieves the current component's listeners.
     * This method creates new instance of class {@link ComponentListeners}
     * if current instance (i.e. object reference) is null.
     *
     * @return {@link ComponentListeners} attached to this component.
     * @see ComponentListeners
     */
    public ComponentListeners getListeners() {
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Get the component's name.
     * @return component name
     */
    public final String getName() {
        return mName;
    }

    /**
     * Get the number of children to this component.
     * @return nbr of children
     */
    public int getNbrChildren() {
        return (mChildren != null) ? mChildren.size() : 0;
    }

    /**
     * Get the padding of the component.
     * @return the padding
     */
    public final RectF getPadding() {
        return mPadding;
    }

    /**
     * Get the components paint object.
     * @return component paint
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Gets the element's parent, null if the element is the root of the layout hierarchy.
     * @return parent component
     */
    public final Component getParent() {
        return mParent;
    }



    /**
     * Get the x-coordinate of the pivot point.
     *
     * @return X-coordinate of pivot center.
     */
    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Get the y-coordinate of the pivot point.
     *
     * @return Y-coordinate of pivot center.
     */
    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Look up the position in the x-axis that corresponds to the value of the specified fraction.
     *
     * @param xFraction Horizontal in terms of fraction input.
     * @return x-coordinate of fraction in terms of pixels, relative the pivot point.
     */
    public float getPointX(float xFraction) {
        // Example: padded width 100 and pivot 0.5 give -50 for fraction 0 and 50 for fraction 1.
        return (xFraction - mPivotX) * getWidth();
    }

    /**
     * Lookup the position of the x-axis that corresponds to the specified fraction, considering the
     * type of fractionate that is used. E.g. component's padding or margin.
     *
     * @param fractionate value
     * @param type format of fractionate. <code>type = 1</code>
     *            = Using the component's own width. <code>type = 2</code>  = Using the component's
     *            inner margin. Otherwise using padding.
     *
     * @return x-position of the valid type.
     */
    public float getPointX(float fractionate, int type) {
        // Example: mWidth 100, padding 10 each side, pivot 0.5: offset is -60, so type 1 gives -50
        // for fraction 0 and 50 for fraction 1, while the default type gives -60 and 60.
        float offset = -mPivotX * getWidth();
        return (type == 2)
                ? mPadding.left + offset + getInnerMargin().left + getWidth(2) * fractionate
                : (type == 1)
                        ? mPadding.left + offset + mWidth * fractionate
                        : getPointX(fractionate);
    }

    /**
     * Look up the position in the y-axis that corresponds to the specified fraction.
     *
     * @param yFraction vertical in terms of fraction input.
     * @return y-coordinate of fraction in terms of pixels, relative the pivot point.
     */
    public float getPointY(float yFraction) {
        return (yFraction - mPivotY) * getHeight();
    }

    /**
     * Lookup the position of the y-axis that corresponds to the specified fraction, considering the
     * type of fractionate that is used. E.g. component's padding or margin.
     *
     * @param fractionate value
     * @param type format of fractionate. <code>type = 1</code>
     *            = Using the component's own height. <code>type = 2</code>  = Using the component's
     *            inner margin. Otherwise using padding.
     *
     * @return y-position of the valid type.
     */
    public float getPointY(float fractionate, int type) {
        float offset = -mPivotY * getHeight();
        return (type == 2) ? mPadding.top + offset + getInnerMargin().top + getHeight(2) * fractionate
                : (type == 1)
                        ? mPadding.top + offset + mHeight * fractionate
                        : getPointY(fractionate);
    }

    /**
     * Gets a stored property. Weakly referenced values are dereferenced.
     *
     * @param key key
     * @param <T> type
     * @return stored property value
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Object key) {
        return (T) ((mProperties != null) ? getRefValue(mProperties.get(key)) : null);
    }

    /**
     * Gets a stored property, or the default value if there is no property with the key.
     *
     * @param key key
     * @param defaultValue default value
     * @param <T> type
     * @return stored property value
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Object key, T defaultValue) {
        // A key stored with a null value, or a cleared weak reference, returns null rather than
        // the default.
        return (T) ((mProperties != null && mProperties.containsKey(key))
                ? getProperty(key) : defaultValue);
    }

    /**
     * Get the x-rotation, in degrees.
     * @return rotation in the X axis
     */
    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Get the y-rotation, in degrees.
     * @return rotation in the Y axis
     */
    public final float getRotationY() {
        return mRotationY;
    }

    /**
     * Get the z-rotation, in degrees.
     * @return rotation in the Z axis
     */
    public final float getRotationZ() {
        return mRotationZ;
    }

    /**
     * @return the scaling x-factor, same as {@link #getScalingX()}.
     */
    public final float getScaling() {
        return getScalingX();
    }

    /**
     * @return the scaling x-factor.
     */
    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * @return the scaling y-factor.
     */
    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Get the Scene that this component is part of. Note that the
     * scene must be provided if the component does not have a
     * parent.
     *
     * @return Scene that this element resides in, or is a child of.
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * The transform matrix of the component from the last draw, kept if enabled through
     * {@link #setKeepUpdatedTransformMatrix(boolean)}. Can be used to find the
     * location of the component on the screen when it has been relocated by scaling and/or rotations.
     *
     * @return the transformation matrix of the component, or null if not kept.
     */
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * @return height of the component, with any scaling tranformations taken into account.
     * @see #getTransformedWidth()
     */
    public final float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /**
     * @return width of the component, with any scaling tranformations taken into account.
     * @see #getTransformedHeight()
     */
    public final float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    /**
     * @return width of the component and its padding.
     *         So the actual width of the component set using {@link #setSize} is extended by its padding.
     *
     * Note: This method returns the width without any transformations applied. For the width
     * that the component will be drawn with, use {@link #getTransformedWidth()}.
     */
    public final float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * Get the width of the component, where the supplied type states if the width shall include
     * the component's padding or components margin or not.
     *
     * <code>type = 1</code> = The width is simply the components own width. <br/>
     * <code>type = 2</code> = The width minus the components inner margin. <br/>
     * Otherwise = Include padding (same as {@link #getWidth()}). <br/>
     *
     * @param type format of the width
     *
     * @return the width based on the requested format.
     */
    public float getWidth(int type) {
        return (type == 1) ? mWidth
                : ((type == 2)  ? mWidth - getInnerMargin().left - getInnerMargin().right
                : getWidth());
    }

    /**
     * Gets the x-position of this component in the world.
     * This is based on the relations of the hierarchy and the components own positions.
     * Since the position includes the parents positions this does not include the drawn position.
     *
     * @return component worldX position
     * @see #getWorldX(Component)
     */
    public float getWorldX() {
        return getWorldX(null);
    }

    /**
     * Gets the x-position of this component in the world.
     * This is based on the relations of the supplied component and this components positions.
     * Since the position includes the parents positions up to the supplied root component this does
     * not include the drawn position.
     *
     * @param root component
     * @return component worldX position
     * @see #getWorldX()
     */
    public float getWorldX(Component root) {
        // Sums positions from this component up to, but not including, root; pivot, scaling and
        // rotation are ignored. E.g. x 5 under a parent at 10, whose parent is root, gives 15.
        // root must be a proper ancestor or null, so passing this component itself throws.
        float wx = mX;
        Component child = this;
        while (child.mParent != root) {
            Component parent = child.mParent;
            if (parent == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this component." + print());
            }
            wx += parent.mX;
            child = parent;
        }
        return wx;
    }

    /**
     * Gets the y-position of this component in the world.
     * This is based on the relations of the hierarchy and the components own positions.
     * Since the position includes the parents positions this does not include the drawn position.
     *
     * @return component worldY position
     * @see #getWorldY(Component)
     */
    public float getWorldY() {
        return getWorldY(null);
    }

    /**
     * Gets the y-position of this component in the world.
     * This is based on the relations of the supplied component and this components positions.
     * Since the position includes the parents positions up to the supplied root component this does
     * not include the drawn position.
     *
     * @param root component
     * @return component worldY position
     * @see #getWorldY()
     */
    public float getWorldY(Component root) {
        // Same walk as getWorldX(Component), summing y.
        float wy = mY;
        Component child = this;
        while (child.mParent != root) {
            Component parent = child.mParent;
            if (parent == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this component." + print());
            }
            wy += parent.mY;
            child = parent;
        }
        return wy;
    }

    /**
     * Gets the z-position of this component in the world.
     * This is based on the relations of the hierarchy and the components own positions.
     * Since the position includes the parents positions this does not include the drawn position.
     *
     * @return component worldZ position
     * @see #getWorldZ(Component)
     */
    public float getWorldZ() {
        return getWorldZ(null);
    }

    /**
     * Gets the z-position of this component in the world.
     * This is based on the relations of the supplied component and this components positions.
     * Since the position includes the parents positions up to the supplied root component this does
     * not include the drawn position.
     *
     * @param root component
     * @return component worldZ position
     * @see #getWorldZ()
     */
    public float getWorldZ(Component root) {
        // Same walk as getWorldX(Component), summing z.
        float wz = mZ;
        Component child = this;
        while (child.mParent != root) {
            Component parent = child.mParent;
            if (parent == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this component." + print());
            }
            wz += parent.mZ;
            child = parent;
        }
        return wz;
    }

    /**
     * Gets the x-position of this component.
     * This is relative to its parents and does not include the drawn position.
     *
     * @return component x position
     */
    public float getX() {
        return mX;
    }

    /**
     * Gets the y-position of this component.
     * This is relative to its parents and does not include the drawn position.
     *
     * @return component y position
     */
    public float getY() {
        return mY;
    }

    /**
     * Gets the z-position of this component.
     * This is relative to its parents and does not include the drawn position.
     *
     * @return component z position
     */
    public float getZ() {
        return mZ;
    }

    /**
     * If <code>true</code>, then this component has been drawn.
     * If <code>false</code>, then this component has never been drawn.
     * @return <code>true</code> if it is.
     */
    public boolean hasBeenDrawn() {
        // draw replaces the constructor's sentinel with a real position.
        return mDrawnLeft != Integer.MIN_VALUE;
    }

    /* ************************************* */
    /* Children Handling */
    /* ************************************* */

    /**
     * Determine whether one child component is to be handled here,
     * as a direct child of this component.
     *
     * @param child Child component to test presence of.
     *
     * @return True is supplied child is a direct child, false otherwise.
     */
    public boolean hasChild(Component child) {
        // Checked through the parent link only, so it is O(1); a null child throws.
        return child.mParent == this;
    }

    /**
     * Checks whether this component has any children components.
     *
     * @return True if there are children components, false otherwise.
     */
    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Checks if there is a property with the specified key.
     * @param key Key to check for.
     * @return <code>true</code> if there is a property with this key.
     */
    public boolean hasProperty(Object key) {
        return mProperties != null && mProperties.containsKey(key);
    }

    /**
     * Whether or not this component is "culled", that is not drawn
     * because it or an ancestor is out of the bounds defined by the
     * culling area of its ancestor.
     *
     * @return True if this component is culled, false otherwise.
     */
    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Useful in some cases where it is relevant to know what ancestors
     * a component has.
     *
     * @param ancestor Possible ancestor to the current component.
     *
     * @return Whether or not the supplied ancestor is an ancestor to
     * this component.
     */
    public boolean isDescendantOf(Component ancestor) {
        // Starts at the parent, so a component is not its own descendant; a null ancestor gives
        // false.
        Component compo = mParent;
        while (compo != null) {
            if (compo == ancestor) {
                return true;
            }
            compo = compo.mParent;
        }
        return false;
    }

    /**
     * Returns if this component is prepared for drawing, i.e. if it has
     * an instance of {@link android.graphics.Paint}.
     *
     * @return true if it is prepared for drawing thru {@link #prepareForDrawing()}, false otherwise.
     */
    public boolean isPreparedForDrawing() {
        return mPaint != null;
    }

    /**
     * @return true if prevent layout mirroring, false otherwise
     */
    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }

    /**
     * Getter for mSetToVisible.
     * @return <code>true</code> if it is. But then this component might not be visible, if it's
     * parent is invisible.
     */
    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * Whether or not this component is actually visible,
     * taking into account the visibility of its parent and all other ancestors.
     *
     * @return True if this component is visible, false otherwise.
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * @return a {@link ComponentIterator} over the children
     */
    @Override
    public Iterator<Component> iterator() {
        // A cached iterator is shared and reset on every call, so two iterations over the same
        // component at once would interfere.
        if (mFastIterator != null) {
            // Reuse the cached iterator.
            mFastIterator.reset();
            return mFastIterator;
        } else {
            // No cached iterator, allocate a new one.
            return new ComponentIterator<Component>();
        }
    }

    /**
     * Returns the bounding box given by the top left corner (x0,y0) and bottom right corner (x1,y1),
     * based on the drawn position of the components.
     * Note that this might not be the actual area of the component. However this should be the area
     * a user would expect the component to cover ignoring rotations.
     *
     * @param includeComponent include the bounds of this component?
     * @param includeChildren include the bounds of children?
     * @param recursive when including children: get the drawn bounds of whole hierarchy of each child?
     *@return bounding box (current component + the required children)
     */
    public RectF measureBounds(
            boolean includeComponent, boolean includeChildren, boolean recursive) {
        // Passing -mX and -mY makes the result relative to this component's own position, e.g. x0
        // = getPointX(0) when this component is included.
        return measureBounds(includeComponent, includeChildren, recursive, null, -mX, -mY);
    }

    /**
     * Returns the bounding box given by the top left corner (x0,y0) and bottom right corner (x1,y1),
     * based on the drawn position of the children and/or the current component.
     * Relative point (x,y) relative the supplied relativeX and relativeY.
     *
     * @param includeComponent include the bounds of this component?
     * @param includeChildren include the bounds of children?
     * @param recursive when including children: get the drawn bounds of whole hierarchy of each child?
     * @param into bounding box that shall be altered.
     * @param relativeX give bounding box that is relative the supplied x position.
     * @param relativeY give bounding box that is relative the supplied y position.
     * @return bounding box (current component + the required children)
     */
    protected RectF measureBounds(boolean includeComponent,
            boolean includeChildren,
            boolean recursive,
            RectF into, float relativeX, float relativeY) {
        RectF output = (into != null) ? into : new RectF();

        float x0, y0, x1, y1;

        if (includeComponent) {
            x0 = relativeX + mX + getPointX(0f);
            y0 = relativeY + mY + getPointY(0f);
            x1 = relativeX + mX + getPointX(1.0f);
            y1 = relativeY + mY + getPointY(1.0f);
        } else {
            x0 = Float.POSITIVE_INFINITY;
            y0 = Float.POSITIVE_INFINITY;
            x1 = Float.NEGATIVE_INFINITY;
            y1 = Float.NEGATIVE_INFINITY;
        }

        if (includeChildren) {
            // Children are measured in this component's coordinates, so the offset grows by this
            // component's position.
            relativeX += mX;
            relativeY += mY;

            int c = (mChildren != null) ? mChildren.size() : 0;
            for (int i = 0; i < c; i++) {
                Component component = mChildren.get(i);

                // Children set to invisible are skipped together with their subtrees.
                if (!component.mSetToVisible) {
                    continue;
                }

                float left, right, top, bottom;

                if (recursive && component.mChildren != null && component.mChildren.size() != 0) {
                    // If the component has children, get the bounds of its whole hierarchy.
                    RectF childOutput = component.measureBounds(true, true, true, output, relativeX, relativeY);
                    left = childOutput.left;
                    top = childOutput.top;
                    right = childOutput.right;
                    bottom = childOutput.bottom;
                } else {
                    left = relativeX + component.mX + component.getPointX(0f);
                    top = relativeY + component.mY + component.getPointY(0f);
                    right = relativeX + component.mX + component.getPointX(1.0f);
                    bottom = relativeY + component.mY + component.getPointY(1.0f);
                }

                if (left < x0) {
                    x0 = left;
                }
                if (top < y0) {
                    y0 = top;
                }

                if (right > x1) {
                    x1 = right;
                }
                if (bottom > y1) {
                    y1 = bottom;
                }
            }
            if (x0 == Float.POSITIVE_INFINITY) {
                // No visible children were measured, set rect to empty so we don't return infinite values
                x0 = y0 = x1 = y1 = 0f;
            }
        }

        output.set(x0, y0, x1, y1);

        return output;
    }


    /**
     * Mirror the direct components' layout.
     */
    public void mirrorLayout() {
        mirrorLayout(2 * getPointX(0.5f));
    }

    /**
     * Reflects the children's x about axis / 2: this component's centre at the top, and the
     * child's own position, already reflected, for the layers below.
     */
    private void mirrorLayout(float axis) {
        // A component that prevents mirroring leaves its whole subtree unchanged, and children
        // that prevent it are skipped together with their subtrees.
        if (!isPreventingLayoutMirroring()) {
            mLayoutMirrored = true;
            int c = (mChildren != null) ? mChildren.size() : 0;
            for (int i = 0; i < c; i++) {
                Component child = mChildren.get(i);
                if (!child.isPreventingLayoutMirroring()) {
                    // With this component's pivot at 0.5, the axis is 0, so a child at x 20
                    // moves to -20. The child's pivot x is flipped, e.g. 0.2 to 0.8, its left and
                    // right padding swap, and then it mirrors its own children.
                    child.setPosition(axis - child.mX, child.mY);
                    child.setPivotPoint(1 - child.mPivotX, child.mPivotY);
                    RectF padding = child.mPadding;
                    child.setPadding(padding.right, padding.top, padding.left, padding.bottom);
                    child.mirrorLayout(0);
                }
            }
        }
    }


    /* ************************************* */
    /* Animation modifications */
    /* ************************************* */

    /**
     * Move component along the x and y axes.
     *
     * @param dx Horizontal delta movement (positive to the right, negative to the left).
     * @param dy Vertical delta movement (positive down, negative up).
     */
    public void move(float dx, float dy) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        mX += dx;
        mY += dy;
    }

    /**
     * Move the immediate children of this component along the x and y axes.
     *
     * @param dx Horizontal delta movement (positive to the right, negative to the left).
     * @param dy Vertical delta movement (positive down, negative up).
     */
    public void moveChildren(float dx, float dy) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        int c = (mChildren != null) ? mChildren.size() : 0;
        for (int i = 0; i < c; ++i) {
            Component child = mChildren.get(i);
            child.move(dx, dy);
        }
    }

    /**
     * Move the immediate children of this component along the z axes.
     *
     * @param dz depth delta movement.
     */
    public void moveChildrenZ(float dz) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        int c = (mChildren != null) ? mChildren.size() : 0;
        for (int i = 0; i < c; ++i) {
            Component child = mChildren.get(i);
            child.moveZ(dz);
        }
    }

    /**
     * Move component along the z axes.
     *
     * @param dz depth delta movement.
     */
    public void moveZ(float dz) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        mZ += dz;
    }

    /**
     * Called when the supplied parent has added this component.

     * @param parent active parent component.
     *
     * @see #onAddedToScene(Scene)
     * @see #onRemovedFrom(Component)
     * @see #onRemovedFromScene(Scene)
     */
    public void onAddedTo(Component parent) { }

    /**
     * Called when the supplied scene has added this component.
     *
     * @param scene active scene
     *
     * @see #onAddedTo(Component)
     * @see #onRemovedFrom(Component)
     * @see #onRemovedFromScene(Scene)
     */
    public void onAddedToScene(Scene scene) { }

    /**
     * Called when the component draws itself in {@link #drawSelf(Canvas, DrawingState)}.
     * Add all commands that are to be drawn on the canvas here.
     *
     * @param canvas drawing area, in the current transformation matrix coordinate system
     */
    public void onDraw(Canvas canvas) { }

    /**
     * Called when this component has been removed from the supplied parent.
     *
     * @param parent parent component.
     *
     * @see #onAddedTo(Component)
     * @see #onAddedToScene(Scene)
     * @see #onRemovedFromScene(Scene)
     */
    public void onRemovedFrom(Component parent) { }

    /**
     * Called when the supplied scene has removed this component.
     *
     * @param scene scene component has been removed from
     *
     * @see #onAddedTo(Component)
     * @see #onAddedToScene(Scene)
     * @see #onRemovedFrom(Component)
     */
    public void onRemovedFromScene(Scene scene) { }

    /* **************************** */
    /* Getter/Setter */
    /* **************************** */

    /**
     * Prepares the component for drawing. If this is not called, the paint object will be
     * null and any calls to method {@link #getAlpha()} will not work. Other parts will
     * work though.
     */
    public void prepareForDrawing() {
        // A paint is created only once; an existing one, including one given through setPaint, is
        // kept. A new Paint has alpha 255, so the component becomes non-transparent and onDraw
        // runs.
        if (mPaint == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setPaint(new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                setPaint(new Paint());
            }
        }
    }

    /**
     * Remove a specific child.
     *
     * @param child component to remove
     *
     * @return Index the child was removed from, or -1 if the supplied child was not present.
     */
    public int removeChild(Component child) {
        int removedIndex = -1;
        // A null or absent child gives -1 and sends no notifications.
        if (mChildren != null && child != null) {
            int i = mChildren.indexOf(child);
            if (i != -1) {
                mChildren.remove(i);
                childRemoved(i, child);
                removedIndex = i;
            }
        }
        return removedIndex;
    }

    /**
     * Removes a child at the supplied index.
     *
     * @param index position to find child at
     *
     * @return Reference to child component that is removed.
     */
    public Component removeChildAt(int index) {
        assertHasChildren();
        Component child = mChildren.remove(index);
        childRemoved(index, child);
        return child;
    }

    /**
     * Remove this component from its parent. Will only have an effect
     * if this component actually has a parent.
     *
     * @return if the component has a parent.
     */
    public boolean removeFromScene() {
        boolean hadParent = false;
        // This only detaches the component from its parent; mScene is left as it is.
        if (mParent != null) {
            mParent.removeChild(this);
            hadParent = true;
        }
        return hadParent;
    }

    /**
     * Used for removing the property.
     * @param key Key to remove.
     * @param <T> type
     * @return the removed property.
     */
    @SuppressWarnings("unchecked")
    public <T> T removeProperty(Object key) {
        T oldValue = null;
        if (mProperties != null && mProperties.containsKey(key)) {
            // Listeners receive the dereferenced value. They are notified only if the key existed,
            // even if it held a null value.
            oldValue = (T) getRefValue(mProperties.remove(key));
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyPropertyRemoved(this, key, oldValue);
            }
        }
        return oldValue;
    }


    /**
     * Replace the given child with the given other child, maintaining order.
     *
     * @param child component to replace
     * @param replacement component to use as replacement
     *
     * @return True if the child could be replaced, false otherwise.
     */
    public boolean replaceChild(Component child, Component replacement) {
        if (mChildren != null) {
            int i = mChildren.indexOf(child);
            if (i != -1) {
                replaceChildAt(i, replacement);
                return true;
            }
        }
        return false;
    }

    /**
     * Replace the given child with the given other child at the given index,
     * and return the old child.
     *
     * @param index where to replace
     * @param replacement component to use as replacement
     *
     * @return Old component.
     */
    public Component replaceChildAt(int index, Component replacement) {
        assertHasChildren();
        // set keeps the index. The old child is reported removed before the replacement is
        // reported added, both at the same index.
        Component child = mChildren.set(index, replacement);
        childRemoved(index, child);
        childAdded(index, replacement);
        return child;
    }

    /**
     * Set this component's alpha value.
     * Requires that the component is prepared for drawing.
     *
     * @param alpha new alpha value, which must be within [0, 1].
     */
    public void setAlpha(float alpha) {
        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
        }
        if (mPaint != null){
            // 0.0019607844 is 0.5 / 255 and 0.9980392 is 254.5 / 255, the bounds that round to 0
            // and 255; e.g. 0.5 gives round(127.5) = 128. Only alpha 0 marks the component
            // transparent, which stops drawSelf from calling onDraw.
            if (alpha < 0.0019607844f) {
                mPaint.setAlpha(0);
                mTransparent = true;
            } else if (alpha > 0.9980392f) {
                mPaint.setAlpha(255);
                mTransparent = false;
            } else {
                mPaint.setAlpha(Math.round(alpha * 255));
                mTransparent = false;
            }
            // Also notify listeners
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                // Listeners get the requested value, not the rounded one.
                mComponentListeners.notifyAlphaChanged(this, alpha);
            }
        }
    }

    /**
     * Set this component's background color.
     * @param color background color
     */
    public void setBackgroundColor(int color) {
        // Transparent keeps the existing paint and only clears its color.
        if (color == Color.TRANSPARENT) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(Color.TRANSPARENT);
            }
        } else {
            // A paint is needed because the background alpha is multiplied by getAlpha(), which is
            // 0 without one, and drawSelf skips a transparent component.
            prepareForDrawing();

            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);

            // A color whose alpha byte is 0 is stored, but it is never drawn.
            if (mBackgroundPaint.getAlpha() == 0) {
                FlixUsageWarnings.ComponentWarnings.backgroundColorAlphaZero(this, mBackgroundPaint.getColor());
            }
        }
    }

    /**
     * Set the appropriate Camera perspective of this component. This is
     * called automatically when the projection mode is 3D, but setting
     * this manually will override the previously set. Note that this method
     * has no effect if the SDK version is less than 12.
     *
     * @param perspective the perspective distance divisor; values below 1e-5 are clamped.
     */
    public void setCameraPerspective(float perspective) {
        // This only takes effect when the component has its own camera, i.e. projection 3.
        if (mCamera3d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            float scale;
            if (mScene != null && mScene.getContext() != null) {
                DisplayMetrics dm = mScene.getContext().getResources().getDisplayMetrics();
                // Example: density 2 at 320 dpi gives 1/160, so the camera sits at 6200 / 160 =
                // 38.75 for perspective 1. Larger perspective values move the camera closer.
                scale = dm.density / dm.densityDpi;
            } else {
                scale = 1.0f;
            }
            float cameraDistance = 6200;
            // Clamped so zero or negative values cannot divide by zero or give a negative
            // distance.
            float newPerspective = (perspective < 1e-5f ? 1e-5f : perspective);
            mCamera3d.setLocation(0, 0, (cameraDistance * scale) / newPerspective);
        }
    }

    /**
     * Setter for projection.
     * A value of 3 gives this component its own 3D camera. With a value of 2 the children
     * are drawn outside of the camera space.
     *
     * @param type projection type
     */
    public void setCameraProjection(int type) {
        if (type != mProjection) {
            mProjection = type;
            // Only 3 creates a camera, and mAffectsDrawingState passes it on to descendants. With
            // 2, this component uses an ancestor's camera, if there is one, and draws its children
            // outside it.
            if (type == 3) {
                // Enforce usage of camera by the component.
                mCamera3d = new Camera();
                setCameraPerspective(1f);
                mAffectsDrawingState = true;
            } else {
                // Leaving 3 drops the camera, but mAffectsDrawingState stays set.
                mCamera3d = null;
            }
        }
    }

    /**
     * If turned on, drawing of this component and its children is clipped
     * to the area of this component.
     *
     * @param enabled clipping enabled
     */
    public void setClippingEnabled(boolean enabled) {
        if (enabled) {
            // Preparing the paint keeps a clipping component out of the paint-less branch in draw,
            // which would skip the clip.
            prepareForDrawing();
        }
        mClippingEnabled = enabled;
    }

    /**
     * Set this component to cull all component's descendants to
     * not be drawn outside the boundaries given by the component's
     * size.
     *
     * @param enable culling area
     */
    public void setCullDescendants(boolean enable) {
        if (enable) {
            if (mCullingArea == null) {
                mCullingArea = new RectF();
            }
            // Unless setCullingArea was used, the area is filled in on each draw with this
            // component's drawn rectangle. Disabling it lets descendants fall back to an
            // ancestor's area.
            mAffectsDrawingState = true;
        } else {
            mCullingArea = null;
        }
    }

    /**
     * Specifies the area to do the culling from.
     *
     * @param left Area specified by a bounding box given when culling.
     * @param top Area specified by a bounding box given when culling.
     * @param right Area specified by a bounding box given when culling.
     * @param bottom Area specified by a bounding box given when culling.
     */
    public void setCullingArea(float left, float top, float right, float bottom) {
        // The coordinates are those of the drawn positions, not local ones. A user-set area is
        // never overwritten by draw.
        mUserSetCullingArea = true;
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    /**
     * Sets whether this component may be culled when outside of the culling area.
     *
     * @param enabled culling enabled
     */
    public void setCullingEnabled(boolean enabled) {
        // This only decides whether this component is tested; its descendants are still skipped
        // while it is culled.
        mCullingEnabled = enabled;
    }

    /**
     * What to multiply a running alpha with when drawing the
     * descendants of this component. The default value is 1.0f.
     *
     * @param alpha value
     */
    public void setDescendantAlpha(float alpha) {
        mDescendantAlpha = alpha;
        // Resetting to 1 leaves mAffectsDrawingState set, which only costs one createFrom per
        // draw.
        if (alpha != 1f) {
            mAffectsDrawingState = true;
        }
    }

    /**
     * Set if high quality is wanted. By default this value is false.
     *
     * @param quality true for high quality
     */
    public void setHighQuality(boolean quality) {
        mHighQuality = quality;
    }

    /**
     * Set identifier.
     * @param id identifier
     */
    public void setId(int id) {
        // -1 is the unset value that findById never matches.
        mId = id;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(this, id);
        }
    }

    /**
     * Set inner margin.
     *
     * @param all sides
     */
    public void setInnerMargin(float all) {
        setInnerMargin(all, all, all, all);
    }

    /**
     * Set inner margin as four values for each edge.
     *
     * @param left margin
     * @param top margin
     * @param right margin
     * @param bottom margin
     */
    public void setInnerMargin(float left, float top, float right, float bottom) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        getInnerMargin().set(left, top, right, bottom);
    }

    /**
     * Set inner margin.
     *
     * @param margin defining margins
     */
    public void setInnerMargin(RectF margin) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, margin.left, margin.top, margin.right, margin.bottom);
        getInnerMargin().set(margin);
    }

    /**
     * Setter for keeping a component's transform matrix after drawing it.
     * @param enable keeping of transform matrix
     */
    public void setKeepUpdatedTransformMatrix(boolean enable) {
        mKeepTransformMatrix = enable;
    }

    /**
     * Set the component's name.
     * @param name component name
     *
     * @see #getListeners()
     */
    public void setName(String name) {
        mName = name;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged(this, name);
        }
    }

    /**
     * Set the order of the component among its siblings.
     * <p></p>
     * <p>You can choose to have children ordered based on their order value by using the following:
     * <ul>
     *     <li>{@link #setSortingEnabled(boolean)} for sorting the children of this container.
     *     <li>{@link #getChildrenSorted()} for getting a list with the components sorted by order
     * </ul>
     *
     * @param order order index
     *
     * @see #setSortingEnabled(boolean)
     * @see #getChildrenSorted()
     * @see #getListeners()
     */
    public final void setOrder(float order) {
        // Takes effect on the next sorted draw or getChildrenSorted call; equal orders keep their
        // list order.
        mOrder = order;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet(this, order);
        }
    }

    /**
     * Set component padding.
     *
     * @param all joint size
     *
     * @see #setSize(float, float)
     */
    public void setPadding(float all) {
        setPadding(all, all, all, all);
    }

    /**
     * Set padding.
     *
     * @param left edge
     * @param top edge
     * @param right edge
     * @param bottom edge
     */
    public void setPadding(float left, float top, float right, float bottom) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        mPadding.set(left, top, right, bottom);
    }

    /**
     * Set padding object.
     * @param padding object
     */
    public void setPadding(RectF padding) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, padding.left, padding.top, padding.right, padding.bottom);
        mPadding.set(padding);
    }

    /**
     * Setter for paint object (which is responsible for alpha etc).
     * This method overrides any previously set paint.
     *
     * @param paint drawing instructions
     *
     * @see #prepareForDrawing()
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
        // The transparency flag is recomputed from the new paint's alpha, so a paint with alpha 0
        // stops onDraw.
        mTransparent = (mPaint.getAlpha() == 0);
    }

    /**
     * Set pivot point as fraction of width and height.
     * <p>Also see: {@link #setPosition(float, float, float, float)}
     *
     * @param x pivot point
     * @param y pivot point
     */
    public void setPivotPoint(float x, float y) {
        // Fractions of the padded size: 0 is the left or top padding edge, 1 the right or bottom,
        // 0.5 the centre. The values are not range-checked.
        mPivotX = x;
        mPivotY = y;
    }

    /**
     * Changes the position of the component.
     *
     * @param x In relation its parent component.
     * @param y In relation its parent component.
     *
     * @see #setPosition(float, float, float)
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Changes the position of the component.
     *
     * @param x In relation its parent component.
     * @param y In relation its parent component.
     * @param z In relation its parent component.
     *
     * @see #setPosition(float, float)
     */
    public void setPosition(float x, float y, float z) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y, z);
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Sets the position so that the point given by the normalized nx and ny
     * (in the range [0,1]) of the component is placed at the supplied x and y.
     *
     * @param x desired position on the x-axis
     * @param y desired position on the y-axis
     * @param nx normalized x-position in the range [0,1]
     * @param ny normalized y-position in the range [0,1]
     */
    public void setPosition(float x, float y, float nx, float ny) {
        // Example: width 100, pivot 0.5, x 10 and nx 0 give mX = 10 + 50 = 60, so the left edge
        // sits at 10. This uses the untransformed size, unlike drawAt with pivots, which uses the
        // scaled size.
        mX = x - (nx - mPivotX) * getWidth();
        mY = y - (ny - mPivotY) * getHeight();
    }

    /**
     * Add this property key with a null value.
     *
     * @param key Property to set.
     */
    public void setProperty(Object key) {
        // hasProperty() then returns true, and getProperty(key, default) returns null, not the
        // default.
        setProperty(key, null);
    }

    /**
     * Set a property on this component.
     *
     * @param key Key of the property to set.
     * @param value property to be paired with the key
     */
    public void setProperty(Object key, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<Object, Object>();
        }
        mProperties.put(key, value);
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet(this, key, value);
        }
    }

    /**
     * Set x-, y-, and z-rotation, in degrees.
     *
     * @param xrot degrees
     * @param yrot degrees
     * @param zrot degrees
     */
    public void setRotation(float xrot, float yrot, float zrot) {
        mRotationX = xrot;
        mRotationY = yrot;
        mRotationZ = zrot;
        // The flag lets draw skip the rotation calls; the 2D path also checks mRotationZ directly.
        mRotated = ((mRotationZ != 0) || (mRotationY != 0) || (mRotationX != 0));
    }

    /**
     * Set scaling factor applied for both x and y.
     * @param scale scaling factor for both directions.
     */
    public void setScaling(float scale) {
        setScaling(scale, scale);
    }



    /**
     * Set scaling factor to be applied during drawing. The value is a multiplicative factor
     * to the current draw size in pixels.
     *
     * @param sx value in x-direction. A value of 1.0 applies no scaling.
     * @param sy value in y-direction. A value of 1.0 applies no scaling.
     */
    public void setScaling(float sx, float sy) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, sx, sy);
        mScalingX = sx;
        mScalingY = sy;
        // Exact comparison with 1; any other value sends draw through the matrix path.
        mScaled = (sx != 1 || sy != 1);
    }

    /**
     * Calculate the scaling on the width and the height, to means that the
     * component will be forced to have the specified width and height, using
     * scaling if needed.
     * If the width or the height are 0, no scaling will be applied.
     *
     * @param width force the component drawing width to this width.
     * @param height force the component drawing height to this height.
     */
    public void setScalingToSize(float width, float height) {
        float realWidth = getWidth();
        float realHeight = getHeight();
        // Example: padded width 100 and target 50 give 0.5. A zero size is skipped to avoid
        // dividing by zero, while a target of 0 gives scaling 0.
        if (realWidth != 0 && realHeight != 0) {
            float sx = width / realWidth;
            float sy = height / realHeight;
            setScaling(sx, sy);
        }
    }

    /**
     * Set size of the component, not including its padding.
     *
     * @param width size on the x-axis
     * @param height size on the y-axis
     *
     * @see #setWidth(float)
     */
    public void setSize(float width, float height) {
        // Sizes exclude padding. Bounds listeners are notified even if the size is unchanged.
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, width, height);
        mWidth = width;
        mHeight = height;
        if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
            mComponentListeners.notifySizeChanged(this, width, height);
        }
    }

    /**
     * Set the size to the size of the supplied component.
     * @param component component to fetch the size from.
     */
    public void setSizeTo(Component component) {
        setSizeTo(component, false);
    }

    /**
     * Set the size to the size of a given component.
     * @param component component to fetch the size from.
     * @param keepMarginsAndPaddings <code>true</code> if margins and paddings should be copied.
     */
    public void setSizeTo(Component component, boolean keepMarginsAndPaddings) {
        if (component == null) {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }
        // Copies the other component's padded size into this one's unpadded size. E.g. another
        // width 100 with padding 10 on each side gives mWidth 120; with margins and paddings kept,
        // getWidth() then returns 140.
        setSize(component.getWidth(), component.getHeight());
        if (keepMarginsAndPaddings) {
            setInnerMargin(component.getInnerMargin());
            setPadding(component.getPadding());
        }
    }

    /**
     * Sets the size of the hierarchy on this component, so that
     * it totally surrounds the children hierarchy.
     *
     * @param recursive Whether or not to recurse down the tree
     * when finding the bounds covering this hierarchy
     */
    public void setSizeToChildren(boolean recursive) {
        if (hasChildren()) {
            // Only the size changes; the position is not moved to the origin of the bounds.
            RectF bounds = measureBounds(false, true, recursive);
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(0,0);
        }
    }

    /**
     * Set the size to the size parent component to this current component.
     * @throws IllegalStateException if this component is without parent.
     */
    public void setSizeToParent() {
        setSizeToParent(false);
    }

    /**
     * Set the size to the size parent component to this current component.
     * Same method as {@link #setSizeToParent()}, but provides
     * support to whether margins and paddings should be included as well.
     * @throws IllegalStateException if this component is without parent.
     */
    public void setSizeToParent(boolean keepMarginsAndPaddings) {
        Component parent = getParent();
        if (parent == null) {
            throw new IllegalStateException("Trying to set size to parent, but component has no parent." + print());
        }
        setSizeTo(parent, keepMarginsAndPaddings);
    }

    /**
     * Setter for sorting, which means ordering the components children in respect to ordering.
     *
     * @param enable sorting
     */
    public void setSortingEnabled(boolean enable) {
        mChildSortingEnabled = enable;
    }

    /**
     * Whether the component should be visible or invisible, i.e. draw the
     * component or not when the supplied tree is drawn.
     *
     * @param setToVisible Whether or not to set it as visible.
     */
    public void setVisible(boolean setToVisible) {
        // No-op when unchanged, so listeners and children are not touched.
        if (setToVisible != mSetToVisible) {
            mSetToVisible = setToVisible;
            updateVisibility();
        }
    }

    /**
     * Set the width (take note about adding {@link #setPadding(float)}).
     *
     * @param width new width
     */
    public void setWidth(float width) {
        setSize(width, mHeight);
    }

    /**
     * Setter for x.
     * Note this is only x-position without taking pivot point into account. For positioning that
     * takes pivot into account, use {@link #setPosition(float, float, float, float)}.
     *
     * @param x position
     */
    public void setX(float x) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, x);
        mX = x;
    }

    /**
     * Setter for y.
     * Note this is only y-position without taking pivot point into account. For positioning that
     * takes pivot into account, use {@link #setPosition(float, float, float, float)}.
     *
     * @param y position
     */
    public void setY(float y) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, y);
        mY = y;
    }

    /**
     * Setter for z.
     *
     * @param z position
     */
    public void setZ(float z) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, z);
        mZ = z;
    }

    /**
     * Re-sorts the children by order using insertion sort. This is an efficient way of
     * sorting arrays mostly in the correct order, or arrays that already are in
     * the correct order. In the worst case of a reversed ordered array it is slow.
     */
    protected void sortChildren() {
        // Prepare array
        int size = mChildren.size();
        // Reallocated when too small or more than four times too big, e.g. 3 children and a length
        // of 13 give a new array of length 3.
        if (mSorted == null || mSorted.length < size || mSorted.length > size * 4) {
            // If array is not big enough, or a lot bigger than needed, re-allocate
            mSorted = new Component[size];
        }
        // Copy all children
        mChildren.toArray(mSorted);

        Component[] sorted = mSorted;

        // Sort the copied children in place:
        for (int i = 1; i < size; i++) {
            Component currentChild = sorted[i];
            float currentOrder = currentChild.mOrder;

            // Insertion sort by mOrder. The inner loop stops at the first element whose order is
            // <= the current one, so children with equal order keep their list order. Only the
            // first size slots are sorted.
            if (currentOrder < sorted[i - 1].mOrder) {
                // Shift the values to the right, until the correct point has been found
                sorted[i] = sorted[i - 1]; // Shift the element already sorted to the right
                int k;
                for (k = i - 2; k >= 0 && !(currentOrder >= sorted[k].mOrder); k--) {
                    sorted[k + 1] = sorted[k]; // shift element to the right
                }
                sorted[k + 1] = currentChild;
            }
        }
    }

    /**
     * Long description of component and its parameters.
     * @return string
     */
    public String toLongString() {
        int c = (mChildren != null) ? mChildren.size() : 0;
        String dl, dt, ds;
        if (hasBeenDrawn()) {
            dl = String.valueOf(mDrawnLeft);
            dt = String.valueOf(mDrawnTop);
            // Screen bounds are only computed when the transform matrix is kept.
            ds = (mKeepTransformMatrix)
                    ? String.valueOf(ComponentTransform.calculateComponentBoundingRectOnScreen(this))
                    : "<disabled>";
        } else {
            dl = "<never drawn>";
            dt = "<never drawn>";
            ds = "<never drawn>";
        }
        String a = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";
        return toShortString() + " [x=" + mX + ", y=" + mY + ", z=" + mZ + ", w=" + mWidth + ", h=" + mHeight
                + ", bounds=(" + (mX + getPointX(0)) + ", " + (mY + getPointY(0)) + ", " + (mX + getPointX(1)) + ", " + (mY + getPointY(1)) + ")"
                + ", visible=" + mVisible + ", culled=" + mCulled
                + ", alpha=" + a + ", descalpha=" + mDescendantAlpha
                + ", worldx=" + getWorldX() + ", worldy=" + getWorldY() + ", worldz=" + getWorldZ()
                + ", worldbounds=(" + (getWorldX() + getPointX(0)) + ", " + (getWorldY() + getPointY(0)) + ", " + (getWorldX() + getPointX(1)) + ", " + (getWorldY() + getPointY(1)) + ")"
                + ", scalingx=" + mScalingX + ", scalingy=" + mScalingY
                + ", drawnleft=" + dl + ", drawntop=" + dt + ", screenbounds=" + ds
                + ", order=" + mOrder + ", children=" + c
                + ", scene=" + ((mScene != null) ? mScene.toShortString() : null)
                + ", parent=" + ((mParent != null) ? mParent.toShortString() : null) + "]";
    }

    /**
     * Returns a compact string representation of this component, where
     * only the last part component class package and the object hash
     * (in base 16) are used.
     * @return short string
     */
    public String toShortString() {
        String out = getClass().getName();
        int lastDot = out.lastIndexOf('.');
        if (lastDot != -1) {
            out = out.substring(lastDot + 1);
        }
        out += "@" + Integer.toHexString(hashCode());
        String name = mName;
        if (name != null) {
            // With a name the result is "name (Class@hash) ", trailing space included.
            out = name + " (" + out + ") ";
        }
        return out;
    }

    /**
     * This method should provide debug useful information about the component.
     * @return string
     */
    @Override
    public String toString() {
        int c = (mChildren != null) ? mChildren.size() : 0;
        String dl, dt;
        if (hasBeenDrawn()) {
            dl = String.valueOf(mDrawnLeft);
            dt = String.valueOf(mDrawnTop);
        } else {
            dl = "<never drawn>";
            dt = "<never drawn>";
        }
        return toShortString() + " [x=" + mX + ", y=" + mY + ", w=" + mWidth + ", h=" + mHeight
                + ", visible=" + mVisible + ", culled=" + mCulled
                + ", wx=" + getWorldX() + ", wy=" + getWorldY()
                + ", drawnleft=" + dl + ", drawntop=" + dt
                + ", children=" + c
                + ", scene=" + ((mScene != null) ? mScene.toShortString() : null)
                + ", parent=" + ((mParent != null) ? mParent.toShortString() : null) + "]";
    }

    /**
     * Updates the culling, and notifies all listeners (if enabled). Invoked internally.
     */
    protected void updateCulling() {
        // A newly added child starts with its parent's culled state, and a removed one becomes
        // unculled. Only this component's listeners are told; its descendants are not updated
        // here.
        boolean culled = (mParent != null) && mParent.mCulled;
        if (culled != mCulled) {
            cullingChanged(culled);
        }
    }

    /**
     * Updates this component, and all hierarchically dependent
     * components, to know that this component has been
     * visible/invisible.
     */
    protected void updateVisibility() {
        // A root is visible by its own setting alone. Otherwise both its setting and the parent's
        // effective visibility must hold.
        boolean visible = ((mParent != null) ? (mSetToVisible && mParent.mVisible) : mSetToVisible);
        if (visible != mVisible) {
            visibilityChanged(visible);
        }
    }

    /**
     * Updates this component, and all hierarchically dependent
     * components, to know that this component has been
     * visible/invisible. This is actually handled here.
     *
     * @param visible shall this component be made visible?
     */
    protected void visibilityChanged(boolean visible) {
        mVisible = visible;

        // Notify listeners
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            // Listeners are notified before the children are updated.
            mComponentListeners.notifyVisibilityChanged(this, visible);
        }

        // And to children
        int c = (mChildren != null) ? mChildren.size() : 0;
        for (int i = 0; i < c; i++) {
            // A child is visible only if this component and the child itself are set to visible.
            Component child = mChildren.get(i);
            boolean childVisible = (visible && child.mSetToVisible);
            // Only children whose effective state changes are visited, so a subtree set invisible
            // on its own is not walked.
            if (childVisible != child.mVisible) {
                child.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * The size is taken when the iterator is created or reset, so children added later are not
     * visited. Removing during iteration must go through remove(), which keeps index and size in
     * step; any other removal makes next() return the wrong child or throw.
     */
    public class ComponentIterator<T> implements Iterable<T>, Iterator<T> {
        private int mIndex;
        private int mSize;

        public ComponentIterator() {
            mSize = (mChildren != null) ? mChildren.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return mIndex < mSize;
        }

        @Override
        public Iterator<T> iterator() {
            return this;
        }

        @Override
        public T next() {
            return (T) mChildren.get(mIndex++);
        }

        @Override
        public void remove() {
            // Remove the element last returned by next().
            mIndex--;
            // Valid only after next(). removeChildAt sends the usual removal notifications.
            removeChildAt(mIndex);
            mSize--;
        }

        public void reset() {
            mIndex = 0;
            mSize = (mChildren != null) ? mChildren.size() : 0;
        }
    }
}
