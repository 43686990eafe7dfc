package com.velnenor.home.iconpacks;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.MathUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Class for to load and manage icon packages.
 */
public class IconPack {

    /**
     * Log tag to use when logging from this class.
     */
    private static final String LOG_TAG = HomeDebug.makeLogTag(IconPack.class);

    /**
     * Canvas for drawing the final icons.
     */
    private final Canvas mIconCanvas = new Canvas();

    /**
     * Canvas for drawing the icons when using icon masks.
     */
    private final Canvas mIconMaskCanvas = new Canvas();

    /**
     * Map between components and icon resource name that are used by the icon pack.
     */
    private final Map<ComponentName, String> mIconMap;

    /**
     * Names of resources representing icon backs.
     */
    private final ArrayList<String> mIconBacks;

    /**
     * Names of resources representing icon masks.
     */
    private final ArrayList<String> mIconMasks;

    /**
     * Names of resources representing icon upons.
     */
    private final ArrayList<String> mIconUpons;

    /**
     * The icon scale.
     */
    private final float mIconScale;

    /**
     * Name of the resource representing the back portion of the folder.
     */
    private final String mFolderBack;

    /**
     * Name of the resource representing the mask portion of the folder.
     */
    private final String mFolderMask;

    /**
     * Name of the resource representing the front portion of the folder.
     */
    private final String mFolderUpon;

    /**
     * The folder scale.
     */
    private final float mFolderScale;

    /**
     * Used for random selection of a icon back, mask and upon.
     */
    private final Random mRandom;

    /**
     * Paint attributes of the icon.
     */
    private final Paint mFilteredPaint;

    /**
     * Paint attributes of the icon mask.
     */
    private final Paint mMaskPaint;

    /**
     * The requested size for the icons, in pixels.
     */
    private final int mIconSize;

    /**
     * Back icons.
     */
    private final List<Bitmap> mIconBackBitmaps;

    /**
     * Mask icons.
     */
    private final List<Bitmap> mIconMaskBitmaps;

    /**
     * Front icons.
     */
    private final List<Bitmap> mIconUponBitmaps;

    /**
     * {@code true} if the {@link IconPack} contains any custom icons.
     */
    private final boolean mSupportsCustomIcons;

    /**
     * {@link Resources} object contained in the {@link IconPack}.
     */
    private final Resources mResources;

    /**
     * The package name of the icon pack.
     */
    private final String mPackageName;

    /**
     * Back folder icon.
     */
    private final Bitmap mFolderBackBitmap;

    /**
     * Mask folder icon.
     */
    private final Bitmap mFolderMaskBitmap;

    /**
     * Front folder icon.
     */
    private final Bitmap mFolderUponBitmap;

    /**
     * {@code true} if the {@link IconPack} contains any custom folder icon.
     */
    private final boolean mSupportsCustomFolderIcon;

    /**
     * The layout to use for folder content: 0 for grid, 1 for stack.
     */
    private final int mFolderLayout;

    /**
     * Constructs a instance with data parsed from the XML file.
     *
     * @param resources the resources contained in the {@link IconPack}.
     * @param packageName the package name of the icon pack.
     * @param mapping {@link Map} containing mapping between components and their icon resource
     *            names.
     * @param iconBacks names of available icon backs.
     * @param iconMasks names of available icon masks.
     * @param iconUpons names of available icon upons.
     * @param iconScale the icon scale.
     * @param iconSize the requested size for the icons, in pixels.
     * @param folderBack icon resource of the folder back.
     * @param folderMask icon resource of the folder mask.
     * @param folderUpon icon resource of the folder front portion.
     * @param folderScale the folder icon scale.
     * @param folderLayout the layout to use when rendering folders.
     */
    private IconPack(Resources resources, String packageName, Map<ComponentName, String> mapping,
            ArrayList<String> iconBacks, ArrayList<String> iconMasks,
            ArrayList<String> iconUpons, float iconScale, int iconSize, String folderBack,
            String folderMask, String folderUpon, float folderScale, int folderLayout) {
        mResources = resources;
        mPackageName = packageName;
        mIconMap = mapping;
        mIconBacks = iconBacks;
        mIconMasks = iconMasks;
        mIconUpons = iconUpons;
        mIconScale = iconScale;
        mFolderBack = folderBack;
        mFolderMask = folderMask;
        mFolderUpon = folderUpon;
        mFolderScale = folderScale;

        mRandom = new Random();

        mFilteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // DST_OUT erases destination pixels wherever the mask is opaque and keeps them where it is
        // transparent. Drawing the mask over the icon therefore cuts the icon to shape.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mIconSize = iconSize;
        int dpi = IconUtilities.getIconDpi(mIconSize);
        // Names that do not resolve to a bitmap are dropped. The bitmap lists can be shorter than
        // the name lists, and positions shift to fill the gaps.
        mIconBackBitmaps = loadIconsFromResources(mIconBacks, dpi);
        mIconMaskBitmaps = loadIconsFromResources(mIconMasks, dpi);
        mIconUponBitmaps = loadIconsFromResources(mIconUpons, dpi);
        // The flag depends on bitmaps that actually loaded, not on names found in the XML.
        mSupportsCustomIcons = !mIconBackBitmaps.isEmpty() || !mIconMaskBitmaps.isEmpty()
                || !mIconUponBitmaps.isEmpty();

        mFolderBackBitmap = loadIconFromResources(mFolderBack, dpi);
        mFolderMaskBitmap = loadIconFromResources(mFolderMask, dpi);
        mFolderUponBitmap = loadIconFromResources(mFolderUpon, dpi);
        mSupportsCustomFolderIcon = mFolderBackBitmap != null || mFolderMaskBitmap != null
                || mFolderUponBitmap != null;

        mFolderLayout = folderLayout;
    }

    /**
     * Parses the current XML tag, taking the icon resource names given by all its non-empty
     * attributes and adding those to the specified list.
     *
     * @param parser XML parser with contents to be evaluated.
     * @param list list to which the icon resources names will be added.
     */
    private static void addAttributes(XmlResourceParser parser, ArrayList<String> list) {
        // Every non-empty attribute is taken, whatever its name. For example, iconback img1="a"
        // img2="b" adds "a" and then "b".
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String value = parser.getAttributeValue(i);
            if (value != null && !value.isEmpty()) {
                list.add(value);
            }
        }
    }

    /**
     * Returns a icon for the provided {@link Bitmap}, positioned inside the correct masks and
     * overlays if any for this {@link IconPack}, of the given size.
     *
     * @param bitmap icon for which the synthetic icon will be generated.
     * @param back icon to use in background of icon.
     * @param mask icon to use as mask for icon.
     * @param upon icon to use in front of icon.
     * @param size final size (in pixels) of the icon.
     * @param scale scaling to apply to the icon.
     * @param margin the margin (in pixels) around the icon.
     * @return resulting icon with size (size + 2 * margin, size + 2 * margin).
     */
    private synchronized Bitmap generateIcon(Bitmap bitmap, Bitmap back, Bitmap mask, Bitmap upon,
            int size, float scale, int margin) {

        // Both shared canvases are reused across calls, which is why this method is synchronized:
        // concurrent calls would otherwise redirect each other's target bitmap.
        int margin2x = margin * 2;
        Bitmap result = Bitmap.createBitmap(size + margin2x, size + margin2x,
                Bitmap.Config.ARGB_8888);
        mIconCanvas.setBitmap(result);
        Rect iconBounds = new Rect(margin, margin, size + margin, size + margin);

        // With no layers, the bitmap is stretched to fill the icon area. Aspect ratio and scale
        // are ignored.
        if (back == null && mask == null && upon == null) {
            mIconCanvas.drawBitmap(bitmap, null, iconBounds, mFilteredPaint);
            mIconCanvas.setBitmap(null);
        } else {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            float s;
            // Fits the longer side to size, and then applies scale. For example, a 96x48 bitmap
            // with size 48 and scale 0.8 gives s = 0.5 and bounds of 38x19.
            if (bmpWidth > bmpHeight) {
                s = (float) (size) / bmpWidth;
            } else {
                s = (float) (size) / bmpHeight;
            }

            RectF bitmapBounds = new RectF(0, 0, Math.round(bmpWidth * s * scale),
                    Math.round(bmpHeight * s * scale));
            // Centers the bounds inside a size-by-size square at the origin, without margin. In
            // the example above the offset is (5, 14.5).
            bitmapBounds.offset((size - bitmapBounds.width()) / 2, (size - bitmapBounds.height()) / 2);

            if (back != null) {
                mIconCanvas.drawBitmap(back, null, iconBounds, mFilteredPaint);
            }

            // MASK
            if (mask != null) {
                // create an alpha version of the icon
                Bitmap maskedIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                // The icon is masked in its own size-by-size buffer, so DST_OUT erases only the
                // icon and not the back already drawn on the result.
                mIconMaskCanvas.setBitmap(maskedIcon);
                mIconMaskCanvas.drawBitmap(bitmap, null, bitmapBounds, mFilteredPaint);

                // mask the icon
                Rect textureBounds = new Rect(0, 0, size, size);
                mIconMaskCanvas.drawBitmap(mask, null, textureBounds, mMaskPaint);
                mIconMaskCanvas.setBitmap(null);

                // paste the masked icon
                mIconCanvas.drawBitmap(maskedIcon, margin, margin, null);
            } else {
                // Only this path adds the margin to the bounds. The masked path adds it when
                // pasting the buffer.
                bitmapBounds.offset(margin, margin);
                mIconCanvas.save();
                // With scale above 1 the bounds exceed the icon area. Clipping keeps the bitmap
                // out of the margin.
                mIconCanvas.clipRect(iconBounds); // ensure that the icon stays in the icon area
                mIconCanvas.drawBitmap(bitmap, null, bitmapBounds, mFilteredPaint);
                mIconCanvas.restore();
            }

            if (upon != null) {
                mIconCanvas.drawBitmap(upon, null, iconBounds, mFilteredPaint);
            }

            // Detaches the result so the shared canvas holds no reference to it between calls.
            mIconCanvas.setBitmap(null);
        }
        return result;
    }

    /**
     * Gets a {@link Bitmap} with the given index from the provided list of icons. If no icons are
     * available in the list, {@code null} will be returned. If the index is greater than the size
     * of the list, the first icon in the list will be returned instead.
     *
     * @param availableBitmaps a list with available icons.
     * @param index the preferred index to take from the list.
     * @return the icon fetched from the list, or {@code null}.
     */
    private static Bitmap getAvailableIcon(List<Bitmap> availableBitmaps, int index) {
        // Example: with 3 backs and 1 mask, index 2 gives the third back but the only mask.
        if (availableBitmaps == null || availableBitmaps.isEmpty()) {
            return null;
        } else if (index < availableBitmaps.size()) {
            return availableBitmaps.get(index);
        } else {
            // If out of range - take the first one.
            return availableBitmaps.get(0);
        }
    }

    /**
     * Loads a IconPack from an Iconpack package installed on the system.
     *
     * @param pm the {@link PackageManager} to use for the operation.
     * @param packageName name of the iconpack package to load.
     * @param iconSize the requested size for the icons, in pixels.
     * @return a {@link IconPack} based on the iconpack package, or {@code null} if the iconpack is
     *         invalid.
     */
    public static IconPack load(PackageManager pm, String packageName, int iconSize) {
        try {
            Resources themedResources = pm.getResourcesForApplication(packageName);
            // A return of 0 means the pack has no appfilter XML, and null is returned.
            int appfilterId = themedResources.getIdentifier("appfilter",
                    "xml", packageName);

            if (appfilterId != 0) {
                XmlResourceParser parser = themedResources.getXml(appfilterId);
                try {
                Map<ComponentName, String> mapping = new HashMap<>();
                ArrayList<String> iconBacks = new ArrayList<>();
                ArrayList<String> iconMasks = new ArrayList<>();
                ArrayList<String> iconUpons = new ArrayList<>();

                float iconScale = 1.0f;

                String folderBack = null;
                String folderMask = null;
                String folderUpon = null;
                float folderScale = 1.0f;
                // 0 is the grid layout, 1 the stack layout
                int folderLayout = 0;

                int eventType = parser.next();
                // Only start tags are handled, and unknown tags are ignored. A later scale or
                // folder tag overrides an earlier one.
                for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType != XmlPullParser.START_TAG) {
                        continue;
                    }

                    switch (parser.getName()) {
                        case "iconback":
                            addAttributes(parser, iconBacks);
                            break;

                        case "iconmask":
                            addAttributes(parser, iconMasks);
                            break;

                        case "iconupon":
                            addAttributes(parser, iconUpons);
                            break;

                        case "item":
                            try {
                                String curName = parser.getAttributeValue(null, "component");
                                String curDraw = parser.getAttributeValue(null, "drawable");
                                // Takes the text between the first "{" and the last "}" and splits
                                // it at "/". For example, "{pkg.a/pkg.a.Main}" gives "pkg.a" and
                                // "pkg.a.Main". A null component or a missing "}" throws, and the
                                // exception is caught below.
                                String[] split = curName.substring(curName.indexOf("{") + 1,
                                        curName.lastIndexOf("}")).split("/");

                                if (split.length == 2) {
                                    ComponentName name = new ComponentName(split[0], split[1]);
                                    // For duplicate components the first entry wins, unless its
                                    // drawable does not resolve in the pack. In that case the
                                    // later entry replaces it.
                                    if (!mapping.containsKey(name)) {
                                        // Stored fully qualified as "package:drawable/name", so
                                        // getIdentifier can resolve it without a type or package
                                        // argument.
                                        mapping.put(name, packageName + ":drawable/" + curDraw);
                                    } else if (themedResources.getIdentifier(mapping.get(name),
                                            null, null) == 0) {
                                        mapping.put(name, packageName + ":drawable/" + curDraw);
                                    }
                                } else {
                                    Log.w(LOG_TAG, "Problem Loading item: " + curName);
                                }
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Problem Loading item: "
                                        + parser.getAttributeValue(null, "component"));
                            }
                            break;

                        case "scale":
                            float iconScaleXml = parseFloatAttribute(parser, "factor", 1.0f);
                            // A factor that is missing, unparsable, zero or negative keeps the
                            // previous value. That value starts at 1.0.
                            if (iconScaleXml > 0.0f) {
                                iconScale = iconScaleXml;
                            }
                            break;

                        case "folder":
                            folderBack = parser.getAttributeValue(null, "back");
                            folderMask = parser.getAttributeValue(null, "mask");
                            folderUpon = parser.getAttributeValue(null, "upon");

                            float folderScaleXml = parseFloatAttribute(parser, "scale", 1.0f);
                            if (folderScaleXml > 0.0f) {
                                folderScale = folderScaleXml;
                            }

                            String folderLayoutStr = parser.getAttributeValue(null, "layout");
                            // A missing layout keeps the previous choice. Any value other than
                            // "stack" means grid.
                            if (folderLayoutStr != null) {
                                switch (folderLayoutStr) {
                                    case "stack":
                                        folderLayout = 1;
                                        break;
                                    case "grid":
                                    default:
                                        folderLayout = 0;
                                        break;
                                }
                            }
                            break;
                    }
                }

                // The pack counts as valid if it names anything at all, even if none of the names
                // resolve later.
                if (!mapping.isEmpty() || !iconBacks.isEmpty() || !iconMasks.isEmpty()
                        || !iconUpons.isEmpty() || folderBack != null || folderMask != null
                        || folderUpon != null) {

                    return new IconPack(themedResources, packageName, mapping, iconBacks, iconMasks,
                            iconUpons, iconScale, iconSize, folderBack, folderMask, folderUpon,
                            folderScale, folderLayout);
                }
                } finally {
                    parser.close();
                }
            }
        } catch (Exception e) {
            // Any failure, such as the package being missing or the XML being malformed, yields
            // null.
            Log.e(LOG_TAG, "Error loading icon pack: " + packageName + e);
        }
        return null;
    }

    /**
     * Loads a drawable with provided resource name.
     *
     * @param resourceName resource name for the icon.
     * @param dpi the icon dpi of the drawable to load.
     * @return A Drawable of the icon, or null if the icon doesn't exist.
     */
    private Drawable loadDrawable(final String resourceName, final int dpi) {
        int resourceId = mResources.getIdentifier(resourceName, null, null);
        if (resourceId != 0) {
            return mResources.getDrawableForDensity(resourceId, dpi, null);
        }
        return null;
    }

    /**
     * Loads the icon corresponding to the provided resource name as a Bitmap.
     *
     * @param resourceName resource name for the icon.
     * @param dpi the icon dpi of the drawable to load.
     * @return a Bitmap representing the icon, or {@code null} if no suitable resource was found.
     */
    private Bitmap loadIconFromResources(String resourceName, final int dpi) {
        if (resourceName != null) {
            // Layer and folder names are bare drawable names and are qualified with the pack's
            // package here. Mapping values are already qualified.
            resourceName = mPackageName + ":drawable/" + resourceName;
            Drawable drawable = loadDrawable(resourceName, dpi);
            // Drawables that are not BitmapDrawable are treated as missing.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap();
            }
        }
        return null;
    }

    /**
     * Loads the icons corresponding to the resource names in the list provided.
     *
     * @param resourceNames a list containing all names of the resources that will be loaded.
     * @param dpi the icon dpi of the drawable to load.
     * @return a list with {@link Bitmap}s of loaded icons.
     */
    private ArrayList<Bitmap> loadIconsFromResources(ArrayList<String> resourceNames, int dpi) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < resourceNames.size(); i++) {
            Bitmap bitmap = loadIconFromResources(resourceNames.get(i), dpi);

            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        return bitmaps;
    }

    /**
     * Parses the given XML as a float value.
     *
     * @param parser the XML parser.
     * @param name the attribute name.
     * @param defaultValue the default value to return if the value can't be parsed.
     * @return a float value or the default.
     */
    private static float parseFloatAttribute(XmlResourceParser parser, String name,
            float defaultValue) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets a icon for the provided {@link Bitmap}, positioned inside the correct masks and overlays
     * if any.
     *
     *
     * @param bitmap icon for which the synthetic icon will be generated.
     * @param size the final size (in pixels) of the icon.
     * @param margin the margins
     * @return resulting icon, maybe bitmap itself.
     */
    public Bitmap generateFolderIcon(Bitmap bitmap, int size, int margin) {
        // When no folder layer loaded, the input bitmap is returned as is. It is not a new bitmap
        // and does not include the margin.
        if (mSupportsCustomFolderIcon) {
            return generateIcon(bitmap, mFolderBackBitmap, mFolderMaskBitmap, mFolderUponBitmap, size,
                    mFolderScale, margin);
        }

        return bitmap;
    }

    /**
     * Gets a synthetic icon for the provided {@link Bitmap} and the given size using the icon pack
     * to select random components to apply in the given size.
     *
     * @param bitmap icon for which the synthetic icon will be generated.
     * @param size the final size (in pixels) of the icon.
     * @param margin the margins
     * @return an icon.
     */
    public Bitmap generateIcon(Bitmap bitmap, int size, int margin) {

        int iconBacks = mIconBackBitmaps == null ? 0 : mIconBackBitmaps.size();
        int iconMasks = mIconMaskBitmaps == null ? 0 : mIconMaskBitmaps.size();
        int iconUpons = mIconUponBitmaps == null ? 0 : mIconUponBitmaps.size();

        // One random index is shared by all three lists, so layers at the same position are used
        // together. Shorter lists fall back to their first entry. An index of 0 is used when all
        // lists are empty, because nextInt requires a positive bound.
        int i = MathUtil.max(iconBacks, iconMasks, iconUpons);

        int rand = i == 0 ? 0 : mRandom.nextInt(i);
        final Bitmap back = getAvailableIcon(mIconBackBitmaps, rand);
        final Bitmap mask = getAvailableIcon(mIconMaskBitmaps, rand);
        final Bitmap front = getAvailableIcon(mIconUponBitmaps, rand);

        return generateIcon(bitmap, back, mask, front, size, mIconScale, margin);
    }

    /**
     * Gets a synthetic icon for the provided {@link Drawable} using this {@link IconPack} of the
     * provided size.
     *
     * @param drawable drawable for which the synthetic icon will be generated.
     * @param size the final size (in pixels) of the icon.
     * @param margin the margins
     * @return an icon.
     */
    public Bitmap generateIcon(Drawable drawable, int size, int margin) {
        Bitmap bitmap = IconUtilities.getBitmapFromDrawable(drawable, size, size);
        // Returns null when the drawable cannot be converted to a bitmap.
        return bitmap == null ? null : generateIcon(bitmap, size, margin);
    }

    /**
     * Returns the layout to use to render folder content using this icon pack.
     *
     * @return 0 for the grid layout, 1 for the stack layout.
     */
    public int getFolderLayout() {
        return mFolderLayout;
    }

    /**
     * Gets an unmodifiable {@link Map} containing the components and their mappings to icon
     * resource names.
     *
     * @return a map containing all entries for this {@link IconPack}.
     */
    public Map<ComponentName, String> getIconMap() {
        // The wrapped map is the same instance that resized copies share.
        return Collections.unmodifiableMap(mIconMap);
    }

    /**
     * Gets the name of the icon resource for the provided {@link Item}, or {@code null}
     * if no such resouce could be found.
     *
     * @param item the item to find icon resource for.
     * @return name of the icon resource.
     */
    public String getIconResourceName(Item item) {
        String resourceName = null;
        if (item instanceof ActivityItem) {
            ActivityItem ai = (ActivityItem) item;
            // Activities are looked up by package and activity name. Shortcuts are looked up only
            // when they are launcher shortcuts with both a package and a class name.
            ComponentName compName = new ComponentName(item.getPackageName(), ai.getName());
            resourceName = mIconMap.get(compName);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem si = (ShortcutItem) item;
            if (si.isLauncherShortcut()) {
                String packageName = si.getPackageName();
                String className = si.getClassName();
                if (packageName != null && className != null) {
                    ComponentName compName = new ComponentName(packageName, className);
                    resourceName = mIconMap.get(compName);
                }
            }
        }
        return resourceName;
    }

    /**
     * Gets the package name of this icon pack.
     *
     * @return the package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Gets the resources contained in the icon pack.
     *
     * @return a {@link Resources} object.
     */
    public Resources getResources() {
        return mResources;
    }

    /**
     * Loads an icon for {@link ActivityItem} from this {@link IconPack}.
     *
     * @param item the {@link ActivityItem} for which to load the icon.
     * @param dpi the icon dpi of the desired icon.
     * @return A Drawable of the icon or {@code null} if there is no icon for the
     *         {@link ActivityItem}.
     */
    public Drawable loadIcon(ActivityItem item, final int dpi) {
        String name = getIconResourceName(item);
        return name == null ? null : loadDrawable(name, dpi);
    }

    /**
     * Returns a new instance of {@link IconPack} with loaded icons of the new requested size.
     *
     * @param iconSize the desired size, for new the icon pack.
     * @return icon pack of new size, or this if the size hasn't changed.
     */
    public IconPack resize(int iconSize) {
        // If size is the same - just return this.
        if (iconSize == mIconSize) {
            return this;
        } else {
            // Reuses the parsed names, map and settings, and reloads only the bitmaps at the dpi
            // for the new size.
            return new IconPack(mResources, mPackageName, mIconMap, mIconBacks, mIconMasks,
                    mIconUpons, mIconScale, iconSize, mFolderBack, mFolderMask, mFolderUpon,
                    mFolderScale, mFolderLayout);
        }
    }

    /**
     * Checks if this icon pack contains icons for the original folder images.
     *
     * @return {@code true} if icon pack contains an icon for the original folder image,
     *         {@code false} if not.
     */
    public boolean supportsCustomFolderIcon() {
        return mSupportsCustomFolderIcon;
    }

    /**
     * Checks if this icon pack contains any custom icons.
     *
     * @return {@code true} if icon pack contains any custom icons.
     */
    public boolean supportsCustomIcons() {
        return mSupportsCustomIcons;
    }
}
