package com.velnenor.home.desktop;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.xmarshmallow.home.R;

/**
 * Extension of {@link PageIndicatorView} that has support for showing what page is set as home page.
 */
public class DesktopPageIndicatorView extends PageIndicatorView {

    /**
     * Stays at Integer.MIN_VALUE until a home page index is given; every icon swap below is
     * guarded by exists(mHomepageIndex).
     */
    private int mHomepageIndex = Integer.MIN_VALUE;
    private final Image mDeselectedHomepage;
    private final Image mSelectedHomepage;
    private boolean mShowHomepage = false;

    /**
     * Constructor
     * @param scene The {@link com.velnenor.flix.components.Scene} in which this component is used.
     * @param resDeselected The deselected id.
     * @param resSelected The selected id.
     */
    public DesktopPageIndicatorView(final Scene scene, final int resDeselected,
            final int resSelected) {
        super(scene, resDeselected, resSelected);
        mDeselectedHomepage = new Image(scene, R.drawable.home_pane_pagination_deselected);
        mSelectedHomepage = new Image(scene, R.drawable.home_pane_pagination_selected);
    }

    /**
     * Changes icon associated with the page that is the current home page
     */
    private void addHomepageIcon() {
        if (exists(mHomepageIndex)) {
            ((Image) mSelected.getChild(mHomepageIndex)).setBitmap(mSelectedHomepage.getBitmap());
            ((Image) mDeselected.getChild(mHomepageIndex)).setBitmap(mDeselectedHomepage.getBitmap());
        }
    }

    /**
     * Removes icon associated with the page that is the current home page
     */
    private void removeHomepageIcon() {
        if (exists(mHomepageIndex)) {
            ((Image) mSelected.getChild(mHomepageIndex)).setBitmap(mSelectedTemplate.getBitmap());
            ((Image) mDeselected.getChild(mHomepageIndex)).setBitmap(mDeselectedTemplate.getBitmap());
        }
    }

    /**
     * The old home page must get its template bitmaps back before the index changes, or two pages
     * would show the home icon. While hidden, only the index is stored.
     */
    public void setHomepageIndex(final int homepageIndex) {
        if (mShowHomepage) {
            removeHomepageIcon();
            mHomepageIndex = homepageIndex;
            addHomepageIcon();
            getScene().invalidateComponent(this);
        } else {
            mHomepageIndex = homepageIndex;
        }
    }

    @Override
    public boolean setNbrPages(final int nbrPages) {
        boolean ret = false;
        // The home page icons are applied again only when the superclass reports that the page
        // count changed.
        if (super.setNbrPages(nbrPages)) {
            if (mShowHomepage) {
                addHomepageIcon();
            }
            ret = true;
        }
        return ret;
    }
}
