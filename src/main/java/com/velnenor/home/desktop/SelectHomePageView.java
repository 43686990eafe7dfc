/*
 * Image button that shows an on or off home-page picture for a desktop page and turns around its
 * top-right corner. Each state's bitmap is decoded on first use and cached until the button is
 * removed from its parent. selectAsHomePage swaps the picture only when the state really changes.
 */
package com.velnenor.home.desktop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.xmarshmallow.home.R;

public class SelectHomePageView extends AccessibleImageButton {

    private boolean mSelectAsHomePage;

    private ButtonListener mListener;

    private Bitmap mHomePageSelectedBitmap;

    private Bitmap mHomePageUnselectedBitmap;

    public SelectHomePageView(Scene parent, boolean selectAsHomePage) {
        super(parent);

        Resources res = parent.getContext().getResources();
        setBitmap(getBitmap(res, selectAsHomePage));
        setId(R.id.select_home_page_button);
        setName("SelectHomePage");
        mSelectAsHomePage = selectAsHomePage;
        setDescription(res.getString(R.string.home_accessibility_desktop_set_as_home_pane));
        setPivotPoint(1f, 0f);

        // Rotate around the top right corner
        getReleasedImage().setPivotPoint(1f, 0f);
        getPressedImage().setPivotPoint(1f, 0f);
        getButton().setPivotPoint(1f, 0f);
        setKeepUpdatedTransformMatrix(true);
    }

    /**
     * Decodes each state's bitmap from resources once and reuses it; after onRemovedFrom drops
     * both, the next call decodes again.
     */
    private Bitmap getBitmap(Resources res, boolean selectAsHomePage) {
        if (selectAsHomePage) {
            if (mHomePageSelectedBitmap == null) {
                mHomePageSelectedBitmap = BitmapFactory.decodeResource(res,
                        R.drawable.set_home_pane_on, null);
            }
            return mHomePageSelectedBitmap;
        } else {
            if (mHomePageUnselectedBitmap == null) {
                mHomePageUnselectedBitmap = BitmapFactory.decodeResource(res,
                        R.drawable.set_home_pane_off, null);
            }
            return mHomePageUnselectedBitmap;
        }
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        mHomePageSelectedBitmap = null;
        mHomePageUnselectedBitmap = null;
    }

    public void selectAsHomePage(boolean selectAsHomePage) {
        // An equal state does nothing, which avoids a resource lookup and a bitmap swap.
        if (mSelectAsHomePage != selectAsHomePage) {
            mSelectAsHomePage = selectAsHomePage;
            Resources res = getScene().getContext().getResources();
            setBitmap(getBitmap(res, selectAsHomePage));
        }
    }

    /**
     * Keeps at most one listener registered through this method: the previous one is removed
     * before the new one is added.
     */
    public void setListener(ButtonListener listener) {
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);
        mListener = listener;
    }
}
