/*
 * Binds one suggestion search entry onto a result row: title, genre or promoted label,
 * call-to-action text, up to five rating stars and the icon. Online results take their rating and
 * genre from the entry. Promoted entries take their rating from the native ad and register the
 * click view with that ad. The genre, package name and registered ad view from the latest bind
 * stay in fields, and onClick reads them later. A click therefore goes to the registered ad view
 * when one is set, and otherwise to the listener as a formatted package query.
 */
package com.velnenor.home.search.suggest;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.SelfUpdatingIconBitmapCache;
import com.velnenor.home.search.binding.SearchViewDataBinder;
import com.velnenor.home.search.entry.PromotedSuggestionEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.security.InvalidParameterException;

/**
 * A view binder that binds suggestion entries to their views.
 */
public class SuggestionEntryViewDataBinder extends SearchViewDataBinder implements
        View.OnClickListener {

    /**
     * Star view ids in display order; star i is visible when the rounded rating is greater than i.
     */
    private static final int[] RATING_STARS = new int[] { R.id.rating_star1, R.id.rating_star2,
            R.id.rating_star3, R.id.rating_star4, R.id.rating_star5
    };

    private final TextView mTitle;

    private final ImageView mIcon;

    private final ImageView[] mRatingStars;

    private final SearchAdapter.SearchSuggestionEventListener mListener;

    private final TextView mGenreView;

    private final TextView mCallToAction;

    private final View mFacebookClickView;

    private String mGenre;

    private String mPackageName;

    /**
     * View currently registered with a native ad; non-null makes onClick forward clicks to it
     * instead of the listener.
     */
    private View mRegisteredAdView = null;

    private final SelfUpdatingIconBitmapCache mDownloader;

    private final UserSettings mUserSettings;

    public SuggestionEntryViewDataBinder(View rootView,
                                         SearchAdapter.SearchSuggestionEventListener listener,
                                         SelfUpdatingIconBitmapCache downloader,
                                         UserSettings userSettings) {
        super(rootView);
        mTitle = (TextView) rootView.findViewById(R.id.home_search_suggestion_app_name);
        mIcon = (ImageView) rootView.findViewById(R.id.home_search_suggestion_app_icon);
        // The star arrays line up index for index, so mRatingStars[i] is always the view for
        // RATING_STARS[i].
        mRatingStars = new ImageView[RATING_STARS.length];
        for (int i = 0; i < RATING_STARS.length; i++) {
            mRatingStars[i] = (ImageView) rootView.findViewById(RATING_STARS[i]);
        }
        mListener = listener;
        mGenreView = (TextView) rootView.findViewById(R.id.home_search_suggestion_genre);
        mCallToAction = (TextView) rootView.findViewById(R.id.home_search_call_to_action);
        mFacebookClickView = rootView.findViewById(R.id.facebook_click_view);
        mDownloader = downloader;
        mUserSettings = userSettings;
        // The whole row is clickable; what a click does is decided in onClick from the state left
        // by the last bind.
        itemView.setOnClickListener(this);
    }

    /**
     * Returns the ad's star rating when the ad supplies one, otherwise the passed-in rating
     * unchanged. Registration runs only while the registered view differs from mFacebookClickView.
     * Because that field is final, the unregister and register pair runs at most once per binder.
     */
    private double bindPromotedEntry(PromotedSuggestionEntry entry, double rating) {
        mGenreView.setText(R.string.home_search_promoted_app);
        mCallToAction.setText(entry.getCallToAction());
        NativeAd nativeAd = entry.getNativeAd();
        NativeAd.Rating adStarRating = nativeAd.getAdStarRating();
        if (adStarRating != null) {
            rating = adStarRating.getValue();
        }
        if (mFacebookClickView != mRegisteredAdView) {
            nativeAd.unregisterView();
            nativeAd.registerViewForInteraction(mFacebookClickView);
            mRegisteredAdView = mFacebookClickView;
        }
        return rating;
    }

    private void updateStars(double rating) {
        // A rating of 1 or less leaves the stars exactly as the previous bind set them. For
        // example, 3.6 rounds to 4, so stars 0 to 3 are shown and star 4 is gone; 4.4 also rounds
        // to 4.
        if (rating > 1) {
            int starCount = (int) Math.round(rating);
            for (int i = 0; i < RATING_STARS.length; i++) {
                boolean visible = starCount > i;
                mRatingStars[i].setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void bind(SearchEntry entry) throws InvalidParameterException {
        checkSearchEntryTypeAndThrow(entry, SuggestionEntry.class);
        SuggestionEntry suggestionEntry = (SuggestionEntry) entry;
        String title = suggestionEntry.getLabel();
        mTitle.setText(title);

        // Entries that are neither online results nor promoted keep this 0, so their stars are not
        // touched.
        double rating = 0;
        mGenre = suggestionEntry.getGenre();
        if (entry.getType() == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
            rating = suggestionEntry.getRating();
            mGenreView.setText(mGenre);
        } else if (suggestionEntry instanceof PromotedSuggestionEntry) {
            rating = bindPromotedEntry((PromotedSuggestionEntry) suggestionEntry, rating);
        }
        updateStars(rating);
        // Stored for onClick; a null or empty package name makes later clicks do nothing unless an
        // ad view is registered.
        mPackageName = suggestionEntry.getPackageName();

        // The icon from the cache is written back onto the entry as well as shown in the view.
        Bitmap iconBitmap = mDownloader.getIconBitmap(suggestionEntry);
        suggestionEntry.setIcon(iconBitmap);
        mIcon.setImageBitmap(iconBitmap);
    }

    @Override
    public void onClick(View v) {
        if (mRegisteredAdView != null) {
            mRegisteredAdView.callOnClick();
        } else if (mListener != null && !TextUtils.isEmpty(mPackageName)) {
            // Records the click before the listener is called with a query built from the stored
            // package name and the genre of the last bind.
            OnlineSuggestions.trackOnlineSearchAction("SearchRecommendedClicked", mUserSettings);
            String query = SuggestionEntry.formatQuery(mPackageName);
            mListener.onSuggestionClick(query, mGenre);
        }
    }

}
