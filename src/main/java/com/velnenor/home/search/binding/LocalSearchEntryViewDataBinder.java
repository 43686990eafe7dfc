package com.velnenor.home.search.binding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.search.LocalSearchItemView;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binds data to the views that the search fragment displays for local search results.
 */
public class LocalSearchEntryViewDataBinder extends SearchViewDataBinder implements View.OnClickListener {
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    /**
     * Integer.MIN_VALUE marks a holder that has not been bound yet, and clicks are ignored until
     * bind stores a real id.
     */
    private int mId = Integer.MIN_VALUE;

    /**
     * Constructor
     *
     * @param view A view containing all the necessary subviews for this data binder
     * @param listener Listener for click events
     */
    public LocalSearchEntryViewDataBinder(View view, SearchAdapter.SearchSuggestionEventListener listener) {
        super(view);
        mListener = listener;
        view.setOnClickListener(this);
    }

    /**
     * Binds the provided search entry data to the view.
     *
     * @param dataItem The search entry. This must be a {@link LocalSearchEntry}
     *
     * @throws IllegalArgumentException if the provided search entry is not the correct entry type.
     */
    public void bind(SearchEntry dataItem) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(dataItem, LocalSearchEntry.class);
        LocalSearchEntry suggestEntry = (LocalSearchEntry) dataItem;
        String suggestion = dataItem.getLabel();
        TextView textView = (TextView) itemView;
        textView.setText(suggestion);
        mId = suggestEntry.getSuggestionId();
        Drawable icon = suggestEntry.getIcon();
        // The icon goes in the top slot, above the label. A null icon removes any drawable left
        // from a previous bind.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a LocalSearchItemView. It is marked to stay pressed before the
        // listener hears of the click.
        if (mListener != null && mId != Integer.MIN_VALUE) {
            ((LocalSearchItemView) v).setStayPressed(true);
            mListener.onSuggestionClick(mId, v);
        }
    }
}
