package com.velnenor.home.search;

import android.util.ArrayMap;

import com.velnenor.home.model.Model;

import java.util.Collections;
import java.util.Map;

/**
 * Wraps models with the types of their items that search shows.
 */
public class SearchableModelsWrapper {
    private final Map<Model, Integer> mModels;

    /**
     * Creates a wrapper.
     */
    public SearchableModelsWrapper() {
        // Small ArrayMap sized for about three models.
        mModels = new ArrayMap<>(3);
    }

    /**
     * Adds a model to the wrapper.
     * @param model Model to add.
     * @param searchTypes Search types: 1 applications, 2 shortcuts, 4 folders (bit flags).
     */
    public void addModel(Model model, int searchTypes) {
        // Adding the same model again replaces its types.
        mModels.put(model, searchTypes);
    }

    public Map<Model, Integer> getModels() {
        // A read-only view that still reflects later adds and clears.
        return Collections.unmodifiableMap(mModels);
    }

    public void onDestroy() {
        mModels.clear();
    }
}
