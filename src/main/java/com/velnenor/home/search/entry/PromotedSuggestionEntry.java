package com.velnenor.home.search.entry;

import com.facebook.ads.NativeAd;

/**
 * Data model class used in search result for the promoted suggestion view item.
 */
public class PromotedSuggestionEntry extends SuggestionEntry {
    private final NativeAd mFacebookNativeAd;
    private final String mCallToAction;

    /**
     * Creates a new PromotedSuggestionEntry.
     *
     * @param nativeAd The native ad object.
     */
    public PromotedSuggestionEntry(NativeAd nativeAd) {
        // nativeAd and its icon must be non-null. The ad title becomes the label, and the
        // remaining fields take the defaults of the short SuggestionEntry constructor.
        super(Type.PROMOTED_SEARCH_RESULT, nativeAd.getAdTitle(), nativeAd.getAdIcon().getUrl());
        mCallToAction = nativeAd.getAdCallToAction();
        mFacebookNativeAd = nativeAd;
    }

    /**
     * @return the call to action string for the ad
     */
    public String getCallToAction() {
        return mCallToAction;
    }

    /**
     * @return The native ad object.
     */
    public NativeAd getNativeAd() {
        return mFacebookNativeAd;
    }

    @Override
    public String getPackageName() {
        // The ad title is returned in place of a package name, so callers keyed on package name
        // receive the title.
        return mFacebookNativeAd.getAdTitle();
    }

}
