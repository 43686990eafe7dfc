package com.velnenor.home.customization;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * Utilities for use during customization. This class provides helper methods
 * commonly used when creating new desktop items during manual desktop customization.
 */
public class CustomizationUtils {
    private static final String TAG = CustomizationUtils.class.getSimpleName();

    /**
     * Creates an internal function item.
     * @param pageViewName Name of the page view.
     * @param desktop Desktop container ID.
     * @param screen Screen index on the desktop.
     * @param cellX Horizontal position of the icon on the desktop.
     * @param cellY Vertical position of the icon on the desktop.
     * @param type Internal function type.
     * @param context Context.
     * @return The internal function item or <code>null</code> if no such item could be created.
     * @see #createShortcutItem(String, String, String)
     */
    public static InternalFunctionItem createInternalFunctionItem(String pageViewName, int desktop,
            int screen, int cellX, int cellY, String type, Context context) {
        InternalFunctionItem item = null;
        try {
            item = new InternalFunctionItem(type, context);
            // Items created here always span a single cell.
            item.setLocation(new ItemLocation(desktop, screen, cellX, cellY, 1, 1));
            item.setPageViewName(pageViewName);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
        return item;
    }

    /**
     * Creates a shortcut image from the specified file name.
     * @param fileName Name of the image.
     * @return A padded bitmap of the image, or <code>null</code> if no image could be
     * created.
     */
    public static Bitmap createShortcutImage(String fileName) {
        Bitmap centerBMP = null;
        if (fileName != null) {
            // Images are read from a fixed directory, with the file name appended unchanged.
            String path = "/etc/customization/content/com/sonyericsson/home/" + fileName;
            Bitmap original = BitmapFactory.decodeFile(path);
            if (original != null) {
                // decodeFile yields null for a missing or undecodable file, and then null is
                // returned.
                centerBMP = IconUtilities.createPaddedBitmap(original, 1);
            }
        }
        return centerBMP;
    }

    /**
     * Creates a shortcut item.
     * @param pageViewName Name of the page view.
     * @param label Shortcut label.
     * @param intent Intent URI, which may specify the package name.
     * @return The <code>ShortcutItem</code> or <code>null</code> if no such item could be created.
     * @see #createInternalFunctionItem(String, int, int, int, int, String, Context)
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String label, String intent) {
        // Defaults: empty package name, desktop 0, screen and cell -1, no icon resource and no
        // image file.
        return createShortcutItem(pageViewName,
                label,
                intent, "",
                0,
                -1,
                -1,
                -1,
                null, null);
    }

    /**
     * Creates a shortcut item.
     * @param pageViewName Name of the page view.
     * @param label Shortcut label.
     * @param intent Intent URI, which may specify the package name.
     * @param packageName File icons will be looked up from this package, if not specified
     * in the URI.
     * @param desktop Desktop container ID.
     * @param screen Screen index on the desktop.
     * @param cellX Horizontal position of the icon on the desktop.
     * @param cellY Vertical position of the icon on the desktop.
     * @param iconResourceName Icon resource name of the shortcut, or <code>null</code>
     * to use default icon
     * @param shortcutImage File name to create shortcut image from, or <code>null</code>
     * to use shortcut icon
     * @return The <code>ShortcutItem</code> or <code>null</code> if no such item could be created.
     * @see #getQualifiedName(String, String)
     */
    public static ShortcutItem createShortcutItem(String pageViewName,
            String label,
            String intent,
            String packageName,
            int desktop,
            int screen,
            int cellX,
            int cellY,
            String iconResourceName,
            String shortcutImage) {
        ShortcutItem item = null;
        try {
            Intent shortcut = Intent.parseUri(intent, 0);
            String itemPackage = shortcut.getPackage();
            // A package given in the intent URI takes precedence over packageName for the item.
            if (itemPackage == null) {
                itemPackage = packageName;
            }
            item = new ShortcutItem(itemPackage, label, shortcut);
            item.setLocation(new ItemLocation(desktop, screen, cellX, cellY, 1, 1));
            item.setPageViewName(pageViewName);
            // An image file takes precedence over the icon resource. If the image cannot be
            // created, a null bitmap is passed on.
            if (shortcutImage != null) {
                item.setShortcutData(createShortcutImage(shortcutImage), null, null);
            } else {
                // The icon resource is resolved with packageName as passed, not with the package
                // from the URI.
                item.setShortcutData(packageName, iconResourceName);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Matching ignores case. A null or unmatched category falls back to index 0, so the first
     * folder name is used. folderNames must be at least as long as categories.
     */
    private static int getCategoryIndex(String[] categories, String folderCategory) {
        if (folderCategory != null) {
            for (int i = 0; i < categories.length; i++) {
                if (categories[i].equalsIgnoreCase(folderCategory)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Looks up the folder name to use for a given category.
     * @param categories String array with folder categories.
     * @param folderNames String array with translated folder names.
     * @param folderCategory Category string to translate
     * @return The translated name of the folder, or the first name if no match is found.
     */
    public static String getFolderName(String[] categories, String[] folderNames,
            String folderCategory) {
        return folderNames[getCategoryIndex(categories, folderCategory)];
    }

    /**
     * Returns a package-qualified clazz name.
     * @param clazz Name of the class
     * @param packageName Name of the package
     * @return Package-qualified name, which may be null if clazz is null
     */
    public static String getQualifiedName(String clazz, String packageName) {
        // Only a name starting with '.' is expanded, e.g. ".Main" with package "a.b" gives
        // "a.b.Main". An empty clazz throws from charAt(0) when packageName is non-null.
        if (packageName != null
                && clazz != null
                && clazz.charAt(0) == '.') {
            clazz = packageName + clazz;
        }
        return clazz;
    }
}
