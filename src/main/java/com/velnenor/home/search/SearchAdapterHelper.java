/*
 * Keeps a process-wide table of searchable launcher items and answers prefix queries against it.
 * storeModels rebuilds the table from each model's folders, applications and shortcuts, keeping
 * only items whose resource yields both a label and a bitmap, and keys each entry by a suggestion
 * id. getSearchEntriesFromQuery scores every stored entry against the query and returns the
 * matches sorted by score, then label. getItem and getFolderInWhichItemIsLocated map a chosen
 * suggestion id back to its item and containing folder. All methods share the static table, so a
 * query only sees what the last storeModels call kept, and clearModel empties it.
 */
package com.velnenor.home.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SearchAdapterHelper {

    /**
     * Splits labels into words at runs of whitespace or hyphens, so a normalized "Wi-Fi Settings"
     * yields the tokens "wi", "fi" and "settings".
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[\\s\\p{javaSpaceChar}-]+");
    /**
     * Keyed by suggestion id; SparseArray keeps keys in ascending order, which nextSuggestionId
     * relies on to read the highest id from the last slot.
     */
    private static final SparseArray<LocalSearchEntry> sModelMap = new SparseArray<>();

    /**
     * Matches the combining marks that NFD decomposition splits off accented letters, so stripping
     * them turns "é" into "e".
     */
    private static final Pattern REMOVE_DIACRITICALS_PATTERN = Pattern.compile(
            "\\p{InCombiningDiacriticalMarks}+");

    public static void clearModel() {
        sModelMap.clear();
    }

    public static boolean containsItem(Item item) {
        // Uses the linear equals scan in getSearchEntry, so cost grows with the table size.
        return getSearchEntry(item) != null;
    }

    public static FolderItem getFolderInWhichItemIsLocated(int suggestionId) {
        // Returns null both for an id that was never stored and for an entry that does not sit
        // inside a folder.
        LocalSearchEntry searchEntry = sModelMap.get(suggestionId);
        if (searchEntry != null) {
            return searchEntry.getAssociatedFolderItem();
        }
        return null;
    }

    public static Item getItem(int suggestionId) {
        LocalSearchEntry searchEntry = sModelMap.get(suggestionId);
        if (searchEntry != null) {
            return searchEntry.getModelItem();
        }
        return null;
    }

    public static ArrayList<LocalSearchEntry> getSearchEntriesFromQuery(String query) {
        ArrayList<LocalSearchEntry> searchEntries;
        // An empty or null query returns an empty list without reading the table.
        if (TextUtils.isEmpty(query)) {
            // No query
            searchEntries = new ArrayList<>();
        } else {
            searchEntries = new ArrayList<>();

            // Loop through items in model and get applications matching query
            getSearchEntriesFromQueryFoundInLabelTokens(query, searchEntries);

            if (!searchEntries.isEmpty()) {
                // Sort applications by search priority, then by label
                final Collator collator = Collator.getInstance();
                // TERTIARY strength keeps labels that differ only in case or accents distinct,
                // ordered by the default locale's rules.
                collator.setStrength(Collator.TERTIARY);

                Collections.sort(searchEntries, new Comparator<LocalSearchEntry>() {

                    @Override
                    public int compare(LocalSearchEntry lhs, LocalSearchEntry rhs) {
                        // Lower priority numbers come first, so a whole-label match (0) precedes a
                        // later-word match (2 or more); equal priorities fall back to the
                        // collator.
                        int priorityLeft = lhs.getSearchPriority();
                        int priorityRight = rhs.getSearchPriority();
                        if (priorityLeft > priorityRight) {
                            return 1;
                        } else if (priorityRight > priorityLeft) {
                            return -1;
                        } else {
                            return collator.compare(lhs.getLabel(), rhs.getLabel());
                        }
                    }
                });
            }
        }
        return searchEntries;
    }

    /**
     * Scores each stored entry and appends the matches. The query is compared as one string and
     * never split, so a query containing a space can only match at the start of a label.
     */
    private static void getSearchEntriesFromQueryFoundInLabelTokens(String query,
            ArrayList<LocalSearchEntry> outFoundSearchEntries) {
        int entriesCount = sModelMap.size();
        // Query and label go through the same NFD lowercasing and diacritic stripping, so both
        // forms are compared like with like.
        String queryInput = normalizeString(query);
        String queryWithoutDiacriticals = removeDiacriticals(queryInput);

        for (int i = 0; i < entriesCount; i++) {
            LocalSearchEntry searchEntry = sModelMap.valueAt(i);
            String label = normalizeString(searchEntry.getLabel());
            String labelWithoutDiacriticals = removeDiacriticals(label);

            // Priority counts up as each test is tried, so the first test that passes fixes the
            // score: 0 for a label prefix with accents intact, 1 for a prefix once accents are
            // stripped, then two numbers per later word.
            int priority = 0;
            boolean matches = false;
            if (label.startsWith(queryInput)) {
                searchEntry.setSearchPriority(priority);
                matches = true;
            }
            priority++;
            if (!matches && labelWithoutDiacriticals.startsWith(queryWithoutDiacriticals)) {
                searchEntry.setSearchPriority(priority);
                matches = true;
            }
            priority++;
            if (!matches) {
                // Both forms are split separately, and the loop stops at the shorter token array
                // so index j reads the same word in each.
                String[] labelTokens = SPLIT_PATTERN.split(label);
                String[] labelTokensWithoutDiacriticals = SPLIT_PATTERN
                        .split(labelWithoutDiacriticals);
                // Starts at the second word because the first is covered by the whole-label tests;
                // for "Photo Editor" and query "ed", j is 1, "editor" matches and the priority is
                // 2, while an accent-free match on that word would give 3 and one on a third word
                // 4 or 5.
                for (int j = 1, jmax = Math.min(labelTokens.length,
                        labelTokensWithoutDiacriticals.length); j < jmax; j++) {
                    String token = labelTokens[j];
                    if (token.startsWith(queryInput)) {
                        searchEntry.setSearchPriority(priority);
                        matches = true;
                    }
                    priority++;
                    if (!matches) {
                        token = labelTokensWithoutDiacriticals[j];
                        if (token.startsWith(queryWithoutDiacriticals)) {
                            searchEntry.setSearchPriority(priority);
                            matches = true;
                        }
                    }
                    priority++;
                    // Stops at the first matching word so a later word cannot overwrite the better
                    // score.
                    if (matches) {
                        break;
                    }
                }
            }
            // Non-matching entries are left out; the priority set above lives on the shared entry
            // object and is overwritten by the next query.
            if (matches) {
                outFoundSearchEntries.add(searchEntry);
            }
        }
    }

    /**
     * Returns the first entry whose model item equals the given one, or null when none does.
     */
    public static SearchEntry getSearchEntry(Item item) {
        int entriesCount = sModelMap.size();
        for (int i = 0; i < entriesCount; i++) {
            LocalSearchEntry searchEntry = sModelMap.valueAt(i);
            if (searchEntry.getModelItem().equals(item)) {
                return searchEntry;
            }
        }
        return null;
    }

    private static String normalizeString(String input) {
        final Normalizer.Form form = Normalizer.Form.NFD;
        // A null label becomes an empty string, which cannot start with a non-empty query.
        if(input == null) {
            input = "";
        }
        // toLowerCase without a locale uses the device default, so case folding follows its rules.
        return Normalizer.normalize(input, form).toLowerCase();
    }

    private static String removeDiacriticals(String input) {
        if(input == null) {
            input = "";
        }
        return REMOVE_DIACRITICALS_PATTERN.matcher(input).replaceAll("");
    }

    /**
     * Returns 0 for an empty table, otherwise one past the highest stored key; with ids 0 to 4
     * stored it returns 5.
     */
    private static int nextSuggestionId() {
        int size = sModelMap.size();
        return size == 0 ? 0 : sModelMap.keyAt(size - 1) + 1;
    }

    /**
     * Builds entries for one model. Suggestion ids continue from one past the highest stored id
     * plus the entries already queued in this pass.
     */
    private static void storeModel(Resources res, Model model, int searchType,
            ArrayList<ShortcutItem> foundShortcuts) {
        // Entries are queued here and only put into the table in the second loop, so
        // nextSuggestionId stays fixed for the whole first loop and adding the queue size yields
        // consecutive ids such as 5, 6, 7.
        ArrayList<LocalSearchEntry> searchEntries = new ArrayList<>();
        List<Item> items = model.getItems();
        // Bit flags: 1 = applications, 2 = shortcuts, 4 = folders
        boolean showApps = (searchType & 1) != 0;
        boolean showShortcuts = (searchType & 2) != 0;
        boolean showFolders = (searchType & 4) != 0;
        for (Item item : items) {
            // A folder's own entry depends on the folder flag, but its children are scanned for
            // applications and shortcuts even when that flag is off, and each child entry records
            // the folder it sits in.
            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)item;
                if (showFolders) {
                    searchEntries.add(new LocalSearchEntry(nextSuggestionId() + searchEntries.size(),
                            folderItem, null));
                }
                List<Item> folderChildren = model.getFolderItems(folderItem);
                if (folderChildren != null) {
                    for (Item childItem : folderChildren) {
                        addItemToSearchEntriesIfPossible(childItem, folderItem, showApps,
                                showShortcuts, foundShortcuts, searchEntries);
                    }
                }
            } else {
                addItemToSearchEntriesIfPossible(item, null, showApps,
                        showShortcuts, foundShortcuts, searchEntries);
            }
        }

        for (LocalSearchEntry searchEntry : searchEntries) {
            // Queued entries without a resource, with a resource of none of the three known kinds,
            // or lacking a label or bitmap are dropped and their ids are never stored.
            if (model.hasResource(searchEntry.getModelItem())) {
                String label = null;
                Bitmap bitmap = null;
                ResourceItem resource = model.getResource(searchEntry.getModelItem());
                if (resource instanceof ActivityResource) {
                    ActivityResource activityResource = (ActivityResource)resource;
                    label = activityResource.getLabel();
                    bitmap = activityResource.getBitmap();
                } else if (resource instanceof FolderResource) {
                    FolderResource folderResource = (FolderResource)resource;
                    label = folderResource.getLabel();
                    bitmap = folderResource.getBitmap();
                } else if (resource instanceof ShortcutResource) {
                    ShortcutResource shortcutResource = (ShortcutResource)resource;
                    label = shortcutResource.getLabel();
                    bitmap = shortcutResource.getBitmap();
                }

                if (label != null && bitmap != null) {
                    searchEntry.setLabel(label);
                    searchEntry.setIcon(new BitmapDrawable(res, bitmap));
                    // Stored one by one, so the next model's nextSuggestionId starts above the ids
                    // this model kept.
                    sModelMap.put(searchEntry.getSuggestionId(), searchEntry);
                }
            }
        }
    }

    public static void storeModels(Resources res, Map<Model, Integer> mapProviderModels) {
        // The table is rebuilt from scratch, so items gone from every model disappear from search.
        sModelMap.clear();
        // One shortcut list is shared by all models so a shortcut found in several models is
        // queued only for the first model that reaches it; the map's iteration order decides
        // which.
        ArrayList<ShortcutItem> foundShortcuts = new ArrayList<>();
        for (Map.Entry<Model, Integer> entry : mapProviderModels.entrySet()) {
            storeModel(res, entry.getKey(), entry.getValue().intValue(), foundShortcuts);
        }
    }

    /**
     * Queues applications when the app flag is set and shortcuts when the shortcut flag is set;
     * any other item type, including a folder nested among a folder's children, is ignored.
     */
    private static void addItemToSearchEntriesIfPossible(Item item, FolderItem associatedFolder,
            boolean showApps, boolean showShortcuts, ArrayList<ShortcutItem> existingShortcuts,
            ArrayList<LocalSearchEntry> outSearchEntries) {
        if (item instanceof ActivityItem && showApps) {
            outSearchEntries.add(new LocalSearchEntry(nextSuggestionId() + outSearchEntries.size(), item,
                    associatedFolder));
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem)item;
            // Launcher shortcuts are never queued, whatever the flags.
            if (showShortcuts && !shortcutItem.isLauncherShortcut()) {
                // Relies on ShortcutItem.equals to spot a shortcut already queued by this or an
                // earlier model.
                if (!existingShortcuts.contains(shortcutItem)) {
                    outSearchEntries.add(new LocalSearchEntry(nextSuggestionId() +
                            outSearchEntries.size(), item, associatedFolder));
                    existingShortcuts.add(shortcutItem);
                }
            }
        }
    }
}
