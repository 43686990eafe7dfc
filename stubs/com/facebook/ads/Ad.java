/*
 * Stands in for Ad of the outside ad SDK, which is an ad service and is not rebuilt here; this is
 * a plain local stand-in that lets the app's code run, not the real library. It has only the
 * members the app uses.
 */
package com.facebook.ads;

/**
 * An ad. The app only casts it to {@link NativeAd}.
 */
public interface Ad {
}
