package com.velnenor.home.search.binding;

import android.view.View;
import android.widget.TextView;

import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.xmarshmallow.home.R;

/**
 * Binds data to the view that the search fragment displays as a header for a section.
 */
public class HeadingViewDataBinder extends SearchViewDataBinder {
    private final TextView mTitle;
    private final TextView mSubtitle;

    /**
     * Constructor
     *
     * @param view A view containing all the necessary subviews for this data binder
     */
    public HeadingViewDataBinder(View view) {
        super(view);

        // Both subviews must exist in the layout, or the field is null and bind fails.
        mTitle = (TextView) view.findViewById(R.id.home_search_header_title);
        mSubtitle = (TextView) view.findViewById(R.id.home_search_header_subtitle);
    }

    /**
     * Binds the provided search entry data to the view.
     *
     * @param entry The search entry. This must be a {@link HeadingEntry}
     *
     * @throws IllegalArgumentException if the provided search entry is not the correct entry type.
     */
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, HeadingEntry.class);
        HeadingEntry headingEntry = (HeadingEntry) entry;
        mTitle.setText(headingEntry.getLabel());
        // This may be null, as with the single-argument HeadingEntry constructor, and it is only
        // used when it is shown.
        String subtitle = headingEntry.getSubtitle();
        if (headingEntry.shouldShowSubtitle()) {
            mSubtitle.setText(subtitle);
            mSubtitle.setVisibility(View.VISIBLE);
        } else {
            // The old text is left in place. Hiding it is enough, because a recycled holder may
            // still hold the previous entry's subtitle.
            mSubtitle.setVisibility(View.GONE);
        }
    }
}
