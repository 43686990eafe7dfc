/*
 * Chooses which customizations still need to run and runs them on a background thread once
 * packages have loaded. The public customize posts a CheckCustomizationDone task. That task reads
 * a bit mask of completed customizations from shared preferences and fills mCustomizations: it
 * takes all of them when the configuration changed or nothing has run yet, and otherwise those
 * whose bit is clear. It then either reports completion at once or registers a CustomizationRunner
 * with the PackageHandler. The runner applies each customization, sets its bit, and notifies
 * listeners. initialize must be called before customize, and destroy stops the thread.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.ConfigPreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeConfigStateHandler;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.util.ObserverList;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

public class CustomizationProcess{

    private static final String TAG = "CustomizationProcess";
    private static final String CUSTOMIZATION_PREFS = "cust_shared_prefs";
    private static final String PREFERENCE_CUSTOMIZATION_COMPLETED = "cust_completed";
    private static final String PREFERENCE_STAGE_ITEMS_ADDED_DURING_UPGRADE =
            "stage_added_during_upgrade";

    /**
     * A mask of zero means that no customization has completed.
     */
    private static final int NO_CUSTOMIZATION = 0x0;
 
    /**
     * Listeners that receive the start and completion callbacks, each registered together with a
     * handler.
     */
    private final ObserverList<CustomizeListener> mCustomizationListeners =
            new ObserverList<CustomizeListener>();

    /**
     * Customizations selected for the current run. The same list object is passed to the runner
     * and later used by finalizeCustomization. customize and destroy clear it.
     */
    private final ArrayList<Customization> mCustomizations =
        new ArrayList<Customization>();

    private HandlerThread mBackgroundThread;

    /**
     * Created by initialize. customize posts to it, so calling customize before initialize fails
     * on a null handler.
     */
    private Handler mBackgroundHandler;

    /**
     * -1 means the mask has not been read yet; otherwise this is the cached mask. Once cached, it
     * is not read again, so every later check and update works on this copy.
     */
    private int mCustomizationCompleted = -1;

    /**
     * Passed to listeners as addedItemsToStage. It is read when the notification is dispatched,
     * not when the notification is created.
     */
    private boolean mStageAddedDuringUpgrade = false;

    public interface CustomizeListener {

        /**
         * Called before starting customization.
         */
        public void onCustomizationStarted();

        /**
         * Called after customization is done.
         *
         * @param success <code>true</code> if success, else <code>false</code>.
         * @param didExecute <code>true</code> if the customizations got executed.
         * @param addedItemsToStage <code>true</code> if items got added to the stage.
         */
        public void onCustomizationCompleted(
                boolean success, boolean didExecute, boolean addedItemsToStage);

    }

    public class CustomizationRunner implements PackageHandler.OnPackagesLoadedListener {

        private final ArrayList<Customization> mCustomizations;
        private final Context mContext;
        /**
         * Captured in the constructor, before this run sets any bits. For example, if the stored
         * mask is 1, every preCustomization call receives 1, even though earlier customizations in
         * the same run have already set their bits.
         */
        private final int mCustomizationsCompletedMask;

        public CustomizationRunner(Context context, ArrayList<Customization> customizations) {
            mContext = context;
            mCustomizations = customizations;
            mCustomizationsCompletedMask = getCustomizationsCompleted(mContext);
        }

        /**
         * Writes the loaded grid configuration to both the wanted and current grid preferences,
         * then marks the configuration state unchanged.
         */
        private void updateHomeConfigurationState() {
            String loadedConfiguration = HomeApplication.getResourceManager(mContext)
                    .getLoadedConfiguration();
            if (loadedConfiguration != null) {
                ConfigPreferenceManager configPrefs = new ConfigPreferenceManager(mContext);
                configPrefs.setWantedGrid(loadedConfiguration);
                configPrefs.setCurrentGrid(loadedConfiguration);
            }
            HomeConfigStateHandler.setState(HomeConfigStateHandler.ConfigState.UNCHANGED);
        }

        @Override
        public void onPackagesLoaded() {
            // Only a thrown error sets this to false; an applyCustomization call that returns
            // false only logs.
            boolean result = true;
            try {
                // Every preCustomization call finishes before any customization clears or applies
                // data.
                for (Customization customizable : mCustomizations) {
                    customizable.preCustomization(mCustomizationsCompletedMask);
                }

                for (Customization customizable : mCustomizations) {
                    // Clears data from an earlier run before it is applied again.
                    customizable.clearData();
                    if (!customizable.applyCustomization()) {
                        Log.e(TAG, "Couldn't customize " + customizable.getName());
                    }

                    customizable.storeData();
                    // The bit is set after storeData even when applyCustomization returned false,
                    // so that customization is not selected again on a later check. If storeData
                    // throws, the bit stays clear and the remaining customizations are skipped.
                    setCustomizationComplete(mContext, true, customizable);
                }

                for (Customization customizable : mCustomizations) {
                    customizable.postCustomization();
                }
                // Grid preferences are touched only when the configuration state has changed.
                if (HomeConfigStateHandler.getState()
                        != HomeConfigStateHandler.ConfigState.UNCHANGED) {
                    updateHomeConfigurationState();
                }
            } catch (Throwable t) {
                Log.e(TAG, "Couldn't execute customization", t);
                result = false;
            } finally {
                // Runs on every path, so listeners always hear of the end of the run. didExecute
                // is set equal to success, so a thrown error reports that nothing executed.
                notifyListenersComplete(result, result);
            }
        }
    }

    public class CheckCustomizationDone implements Runnable {

        /**
         * Copy of the candidate list. It is filtered into the outer mCustomizations, and the copy
         * itself is left unchanged.
         */
        private final ArrayList<Customization> mCheckCustomizations =
                new ArrayList<>();
        private final Context mContext;
        private final PackageHandler mPackageHandler;

        public CheckCustomizationDone(Context context, PackageHandler packageHandler,
                List<Customization> customizations) {
            mContext = context;
            mPackageHandler = packageHandler;
            mCheckCustomizations.addAll(customizations);
        }

        @Override
        public void run() {
            int completedMask = getCustomizationsCompleted(mContext);
            // When the configuration has changed, every candidate runs regardless of the mask, and
            // the stage flag keeps its in-memory value.
            if (HomeConfigStateHandler.hasConfigChanged()) {
                mCustomizations.addAll(mCheckCustomizations);
            } else if (completedMask == NO_CUSTOMIZATION) {
                // No customization has been executed earlier
                mCustomizations.addAll(mCheckCustomizations);
                // First run: the stored stage flag is reset to false.
                setStageAddedDuringUpgrade(mContext,false);
            } else {
                // Loads the stored flag so listeners report the value saved by an earlier run.
                initStageAddedDuringUpgrade(mContext);
                Customization stageFixedCustomization = null;
                boolean desktopCompleted = false;
                boolean stageCompleted = false;
                for (Customization customization : mCheckCustomizations) {
                    boolean completed = isCustomizationCompleted(mContext, customization);

                    // If several candidates have the same type, the last one checked decides that
                    // type's completed flag.
                    if (customization instanceof ManualDesktopCustomization) {
                        desktopCompleted = completed;
                    } else if (customization instanceof StageFixedCustomization) {
                        stageCompleted = completed;
                        stageFixedCustomization = customization;
                    }

                    // Only candidates whose bit is clear are added to this run.
                    if (!completed) {
                        mCustomizations.add(customization);
                    }
                }

                // Desktop customization ran earlier but stage customization did not. If the
                // boolean resource is set, the stage customization is dropped from this run and
                // marked complete without being applied. In both cases, the stage flag is saved as
                // true.
                if (desktopCompleted && !stageCompleted) {
                    if (mContext.getResources().getBoolean(R.bool.move_items_from_desktop_to_stage)) {
                        if (stageFixedCustomization != null) {
                            mCustomizations.remove(stageFixedCustomization);
                            setCustomizationComplete(mContext, true, stageFixedCustomization);
                        }
                    }
                    setStageAddedDuringUpgrade(mContext, true);
                }
            }
            // Nothing to run: listeners get a completion with success true and didExecute false,
            // and no start callback.
            if (mCustomizations.isEmpty()) {
                notifyListenersComplete(true, false);
            } else {
                CustomizationRunner customRunner = new CustomizationRunner(
                        mContext, mCustomizations);
                // Listeners get the start callback before package loading begins.
                notifyListenersStarting();
                mPackageHandler.load();
                // The runner's onPackagesLoaded is delivered through the background handler.
                mPackageHandler.addOnPackagesLoadedListener(customRunner, mBackgroundHandler);
            }
        }
    }

    public void initialize() {
        mBackgroundThread = new HandlerThread(TAG);
        mBackgroundThread.start();
        Looper looper = mBackgroundThread.getLooper();

        // getLooper returns null if the thread is not alive.
        if (looper == null) {
            throw new IllegalStateException();
        }
        mBackgroundHandler = new Handler(looper);

    }

    /**
     * Moves the selection work onto the background thread.
     */
    private void customize(
            Context context, PackageHandler packageHandler, List<Customization> customizationList) {
        mBackgroundHandler.post(new CheckCustomizationDone(context,
                packageHandler, customizationList));
    }

    /**
     * Reads the stored mask on the first call only; later calls return the cached value.
     */
    private int getCustomizationsCompleted(Context context) {
        if (mCustomizationCompleted == -1) {
            SharedPreferences preferences = context.getSharedPreferences(
                    CUSTOMIZATION_PREFS, Context.MODE_PRIVATE);
            mCustomizationCompleted = preferences.getInt(
                    PREFERENCE_CUSTOMIZATION_COMPLETED, NO_CUSTOMIZATION);
        }
        return mCustomizationCompleted;
    }

    private void initStageAddedDuringUpgrade(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                CUSTOMIZATION_PREFS, Context.MODE_PRIVATE);
        mStageAddedDuringUpgrade =
                preferences.getBoolean(PREFERENCE_STAGE_ITEMS_ADDED_DURING_UPGRADE, false);
    }

    private boolean isCustomizationCompleted(Context context, Customization customization) {
        int completedMask = getCustomizationsCompleted(context);
        // True if any bit of the identifier is set in the mask. Example: with mask 0b0110,
        // identifier 0b0100 gives 0b0100, so it is completed; identifier 0b1000 gives 0, so it is
        // not. An identifier of 0 never counts as completed.
        return (completedMask & customization.getCustomizationIdentifier()) > NO_CUSTOMIZATION;
    }

    public void addCustomizationListener(CustomizeListener listener, Handler handler) {
        mCustomizationListeners.registerObserver(listener, handler);
    }

    public void customize(Context context,
                          PackageHandler packageHandler,
                          CustomizationFactory customizationFactory) {

        // Cleared on the calling thread before the selection task is posted.
        mCustomizations.clear();
        customize(context, packageHandler, customizationFactory.getCustomizations());
    }

    public void destroy() {
        mCustomizations.clear();
        mCustomizationListeners.unregisterAll();
        // Drops pending posts before quitting, so a queued selection task does not run.
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.getLooper().quitSafely();
        mBackgroundThread.quitSafely();
    }

    /**
     * Only the customizations selected by the last check are finalized. The list is empty if
     * nothing needed to run or if destroy was called.
     */
    public void finalizeCustomization() {
        for (Customization customization : mCustomizations) {
            customization.finalizeCustomization();
        }
    }

    private void notifyListenersStarting() {

        ObserverList.DispatchRunnable<CustomizeListener> dispatchRunnable =
                new ObserverList.DispatchRunnable<CustomizeListener>() {
                    @Override
                    public void run(CustomizeListener listener) {
                        listener.onCustomizationStarted();
                    }
                };
        mCustomizationListeners.notifyObservers(dispatchRunnable);
    }

    private void notifyListenersComplete(final boolean success, final boolean didRun) {
        ObserverList.DispatchRunnable<CustomizeListener> dispatchRunnable =
                new ObserverList.DispatchRunnable<CustomizeListener>() {
                    @Override
                    public void run(CustomizeListener listener) {
                        listener.onCustomizationCompleted(success, didRun, mStageAddedDuringUpgrade);
                    }
                };
        mCustomizationListeners.notifyObservers(dispatchRunnable);
    }

    /**
     * Reads the stored mask directly from preferences, bypassing the instance cache.
     */
    public static int readCustomization(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                CUSTOMIZATION_PREFS, Context.MODE_PRIVATE);

        return sharedPreferences.getInt(
                PREFERENCE_CUSTOMIZATION_COMPLETED, NO_CUSTOMIZATION);

    }

    /**
     * Sets or clears the given bits in the cached mask, then writes the whole mask. Example: with
     * a mask of 0b0011, passing mask 0b0100 and true gives 0b0111; passing 0b0001 and false gives
     * 0b0010.
     */
    private void setCustomizationBitmask(Context context, int mask, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                CUSTOMIZATION_PREFS, Context.MODE_PRIVATE);

        // Initialize customization mask.
        if (mCustomizationCompleted == -1) {
            mCustomizationCompleted = sharedPreferences.getInt(
                    PREFERENCE_CUSTOMIZATION_COMPLETED, NO_CUSTOMIZATION);
        }

        if (value) {
            mCustomizationCompleted |= mask;
        } else {
            mCustomizationCompleted &= ~mask;
        }

        // commit writes synchronously. If the write fails, it is only logged, and the cache keeps
        // the new mask.
        if (!sharedPreferences.edit().putInt(
                PREFERENCE_CUSTOMIZATION_COMPLETED, mCustomizationCompleted).commit()) {
            Log.e(TAG, "Couldn't write preferences");
        }
    }

    private void setCustomizationComplete(Context context,
                                          boolean value,
                                          Customization customization)
    {
        setCustomizationBitmask(context, customization.getCustomizationIdentifier(), value);
    }

    private void setStageAddedDuringUpgrade(Context context, boolean added) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                CUSTOMIZATION_PREFS, Context.MODE_PRIVATE);
        boolean result = sharedPreferences.edit()
                .putBoolean(PREFERENCE_STAGE_ITEMS_ADDED_DURING_UPGRADE, added)
                .commit();
        // The in-memory flag changes even when the write fails.
        mStageAddedDuringUpgrade = added;
        if (!result) {
            Log.e(TAG, "Could not write move desktop items to stage preference");
        }
    }
}
