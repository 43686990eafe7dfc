package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageView;
import com.xmarshmallow.home.R;

/**
 * The apptray page view.
 * The sole responsibility of this class is to display a scaffolding around the view.
 */
public class AppTrayPageView extends PageView {

    private Component mDefaultBackplate;
    private Component mEditModeBackplate;
    private boolean mIsEditModeBackplateEnabled = false;


    /**
     * Creates a new AppTrayPageView instance from a {@link Scene} and the index of the page.
     *
     * @param scene     The {@link Scene} that the page will get access to.
     * @param index     The index of the page.
     * @param width     The width of the page.
     * @param height    The height of the page.
     */
    public AppTrayPageView(Scene scene, int index, float width, float height) {
        super(scene, index);

        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());
        Resources res = resourceManager.getResources();
        int backplateTopOffset = resourceManager.getDimensionPixelSize(
                R.dimen.apptray_backplate_top_offset);

        // Each backplate exists only when its drawable is not a null resource. Both, one or
        // neither may exist, so every later use checks the field for null.
        boolean hasBackplate = !ResourceManager.isNullResource(res, R.drawable.apptray_pane_bg_v3);
        boolean hasEditModeBackplate = !ResourceManager.isNullResource(res,
                R.drawable.apptray_pane_edit_mode_bg);

        if (hasBackplate) {
            mDefaultBackplate = createBackplate(
                    scene, R.drawable.apptray_pane_bg_v3, resourceManager,
                    "Apptray default backplate", width, height);
            // addChildFirst puts the default backplate at the front of the content's child order.
            getContent().addChildFirst(mDefaultBackplate);
            // Both backplates are raised by the same top offset, so they stay aligned with each
            // other.
            mDefaultBackplate.setY(-backplateTopOffset);
        }

        if (hasEditModeBackplate) {
            mEditModeBackplate = createBackplate(
                    scene, R.drawable.apptray_pane_edit_mode_bg, resourceManager,
                    "Apptray edit mode backplate", width, height);

            // The edit-mode backplate goes right after the default one, or first when there is no
            // default. Either way it stays ahead of the page's other content in child order.
            if (mDefaultBackplate != null) {
                getContent().addChildAfter(mDefaultBackplate, mEditModeBackplate);
            } else {
                getContent().addChildFirst(mEditModeBackplate);
            }
            // It starts hidden. setEditModeBackplateEnabled is the only place that shows it.
            mEditModeBackplate.setVisible(false);
            mEditModeBackplate.setY(-backplateTopOffset);
        }
    }

    /**
     * Creates a 9-patch backplate.
     * @param scene             The scene used when creating the {@link NinePatchImage} component.
     * @param drawableId        The id of the background drawable.
     * @param resourceManager   A resource manager object.
     * @param objectName        The name of the tray background component.
     * @param width             The width of the background.
     * @param height            The height of the background.
     * @return The scaffolding component.
     */
    private Component createBackplate(
            Scene scene, int drawableId, ResourceManager resourceManager,
            String objectName, float width, float height) {
        // The same Rect is handed to getNinePatchBitmap and then to the NinePatchImage.
        Rect padding = new Rect();
        Bitmap ninepatchBackgroundBitmap = StaticBitmaps.getNinePatchBitmap(
                resourceManager, drawableId, padding);
        NinePatchImage backplate =
                new NinePatchImage(scene, ninepatchBackgroundBitmap, padding);
        backplate.setName(objectName);
        backplate.setSize(width, height);

        return backplate;
    }

    /**
     * Whether to show or hide the edit mode backplate.
     * @param enable Whether to show or hide the edit mode backlate.
     */
    public void setEditModeBackplateEnabled(boolean enable) {
        // This does nothing without an edit-mode backplate or when the state is unchanged.
        // Otherwise the default backplate is shown exactly when the edit-mode one is hidden.
        if (mEditModeBackplate != null && enable != mIsEditModeBackplateEnabled) {

            if (mDefaultBackplate != null) {
                mDefaultBackplate.setVisible(!enable);
            }

            mEditModeBackplate.setVisible(enable);
            mIsEditModeBackplateEnabled = enable;
        }
    }

    /**
     * Update the backplate size.
     * @param width The new width.
     * @param height The new height.
     */
    public void updateBackplateSize(float width, float height) {
        // Only the backplates that were created are resized.
        if (mDefaultBackplate != null) {
            mDefaultBackplate.setSize(width, height);
        }
        if (mEditModeBackplate != null) {
            mEditModeBackplate.setSize(width, height);
        }
    }
}
