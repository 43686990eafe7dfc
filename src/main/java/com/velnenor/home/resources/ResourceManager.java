package com.velnenor.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.velnenor.flix.components.NinePatchImage;
import com.xmarshmallow.home.R;

/**
 * Reads resources from the Android resource system in a consistent way.
 * Resources can be substituted allowing for customisation of Home.
 */
public class ResourceManager {

    /**
     * Per-id override for getBitmap(int). When an id has an entry, the bitmap is loaded for the
     * stored density and scaled by the stored factor instead of taking the default decode.
     */
    private static class BitmapOptions {
        public float scaling;
        public int densityDpi;
    }

    private String mConfig;

    private SparseIntArray mResMap;

    private SparseArray<BitmapOptions> mBitmapOptions;

    private final Resources mResources;

    public ResourceManager(Context context) {
        mResources = context.getResources();
    }

    /**
     * The substituted resource ID, or the given ID if there is no substitution.
     */
    private int getResId(int id) {
        // Ids with no substitution entry map to themselves, and so do all ids when there is no
        // map. Callers can always pass the original id.
        return mResMap != null ? mResMap.get(id, id) : id;
    }

    /**
     * Helper method to determine if the given resource is a valid (actual) resource, or if it is
     * the NULL resource.
     * @param resources Resources used for determining if it is the NULL resource.
     * @param resId Resource to check
     * @return true if the given resource represents a NULL resource otherwise false.
     */
    public static boolean isNullResource(Resources resources, int resId) {
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so a reference to @null is followed to its final value before the
        // type check.
        resources.getValue(resId, tv, true);
        // The resource counts as the NULL resource only when the type is null and the data is
        // zero.
        return tv.type == TypedValue.TYPE_NULL && tv.data == 0;
    }

    /**
     * Helper method used to extract the bitmap from the resource manager when we don't know
     * if the resource is expected to exist.
     * @param resources Resources to use for determining if the resource should be returned.
     * @param resId The id of the resource that will be returned.
     * @return A bitmap or null if it was a NULL resource.
     */
    public static Bitmap getBitmapFromPotentialNullResource(
            Resources resources, int resId) {
        return !isNullResource(resources, resId) ? BitmapFactory.decodeResource(resources, resId)
                : null;
    }

    /**
     * Helper method used to extract the bitmap from the resource manager when we don't know
     * if the resource is expected to exist.
     * @param resources Resources to use for determining if the resource should be returned.
     * @param resId The id of the resource that will be returned.
     * @param outPadding padding result
     * @return A bitmap or null if it was a NULL resource.
     */
    public static Bitmap getNinePatchBitmapFromPotentialNullResource(
            Resources resources, int resId, Rect outPadding) {
        return !isNullResource(resources, resId)
                ? NinePatchImage.decodeNinePatch(resources, resId, outPadding)
                : null;
    }

    /**
     * Drops all substitutions and bitmap options. After this every id resolves to itself, and
     * getBitmap(int) always takes the default decode path.
     */
    public void clear() {
        if (mResMap != null) {
            mResMap.clear();
        }
        if (mBitmapOptions != null) {
            mBitmapOptions.clear();
        }
    }

    /**
     * Load a bitmap, regardless of its density.
     * @param id The resource id of the bitmap.
     * @return The bitmap.
     * @throws NotFoundException thrown if the bitmap could not be loaded.
     */
    public Bitmap getBitmap(int id) throws NotFoundException {
        Bitmap bitmap;
        BitmapOptions op = null;
        if (mBitmapOptions != null) {
            // Bitmap options are keyed by the id as given, not by the substituted id. The
            // substitution is applied inside the three-argument overload.
            op = mBitmapOptions.get(id);
        }

        if (op != null) {
            bitmap = getBitmap(id, op.scaling, op.densityDpi);
        } else {
            int resId = getResId(id);
            bitmap = BitmapFactory.decodeResource(mResources, resId);
            // decodeResource returns null rather than throwing when the image cannot be decoded.
            // This turns that into the documented NotFoundException, reporting the substituted id.
            if (bitmap == null) {
                throw new NotFoundException("resId=0x" + Integer.toHexString(resId));
            }
        }
        return bitmap;
    }

    /**
     * Loads a bitmap (from a given density) with optional scaling.
     *
     * @param id The id of the bitmap to load.
     * @param scaling The scaling factor for the bitmap.
     * @param densityDpi The density for loading the bitmap
     * @return The bitmap
     * @throws NotFoundException thrown if the bitmap could not be loaded.
     */
    public Bitmap getBitmap(int id, float scaling, int densityDpi) throws NotFoundException {
        int resId = getResId(id);

        Drawable drawable = mResources.getDrawableForDensity(resId, densityDpi);
        // Any drawable that is not a BitmapDrawable has no bitmap to hand out, so it is reported
        // as not found.
        if (!(drawable instanceof BitmapDrawable)) {
            throw new NotFoundException("resId=0x" + Integer.toHexString(resId));
        }
        Bitmap src = ((BitmapDrawable) drawable).getBitmap();

        Bitmap bitmap;
        // A scaling of exactly 1 returns the drawable's own bitmap. Otherwise a filtered copy is
        // made: scaling 1.5 on a 48x33 bitmap gives round(72.0) x round(49.5) = 72 x 50.
        if (scaling != 1.0f) {
            int width = Math.round(scaling * src.getWidth());
            int height = Math.round(scaling * src.getHeight());
            bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        } else {
            bitmap = src;
        }

        return bitmap;
    }

    /**
     * Load boolean.
     * @param id The resource id.
     * @return The value of the resource.
     */
    public boolean getBoolean(int id) {
        return mResources.getBoolean(getResId(id));
    }

    /**
     * Load color.
     * @param id The resource id.
     * @return the color
     */
    @SuppressWarnings("deprecation")
    public int getColor(int id) {
        return mResources.getColor(getResId(id));
    }

    /**
     * Load dimension.
     * @param id The resource id.
     * @return The dimension.
     */
    public float getDimension(int id) {
        return mResources.getDimension(getResId(id));
    }

    /**
     * Load dimension pixel size.
     * @param id The resource id.
     * @return The dimension in pixels.
     */
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return mResources.getDimensionPixelSize(getResId(id));
    }

    /**
     * Load integer.
     * @param id The resource id.
     * @return Integer in the range [Integer.MIN_VALUE, Integer.MAX_VALUE].
     */
    public int getInteger(int id) {
        return mResources.getInteger(getResId(id));
    }

    /**
     * Get the current configuration.
     * @return The configuration.
     */
    public String getLoadedConfiguration() {
        return mConfig;
    }

    /**
     * Load nine patch.
     * @param id The nine patch resource id.
     * @param outPadding The padding of the nine patch.
     * @return The nine patch bitmap.
     */
    public Bitmap getNinePatchBitmap(int id, Rect outPadding) {
        return NinePatchImage.decodeNinePatch(mResources, getResId(id), outPadding);
    }

    /**
     * Get the base Resources.
     * @return Resources object
     */
    public Resources getResources() {
        return mResources;
    }

    /**
     * See {@link android.content.res.Resources#getValue(int, TypedValue, boolean)}.
     * @param id id
     * @param outValue outValue
     * @param resolveRefs resolveRefs
     */
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        mResources.getValue(getResId(id), outValue, resolveRefs);
    }

    /**
     * Determine configuration for resource loading. Can be called to reconfigure dynamically.
     * @param config Which config to use. If null a default configuration is loaded.
     */
    public void loadConfiguration(String config) {
        // Substitutions are cleared before the new configuration name is recorded, so none from
        // the previous configuration remain.
        clear();

        // A null config falls back to the name held in the default_resource_configuration string.
        if (config == null) {
            mConfig = mResources.getString(R.string.default_resource_configuration);
        } else {
            mConfig = config;
        }
    }

}
