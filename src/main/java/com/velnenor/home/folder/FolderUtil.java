/*
 * Tells whether the current resources supply every first-version folder popup image. A drawable
 * counts as missing when it resolves to a fully transparent ColorDrawable.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.xmarshmallow.home.R;

public class FolderUtil {

    /**
     * Returns true only when all seven drawables are present, and && stops at the first missing
     * one. OpenFolderAdapter uses the result to pick the older item text color.
     */
    public static boolean hasAllFolderResourcesVersion1(Resources res) {
        return !isEmptyDrawable(res, R.drawable.home_folder_popup_body) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left_pressed) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right_pressed) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_body_top_fade) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_body_bottom_fade);
    }

    @SuppressWarnings("deprecation")
    private static boolean isEmptyDrawable(Resources res, int resId) {
        // Any other drawable type, or a color with alpha above zero, counts as present. An id with
        // no resource makes getDrawable throw Resources.NotFoundException.
        Drawable drawable = res.getDrawable(resId);
        return drawable instanceof ColorDrawable && drawable.getAlpha() == 0;
    }
}
