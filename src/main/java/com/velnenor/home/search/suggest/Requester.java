/*
 * Contract for fetching up to count recommendations, delivered through the callback, and for
 * cancelling a pending fetch.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;

/**
 * An interface for making requests.
 */
public interface Requester {
    public void cancel();

    public void request(Context context, int count, boolean includeLocation,
            boolean includeGenres, SuggestionRequestCallback callback);
}
