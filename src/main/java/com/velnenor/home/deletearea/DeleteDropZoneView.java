package com.velnenor.home.deletearea;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

/**
 * Main view for the delete area that can be dropped items onto.
 * <p>
 * This component is compounded of one delete icon on top of one background icon and one text label
 * positioned beside the icon.
 */
public class DeleteDropZoneView extends DeleteDropZoneViewBase {
    /** This is the interpolator used when showing delete area dropzone. */
    private static final Interpolator SHOW_ANIM_INTERPOLATOR = HomeAnimationUtils.getDecelerateInterpolator();

    /** This is the interpolator used when hiding delete area dropzone. */
    private static final Interpolator HIDE_ANIM_INTERPOLATOR = HomeAnimationUtils.getAccelerateInterpolator();

    /**
     * A factor of 1.5 slows the end of the remove animation more than the default factor of 1.0.
     */
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /** The content that is actually moving in top of the background. */
    private final Component mContent;

    /** The label of the view. */
    private final Label mRemoveLabel;

    /** The delete icon of the view. */
    private final Image mDeleteIcon;

    /** The delete background icon. */
    private final NinePatchImage mBackground;

    /** The width of drop zone object. */
    private float mDeleteDropZoneWidth;

    /** The height of drop zone object. */
    private float mDeleteDropZoneHeight;

    /** The maximum height of the delete icon. */
    private final int mDeleteIconMaxHeight;

    /** The space between the icon and the text. */
    private final int mIconTextMargin;

    private ColorFilter mColorFilter;

    /**
     * Chooses the cancel icon and text over the remove ones. It is set by show() before the icon
     * and label are rebuilt.
     */
    private boolean mShowCancel = false;

    private boolean mUseLayoutDirectionRtl = false;

    /**
     * Creates a new DeleteArea component.
     *
     * @param scene the scene.
     */
    public DeleteDropZoneView(Scene scene) {
        super(scene);
        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());

        // Read once at construction. layout() mirrors the result when it is true.
        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);

        TypedValue typedValue = new TypedValue();
        resourceManager.getValue(
                R.raw.delete_dropzone_horizontal_delete_icon_padding_factor, typedValue, true);

        mDeleteIconMaxHeight = resourceManager
                .getDimensionPixelSize(R.dimen.delete_dropzone_icon_max_height);
        mIconTextMargin = resourceManager.getDimensionPixelSize(R.dimen.delete_dropzone_icon_text_margin);

        mDeleteIcon = new Image(scene);

        mBackground = new NinePatchImage(scene, R.drawable.home_desktop_remove_dropzone_top);

        mRemoveLabel = new Label(scene);
        mRemoveLabel.setTextSizeDimen(R.dimen.delete_dropzone_text_size);
        int textColor = resourceManager.getColor(R.color.delete_dropzone_text_color);
        int shadowColor = resourceManager.getColor(R.color.delete_dropzone_text_shadow_color);
        mRemoveLabel.setTextColor(textColor);
        // A shadow colour of 0 means no shadow. Otherwise it is split into alpha and RGB, e.g.
        // 0x80000000 gives alpha 128/255 ≈ 0.5 and colour 0x000000.
        if (shadowColor != 0) {
            mRemoveLabel.setTextShadow(2f, 1f, 1f, (shadowColor >>> 24) / 255f, shadowColor & 0x00ffffff);
        }

        mContent = new Component(scene);
        mContent.addChild(mDeleteIcon);
        mContent.addChild(mRemoveLabel);
        addChild(mBackground);
        addChild(mContent);
    }

    private ComponentAnimation createFadeOutToPointAnimation(Image transferImage, float x, float y) {
        ComponentAnimation componentAnimation = new ComponentAnimation(transferImage);
        componentAnimation.setDuration(300);
        componentAnimation.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        // Over 300 ms the image and its children fade to 0 and shrink to a quarter of their size.
        componentAnimation.setDescendantAlpha(1, 0);
        componentAnimation.setAlpha(1, 0);
        componentAnimation.setScaling(1, 0.25f);
        return componentAnimation;
    }

    /**
     * Gets the vertical offset of the whole content (icon and text label) from the natural
     * vertical center of the delete zone view base component.
     *
     * @return the vertical offset measured from the vertical center of the container to the center
     *         of the content.
     */
    private float getContentVerticalOffset() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mScene.getContext());
        TypedValue typedValue = new TypedValue();
        resourceManager.getValue(R.raw.delete_dropzone_content_vertical_offset, typedValue, true);
        // Used as a fraction of this view's height, e.g. 0.1 on a 100 px tall view moves the
        // content 10 px down.
        return typedValue.getFloat();
    }

    /**
     * Updates the layout.
     *
     * @param useLandscapeLayout if to use landscape layout.
     */
    private void layout(boolean useLandscapeLayout) {
        if (useLandscapeLayout) {
            // In landscape the label is hidden, so the content only wraps the icon.
            Layouter.envelop(mContent, mDeleteIcon);
        } else {
            // The label's left centre sits on the icon's right centre. The icon's right padding
            // gives the gap between them.
            Layouter.place(mRemoveLabel, 0, 0.5f, mDeleteIcon, 1, 0.5f);
            Layouter.envelopDescendants(mContent);
        }
        Layouter.place(mContent, 0.5f, 0.5f, this, 0.5f, 0.5f + getContentVerticalOffset());
        // The drop zone must be sized before it is centred, and before this view wraps its
        // children.
        mDropZone.setSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        Layouter.place(mDropZone, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        Layouter.envelopDescendants(this);

        // Mirroring runs last, after every child has been placed.
        if (mUseLayoutDirectionRtl) {
            mirrorLayout();
        }
    }

    /**
     * Configures the background icon properties.
     */
    private void updateBackgroundIcon() {
        mBackground.setNinePatchBitmap(R.drawable.home_desktop_remove_dropzone_top);
        mBackground.setContentSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        mBackground.setVisible(true);
    }

    /**
     * Updates the delete icon.
     */
    private void updateDeleteIcon() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mScene.getContext());
        // mShowCancel must be set before this call, as show() does.
        int resId = mShowCancel ? R.drawable.home_cancel : R.drawable.home_remove;
        Bitmap bitmap = resourceManager.getBitmap(resId);
        Bitmap scaledBitmap = bitmap;
        // Only icons taller than the maximum are scaled, and the height is capped at
        // mDeleteIconMaxHeight. Shorter icons are used as they are.
        if (bitmap.getHeight() > mDeleteIconMaxHeight) {
            scaledBitmap = IconUtilities.createSmallerBitmap(bitmap,
                    bitmap.getWidth(), mDeleteIconMaxHeight);
        }
        mDeleteIcon.setBitmap(scaledBitmap);
        mDeleteIcon.setPadding(0, 0, mIconTextMargin, 0);
    }

    /**
     * Configures the label properties.
     *
     * @param useLandscapeLayout if to use landscape layout.
     */
    private void updateLabels(boolean useLandscapeLayout) {
        if (useLandscapeLayout) {
            mRemoveLabel.setVisible(false);
        } else {
            mRemoveLabel.setVisible(true);
            int resId = mShowCancel ? R.string.home_delete_area_dropzone_cancel_txt : R.string.home_trashcan_dropzone_txt;
            mRemoveLabel.setText(mScene.getContext().getResources(), resId);
        }
    }

    /**
     * Initiates the animation to remove the item from the screen.
     *
     * @param transferImage the image to remove.
     * @param listener listener to run on when the drop animation is finished, null if no listener
     *            should be added.
     */
    public void dropItem(Image transferImage, Animation.Listener listener) {
        // When the image has no bitmap, nothing is scheduled and the listener is never called.
        if (transferImage.getBitmap() != null) {
            Animation a = createFadeOutToPointAnimation(transferImage, getWorldX(), getWorldY());
            if (listener != null) {
                a.addListener(listener);
            }
            mScene.addTask(a);
        }
    }

    /** Called when a transferable enters. */
    public void enter() {
        mRemoveLabel.getPaint().setColorFilter(getColorFilter());
        mDeleteIcon.getPaint().setColorFilter(getColorFilter());
    }

    /**
     * Clears the highlight of the view and notifies the listener, if any. Used when the
     * transferable exits, the drop is cancelled or the drop is finished.
     */
    public void exit(Animation.Listener listener) {
        // The highlight is always cleared. The listener then gets onStart and onFinish at once
        // with a null animation, so nothing is animated here.
        mRemoveLabel.getPaint().setColorFilter(null);
        mDeleteIcon.getPaint().setColorFilter(null);

        if (listener != null) {
            listener.onStart(null);
        }

        if (listener != null) {
            listener.onFinish(null);
        }
    }

    /** Get the color filter that should be used when an item is dragged over this view */
    public ColorFilter getColorFilter() {
        // Created lazily once and shared by the label, the icon and the dragged image.
        if (mColorFilter == null) {
            // The multiply keeps only red and the add lifts every channel by 0x44, e.g. white
            // becomes (255, 68, 68).
            mColorFilter = new LightingColorFilter(0xffff0000, 0xff444444);
        }
        return mColorFilter;
    }

    /**
     * Sets up the hide animation and adds the task to the scene object.
     *
     * @param animation the hide animation to run.
     */
    public void hide(ComponentAnimation animation) {
        // Reset first because the same animation object is reused by show().
        animation.reset();
        animation.setDelay(0);
        animation.setDuration(200);
        animation.setDescendantAlpha(1.0f, 0.0f);
        Component component = animation.getComponent();
        // Over 200 ms the component slides up by its own height and fades out, ending invisible.
        animation.setY(component.getY(), component.getY() - component.getHeight());
        animation.setInterpolator(HIDE_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    @Override
    public void onAddedTo(Component parent) {
        // Dimensions depend on the scene size and orientation, so they are computed once the view
        // is attached.
        updateConfiguration();
    }

    /**
     * The show animation use the animation and adds the task to the scene object.
     *
     * @param animation the show animation to run.
     */
    public void show(ComponentAnimation animation, boolean showCancel) {
        mShowCancel = showCancel;
        boolean useLandscapeLayout = LayoutUtils.useLandscapeLayout(mScene);
        updateDeleteIcon();
        updateLabels(useLandscapeLayout);
        layout(useLandscapeLayout);

        animation.reset();
        // After a 250 ms delay the component slides down from one height above into place over 300
        // ms, fully opaque.
        animation.setDelay(250);
        animation.setDuration(300);
        animation.setDescendantAlpha(1.0f, 1.0f);
        Component component = animation.getComponent();
        animation.setY(component.getY() - component.getHeight(), component.getY());
        animation.setInterpolator(SHOW_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    @Override
    public void updateConfiguration() {
        Resources resources = mScene.getContext().getResources();
        boolean useLandscapeLayout = LayoutUtils.useLandscapeLayout(mScene);
        if (useLandscapeLayout) {
            mDeleteDropZoneWidth = resources.getDimensionPixelSize(R.dimen.delete_dropzone_vertical_width);
            mDeleteDropZoneHeight = resources.getDimensionPixelSize(R.dimen.delete_dropzone_vertical_height);
        } else {
            // In portrait the zone spans the whole scene width. In landscape it uses fixed
            // dimensions.
            mDeleteDropZoneWidth = mScene.getWidth();
            mDeleteDropZoneHeight = resources.getDimensionPixelSize(R.dimen.delete_dropzone_horizontal_height);
        }

        // The background is sized first, because layout() centres the drop zone on it.
        updateBackgroundIcon();
        updateDeleteIcon();
        updateLabels(useLandscapeLayout);
        layout(useLandscapeLayout);
    }
}
