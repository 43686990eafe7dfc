/*
 * Writes desktop items as the launcher-configuration JSON read by the parser: type, version 1,
 * numberOfPanels, grid dimensions, and icon and widget arrays. Item pages are rewritten as panel
 * indexes relative to firstPanel. Items that are neither ActivityItem nor WidgetItem are left out,
 * and the method returns null if any JSON step fails.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerizonDesktopJsonSerializer {

    private static final String TAG = "JsonSerializer";

    public VerizonDesktopJsonSerializer() {
    }

    /**
     * Turns an absolute page into a panel index; for example firstPanel 2 and page 3 give panel 1.
     */
    private int getPanelIndex(int firstPanel, int page) {
        return page - firstPanel;
    }

    public String createJsonFromItems(List<Item> items, int firstPanel, int panelCount,
            int cellCountX, int cellCountY) {
        String output = null;
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("type", "launcherConfiguration");
            json.put("version", 1);
            json.put("numberOfPanels", panelCount);

            JSONObject dimensions = new JSONObject();
            dimensions.put("width", cellCountX);
            dimensions.put("height", cellCountY);
            json.put("dimensions", dimensions);

            JSONArray icons = new JSONArray();
            JSONArray widgets = new JSONArray();
            for (Item item : items) {

                JSONObject data;
                if (item instanceof ActivityItem) {
                    data = new JSONObject();
                    ItemLocation loc = item.getLocation();
                    data.put("panel", getPanelIndex(firstPanel, loc.page));
                    data.put("x", loc.grid.col);
                    data.put("y", loc.grid.row);
                    // Intent.toUri(0) gives the string the parser reads back with
                    // Intent.parseUri(..., 0).
                    data.put("intent", item.getIntent().toUri(0));
                    icons.put(data);
                } else if (item instanceof WidgetItem) {
                    data = new JSONObject();
                    ItemLocation loc = item.getLocation();
                    data.put("panel", getPanelIndex(firstPanel, loc.page));
                    data.put("x", loc.grid.col);
                    data.put("y", loc.grid.row);
                    data.put("width", loc.grid.colSpan);
                    data.put("height", loc.grid.rowSpan);
                    // flattenToString gives the form the parser turns back into a component with
                    // ComponentName.unflattenFromString.
                    data.put("component", new ComponentName(item.getPackageName(),
                            ((WidgetItem)item).getClassName()).flattenToString());
                    widgets.put(data);
                }

            }
            // Empty arrays are omitted; the parser reads these keys with optJSONArray, so an
            // absent key simply means no entries.
            if (icons.length() > 0) {
                json.put("icons", icons);
            }
            if (widgets.length() > 0) {
                json.put("widgets", widgets);
            }
            // Only set after every put succeeded, so a failure leaves output null.
            output = json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization failed: " + e.getMessage());
        }
        return output;
    }
}
