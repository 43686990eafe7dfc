/*
 * Hosts an Advanced Widget's content view, taken from its AdvWidgetProxy, inside a FrameLayout,
 * and wraps the overridden draw, layout, measure, focus, visibility, key, touch and hover methods
 * in try/catch blocks that pass any Exception to the shared AdvWidgetExceptionHandler. That
 * handler first calls onExceptionUpdateState on its observers synchronously. The host view whose
 * proxy UUID matches enters exception state and hides itself. From then on, each guarded method
 * skips the superclass call: it returns false, does nothing, or measures 0x0. The view registers
 * as an observer in its constructor and stays registered until unregisterObservingCaughtException
 * is called or the handler clears its observer list.
 */
package com.velnenor.home.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;

import java.util.UUID;

/**
 * The generic view class for an Advanced Widget.
 *
 * Reroutes events for Advanced Widgets in case of a thrown {@link Exception}.
 */
public class AdvWidgetHostView extends FrameLayout implements AdvWidgetExceptionObserver {

    /**
     * Shared with other host views; this view both reports exceptions to it and receives its
     * observer callbacks.
     */
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    private final boolean mIsScrollable;

    private final AdvWidgetProxy mProxy;

    /**
     * Only set to true, by onExceptionUpdateState; nothing in this class sets it back to false, so
     * a failed widget stays hidden for the life of this view.
     */
    private boolean mInExceptionState;

    /**
     * Constructor.
     * @param context A valid Context.
     * @param proxy The proxy of the Advanced Widget to host.
     * @param advWidgetExceptionHandler An object handling {@link Exception}s thrown
     *            by an Advanced Widget.
     * @param isScrollable If true, Advanced Widget is scrollable.
     */
    public AdvWidgetHostView(Context context, AdvWidgetProxy proxy,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, boolean isScrollable) {
        super(context);
        mProxy = proxy;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        // Registered before the content view is checked, so the null branch below must unregister
        // again before throwing; otherwise the handler would keep a reference to a view that was
        // never built.
        mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
        mInExceptionState = false;
        mIsScrollable = isScrollable;
        View contentView = mProxy.getContentView();
        if (contentView == null) {
            mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
            throw new IllegalStateException("getContentView() must not return null.");
        }
        // Applies the launcher's default widget padding to the proxy's content view rather than to
        // this host.
        final Rect padding = WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(context);
        contentView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        addView(contentView);
    }

    /**
     * Returns null unless there is exactly one child, which is normally the content view added in
     * the constructor.
     */
    private View getChild() {
        View result = null;
        if (getChildCount() == 1) {
            result = getChildAt(0);
        }
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mInExceptionState) {
            try {
                super.dispatchDraw(canvas);
            } catch (Exception e) {
                // Only Exception is caught here; Errors propagate to the thread's uncaught
                // exception handler. Because the handler notifies update state synchronously, this
                // view is already in exception state when the call returns, provided the proxy
                // UUID matches.
                handleException(e, mProxy.getUuid());
            }
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.dispatchHoverEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.dispatchKeyEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.dispatchTouchEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    /**
     * Returns a snapshot of the current preview layout of the Advanced Widget.
     * @return The snapshot from the proxy, otherwise the drawing cache of the child view if
     *         it exists, otherwise null.
     */
    public Bitmap getSnapshot() {
        // The proxy's own snapshot takes priority; the child's drawing cache is only a fallback
        // when the proxy returns null.
        Bitmap bitmap = mProxy.getSnapshot();
        if (bitmap == null) {
            View child = getChild();
            if (child != null) {
                // Enabling the cache lets getDrawingCache build a bitmap of the child's current
                // drawing. The cache is left enabled afterwards.
                child.setDrawingCacheEnabled(true);
                bitmap = child.getDrawingCache();
            }
        }

        return bitmap;
    }

    /**
     * Returns the widget type of the proxy widget.
     *
     * @return The widget type.
     */
    public int getWidgetType() {
        return mProxy.getType();
    }

    /**
     * Handles specific exception with the defined context.
     * @param exception The specific exception that needs to be handled.
     * @param uuid The uuid of the widget related to the handled exception.
     */
    protected void handleException(Exception exception, UUID uuid) {
        // Once in exception state, later exceptions are not reported again. For example, if
        // onLayout throws after a failure in dispatchDraw has already hidden the view, the handler
        // is not called a second time.
        if (!mInExceptionState) {
            mAdvWidgetExceptionHandler.handleException(exception, uuid);
        }
    }

    /**
     * Returns if this Advanced Widget is scrollable.
     * @return True if the Advanced Widget is scrollable. False if not.
     */
    public boolean isScrollable() {
        return mIsScrollable;
    }

    /**
     * Caught exceptions are posted to every observer, but this view reacts only to the synchronous
     * state update.
     */
    @Override
    public void onCaughtException(Exception exception, UUID uuid) {
        // Nothing to do.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mInExceptionState) {
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
    }

    @Override
    public void onExceptionUpdateState(UUID uuid) {
        UUID proxyUuid = mProxy.getUuid();
        // Every registered host view receives this call for any widget's UUID, so only the view
        // whose proxy UUID matches reacts. A proxy with a null UUID never matches.
        if (proxyUuid != null && proxyUuid.equals(uuid)) {
            mInExceptionState = true;
            // Calls super directly because this class's own setVisibility ignores calls once
            // mInExceptionState is true, and that flag has just been set.
            super.setVisibility(GONE);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (!mInExceptionState) {
            try {
                super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onInterceptHoverEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onKeyDown(keyCode, event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onKeyLongPress(keyCode, event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onKeyUp(keyCode, event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!mInExceptionState) {
            try {
                super.onLayout(changed, l, t, r, b);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mInExceptionState) {
            // Android requires onMeasure to call setMeasuredDimension. Reporting 0x0 keeps the
            // hidden widget from taking space in its parent.
            setMeasuredDimension(0, 0);
        } else {
            try {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
                // The superclass may have thrown before recording any size, so 0x0 is set here to
                // satisfy the same measure contract.
                setMeasuredDimension(0, 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.onTouchEvent(event);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public void onUncaughtException(Exception exception) {
        // Nothing to do.
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Defaults to false, so in exception state, or after a failure, the view reports that it
        // did not take focus.
        boolean result = false;
        if (!mInExceptionState) {
            try {
                result = super.requestFocus(direction, previouslyFocusedRect);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
        return result;
    }

    @Override
    public void setVisibility(int visibility) {
        // Ignoring calls in exception state stops callers from making a failed widget visible
        // again after onExceptionUpdateState set it to GONE.
        if (!mInExceptionState) {
            try {
                super.setVisibility(visibility);
            } catch (Exception e) {
                handleException(e, mProxy.getUuid());
            }
        }
    }

    /**
     * Unregisters this view as an exception observer.
     */
    protected void unregisterObservingCaughtException() {
        // After this call the view no longer receives state updates, so a later exception reported
        // for its UUID will not hide it.
        mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
    }

}
