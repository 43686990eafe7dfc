package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer for to add location attributes to JSON objects used in the desktop configuration.
 */
public class DesktopItemLocationSerializer implements ItemLocationSerializable {
    /**
     * Page index that maps to panel 0 in the serialized output.
     */
    private final int mLeftmostPageIndex;

    /**
     * @param leftmostPageIndex The index of the leftmost page
     */
    public DesktopItemLocationSerializer(int leftmostPageIndex) {
        mLeftmostPageIndex = leftmostPageIndex;
    }

    /**
     * Only widget items carry a column and row span worth writing.
     */
    private boolean hasDimensions(Item item) {
        return (item instanceof WidgetItem || item instanceof AdvWidgetItem);
    }

    /**
     * Adds location attributes to a JSON object from an Item.
     * @param jsonObject The JSON object to add attributes to
     * @param item The item to retrieve location information from
     * @throws JSONException If any operations on the JSON fail
     */
    @Override
    public void addLocationAttributes(JSONObject jsonObject, Item item)
            throws JSONException {
        // Grid column and row become "x" and "y". The page becomes a panel index relative to the
        // leftmost page.
        ItemLocation location = item.getLocation();
        jsonObject.put("panel", getPanelIndex(location.page));
        jsonObject.put("x", location.grid.col);
        jsonObject.put("y", location.grid.row);

        // Icons and folders get no "width" or "height" keys.
        if (hasDimensions(item)) {
            jsonObject.put("width", location.grid.colSpan);
            jsonObject.put("height", location.grid.rowSpan);
        }
    }

    /**
     * @param pageIndex Current page index
     * @return The panel index
     */
    public int getPanelIndex(int pageIndex) {
        // Example: leftmostPageIndex -2 and page 1 give panel 3. Pages left of the leftmost page
        // would come out negative.
        return pageIndex - mLeftmostPageIndex;
    }
}
