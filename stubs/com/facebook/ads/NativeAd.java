/*
 * Stands in for NativeAd of the outside ad SDK, which is an ad service and is not rebuilt here;
 * this is a plain local stand-in that lets the app's code run, not the real library. It has only
 * the members the app uses. It serves no ads: every load ends in onError.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An ad whose parts (title, icon, call to action, rating) the app shows in its own views.
 * <p>
 * This stand-in never gets an ad: {@link #loadAd()} always reports
 * {@link AdListener#onError(Ad, AdError)}, on the main thread.
 */
public class NativeAd implements Ad {

    /**
     * An image of the ad, given by its address.
     */
    public static class Image {

        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        /**
         * @return The address of the image, null when the ad has none.
         */
        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * The star rating of the advertised app.
     */
    public static class Rating {

        private final double mValue;

        Rating(double value) {
            mValue = value;
        }

        /**
         * @return The number of stars.
         */
        public double getValue() {
            return mValue;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The icon; it has no address since no ad is ever loaded. */
    private final Image mAdIcon = new Image(null);

    private AdListener mAdListener;

    /** The view set up by {@link #registerViewForInteraction(View)}, or null. */
    private View mRegisteredView;

    /**
     * Creates an ad for a placement. Nothing is loaded until {@link #loadAd()}.
     *
     * @param context The context
     * @param placementId The placement the ad is for
     */
    public NativeAd(Context context, String placementId) {
    }

    /**
     * Sets the listener told how loading ends and when the ad is clicked.
     *
     * @param adListener The listener
     */
    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Loads the ad. No ad is served, so the listener is told {@code onError}, posted to the main
     * thread.
     */
    public void loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onError(NativeAd.this, new AdError());
                }
            }
        });
    }

    /**
     * Makes clicks on the view report {@link AdListener#onAdClicked(Ad)}.
     *
     * @param view The view showing the ad
     */
    public void registerViewForInteraction(View view) {
        mRegisteredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdListener != null) {
                    mAdListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    /**
     * Removes the click handler from the view registered last, if any.
     */
    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    /**
     * Releases the ad; the listener is told nothing more.
     */
    public void destroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }

    /**
     * @return The title of the ad, null since no ad is loaded.
     */
    public String getAdTitle() {
        return null;
    }

    /**
     * @return The icon of the ad, never null.
     */
    public Image getAdIcon() {
        return mAdIcon;
    }

    /**
     * @return The call-to-action text of the ad, null since no ad is loaded.
     */
    public String getAdCallToAction() {
        return null;
    }

    /**
     * @return The star rating of the ad, or null when it has none.
     */
    public Rating getAdStarRating() {
        return null;
    }
}
