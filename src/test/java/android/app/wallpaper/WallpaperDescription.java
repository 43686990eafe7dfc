package android.app.wallpaper;

/**
 * Host set-up for Robolectric: its WallpaperManager shadow names this SDK 36 class in its method
 * signatures, which the SDK 35 android-all jar lacks. The app never uses it.
 */
public final class WallpaperDescription {
}
