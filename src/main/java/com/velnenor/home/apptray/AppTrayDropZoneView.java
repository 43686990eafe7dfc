package com.velnenor.home.apptray;

import android.content.res.Resources;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.xmarshmallow.home.R;

/**
 * Strip at the top of the app tray, shown while an item is dragged in the app tray.
 * <p>
 * Dragging an item onto its drop area closes the app tray so the item can be placed on the home
 * screen. When the home screen has no space for the item, the strip says that the home screen is
 * full instead of showing the hint, and the drop area does not react.
 */
public class AppTrayDropZoneView extends Component {

    /**
     * Tells whether the home screen has space for the dragged item.
     */
    public interface AppTrayDropZoneSpaceCallback {

        /**
         * @return True if the dragged item can be put on the home screen.
         */
        boolean isSpaceAvailable();
    }

    /** The background of the strip. */
    private final Rectangle mBackground;

    /** The text shown in the strip, the hint or the home screen full text. */
    private final Label mLabel;

    /** The component covering the strip that the drop target is registered on. */
    private final Component mDropArea;

    private AppTrayDropZoneSpaceCallback mSpaceCallback;

    /** True while the strip shows that the home screen is full. */
    private boolean mShowingDesktopFull = false;

    /**
     * Creates the drop zone view.
     *
     * @param scene The scene.
     * @param id The id of this view.
     * @param dropAreaId The id of the drop area, the child component that receives the drag.
     */
    public AppTrayDropZoneView(Scene scene, int id, int dropAreaId) {
        super(scene);
        setId(id);
        Resources resources = scene.getContext().getResources();

        mBackground = new Rectangle(scene, 0, 0,
                resources.getColor(R.color.apptray_dropzone_background_color));

        mLabel = new Label(scene);
        mLabel.setTextSizeDimen(R.dimen.apptray_dropzone_text_size);
        mLabel.setTextColor(resources.getColor(R.color.apptray_dropzone_text_color));
        mLabel.setText(resources, R.string.home_apptray_dropzone_hint_txt);

        mDropArea = new Component(scene);
        mDropArea.setId(dropAreaId);

        addChild(mBackground);
        addChild(mLabel);
        // Added last, on top of the background and the label.
        addChild(mDropArea);
    }

    /**
     * Shows the home screen full text when there is no space for the dragged item, else the hint,
     * and lays out the children to the current size.
     */
    private void updateContent() {
        mShowingDesktopFull = mSpaceCallback != null && !mSpaceCallback.isSpaceAvailable();
        int resId = mShowingDesktopFull ? R.string.home_apptray_dropzone_desktop_full_txt
                : R.string.home_apptray_dropzone_hint_txt;
        mLabel.setText(mScene.getContext().getResources(), resId);
        layout();
    }

    /**
     * Sizes the background and the drop area to this view and centres the label on it.
     */
    private void layout() {
        mBackground.setSizeTo(this);
        mBackground.setPosition(0, 0);
        mDropArea.setSizeTo(this);
        mDropArea.setPosition(0, 0);
        mLabel.setTextMaxWidth(getWidth());
        Layouter.place(mLabel, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }

    /**
     * Sets the callback asked, each time the strip is shown, whether the home screen has space.
     *
     * @param callback The callback.
     */
    public void setAppTrayDropZoneSpaceCallback(AppTrayDropZoneSpaceCallback callback) {
        mSpaceCallback = callback;
    }

    /**
     * @return The component that receives the drag, covering the whole strip.
     */
    public Component getDropArea() {
        return mDropArea;
    }

    /**
     * @return True if the strip shows that the home screen is full.
     */
    public boolean isShowingDesktopFull() {
        return mShowingDesktopFull;
    }

    /**
     * Releases the space callback.
     */
    public void onDestroy() {
        mSpaceCallback = null;
    }

    /**
     * Each time the strip is shown, the text is chosen again for the item now being dragged.
     */
    @Override
    public void setVisible(boolean setToVisible) {
        if (setToVisible) {
            updateContent();
        }
        super.setVisible(setToVisible);
    }

    /**
     * Updates the size to the scene width, for example when the screen orientation changed.
     */
    public void updateConfiguration() {
        Resources resources = mScene.getContext().getResources();
        setSize(mScene.getWidth(), resources.getDimension(R.dimen.apptray_dropzone_height));
        mLabel.setTextSizeDimen(R.dimen.apptray_dropzone_text_size);
        layout();
    }
}
