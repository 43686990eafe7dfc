package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Contains the basic methods needed by an AdvWidgetProxy.
 */
public final class AdvWidgetProxy extends Proxy {

    private UUID mId;
    private boolean mFocused;
    private boolean mResumed;
    private boolean mCreated;
    private boolean mStarted;

    /**
     * Creates a new AdvWidgetProxy.
     *
     * @param proxy
     *            Map to communicate with adv widget.
     */
    private AdvWidgetProxy(Map<String, Object> proxy) {
        // Held strongly because this proxy keeps the only reference to the newly created widget
        // instance; a weak hold would let it be collected.
        super(proxy, false);
    }

    /**
     * Creates an AdvWidget class using the context's class loader.
     *
     * @param context
     *            A context
     * @param className
     *            The class name
     * @return A class if it was successfully loaded
     * @throws ClassNotFoundException
     *             If the class cannot be found
     */
    public static Class<?> createAdvWidgetClass(Context context, String className)
            throws ClassNotFoundException {
        // Loading through the context's class loader lets the class come from that context's
        // package.
        return context.getClassLoader().loadClass(className);
    }

    /**
     * Creates a new AdvWidgetProxy.
     *
     * @param clazz
     *            The class to proxy
     * @return a new AdvWidgetProxy or null if instantiating fails.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> clazz) {
        AdvWidgetProxy proxy = null;
        if (clazz != null) {
            try {
                // Instantiation and access failures return null. A class that does not implement
                // Map fails the cast instead, and that exception is not caught here.
                proxy = new AdvWidgetProxy((Map<String, Object>)clazz.newInstance());
            } catch (InstantiationException e) {
                Log.w("AdvWidgetProxy", "Failed to instantiate adv widget", e);
            } catch (IllegalAccessException e) {
                Log.w("AdvWidgetProxy", "Failed to access adv widget", e);
            }
        }
        return proxy;
    }

    /**
     * Configures an advanced widget.
     *
     * @param context
     *            A context
     * @return The result of the configuration
     */
    public int configure(Context context) {
        // The result is unboxed directly, so a widget that returns null for this call causes a
        // NullPointerException. The same holds for getFrameworkVersion and getType.
        return (Integer)call("configure", context);
    }

    /**
     * Customizes an advanced widget.
     *
     * @param args
     *            Arguments for customizing
     * @return true if AdvWidget could be customized
     */
    public boolean customize(Bundle args) {
        Boolean b = (Boolean)call("customize", args);
        // A null result, for example from a widget that ignores this call, is treated as false.
        return b != null ? b.booleanValue() : false;
    }

    /**
     * Gets the {@link View} set by the client app.
     *
     * @return View The View
     */
    public View getContentView() {
        return (View)call("getContentView", null);
    }

    /**
     * Returns the framework version supported by the advanced widget.
     *
     * @return The framework version supported by the advanced widget
     */
    public final int getFrameworkVersion() {
        return (Integer)call("getFrameworkVersion", null);
    }

    /**
     * Returns a snapshot of the advanced widget.
     *
     * @return Snapshot
     */
    public Bitmap getSnapshot() {
        return (Bitmap)call("getSnapshot", null);
    }

    /**
     * Retrieves the type of an advanced widget.
     *
     * @return Type of the advanced widget
     */
    public int getType() {
        return (Integer)call("getType", null);
    }

    /**
     * @return The UUID of this AdvWidget instance.
     */
    public UUID getUuid() {
        return mId;
    }

    /**
     * Initializes an advanced widget with host data.
     *
     * @param host
     *            An AdvWidgetHost with information
     */
    public void init(AdvWidgetHost host) {
        call("init", host);
    }

    /**
     * Informs a widget that it is now configured.
     *
     * @param appWidgetId
     *            The id of the app widget
     */
    public void onConfigured(int appWidgetId) {
        call("onConfigured", appWidgetId);
    }

    /**
     * Creates an advanced widget. Intended to be called automatically by
     * framework.
     *
     * @param context
     *            Valid context
     */
    public void onCreate(Context context) {
        // The state flags make every lifecycle call idempotent: repeated calls in the same state
        // never reach the widget.
        if (!mCreated) {
            mCreated = true;
            call("onCreate", context);
        }
    }

    /**
     * De-focuses an advanced widget.
     * This should be done when the advanced widget NO longer has user input.
     * Intended to be called automatically by framework.
     */
    public void onDefocus() {
        // Focus changes are only sent while resumed, so the widget never sees focus or defocus
        // while paused.
        if (mFocused && mResumed) {
            mFocused = false;
            call("onDefocus", null);
        }
    }

    /**
     * Destroys an advanced widget. Intended to be called automatically by
     * framework.
     */
    public void onDestroy() {
        if (mCreated) {
            // Teardown is unwound in reverse order: stop, which pauses, which defocuses, always
            // runs before destroy.
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call("onDestroy", null);
        }
    }

    /**
     * Focuses an advanced widget. This should be done when the advanced widget has user input.
     * Intended to be called automatically by framework.
     */
    public void onFocus() {
        // Focus is ignored unless resumed; resume first, then focus.
        if (!mFocused && mResumed) {
            mFocused = true;
            call("onFocus", null);
        }
    }

    /**
     * Pauses an advanced widget. Intended to be called automatically by framework.
     */
    public void onPause() {
        if (mResumed) {
            // onDefocus must run before mResumed is cleared, because onDefocus does nothing unless
            // mResumed is still true.
            if (mFocused) { // send defocus first
                onDefocus();
            }
            mResumed = false;
            call("onPause", null);
        }
    }

    /**
     * Resumes an advanced widget. Intended to be called automatically by framework.
     */
    public void onResume() {
        // This does not check mStarted or mCreated; ordering against start and create is left to
        // the caller.
        if (!mResumed) {
            mResumed = true;
            call("onResume", null);
        }
    }

    /**
     * Starts an advanced widget. Intended to be called automatically by
     * framework.
     */
    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            call("onStart", null);
        }
    }

    /**
     * Stops an advanced widget. Intended to be called automatically by
     * framework.
     */
    public void onStop() {
        if (mStarted) {
            // The pause must run before mStarted is cleared, so the widget always sees onPause
            // before onStop.
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call("onStop", null);
        }
    }

    /**
     * Notifies an advanced widget that system is running low on memory.
     *
     * @param level
     *            Trim memory level
     */
    public void onTrimMemory(int level) {
        call("onTrimMemory", level);
    }

    /**
     * Removes an advanced widget. Intended to be called automatically by framework. If the
     * advanced widget is still created, it is destroyed before the remove call is sent.
     */
    public void remove() {
        if (mCreated) {
            onDestroy();
        }
        // "remove" is sent even if the widget was never created.
        call("remove", null);
    }

    /**
     * Sets the activity for interaction. Intended to be called automatically
     * by framework.
     *
     * @param activity
     *            A valid activity or null.
     */
    public void setActivity(Activity activity) {
        call("setActivity", activity);
    }

    /**
     * Sets the UUID of this advanced widgets instance.
     * Intended to be called automatically by framework.
     *
     * @param id The UUID of this advanced widgets instance.
     */
    public void setId(UUID id) {
        // The id is kept locally so that getUuid() needs no round trip to the widget.
        mId = id;
        call("setId", id);
    }
}
