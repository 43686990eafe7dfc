/*
 * Builds a DesktopConfig for one desktop layer from the JSON text, and checks that item locations
 * fit inside it. Grid rows, columns and the default page count come from integer resources. The
 * layer object may override the page count and the default panel. Items from every LayerGroups
 * group are gathered into one list, checked for overlap, and then added to the config.
 * verifyBounds rejects any location outside the grid or the page range.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON layer parser for the DESKTOP.
 */
public class DesktopLayerJsonParser extends JsonLayerParser {

    private static final String TAG = DesktopLayerJsonParser.class.getSimpleName();

    private final int mDefaultNumberOfPages;

    private final int mRowSpan;

    private final int mColSpan;

    private final Context mContext;

    /**
     * Creates instance of {@link DesktopLayerJsonParser}.
     *
     * @param context the context
     */
    public DesktopLayerJsonParser(Context context) {
        // Resources are read once per parser. Only the page count can later be overridden from
        // JSON; the row and column counts always come from resources.
        mContext = context;
        Resources res = context.getResources();
        mDefaultNumberOfPages = res.getInteger(R.integer.desktop_number_of_pages);
        mRowSpan = res.getInteger(R.integer.desktop_grid_rows);
        mColSpan = res.getInteger(R.integer.desktop_grid_columns);
    }

    @Override
    protected Config createConfig(String jsonConfig, Layers layers) throws ConfigException {

        // A null layer object leaves desktopConfig null, and HomeConfigJsonParser then skips this
        // layer instead of failing.
        JSONObject layerJsonObject = JsonParserUtil.getLayer(jsonConfig, layers);
        DesktopConfig desktopConfig = null;

        if (layerJsonObject != null) {
            ArrayList<Item> itemList = new ArrayList<>();
            int numberOfPanels = layerJsonObject.optInt(
                    "numberOfPanels", mDefaultNumberOfPages);
            // The default panel is the middle page by integer division. With 5 panels, 5 / 2 gives
            // panel 2; with 4 panels it also gives 2.
            int defaultPanel = layerJsonObject.optInt(
                    "defaultPanel", numberOfPanels / 2);
            // The config is built before any items, so createGroupItems can receive it along with
            // each group's JSON array.
            desktopConfig = new DesktopConfig(numberOfPanels, defaultPanel, mColSpan,
                    mRowSpan, 0, layers.getLayer());
            for (LayerGroups layerGroup : LayerGroups.values()) {
                JSONArray groupJsonArray = JsonParserUtil.getGroup(jsonConfig, layers, layerGroup);
                if (groupJsonArray != null) {
                    itemList.addAll(createGroupItems(mContext, layers, layerGroup, desktopConfig,
                            groupJsonArray, true));
                }
            }
            // Overlap is checked on the combined list from all groups, before anything is added to
            // the config.
            verifyOverlap(itemList);
            desktopConfig.addItems(itemList);
        }
        return desktopConfig;
    }

    @Override
    protected void verifyBounds(ItemLocation itemLocation, Config config) throws ConfigException {

        boolean isDesktopLayerConfig;

        isDesktopLayerConfig = config instanceof DesktopConfig;

        boolean isRowAvailable;
        boolean isColAvailable;
        boolean isRowSpanAvailable;
        boolean isColSpanAvailable;
        boolean isPagePositionAvailable;
        if (isDesktopLayerConfig) {
            DesktopConfig desktopLayerConfig = (DesktopConfig) config;
            // Each check starts with the lower limit and is then tightened with the upper one
            // below.
            isRowAvailable = itemLocation.grid.row >= 0;
            isColAvailable = itemLocation.grid.col >= 0;
            isRowSpanAvailable = itemLocation.grid.rowSpan >= 1;
            isColSpanAvailable = itemLocation.grid.colSpan >= 1;
            // An item must end inside the grid. With 4 rows, an item at row 3 with rowSpan 1 fits
            // (3 + 1 = 4 <= 4), but with rowSpan 2 it fails (5 > 4). Columns are checked the same
            // way.
            isRowAvailable = isRowAvailable && (itemLocation.grid.row + itemLocation.grid.rowSpan)
                    <= desktopLayerConfig.getRowSpan();
            isColAvailable = isColAvailable && (itemLocation.grid.col + itemLocation.grid.colSpan)
                    <= desktopLayerConfig.getColSpan();
            // Pages are zero-based, so with 3 pages only 0, 1 and 2 pass.
            isPagePositionAvailable = itemLocation.page >= 0
                    && itemLocation.page < desktopLayerConfig.getNumberOfPages();
        } else {
            // A config that is not a DesktopConfig fails every check, so it is always reported as
            // out of bounds.
            isRowAvailable = false;
            isColAvailable = false;
            isRowSpanAvailable = false;
            isColSpanAvailable = false;
            isPagePositionAvailable = false;
        }

        boolean isDesktopLayerValid = isRowAvailable
                && isColAvailable
                && isRowSpanAvailable
                && isColSpanAvailable
                && isPagePositionAvailable;

        if (!isDesktopLayerValid) {
            String message = ConfigExceptionReason.BOUNDS.getExceptionReason();
            // The BOUNDS reason text is thrown together with the offending location and the
            // config.
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(message), TAG,
                    itemLocation, config);
        }
    }
}
