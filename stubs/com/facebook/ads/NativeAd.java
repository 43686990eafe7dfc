/*
 * Stands in for NativeAd of the outside ad SDK, which is an ad service and is not rebuilt here;
 * this is a plain local stand-in that lets the app's code run, not the real library. It has only
 * the members the app uses. It serves one plain local ad: every load ends in onAdLoaded.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An ad whose parts (title, icon, call to action, rating) the app shows in its own views.
 * <p>
 * This stand-in serves a plain ad with a fixed title and call to action, an icon without an
 * address and no rating: {@link #loadAd()} always reports {@link AdListener#onAdLoaded(Ad)}, on
 * the main thread.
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
         * @return The address of the image, empty when the ad has none.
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

    /** The icon; the stand-in ad has no image, so its address is empty. */
    private final Image mAdIcon = new Image("");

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
     * Loads the ad. The plain ad is always there, so the listener is told {@code onAdLoaded},
     * posted to the main thread.
     */
    public void loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded(NativeAd.this);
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
     * @return The title of the ad.
     */
    public String getAdTitle() {
        return "Sponsored";
    }

    /**
     * @return The icon of the ad, never null.
     */
    public Image getAdIcon() {
        return mAdIcon;
    }

    /**
     * @return The call-to-action text of the ad.
     */
    public String getAdCallToAction() {
        return "Install";
    }

    /**
     * @return The star rating of the ad, or null when it has none.
     */
    public Rating getAdStarRating() {
        return null;
    }
}
