package com.velnenor.home.search.binding;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.GooglePlayEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.OnlineSuggestions;
import com.velnenor.home.settings.UserSettings;

/**
 * Binder class that binds data to the suggestion button.
 */
public class GooglePlayDataBinder extends SearchViewDataBinder implements View.OnClickListener {
    private final UserSettings mUserSettings;
    /**
     * See {@link com.velnenor.home.search.SearchAdapter.SearchSuggestionEventListener}.
     */
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private String mSearchText;
    private final TextView mLabel;
    private final ForegroundColorSpan mColoredSpan;

    /**
     * Constructor.
     *
     * @param view the view that the data binder should bind data to
     * @param listener the suggestion event listener to be notified when an event occurs
     * @param userSettings see {@link UserSettings}
     */
    public GooglePlayDataBinder(View view, SearchAdapter.SearchSuggestionEventListener listener,
            UserSettings userSettings) {
        super(view);
        // The inflated layout root must itself be a TextView, since the whole view is the label.
        mLabel = (TextView) view;
        mUserSettings = userSettings;
        mListener = listener;
        // The highlight takes the view's default link color, read once here, so every later bind
        // colors the search text the same way.
        int color = mLabel.getLinkTextColors().getDefaultColor();
        mColoredSpan = new ForegroundColorSpan(color);
        view.setOnClickListener(this);
    }

    /**
     * Binds the provided search entry data to the view.
     *
     * @param entry The search entry. This must be a {@link GooglePlayEntry}
     *
     * @throws IllegalArgumentException if the provided search entry is not the correct entry type.
     */
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, GooglePlayEntry.class);
        GooglePlayEntry googlePlayEntry = (GooglePlayEntry) entry;
        // Kept so that onClick queries the text from the latest bind.
        mSearchText = googlePlayEntry.getSearchText();
        String label = googlePlayEntry.getLabel();
        // The placeholder offset is taken before formatting. It matches where the search text
        // lands only while no other format specifier comes before it, and the label must contain
        // "%1$s" or the span start is -1. Example: "Search %1$s" gives index 7, and formatting
        // with "maps" colors characters 7 to 11.
        int searchIndex = label.indexOf("%1$s");
        label = String.format(label, mSearchText);
        Spannable styledString = new SpannableString(label);
        styledString.setSpan(
                mColoredSpan,
                searchIndex, searchIndex + mSearchText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLabel.setText(styledString);
    }

    /**
     * Callback for when the view is clicked.
     *
     * @param v The view that was clicked.
     */
    public void onClick(View v) {
        // With no listener a click does nothing, and tracking is recorded only when the click is
        // forwarded.
        if (mListener != null) {
            OnlineSuggestions.trackOnlineSearchAction(
                    "SearchGooglePlayClicked", mUserSettings);
            mListener.onSuggestionClick(GooglePlayEntry.formatQuery(mSearchText), null);
        }
    }
}
