/*
 * Shows a desktop tip as a speech bubble: title and info text are drawn by Android TextViews into
 * bitmaps, laid over a bubble background sized to those labels, with a close button and a bottom
 * touch-area image underneath. onLayout runs setBitmaps, which builds each bitmap on first use and
 * keeps separate portrait and landscape copies, then positions all children. The view starts
 * hidden with descendant alpha 0; onFocus fades it in, onDefocus cuts a fade short by showing it
 * at once, and onStop hides it again. Clicks reach the base class only after the close button has
 * been tapped.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.xmarshmallow.home.R;

/**
 * Flix implementation of a {@link PageItemView} representing a desktop tip.
 */
public class TipItemView extends PageItemView {

    /**
     * Holds the top background and the bottom image; its size is fitted to its descendants and it
     * is centred in this view in onLayout.
     */
    private final Component mContainer;
    private final Image mBgTopImage;
    private final Image mBgBottomImage;
    private final Image mTitleLabelImage;
    private final Image mInfoLabelImage;

    /**
     * Child of the top background, pinned to its top-right corner; its width is reserved on both
     * sides of the title label.
     */
    private final AccessibleImageButton mCloseButtonView;

    private final int mTitleTextSize;
    private final int mInfoTextSize;
    private final int mTitleTextColor;
    private final int mInfoTextColor;
    private final int mPadding;

    /**
     * Bitmap caches, where null means "not yet built": setBitmaps fills them on demand and cleanup
     * clears them, so a rotation back to an earlier orientation reuses the earlier bitmaps.
     */
    private Bitmap mBgTopBitmapPortrait;
    private Bitmap mBgTopBitmapLandscape;
    private Bitmap mBgBottomBitmap;
    private Bitmap mTitleLabelBitmapPortrait;
    private Bitmap mTitleLabelBitmapLandscape;
    private Bitmap mInfoLabelBitmapPortrait;
    private Bitmap mInfoLabelBitmapLandscape;

    /**
     * Set when onFocus schedules a fade-in and cleared only by stopAnimationsIfNeeded.
     */
    private ComponentAnimation mFadeInAnimation;

    private String mTitleString = "";
    private String mInfoString = "";
    /**
     * Set by the close button's listener; doClick forwards to the base class only while this is
     * true.
     */
    private boolean mAllowCloseDown = false;

    /**
     * Dropping the cached bitmaps makes the next setBitmaps rebuild them from the current text and
     * sizes.
     */
    private void cleanup() {
        stopAnimationsIfNeeded();
        mTitleLabelBitmapLandscape = null;
        mInfoLabelBitmapLandscape = null;
        mTitleLabelBitmapPortrait = null;
        mInfoLabelBitmapPortrait = null;
        mBgTopBitmapLandscape = null;
        mBgTopBitmapPortrait = null;
        mBgBottomBitmap = null;
    }

    /**
     * Width is the larger of the title plus two close-button widths and the info label; for
     * example, title 284, button 48 and info 380 give max(380, 380) = 380. Height is the two label
     * heights added together, so both label images must already hold their bitmaps.
     */
    private Bitmap createBgTopBitmap() {
        int width = (int) Math.max(mTitleLabelImage.getWidth()
                + (2f * mCloseButtonView.getWidth()),
                mInfoLabelImage.getWidth());
        int height = (int) (mTitleLabelImage.getHeight() + mInfoLabelImage.getHeight());
        Context context = getScene().getContext();
        return IconUtilities.createIconBitmap(context, width, height, context.getResources()
                        .getDrawable(R.drawable.bubblewitharrow));
    }

    private static Bitmap createBitmapFromLabel(Context context, String labelString,
            float textSize, int maxLines, int textColor, Rect padding, Typeface typeface
            , int width) {
        TextView textView = TextViewUtilities.createTextView(context, labelString,
                textSize, maxLines, textColor, padding, typeface, Gravity.CENTER);
        // Each label bitmap uses ARGB_4444, which stores 16 bits per pixel.
        return Utils.createBitmapFromView(textView, width, -1, 1, Bitmap.Config.ARGB_4444);
    }

    private ComponentAnimation createFadeInAnimation() {
        // Animate descendant alpha
        ComponentAnimation fadeInAnimation = new ComponentAnimation(this, 500, 100);
        // The fade acts on descendant alpha because hide and the constructor zero it, and it sets
        // the view visible on start because those paths also make it invisible.
        fadeInAnimation.setDescendantAlpha(0, 1);
        fadeInAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        fadeInAnimation.setVisibleOnStart(true);
        return fadeInAnimation;
    }

    private Bitmap createInfoLabelBitmap() {
        // The info text gets 95% of the view width, for example 400 becomes 380, up to 4 lines,
        // and three times the padding below it.
        int width = (int) (getWidth() * 0.95f);
        Rect padding = new Rect(mPadding, 0, mPadding, mPadding * 3);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return createBitmapFromLabel(getScene().getContext(), mInfoString,
                mInfoTextSize, 4, mInfoTextColor, padding, typeface, width);
    }

    private Bitmap createTitleLabelBitmap() {
        // The title loses two close-button widths so that it stays centred yet clear of the
        // button; for example, 400 * 0.95 - 2 * 48 = 284. It takes up to 2 bold lines and no
        // bottom padding.
        int width = (int) (getWidth() * 0.95f - (2 * mCloseButtonView.getWidth()));
        Rect padding = new Rect(mPadding, mPadding, mPadding, 0);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        return createBitmapFromLabel(getScene().getContext(), mTitleString,
                mTitleTextSize, 2, mTitleTextColor, padding, typeface, width);
    }

    /**
     * Restores the state the constructor starts in, so that the next onFocus sees the view as not
     * visible and fades it in again.
     */
    private void hide() {
        setVisible(false);
        setDescendantAlpha(0);
        getScene().invalidateComponent(this);
    }

    private void setBitmaps() {
        // A square scene has equal width and height and counts as portrait.
        boolean landscape = getScene().getWidth() > getScene().getHeight();
        if (landscape) {
            if (mTitleLabelBitmapLandscape == null) {
                // The labels are built before the background because createBgTopBitmap reads the
                // label images' sizes.
                mTitleLabelBitmapLandscape = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapLandscape);

            if (mInfoLabelBitmapLandscape == null) {
                mInfoLabelBitmapLandscape = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapLandscape);

            if (mBgTopBitmapLandscape == null) {
                mBgTopBitmapLandscape = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapLandscape);
        } else {
            if (mTitleLabelBitmapPortrait == null) {
                mTitleLabelBitmapPortrait = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapPortrait);

            if (mInfoLabelBitmapPortrait == null) {
                mInfoLabelBitmapPortrait = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapPortrait);

            if (mBgTopBitmapPortrait == null) {
                mBgTopBitmapPortrait = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapPortrait);
        }
        // The bottom image does not depend on orientation, so a single decoded copy serves both.
        if (mBgBottomBitmap == null) {
            mBgBottomBitmap = BitmapFactory.decodeResource(getScene().getContext().getResources(),
                    R.drawable.toucharea, null);
        }
        mBgBottomImage.setBitmap(mBgBottomBitmap);
    }

    /**
     * Applies the end state of the fade-in straight away.
     */
    private void show() {
        setVisible(true);
        setDescendantAlpha(1);
        getScene().invalidateComponent(this);
    }

    /**
     * The return value tells onDefocus whether a fade-in was cut off.
     */
    private boolean stopAnimationsIfNeeded() {
        boolean animationRemoved = false;
        if (mFadeInAnimation != null) {
            getScene().removeTask(mFadeInAnimation);
            mFadeInAnimation = null;
            animationRemoved = true;
        }

        return animationRemoved;
    }

    public TipItemView(Scene scene, Item item,
            PageItemViewListener itemViewListener) {
        super(scene, item, itemViewListener);

        // Do not animate the component when clicked.
        setAnimateClick(false);

        Resources resources = scene.getContext().getResources();
        mPadding = resources.getDimensionPixelSize(R.dimen.desktop_tip_padding);
        mTitleTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_title_text_size);
        mInfoTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_info_text_size);
        mTitleTextColor = resources.getColor(R.color.desktop_tip_title_text_color);
        mInfoTextColor = resources.getColor(R.color.desktop_tip_info_text_color);

        // Hierarchy: this view holds the container; the container holds the top and bottom
        // backgrounds; the top background holds the title, the info label and the close button.
        mContainer = new Component(scene);

        mBgTopImage = new Image(scene);
        mContainer.addChild(mBgTopImage);
        mBgBottomImage = new Image(scene);
        mContainer.addChild(mBgBottomImage);
        mTitleLabelImage = new Image(scene);
        mBgTopImage.addChild(mTitleLabelImage);
        mInfoLabelImage = new Image(scene);
        mBgTopImage.addChild(mInfoLabelImage);

        mCloseButtonView = new AccessibleImageButton(scene, R.drawable.close, null);
        mBgTopImage.addChild(mCloseButtonView);
        mCloseButtonView.setPadding(mPadding);
        // This listener is the only place that sets the flag, so only a tap on the close button
        // lets doClick through to the base class.
        mCloseButtonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float localX, float localY) {
                mAllowCloseDown = true;
                doClick();
            }
        });
        addChild(mContainer);
        // Starting hidden lets the first onFocus run the fade-in.
        setVisible(false);
        setDescendantAlpha(0);
    }

    @Override
    protected void doClick() {
        // A tap anywhere else on the tip does nothing until the close button has been tapped.
        if (mAllowCloseDown) {
            super.doClick();
        }
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void onDefocus() {
        super.onDefocus();

        if (stopAnimationsIfNeeded()) {
            // The fade-in was stopped before it finished, so show the view directly
            show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // An already visible tip is not faded again; any earlier fade task is removed before the
        // new one is added.
        if (!isVisible()) {
            stopAnimationsIfNeeded();
            mFadeInAnimation = createFadeInAnimation();
            getScene().addTask(mFadeInAnimation);
        }
    }

    @Override
    public void onLayout(int width, int height) {
        // The bitmaps must be set first because every placement below depends on the image sizes.
        setBitmaps();
        // Top background at the top centre of the container, title at the top of the background,
        // close button top-right, info under the title and bottom image under the background; then
        // the container is fitted to its children and centred in this view, and this order is
        // required.
        Layouter.place(mBgTopImage, 0.5f, 0f, mContainer, 0.5f, 0f);
        Layouter.place(mTitleLabelImage, 0.5f, 0f, mBgTopImage, 0.5f, 0f);
        Layouter.place(mCloseButtonView, 1f, 0f, mBgTopImage, 1f, 0f);
        Layouter.place(mInfoLabelImage, 0.5f, 0f, mTitleLabelImage, 0.5f, 1f);
        Layouter.place(mBgBottomImage, 0.5f, 0f, mBgTopImage, 0.5f, 1f);
        Layouter.envelopDescendants(mContainer);
        Layouter.place(mContainer, 0.5f, 0.5f, this, 0.5f, 0.5f);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease() {
        cleanup();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fade task is removed before hiding, so a pending fade cannot make the tip visible
        // again.
        stopAnimationsIfNeeded();
        hide();
    }

    /**
     * The cached label bitmaps are not cleared here, so new text only appears after cleanup has
     * emptied the caches.
     */
    public void setInfo(String info) {
        mInfoString = info;
    }

    public void setTitle(String title) {
        mTitleString = title;
    }
}
