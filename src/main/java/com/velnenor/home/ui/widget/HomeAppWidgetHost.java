package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.TransactionTooLargeException;

import com.velnenor.home.model.PackageHandler;

/**
 * Sub class implementation of {@link AppWidgetHost}.
 * The Super class will listen to widget changes during creation
 * and act upon its changes.
 */
public class HomeAppWidgetHost extends AppWidgetHost {

    private PackageHandler mPackageHandler;

    /**
     * Create home app widget hosting functionality
     *
     * @param context The context of the hosting activity.
     * @param hostId Hosting id
     */
    public HomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * Every hosted widget gets a HomeAppWidgetHostView, so its update orientation and
     * scrollability can be read.
     */
    @Override
    protected AppWidgetHostView onCreateView(Context context,
            int appWidgetId, AppWidgetProviderInfo info) {
        return new HomeAppWidgetHostView(context);
    }

    @Override
    protected void onProvidersChanged() {
        // The framework handles the change first, then the model is told. This does nothing until
        // setPackageHandler has been called.
        super.onProvidersChanged();
        if (mPackageHandler != null) {
            mPackageHandler.handleWidgetProviderChange();
        }
    }

    public void removeAllViews() {
        // Public wrapper so that clearViews in AppWidgetHost can be called from outside.
        super.clearViews();
    }

    /**
     * Set the content model package handler to be able to
     * inform the model when the widget providers have
     * changed.
     *
     * @param packageHandler The model's package handler.
     */
    public void setPackageHandler(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public void startListening() {
        try {
            // Only an exception caused by TransactionTooLargeException is swallowed. Any other is
            // rethrown wrapped in a RuntimeException.
            super.startListening();
        } catch (Exception e) {
            // Ignore failures caused by a too large binder transaction
            if (!(e.getCause() instanceof TransactionTooLargeException)) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();
        // Views are dropped once listening stops. removeAllViews drops them without stopping.
        clearViews();
    }

}
