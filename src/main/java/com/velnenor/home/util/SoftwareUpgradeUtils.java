package com.velnenor.home.util;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.Model;
import com.velnenor.home.stage.StageModel;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * This utils class that care about software upgrades:
 * <ul>
 * <li>it replicate the earlier behavior on when upgrade the software, when the Stage is added the
 * first time
 * <li>it notifys listeners when the Stage get added to the Model.
 * </ul>
 */
public class SoftwareUpgradeUtils {

    /**
     * Set only after a full pass. Once true, later load callbacks return straight away, so the
     * move happens at most once per process.
     */
    private static boolean sIsStageUpdated;
    private static SoftwareUpgradeUtils sInstance;
    private SoftwareUpgradeListener mSoftwareUpgradeListener;

    private SoftwareUpgradeUtils() {
        //Do nothing
    }

    /**
     * Get instance of the SoftwareUpgradeUtils.
     *
     * @return instance of SoftwareUpgradeUtils.
     */
    public static synchronized SoftwareUpgradeUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SoftwareUpgradeUtils();
        }
        return sInstance;
    }

    /**
     * This method is used to notify listeners that the Stage has been added to the Model.
     */
    private void notifyStageAdded() {
        if (mSoftwareUpgradeListener != null) {
            mSoftwareUpgradeListener.onStageAdded();
        }
    }

    /**
     * Registers a runnable on the given model that, once the model is loaded, moves items that
     * are supposed to be moved from desktop to Stage if the Stage has not been updated yet, and
     * calls {@link #notifyStageAdded()}.
     *
     * @param context
     *            A context to get shared preferences from
     * @param model
     *            The model whose loading triggers the check
     * @param desktopModel
     *            The instance of {@code DesktopModel} to get items from
     * @param stageModel The model the items are added to
     */

    public static void registerForUpgrades(final Context context, Model model,
            final DesktopModel desktopModel, final StageModel stageModel) {

        // The work is deferred until the model reports loaded. The runnable keeps the passed
        // context and models until then.
        model.addOnLoadedRunnable(new Runnable() {

            @Override
            public void run() {
                updateStageIfNeeded(context, desktopModel, stageModel);
            }
        });
    }

    /**
     * This method will first of all check if the Stage is not already updated when it is called.
     * If the Stage is not updated, the method will check if items are supposed to be moved from
     * desktop to Stage. If so, these items will be added to the Stage and synced.
     * After that, the shared preference "stage_added_during_upgrade"
     * will be set to {@code false}. At last will {@link #notifyStageAdded()} be called when
     * everything has been updated and the sInstance is not null.
     *
     * @param context
     *            the context to get resources and shared preferences from.
     * @param desktopModel
     *            the desktopModel to get items from.
     * @param stageModel
     *            the model class that the items should be added to.
     */
    private static void updateStageIfNeeded(Context context,
            DesktopModel desktopModel, StageModel stageModel) {
        // Returns without side effects until both models exist and are loaded. Nothing is retried
        // here, so a later load callback has to call again.
        if (sIsStageUpdated || desktopModel == null || !desktopModel.isLoaded()
                || stageModel == null || !stageModel.isLoaded()) {
            return;
        }

        ArrayList<Item> items;
        // This resource flag only decides whether items move. The preference write and the
        // notification below happen either way.
        boolean moveStage = context.getResources().getBoolean(R.bool
                .move_items_from_desktop_to_stage);
        items = desktopModel.getItemsToPutOnStage();
        // A null item list skips the move but still marks the Stage as updated.
        if (moveStage && items != null) {
            stageModel.addItems(items);
            // Sync right after adding so the moved items are persisted with the Stage.
            stageModel.syncItems();
        }
        context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("stage_added_during_upgrade", false).apply();
        // Uses the same class lock as the synchronized getInstance. If no instance was ever
        // created, no listener is told.
        synchronized (SoftwareUpgradeUtils.class) {
            if (sInstance != null) {
                sInstance.notifyStageAdded();
            }
        }
        // Assigned last, so an exception in any earlier step leaves it false and a later call runs
        // the whole pass again.
        sIsStageUpdated = true;
    }

    /**
     * Method used to remove a previously set {@link SoftwareUpgradeListener}.
     *
     * @param listener
     *            the "to be removed" {@link SoftwareUpgradeListener}.
     */
    public void removeSoftwareUpgradeListener(SoftwareUpgradeListener listener) {
        // Compared by identity. Removing a listener that was already replaced leaves the newer one
        // in place.
        if (mSoftwareUpgradeListener == listener) {
            mSoftwareUpgradeListener = null;
        }
    }

    /**
     * Method used to set a {@link SoftwareUpgradeListener}, it can be removed at any time
     * with {@link #removeSoftwareUpgradeListener(SoftwareUpgradeListener)}.
     *
     * @param softwareUpgradeListener
     *            the {@link SoftwareUpgradeListener} set.
     */
    public void setSoftwareUpgradeListener(SoftwareUpgradeListener softwareUpgradeListener) {
        // Holds a single listener and replaces any previous one.
        mSoftwareUpgradeListener = softwareUpgradeListener;
    }

    /**
     * Listener interface used for listening on software upgrade events.
     */

    public interface SoftwareUpgradeListener {
        /**
         * This method will be called when the Stage has been added.
         */
        void onStageAdded();
    }
}
