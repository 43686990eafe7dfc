package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.OnExternalStorageDialog;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

/**
 * A component with a bitmap icon and a text label.
 */
public class IconLabelView extends PageItemView implements Component.TextComponent {

    protected Image mIconView;
    protected Image mLabelView;

    protected Bitmap mIcon;
    protected String mLabel;
    protected Bitmap mLabelBitmapLandscape;
    protected Bitmap mLabelBitmapPortrait;
    protected String mContentDescription = "";
    /**
     * This is scratch space shared by every instance. Its values are meaningful only right after
     * getFontMetricsInt fills it.
     */
    private static Paint.FontMetricsInt sFontMetricsInt;
    /**
     * The font is created once from its resource name and shared by all instances.
     */
    private static Typeface sFont;
    private boolean mCenterVertically;
    private int mTextSize;
    private float mIconOffsetY;
    private float mIconOffsetX;
    private float mTextMarginLand;
    private float mTextMarginPort;
    private float mMaxIconWidth;
    private float mMaxIconHeight;
    private float mTextIconMargin;
    private int mNumberOfLines = 1;
    protected TextView mTextView;
    private int mMaxTextHeightLand;
    private int mMaxTextHeightPort;
    private int mMaxTextSize;
    protected BadgeView mBadgeView;
    protected SimpleBadgeView mDeleteBadgeView;
    protected String mBadgeText;
    /**
     * Bitfield to store if the label should be visible in landscape (bit: 0x1)
     * or portrait (bit: 0x2).
     */
    private int mLabelVisibility = 0x3;
    protected SimpleBadgeView mUnavailableBadgeView;
    protected String mUninstallModeAccessibilityText;

    /**
     * Creates a view.
     *
     * @param scene    The scene this view should be part of.
     * @param icon     The icon to be displayed.
     * @param text     The text label to be displayed.
     * @param lines    Defining the maximum amount of lines to be displayed, if
     *        given a value of more than 1, the icon label will be multiple
     *        lines.
     * @param listener The listener to be notified on events.
     */
    public IconLabelView(Scene scene, Item item, Bitmap icon, String text, boolean showLabel, int lines,
            PageItemViewListener listener) {
        super(scene, item, listener);
        mIcon = icon;
        mLabel = text;
        mContentDescription = mLabel;
        mNumberOfLines = lines;
        // showLabel sets both orientation bits (0x3) or clears both.
        mLabelVisibility = showLabel ? 0x3 : 0;
        setName(mLabel);
        // init must run after mIcon and mNumberOfLines are set, because it reads them.
        init(scene);
    }

    /**
     * Creates a view.
     *
     * @param scene    The scene this view should be part of.
     * @param listener The listener to be notified on events.
     */
    public IconLabelView(Scene scene, Item item, boolean showLabel,
            PageItemViewListener listener) {
        super(scene, item, listener);
        mLabelVisibility = showLabel ? 0x3 : 0;
        // This form leaves mIcon and mLabel null and keeps one text line. The icon arrives later
        // through setIcon.
        init(scene);
    }

    /**
     * Calculates the maximum text height the label can have.
     *
     * @param textView {@code TextView} that shall display the label.
     * @return The maximum height of the label.
     */
    private int calculateMaxTextHeight(TextView textView) {
        int height;
        if (textView.getMaxLines() == 1) {
            // Use the height of TextView when having single line
            height = textView.getHeight();
        } else {
            // If we are using multiple lines of text, we
            // need to calculate it
            textView.getPaint().getFontMetricsInt(sFontMetricsInt);
            // Extra room from the font metrics plus one line height per line. For example, top
            // -20, ascent -18, descent 5, bottom 6, line height 24 and 2 lines give 1 + 2 + 48 =
            // 51.
            height = (sFontMetricsInt.bottom - sFontMetricsInt.descent)
                    - (sFontMetricsInt.top - sFontMetricsInt.ascent);
            height += mTextView.getLineHeight() * mNumberOfLines;
        }
        return height;
    }

    /**
     * Creates the label bitmaps.
     */
    private void createLabelBitmap() {
        Bitmap bm;
        boolean isLandscape = LayoutUtils.isLandscape(getScene());
        // Only the bitmap for the current orientation is built, and it is cached until a setter
        // clears it. A hidden orientation drops its bitmap and height.
        boolean isVisible = isVisibleForOrientation(isLandscape);

        mTextView.setText(mLabel);

        if (mLabel != null) {
            if (isLandscape) {
                if (!isVisible) {
                    mLabelBitmapLandscape = null;
                    mMaxTextHeightLand = 0;
                } else if (mLabelBitmapLandscape == null) {
                    // The label is rendered 95% as wide as the view, for example 95 px for a 100
                    // px view.
                    mLabelBitmapLandscape = Utils.createBitmapFromView(
                            mTextView, (int) (getWidth() * 0.95f),
                            -1, 1,
                            Bitmap.Config.ARGB_4444);
                    // The stored height is what centered placement uses for this orientation.
                    mMaxTextHeightLand = calculateMaxTextHeight(mTextView);
                }
                bm = mLabelBitmapLandscape;
            } else {
                if (!isVisible) {
                    mLabelBitmapPortrait = null;
                    mMaxTextHeightPort = 0;
                } else if (mLabelBitmapPortrait == null) {
                    mLabelBitmapPortrait = Utils.createBitmapFromView(mTextView,
                            (int) (getWidth() * 0.95f),
                            -1, 1,
                            Bitmap.Config.ARGB_4444);
                    mMaxTextHeightPort = calculateMaxTextHeight(mTextView);
                }
                bm = mLabelBitmapPortrait;
            }
            mLabelView.setBitmap(bm);
            mLabelView.setVisible(isVisible);
        } else {
            // A null label hides the label image whatever the visibility bits say.
            mLabelView.setBitmap(null);
            mLabelView.setVisible(false);
        }
        mScene.invalidateComponent(mLabelView);
    }

    /**
     * @return true if the delete badge exists
     */
    private boolean hasDeleteBadge() {
        return (mDeleteBadgeView != null);
    }

    /**
     * @return true if the unavailable badge exists
     */
    private boolean hasUnavailableBadge() {
        return mUnavailableBadgeView != null;
    }

    private void init(Scene scene) {
        mIconView = new Image(scene);
        mIconView.setName("Icon view");
        mIconView.setBitmap(mIcon);
        addChild(mIconView);
        Context context = scene.getContext();
        ResourceManager resourceMgr = HomeApplication.getResourceManager(context);
        TypedValue typedValue = new TypedValue();
        // The margins are read as floats from raw resources. The label top is placed at 1 minus
        // this fraction of the view height.
        resourceMgr.getValue(R.raw.icon_text_margin_land, typedValue, true);
        mTextMarginLand = typedValue.getFloat();
        resourceMgr.getValue(R.raw.icon_text_margin_port, typedValue, true);
        mTextMarginPort = typedValue.getFloat();

        mTextSize = resourceMgr.getDimensionPixelSize(R.dimen.icon_label_text_size);
        // The text view starts with mNumberOfLines lines, so the constructors must set it before
        // init.
        mTextView = TextViewUtilities.createTextView(context, mTextSize, mNumberOfLines, false);

        if (sFont == null) {
            sFont = Typeface.create(context.getResources().getString(R.string.icon_font_name),
                    Typeface.NORMAL);
        }

        if (sFontMetricsInt == null) {
            sFontMetricsInt = new Paint.FontMetricsInt();
        }

        mTextView.setTypeface(sFont);

        mLabelView = new Image(scene);
        mLabelView.setName("Label view");
        addChild(mLabelView);
    }

    private boolean isVisibleForOrientation(boolean isLandscape) {
        // Bit 0x1 is landscape and bit 0x2 is portrait, matching mLabelVisibility.
        int orientationBit = isLandscape ? 0x1 : 0x2;
        return (mLabelVisibility & orientationBit) != 0;
    }

    /**
     * Layouts a badge so that the badge is appropriately placed above
     * the {@link #mIconView}.
     *
     * @param badge   The badge to be layouted.
     * @param alignRightSide If {@code true}, the right side is used as anchor point,
     *                       otherwise the left side is used as anchor point.
     */
    private void layoutBadge(Component badge, boolean alignRightSide) {
        if (badge != null) {
            if (alignRightSide) {
                // The first placement anchors the badge to the view's corner. That corner later
                // bounds the icon-relative position.
                Layouter.place(badge, 1f, 0f, this, 1f, 0f, 2);
            } else {
                Layouter.place(badge, 0f, 0f, this, 0f, 0f, 2);
            }
            float origX = badge.getX();
            float origY = badge.getY();
            if (alignRightSide) { // setup the pivot on the right edge of the badge
                Layouter.place(badge, 0.7f, 0.3f, mIconView, 1f, 0f);
            } else { // setup the pivot on the left edge of the badge
                Layouter.place(badge, 0.3f, 0.3f, mIconView, 0f, 0f);
            }
            float placedX = badge.getX();
            float placedY = badge.getY();
            if (alignRightSide) { // keep the right edge inside the view
                badge.setX(Math.min(origX, placedX));
            } else { // keep the left edge inside the view
                badge.setX(Math.max(origX, placedX));
            }
            // The final Y is the lower of the two placements, so the badge never sits above the
            // view-anchored position.
            badge.setY(Math.max(origY, placedY));
        }
    }

    /**
     * Places the bitmap and the text label according to the view align values.
     */
    private void placeLabelAndIcon() {
        boolean isLandscape = LayoutUtils.isLandscape(getScene());
        if (isVisibleForOrientation(isLandscape)) {
            if (mCenterVertically) {
                // The height is 0 until createLabelBitmap has run for this orientation.
                int textHeight = isLandscape ? mMaxTextHeightLand : mMaxTextHeightPort;
                float viewHeight = getHeight();
                float bitmapMargin = mTextIconMargin * mMaxIconHeight;
                // This centers the icon, margin and label as one stack. For example, icon 100,
                // margin 0.1 (10 px), text 30 and view 200 put the label top at 0.7 and the icon
                // center at 0.4. That gives an icon from 30 to 130, the label from 140 to 170, and
                // a stack centered at 100.
                float offset = (mMaxIconHeight + bitmapMargin - textHeight) / (2f * viewHeight);
                float labelY = 0.5f + offset;
                Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, labelY);
                offset = 0.5f - (textHeight + bitmapMargin) / (2f * viewHeight);
                Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, offset);
            } else {
                float yMargin = isLandscape ? mTextMarginLand : mTextMarginPort;
                Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 1f - yMargin);
                // With scaling 1 the icon anchor is 1 + mTextIconMargin, for example 1.1 for a
                // margin of 0.1, so the icon sits above the label top.
                Layouter.place(mIconView, 0.5f, 1f + mTextIconMargin - 0.5f + 0.5f
                        * mIconView.getScalingY(), mLabelView, 0.5f, 0f);
                // The offset is added after placement, so it shifts the computed position and is
                // used only in this mode.
                mIconView.move(mIconOffsetX, mIconOffsetY);
            }
        } else {
            // With the label hidden, the icon is centered in the view.
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    /**
     * Scales {@link #mIconView} based on {@link #mMaxIconWidth} and {@link #mMaxIconHeight}.
     * If these values are bigger than the width and height of current icon, then don't scale.
     */
    private void scaleIconToMaxSize() {
        if (mIconView != null) {
            float scale = 1.0f;
            // The icon is only shrunk, never enlarged. A max size of 0 or less disables the limit.
            if (mMaxIconWidth > 0.0f && mMaxIconHeight > 0.0f) {
                Bitmap icon = mIconView.getBitmap();
                if (icon != null
                        && (icon.getWidth() > mMaxIconWidth
                        || icon.getHeight() > mMaxIconHeight)) {
                    float scaleX = mMaxIconWidth / icon.getWidth();
                    float scaleY = mMaxIconHeight / icon.getHeight();
                    // The smaller ratio keeps the aspect ratio. For example, a 200x100 icon with a
                    // 96x96 max gives min(0.48, 0.96) = 0.48.
                    scale = Math.min(scaleX, scaleY);
                }
            }
            // Scale resets to 1 when no limit applies, so an earlier shrink does not persist.
            mIconView.setScaling(scale);
        }
    }

    /**
     * Updates number of lines shown for the TextView which is used
     * for creating the label bitmap.
     *
     * @param numberOfLines Number of lines shown for the TextView.
     * @return true if updated, false if not.
     */
    private boolean updateNumberOfTextViewLines(int numberOfLines) {
        boolean numberOfLinesUpdated = numberOfLines != mTextView.getMaxLines();
        if (numberOfLinesUpdated) {
            // Multi-line labels are centered and single-line labels are left-aligned. Any value of
            // 1 or less selects single-line mode.
            if (numberOfLines > 1) {
                mTextView.setSingleLine(false);
                mTextView.setMaxLines(numberOfLines);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mTextView.setSingleLine(true);
                mTextView.setGravity(Gravity.LEFT);
            }
        }
        return numberOfLinesUpdated;
    }

    @Override
    public void addDeleteBadge() {
        if (!hasDeleteBadge()) {
            Scene scene = getScene();
            mDeleteBadgeView = new SimpleBadgeView(scene, R.drawable.delete_badge);
            // The badge is added hidden and laid out before show(), so it appears at its final
            // place.
            mDeleteBadgeView.setVisible(false);
            addChild(mDeleteBadgeView);
            layoutBadge(mDeleteBadgeView, false);
            mDeleteBadgeView.show();
            // The text is formatted once from the description at that time, then reused by later
            // delete badges.
            if (mUninstallModeAccessibilityText == null) {
                Context context = scene.getContext();
                mUninstallModeAccessibilityText = String.format(context.getString(
                        R.string.home_accessibility_uninstallable_item_tapped), mContentDescription);
            }
            // removeDeleteBadge restores mContentDescription.
            getButton().setDescription(mUninstallModeAccessibilityText);
        }
    }

    @Override
    public void addUnavailableBadge() {
        if (!hasUnavailableBadge()) {
            Scene scene = getScene();
            mUnavailableBadgeView = new SimpleBadgeView(scene, R.drawable.home_sd_card);
            addChild(mUnavailableBadgeView);
            // The unavailable badge anchors to the right side, and the delete badge to the left.
            layoutBadge(mUnavailableBadgeView, true);
        }
    }

    /**
     * Gets the icon image of this view, such as an app icon.
     *
     * @return The icon image.
     */
    public Image getImage() {
        return mIconView;
    }

    /**
     * Get the label.
     *
     * @return The label.
     */
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getText() {
        return getLabel();
    }

    protected void handleActivityNotFoundOnItemClick(Context context, Item item) {
        String packageName = item.getPackageName();
        // Apps on external storage get a dialog titled with the label, or the package name when
        // there is no label. All other cases show a toast.
        if (packageName != null
                && ExternalStoragePreferenceManager
                        .getInstance(context).isOnExternalStorage(packageName)) {
            String title = String.format(
                    context.getString(R.string.home_app_on_sd_card_dialog_title_txt),
                    mLabel != null ? mLabel : packageName);
            DialogFactory.showDialog(DialogFactory.Action.APP_ON_EXTERNAL_STORAGE.getTag(),
                    OnExternalStorageDialog.newInstance(title));
        } else {
            Toast.makeText(context, R.string.home_error_activity_not_found_txt,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLayout(int width, int height) {
        // This does nothing when the bitmap is unchanged. The label bitmap is built before
        // placement, because centered placement reads the text heights.
        setIcon(mIcon);
        createLabelBitmap();
        placeLabelAndIcon();
        if (hasDeleteBadge()) {
            layoutBadge(mDeleteBadgeView, false);
        }
        if (hasUnavailableBadge()) {
            layoutBadge(mUnavailableBadgeView, true);
        }
        // Badges come last because they are placed against the already placed icon.
        layoutBadge(mBadgeView, true);
    }

    @Override
    public void onRelease() {
        // NOP
    }

    @Override
    public void removeDeleteBadge() {
        if (hasDeleteBadge()) {
            mDeleteBadgeView.hide();
            getButton().setDescription(mContentDescription);
            mDeleteBadgeView = null;
        }
    }

    @Override
    public void removeUnavailableBadge() {
        if (hasUnavailableBadge()) {
            removeChild(mUnavailableBadgeView);
            mUnavailableBadgeView = null;
        }
    }

    /**
     * Set a badge to the item.
     *
     * @param badgeCount The badge text to use.
     */
    public void setBadge(String badgeCount) {
        Scene scene = getScene();
        AccessibleButton button = getButton();
        // Numeric counts above the maximum become the maximum badge text. Non-numeric text is
        // kept. A null count also throws NumberFormatException and stays null, which removes the
        // badge below.
        mBadgeText = badgeCount;
        try {
            if (Integer.parseInt(badgeCount) > BadgeManager.getMaximumBadgeCount()) {
                mBadgeText = BadgeManager.getMaximumBadgeText();
            }
        } catch (NumberFormatException nfe) {
            // Non-numeric badge text is used as is.
        }
        if (mBadgeText != null) {
            Context context = scene.getContext();
            setInnerMargin(context.getResources().getDimensionPixelSize(R.dimen.badge_margin));
            if (mBadgeView == null) {
                mBadgeView = new BadgeView(scene);
                addChild(mBadgeView);
            }
            mBadgeView.setBadgeText(mBadgeText);
            if (scene.getAccessibility().isEnabled()) {
                // "1" selects the singular description. The description changes only while
                // accessibility is enabled.
                int textId = mBadgeText.equals("1")
                        ? R.string.home_accessibility_badgeitem_single_event_tapped
                        : R.string.home_accessibility_badgeitem_multiple_event_tapped;
                button.setDescription(String.format(context.getString(textId), getName(),
                        mBadgeText));
            }
            layoutBadge(mBadgeView, true);
            scene.invalidate();
        } else if (mBadgeView != null) {
            // Removing the badge restores the plain content description.
            button.setDescription(mContentDescription);
            mBadgeView.setBadgeText(null);
            removeChild(mBadgeView);
            mBadgeView = null;
            scene.invalidate();
        }
    }

    public void setCenterVertically(boolean centerVertically) {
        mCenterVertically = centerVertically;
    }

    @Override
    public void setClickColorFilter(ColorFilter filter) {
        mIconView.getPaint().setColorFilter(filter);
        if (mBadgeView != null) {
            mBadgeView.getPaint().setColorFilter(filter);
        }
        if (mDeleteBadgeView != null) {
            mDeleteBadgeView.getPaint().setColorFilter(filter);
        }
    }

    /**
     * Set the click description of the button.
     *
     * @param desc The description of the button.
     */
    public void setContentDescription(String desc) {
        if (desc != null) {
            mContentDescription = desc;
            getButton().setDescription(mContentDescription);
        }
    }

    /**
     * Sets an icon {@link Bitmap} to be displayed.
     *
     * @param iconBitmap The {@link Bitmap} icon to be displayed.
     */
    public void setIcon(Bitmap iconBitmap) {
        // This acts only when the bitmap reference changes. Setting the same bitmap, or null
        // twice, does not rescale or re-place the icon.
        if (iconBitmap == null && mIcon != null || iconBitmap != null && iconBitmap != mIcon) {
            mIcon = iconBitmap;
            mIconView.setBitmap(mIcon);
            scaleIconToMaxSize();
            placeLabelAndIcon();
            mScene.invalidateComponent(mIconView);
        }
    }

    /**
     * Sets the offset to the icon.
     *
     * @param offsetX The added icon offset in the x direction.
     * @param offsetY The added icon offset in the y direction.
     */
    public void setIconOffset(float offsetX, float offsetY) {
        // The offset takes effect on the next placement and only when the icon and label are not
        // centered vertically.
        mIconOffsetX = offsetX;
        mIconOffsetY = offsetY;
    }

    /**
     * Set a label to the item.
     *
     * @param label The label text to set.
     */
    public void setLabel(String label) {
        setLabel(label, mNumberOfLines);
    }

    /**
     * Set a label and the maximum number of lines to be used by the label.
     *
     * @param label The label text to set.
     * @param maxLines Maximum number of lines to be used.
     */
    public void setLabel(String label, int maxLines) {
        // A null label keeps the previous label but still clears the cached label bitmaps.
        if (label != null) {
            mLabel = label;
            setName(mLabel);
        }
        boolean maxLinesUpdated = updateNumberOfTextViewLines(maxLines);
        // The caches survive only when the same text, already on mTextView, is set again with an
        // unchanged line count.
        if (label == null || !label.equals(mTextView.getText()) || maxLinesUpdated) {
            mLabelBitmapLandscape = null;
            mLabelBitmapPortrait = null;
        }
        invalidate();
        // The line count is stored after invalidate(), and calculateMaxTextHeight reads it during
        // layout.
        mNumberOfLines = maxLines;
    }

    /**
     * Sets if the label is visible or not.
     *
     * @param visibility A bit pattern for the label visibility. Bit 0 toggles
     *        landscape visibility and bit 1 toggles portrait visibility.
     */
    public void setLabelVisibility(int visibility) {
        // This replaces both bits. The hidden orientation's bitmap is dropped on the next layout.
        mLabelVisibility = visibility;
    }

    /**
     * Set the maximum icon size, the actual size of the icon will shrink if it's bigger than
     * this value.
     *
     * @param maxSize The maximum size of the icon.
     */
    public void setMaxIconSize(float maxSize) {
        setMaxIconSize(maxSize, maxSize);
    }

    /**
     * Set the maximum icon size, the actual size of the icon will shrink if it's bigger than
     * the max parameters.
     *
     * @param maxWidth Maximum width the icon can have.
     * @param maxHeight Maximum height the icon can have.
     */
    public void setMaxIconSize(float maxWidth, float maxHeight) {
        mMaxIconWidth = maxWidth;
        mMaxIconHeight = maxHeight;
        scaleIconToMaxSize();
    }

    /**
     * Set the absolute maximum size of the label's text size.
     *
     * @param textSize The absolute maximum size of the label's text size.
     */
    public void setMaxTextSize(int textSize) {
        if (textSize != mMaxTextSize) {
            mMaxTextSize = textSize;
            // The effective size is the smaller of the cap and the current size, for example 30
            // for a cap of 30 and size 36. setTextSize applies its value without this cap.
            int selectedTextSize = Math.min(mMaxTextSize, mTextSize);
            if (!Utils.equals(mTextView.getTextSize(), selectedTextSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
                // The caches are cleared only when the pixel size actually changes.
                mLabelBitmapLandscape = null;
                mLabelBitmapPortrait = null;
            }
        }
    }

    /**
     * Set the maximum number of lines to use for the text label.
     *
     * @param lines Maximum number of lines to use for the text label.
     */
    public void setNumberOfTextLines(int lines) {
        boolean maxLinesUpdated = updateNumberOfTextViewLines(lines);
        if (maxLinesUpdated) {
            mLabelBitmapLandscape = null;
            mLabelBitmapPortrait = null;
        }
        invalidate();
        mNumberOfLines = lines;
    }

    /**
     * Set the color of the text in the label.
     *
     * @param color The color of the text in the label.
     */
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Set the margin distance, relative the height of the icon, between the bitmap
     * and the label text.
     *
     * @param textIconMargin The margin distance relative to height of icon.
     */
    public void setTextIconMargin(float textIconMargin) {
        // The margin takes effect on the next placement of the icon and label.
        mTextIconMargin = textIconMargin;
    }

    /**
     * Set the shadow of the text in the label.
     *
     * @param radius Blur radius of shadow (0.0 removes the shadow).
     * @param dx The horizontal offset.
     * @param dy The vertical offset.
     * @param color The shadow color.
     */
    public void setTextShadowLayer(float radius, float dx, float dy, int color) {
        mTextView.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * Set the current text size of the label.
     *
     * @param textSize The current text size of the label.
     */
    public void setTextSize(int textSize) {
        if (textSize != mTextSize) {
            mTextSize = textSize;
            if (!Utils.equals(mTextView.getTextSize(), textSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                mLabelBitmapLandscape = null;
                mLabelBitmapPortrait = null;
            }
        }
    }
}
