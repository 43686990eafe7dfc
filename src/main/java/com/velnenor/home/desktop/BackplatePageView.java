package com.velnenor.home.desktop;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ui.pageview.PageView;
import com.xmarshmallow.home.R;

/**
 * A desktop page view with a backplate behind its items. The backplate is shown in the zoomed out
 * (edit) levels of the desktop, and is tinted when the page is nudged by an item dragged to the
 * edge of the neighbouring page.
 */
public class BackplatePageView extends PageView {

    /**
     * Placed first among the content's children, so it is drawn behind the items.
     */
    private final NinePatchImage mBackplate;

    /**
     * Created on the first nudge.
     */
    private PorterDuffColorFilter mNudgeColorFilter;

    /**
     * Creates a page view with a backplate.
     *
     * @param scene The scene in which this component is used.
     * @param pageIndex The index of the page.
     * @param backplate The backplate of the page.
     */
    public BackplatePageView(Scene scene, int pageIndex, NinePatchImage backplate) {
        super(scene, pageIndex);
        mBackplate = backplate;
        getContent().addChildFirst(backplate);
    }

    /**
     * @return The backplate, a child of the content of this page.
     */
    public NinePatchImage getBackplate() {
        return mBackplate;
    }

    /**
     * Sets the alpha of the backplate.
     *
     * @param alpha The alpha, from 0 (hidden) to 1.
     */
    public void setBackplateAlpha(float alpha) {
        mBackplate.setAlpha(alpha);
    }

    /**
     * Tints the backplate with the nudge color.
     */
    public void setNudgeColor() {
        if (mNudgeColorFilter == null) {
            int color = mScene.getContext().getResources().getColor(R.color.desktop_nudge_color);
            mNudgeColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        mBackplate.getPaint().setColorFilter(mNudgeColorFilter);
        mScene.invalidate();
    }

    /**
     * Removes the nudge tint from the backplate.
     */
    public void resetNudgeColor() {
        mBackplate.getPaint().setColorFilter(null);
        mScene.invalidate();
    }
}
