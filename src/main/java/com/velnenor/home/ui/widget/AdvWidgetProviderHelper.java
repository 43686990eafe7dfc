package com.velnenor.home.ui.widget;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

/**
 * Helper that encapsulates code that can interpret the meta data for Advanced Widgets.
 */
public class AdvWidgetProviderHelper {

    private static final String TAG = AdvWidgetProviderHelper.class.getSimpleName();

    private final boolean mPortraitOnly;

    private final ResourceManager mResourceManager;

    /**
     * Construct a helper.
     * @param resourceManager The resources.
     */
    public AdvWidgetProviderHelper(ResourceManager resourceManager) {
        mResourceManager = resourceManager;
        // Read once; on portrait-only configurations the landscape metadata is ignored by
        // getCellSpan.
        mPortraitOnly = mResourceManager.getBoolean(R.bool.portrait_only);
    }

    private boolean getBooleanFromMetaData(Bundle metaData, Resources res, String key,
            boolean defaultValue) {
        // A Boolean value is used directly. An Integer is treated as a resource id in the widget's
        // resources. Any other type, a -1 id or a missing resource keeps the default.
        boolean value = defaultValue;
        Object data = metaData.get(key);
        if (data instanceof Boolean) {
            value = (Boolean) data;
        } else if (data instanceof Integer) {
            int resId = (Integer) data;
            if (resId != -1) {
                try {
                    value = res.getBoolean(resId);
                } catch (Resources.NotFoundException e) {
                    // do nothing
                }
            }
        }
        return value;
    }

    private int getCellSpan(ActivityInfo activityInfo, Resources appRes, boolean isHorizontal,
            float version, String portraitKey, String landscapeKey, String legacyKey,
            int defaultValue) {
        int value = defaultValue;
        Bundle metaData = activityInfo.metaData;
        // Version 5 and above reads per-orientation dimensions, versions from 3 up to 5 read a
        // single legacy integer, and anything lower returns the default.
        if (version >= 5F) {
            // A missing dimension gives -1, and ceil(-1) stays -1, so the check below still
            // detects it.
            int portrait = (int) Math.ceil(getDimenFromMetadata(metaData, appRes, portraitKey, -1));
            int landscape;
            if (mPortraitOnly) {
                // The portrait size stands in for landscape, so no landscape key is needed.
                landscape = portrait;
            } else {
                landscape = (int) Math.ceil(getDimenFromMetadata(metaData, appRes, landscapeKey,
                        -1));
            }
            // Both orientations must be present; otherwise the default is returned.
            if (portrait != -1 && landscape != -1) {
                if (isHorizontal) {
                    value = getMinCellSpanWidth(portrait, landscape);
                } else {
                    value = getMinCellSpanHeight(portrait, landscape);
                }
            }
        } else if (version >= 3F) {
            int legacyValue = metaData.getInt(legacyKey, defaultValue);
            // Example: 2 is taken as a span of 2, while a value such as a resource id is resolved
            // with getInteger.
            if (legacyValue > 4) {
                // Values above 4 are treated as integer resource ids
                try {
                    value = appRes.getInteger(legacyValue);
                } catch (Resources.NotFoundException e) {
                    // On failure the default is kept rather than the raw id, and a warning is
                    // logged.
                    Log.w(TAG, "Resource not found for " + activityInfo.name + " : " + legacyKey);
                }
            } else {
                value = legacyValue;
            }
        }
        return value;
    }

    private float getDimenFromMetadata(Bundle metaData, Resources res, String key,
            float defaultValue) {
        float value = defaultValue;
        // A missing key or -1 keeps the default. Found values are in pixels, as returned by
        // getDimension.
        int dimenId = metaData.getInt(key, -1);
        if (dimenId != -1) {
            try {
                value = res.getDimension(dimenId);
            } catch (Resources.NotFoundException e) {
            }
        }
        return value;
    }

    private int getMinCellSpan(float portSize, float landSize, float cellSizePort,
            float cellSizeLand) {
        // Example: 250 px on 100 px portrait cells gives 2.5, and 180 px on 120 px landscape cells
        // gives 1.5. The larger value rounds up to a span of 3, which fits both orientations.
        float cellsInPort = portSize / cellSizePort;
        float cellsInLand = landSize / cellSizeLand;
        return (int) Math.ceil(Math.max(cellsInPort, cellsInLand));
    }

    private int getMinCellSpanHeight(float portSize, float landSize) {
        float cellSizePort = mResourceManager.getDimension(R.dimen.desktop_cell_height_port);
        float cellSizeLand = mResourceManager.getDimension(R.dimen.desktop_cell_height_land);
        return getMinCellSpan(portSize, landSize, cellSizePort, cellSizeLand);
    }

    private int getMinCellSpanWidth(float portSize, float landSize) {
        float cellSizePort = mResourceManager.getDimension(R.dimen.desktop_cell_width_port);
        float cellSizeLand = mResourceManager.getDimension(R.dimen.desktop_cell_width_land);
        return getMinCellSpan(portSize, landSize, cellSizePort, cellSizeLand);
    }

    private String getStringFromMetaData(Bundle metaData, Resources res, String key,
            String defaultValue) {
        // Same rules as getBooleanFromMetaData: a String is used directly, an Integer is resolved
        // as a string resource, and anything else keeps the default.
        String value = defaultValue;
        Object data = metaData.get(key);
        if (data instanceof String) {
            value = (String) data;
        } else if (data instanceof Integer) {
            int resId = (Integer) data;
            if (resId != -1) {
                try {
                    value = res.getString(resId);
                } catch (Resources.NotFoundException e) {
                    // do nothing
                }
            }
        }
        return value;
    }

    /**
     * @param version The version to check.
     * @return True if Home supports this version else false.
     */
    public static boolean isVersionSupported(float version) {
        // Matches the lowest version that getCellSpan reads metadata for.
        return version >= 3f;
    }

    /**
     * Used for knowing if this Advanced Widget is scrollable.
     * The default value is true.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return Whether the Advanced Widget is scrollable.
     */
    public boolean getIsScrollable(ActivityInfo activityInfo, Resources appRes) {
        boolean scrollable = true;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            scrollable = getBooleanFromMetaData(metaData, appRes,
                    "com.sonyericsson.advwidget.scrollable", true);
        }

        return scrollable;
    }

    /**
     * Used for knowing the minimum cell span in the X direction for this Advanced Widget.
     * This peace of information is useful for resizable Advanced Widgets to knows when
     * the next cell in a new cell span is reached.
     * The default value is 1.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return The minimum cell span in the X direction for this Advanced Widget.
     */
    public int getMinResizeWidgetSpanX(ActivityInfo activityInfo, Resources appRes) {
        float version = getVersion(activityInfo);
        return getCellSpan(activityInfo, appRes, true, version,
                "com.sonyericsson.advwidget.minresizewidthport",
                "com.sonyericsson.advwidget.minresizewidthland",
                "com.sonyericsson.advwidget.minresizewidth", 1);
    }

    /**
     * Used for knowing the minimum cell span in the Y direction for this Advanced Widget.
     * This peace of information is useful for resizable Advanced Widgets to knows when
     * the next cell in a new cell span is reached.
     * The default value is 1.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return The minimum cell span in the Y direction for this Advanced Widget.
     */
    public int getMinResizeWidgetSpanY(ActivityInfo activityInfo, Resources appRes) {
        float version = getVersion(activityInfo);
        return getCellSpan(activityInfo, appRes, false, version,
                "com.sonyericsson.advwidget.minresizeheightport",
                "com.sonyericsson.advwidget.minresizeheightland",
                "com.sonyericsson.advwidget.minresizeheight", 1);
    }

    /**
     * Used for knowing the default cell span in the X direction for this Advanced Widget. This
     * is also the minimum size of the widget.
     * The default value is 1.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return The default or minimum cell span in the X direction for this Advanced Widget.
     */
    public int getMinWidgetSpanX(ActivityInfo activityInfo, Resources appRes) {
        float version = getVersion(activityInfo);
        return getCellSpan(activityInfo, appRes, true, version,
                "com.sonyericsson.advwidget.minwidthport",
                "com.sonyericsson.advwidget.minwidthland",
                "com.sonyericsson.advwidget.defaultspanx", 1);
    }

    /**
     * Used for knowing the default cell span in the Y direction for this Advanced Widget. This
     * is also the minimum size of the widget.
     * The default value is 1.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return The default or minimum cell span in the Y direction for this Advanced Widget.
     */
    public int getMinWidgetSpanY(ActivityInfo activityInfo, Resources appRes) {
        float version = getVersion(activityInfo);
        return getCellSpan(activityInfo, appRes, false, version,
                "com.sonyericsson.advwidget.minheightport",
                "com.sonyericsson.advwidget.minheightland",
                "com.sonyericsson.advwidget.defaultspany", 1);
    }

    /**
     * Used for knowing which directions that this Advanced Widget is allowed to be resized.
     * The default value is 0 (no resize).
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return The direction(s) this Advanced Widget is allowed to be resized. Default 0.
     */
    public int getResizeMode(ActivityInfo activityInfo, Resources appRes) {
        // Bit 1 means horizontal and bit 2 means vertical. Substring matching means
        // "horizontal|vertical" gives 3.
        int resizemode = 0;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            String value = getStringFromMetaData(metaData, appRes,
                    "com.sonyericsson.advwidget.resizemode", null);
            if (value != null) {
                if (value.contains("horizontal")) {
                    resizemode = resizemode | 1;
                }
                if (value.contains("vertical")) {
                    resizemode = resizemode | 2;
                }
            }
        }
        return resizemode;
    }

    /**
     * Used for knowing if this Advanced Widget should use hardware layers.
     * The default value is true.
     * @param activityInfo The information.
     * @param appRes The resources for the app package.
     * @return If the hardware layers should be used or not. Default true.
     */
    public boolean getUseHardwareLayer(ActivityInfo activityInfo, Resources appRes) {
        boolean hardwareLayers = true;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            hardwareLayers = getBooleanFromMetaData(metaData, appRes,
                    "com.sonyericsson.advwidget.hardwarelayer", true);
        }
        return hardwareLayers;
    }

    /**
     * Get the version of the widgetlib used by the widget.
     * @param activityInfo The information.
     * @return The version.
     */
    public float getVersion(ActivityInfo activityInfo) {
        // Missing metadata gives 0, which isVersionSupported rejects and getCellSpan treats as
        // "use the default".
        float version = 0F;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            // Bundle.getFloat also returns the 0 default when the value is stored as a non-float
            // type.
            version = metaData.getFloat("com.sonyericsson.advwidget.frameworkversion", 0F);
        }
        return version;
    }
}
