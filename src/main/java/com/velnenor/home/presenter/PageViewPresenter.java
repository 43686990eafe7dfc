/*
 * Turns clicks on launcher page items into actions: launching apps, opening folders, and offering
 * uninstall, disable or removal dialogs for apps and shortcuts. A subclass supplies the app-start
 * counter and calls setPageViewGroup, setFolderOpener and setOpenFolderListener before item clicks
 * arrive, because the folder paths use those fields directly. Clicks are handled by
 * handleItemViewClickInNormalMode or handleItemViewClickInEditMode. Edit-mode clicks go through
 * handleUninstall, which picks one of four dialogs from PackageHandler checks. Launches and
 * confirmed removals are counted through StatisticsManager and reported with TrackingUtil under a
 * category derived from the model's page view name.
 */
package com.velnenor.home.presenter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisableApplicationDialogFragment;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.NonUninstallableAppInfoDialogFragment;
import com.velnenor.home.NonUninstallableDialogFragment;
import com.velnenor.home.UninstallApplicationDialogFragment;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageViewGroup;

/**
 * Keeps track of all the interaction on the PageView level, passing on view
 * callbacks to the reacting component.
 * Some interaction is handled here (launching apps), but some passed further
 * to the PageView.
 */
public abstract class PageViewPresenter implements ActivityResultHandler.ActivityResultListener {

    private final Model mModel;

    protected final Context mContext;

    protected final StatisticsManager mStatisticsManager;

    protected final UserSettings mUserSettings;

    protected final Scene mScene;

    protected final IntentHandler mIntentHandler;

    protected final PackageHandler mPackageHandler;

    protected final FragmentHandler mFragmentHandler;

    /**
     * Set after construction through setPageViewGroup; its Z location is passed to the folder
     * opener when a folder is opened.
     */
    protected PageViewGroup mPageViewGroup;

    protected FolderOpener mFolderOpener;

    protected FolderOpener.OpenFolderListener mOpenFolderListener;

    /**
     * Incremented once for each uninstall or disable that is reported, whichever dialog confirmed
     * it.
     */
    protected int mTrackUninstallCount = 0;

    /**
     * The view whose click last launched something, kept so onResume can clear its stay-pressed
     * state when the user returns.
     */
    private PageItemView mClickedView;

    /**
     * Instantiates a new page view presenter.
     *
     * @param scene The scene.
     * @param model The home model.
     * @param intentHandler the intent handler.
     */
    protected PageViewPresenter(Scene scene, Model model, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, StatisticsManager statisticsManager,
            UserSettings userSettings) {
        mScene = scene;
        mContext = mScene.getContext();
        mModel = model;
        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mStatisticsManager = statisticsManager;
        mUserSettings = userSettings;
    }

    /**
     * Prefers the model's resource label and falls back to the raw package name when the model has
     * no resource for the item, so a label is returned even for items the model has not loaded.
     */
    private String createAppLabel(Item clickedItem) {
        ResourceItem resourceItem = mModel.getResource(clickedItem);
        String appLabel;
        if (resourceItem != null) {
            appLabel = resourceItem.getLabel();
        } else {
            // Fallback
            appLabel = clickedItem.getPackageName();
        }
        return appLabel;
    }

    private void showCustomDeleteDialog(ActivityItem activityItem) {
        String appLabel = createAppLabel(activityItem);
        UninstallApplicationDialogFragment dialogFragment = UninstallApplicationDialogFragment.newInstance(
                DialogFactory.Action.UNINSTALL_APP.getActionCode(), appLabel, activityItem.getPackageName(),
                activityItem.getName()
        );
        dialogFragment.setEventListener(new HomeDialogFragment.HomeDialogFragmentEventListenerBase() {
            @Override
            public void onDialogButtonClicked(int actionCode, Bundle bundle) {
                if (actionCode == DialogFactory.Action.UNINSTALL_APP.getActionCode()) {

                    // Package and activity names are read back from the bundle the dialog hands
                    // over, under keys that must match what the dialog fragment stores.
                    String packageName = bundle.getString("applicationPackageName");
                    String activityName  = bundle.getString("appName");
                    // Starts the uninstall through PackageInstaller, with a broadcast of the app's
                    // own uninstall action as the status target. The event is tracked at once
                    // rather than when that status arrives.
                    IntentSender intentSender = PendingIntent.getBroadcast(mContext, 0,new Intent("com.velnenor.uninstall.action"), 0).getIntentSender();
                    PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
                    installer.uninstall(packageName, intentSender);
                    trackUninstallEvent(packageName, activityName,
                            android.os.Process.myUserHandle());
                }
            }
        });
        DialogFactory.showDialog(DialogFactory.Action.UNINSTALL_APP.getTag(), dialogFragment);
    }

    private void showDisableDialog(ActivityItem activityItem) {
        String appLabel = createAppLabel(activityItem);
        DisableApplicationDialogFragment dialogFragment = DisableApplicationDialogFragment.newInstance(
                DialogFactory.Action.DISABLE_APP.getActionCode(), appLabel, activityItem.getPackageName(),
                activityItem.getName()
        );
        dialogFragment.setEventListener(new HomeDialogFragment.HomeDialogFragmentEventListenerBase() {
            @Override
            public void onDialogButtonClicked(int actionCode, Bundle bundle) {
                if (actionCode == DialogFactory.Action.DISABLE_APP.getActionCode()) {
                    String packageName = bundle.getString("applicationPackageName");
                    String activityName  = bundle.getString("appName");

                    // Disables the app for the current user instead of removing it. It is still
                    // reported as an "AppUninstalled" event and counted in mTrackUninstallCount.
                    mContext.getPackageManager()
                        .setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                    trackUninstallEvent(packageName, activityName,
                            android.os.Process.myUserHandle());
                }
            }});
        DialogFactory.showDialog(DialogFactory.Action.DISABLE_APP.getTag(), dialogFragment);
    }

    /**
     * Used for work-profile items and active device-manager apps: the platform's uninstall screen
     * runs for the item's own user, and the event is tracked only if that screen returns
     * RESULT_OK.
     */
    private void showSystemDeleteDialog(final ActivityItem activityItem) {
        Uri packageUri = Uri.parse("package:" + activityItem.getPackageName());

        Intent uninstallIntent =
                new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);

        uninstallIntent.putExtra(Intent.EXTRA_USER, activityItem.getUser());
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The listener is registered under a fresh request code before the activity launches, so
        // the result is routed back to this receiver and not to another pending request.
        final int uninstallRequestCode = mIntentHandler.generateUniqueRequestCode();
        ActivityResultHandler.ActivityResultListener uninstallReceiver = new ActivityResultHandler.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == uninstallRequestCode && resultCode == Activity.RESULT_OK) {
                    String packageName = activityItem.getPackageName();
                    String activityName = activityItem.getName();
                    UserHandle userHandle = activityItem.getUser();
                    trackUninstallEvent(packageName, activityName, userHandle);
                }
            }
        };
        mIntentHandler.addActivityResultListener(uninstallRequestCode, uninstallReceiver);
        mIntentHandler.launchActivityForResult(uninstallIntent, uninstallRequestCode, "");
    }

    /**
     * For items PackageHandler reports as unloadable, confirming only removes the package from the
     * launcher's data through packageRemoved. Nothing is uninstalled on the device.
     */
    private void showUnloadableDialog(final ActivityItem activityItem) {
        final String appLabel = createAppLabel(activityItem);
        DeleteUnloadableAppDialogFragment dialogFragment = DeleteUnloadableAppDialogFragment.newInstance(
                DialogFactory.Action.DELETE_UNLOADABLE_APP.getActionCode(), appLabel, activityItem.getPackageName(),
                activityItem.getUser()
        );
        dialogFragment.setEventListener(new HomeDialogFragment.HomeDialogFragmentEventListenerBase() {
            @Override
            public void onDialogButtonClicked(int actionCode, Bundle bundle) {
                if (actionCode == DialogFactory.Action.DELETE_UNLOADABLE_APP.getActionCode()) {
                    String packageName = bundle.getString("applicationPackageName");
                    UserHandle userHandle = (UserHandle) bundle.getParcelable("user");
                    // Both values are read from the dialog's bundle; if either is missing,
                    // confirming does nothing.
                    if (packageName != null && userHandle != null) {
                        mPackageHandler.packageRemoved(packageName, userHandle);
                    }
                }
            }
        });
        DialogFactory.showDialog(DialogFactory.Action.DELETE_UNLOADABLE_APP.getTag(), dialogFragment);
    }

    /**
     * Only every twentieth launch in the count is reported, with the value standing for the
     * launches it covers. Count 1 sends value 1; counts 2 to 20 send nothing; count 21 sends 20;
     * count 41 sends 20 again.
     */
    private void trackAppLaunchedEvent(Item item) {
        int trackedStartCount = incrementTrackSessionAppStartCount();
        if (trackedStartCount % 20 == 1) {
            TrackingUtil.sendEvent(getTrackingCategory(), "AppLaunched",
                    TrackingUtil.getTrackingName(item),
                    trackedStartCount > 1 ? 20L : 1L);
        }
    }

    /**
     * Must increment and return the subclass's running count of app starts; trackAppLaunchedEvent
     * samples events from the value returned.
     */
    protected abstract int incrementTrackSessionAppStartCount();

    /**
     * The label is "package/activity" and the value is the app's recorded start count for that
     * user, which shows how much a removed app had been used.
     */
    private void trackUninstallEvent(String packageName, String activityName, UserHandle user) {
        ++mTrackUninstallCount;
        TrackingUtil.sendEvent(getTrackingCategory(), "AppUninstalled",
                packageName + "/" + activityName,
                mStatisticsManager.getStartCount(packageName, activityName, user));
    }

    /**
     * Gets the page view presenter's page view group.
     *
     * @return the page view group
     */
    public PageViewGroup getPageViewGroup() {
        return mPageViewGroup;
    }

    /**
     * Gets the view name.
     *
     * @return the view name
     */
    protected String getPageViewName() {
        return mModel.getPageViewName();
    }

    /**
     * Returns the tracking category.
     *
     * @return The tracking category constant string
     */
    public String getTrackingCategory() {
        return TrackingUtil.getTrackingCategory(getPageViewName());
    }

    /**
     * Handles a click of the provided page view in edit/uninstall mode.
     *
     * @param view the clicked view
     * @param uninstallMode whether an uninstall should be offered for the item
     * @return If the view click has been handled.
     */
    protected boolean handleItemViewClickInEditMode(PageItemView view, boolean uninstallMode) {
        // Activity and shortcut items either get the uninstall flow or an explanation dialog.
        // Folders are opened in the page's uninstall display mode so their contents can be edited
        // too. Any other item returns false.
        Item clickedItem = view.getItem();
        boolean handled = false;
        if (clickedItem instanceof ActivityItem || clickedItem instanceof ShortcutItem) {
            if (uninstallMode) {
                handleUninstall(clickedItem);
            } else {
                showCannotUninstallDialog(clickedItem);
            }
            handled = true;
        } else if (clickedItem instanceof FolderItem && view instanceof FolderItemView) {
            int folderUninstallMode = FolderOpener.getOpenFolderUninstallMode(getPageViewName());
            mFolderOpener.open((FolderItemView) view, folderUninstallMode,
                    mPageViewGroup.getLocationZ());
            // The listener is added again on every folder open.
            mFolderOpener.addOpenFolderListener(mOpenFolderListener);
            handled = true;
        }
        return handled;
    }

    /**
     * Handles a normal click of the provided page view.
     *
     * @param view the clicked view
     * @return If the view click has been handled.
     */
    protected boolean handleItemViewClickInNormalMode(PageItemView view, Item item) {
        // Folders open in the page's normal display mode. For any other view the view launches its
        // own item, and only a successful launch is remembered, counted and reported. The folder
        // branch leaves handled as false.
        boolean handled = false;
        if (view instanceof FolderItemView) {
            int displayMode = FolderOpener.getOpenFolderNormalMode(getPageViewName());
            mFolderOpener.open((FolderItemView) view, displayMode, mPageViewGroup.getLocationZ());
            mFolderOpener.addOpenFolderListener(mOpenFolderListener);
        } else {
            handled = view.handleClick(mContext);
            if (handled) {
                mClickedView = view;
                mStatisticsManager.incrementStartCount(item);
                trackAppLaunchedEvent(item);
            }
        }
        return handled;
    }

    /**
     * Checks run in a fixed order and the first match wins. An unloadable item gets the removal
     * dialog even if it is also uninstallable; an uninstallable item is never offered disable; an
     * item matching none of the checks gets no dialog.
     */
    protected void handleUninstall(Item item) {
        ActivityItem activityItem = null;
        if (item instanceof ActivityItem) {
            activityItem = (ActivityItem) item;
        } else if (item instanceof ShortcutItem) {
            // A shortcut is converted to the launcher activity it points at, so removal acts on
            // the app behind the shortcut.
            activityItem = ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
        }
        if (activityItem != null) {
            if (mPackageHandler.isActivityUnloadable(activityItem)) {
                showUnloadableDialog(activityItem);
            } else if (mPackageHandler.isActivityUninstallable(activityItem)) {
                // Work-profile items and active device-manager apps go through the platform's
                // uninstall screen; all other uninstallable apps get the launcher's own
                // confirmation dialog.
                if (mPackageHandler.isWorkActivityItem(activityItem) ||
                        mPackageHandler.isActivatedDeviceManagerApp(activityItem)) {
                    showSystemDeleteDialog(activityItem);
                } else {
                    showCustomDeleteDialog(activityItem);
                }
            } else if (mPackageHandler.isActivityDisableable(activityItem)){
                showDisableDialog(activityItem);
            }
        }
    }

    public void onDestroy() {
    }

    /**
     * Callback when a user resumes their usage of the application.
     */
    public void onResume() {
        // Reset pressed state.
        if (mClickedView != null) {
            mClickedView.setStayPressed(false);
            mClickedView = null;
        }
    }

    /**
     * Sets the folder opener, which deals with opening and closing of folders.
     *
     * @param folderOpener the folder opener
     */
    public void setFolderOpener(FolderOpener folderOpener) {
        mFolderOpener = folderOpener;
    }

    /**
     * Sets a listener for when folder opening state has changed.
     *
     * @param openFolderListener the open folder listener
     */
    protected void setOpenFolderListener(FolderOpener.OpenFolderListener openFolderListener) {
        mOpenFolderListener = openFolderListener;
    }

    /**
     * Sets the page view group associated with the presenter.
     *
     * @param pageViewGroup the page view group
     */
    public void setPageViewGroup(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
    }

    /**
     * Shows the app-info variant when both a class and a package name are known, which happens for
     * activity and shortcut items with non-null names. Any other item, or a null name, falls back
     * to the plain dialog that only shows the label.
     */
    protected void showCannotUninstallDialog(Item item) {
        String appLabel = createAppLabel(item);
        String className = null;
        String packageName = null;
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            className = activityItem.getName();
            packageName = item.getPackageName();
        } else if (item instanceof ShortcutItem){
            ShortcutItem shortcutItem = (ShortcutItem) item;
            className = shortcutItem.getClassName();
            packageName = item.getPackageName();
        }
        if (className != null && packageName != null) {
            NonUninstallableAppInfoDialogFragment dialogFragment = NonUninstallableAppInfoDialogFragment.newInstance(
                    DialogFactory.Action.NON_UNINSTALLABLE_APPINFO.getActionCode(), appLabel, packageName,
                    className
            );
            DialogFactory.showDialog(DialogFactory.Action.NON_UNINSTALLABLE_APPINFO.getTag(), dialogFragment);
        } else {
            NonUninstallableDialogFragment dialogFragment = NonUninstallableDialogFragment.newInstance(
                    DialogFactory.Action.NON_UNINSTALLABLE.getActionCode(), appLabel
            );
            DialogFactory.showDialog(DialogFactory.Action.NON_UNINSTALLABLE.getTag(), dialogFragment);
        }

    }
}
