package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.util.HomeUtils;

import java.util.Objects;

/**
 * ShortcutItem represents a shortcut on the Home screen.
 */
public class ShortcutItem extends Item {

    /** The package name */
    private String mPackageName;

    /** A label which describes the shortcut */
    private String mLabel;

    /** The image which should be used as icon */
    private Bitmap mImage;

    /** The intent started by the shortcut */
    private Intent mIntent;

    /** The intent as an URI string, cached for hashCode calculation */
    private String mIntentUri;

    /** PackageResourceName is the package name where the icon was found in. */
    private String mPackageResourceName;

    /** The resource name of the icon for the Shortcut if a resource. */
    private String mIconResourceName;

    /** The check sum to detect if an icon has changed. */
    private long mImageChecksum;

    /** User handle. */
    private UserHandle mUser;

    /**
     * Copy constructor. init() copies the intent again and rebuilds the cached URI.
     */
    public ShortcutItem(ShortcutItem shortcut) {
        super(shortcut);
        init(shortcut.mPackageName, shortcut.mLabel, shortcut.mIntent);
        mIconResourceName = shortcut.mIconResourceName;
        mPackageResourceName = shortcut.mPackageResourceName;
        if (shortcut.mImage != null) {
            Bitmap.Config config = shortcut.mImage.getConfig();
            // An immutable copy in the same config, so the two items never share one Bitmap.
            mImage = shortcut.mImage.copy(config, false);
        }
        // The checksum is copied rather than recomputed, so the copy stays equal to the source.
        mImageChecksum = shortcut.mImageChecksum;
        // init() set the current process user, so this restores the source's user afterwards.
        mUser = shortcut.mUser;
    }

    /**
     * @param packageName The package name, used if the intent names no package
     * @param label The label which describes the shortcut
     * @param intent The intent which should be started when the shortcut is clicked
     */
    public ShortcutItem(String packageName, String label, Intent intent) {
        init(packageName, label, intent);
    }

    /**
     * Every constructor runs this, so mLabel is never null and mUser is always set.
     */
    private void init(String packageName, String label, Intent intent) {
        // A package named by the intent wins over the argument.
        mPackageName = getPackageName(packageName, intent);

        if (label == null) {
            label = "";
        }
        mLabel = label;

        if (intent != null) {
            mIntent = createShortcutIntent(intent);
            // Cached for equals() and hashCode(). It stays null when there is no intent.
            mIntentUri = mIntent.toUri(0);
        }

        mUser = Process.myUserHandle();
    }

    /**
     * Create a copy of the incoming intent to launch the shortcut with. An intent without
     * action gets ACTION_VIEW. A launcher intent gets the flags FLAG_ACTIVITY_NEW_TASK and
     * FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
     * @param intent The intent that's used
     * @return The intent that should be used to launch the shortcut
     */
    private static Intent createShortcutIntent(Intent intent) {
        // Works on a copy so the caller's intent is never modified.
        intent = new Intent(intent);
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_VIEW);
        } else if (intent.getAction().equals(Intent.ACTION_MAIN)
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            // Only a MAIN intent in the LAUNCHER category gets these flags. Other actions pass
            // through unchanged.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            intent.addFlags(flags);
        }
        return intent;
    }

    private String getClassName(Intent intent) {
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                return componentName.getClassName();
            }
        }
        return null;
    }

    /**
     * Precedence: component package, then intent package, then the argument. Example: the argument
     * "a" with intent.setPackage("b") and no component gives "b".
     */
    private String getPackageName(String packageName, Intent intent) {
        String p = packageName;
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null && componentName.getPackageName() != null) {
                p = componentName.getPackageName();
            } else {
                String intentPackage = intent.getPackage();
                if (intentPackage != null) {
                    p = intentPackage;
                }
            }
        }
        return p;
    }

    /** {@inheritDoc} */
    @Override
    public Intent getIntent(){
        // Returns a copy so callers cannot alter the stored intent or its cached URI.
        return mIntent != null ? new Intent(mIntent) : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Get the class name of the component of the intent.
     * @return The class name, or null if the intent has no component.
     */
    public String getClassName() {
        return getClassName(mIntent);
    }

    /**
     * Get the label for the shortcut.
     * @return The label for the shortcut.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Get the image for the shortcut as byte array.
     * @return The image for the shortcut.
     */
    public byte[] getImageData() {
        byte[] byteArray = null;
        if (mImage != null) {
            byteArray = BitmapUtils.convertBitmapToByteArray(mImage);
        }
        return byteArray;
    }

    /**
     * Get the image for the shortcut.
     * @return The image for the shortcut.
     */
    public Bitmap getBitmap() {
        return mImage;
    }

    /**
     * Get the package name the icon resource was found in.
     * @return The package resource name to be used to fetch the image.
     */
    public String getPackageResourceName() {
        return mPackageResourceName;
    }

    /**
     * Get the resource name of the icon.
     * @return The resource name of the icon.
     */
    public String getIconResourceName() {
        return mIconResourceName;
    }

    /**
     * Copy the bitmap, package and resource names as defined by the arguments.
     * @param bitmap The new image for the shortcut .
     * @param packageResName The new package resource name for the shortcut.
     * @param iconResName The new icon resource name for the shortcut.
     */
    public void setShortcutData(Bitmap bitmap, String packageResName, String iconResName) {
        mImage = bitmap;
        // An absent image gives checksum 0. equals() compares checksums, not bitmaps.
        mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        mPackageResourceName = packageResName;
        mIconResourceName = iconResName;
    }

    /**
     * Copies the package and resource names as defined by the arguments.
     * @param packageResName The new package resource name for the shortcut.
     * @param iconResName The new icon resource name for the shortcut.
     */
    public void setShortcutData(String packageResName, String iconResName){
        // The cast picks the Bitmap overload, since a bare null would also match the byte[] one.
        setShortcutData((Bitmap) null, packageResName, iconResName);
    }

    /**
     * Copy the bitmap, package and resource names as defined by the arguments.
     * @param image The encoded image for the shortcut.
     * @param packageResName The new package resource name for the shortcut.
     * @param iconResName The new icon resource name for the shortcut.
     */
    public void setShortcutData(byte[] image, String packageResName, String iconResName) {
        // decodeByteArray returns null for data it cannot decode, which leaves no image and
        // checksum 0.
        mImage = image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        mPackageResourceName = packageResName;
        mIconResourceName = iconResName;
    }


    /** {@inheritDoc} */
    @Override
    public UserHandle getUser() {
        return mUser;
    }

    /**
     * This function compares the labels of the current Shortcut and another Shortcut,
     * ignoring case. The intents are then compared, without package or component, and as
     * strings. Finally, if the intents still match, the components are compared, or the
     * packages if neither intent has a component.
     * @param shortcut the shortcut that we should compare with the current one.
     * @return True if the current shortcut and the comparing shortcut are the same, False if not.
     *
     */
    public boolean hasSameIntent(ShortcutItem shortcut) {
        if (shortcut == null) {
            return false;
        } else {
            Intent intent = getIntent();
            Intent intent2 = shortcut.getIntent();
            // getIntent() returns fresh copies, so this is only true when both intents are null.
            if (intent == intent2) {
                return true;
            }

            if (intent == null || intent2 == null) {
                return false;
            }
            boolean isSame = false;

            String label1 = getLabel();
            String label2 = shortcut.getLabel();
            // Labels match ignoring case. A null label matches only another null label.
            if (label1 == null && label2 == null) {
                isSame = true;
            } else if (label1 != null){
                isSame = label1.equalsIgnoreCase(label2);
            }

            if (isSame) {
                Intent in = new Intent(intent);
                // Package and component are cleared so the URI strings compare only the rest of
                // the intent. Package and component are checked separately below.
                in.setPackage(null);
                in.setComponent(null);

                Intent in2 = new Intent(intent2);
                in2.setPackage(null);
                in2.setComponent(null);

                String intent1String = in.toUri(0);
                String intent2String = in2.toUri(0);
                isSame = intent1String.equals(intent2String);
            }

            if (isSame) {
                // Compare the components, or the packages if neither intent has a component.
                if (intent.getComponent() == null && intent2.getComponent() == null) {
                    isSame = Utils.equals(intent.getPackage(), intent2.getPackage());
                } else {
                    isSame = Utils.equals(intent.getComponent(), intent2.getComponent());
                }
            }
            return isSame;
        }
    }

    /**
     * Get if the intent refers to an activity.
     * @return True if the intent refers to an activity, false otherwise.
     */
    public boolean isActivityShortcut() {
        return HomeUtils.isActivityIntent(mIntent);
    }

    /**
     * Get if the intent of the ShortcutItem is a main intent in the launcher category.
     * @return True if the intent is a launcher intent.
     */
    public boolean isLauncherShortcut() {
        return (mIntent != null && mIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(mIntent.getAction()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShortcutItem item = (ShortcutItem) obj;
        // Compares the cached URI rather than the Intent, and the image checksum rather than the
        // Bitmap. User and package resource name do not take part.
        if (mImageChecksum != item.mImageChecksum) {
            return false;
        }
        if (!Objects.equals(mLabel, item.mLabel)) {
            return false;
        }
        if (!Objects.equals(mPackageName, item.mPackageName)) {
            return false;
        }
        if (!Objects.equals(mIconResourceName, item.mIconResourceName)) {
            return false;
        }
        if (!Objects.equals(mIntentUri, item.mIntentUri)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit checksum into 32 bits by XOR of its high and low halves, as
        // Long.hashCode does.
        result = prime * result + (int) (mImageChecksum ^ (mImageChecksum >>> 32));
        result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        result = prime * result + ((mIconResourceName == null) ? 0 : mIconResourceName.hashCode());
        // Uses the same five fields as equals().
        result = prime * result + ((mIntentUri != null) ? mIntentUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return super.toString()
                + "\nlabel=" + mLabel
                + ", packageName=" + mPackageName
                + "\nintent=" + mIntent
                + "\npackageResourceName=" + mPackageResourceName
                + ", iconResourceName=" + mIconResourceName;
    }
}
