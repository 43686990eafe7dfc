/*
 * Draws the header of an opened folder popup as a scene component. A left background sits behind
 * the folder-name label, and a right background becomes a separate delete area when a delete
 * button is shown. The label text is laid out by an Android TextView that is never added to the
 * scene. It is rendered into a bitmap held by an Image, and layout rebuilds that bitmap only when
 * the available size changes or setLabel marks it dirty. Since setSize runs layout, setLabel,
 * which resizes the header to fit its text, also relayouts. Button listeners swap normal and
 * pressed backgrounds and forward clicks to the registered OpenFolderHeaderListener.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.textview.TextViewUtilities;
import com.xmarshmallow.home.R;

/**
 * This is a component which shows the background for the folder popup
 * and renders the folder name label and the delete button.
 */
public class OpenFolderHeaderView extends Component {

    private final NinePatchImage mBackgroundLeft;

    private final int mTextColor;

    private OpenFolderHeaderListener mClickListener;

    private final TextView mLabelTextView;

    private final Image mLabelImage;

    /**
     * Null while no delete button is shown; layout and setLabelPressed branch on it to decide
     * whether the right background belongs to the label or to a separate delete area.
     */
    private Button mDeleteButton;

    /**
     * Created and cleared together with mDeleteButton, so layout reads its width only when
     * mDeleteButton is non-null.
     */
    private Image mDeleteImage;

    private String mLabel;

    private final NinePatchImage mDivider;

    /**
     * Label height and max width used for the last rendered label bitmap; layout compares new
     * values against them to skip re-rendering when nothing changed.
     */
    private int mLabelHeight;

    private int mLabelMaxWidth;

    /**
     * Set by setLabel so the next layout re-renders the label bitmap even when the size is the
     * same.
     */
    private boolean mLabelDirty;

    private final NinePatchImage mBackgroundRight;

    private final NinePatchImage mPressedBackgroundRight;

    private final Button mLabelButton;

    private final NinePatchImage mPressedBackgroundLeft;

    /**
     * Measured natural width of the current label text, used by layout to decide whether the edit
     * icon fits beside it.
     */
    private int mLabelPreferredWidth;

    private final float mHorizontalComponentPadding;

    private final Image mEditIcon;

    /**
     * Read once in the constructor from the resource configuration and not updated afterwards.
     */
    private boolean mIsRtlLanguage = false;

    /**
     * Constructor
     *
     * @param scene {@link Scene}
     */
    public OpenFolderHeaderView(Scene scene) {
        super(scene);

        Resources resources = scene.getContext().getResources();
        mHorizontalComponentPadding = resources.getDimensionPixelSize(
                R.dimen.open_folder_header_horizontal_component_padding);

        float marginTop = resources.getDimensionPixelSize(R.dimen.open_folder_header_margin_top);
        float marginBottom = resources.getDimensionPixelSize(R.dimen.open_folder_header_margin_bottom);
        float marginHorizontal = resources.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_margin);

        setInnerMargin(marginHorizontal, marginTop, marginHorizontal, marginBottom);

        // Chooses between two drawable sets; only the first routes the text color through
        // ThemeUtils, the other uses the plain resource color.
        if (FolderUtil.hasAllFolderResourcesVersion1(scene.getContext().getResources())) {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right);
            mPressedBackgroundLeft =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed);
            mPressedBackgroundRight =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed);
            mTextColor = ThemeUtils.getThemeColor(getScene().getContext(),
                    resources.getColor(R.color.open_folder_header_text_color));
        } else {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_v2);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_v2);
            mPressedBackgroundLeft =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed_v2);
            mPressedBackgroundRight =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed_v2);
            mTextColor = resources.getColor(R.color.open_folder_header_text_color);
        }

        addChild(mBackgroundLeft);
        addChild(mBackgroundRight);
        // Pressed backgrounds start hidden; the press handlers toggle each pressed image against
        // its normal counterpart.
        mPressedBackgroundLeft.setVisible(false);
        mPressedBackgroundRight.setVisible(false);
        addChild(mPressedBackgroundLeft);
        addChild(mPressedBackgroundRight);

        float topPadding =
                resources.getDimensionPixelSize(R.dimen.open_folder_header_divider_padding_top);
        float bottomPadding =
                resources.getDimensionPixelSize(R.dimen.open_folder_header_divider_padding_bottom);

        mDivider = new NinePatchImage(scene, R.drawable.home_folder_header_div);
        mDivider.setPadding(0, topPadding, 0, bottomPadding);
        // Hidden until setShowDeleteButton(true) adds the delete area it separates.
        mDivider.setVisible(false);
        addChild(mDivider);

        // The TextView only measures and renders the label into a bitmap for mLabelImage.
        mLabelTextView = TextViewUtilities.createTextView(scene.getContext(), resources.getDimension(
                R.dimen.open_folder_text_size), 1, false);
        mLabelTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);


        mLabelImage = new Image(scene);
        mLabelImage.setPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);
        addChild(mLabelImage);

        mLabelButton = new AccessibleButton(scene);
        mLabelButton.setId(R.id.open_folder_header_button);
        mLabelButton.addButtonListener(new LabelButtonListener());
        addChild(mLabelButton);

        mEditIcon = new Image(scene, R.drawable.home_folder_header_edit_icn);
        mEditIcon.setPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);
        mEditIcon.setVisible(false);
        addChild(mEditIcon);


        mIsRtlLanguage = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if(mIsRtlLanguage){

            // A horizontal scale of -1 flips these images for right-to-left layouts; the label and
            // delete text are not flipped.
            mBackgroundLeft.setScaling(-1,1);
            mBackgroundRight.setScaling(-1,1);
            mPressedBackgroundLeft.setScaling(-1,1);
            mPressedBackgroundRight.setScaling(-1,1);
            mEditIcon.setScaling(-1,1);
        }

        // At this point mLabelImage has no bitmap yet, so this only sets the TextView color and
        // tints the edit icon.
        setTextColor(mTextColor);
    }

    private void layout(float width, float height) {
        // Skipped until the header has a real size; setSize makes the same check.
        if (width <= 0 || height <= 0) {
            return;
        }

        RectF margin = getInnerMargin();

        // Width left for the label after both inner margins, and after the delete text when shown.
        // With width 400, margins 16 each and delete text 80, labelMaxWidth is 288.
        int labelMaxWidth = (int) (width - margin.left - margin.right);
        float deleteWidth = 0;
        if (mDeleteButton != null) {
            labelMaxWidth -= mDeleteImage.getWidth();
            deleteWidth = mDeleteImage.getWidth() + margin.right;
        } else {
            // Without a delete button the right background keeps its bitmap's natural width,
            // acting as the label area's right edge.
            deleteWidth = mBackgroundRight.getBitmap().getWidth();
        }

        // Room for the edit icon is reserved only when the label's natural width, the icon and
        // both paddings all fit. With 288 available, label 200, icon 24 and padding 8: 200 + 24 +
        // 16 = 240 fits, so the label gets 264.
        if (mEditIcon.isSetToVisible() && labelMaxWidth >= mLabelPreferredWidth +
                mEditIcon.getWidth() + (int) (mHorizontalComponentPadding * 2)) {
            labelMaxWidth -= mEditIcon.getWidth();
        }

        // The left backgrounds fill everything except the right part, so the two pieces together
        // span the full width.
        float labelWidth = width - deleteWidth;
        int labelMaxHeight = (int) (height - margin.top - margin.bottom);

        mBackgroundLeft.setSize(labelWidth, height);
        mBackgroundRight.setSize(deleteWidth, height);
        mPressedBackgroundLeft.setSize(labelWidth, height);
        mPressedBackgroundRight.setSize(deleteWidth, height);

        Layouter.place(mBackgroundLeft, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mPressedBackgroundLeft, 0, 0.5f, this, 0, 0.5f);
        // The right backgrounds are placed against the left ones, so resizing the left piece moves
        // the right piece with it.
        Layouter.place(mBackgroundRight, 0, 0.5f, mBackgroundLeft, 1, 0.5f);
        Layouter.place(mPressedBackgroundRight, 0, 0.5f, mPressedBackgroundLeft, 1, 0.5f);

        // Without a delete button the label button covers the whole header, making every part of
        // it open the label action.
        if (mDeleteButton != null) {
            mLabelButton.setSize(labelWidth, height);
        } else {
            mLabelButton.setSize(width, height);
        }

        // Re-rendering the bitmap is the costly step, so it runs only when the label box changed
        // or setLabel marked it dirty.
        if (labelMaxWidth != mLabelMaxWidth || labelMaxHeight != mLabelHeight || mLabelDirty) {
            // The label image has horizontal padding on both sides, so the text may use the max
            // width minus twice that padding.
            int textMaxWidth = labelMaxWidth - (int) (2 * mHorizontalComponentPadding);
            mLabelTextView.setMaxWidth(textMaxWidth);
            Bitmap labelBitmap = Utils.createBitmapFromView(mLabelTextView, textMaxWidth,
                    labelMaxHeight, 1, Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(labelBitmap);

            mLabelMaxWidth = labelMaxWidth;
            mLabelHeight = labelMaxHeight;
            mLabelDirty = false;
        }

        // The label is centred when it has the header to itself and left-aligned when the delete
        // area takes the right side.
        if (mDeleteButton == null) {

            Layouter.place(mLabelButton, 0, 0.5f, this, 0, 0.5f);

            Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f, 2);
        } else {
            Layouter.place(mLabelButton, 0, 0.5f, this, 0, 0.5f);
            Layouter.place(mLabelImage, 0f, 0.5f, this, 0f, 0.5f, 2);
        }

        if (mDeleteButton != null) {
            mDeleteButton.setSize(deleteWidth, height);
            Layouter.place(mDeleteButton, 1f, 0.5f, this, 1f, 0.5f);
            Layouter.place(mDeleteImage, 1f, 0.5f, this, 1f, 0.5f, 2);

            // The divider spans the header height minus its own vertical padding and sits at the
            // left edge of the right background.
            RectF dividerPadding = mDivider.getPadding();
            mDivider.setSize(mDivider.getWidth(), height - dividerPadding.top
                    - dividerPadding.bottom);
            Layouter.place(mDivider, 0, 0, mBackgroundRight, 0, 0);
        }

        // The edit icon sits just left of the delete text when that exists, otherwise at the
        // header's right edge.
        if (mEditIcon.isSetToVisible()) {
            if (mDeleteButton != null) {
                Layouter.place(mEditIcon, 1f, 0.5f, mDeleteImage, 0, 0.5f);
            } else {
                Layouter.place(mEditIcon, 1f, 0.5f, this, 1, 0.5f, 2);
            }
        }



        // Placement above is computed for left-to-right and then mirrored as a whole.
        if(mIsRtlLanguage){

            mirrorLayout();
        }
    }

    /**
     * Only the right pair is swapped, so pressing delete leaves the label background unchanged.
     */
    private void setDeletePressed(boolean isPressed) {
        if (isPressed) {
            mBackgroundRight.setVisible(false);
            mPressedBackgroundRight.setVisible(true);
        } else {
            mBackgroundRight.setVisible(true);
            mPressedBackgroundRight.setVisible(false);
        }
        mScene.invalidateComponent(mBackgroundRight);
    }

    /**
     * With no delete button the right background is part of the label area, so it is swapped too.
     */
    private void setLabelPressed(boolean isPressed) {
        if (isPressed) {
            mBackgroundLeft.setVisible(false);
            mPressedBackgroundLeft.setVisible(true);
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(false);
                mPressedBackgroundRight.setVisible(true);
            }
        } else {
            mBackgroundLeft.setVisible(true);
            mPressedBackgroundLeft.setVisible(false);
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(true);
                mPressedBackgroundRight.setVisible(false);
            }
        }
        mScene.invalidateComponent(this);
    }

    /**
     * Reset state
     */
    public void resetState() {
        // Clears both pressed states.
        setLabelPressed(false);
        setDeletePressed(false);
    }

    /**
     * Set label
     *
     * @param label The label
     */
    public void setLabel(String label) {
        // Null or unchanged labels are ignored, so repeated calls do not remeasure or force a
        // re-render.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mLabelTextView.setText(mLabel);
            RectF margin = getInnerMargin();
            // Measured against the max width from the last layout. The measured width feeds the
            // edit-icon fit check, and the height sets the header height.
            Utils.measureView(mLabelTextView, mLabelMaxWidth, -1);
            int textViewHeight = mLabelTextView.getMeasuredHeight();
            mLabelPreferredWidth = mLabelTextView.getMeasuredWidth();
            mLabelDirty = true;
            // Keeps the current width; setSize then runs layout, which re-renders the bitmap
            // because mLabelDirty is set.
            setSize(getWidth(), textViewHeight + margin.top + margin.bottom);
        }
    }

    /**
     * Set on click listener
     *
     * @param listener The listener
     */
    public void setOnClickListener(OpenFolderHeaderListener listener) {
        mClickListener = listener;
    }

    /**
     * Set if the delete button should be shown
     *
     * @param show True if the delete button should be shown
     */
    public void setShowDeleteButton(boolean show) {
        // The button and its text bitmap are created only once while shown. Neither branch calls
        // layout, so the new arrangement appears at the next setSize.
        if (show) {
            if (mDeleteButton == null) {
                mDeleteButton = new AccessibleButton(mScene);
                mDeleteButton.addButtonListener(new DeleteButtonListener());

                mDeleteImage = new Image(mScene);
                TextView view = TextViewUtilities.createTextView(mScene.getContext(),
                        mScene.getContext().getResources().getDimension(R.dimen.open_folder_delete_text_size),
                        1, false);
                view.setText(R.string.gui_delete_txt);
                // The delete text color is fixed here; later setTextColor calls do not re-render
                // it.
                view.setTextColor(mTextColor);
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

                Bitmap labelBitmap = Utils.createBitmapFromView(view, -1, -1,
                        1, Bitmap.Config.ARGB_4444);
                mDeleteImage.setBitmap(labelBitmap);
                mDeleteImage.setPadding(mHorizontalComponentPadding, 0,
                        mHorizontalComponentPadding, 0);
                addChild(mDeleteImage);
                addChild(mDeleteButton);
                mDivider.setVisible(true);
            }
        } else if (mDeleteButton != null) {
            // Both references are cleared so layout and the press handlers treat the header as
            // label-only again.
            removeChild(mDeleteButton);
            mDeleteButton = null;
            removeChild(mDeleteImage);
            mDeleteImage = null;
            mDivider.setVisible(false);
        }
    }

    /**
     * Set if the edit icon should be shown
     *
     * @param show True if the edit icon should be shown
     */
    public void setShowEditIcon(boolean show) {
        // Layout runs only on an actual visibility change while the header is visible.
        boolean updateLayout = false;
        if (show && !mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(true);
            updateLayout = true;
        } else if (!show && mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(false);
            updateLayout = true;
        }

        if (updateLayout && isVisible()) {
            layout(getWidth(), getHeight());
            mScene.invalidateComponent(this);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Zero or negative sizes are stored but trigger no layout or redraw.
        if (width > 0 && height > 0) {
            layout(width, height);
            mScene.invalidateComponent(this);
        }
    }

    /**
     * Set TextView color
     *
     * @param color new text color
     */
    public void setTextColor(int color) {
        // An existing label bitmap is re-rendered at the image's current size so the new color
        // shows at once.
        mLabelTextView.setTextColor(color);
        if (mLabelImage.getBitmap() != null) {
            Bitmap labelBitmap = Utils.createBitmapFromView(mLabelTextView,
                    (int) mLabelImage.getWidth(), (int) mLabelImage.getHeight(),
                    1, Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(labelBitmap);
            mScene.invalidateComponent(mLabelImage);
        }
        // MULTIPLY tints the edit icon with the text color.
        mEditIcon.getPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Folder header click listener class
     */
    public interface OpenFolderHeaderListener {
        /**
         * Called when the delete button has been clicked
         */
        public void onDeleteClicked();

        /**
         * Called when the label has been clicked
         */
        public void onLabelClicked();
    }

    /**
     * Click reports deletion; press and release drive the pressed look of the right background.
     */
    private class DeleteButtonListener extends ButtonListener.Adapter {
        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onDeleteClicked();
            }
        }

        @Override
        public void onPress(Button button, float x, float y) {
            setDeletePressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setDeletePressed(false);
        }
    }

    /**
     * Click and long press both report a label click; hover and drag are ignored.
     */
    private class LabelButtonListener implements ButtonListener {
        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onHoverEnter(Button button) {
        }

        @Override
        public void onHoverExit(Button button) {
        }

        @Override
        public void onDrag(Button button, float x, float y) {
        }

        @Override
        public void onLongPress(Button button, float x, float y) {
            // Currently behaves same as click does
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onPress(Button button, float x, float y) {
            setLabelPressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setLabelPressed(false);
        }
    }
}
