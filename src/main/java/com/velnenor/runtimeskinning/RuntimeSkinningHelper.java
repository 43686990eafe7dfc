package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

/**
 * Helper for reading the runtime skin set on the device.
 */
public class RuntimeSkinningHelper {

    private final SkinGlue mGlueV21;

    /**
     * Creates a new helper.
     */
    public RuntimeSkinningHelper() {
        mGlueV21 = new SkinGlueV21();
    }

    /**
     * @return The Lollipop glue when the platform supports runtime skins, otherwise the disabled
     * glue.
     */
    private SkinGlue getGlue(Context context) {
        return mGlueV21.isApplicable(context) ? mGlueV21 : SkinGlue.DISABLED;
    }

    /**
     * Returns the package of the current skin of this user.
     *
     * @param context A context
     * @return The skin package, or null if no skin is set or the package is not installed.
     * @throws RemoteException if the skin could not be read
     */
    public PackageInfo getCurrentSkin(Context context) throws RemoteException {
        SkinGlue glue = getGlue(context);
        String skin = glue.getSkin(context, glue.myUserId(context));
        if (skin == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(skin, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
