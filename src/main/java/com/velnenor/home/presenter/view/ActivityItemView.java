package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.WifiOffloadPresenter;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Represents an app/activity item on workspace or in folder.
 */
public class ActivityItemView extends IconLabelView {

    /**
     * Creates a ActivityItemView.
     *
     * @param scene The scene this view will be added to.
     * @param item The item the view corresponds to.
     * @param showLabel Boolean indicating if this view should include a label
     * @param listener listener for item view events
     * @see IconLabelView#IconLabelView
     */
    public ActivityItemView(Scene scene, Item item, boolean showLabel,
            PageItemViewListener listener) {
        super(scene, item, showLabel, listener);
    }

    @Override
    protected boolean doHandleClick(Context context) {
        // Any exception from the cast, the launch or the broadcast is handled by
        // handleActivityNotFoundOnItemClick, and the click then reports false.
        boolean success = true;
        try {
            Rect sourceBounds = getSourceBounds();
            Bundle bundle = HomeAnimationUtils.makeLaunchAnimation(getScene(), sourceBounds);
            ActivityItem item = (ActivityItem) getItem();
            HomeApplication.getPackageHandler(context)
                .startMainActivity(item, sourceBounds, bundle);
            // Reached only when startMainActivity returned without throwing, so the view stays
            // pressed only for a launch that was started.
            setStayPressed(true);
            WifiOffloadPresenter.sendWifiOffloadBroadcast(context, item
                    .getPackageName());
        } catch (Exception e) {
            handleActivityNotFoundOnItemClick(context, getItem());
            success = false;
        }
        return success;
    }
}
