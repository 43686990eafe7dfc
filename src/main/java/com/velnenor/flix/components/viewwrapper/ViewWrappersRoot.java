package com.velnenor.flix.components.viewwrapper;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The ViewWrappersRoot contains the Android Views that are used by the ViewWrapper components
 * and keeps track of which ViewWrapper owns which View. It also handles focus for the wrapped
 * Views.
 */
public class ViewWrappersRoot {

    /**
     * Interface for listening to focus changes in any viewWrappers.
     * @see #setFocusListener(ViewWrappersRoot.ViewWrapperFocusListener)
     */
    public interface ViewWrapperFocusListener {
        /**
         * Called when the view's state changes due to focus being gained or lost. Typically used
         * with D-pad and trackball navigation.
         * <p/>
         * See {@link android.view.View.OnFocusChangeListener}.
         *
         * @param root The ViewWrappersRoot that contains the view causing the event.
         * @param type The type of focus change occurring: 0 when focus is lost, 1 when focus is
         *             gained, 2 when focus moves inside a view wrapper and 3 when focus is
         *             cleared.
         * @param viewWrapper The view wrapper to receive the focus. May be <code>null</code> if
         * nothing is focused.
         * @param view The view of the focused view wrapper.
         * @param direction Determines where from the focus is coming, can be one of:
         *                  {@link android.view.View#FOCUS_FORWARD},
         *                  {@link android.view.View#FOCUS_BACKWARD},
         *                  {@link android.view.View#FOCUS_RIGHT},
         *                  {@link android.view.View#FOCUS_LEFT},
         *                  {@link android.view.View#FOCUS_DOWN},
         *                  {@link android.view.View#FOCUS_UP}.
         */
        public void onViewWrapperFocusEvent(ViewWrappersRoot root, int type,
                ViewWrapper viewWrapper, View view, int direction);
    }

    /**
     * The root view that is used as parent for all the views of all the ViewWrapper components.
     * It draws nothing and does not dispatch touch events itself.
     *
     * @hide
     */
    public class RootView extends ViewGroup {

        /**
         * The wrapped view (direct child of a container) that currently holds focus; null while
         * focus is blocked.
         */
        protected View mFocusedBaseView;
        /** When set, losing focus on the next focus search does not block focus. */
        protected boolean mReturnFocus;


        public RootView(Context context) {
            super(context);
            init();
        }

        private void blockFocus() {
            // Forgetting the base view makes the next focus search a search from outside any
            // wrapper.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            mFocusedBaseView = null;
        }

        /**
         * Blocks focus for all views in this ViewGroup and then clears the focus.
         */
        private void clearAndBlockFocus() {
            // Blocking before clearing stops descendants from taking focus again while it is being
            // cleared.
            blockFocus();
            super.clearFocus();
        }

        private View findNextFocusInFocusedBaseView(View focused, int direction) {
            // Are we able to retrieve the next component by internally asking the base view that
            // holds the container?
            boolean lookForNextFocus = mFocusedBaseView != null
                    && (focused == null || mFocusedBaseView == findWrappedView(focused));

            View nextFocus = null;
            if (lookForNextFocus) {
                // Ask the ViewGroup, triggering a search for focus inside
                if (mFocusedBaseView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                    ViewWrapper.ViewWrapperContainer container =
                            (ViewWrapper.ViewWrapperContainer) mFocusedBaseView.getParent();
                    nextFocus = FocusFinder.getInstance().findNextFocus(container, focused,
                            direction);
                }
            }
            return nextFocus;
        }

        private void init() {
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
            // Descendants start blocked; focus enters only through setFocus, which lifts the
            // block.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusChangeListener);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusChangeListener);
            super.onDetachedFromWindow();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Generic motion and touch events are never dispatched from here; they reach wrapped
            // views only through ViewWrapper.onHover and onTouch.
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            // make sure we don't draw ever, all children are drawn by Flix
        }

        /**
         * Returns the wrapped View, the direct child of a ViewWrapper's container, that holds
         * the given View.
         *
         * @param view the view that is or is a descendant of the wrapped view.
         * @return the wrapped view, or <code>null</code> if the view is not inside a container.
         */
        protected View findWrappedView(View view) {
            if (view != null) {
                ViewParent parent = view.getParent();
                // Walks up until the parent is a container, so the result is the container's
                // direct child. Returns null if the walk reaches a non-View parent or null first;
                // a null view also gives null.
                while (!(parent instanceof ViewWrapper.ViewWrapperContainer)) {
                    if (parent != null && parent instanceof View) {
                        view = (View) parent;
                        parent = view.getParent();
                    } else {
                        return null;
                    }
                }
            }
            return view;
        }

        protected void focusLost() {
            // Read before clearing, since blocking resets mFocusedBaseView to null.
            View lastFocused = mFocusedBaseView;
            clearAndBlockFocus();
            // Type 3: focus cleared from the whole hierarchy
            notifyViewWrapperFocusEvent(3, lastFocused, View.FOCUS_DOWN);
        }

        @Override
        public View focusSearch(int direction) {
            View result;
            // While a wrapper holds focus, the search is confined to that wrapper's container.
            if (mFocusedBaseView != null) {
                result = findNextFocusInFocusedBaseView(null, direction);
            } else {
                result = super.focusSearch(direction);
            }
            return handleFocusSearch(null, result, direction);
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View result;
            if (mFocusedBaseView != null) {
                result = findNextFocusInFocusedBaseView(focused, direction);
            } else {
                result = super.focusSearch(focused, direction);
            }
            return handleFocusSearch(focused, result, direction);
        }

        protected View handleFocusSearch(View focused, View nextFocusCandidate, int direction) {
            // Also covers both being null, which returns without any notification.
            if (focused == nextFocusCandidate) {
                // no next focus found
                return null;
            }

            if (nextFocusCandidate == null) {
                // Focus is either leaving ViewWrappers main ViewGroup or clearFocus was called
                notifyViewWrapperFocusEvent(0, focused, direction);
                // The block is skipped once after returnFocus, or while some view still holds
                // focus.
                if (!mReturnFocus && findFocus() == null) {
                    // Clear any remaining focus and block it
                    blockFocus();
                }
                // returnFocus is one-shot: it is consumed by the first focus loss handled here.
                mReturnFocus = false;
                return null;
            }

            boolean isNewBaseView;
            // Retrieve next base view
            View nextFocusBaseView = findWrappedView(nextFocusCandidate);

            isNewBaseView = mFocusedBaseView == null || nextFocusBaseView != mFocusedBaseView;

            View result;
            if (isNewBaseView) {
                // Focus search never moves focus from one wrapper straight to another; it is
                // reported as a loss (type 0) and the search returns null.
                result = null;
                if (mFocusedBaseView == null) {
                    // Focus is entering a ViewWrapper from the ViewWrappers main ViewGroup.
                    result = nextFocusCandidate;
                    mFocusedBaseView = nextFocusBaseView;
                    notifyViewWrapperFocusEvent(1, nextFocusCandidate, direction);
                } else {
                    // Focus is moving from one view wrapper to another view wrapper
                    notifyViewWrapperFocusEvent(0, focused, direction);
                    if (!mReturnFocus && findFocus() == null) {
                        // Clear any remaining focus and block it
                        blockFocus();
                    }
                    mReturnFocus = false;
                }
            } else {
                // Focus changed inside a ViewWrapper
                result = nextFocusCandidate;
                notifyViewWrapperFocusEvent(2, nextFocusCandidate, direction);
            }

            return result;
        }

        @Override
        public boolean isLayoutRequested() {
            // we never want to be treated as layout requested since all the ViewWrapperContainers
            // are in charge of their requestLayout
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Every access to mViewWrapperMap is synchronized on the map itself.
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    // Keys are the wrapped views, so only containers whose wrapped view requested
                    // layout are laid out again.
                    if (entry.getKey().isLayoutRequested()) {
                        // child requested layout -> perform layout
                        entry.getValue().handleOnLayout();
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    if (entry.getKey().isLayoutRequested()) {
                        entry.getValue().handleOnMeasure();
                    }
                }
            }

            // The root's own size is left to the default ViewGroup measurement; children are
            // already measured at their fixed sizes.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        protected void returnFocus() {
            mReturnFocus = true;
        }

        /**
         * Tries to set focus to a given View, or clears the focus if the View is null.
         * @return true if the call to {@link View#requestFocus()} returned true and successfully
         *         gave focus to the View, or if the focus was cleared.
         */
        protected boolean setFocus(View view, int direction) {
            boolean focusChangeSuccess;
            if (view != null) {
                // Allow descendants to take focus
                setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

                focusChangeSuccess = view.requestFocus(direction);
                if (focusChangeSuccess) {
                    View focusedChild = findFocus();
                    // findFocus is used because focus may land on a descendant of the given view
                    // rather than on the view itself.
                    mFocusedBaseView = findWrappedView(focusedChild);
                    notifyViewWrapperFocusEvent(1, focusedChild, direction);
                }
            } else {
                View lastFocused = findFocus();
                clearAndBlockFocus();
                // Clearing always succeeds; it is reported as a loss (type 0) for the view that
                // held focus.
                notifyViewWrapperFocusEvent(0, lastFocused, direction);
                focusChangeSuccess = true;
            }
            return focusChangeSuccess;
        }
    }

    protected HashMap<View, ViewWrapper> mViewWrapperMap;
    protected ViewWrapperFocusListener mFocusListener;
    protected RootView mRootView;
    private ViewTreeObserver.OnGlobalFocusChangeListener mFocusChangeListener;

    public ViewWrappersRoot(Context context) {
        mViewWrapperMap = new HashMap<View, ViewWrapper>();
        mRootView = new RootView(context);

        // Handle cases where an Android View or a whole ViewWrapped hierarchy is hidden when
        // holding focus
        mFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        // Fires when focus leaves the whole window. It is reported as focus
                        // cleared (type 3) and descendants are blocked again.
                        if (newFocus == null) {
                            // All focus is gone
                            ViewWrappersRoot.this.clearFocus();
                        }
                    }
                };
    }

    /**
     * Adds the view to the ViewWrappersRoot.
     *
     * @param viewWrapper view wrapper to add.
     * @param addViewToRoot <code>true</code> if the view should be added to the android view
     * hierarchy when ViewWrapped.
     * @return <code>true</code> if the view was added to the android hierarchy.
     */
    public boolean addComponent(ViewWrapper viewWrapper, boolean addViewToRoot) {
        View view = viewWrapper.getView();

        synchronized (mViewWrapperMap) {
            // The view is registered even when addViewToRoot is false, so findViewWrapper and
            // focus notifications still work.
            mViewWrapperMap.put(view, viewWrapper);
        }

        if (view instanceof AppWidgetHostView) {
            try {
                // Calls a non-public View method by reflection. Failure only raises a usage
                // warning and does not stop the add.
                Method method = View.class.getDeclaredMethod("setIsRootNamespace", boolean.class);
                method.invoke(view, false);
            } catch (NoSuchMethodException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (IllegalAccessException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (InvocationTargetException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }
        if (addViewToRoot) {
            // The container is only added if it doesn't already have a parent
            ViewGroup container = viewWrapper.getContainer();
            // A container that already has a parent is left where it is, and the call returns
            // false.
            if (container.getParent() == null) {
                mRootView.addView(container);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the Flix view hierarchy to the given ViewGroup.
     */
    public void attachTo(ViewGroup parent) {
        parent.addView(mRootView);
    }

    /**
     * Clears the focus of the hidden hierarchy of Android Views.
     */
    public void clearFocus() {
        mRootView.focusLost();
    }

    public void detach() {
        // Does nothing unless the root view's parent is a ViewGroup.
        if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
    }

    /**
     * Returns the ViewWrapper owning the given View.
     *
     * @param view the view that is or is a descendant of a wrapped view.
     * @return the ViewWrapper, or <code>null</code> if none is found.
     */
    public ViewWrapper findViewWrapper(View view) {
        synchronized (mViewWrapperMap) {
            // The map never holds a null key, since every wrapper dereferences its view on
            // construction. A view outside any container therefore gives null.
            return mViewWrapperMap.get(mRootView.findWrappedView(view));
        }
    }

    /**
     * Focuses the given {@link ViewWrapper} component.
     *
     * @param viewWrapper the ViewWrapper component to focus.
     * @param direction Determines where from the focus is coming, can be one of the values
     * {@link android.view.View#FOCUS_FORWARD}, {@link android.view.View#FOCUS_BACKWARD},
     * {@link android.view.View#FOCUS_RIGHT},
     * {@link android.view.View#FOCUS_LEFT},
     * {@link android.view.View#FOCUS_DOWN} or
     * {@link android.view.View#FOCUS_UP}.

     * @return <code>true</code> if the given view wrapper could focus.
     */
    public boolean focus(ViewWrapper viewWrapper, int direction) {
        return mRootView.setFocus(viewWrapper.getView(), direction);
    }

    /**
     * Notifies the listener that a view got a focus event.
     * @param type The focus event type.
     * @param view The view to get the focus event.
     * @param direction The direction of the movement when there was a focus change.
     */
    protected void notifyViewWrapperFocusEvent(int type, View view, int direction) {
        // A null view notifies no one, not even the listener.
        if (view != null) {
            ViewWrapper viewWrapper = findViewWrapper(view);
            if (viewWrapper != null) {
                viewWrapper.onViewWrapperFocusEvent(type, viewWrapper, view, direction);
            }
            // The listener is called even when the view has no registered wrapper, with
            // viewWrapper null.
            if (mFocusListener != null) {
                mFocusListener.onViewWrapperFocusEvent(this, type, viewWrapper, view,
                        direction);
            }
        }
    }

    /**
     * Removes the given ViewWrapper component from the ViewWrappersRoot.
     *
     * @param removeViewFromRoot {@code true} if the view's container should be removed from the
     *                           Android hierarchy.
     */
    public void removeComponent(ViewWrapper viewWrapper, boolean removeViewFromRoot) {
        if (removeViewFromRoot) {
            // The container is detached before the view is unregistered. The view is always
            // unregistered, even when it stays in the hierarchy.
            mRootView.removeView(viewWrapper.getContainer());
        }
        synchronized (mViewWrapperMap) {
            mViewWrapperMap.remove(viewWrapper.getView());
        }
    }

    /**
     * Makes sure that focus is not blocked when the next focus search finds no focusable view.
     */
    public void returnFocus() {
        mRootView.returnFocus();
    }

    /**
     * Sets a listener to be able to receive ViewWrapper focus related notifications.
     *
     * <p>Every ViewWrapper is also notified through ViewWrapper.onViewWrapperFocusEvent().
     *
     * @param listener The listener to be notified.
     */
    public void setFocusListener(ViewWrapperFocusListener listener) {
        mFocusListener = listener;
    }
}
