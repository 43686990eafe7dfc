package com.velnenor.home.search.suggest;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.List;

/**
 * Receives the result of a suggestion request, on the main thread.
 */
public interface SuggestionRequestCallback {

    /**
     * Called when the request is done; an empty list when nothing was found or the request failed.
     * @param recommendations the suggested apps
     */
    void onSuggestionRequestCompleted(List<SuggestionEntry> recommendations);
}
