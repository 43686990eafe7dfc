package com.velnenor.home.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.home.util.HomeDebug;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

/**
 *  Utility class for retrieving theme related variables.
 */
public class ThemeUtils {

    private static final String LOG_TAG = HomeDebug.makeLogTag(ThemeUtils.class);

    /**
     * @return The theme package name or {@code null} if no theme is set.
     */
    public static String getCurrentThemePackageName(Context context) {
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        String themePackage = null;
        // A RemoteException from the skin lookup is logged and treated as "no theme", so callers
        // only ever see a package name or null.
        try {
            PackageInfo currentSkin = helper.getCurrentSkin(context);
            if (currentSkin != null) {
                themePackage = currentSkin.packageName;
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to get current theme package name");
        }
        return themePackage;
    }

    /**
     * Resolves the primary color from the current context's theme. If no primary color found, the
     * provided default color is returned.
     */
    public static int getThemeColor(Context context, int defaultColor) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, a reference to a color resource is followed so data holds the
        // value itself. If the attribute is not found, defaultColor is returned.
        if (theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
            return typedValue.data;
        }
        return defaultColor;
    }
}
