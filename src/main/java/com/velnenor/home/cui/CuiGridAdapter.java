package com.velnenor.home.cui;

import com.velnenor.flix.components.Scene;

/**
 * Adapter between a {@link CuiGridModel} and a {@link CuiGridView}. It listens to the model, so
 * the view is rebuilt when the model has loaded and an item view is refreshed when the bitmaps of
 * its item arrive.
 */
public class CuiGridAdapter extends CuiGridViewBaseAdapter
        implements CuiGridModel.CuiGridModelListener {

    private final Scene mScene;
    private final CuiGridModel mModel;
    private final CuiGridItemView.CuiGridItemEventListener mGridItemEventListener;

    /**
     * Constructor
     *
     * @param scene The Scene.
     * @param model The model holding the grid items.
     * @param gridItemEventListener The listener given to every item view.
     */
    public CuiGridAdapter(Scene scene, CuiGridModel model,
            CuiGridItemView.CuiGridItemEventListener gridItemEventListener) {
        mScene = scene;
        mModel = model;
        mGridItemEventListener = gridItemEventListener;
        // If the model has already loaded, this calls onModelLoaded at once.
        mModel.addModelListener(this);
    }

    /**
     * @return The number of items, 0 until the model has loaded.
     */
    public int getCount() {
        return mModel.isLoaded() ? mModel.getGridItemCount() : 0;
    }

    public int getNumberOfRows() {
        return mModel.getNumberOfRows();
    }

    public int getNumberOfColumns() {
        return mModel.getNumberOfColumns();
    }

    public int getCellWidth() {
        return mModel.getCellWidth();
    }

    public int getCellHeight() {
        return mModel.getCellHeight();
    }

    /**
     * Creates the view of an item.
     *
     * @param position The index of the item.
     * @return The new view, or null if the item's type has no view in this grid.
     */
    public CuiGridItemView getItemView(int position) {
        return CuiGridItemViewFactory.createGridItemView(mScene, mModel.getType(),
                mModel.getGridItem(position), mGridItemEventListener, mModel.getResource(position));
    }

    /**
     * Shows the current resources of an item in its view.
     *
     * @param view The view to update.
     * @param position The index of the item.
     */
    public void updateItemView(CuiGridItemView view, int position) {
        CuiGridResource resource = mModel.getResource(position);
        if (resource != null) {
            view.setIcon(resource.getIconBitmap());
            view.setLabel(resource.getLabelBitmap(), resource.getLabel());
        }
    }

    @Override
    public void onModelLoaded() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(int index) {
        notifyViewChanged(index);
    }
}
