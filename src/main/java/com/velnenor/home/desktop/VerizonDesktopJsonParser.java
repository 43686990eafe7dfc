/*
 * Parses a JSON launcher-configuration string into a desktop config of icon and widget items
 * placed on a paged cell grid. createConfigFromJson checks the type and version, sets the page
 * count, then feeds each widget entry and then each icon entry through addWidget or addIcon. Those
 * methods drop entries outside the grid and remove any earlier item the new one overlaps, so later
 * entries win. mNumberOfPages is set per parse and read by isWithinBounds, so bounds checks only
 * make sense during createConfigFromJson.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.xmarshmallow.home.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerizonDesktopJsonParser {

    private static final String TAG = "DesktopJsonParser";

    /**
     * Grid width in cells; an item fits only if col + colSpan is at most this.
     */
    private final int mColSpan;

    /**
     * Grid height in cells; an item fits only if row + rowSpan is at most this.
     */
    private final int mRowSpan;

    private final int mDefaultNumberOfPages;

    /**
     * Overwritten at the start of each createConfigFromJson call, before any item is checked, so
     * it always reflects the data currently being parsed.
     */
    private int mNumberOfPages;

    public VerizonDesktopJsonParser(Context context, int colSpan, int rowSpan) {
        // Used as the page count when the JSON has no numberOfPanels value.
        mDefaultNumberOfPages = context.getResources().getInteger(R.integer.desktop_number_of_pages);
        mColSpan = colSpan;
        mRowSpan = rowSpan;
    }

    /**
     * Icons always take one cell, and are accepted only for a MAIN action with LAUNCHER category
     * and an explicit component; anything else is logged and skipped.
     */
    private void addIcon(ArrayList<Item> items, int panel, int col, int row, Intent intent) {
        ComponentName name = intent.getComponent();

        ItemLocation loc = new ItemLocation(panel, col, row, 1, 1);

        if (isWithinBounds(loc) && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
            ActivityItem activityItem = new ActivityItem(name);
            activityItem.setPageViewName("desktop");
            activityItem.setLocation(loc);

            // Removing overlaps before adding means the newest item replaces older ones; since
            // widgets are parsed first, an icon placed on any cell of a widget removes the whole
            // widget.
            removeOverlappingItems(activityItem, items);

            items.add(activityItem);
        } else {
            Log.w(TAG, "invalid icon data for " + name);
        }

    }

    private void addWidget(ArrayList<Item> items, int panel, int col, int row,
            int width, int height, ComponentName name) {
        ItemLocation loc = new ItemLocation(panel, col, row, width, height);

        if (isWithinBounds(loc) && name != null) {
            WidgetItem widgetItem = new WidgetItem(name);
            widgetItem.setPageViewName("desktop");
            widgetItem.setLocation(loc);

            removeOverlappingItems(widgetItem, items);

            items.add(widgetItem);
        } else {
            Log.w(TAG, "invalid widget data for " + name);
        }
    }

    /**
     * Pages are zero-based and spans must be at least one; for example with 4 columns, col 3 with
     * colSpan 1 passes (3 + 1 = 4) but colSpan 2 fails (3 + 2 = 5).
     */
    private boolean isWithinBounds(ItemLocation loc) {
        return loc.grid.row >= 0 && loc.grid.col >= 0 && loc.grid.rowSpan >= 1
                && loc.grid.colSpan >= 1
                && loc.grid.row + loc.grid.rowSpan <= mRowSpan
                && loc.grid.col + loc.grid.colSpan <= mColSpan
                && loc.page >= 0
                && loc.page < mNumberOfPages;
    }

    /**
     * Iterator.remove deletes during the loop without a ConcurrentModificationException, and every
     * overlapping item is removed, not only the first.
     */
    private static void removeOverlappingItems(Item replacementItem, ArrayList<Item> items) {
        Iterator<Item> iter = items.iterator();
        while (iter.hasNext()) {
            Item existingItem = iter.next();
            if (replacementItem.getLocation().overlaps(existingItem.getLocation())) {
                iter.remove();
            }
        }
    }

    public VerizonDesktopConfig createConfigFromJson(String data)
            throws JSONException, IllegalArgumentException{
        JSONObject json = new JSONObject(data);

        // A missing type or version key throws JSONException out of this method, so these header
        // errors abort the whole parse, unlike errors in single entries.
        if (!"launcherConfiguration".equals(json.getString("type"))) {
            throw new IllegalArgumentException("Only type launcherConfiguration is supported");
        }
        if (json.getInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported format version");
        }

        mNumberOfPages = json.optInt("numberOfPanels", mDefaultNumberOfPages);

        ArrayList<Item> items = new ArrayList<Item>();
        JSONArray widgets = json.optJSONArray("widgets");
        if (widgets != null) {
            for (int i = 0; i < widgets.length(); i++) {
                // Each entry has its own try, so a missing key or malformed entry is only logged
                // and the rest still load; a malformed component string makes unflattenFromString
                // return null, which addWidget rejects.
                try {
                    JSONObject widget = widgets.getJSONObject(i);
                    addWidget(items,
                            widget.getInt("panel"), widget.getInt("x"), widget.getInt("y"),
                            widget.getInt("width"), widget.getInt("height"),
                            ComponentName.unflattenFromString(widget.getString("component")));
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        JSONArray icons = json.optJSONArray("icons");
        if (icons != null) {
            for (int i = 0; i < icons.length(); i++) {
                try {
                    JSONObject icon = icons.getJSONObject(i);
                    addIcon(items,
                            icon.getInt("panel"), icon.getInt("x"), icon.getInt("y"),
                            Intent.parseUri(icon.getString("intent"), 0));
                } catch (URISyntaxException e) {
                    Log.w(TAG, "intent parsing failed: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        return new VerizonDesktopConfig(items, mNumberOfPages);
    }
}
