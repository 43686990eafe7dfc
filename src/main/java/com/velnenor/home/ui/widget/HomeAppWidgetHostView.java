package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import java.util.ArrayDeque;

/**
 * An implementation of the App Widget Host View for Home.
 */
public class HomeAppWidgetHostView extends AppWidgetHostView {

    private final Context mContext;
    /**
     * Stays ORIENTATION_UNDEFINED until the first updateAppWidget.
     */
    private int mUpdateOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Assumed scrollable until the first update shows the real content.
     */
    private boolean mIsScrollable = true;

    /**
     * Create an App Widget host view
     * @param context The context to create the view in.
     */
    public HomeAppWidgetHostView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Breadth-first search over this view and its nested view groups: removeFirst with addLast
     * makes the deque a queue. Returns true as soon as any group is an AdapterView. Only view
     * groups are queued, since an AdapterView is itself a ViewGroup.
     */
    private boolean containsScrollableView() {
        boolean result = false;
        ArrayDeque<ViewGroup> queue = new ArrayDeque<ViewGroup>();
        queue.add(this);
        while (!queue.isEmpty()) {
            ViewGroup viewGroup = queue.removeFirst();
            if (viewGroup instanceof AdapterView) {
                // Stop if we find a scrollable view.
                result = true;
                break;
            }
            // Queue the child view groups for checking.
            for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof ViewGroup) {
                    queue.addLast((ViewGroup) view);
                }
            }
        }
        return result;
    }

    /**
     * Get the orientation in which this view was last updated.
     * @return The orientation as defined in {@link android.content.res.Configuration}.
     */
    public int getUpdateOrientation() {
        return mUpdateOrientation;
    }

    /**
     * @return True if the app widget is scrollable.
     */
    public boolean isScrollable() {
        return mIsScrollable;
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        // Records the orientation in effect at the time of this update.
        mUpdateOrientation = mContext.getResources().getConfiguration().orientation;
        super.updateAppWidget(remoteViews);
        // Checked after super has applied the new views, because only then do the children reflect
        // them.
        mIsScrollable = containsScrollableView();  // Check for scrollable views.
    }
}
