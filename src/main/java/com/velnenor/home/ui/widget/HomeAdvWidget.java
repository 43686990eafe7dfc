/*
 * Wraps one advanced widget whose code is loaded from another package and drives it through a
 * numbered life cycle. createClazz loads the widget class through a package context, createProxy
 * instantiates a proxy from that class, and createHostView builds a view sized from the span. The
 * id and host activity are read by createProxy and the host by onInit, so their setters must run
 * before those calls. Each on* method moves mLifeCycleState one level up or down, first calling
 * its neighbouring method to fill in any skipped levels, and forwards every exception to the
 * shared handler. When the handler reports an exception for this widget's id, the state becomes
 * BLOCKED and every on* method stops calling the proxy.
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.velnenor.flix.debug.Logx;
import com.xmarshmallow.home.R;

import java.util.UUID;

public class HomeAdvWidget implements AdvWidgetExceptionObserver {
    /**
     * Ordered levels: each transition moves the value by one, and methods compare against them
     * with < and >=. BLOCKED is the largest value, so every method has to exclude it explicitly.
     */
    private static final int LIFE_CYCLE_STATE_BLOCKED = 6;
    static final int LIFE_CYCLE_STATE_CONFIGURED = 2;
    static final int LIFE_CYCLE_STATE_INITIALIZED = 1;
    private static final int LIFE_CYCLE_STATE_PAUSED = 3;
    private static final int LIFE_CYCLE_STATE_RESUMED = 4;
    private static final int LIFE_CYCLE_STATE_ROOT = 0;
    private static final String TAG = "HomeAdvWidget";
    /**
     * Supplies the provider's package and class names, the minimum size used for the span, and the
     * scrollable flag passed to the host view.
     */
    private final AdvWidgetProviderInfo mAdvWidgetProviderInfo;
    /**
     * Shared handler that receives every exception caught here. This object is registered with it
     * as an observer from onCreate until onDestroy or onRemove.
     */
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;
    /**
     * Widget class loaded by createClazz; it stays null if loading fails, which makes createProxy
     * return false.
     */
    private Class<?> mClazz;
    /**
     * Framework version reported by the proxy in onInit. It stays 0 before then, which keeps
     * onTrimMemory from calling into the widget.
     */
    private int mFwkVersion;
    private final Context mHostContext;
    private AdvWidgetHost mHost;
    /**
     * Handed to the proxy in createProxy, so it must be set before that call.
     */
    private Activity mHostActivity;
    private AdvWidgetHostView mHostView;
    /**
     * Identifies this widget to the exception handler. onExceptionUpdateState blocks only when the
     * reported id equals this one, so a widget with a null id is never blocked.
     */
    private UUID mId;

    /**
     * Current life cycle state.
     * Note: May be either
     * <ul>
     * <li>{@link #LIFE_CYCLE_STATE_ROOT}
     * <li>{@link #LIFE_CYCLE_STATE_INITIALIZED}
     * <li>{@link #LIFE_CYCLE_STATE_CONFIGURED}
     * <li>{@link #LIFE_CYCLE_STATE_PAUSED}
     * <li>{@link #LIFE_CYCLE_STATE_RESUMED}
     * <li>{@code LIFE_CYCLE_STATE_RESUMED + 1} (focused)
     * <li>{@link #LIFE_CYCLE_STATE_BLOCKED}
     * </ul>
     */
    private int mLifeCycleState;
    private AdvWidgetProxy mProxy;
    /**
     * Context of the widget's package with its code included; it is set in createClazz and passed
     * to the proxy's onCreate.
     */
    private Context mWidgetContext;

    /**
     * Only stores its arguments. The class, proxy and view are created later by createClazz,
     * createProxy and createHostView, in that order, and the state starts at ROOT (0).
     */
    public HomeAdvWidget(final Context hostContext, final AdvWidgetExceptionHandler handler,
            final AdvWidgetProviderInfo appWidgetProviderInfo) {
        mAdvWidgetProviderInfo = appWidgetProviderInfo;
        mHostContext = hostContext;
        mAdvWidgetExceptionHandler = handler;
    }

    private void addAdvWidgetExceptionObserver() {
        mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
    }

    /**
     * Exceptions from a widget that is already blocked are dropped, so the handler hears about a
     * failing widget only until it blocks.
     */
    private void handleException(final Exception e, final UUID id) {
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            mAdvWidgetExceptionHandler.handleException(e, id);
        }
    }

    private void removeAdvWidgetExceptionObserver() {
        mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
    }

    @Override
    public void onCaughtException(Exception exception, UUID id) {
    }

    @Override
    public void onUncaughtException(Exception exception) {
    }

    /**
     * Creates a context for the provider's package with its code included, records it as the
     * widget context, then loads the widget class through it. The widget context is set before
     * class loading, so it stays set even when the class is not found. A missing package, a
     * security error or a missing class is logged and reported instead of thrown; on an eng build
     * a missing class only logs a warning. On any failure mClazz keeps its previous value.
     */
    public void createClazz() {
        String pkg = getPackageName();
        String clz = getClassName();

        Exception exception = null;
        try {
            Context factoryContext = mHostContext.createPackageContext(pkg,
                    Context.CONTEXT_INCLUDE_CODE);
            setWidgetContext(factoryContext);
            mClazz = AdvWidgetProxy.createAdvWidgetClass(factoryContext, clz);
        } catch (PackageManager.NameNotFoundException e) {
            exception = e;
        } catch (SecurityException e) {
            exception = e;
        } catch (ClassNotFoundException e) {
            if ("eng".equals(Build.TYPE)) {
                Log.w(TAG, "Advanced widgets are currently not supported in eng builds.");
            } else {
                exception = e;
            }
        }

        if (exception != null) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mHostContext, pkg,
                    clz, "Failed to create advanced widget class due to ", exception);
        }
    }

    /**
     * Builds the host view for the current proxy and sizes it as cell size times span. Example:
     * with the 1x1 fallback span the view is exactly one desktop cell wide and one cell high. An
     * IllegalStateException from the view constructor clears the host view, which also unregisters
     * any previous one, and the method logs the provider and returns false.
     */
    public boolean createHostView() {
        boolean advWidgetHostViewCreationSuccefull = false;

        final Resources resources = mHostContext.getResources();
        AdvWidgetProxy proxy = getProxy();
        int[] span = getSpanXY();
        int cellWidth = resources.getDimensionPixelSize(R.dimen.desktop_cell_width);
        int cellHeight = resources.getDimensionPixelSize(R.dimen.desktop_cell_height);
        int width = cellWidth * span[0];
        int height = cellHeight * span[1];
        try {
            AdvWidgetHostView view = new AdvWidgetHostView(mHostContext, proxy,
                    mAdvWidgetExceptionHandler,
                    mAdvWidgetProviderInfo.isScrollable);
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            setHostView(view);
            advWidgetHostViewCreationSuccefull = true;
        } catch (IllegalStateException e) {
            setHostView(null);
        }
        if (!advWidgetHostViewCreationSuccefull) {
            Log.e(TAG, "createHostView failed: " + mAdvWidgetProviderInfo.provider);
        }

        return advWidgetHostViewCreationSuccefull;
    }

    /**
     * Needs createClazz to have succeeded. It returns false when mClazz is null or the proxy
     * factory returns null. On success the proxy receives this widget's id and host activity as
     * they are at this moment, so setId and setHostActivity must run first. Runtime exceptions are
     * reported and also yield false.
     */
    public boolean createProxy() {
        String pkg = getPackageName();
        String clz = getClassName();
        try {
            if (mClazz != null) {
                AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mClazz);
                if (proxy != null) {
                    setProxy(proxy);
                    proxy.setId(getId());
                    proxy.setActivity(mHostActivity);
                    return true;
                } else {
                    Logx.Short.w("Failed to create AdvWidgetProxy for " + clz);
                    return false;
                }
            }
        } catch (RuntimeException e) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mHostContext, pkg,
                    clz, "Failed to create proxy for advanced widget due to ", e);
        }
        return false;
    }

    public AdvWidgetProviderInfo getAppWidgetInfo() {
        return mAdvWidgetProviderInfo;
    }

    public String getClassName() {
        return mAdvWidgetProviderInfo.provider != null ?
                mAdvWidgetProviderInfo.provider.getClassName()
                : null;
    }

    public AdvWidgetHostView getHostView() {
        return mHostView;
    }

    public UUID getId() {
        return mId;
    }

    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    public String getPackageName() {
        return mAdvWidgetProviderInfo.provider != null ?
                mAdvWidgetProviderInfo.provider.getPackageName()
                : null;
    }

    public AdvWidgetProxy getProxy() {
        return mProxy;
    }

    /**
     * Uses minWidth and minHeight as the span only when both are nonzero; otherwise it falls back
     * to 1x1. The returned array therefore always has two entries, and neither is zero.
     */
    public int[] getSpanXY() {
        // Take the span from the minimum width and height of the widget info, if given
        int[] spans = null;
        AppWidgetProviderInfo info = getAppWidgetInfo();
        if (info != null && info.minWidth != 0 && info.minHeight != 0) {
            spans = new int[] {
                    info.minWidth, info.minHeight
            };
        }
        if (spans == null) {
            Logx.Short.w("getSpanXY could not get widget size");
            // Fall back to a 1x1 span
            spans = new int[] {
                    1, 1
            };
        }
        return spans;
    }

    public Context getWidgetContext() {
        return mWidgetContext;
    }

    /**
     * Tells the widget that configuration failed by passing -1 to onConfigured. This happens only
     * before the widget has been started (state below PAUSED); later calls, or calls on a blocked
     * widget, do nothing.
     */
    public void onConfigurationFail() {
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_PAUSED) {
                    getProxy().onConfigured(-1);
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
    }

    /**
     * Works like onConfigurationFail but passes 1 to onConfigured.
     */
    public void onConfigurationSuccess() {
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_PAUSED) {
                    getProxy().onConfigured(1);
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
    }

    /**
     * Returns the proxy's configure result, or -1 when the widget is blocked or configure throws.
     */
    public int onConfigure() {
        int bindSuccess = -1; // If something goes wrong, it is not bound.
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                bindSuccess = getProxy().configure(mHostContext);
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return bindSuccess;
    }

    /**
     * Forward step to CONFIGURED. It first runs onInit if the state is still ROOT, then calls the
     * proxy's onCreate with the widget context and registers as exception observer. The nested
     * onInit catches its own exceptions, so this method re-checks the state; a BLOCKED state (6)
     * fails the < check and skips the proxy call. Returns true only if this call made the
     * transition.
     */
    public boolean onCreate() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_INITIALIZED) {
                    onInit();
                }
                if (mLifeCycleState < LIFE_CYCLE_STATE_CONFIGURED) {
                    getProxy().onCreate(getWidgetContext());
                    mLifeCycleState = LIFE_CYCLE_STATE_CONFIGURED;
                    addAdvWidgetExceptionObserver();
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Passes the bundle to the proxy unless the widget is blocked; returns false if customize
     * throws.
     */
    public boolean onCustomize(final Bundle data) {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                result = getProxy().customize(data);
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Only moves from the focused level (RESUMED + 1) back to RESUMED. From any other state it
     * returns false without calling the proxy.
     */
    public boolean onDefocus() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState == LIFE_CYCLE_STATE_RESUMED + 1) {
                    getProxy().onDefocus();
                    mLifeCycleState = LIFE_CYCLE_STATE_RESUMED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Backward step to INITIALIZED. It stops the widget first if it has been started, then calls
     * the proxy's onDestroy. The observer is removed before the blocked check, so even a blocked
     * widget is unregistered. When the widget is not blocked, the finally block clears the host
     * view even if the proxy throws.
     */
    public boolean onDestroy() {
        boolean result = false;
        removeAdvWidgetExceptionObserver();
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState >= LIFE_CYCLE_STATE_PAUSED) {
                    onStop();
                }
                if (mLifeCycleState >= LIFE_CYCLE_STATE_CONFIGURED) {
                    getProxy().onDestroy();
                    mLifeCycleState = LIFE_CYCLE_STATE_INITIALIZED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            } finally {
                setHostView(null);
            }
        }
        return result;
    }

    /**
     * Called with the id of an exception reported to the handler. Only the widget whose id matches
     * switches to BLOCKED and hides its host view.
     */
    @Override
    public void onExceptionUpdateState(UUID id) {
        if ((mId != null) && (mId.equals(id))) {
            mLifeCycleState = LIFE_CYCLE_STATE_BLOCKED;
            if (mHostView != null) {
                mHostView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forward step to the focused level. It resumes first if needed, which cascades down as far as
     * onInit, then calls onFocus. Example: from CONFIGURED (2), onResume runs onStart to reach 3,
     * then resumes to 4, and this call then focuses to 5.
     */
    public boolean onFocus() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_RESUMED) {
                    onResume();
                }
                if (mLifeCycleState < LIFE_CYCLE_STATE_RESUMED + 1) {
                    getProxy().onFocus();
                    mLifeCycleState = LIFE_CYCLE_STATE_RESUMED + 1;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Acts only at ROOT: it initialises the proxy with the host given to setHost and records the
     * proxy's framework version.
     */
    public boolean onInit() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState == LIFE_CYCLE_STATE_ROOT) {
                    getProxy().init(mHost);
                    mFwkVersion = getProxy().getFrameworkVersion();
                    mLifeCycleState = LIFE_CYCLE_STATE_INITIALIZED;
                    result = true;
                }

            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Backward step to PAUSED. It defocuses first if the widget is focused, then pauses when the
     * state is RESUMED or above.
     */
    public boolean onPause() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState >= LIFE_CYCLE_STATE_RESUMED + 1) {
                    onDefocus();
                }
                if (mLifeCycleState >= LIFE_CYCLE_STATE_RESUMED) {
                    getProxy().onPause();
                    mLifeCycleState = LIFE_CYCLE_STATE_PAUSED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Backward step to ROOT. It destroys the widget first if it is configured, then calls remove
     * on the proxy. Like onDestroy, it unregisters the observer before checking for BLOCKED.
     */
    public boolean onRemove() {
        boolean result = false;
        removeAdvWidgetExceptionObserver();
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState >= LIFE_CYCLE_STATE_CONFIGURED) {
                    onDestroy();
                }
                if (mLifeCycleState >= LIFE_CYCLE_STATE_INITIALIZED) {
                    getProxy().remove();
                    mLifeCycleState = LIFE_CYCLE_STATE_ROOT;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Forward step to RESUMED; it starts the widget first when the state is below PAUSED.
     */
    public boolean onResume() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_PAUSED) {
                    onStart();
                }
                if (mLifeCycleState < LIFE_CYCLE_STATE_RESUMED) {
                    getProxy().onResume();
                    mLifeCycleState = LIFE_CYCLE_STATE_RESUMED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Forward step to PAUSED, which here means started but not resumed. It creates the widget
     * first when the state is below CONFIGURED.
     */
    public boolean onStart() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState < LIFE_CYCLE_STATE_CONFIGURED) {
                    onCreate();
                }
                if (mLifeCycleState < LIFE_CYCLE_STATE_PAUSED) {
                    getProxy().onStart();
                    mLifeCycleState = LIFE_CYCLE_STATE_PAUSED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * Backward step to CONFIGURED. It pauses first when the state is RESUMED or above, then calls
     * onStop.
     */
    public boolean onStop() {
        boolean result = false;
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                if (mLifeCycleState >= LIFE_CYCLE_STATE_RESUMED) {
                    onPause();
                }
                if (mLifeCycleState >= LIFE_CYCLE_STATE_PAUSED) {
                    getProxy().onStop();
                    mLifeCycleState = LIFE_CYCLE_STATE_CONFIGURED;
                    result = true;
                }
            } catch (Exception e) {
                this.handleException(e, mId);
            }
        }
        return result;
    }

    public void onTrimMemory(int level) {
        // Only call into the widget if its framework version is 0x301 or higher
        // and it has been created
        if (mLifeCycleState != LIFE_CYCLE_STATE_BLOCKED) {
            try {
                // mFwkVersion is 0 until onInit, and the state must be at least CONFIGURED, so
                // widgets that have not been created are skipped; BLOCKED is excluded by the outer
                // check. Unlike the other methods, this one reads mProxy directly.
                if (mFwkVersion >= 0x301 && mLifeCycleState >= LIFE_CYCLE_STATE_CONFIGURED) {
                    mProxy.onTrimMemory(level);
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
    }

    public void setHost(final AdvWidgetHost host) {
        mHost = host;
    }

    public void setHostActivity(Activity hostActivity) {
        mHostActivity = hostActivity;
    }

    /**
     * Unregisters the previous view from caught-exception observation before replacing it, so
     * passing null detaches the current view.
     */
    public void setHostView(final AdvWidgetHostView hostView) {
        if (mHostView != null) {
            mHostView.unregisterObservingCaughtException();
        }

        mHostView = hostView;
    }

    public void setId(final UUID id) {
        mId = id;
    }

    public void setProxy(final AdvWidgetProxy proxy) {
        mProxy = proxy;
    }

    public void setWidgetContext(Context widgetContext) {
        mWidgetContext = widgetContext;
    }

    @Override
    public String toString() {
        // Prints the framework version in hex, the same form used for the threshold in
        // onTrimMemory.
        return getClass().getName() + "[" + this.getPackageName() + "/" + this.getClassName()
                + "] : " + "mLifeCycleState=" + mLifeCycleState + ", " + "mID=" + mId + ", "
                + "mFrwkVersion=" + Integer.toHexString(mFwkVersion);
    }
}
