package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

/**
 * Contains the basic methods needed by an AdvWidgetHost. Hosting client is
 * expected to override and implement {@link AdvWidgetHost#addFullScreenEffect(View)},
 * {@link AdvWidgetHost#removeFullScreenEffect(View)} and
 * {@link AdvWidgetHost#onConfigured(int)}.
 */
public abstract class AdvWidgetHost extends Stub {

    private UUID mId;

    /**
     * Adds a full screen effect.
     *
     * @param view
     *            View to show
     */
    public abstract void addFullScreenEffect(View view);

    /**
     * Dispatches a call by name. Only getFrameworkVersion produces a result; every other name,
     * including unknown ones, returns null.
     */
    @Override
    protected Object call(String name, Object arg) {
        Integer result = null;
        if ("addFullScreenEffect".equals(name)) {
            addFullScreenEffect((View)arg);
        } else if ("removeFullScreenEffect".equals(name)) {
            removeFullScreenEffect((View)arg);
        } else if ("onConfigured".equals(name)) {
            // Unboxing a null argument here throws NullPointerException.
            onConfigured((Integer)arg);
        } else if ("setId".equals(name)) {
            // The id is only stored here, so getId() returns null until the widget side forwards
            // setId.
            mId = (UUID)arg;
        } else if ("getFrameworkVersion".equals(name)) {
            result = getFrameworkVersion();
        } else {
            // Unknown names are logged rather than thrown, so the caller still gets null back.
            Log.e("AdvWidgetHost", "Unknown function: " + name);
        }
        return result;
    }

    /**
     * Returns the framework version supported by this host.
     *
     * @return The framework version supported by this host.
     */
    public final int getFrameworkVersion() {
        return 1280;
    }

    /**
     * Returns the id of the advanced widget.
     *
     * @return id The id of the advanced widget.
     */
    public UUID getId() {
        return mId;
    }

    /**
     * Informs that the advanced widget has been configured.
     *
     * @param appWidgetId
     *            The id of the widget
     */
    public abstract void onConfigured(int appWidgetId);

    /**
     * Removes a full screen effect.
     *
     * @param view
     *            View to remove
     */
    public abstract void removeFullScreenEffect(View view);
}
