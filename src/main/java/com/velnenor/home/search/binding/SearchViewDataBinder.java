package com.velnenor.home.search.binding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Base class for all view data binders. A view data binder takes a data object and binds it to a
 * view.
 * <p>
 * To be able to reuse a data binder for another view, {@link
 * #bind(com.velnenor.home.search.entry.SearchEntry)} should be called again with the new
 * information, so that the view data binder can unbind itself from the previous view that it was
 * bound to.
 * </p><p>
 * Since this class could be garbage collected at any point, it is important to not start any threads
 * that operate on view data that was passed to {@link
 * #bind(com.velnenor.home.search.entry.SearchEntry)}. A view data binder
 * could be garbage collected and started immediately after a thread has started and caused
 * memory leaks that way.
 * </p>
 */
public abstract class SearchViewDataBinder extends RecyclerView.ViewHolder {
    /**
     * Constructor
     *
     * @param view A view containing all the necessary subviews for this data binder
     */
    public SearchViewDataBinder(View view) {
        // The view becomes itemView, which subclasses read later instead of keeping their own
        // reference.
        super(view);
    }

    /**
     * Binds the provided search entry data to the view.
     *
     * @param dataItem The search entry to bind data from.
     *
     * @throws IllegalArgumentException if the provided search entry is not the correct entry type.
     */
    abstract public void bind(SearchEntry dataItem) throws IllegalArgumentException;

    /**
     * Function that check if search entry is the correct type.
     *
     * @param entry The entry to check
     * @param expectedType The expected entry class
     * @throws IllegalArgumentException if search entry is not the correct type
     */
    protected void checkSearchEntryTypeAndThrow(SearchEntry entry, Class<? extends SearchEntry> expectedType) throws IllegalArgumentException {
        // Subclasses call this before casting, so a wrong entry fails with a message naming both
        // types instead of a ClassCastException. A null entry fails isInstance, and building the
        // message then throws NullPointerException.
        if (!expectedType.isInstance(entry)) {
            throw new IllegalArgumentException("Tried to bind search entry of type " +
                    entry.getClass().getSimpleName() + " to a " + expectedType.getSimpleName());
        }
    }
}
