package com.velnenor.home.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.velnenor.grid.Grid;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ObserverList;
import com.xmarshmallow.home.R;

/**
 * This class is responsible for managing shortcuts.
 */
public class ShortcutManager {

    /**
     * Listener interface so users can get a created item.
     */
    public interface OnShortcutCreatedListener {
        /**
         * Called when a shortcut is created.
         *
         * @param item the newly created shortcut.
         */
        void onShortcutCreated(ShortcutItem item);

        /**
         * Called when the requested shortcut failed to be created.
         */
        void onShortcutFailed();
    }

    /**
     * Listener interface so users can get notified when a shortcut is added to storage.
     */
    public interface OnShortcutEventListener {
        /**
         * Called when a shortcut is added.
         *
         * @param item the newly added shortcut.
         */
        void onShortcutAdded(ShortcutItem item);
    }

    private class ActivityResultHandler implements
            com.velnenor.home.ActivityResultHandler.ActivityResultListener {

        private final OnShortcutCreatedListener mListener;
        private final Handler mHandler;

        private ActivityResultHandler(OnShortcutCreatedListener listener, Handler handler) {
            mListener = listener;
            mHandler = handler;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    notifyShortcutFailed(mHandler, mListener);
                } else {
                    ShortcutItem item = getItemFromIntent(extras);
                    if (item != null) {
                        notifyShortcutCreated(mHandler, mListener, item);
                    } else {
                        notifyShortcutFailed(mHandler, mListener);
                    }
                }
            } else {
                notifyShortcutFailed(mHandler, mListener);
            }
        }
    }

    private final Context mContext;
    private final ResourceManager mResourceManager;
    private final Storage mStorage;
    private final ObserverList<OnShortcutEventListener> mListeners =
            new ObserverList<OnShortcutEventListener>();
    private final Handler mMainThreadHandler;
    private IntentHandler mIntentHandler;

    /**
     * Creates a new instance of this class.
     *
     * @param context the application context used by this class.
     * @param resourceManager the resource manager.
     * @param storage the storage.
     */
    public ShortcutManager(Context context, ResourceManager resourceManager, Storage storage) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mResourceManager = resourceManager;
        mStorage = storage;
    }

    /**
     * Adds the given shortcut to the correct desktop.
     *
     * @param item the shortcut to add.
     * @param duplicate is duplicates allowed.
     * @return true if the shortcut is added successfully, otherwise false.
     */
    private boolean addShortCut(ShortcutItem item, boolean duplicate) {
        Grid grid = DesktopPresenter.createDesktopGrid(mResourceManager);
        String pageViewName = getDesktopPageViewNameForHomeMode();
        boolean added = DesktopModel.writeShortcutToStorage(item, duplicate, mStorage, mContext,
                grid, mMainThreadHandler, pageViewName);
        if (added) {
            notifyShortcutAdded(item);
        }
        return added;
    }

    /**
     * Gets the duplicate flag from an intent bundle.
     *
     * @param extras the intent bundle.
     * @return true if allowed to add duplicates, otherwise false.
     */
    private boolean getDuplicateFlagFromIntent(Bundle extras) {
        return extras.getBoolean("duplicate", true);
    }

    /**
     * Gets the icon bitmap from an intent bundle.
     *
     * @param extras the intent bundle.
     * @return the icon bitmap, or null if no icon was found in the bundle.
     */
    private Bitmap getIconFromIntent(Bundle extras) {
        Bitmap icon = null;
        Parcelable iconValue = extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        if (iconValue != null && iconValue instanceof Bitmap) {
            icon = (Bitmap) iconValue;
        }
        return icon;
    }

    /**
     * Gets the icon resource from an intent bundle.
     *
     * @param extras the intent bundle.
     * @return the icon resource, or null if not available.
     */
    private Intent.ShortcutIconResource getIconResourceFromIntent(Bundle extras) {
        Intent.ShortcutIconResource iconResource = null;
        Parcelable iconResourceObject = extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (iconResourceObject != null
                && iconResourceObject instanceof Intent.ShortcutIconResource) {
            iconResource = (Intent.ShortcutIconResource) iconResourceObject;
        }
        return iconResource;
    }

    /**
     * Gets a shortcut item from the given intent bundle.
     *
     * @param extras the intent bundle.
     * @return a shortcut item if all the necessary information was available in the bundle,
     *         otherwise null.
     */
    private ShortcutItem getItemFromIntent(Bundle extras) {
        ShortcutItem item = null;
        Intent shortcutIntent = extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcutIntent != null) {
            Intent.ShortcutIconResource iconResource = getIconResourceFromIntent(extras);
            String iconPackage = iconResource != null ? iconResource.packageName : null;
            String iconResourceName = iconResource != null ? iconResource.resourceName : null;

            Bitmap icon = null;
            Bitmap iconValue = getIconFromIntent(extras);
            if (iconValue != null) {
                // Make sure the icon has the approved size
                icon = createShortcutIcon(iconValue);
            }
            String title = extras.getString(Intent.EXTRA_SHORTCUT_NAME);
            if (title == null) {
                title = "";
            }

            item = new ShortcutItem(iconPackage, title, shortcutIntent);
            item.setShortcutData(icon, iconPackage, iconResourceName);
        }
        return item;
    }

    /**
     * Notifies all registered listeners that a shortcut has been added to storage.
     *
     * @param item the item that was added.
     */
    private void notifyShortcutAdded(final ShortcutItem item) {
        ObserverList.DispatchRunnable<OnShortcutEventListener> dispatch =
                new ObserverList.DispatchRunnable<OnShortcutEventListener>() {
                    @Override
                    public void run(OnShortcutEventListener observer) {
                        observer.onShortcutAdded(item);
                    }
                };
        mListeners.notifyObservers(dispatch);
    }

    /**
     * Notify a shortcut listener that a shortcut was created.
     *
     * @param handler the handler to use or null to notify on any thread.
     * @param listener the listener to notify.
     * @param item the newly created item.
     */
    private void notifyShortcutCreated(Handler handler, final OnShortcutCreatedListener listener,
            final ShortcutItem item) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutCreated(item);
                }
            });
        } else {
            listener.onShortcutCreated(item);
        }
    }

    /**
     * Notify a shortcut listener that a shortcut request failed.
     *
     * @param handler the handler to use or null to notify on any thread.
     * @param listener the listener to notify.
     */
    private void notifyShortcutFailed(Handler handler, final OnShortcutCreatedListener listener) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutFailed();
                }
            });
        } else {
            listener.onShortcutFailed();
        }
    }

    /**
     * Adds the given listener to the list of listeners that will be notified when a shortcut is
     * added.
     *
     * @param listener the listener to add.
     * @param handler the handler on which the listener will be notified. May be null, in which case
     *                the listener will be notified on the thread calling this method.
     */
    public void addOnShortcutEventListener(OnShortcutEventListener listener, Handler handler) {
        mListeners.registerObserver(listener, handler);
    }

    /**
     * Creates a scales shortcut icon bitmap based on the given bitmap.
     *
     * @param icon the icon containing the source image, has to be at least the width/height of
     *             icon image size.
     * @return the generated bitmap.
     */
    public Bitmap createShortcutIcon(Bitmap icon) {
        int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.icon_image_size);
        return IconUtilities.createIconBitmap(icon, mContext, iconSize, iconSize,
                                              1,
                                              true);
    }

    protected String getDesktopPageViewNameForHomeMode() {
        return HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext)
                ? "desktop_automatic" : "desktop";
    }

    /**
     * Launches the given intent for a shortcut. If the listener is not null, will get notified when
     * the shortcut has been started.
     *
     * @param intent the shortcut intent.
     * @param listener the completion listener, may be null.
     * @param handler the handler used to notify the listener. May be null in which case the
     *                listener will be notified on any thread.
     */
    public void launchShortcutIntent(Intent intent, OnShortcutCreatedListener listener,
            Handler handler) {
        if (mIntentHandler != null) {
            int requestCode = mIntentHandler.generateUniqueRequestCode();
            mIntentHandler.addActivityResultListener(requestCode,
                    new ActivityResultHandler(listener, handler));
            mIntentHandler.launchActivityForResult(intent, requestCode, "");
        } else {
            Log.e("ShortcutManager", "Launching shortcut intent failed");
        }
    }

    /**
     * Called when the application receives a shortcut install request.
     *
     * @param intent the intent carrying the shortcut.
     * @return true if there was a shortcut added, otherwise false.
     */
    public synchronized boolean onReceive(Intent intent) {
        boolean added = false;
        String action = intent != null ? intent.getAction() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (action != null && extras != null && "ShortcutService.INSTALL_SHORTCUT".equals(action)) {
            ShortcutItem item = getItemFromIntent(extras);
            if (item != null) {
                added = addShortCut(item, getDuplicateFlagFromIntent(extras));
            }
        }
        return added;
    }

    /**
     * Removes a shortcut listener from the list of listeners to be notified when a shortcut is
     * added.
     *
     * @param listener the listener to remove.
     */
    public void removeOnShortcutEventListener(OnShortcutEventListener listener) {
        mListeners.unregisterObserver(listener);
    }

    /**
     * Sets the intent handler that will handle any shortcut intent calls. Has to be set for
     * shortcuts to be launched successfully.
     *
     * @param intentHandler the handler to set.
     */
    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

}
