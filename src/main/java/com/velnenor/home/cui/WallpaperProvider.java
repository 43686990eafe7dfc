package com.velnenor.home.cui;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.util.HomeDebug;
import com.xmarshmallow.home.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the items of the wallpaper menu: the wallpapers the application ships, and one "more"
 * item that opens the system's wallpaper pickers. The shipped images are copied once into the
 * application's files folder, since the menu and {@link SetWallpaperTask} work on file paths.
 */
public class WallpaperProvider {

    private static final String TAG = HomeDebug.makeLogTag(WallpaperProvider.class);

    /** Folder under the application's files folder that holds the copied images. */
    private static final String WALLPAPER_FOLDER = "wallpapers";

    /** The shipped wallpapers, in menu order: image, thumbnail and label of each. */
    private static final int[][] WALLPAPERS = {
            {R.drawable.cui_wallpaper_midnight, R.drawable.cui_wallpaper_midnight_thumb,
                    R.string.home_cui_wallpaper_midnight_txt},
            {R.drawable.cui_wallpaper_lagoon, R.drawable.cui_wallpaper_lagoon_thumb,
                    R.string.home_cui_wallpaper_lagoon_txt},
            {R.drawable.cui_wallpaper_plum, R.drawable.cui_wallpaper_plum_thumb,
                    R.string.home_cui_wallpaper_plum_txt},
    };

    private final Context mContext;

    /**
     * @param context The Context.
     */
    public WallpaperProvider(Context context) {
        mContext = context;
    }

    /**
     * Lists the wallpaper menu items: the "more" picker item first, then one leaf per shipped
     * wallpaper whose files could be made. Reads and writes files, so it must run on a worker
     * thread.
     *
     * @return The items, never null.
     */
    public List<CuiGridWallpaperItem> getAllWallpaperItems() {
        List<CuiGridWallpaperItem> items = new ArrayList<CuiGridWallpaperItem>();
        Resources res = mContext.getResources();

        // The picker item carries the picker intent in its item; it has no image paths.
        String moreLabel = res.getString(R.string.home_cui_wallpapers_more_txt);
        Bitmap moreIcon = BitmapFactory.decodeResource(res, R.drawable.cui_menu_more);
        Item pickerItem = new ShortcutItem(mContext.getPackageName(), moreLabel,
                new Intent(Intent.ACTION_SET_WALLPAPER));
        items.add(new CuiGridWallpaperItem(
                CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER,
                new CuiGridLabelAndIconResource(null, moreLabel, moreIcon, null), pickerItem,
                null, null));

        File folder = new File(mContext.getFilesDir(), WALLPAPER_FOLDER);
        for (int[] wallpaper : WALLPAPERS) {
            File image = getFile(res, wallpaper[0], folder);
            File thumbnail = getFile(res, wallpaper[1], folder);
            if (image != null && thumbnail != null) {
                String label = res.getString(wallpaper[2]);
                items.add(new CuiGridWallpaperItem(CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF,
                        new CuiGridLabelAndIconResource(null, label, null, null), null,
                        image.getAbsolutePath(), thumbnail.getAbsolutePath()));
            }
        }
        return items;
    }

    /**
     * Returns the file of a shipped image, copying the image there first if the file is missing.
     * Example: cui_wallpaper_plum becomes files/wallpapers/cui_wallpaper_plum.png.
     *
     * @return The file, or null if it could not be written.
     */
    private static File getFile(Resources res, int resId, File folder) {
        File file = new File(folder, res.getResourceEntryName(resId) + ".png");
        if (!file.exists()) {
            try {
                // Creates the folder if needed and closes the resource stream.
                FileUtils.copyInputStreamToFile(res.openRawResource(resId), file);
            } catch (IOException e) {
                Log.w(TAG, "Could not copy wallpaper " + file, e);
                FileUtils.deleteQuietly(file);
                return null;
            }
        }
        return file;
    }

    /**
     * Makes the preview of a wallpaper: its thumbnail scaled and cropped around the centre to
     * exactly the given size. Example: a 90x160 thumbnail for a 96x96 cell is scaled to 96x171
     * and cut to its middle 96x96.
     *
     * @param thumbPath Path of the thumbnail image.
     * @param width Width of the preview.
     * @param height Height of the preview.
     * @return The preview, or null if the thumbnail cannot be decoded.
     */
    public static Bitmap getWallpaperPreview(String thumbPath, int width, int height) {
        Bitmap thumbnail = BitmapFactory.decodeFile(thumbPath);
        if (thumbnail == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(thumbnail, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Opens a chooser of the activities that handle the picker intent of a "more" item, such as
     * the system wallpaper picker and galleries.
     *
     * @param item The "more" item; its item must be non-null.
     * @param context The Context.
     */
    public static void startWallpaperPicker(CuiGridWallpaperItem item, Context context) {
        Intent chooser = Intent.createChooser(item.getItem().getIntent(),
                context.getString(R.string.home_cui_title_wallpapers));
        // The context may be the application's, which needs a new task to start an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Sets the image file given to execute() as the wallpaper, off the main thread.
     */
    public static class SetWallpaperTask extends AsyncTask<String, Void, Void> {

        private final Context mContext;

        /**
         * @param context The Context.
         */
        public SetWallpaperTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... paths) {
            try (InputStream stream = new FileInputStream(paths[0])) {
                WallpaperManager.getInstance(mContext).setStream(stream);
            } catch (IOException e) {
                Log.w(TAG, "Could not set wallpaper " + paths[0], e);
            }
            return null;
        }
    }
}
