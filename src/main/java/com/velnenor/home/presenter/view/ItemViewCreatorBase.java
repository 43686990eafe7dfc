package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.xmarshmallow.home.R;

/**
 * Base class for item view creators.
 */
public abstract class ItemViewCreatorBase implements PageItemViewFactory.ItemViewCreator {
    /** The resource manager. */
    protected final ResourceManager mResourceManager;

    /** The user settings. */
    private final UserSettings mUserSettings;

    /** The user settings listener. */
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Per-page-view values cached by updateConfiguration and read by updateViewParameters and
     * getItemViewTextLines; they change only when the configuration is reloaded.
     */
    private int mAppTrayTextLines;
    private int mAppTrayTextSize;
    private int mAppTrayMaxTextSize;
    private int mAppTrayTextColor;
    private int mAppTrayTextShadowColor;
    private float mAppTrayIconLabelMargin;
    private int mAppTrayIconSize;

    private int mDesktopTextLines;
    private int mDesktopTextSize;
    private int mDesktopMaxTextSize;
    private int mDesktopTextColor;
    private int mDesktopTextShadowColor;
    private float mDesktopIconLabelMargin;
    private int mDesktopIconSize;

    private int mStageTextLines;
    private int mStageTextSize;
    private int mStageMaxTextSize;
    private int mStageTextColor;
    private int mStageTextShadowColor;
    private float mStageIconLabelMargin;
    private int mStageMirrorSize;
    private int mStageIconSize;

    /**
     * The open folder needs only a line count; "folder" falls to the default branch of
     * updateViewParameters, so no sizes or colors are set for it.
     */
    private int mOpenFolderTextLines;

    /**
     * Construct ItemViewCreatorBase.
     *
     * @param resourceManager The resource manager.
     * @param userSettings The user settings.
     */
    public ItemViewCreatorBase(ResourceManager resourceManager, UserSettings userSettings) {
        mResourceManager = resourceManager;
        mUserSettings = userSettings;
        // Only the stage label and icon size settings trigger a reload; other settings changes
        // leave the cached values unchanged.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onShowLabelsInStageChanged() {
                updateConfiguration(mResourceManager);
            }

            @Override
            public void onIconSizeChanged() {
                updateConfiguration(mResourceManager);
            }
        };
        // The settings keep this listener until onDestroy removes it, so every creator must be
        // destroyed when it is no longer used.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
        // Called from the constructor, so an override of updateConfiguration runs before the
        // subclass constructor has assigned its own fields.
        updateConfiguration(resourceManager);
    }

    /**
     * Sets the shadow color on the IconLabelView if the color is not zero.
     *
     * @param iconLabelView The IconLabelView for adding the shadow.
     * @param color The shadow color.
     */
    private static void setShadowColor(IconLabelView iconLabelView, int color) {
        // A color of 0 applies no shadow layer, and this method leaves any shadow the view already
        // has untouched.
        if (color != 0) {
            iconLabelView.setTextShadowLayer(2.0f, 1.0f, 1.0f, color);
        }
    }

    /**
     * Check if the desktop uses multiline desktop labels.
     *
     * @return true if the desktop uses multiline desktop labels; false otherwise.
     */
    private boolean shouldUseDesktopMultiLineLabels() {
        // Small icon mode forces multi-line desktop labels even when the resource flag is off.
        // This is read only in updateConfiguration, so an icon mode change takes effect on the
        // next reload.
        return mResourceManager.getBoolean(R.bool.enable_desktop_multi_line_labels)
                || "small".equals(mUserSettings.getIconMode());
    }

    /**
     * Get the number of text lines for the provided page view.
     *
     * @param pageViewName The name of the page view.
     * @return The number of text lines for the provided page view.
     */
    protected int getItemViewTextLines(String pageViewName) {
        // One line is the result for a null or unrecognized page view name.
        int textLines = 1;

        if (pageViewName != null) {
            // "desktop_automatic" shares the desktop values and "stage_dynamic" shares the stage
            // values, the same grouping used by updateViewParameters and includedLabel.
            if ("apptray".equals(pageViewName)) {
                textLines = mAppTrayTextLines;
            } else if ("desktop".equals(pageViewName)
                    || "desktop_automatic".equals(pageViewName)) {
                textLines = mDesktopTextLines;
            } else if ("stage".equals(pageViewName)
                    || "stage_dynamic".equals(pageViewName)) {
                textLines = mStageTextLines;
            } else if ("folder".equals(pageViewName)) {
                textLines = mOpenFolderTextLines;
            }
        }

        return textLines;
    }

    /**
     * Get mirror size for stage.
     *
     * @return mirror size.
     */
    protected int getStageMirrorSize() {
        return mStageMirrorSize;
    }

    /**
     * Check if icon should have a mirror effect.
     *
     * @param item The item which the icon represents.
     * @return true if the icon has a mirror effect; false otherwise.
     */
    protected boolean hasIconMirrorEffect(Item item) {
        // Returns false here, so updateIconLabelView never mirrors unless a subclass overrides
        // this.
        return false;
    }

    /**
     * Check if this item includes a label.
     *
     * @param item The item.
     * @return true if the item have a label; false otherwise.
     */
    protected boolean includedLabel(Item item) {
        // Labels are left out only on the stage page views, and only when stage labels are turned
        // off; every other page view always gets a label.
        return mUserSettings.shouldShowLabelsInStage()
                || (!"stage".equals(item.getPageViewName())
                && !"stage_dynamic".equals(item.getPageViewName()));
    }

    /**
     * @see com.velnenor.home.ui.pageview.PageItemViewFactory.ItemViewCreator#onDestroy()
     */
    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Setup a mirrored icon for provided icon label view.
     *
     * @param iconLabelView The icon label view.
     * @param originalIcon The icon.
     * @param mirrorIconSize The mirror size.
     * @return a new icon bitmap.
     */
    protected Bitmap setupMirroredIcon(
            IconLabelView iconLabelView, Bitmap originalIcon, int mirrorIconSize) {

        // The view must already belong to a scene; the scene's dimensions decide orientation.
        Scene scene = iconLabelView.getScene();
        Context context = scene.getContext();
        float originalIconWidth = originalIcon.getWidth();
        // A square scene counts as portrait.
        boolean isLandscape = scene.getWidth() > scene.getHeight();

        Bitmap icon =
                IconUtilities.createMirrorBitmap(context, originalIcon, mirrorIconSize,
                        isLandscape);

        if (isLandscape) {
            // Centers the original width inside the wider mirrored bitmap and moves it down by a
            // quarter of the mirror size. E.g. mirrored width 120, original icon 96, mirror 40:
            // dx = 12, dy = 10.
            float iconDx = (icon.getWidth() - originalIconWidth) * 0.5f;
            float iconDy = mirrorIconSize * 0.25f;
            iconLabelView.setIconOffset(iconDx, iconDy);
        } else {
            // Moves the icon down by the full mirror size and gives the button and blocking area a
            // top touch padding of minus 20% of the view height. E.g. a 200 px high view gets -40.
            // The height is read now, so the view should already be sized.
            iconLabelView.setIconOffset(0.0f, mirrorIconSize);
            iconLabelView.getButton().setTouchPadding(
                    0.0f, -iconLabelView.getHeight() * 0.2f, 0.0f, 0.0f);
            iconLabelView.getBlockingArea().setTouchPadding(
                    0.0f, -iconLabelView.getHeight() * 0.2f, 0.0f, 0.0f);
        }

        return icon;
    }

    /**
     * @see com.velnenor.home.ui.pageview.PageItemViewFactory.ItemViewCreator#updateConfiguration(com.velnenor.home.resources.ResourceManager)
     */
    @Override
    public void updateConfiguration(ResourceManager resourceManager) {

        // One TypedValue is reused for the three margin reads; each getValue overwrites it before
        // getFloat.
        TypedValue typedValue = new TypedValue();

        mAppTrayTextLines = resourceManager.getInteger(R.integer.apptray_item_text_lines);
        mAppTrayTextSize = resourceManager.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size);
        mAppTrayMaxTextSize = resourceManager.getDimensionPixelSize(R.dimen.apptray_icon_label_max_text_size);
        mAppTrayTextColor = resourceManager.getColor(R.color.apptray_text_color);
        mAppTrayTextShadowColor = resourceManager.getColor(R.color.apptray_text_shadow_color);
        // Margins are read as plain floats through TypedValue.getFloat, not as pixel dimensions.
        resourceManager.getValue(R.raw.apptray_icon_label_margin, typedValue, true);
        mAppTrayIconLabelMargin = typedValue.getFloat();
        // Each cached icon size is the user setting plus 2; e.g. a setting of 96 gives 98.
        mAppTrayIconSize = mUserSettings.getIconSize(UserSettings.IconType.APPTRAY_ICON) + 2;
        mStageIconSize = mUserSettings.getIconSize(UserSettings.IconType.STAGE_ICON) + 2;
        mDesktopIconSize = mUserSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON) + 2;

        // Line count and max text size switch together between the multi-line and single-line
        // sets; the base text size is the same in both.
        if (shouldUseDesktopMultiLineLabels()) {
            mDesktopTextLines = resourceManager.getInteger(R.integer.desktop_multi_line_mode_item_text_lines);
            mDesktopMaxTextSize = resourceManager.getDimensionPixelSize(
                    R.dimen.desktop_multi_line_icon_label_max_text_size);
        } else {
            mDesktopTextLines = resourceManager.getInteger(R.integer.desktop_item_text_lines);
            mDesktopMaxTextSize = resourceManager.getDimensionPixelSize(R.dimen.desktop_icon_label_max_text_size);
        }

        mDesktopTextSize = resourceManager.getDimensionPixelSize(R.dimen.desktop_icon_label_text_size);

        mDesktopTextColor = resourceManager.getColor(R.color.desktop_text_color);
        mDesktopTextShadowColor = resourceManager.getColor(R.color.desktop_text_shadow_color);
        resourceManager.getValue(R.raw.desktop_icon_label_margin, typedValue, true);
        mDesktopIconLabelMargin = typedValue.getFloat();
        mStageTextLines = resourceManager.getInteger(R.integer.stage_item_text_lines);
        mStageMirrorSize = resourceManager.getDimensionPixelSize(R.dimen.stage_mirror_size);
        mStageTextSize = resourceManager.getDimensionPixelSize(R.dimen.stage_icon_label_text_size);
        mStageMaxTextSize = resourceManager.getDimensionPixelSize(R.dimen.stage_icon_label_max_text_size);
        mStageTextColor = resourceManager.getColor(R.color.stage_text_color);
        mStageTextShadowColor = resourceManager.getColor(R.color.stage_text_shadow_color);
        resourceManager.getValue(R.raw.stage_icon_label_margin, typedValue, true);
        mStageIconLabelMargin = typedValue.getFloat();
        // Views pick up the new values only when they are next passed through updatePageItemView;
        // views not updated keep the old ones.
        mOpenFolderTextLines = resourceManager.getInteger(R.integer.open_folder_item_text_lines);
    }

    /**
     * Update an {@link IconLabelView}, a base class for page item views.
     *
     * @param pageItemView The page item view.
     * @param item The data item.
     * @param resourceItem The item resource.
     * @param icon The icon drawable.
     */
    protected void updateIconLabelView(IconLabelView pageItemView, Item item,
            ResourceItem resourceItem, Bitmap icon) {

        // Mirroring happens before setIcon so the view shows the mirrored bitmap with the offsets
        // set in setupMirroredIcon. The stage mirror size is used for every page view.
        Bitmap displayIcon = hasIconMirrorEffect(item)
                ? setupMirroredIcon(pageItemView, icon, getStageMirrorSize()) : icon;
        String pageViewName = item.getPageViewName();
        pageItemView.setIcon(displayIcon);
        // A null or unrecognized page view name gives a single-line label.
        pageItemView.setLabel(resourceItem.getLabel(), getItemViewTextLines(pageViewName));
        pageItemView.setContentDescription(resourceItem.getContentDescription());
    }

    /**
     * Update visual properties for the provided page view name.
     *
     * @param pageViewName The page view name.
     * @param pageItemView An item view.
     */
    protected void updateViewParameters(String pageViewName, IconLabelView pageItemView) {
        // pageViewName must not be null, because a switch on a null String throws
        // NullPointerException. "folder" and other names leave sizes, colors and margins
        // unchanged.
        switch (pageViewName) {
            case "apptray":
                pageItemView.setMaxIconSize(mAppTrayIconSize);
                pageItemView.setMaxTextSize(mAppTrayMaxTextSize);
                pageItemView.setTextSize(mAppTrayTextSize);
                pageItemView.setCenterVertically(true);
                pageItemView.setTextColor(mAppTrayTextColor);
                setShadowColor(pageItemView, mAppTrayTextShadowColor);
                pageItemView.setTextIconMargin(mAppTrayIconLabelMargin);
                break;
            case "desktop":
            case "desktop_automatic":
                pageItemView.setMaxIconSize(mDesktopIconSize);
                pageItemView.setMaxTextSize(mDesktopMaxTextSize);
                pageItemView.setTextSize(mDesktopTextSize);
                pageItemView.setCenterVertically(true);
                pageItemView.setTextColor(mDesktopTextColor);
                setShadowColor(pageItemView, mDesktopTextShadowColor);
                pageItemView.setTextIconMargin(mDesktopIconLabelMargin);
                break;
            case "stage":
            case "stage_dynamic":
                pageItemView.setMaxIconSize(mStageIconSize);
                pageItemView.setMaxTextSize(mStageMaxTextSize);
                pageItemView.setTextSize(mStageTextSize);
                pageItemView.setCenterVertically(true);
                pageItemView.setTextColor(mStageTextColor);
                setShadowColor(pageItemView, mStageTextShadowColor);
                pageItemView.setTextIconMargin(mStageIconLabelMargin);
                // Checked again on every update, so a change to the stage label setting reaches a
                // view the next time it is updated.
                if (mUserSettings.shouldShowLabelsInStage()) {
                    // Label visibility mode: 3 on tablets, 2 otherwise.
                    final int labelVisibility = HomeApplication.useTabletLayout()
                            ? 3
                            : 2;

                    pageItemView.setLabelVisibility(labelVisibility);
                } else {
                    pageItemView.setLabelVisibility(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update the unavailability badge on a page view.
     *
     * @param pageItemView The page view.
     * @param item The item.
     * @param packageHandler The package handler.
     */
    protected void updateViewUnavailabilityBadge(PageItemView pageItemView, Item item, PackageHandler packageHandler) {
        String packageName = null;

        // The badge is added only when the item has a package name and the handler reports that
        // package as unavailable for the item's user. Items without a package name always have the
        // badge removed.
        if ((packageName = item.getPackageName()) != null && packageHandler.isPackageUnavailable(packageName, item.getUser())) {
            pageItemView.addUnavailableBadge();
        } else {
            pageItemView.removeUnavailableBadge();
        }
    }
}
