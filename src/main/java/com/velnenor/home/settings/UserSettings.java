package com.velnenor.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.velnenor.home.desktop.DesktopPreferenceManager;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.iconpacks.IconPacksUtility;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for user settings.
 *
 * Always get and set user settings through this class.
 * To get notified when user settings change, implement UserSettingsListener.
 */
public class UserSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;

    private final Handler mMainHandler;

    private final List<ResourceHandler> mResourceHandlers = new ArrayList<>();
    private final List<UserSettingsListener> mListeners = new ArrayList<>();

    private final int mDefaultIconSize;
    private final int mDefaultAppTrayIconSize;
    private final int mDefaultStageIconSize;
    private final boolean mDefaultStraightToDesktopMode;
    private final boolean mDefaultShowStageLabels;
    private final boolean mDefaultAutoPackItems;
    private final boolean mDefaultAutomaticDesktopEnabled;
    private final PageTransition mDefaultPageTransition;
    private final boolean mDefaultIsKeyboardShownInSearchApps;
    private final boolean mDefaultPersonalizeRecommendations;
    private final boolean mDefaultOnlineSuggestionsOn;

    private String mIconMode = "default";

    private boolean mOnlineSuggestionsFeatureOn;

    /**
     * The volatile fields are written by load tasks on the storage executor and read from the main
     * thread.
     */
    private volatile int mIconSize;
    private volatile int mAppTrayIconSize;
    private volatile int mStageIconSize;

    private volatile boolean mLoaded;
    private volatile boolean mStraightToDesktopMode;
    private volatile boolean mShowStageLabels;
    private volatile boolean mAutoPackItems;
    private volatile boolean mAutomaticDesktop;
    private volatile boolean mIsKeyboardShownInSearchApps;
    private volatile boolean mAllowRotate;
    private volatile PageTransition mPageTransition;
    private volatile boolean mPersonalizeRecommendations;
    private volatile boolean mOnlineSuggestionsOn;
    private volatile IconPack mIconPack;

    /**
     * Available page transitions.
     */
    public enum PageTransition {
        FLAT(R.drawable.page_transition_flat, R.string.page_transition_flat_title),
        FLOW(R.drawable.page_transition_flow, R.string.page_transition_flow_title),
        CONCAVE(R.drawable.page_transition_concave, R.string.page_transition_concave_title),
        CONVEX(R.drawable.page_transition_convex, R.string.page_transition_convex_title),
        WINDMILL(R.drawable.page_transition_windmill, R.string.page_transition_windmill_title);

        private final int mAnimationResId;
        private final int mTitleResId;

        private PageTransition(int resId, int titleId) {
            mAnimationResId = resId;
            mTitleResId = titleId;
        }

        /**
         * Returns the resource id for the animation.
         * @return The animation resource id.
         */
        public int getAnimationResId() {
            return mAnimationResId;
        }

        /**
         * Returns the title resource id.
         * @return The title resource id.
         */
        public int getTitleResId() {
            return mTitleResId;
        }
    }

    /**
     * Icon types.
     */
    public enum IconType {
        DESKTOP_ICON,
        APPTRAY_ICON,
        STAGE_ICON,
        ICON_RESOURCE
    }

    /**
     * User setting listener.
     */
    public interface UserSettingsListener {

        /**
         * Called when the preferences have been loaded, since preferences is loaded asynchronously.
         */
        void onUserSettingsLoaded();

        /**
         * Called when the allow-rotate user setting changes.
         * @param allow true if allow rotate, false otherwise.
         */
        void onAllowRotateChanged(boolean allow);

        /**
         * Called when the desktop auto-pack items user setting changes.
         */
        void onAutoArrangeItemsChanged(boolean isEnabled);

        /**
         * Called when the icon pack has changed.
         */
        void onIconPackChanged();

        /**
         * Called when the icon size user setting changes.
         */
        void onIconSizeChanged();

        /**
         * Called when the desktop default mode setting has changed.
         */
        void onHomeModeChanged(boolean isInAutomaticMode);

        /**
         * Called when the page transition setting has changed.
         */
        void onPageTransitionChanged(PageTransition pageTransition);

        /**
         * Called when straight-to-desktop mode setting changes.
         */
        void onStraightToDesktopModeChanged();

        /**
         * Called when show labels in stage setting changes.
         */
        void onShowLabelsInStageChanged();

        /**
         * Called when the online suggestions setting has been changed.
         */
        void onOnlineSuggestionsStatusChanged(boolean isOn);

        /**
         * Simple adapter to avoid having to implement every method.
         */
        class Adapter implements UserSettingsListener {

            /**
             * Every callback does nothing, so subclasses override only the ones they need.
             */
            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onAllowRotateChanged(boolean allow) {
            }

            @Override
            public void onAutoArrangeItemsChanged(boolean isEnabled) {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onHomeModeChanged(boolean isInAutomaticMode) {
            }

            @Override
            public void onPageTransitionChanged(PageTransition pageTransition) {
            }

            @Override
            public void onStraightToDesktopModeChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean isOn) {
            }
        }
    }

    /**
     * Creates a new UserSettings instance.
     * @param context The current context.
     * @param res The resources.
     */
    public UserSettings(Context context, Resources res) {
        mContext = context;
        mMainHandler = new Handler(context.getMainLooper());

        mDefaultIconSize = res.getDimensionPixelSize(R.dimen.icon_image_size);
        mDefaultAppTrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
        mDefaultStageIconSize = res.getDimensionPixelSize(R.dimen.stage_icon_image_size);
        mDefaultStraightToDesktopMode
                = res.getBoolean(R.bool.enable_straight_to_desktop_mode);
        mDefaultShowStageLabels = res.getBoolean(R.bool.enable_stage_icon_labels);
        mDefaultAutoPackItems = res.getBoolean(R.bool.default_auto_pack_desktop_items);
        mDefaultAutomaticDesktopEnabled
                = res.getBoolean(R.bool.home_automatic_desktop_mode_default_value);
        // If the resource string is not a constant name, FLAT is used.
        mDefaultPageTransition = getValidPageTransitionFromString(
                res.getString(R.string.default_page_transition), PageTransition.FLAT);
        mDefaultIsKeyboardShownInSearchApps
                = res.getBoolean(R.bool.enable_show_keyboard_when_entering_search_apps);
        mDefaultPersonalizeRecommendations
                = res.getBoolean(R.bool.search_personalize_recommendations);
        mDefaultOnlineSuggestionsOn = res.getBoolean(
                R.bool.default_home_enable_online_suggestions_preference);
        mOnlineSuggestionsFeatureOn
                = DesktopPreferenceManager.allowOnlineSearchSuggestions(mContext);

        // Current values start at the defaults so getters return usable values before the
        // asynchronous load finishes.
        mIconSize = mDefaultIconSize;
        mAppTrayIconSize = mDefaultAppTrayIconSize;
        mStageIconSize = mDefaultStageIconSize;
        mStraightToDesktopMode = mDefaultStraightToDesktopMode;
        mShowStageLabels = mDefaultShowStageLabels;
        mAutoPackItems = mDefaultAutoPackItems;
        mAutomaticDesktop = mDefaultAutomaticDesktopEnabled;
        mIsKeyboardShownInSearchApps = mDefaultIsKeyboardShownInSearchApps;
        mPageTransition = mDefaultPageTransition;
        mPersonalizeRecommendations = mDefaultPersonalizeRecommendations;
        mOnlineSuggestionsOn = mDefaultOnlineSuggestionsOn;
    }

    /**
     * Returns true if the auto-rotate setting is set, false otherwise.
     * @return {@code true} if allow rotate, {@code false} otherwise
     */
    public boolean useSystemAutoRotate() {
        return mAllowRotate;
    }

    /**
     * Loads user settings asynchronously.
     */
    public void load() {
        // mLoaded is only set at the end of the background work, so this guard skips a call only
        // after an earlier load has finished, not while one is still running.
        if (!mLoaded) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                private boolean mOldAllowRotate;
                private boolean mIconPackChanged;
                private String mCurrentThemePackageName;

                @Override
                protected Void doInBackground(Void... params) {
                    setDefaultUserSettingsIfNeeded(mContext, R.xml.home_settings);

                    SharedPreferences userPreferences = getUserPreferences(mContext);
                    userPreferences.registerOnSharedPreferenceChangeListener(UserSettings.this);

                    String iconMode = userPreferences.getString(
                            "user_settings_icon_size_mode",
                            null);
                    // Reset first so any stored value other than "default" or "small", or no
                    // value, leaves the mode at "default".
                    mIconMode = "default";
                    if (iconMode != null) {
                        switch (iconMode) {
                            case "default":
                            case "small":
                                mIconMode = iconMode;
                                break;
                        }
                    }

                    // Keep the value from before loading so onPostExecute can notify only if
                    // rotation really changed. The field is false until the first load, which
                    // matches the stored default.
                    mOldAllowRotate = mAllowRotate;
                    mAllowRotate = userPreferences.getBoolean(
                            "user_settings_allow_auto_rotation",
                            false);
                    mStraightToDesktopMode
                            = userPreferences.getBoolean("user_settings_straight_to_desktop_mode",
                                    mDefaultStraightToDesktopMode);
                    mShowStageLabels
                            = userPreferences.getBoolean("user_settings_show_stage_labels",
                                    mDefaultShowStageLabels);
                    mAutoPackItems = HomeSettingsPreferenceManager.isAutoArrangeEnabled(mContext);
                    mAutomaticDesktop
                            = HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext);
                    mIsKeyboardShownInSearchApps = userPreferences.getBoolean(
                            "user_settings_show_keyboard_when_entering_search_apps",
                            mDefaultIsKeyboardShownInSearchApps);
                    mPersonalizeRecommendations = userPreferences.getBoolean(
                            "user_settings_personalize_recommendations",
                            mDefaultPersonalizeRecommendations);
                    mPageTransition
                            = getValidPageTransitionFromString(
                                    userPreferences.getString("user_settings_page_transition",
                                        mDefaultPageTransition.name()), mDefaultPageTransition);
                    mOnlineSuggestionsOn = userPreferences.getBoolean(
                            "home_settings_app_recommendations",
                            mDefaultOnlineSuggestionsOn);

                    // The sizes depend on mIconMode, which was just read, so this must run after
                    // the mode is set and before onPostExecute compares the sizes with the
                    // defaults.
                    updateIconSizes();

                    mCurrentThemePackageName = ThemeUtils.getCurrentThemePackageName(mContext);
                    // A theme change counts as an icon pack change on its own; the icon pack check
                    // runs only when the theme is the same.
                    mIconPackChanged = hasThemeChanged(mCurrentThemePackageName)
                            || IconPacksUtility.hasIconPackChangedInCurrentTheme(
                                    mContext, mCurrentThemePackageName);

                    mLoaded = true;

                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    for (UserSettingsListener l : mListeners) {
                        l.onUserSettingsLoaded();
                    }

                    // Listeners were set up with the constructor defaults, so after loading they
                    // are told only about values that differ from those defaults, not about every
                    // value read.
                    if (mAppTrayIconSize != mDefaultAppTrayIconSize
                            || mStageIconSize != mDefaultStageIconSize
                            || mIconSize != mDefaultIconSize) {
                        notifyIconSizeChanged();
                    }

                    if (mOldAllowRotate != mAllowRotate) {
                        notifyAllowRotateChanged(mAllowRotate);
                    }

                    if (mStraightToDesktopMode != mDefaultStraightToDesktopMode) {
                        notifyStraightToDesktopModeChanged();
                    }

                    if (mShowStageLabels != mDefaultShowStageLabels) {
                        notifyShowStageLabelsChanged();
                    }

                    if (mAutoPackItems != mDefaultAutoPackItems) {
                        notifyAutoPackItemsChanged(mAutoPackItems);
                    }

                    if (mAutomaticDesktop != mDefaultAutomaticDesktopEnabled) {
                        notifyAutomaticDesktopModeChanged(mAutomaticDesktop);
                    }

                    if (mPageTransition != mDefaultPageTransition) {
                        notifyPageTransitionChanged(mPageTransition);
                    }

                    if (mOnlineSuggestionsOn != mDefaultOnlineSuggestionsOn) {
                        notifyOnlineSuggestionsChanged(mOnlineSuggestionsOn);
                    }

                    boolean refreshIconPack = true;

                    // The icon pack preferences are updated only when a change was detected.
                    // Caches are cleared only when that call returns false, or no change was
                    // found, and an icon pack is already set.
                    if (mIconPackChanged) {
                        refreshIconPack = !IconPacksUtility.setIconPackPreferences(
                                mContext, mCurrentThemePackageName, true);
                    }

                    if (refreshIconPack && mIconPack != null) {
                        clearIconCaches();
                        notifyIconPackChanged();
                    }
                }
            };
            task.executeOnExecutor(StorageManager.getStorageExecutor());
        }
    }

    /**
     * Sets the {@link IconPack} to be used by the {@link UserSettings} instance.
     *
     * @param iconPack The icon pack.
     */
    public void setIconPack(IconPack iconPack) {
        mIconPack = iconPack;
        // Listeners are always called on the main thread, even when the icon pack is set from a
        // background thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyIconPackChanged();
            }
        });
    }

    /**
     * Returns the current {@link IconPack} without creating a new instance.
     *
     * @return The current {@link IconPack}.
     */
    public IconPack getIconPack() {
        return mIconPack;
    }

    /**
     * Registers a UserSettingsListener to receive user settings changes.
     * @param listener The listener to add.
     */
    public void addUserSettingsListener(UserSettingsListener listener) {
        // The preference listener is registered when the first listener is added and unregistered
        // when the last is removed. This includes the registration made during loading.
        if (mListeners.isEmpty()) {
            getUserPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
        }
        // A listener added after loading gets onUserSettingsLoaded at once. One added earlier gets
        // it from the load task, because it is already in the list by then.
        if (mLoaded) {
            listener.onUserSettingsLoaded();
        }
        mListeners.add(listener);
    }

    /**
     * Unregisters a UserSettingsListener to no longer receive user settings changes.
     * @param listener The listener to remove.
     */
    public void removeUserSettingsListener(UserSettingsListener listener) {
        mListeners.remove(listener);

        // Removing a listener that was never added still unregisters when the list is empty. That
        // is harmless, because unregistering an unknown listener does nothing.
        if (mListeners.isEmpty()) {
            getUserPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Registers a resource handler to reset icon cache when icon size changes.
     * Use {@link #unRegisterResourceHandler(ResourceHandler)} when not needed anymore.
     * @param resourceHandler The resource handler to add.
     */
    public void registerResourceHandler(ResourceHandler resourceHandler) {
        // Null handlers are ignored, so clearIconCaches never needs a null check.
        if (resourceHandler != null) {
            mResourceHandlers.add(resourceHandler);
        }
    }

    /**
     * Removes a resource handler.
     * @param resourceHandler The resource handler to remove.
     * @see #registerResourceHandler(ResourceHandler)
     */
    public void unRegisterResourceHandler(ResourceHandler resourceHandler) {
        mResourceHandlers.remove(resourceHandler);
    }

    /**
     * Sets default user settings values for a context's user preferences.
     * @param context The current context.
     * @param xmlPreference Settings xml definition.
     */
    private void setDefaultUserSettingsIfNeeded(Context context, int xmlPreference) {
        // With false as the last argument, defaults from the XML are applied only once per app
        // data, so values the user has saved are kept.
        PreferenceManager.setDefaultValues(context, xmlPreference, false);
    }

    /**
     * Returns the current page transition.
     * @return The current page transition.
     */
    public PageTransition getCurrentPageTransition() {
        return mPageTransition;
    }

    /**
     * Returns the current selected icon mode.
     * @return The icon mode.
     */
    public String getIconMode() {
        return mIconMode;
    }

    /**
     * Returns the current icon size for a generic icon.
     * @param iconType Type of icon.
     * @return The icon size in pixels.
     */
    public int getIconSize(IconType iconType) {
        // DESKTOP_ICON and ICON_RESOURCE both use the general icon size.
        switch (iconType) {
            case APPTRAY_ICON:
                return mAppTrayIconSize;
            case STAGE_ICON:
                return mStageIconSize;
            case ICON_RESOURCE:
            default:
                return mIconSize;
        }
    }

    /**
     * Returns whether stage icons labels should be visible or not.
     * @return true if the labels should be visible, false otherwise.
     */
    public boolean shouldShowLabelsInStage() {
        return mShowStageLabels;
    }

    /**
     * Returns whether it should be desktop is automatic mode or not.
     * @return true if desktop is in automatic mode, otherwise false.
     */
    public boolean isAutomaticDesktopEnabled() {
        return mAutomaticDesktop;
    }

    /**
     * Returns whether we should auto pack grid cells or not.
     * @return true if should auto pack grid cells or not.
     */
    public boolean isAutoPackItemsEnabled() {
        return mAutoPackItems;
    }

    /**
     * Returns whether straight-to-desktop mode is enabled.
     * @return true if straight-to-desktop mode is enabled, otherwise false.
     */
    public boolean isInStraightToDesktopMode() {
        return mStraightToDesktopMode;
    }

    /**
     * Returns whether keyboard should be shown when entering search apps.
     *
     * @return true if keyboard should be shown, false otherwise.
     */
    public boolean isKeyboardShownWhenEnteringSearchApps() {
        return mIsKeyboardShownInSearchApps;
    }

    /**
     * Returns whether personalized recommendations are on.
     * @return Whether personalized recommendations is on or off.
     */
    public boolean shouldPersonalizeRecommendations() {
        return mPersonalizeRecommendations;
    }

    /**
     * Sets whether personalized recommendations should be enabled.
     * @param personalize Whether recommendations should be personalized.
     * @param source Name of the source of the change.
     */
    public void setPersonalizeRecommendations(boolean personalize, String source) {
        // The field is set at once and the given source is always recorded. The matching
        // preference change then reaches the private overload, which does nothing because the
        // value is already equal.
        mPersonalizeRecommendations = personalize;
        HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(
                personalize, source, mContext);
    }

    /**
     * Returns whether or not online suggestions for apps are on.
     *
     * @return true if suggestions are on, false otherwise
     */
    public boolean isOnlineSuggestionsEnabled() {
        // Both conditions must hold. The feature flag is read once in the constructor, so later
        // changes to it are not seen by this instance.
        return mOnlineSuggestionsFeatureOn && mOnlineSuggestionsOn;
    }

    /**
     * @return True if the feature online suggestions are on, independently of the user preference.
     */
    public boolean isOnlineSuggestionsFeatureOn() {
        return mOnlineSuggestionsFeatureOn;
    }

    /**
     * Returns true if the theme has changed since last time.
     * @param themePackageName The current theme package name.
     * @return true if the theme has changed, false otherwise.
     */
    public boolean hasThemeChanged(String themePackageName) {
        SharedPreferences userPrefs = getUserPreferences(mContext);

        String storedTheme = userPrefs.getString("user_settings_current_theme", null);
        // Stored null and current null count as unchanged. Stored null and current "x" count as
        // changed. Stored "x" and current null also count as changed.
        return (storedTheme != null && !storedTheme.equals(themePackageName))
                || (storedTheme == null && themePackageName != null);
    }

    /**
     * Returns the user preferences.
     * @param context The current context.
     * @return User preferences.
     */
    private SharedPreferences getUserPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences,
            final String key) {
        // Most keys are read on the storage executor and applied in onPostExecute on the main
        // thread, so fields change and listeners run on the main thread. Keys not listed here are
        // ignored.
        switch (key) {
            case "user_settings_icon_size_mode": {
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return preferences.getString(key, null);
                    }

                    @Override
                    protected void onPostExecute(String value) {
                        setIconMode(value);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_allow_auto_rotation": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return preferences.getBoolean(key, false);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        setAllowRotate(value);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_straight_to_desktop_mode": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // The resource default is used when the key has been removed, which
                        // matches load().
                        return preferences.getBoolean(key, mDefaultStraightToDesktopMode);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        setStraightToDesktopMode(value);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_show_stage_labels": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return preferences.getBoolean(key, mDefaultShowStageLabels);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        setShowStageLabels(value);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_show_keyboard_when_entering_search_apps": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return HomeSettingsPreferenceManager
                                .isKeyboardShownWhenEnteringSearchApps(mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        setShowKeyboardInSearchApps(value);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            // Listeners are notified even when the value is the same as before.
            case "user_settings_desktop_automatic_mode": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        mAutomaticDesktop = value;
                        notifyAutomaticDesktopModeChanged(mAutomaticDesktop);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_auto_pack_desktop_items": {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return HomeSettingsPreferenceManager.isAutoArrangeEnabled(mContext);
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        mAutoPackItems = value;
                        notifyAutoPackItemsChanged(mAutoPackItems);
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_personalize_recommendations": {
                loadPersonalizedRecommendationsPreference();
                break;
            }
            case "user_settings_page_transition": {
                // An unknown or missing name keeps the current transition instead of falling back
                // to the default. Unlike the other keys, this one is read on the calling thread.
                mPageTransition = getValidPageTransitionFromString(
                        preferences.getString(key, mPageTransition.name()), mPageTransition);
                notifyPageTransitionChanged(mPageTransition);
                break;
            }
            case "current_icon_pack": {
                AsyncTask<Void, Void, IconPack> task = new AsyncTask<Void, Void, IconPack>() {
                    @Override
                    protected IconPack doInBackground(Void...voids) {
                        IconPack iconPack = null;

                        String iconPackPackageName = preferences.getString(
                                "current_icon_pack", null);

                        // A removed key or a null value clears the icon pack. The pack is loaded
                        // at the desktop icon size that applies when the task runs.
                        if (iconPackPackageName != null) {
                            iconPack = IconPack.load(mContext.getPackageManager(),
                                    iconPackPackageName,
                                    mIconSize);
                        }

                        return iconPack;
                    }

                    @Override
                    protected void onPostExecute(IconPack iconPack) {
                        // Caches are cleared before listeners are notified so that icons are
                        // redrawn from the new pack and not from the old cached images.
                        mIconPack = iconPack;
                        clearIconCaches();
                        notifyIconPackChanged();
                    }
                };
                task.executeOnExecutor(StorageManager.getStorageExecutor());
                break;
            }
            case "user_settings_debug_render_borders_enabled":
                break;
            case "home_settings_app_recommendations":
                updateOnlineSuggestionsFeature();
                break;
        }
    }

    private void setAllowRotate(boolean allowAutoRotate) {
        // Notifies listeners and sends a tracking event only when the value actually changes.
        // Stage labels and straight-to-desktop mode below notify every time.
        if (allowAutoRotate != mAllowRotate) {
            mAllowRotate = allowAutoRotate;
            notifyAllowRotateChanged(allowAutoRotate);
            TrackingUtil.sendEvent("Settings",
                    "AllowAutoRotate",
                    Boolean.toString(allowAutoRotate),
                    0L);
        }
    }

    private void setShowStageLabels(boolean show) {
        mShowStageLabels = show;
        notifyShowStageLabelsChanged();
    }

    private void setStraightToDesktopMode(boolean straightToDesktopMode) {
        mStraightToDesktopMode = straightToDesktopMode;
        notifyStraightToDesktopModeChanged();
    }

    private void setShowKeyboardInSearchApps(boolean isKeyboardShown) {
        // No listener callback exists for this setting. Only the field and the recorded change
        // source are updated, and only when the value changes.
        if (isKeyboardShown != mIsKeyboardShownInSearchApps) {
            mIsKeyboardShownInSearchApps = isKeyboardShown;
            HomeSettingsPreferenceManager.updateSourceForShowKeyboardInSearchApps(
                    "SettingsActivity", mContext);
        }
    }

    /**
     * Reads the preference from shared preferences and sets the personalized recommendations field.
     * This needs to be done asynchronously since we're accessing the shared preferences.
     */
    private void loadPersonalizedRecommendationsPreference() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return HomeSettingsPreferenceManager.usePersonalizedRecommendations(mContext);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                setPersonalizeRecommendations(value);
            }
        };
        task.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Unlike the public overload, this one records "SettingsActivity" as the source and does so
     * only when the value changes.
     */
    private void setPersonalizeRecommendations(boolean personalize) {
        if (personalize != mPersonalizeRecommendations) {
            mPersonalizeRecommendations = personalize;
            HomeSettingsPreferenceManager.updateSourceForPersonalizeRecommendations(
                    personalize, "SettingsActivity", mContext);
        }
    }

    /**
     * Reads the preference from shared preferences and sets the online suggestions field.
     * This needs to be done asynchronously since we're accessing the shared preferences.
     */
    private void updateOnlineSuggestionsFeature() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return HomeSettingsPreferenceManager.isOnlineSuggestionsOn(mContext);
            }

            @Override
            protected void onPostExecute(Boolean on) {
                // Listeners are told only about a real change, not every time the preference is
                // written.
                if (on != mOnlineSuggestionsOn) {
                    mOnlineSuggestionsOn = on;
                    notifyOnlineSuggestionsChanged(mOnlineSuggestionsOn);
                }
            }
        };
        task.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void setIconMode(String newMode) {
        // Values other than "default" and "small" are ignored, and the current sizes are kept.
        if (!newMode.equals(mIconMode)) {
            switch (newMode) {
                case "default":
                case "small":
                    mIconMode = newMode;
                    // Order matters: the sizes are recomputed first, then the caches built at the
                    // old size are cleared, then notifyIconSizeChanged resizes the icon pack to
                    // the new mIconSize before it calls listeners.
                    updateIconSizes();
                    clearIconCaches();
                    notifyIconSizeChanged();
                    TrackingUtil.sendEvent("Settings",
                            "IconSizeChanged",
                            newMode,
                            0L);
                    break;
            }
        }
    }

    public void updateIconSizes() {
        Resources res = mContext.getResources();

        // Any other mode leaves all three sizes unchanged.
        switch (mIconMode) {
            case "default":
                mIconSize = res.getDimensionPixelSize(R.dimen.icon_image_size);
                mAppTrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
                mStageIconSize = res.getDimensionPixelSize(R.dimen.stage_icon_image_size);
                break;
            case "small":
                mIconSize = res.getDimensionPixelSize(R.dimen.icon_image_size_small);
                mAppTrayIconSize = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size_small);
                mStageIconSize = res.getDimensionPixelSize(R.dimen.stage_icon_image_size_small);
                break;
        }
    }

    private void clearIconCaches() {
        for (ResourceHandler resourceHandler : mResourceHandlers) {
            resourceHandler.clearIconCache();
        }
    }

    private void notifyAllowRotateChanged(boolean allowRotate) {
        for (UserSettingsListener l : mListeners) {
            l.onAllowRotateChanged(allowRotate);
        }
    }

    private void notifyIconSizeChanged() {
        // mIconPack is read once into a local so the null check and the resize use the same
        // instance even if it is replaced on another thread.
        IconPack iconPack = mIconPack;
        if (iconPack != null) {
            // The pack is resized before listeners are called, so they see icons at the new size.
            mIconPack = iconPack.resize(mIconSize);
        }

        for (UserSettingsListener l : mListeners) {
            l.onIconSizeChanged();
        }
    }

    private void notifyIconPackChanged() {
        for (UserSettingsListener l : mListeners) {
            l.onIconPackChanged();
        }
    }

    private void notifyAutomaticDesktopModeChanged(boolean isAutomaticDesktopMode) {
        for (UserSettingsListener l : mListeners) {
            l.onHomeModeChanged(isAutomaticDesktopMode);
        }
    }

    private void notifyAutoPackItemsChanged(boolean autoPackItems) {
        // The source is recorded on every notification, including the one sent after loading when
        // the stored value differs from the default.
        HomeSettingsPreferenceManager.updateSourceForAutoPack(
                "SettingsActivity", mContext);
        for (UserSettingsListener l : mListeners) {
            l.onAutoArrangeItemsChanged(autoPackItems);
        }
    }

    private void notifyPageTransitionChanged(PageTransition pageTransition) {
        HomeSettingsPreferenceManager.updateSourceForPageTransition("SettingsActivity", mContext);
        for (UserSettingsListener l : mListeners) {
            l.onPageTransitionChanged(pageTransition);
        }
    }

    private void notifyStraightToDesktopModeChanged() {
        for (UserSettingsListener l : mListeners) {
            l.onStraightToDesktopModeChanged();
        }
    }

    private void notifyShowStageLabelsChanged() {
        for (UserSettingsListener l : mListeners) {
            l.onShowLabelsInStageChanged();
        }
    }

    private void notifyOnlineSuggestionsChanged(boolean isOn) {
        HomeSettingsPreferenceManager.updateSourceForOnlineSuggestions("SettingsActivity", mContext);
        for (UserSettingsListener l : mListeners) {
            l.onOnlineSuggestionsStatusChanged(isOn);
        }
    }

    /**
     * Gets a valid page transition by getting a page transition name and does
     * a lookup to see if it's a valid name. If it is not it will return the
     * default page transition.
     * @param valueString The string to try and convert to a page transition value.
     * @param defaultValue The default page transition.
     * @return a valid page transition
     */
    private PageTransition getValidPageTransitionFromString(
            String valueString, PageTransition defaultValue) {
        try {
            // valueOf matches the exact constant name, so "FLOW" gives FLOW but "flow" keeps the
            // default. An unknown name throws IllegalArgumentException and null throws
            // NullPointerException; both keep defaultValue.
            defaultValue = PageTransition.valueOf(valueString);
        } catch (IllegalArgumentException | NullPointerException e) {
            // Do nothing
        }
        return defaultValue;
    }
}
