/*
 * Holds the ordered list of search entries plus a side map from each suggestion entry's package
 * name to its current list position, so getPosition can find a suggestion without scanning. Each
 * method that inserts or removes entries also adjusts the map so its positions stay in step with
 * the list.
 */
package com.velnenor.home.search;

import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SearchEntryContainer
 */
public class SearchEntryContainer {

    private final ArrayList<SearchEntry> mEntries;
    /**
     * Only SuggestionEntry instances are recorded; when two share a package name the later record
     * wins.
     */
    private final Map<String, Integer> mPackageMap;

    /**
     * SearchEntryContainer
     */
    public SearchEntryContainer() {
        mEntries = new ArrayList<>();
        mPackageMap = new HashMap<>();
    }

    /**
     * Update PackageMap with a SearchEntry
     *
     * @param searchEntry The search entry to add to PackageMap.
     */
    private void updatePackageMap(SearchEntry searchEntry) {
        // The index is taken with indexOf when the entry is added.
        // Inserting at an index or removing types adjusts the other stored positions.
        if (searchEntry instanceof SuggestionEntry) {
            SuggestionEntry suggestionEntry = (SuggestionEntry) searchEntry;
            // indexOf returns the first equal entry, so adding the same entry twice records its
            // earlier position.
            mPackageMap.put(suggestionEntry.getPackageName(), mEntries.indexOf(searchEntry));
        }
    }

    public void add(int index, SearchEntry searchEntry) {
        // Shifts every stored position at or after the insertion point before inserting; with a
        // suggestion at 2, adding at index 1 moves it to 3.
        for (Map.Entry<String, Integer> entry : mPackageMap.entrySet()) {
            if (entry.getValue() >= index) {
                entry.setValue(entry.getValue() + 1);
            }
        }
        mEntries.add(index, searchEntry);
        updatePackageMap(searchEntry);
    }

    public void add(SearchEntry searchEntry) {
        mEntries.add(searchEntry);
        updatePackageMap(searchEntry);
    }

    public <T extends SearchEntry> void addAll(List<T> entries) {
        // Appended entries land after all existing ones, so no stored position needs shifting.
        mEntries.addAll(entries);
        for (T entry : entries) {
            updatePackageMap(entry);
        }
    }

    public void clear() {
        mEntries.clear();
        mPackageMap.clear();
    }

    public boolean contains(SearchEntry.Type type) {
        for (SearchEntry entry : mEntries) {
            if (type == entry.getType()) {
                return true;
            }
        }
        return false;
    }

    public SearchEntry get(int position) {
        return mEntries.get(position);
    }

    public <T extends SearchEntry> ArrayList<T> get(Class<T> clazz) {
        ArrayList<T> entries = new ArrayList<>();
        for (SearchEntry entry : mEntries) {
            // Requires the exact class, so instances of subclasses of clazz are not returned.
            if (entry.getClass().equals(clazz)) {
                entries.add(clazz.cast(entry));
            }
        }
        return entries;
    }

    public int getCount() {
        return mEntries.size();
    }

    public LocalSearchEntry getFirstLocalSearchEntry() {
        for (SearchEntry searchEntry : mEntries) {
            if (searchEntry.getType() == SearchEntry.Type.LOCAL_SEARCH_RESULT) {
                return (LocalSearchEntry) searchEntry;
            }
        }
        return null;
    }

    public int getPosition(String packageName) {
        Integer position = mPackageMap.get(packageName);
        // Returns -1 when the package name has no recorded suggestion.
        return position != null ? position : -1;
    }

    /**
     * Removes entries from the list and updates or drops their positions in mPackageMap.
     */
    public void removeTypes(SearchEntry.Type... types) {
        List<SearchEntry.Type> typeList = Arrays.asList(types);
        Iterator<SearchEntry> iterator = mEntries.iterator();
        // newIndex maps each old position to its new one, or -1 if that entry is removed; for
        // entries of types A, S, B with A removed it holds -1, 0, 1.
        int[] newIndex = new int[mEntries.size()];
        int oldIndex = 0;
        int removed = 0;
        while (iterator.hasNext()) {
            SearchEntry searchEntry = iterator.next();
            if (typeList.contains(searchEntry.getType())) {
                iterator.remove();
                newIndex[oldIndex] = -1;
                removed++;
            } else {
                newIndex[oldIndex] = oldIndex - removed;
            }
            oldIndex++;
        }
        Iterator<Map.Entry<String, Integer>> mapIterator = mPackageMap.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, Integer> entry = mapIterator.next();
            // Stored positions are remapped through that table, and records whose entry was
            // removed are dropped from the map.
            int mapped = newIndex[entry.getValue()];
            if (mapped < 0) {
                mapIterator.remove();
            } else {
                entry.setValue(mapped);
            }
        }
    }
}
