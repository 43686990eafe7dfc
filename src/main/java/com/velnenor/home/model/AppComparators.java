/*
 * Builds comparators for ordering app items by cached label, by a per-activity time value, or by
 * usage count. The time and usage comparators hand ties to a secondary comparator, so usage can
 * chain to reversed time and then to labels. The maps passed in are held by the returned
 * comparators rather than copied here, so changes to them later change the ordering.
 */
package com.velnenor.home.model;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * Application comparators for sorting list of apps alphabetically, or by usage.
 */
public class AppComparators {

    /**
     * @param resourceTexts
     *            ResourceText cache to create a comparator using.
     * @return a comparator for sorting the apps alphabetically.
     */
    public static Comparator<Item> getAlphabeticalComparator(
            final Map<Item, ResourceItem> resourceTexts
            ) {
        return new Comparator<Item>() {

            // One collator, for the default locale, is created per returned comparator and reused
            // by every compare call.
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(Item lhs, Item rhs) {
                // Items with no entry in the label map compare as the empty string, so all
                // unlabeled items sort together.
                String lhsLabel = "";
                String rhsLabel = "";
                ResourceItem lhsResources = resourceTexts.get(lhs);
                if (lhsResources != null) {
                    lhsLabel = lhsResources.getLabel();
                }
                ResourceItem rhsResources = resourceTexts.get(rhs);
                if (rhsResources != null) {
                    rhsLabel = rhsResources.getLabel();
                }
                return collator.compare(lhsLabel, rhsLabel);
            }
        };
    }

    public static Comparator<Item> getInstallTimeComparator(
            final Map<ActivityItem, Long> startTimes,
            final Map<Item, ResourceItem> resourceTexts) {
        // Not reversed by default, so larger time values sort first.
        return getInstallTimeComparator(startTimes, resourceTexts, false);
    }

    public static Comparator<Item> getInstallTimeComparator(
            final Map<ActivityItem,Long> startTimes,
            final Map<Item, ResourceItem> resourceTexts,
            final boolean reversed) {
        // Labels break ties only when a label map is given; with null, tied times compare as
        // equal.
        final Comparator<Item> secondaryComparator;
        if (resourceTexts != null) {
            secondaryComparator = getAlphabeticalComparator(resourceTexts);
        } else {
            secondaryComparator = null;
        }
        return new Comparator<Item>() {

            @Override
            public int compare(Item lhs, Item rhs) {
                // Items that are not activities, or have no entry in startTimes, count as time 0.
                long lhsTime = 0;
                long rhsTime = 0;
                if (lhs instanceof ActivityItem) {
                    Long tmp = startTimes.get(lhs);
                    if (tmp != null) {
                        lhsTime = tmp;
                    }
                }
                if (rhs instanceof ActivityItem) {
                    Long tmp = startTimes.get(rhs);
                    if (tmp != null) {
                        rhsTime = tmp;
                    }
                }
                // Example: lhs time 200, rhs time 100 returns -1 when not reversed (lhs first) and
                // 1 when reversed (rhs first).
                if (lhsTime > rhsTime) {
                    return reversed ? 1 : -1;
                } else if (lhsTime < rhsTime) {
                    return reversed ? -1 : 1;
                } else if (secondaryComparator != null) {
                    return secondaryComparator.compare(lhs, rhs);
                } else {
                    return 0;
                }
            }
        };
    }


    /**
     * @param statisticsItems
     *            The StatisticItem cache to create a comparator using.
     * @return a comparator for sorting the apps depending on usage.
     */
    public static Comparator<Item> getMostUsedComparator(
            final Map<StatisticsManager.StatisticsKey, StatisticsItem> statisticsItems,
            final Map<Item, ResourceItem> resourceTexts) {
        return getMostUsedOrInstallTimeComparator(statisticsItems, null, resourceTexts);
    }

    /**
     * @param statisticsItems
     *            The StatisticItem cache to create a comparator using.
     * @param startTimes
     *            The Start times to use as secondary comparator. If null the alphabetical comparator is used.
     * @param resourceTexts
     *            The labels used in the default comparator (alphabetical).
     * @return a comparator for sorting the apps depending on usage.
     */
    public static Comparator<Item> getMostUsedOrInstallTimeComparator(
            final Map<StatisticsManager.StatisticsKey, StatisticsItem> statisticsItems,
            final Map<ActivityItem, Long> startTimes,
            final Map<Item, ResourceItem> resourceTexts) {
        // On equal usage, ties go to the reversed time comparator when startTimes is given, which
        // puts smaller times first and itself falls back to labels. Otherwise they go to labels
        // alone, or to nothing, in which case ties compare as equal.
        final Comparator<Item> secondaryComparator;
        if (startTimes != null) {
            secondaryComparator = getInstallTimeComparator(startTimes, resourceTexts, true);
        } else if (resourceTexts != null) {
            secondaryComparator = getAlphabeticalComparator(resourceTexts);
        } else {
            secondaryComparator = null;
        }

        return new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                // Both arguments are cast to ActivityItem without a check, so passing any other
                // Item type throws ClassCastException.
                int lhsCount = StatisticsManager.getStartCount(lhs.getPackageName(),
                        ((ActivityItem)lhs).getName(), lhs.getUser(), statisticsItems);
                int rhsCount = StatisticsManager.getStartCount(rhs.getPackageName(),
                        ((ActivityItem)rhs).getName(), rhs.getUser(), statisticsItems);
                // Higher start counts sort first: counts 5 and 3 give -1, and equal counts defer
                // to the secondary comparator.
                return (lhsCount > rhsCount) ? -1 : ((lhsCount < rhsCount) ? 1 : secondaryComparator != null ? secondaryComparator.compare(lhs, rhs) : 0);
            }
        };
    }
}
