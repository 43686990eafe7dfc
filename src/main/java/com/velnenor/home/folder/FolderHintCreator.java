package com.velnenor.home.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.util.FolderIconUtils;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * A class responsible for creating the folder hint
 */
public class FolderHintCreator {
    private final Image mHintImage;
    private final Context mContext;
    private final Scene mScene;
    private final UserSettings mUserSettings;
    private final FolderIconUtils mFolderIconUtils;

    /**
     * Constructor for the folder hint creator
     * @param scene The scene that the image will be created in
     * @param userSettings settings of the user
     */
    public FolderHintCreator(Scene scene, UserSettings userSettings) {
        mContext = scene.getContext();
        mScene = scene;
        mUserSettings = userSettings;
        // A single Image is reused for every hint. Each createHint call replaces its bitmap, so
        // all callers share one instance.
        mHintImage = new Image(scene);
        mFolderIconUtils = FolderIconUtils.getInstance(mContext, userSettings);
    }

    // Creates the bitmap that should be used by the hint image
    private Bitmap createHintBitmap(Bitmap bitmap) {
        // A folder icon is built from the hovered item's icon alone, as a preview of the folder
        // that a drop would create.
        ArrayList<Bitmap> hintImages = new ArrayList<>(1);
        hintImages.add(bitmap);
        Bitmap hintBitmap = mFolderIconUtils.generateFolderIcon(mUserSettings, hintImages);
        // If icon generation returns null, the hint falls back to a copy of the default folder
        // background.
        if (hintBitmap == null) {
            hintBitmap = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        }
        return hintBitmap;
    }

    /**
     * Create an image to use as folder hint
     * @param pageItem The page item that is a folder
     * @return An image to use as folder hint
     */
    public Image createHint(PageItemView pageItem) {
        // Any item that is not an IconLabelView gives null, and the shared image is left
        // unchanged.
        Image image = null;
        if (pageItem instanceof IconLabelView) {
            Bitmap bitmap = createHintBitmap(((IconLabelView) pageItem).getImage().getBitmap());
            mHintImage.setBitmap(bitmap);
            Accessibility accessibility = mScene.getAccessibility();
            // The drop announcement is sent only while accessibility is enabled.
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_Drop_to_create_folder));
            }
            image = mHintImage;
        }
        return image;
    }

    /**
     * Get the x position of the items icon
     * @param folderObject The item with the icon
     * @return the x position of the items icon
     */
    public float getIconX(PageItemView folderObject) {
        // The icon offset is relative to the item. Without an image it is 0, so the hint sits at
        // the item's origin.
        if (folderObject instanceof IconLabelView && ((IconLabelView) folderObject)
                .getImage() != null) {
            return ((IconLabelView) folderObject)
                    .getImage().getX();
        }
        return 0;
    }

    /**
     * Get the y position of the items icon
     * @param folderObject The item with the icon
     * @return the y position of the items icon
     */
    public float getIconY(PageItemView folderObject) {
        if (folderObject instanceof IconLabelView && ((IconLabelView) folderObject)
                .getImage() != null) {
            return ((IconLabelView) folderObject)
                    .getImage().getY();
        }
        return 0;
    }
}
