/*
 * Holds the item list for one grid type and tells listeners when it has loaded and when one item's
 * resource changes. Subclasses fill mGridItems in load() and then call setLoaded(); bitmap results
 * that come later arrive through onBitmapLoaded, which swaps in a new resource and fires
 * onModelItemChanged with that item's index. A shared helper renders label text into bitmaps sized
 * from the Grid's cell width. onDestroy empties the list, clears the loaded flag and drops all
 * listeners.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.util.HomeDebug;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This model will load resources for every requested grid.
 */
public abstract class CuiGridModel implements AsyncBitmapLoader.BitmapLoadListener<CuiGridItem> {

    /** Listener interface for grid model updates */
    public static interface CuiGridModelListener {
        void onModelLoaded();
        void onModelItemChanged(int index);
    }

    private static final String TAG = HomeDebug.makeLogTag(CuiGridModel.class);

    /**
     * Static, so the icon font is created by the first model constructed and reused by every later
     * instance.
     */
    private static Typeface sFont;

    protected final Context mContext;
    /**
     * Read by isLoaded(); set true by setLoaded() and back to false by onDestroy().
     */
    protected final AtomicBoolean mIsLoaded;
    protected final Worker mWorker;
    protected final List<CuiGridItem> mGridItems;
    protected final List<CuiGridModelListener> mGridModelListeners;
    protected final Grid mGrid;
    private final int mTextColor;
    private final int mTextShadowColor;

    /**
     * Constructor
     *
     * @param context the Context
     * @param grid the Grid to load
     */
    protected CuiGridModel(Context context, Grid grid) {
        mGridItems = new ArrayList<CuiGridItem>();
        mIsLoaded = new AtomicBoolean(false);
        mWorker = new Worker("CuiGridModelWorker", 0);
        mGridModelListeners = new ArrayList<CuiGridModelListener>();
        mContext = context;
        mGrid = grid;
        if (sFont == null) {
            sFont = Typeface.create(mContext.getResources().getString(R.string.icon_font_name), Typeface.NORMAL);
        }
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        mTextColor = resourceManager.getColor(R.color.desktop_text_color);
        mTextShadowColor = resourceManager.getColor(R.color.desktop_text_shadow_color);
    }

    public void addModelListener(CuiGridModelListener gridModelListener) {
        // A listener added after loading gets onModelLoaded at once, so it need not know whether
        // it came early or late; one added before loading is called later from setLoaded().
        if (isLoaded()) {
            gridModelListener.onModelLoaded();
        }
        mGridModelListeners.add(gridModelListener);
    }

    protected Bitmap createBitmapFromLabel(String label, float textSize, int maxLines) {

        TextView textView = TextViewUtilities.createTextView(mContext, textSize, maxLines);
        textView.setTypeface(sFont);
        textView.setText(label);
        textView.setTextColor(mTextColor);
        // Color 0 is fully transparent, so the shadow layer is skipped instead of drawing an
        // invisible one.
        if (mTextShadowColor != 0) {
            textView.setShadowLayer(2, 1, 1, mTextShadowColor);
        }

        // Width is 90% of the cell width, truncated to int: a 150 px cell gives a 135 px wide
        // label bitmap. ARGB_4444 stores two bytes per pixel.
        return Utils.createBitmapFromView(textView, (int) (mGrid.getCellWidth() * 0.9f), -1, 1,
                Bitmap.Config.ARGB_4444);
    }

    /**
     * Get the cell height
     * @return Cell height
     */
    public int getCellHeight() {
        return mGrid.getCellHeight();
    }

    /**
     * Get the cell width
     * @return Cell width
     */
    public int getCellWidth() {
        return mGrid.getCellWidth();
    }

    public CuiGridItem getGridItem(int position) {
        return mGridItems.get(position);
    }

    public int getGridItemCount() {
        return mGridItems.size();
    }

    public CuiGridItem.CuiGridItemType getGridItemType(int position) {
        return getGridItem(position).getGridItemType();
    }

    /**
     * Get number of columns
     * @return Number of columns
     */
    public int getNumberOfColumns() {
        return mGrid.getNumCols();
    }

    /**
     * Get number of rows
     * @return Number of rows
     */
    public int getNumberOfRows() {
        return mGrid.getNumRows();
    }

    public CuiGridResource getResource(int position) {
        // Returns null until setLoaded() has run; once loaded, a position outside 0 to count minus
        // 1 makes List.get throw IndexOutOfBoundsException.
        return isLoaded() ? getGridItem(position).getResource() : null;
    }

    /**
     * Get type of grid
     * @return Grid type
     */
    public abstract CuiGridHandler.CuiGridType getType();

    /**
     * Check if model is loaded.
     * @return True if model is loaded with all resources
     */
    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    public abstract void load();

    protected void notifyGridItemChanged(int position) {
        for (CuiGridModelListener gridModelListener : mGridModelListeners) {
            gridModelListener.onModelItemChanged(position);
        }
    }

    /**
     * Called when the bitmaps for the shortcut are loaded, see {@link AsyncBitmapLoader}.
     *
     * @param cuiGridItem Item to apply loaded bitmaps to
     * @param loadedItem Object holding loaded bitmaps
     */
    @Override
    public void onBitmapLoaded(CuiGridItem cuiGridItem, BitmapLoaderItem loadedItem) {
        // Looked up by equality in the current list; an item cleared by onDestroy or never added
        // gives -1 and ends up in the error log.
        int index = mGridItems.indexOf(cuiGridItem);
        if (index >= 0 && loadedItem != null && cuiGridItem != null) {
            CuiGridResource resource = cuiGridItem.getResource();
            Bitmap icon = loadedItem.getIconBitmap();
            Bitmap labelBitmap = loadedItem.getLabelBitmap();

            // Label text and second bitmap carry over from the old resource, while icon and label
            // bitmaps come from the loaded result; the item gets a new resource object rather than
            // a changed one.
            cuiGridItem.setResource(new CuiGridLabelAndIconResource(
                    labelBitmap, resource.getLabel(), icon, resource.getBitmap2()));
            notifyGridItemChanged(index);
        } else {
            Log.e(TAG, "Loading bitmaps " + loadedItem + " for gridItem " + cuiGridItem + " with index " + index + " failed");
        }
    }

    public void onDestroy() {
        // Pending worker tasks are cancelled first. Listeners are dropped last, so
        // notifyGridItemChanged and setLoaded on this model reach no one afterwards.
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        mGridModelListeners.clear();
    }

    protected void setLoaded() {
        mIsLoaded.set(true);
        // The flag is set before listeners run, so a listener that calls isLoaded() or
        // getResource() from onModelLoaded sees the loaded state.
        for (CuiGridModelListener gridModelListener : mGridModelListeners) {
            gridModelListener.onModelLoaded();
        }
    }
}
