package com.velnenor.home.configuration.parser;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for a specific layer that handles the layer specific details.
 */
public abstract class LayerParser {

    private static final String TAG = LayerParser.class.getSimpleName();

    /**
     * Verifies the bounds of the {@link ItemLocation} of an {@link Item}.
     *
     * @param location the location of the item to be verified.
     * @param config the current config.
     * @throws ConfigException if the location bounds are not valid.
     */
    protected abstract void verifyBounds(ItemLocation location, Config config)
            throws ConfigException;

    /**
     * Creates config for desktop or stage of appropriate subclass type.
     *
     * @param layerName the name of the layer to create the config for.
     * @param layers the {@link Layers} to add the desktop config to.
     * @return a config instance for the appropriate layer, null if configs should not be created.
     * @throws ConfigException if the desktop config could not be correctly initialized.
     */
    protected abstract Config createConfig(final String layerName, final Layers layers)
            throws ConfigException;

    /**
     * Verifies that there are no overlapping items.
     *
     * @param items Items to be verified.
     * @throws ConfigException if items overlap.
     */
    protected void verifyOverlap(List<Item> items) throws ConfigException {
        // Every overlapping item is collected first, so the tracked exception lists all of them,
        // not just the first.
        List<Item> overlapItems = getOverlapItems(items);

        if (!overlapItems.isEmpty()) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                            ConfigExceptionReason.OVERLAP.getExceptionReason()
                    ), TAG, overlapItems);
        }
    }

    /**
     * Finds overlapping items.
     *
     * @param items the Items to check
     * @return the list of Items that contains items overlapping another
     */
    private List<Item> getOverlapItems(List<Item> items) {
        List<Item> overlapItems = new ArrayList<>();
        // Each item is compared against every item in the list, so both members of an overlapping
        // pair are added.
        for (Item item : items) {
            if (overlaps(items, item)) {
                overlapItems.add(item);
            }
        }
        return overlapItems;
    }

    /**
     * Verifies if the {@link ItemLocation} of an {@link Item} overlaps with any other item in
     * the list of items to verify against.
     *
     * @param itemsToVerifyAgainst the list of items to check for overlap against
     * @param item the item to check for overlap
     * @return true if the item location overlaps another Items location
     */
    private boolean overlaps(List<Item> itemsToVerifyAgainst, Item item) {
        boolean overlap = false;
        for (Item itemToCheck : itemsToVerifyAgainst) {
            ItemLocation location = itemToCheck.getLocation();
            // The item itself is skipped by equals. Any other item equal to it is skipped as well
            // and never reported as overlapping it.
            if (!itemToCheck.equals(item) && location.overlaps(item.getLocation())) {
                overlap = true;
                break;
            }
        }
        return overlap;
    }
}
