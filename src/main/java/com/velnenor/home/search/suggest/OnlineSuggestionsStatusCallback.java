/*
 * Hooks through which the host follows suggestion loading and answers the location question.
 */
package com.velnenor.home.search.suggest;

public interface OnlineSuggestionsStatusCallback {
    void onRequestLocation(OnlineSuggestions.PermissionRequestCallback callback);

    void onOnlineSuggestionsLoaded();

    void onOnlineSuggestionsLoadStarted();
}
