package com.velnenor.home.cui;

import com.velnenor.home.data.Item;

/**
 * A grid item representing utilities, specifically wallpapers.
 */
public class CuiGridWallpaperItem extends CuiGridItem {

    /**
     * Both paths are fixed at construction and returned unchanged by the getters.
     */
    private final String mImagePath;

    private final String mThumbnailPath;

    /**
     * Creates a new CuiGridWallpaperItem object.
     *
     * @param type CuiGridItemType for this CuiGridItem.
     * @param resource CuiGridResource for this CuiGridItem.
     * @param item Item that corresponds to this CuiGridItem.
     * @param imagePath Image path of this CuiGridItem.
     * @param thumbnailPath Thumbnail path to this CuiGridItem.
     */
    public CuiGridWallpaperItem(final CuiGridItemType type, final CuiGridResource resource,
            final Item item, final String imagePath, final String thumbnailPath) {
        // Wallpaper items always pass 1 and 1 for the last two CuiGridItem arguments; only the two
        // paths set them apart.
        super(type, resource, item, 1, 1);
        mImagePath = imagePath;
        mThumbnailPath = thumbnailPath;
    }

    /**
     * @return Path to the wallpaper.
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * @return Path to the thumbnail image.
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }
}
