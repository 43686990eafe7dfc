/*
 * Reserves a strip below each suggestion entry row and paints a divider there, skipping the last
 * item in the adapter. getItemOffsets and onDrawOver apply the same test, shouldBeDecorated and
 * not isLast, so the painted strip always lands in space that was actually reserved.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;
import com.xmarshmallow.home.R;

/**
 * This class automatically decorates every {@link
 * com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder} in the recycler view with a
 * divider, except the last item.
 */
class MarginDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Divider thickness in pixels; it is also the bottom offset added to each decorated row.
     */
    private final int mHeight;
    /**
     * Horizontal inset applied at both ends of the divider.
     */
    private final int mMargin;
    private final Paint mPaint;

    public MarginDividerDecoration(Context context) {
        Resources resources = context.getResources();
        mHeight = resources.getDimensionPixelSize(
                R.dimen.search_suggestion_online_item_divider_height);
        mMargin = resources.getDimensionPixelSize(
                R.dimen.search_suggestion_online_item_divider_margin);
        mPaint = new Paint();
        mPaint.setColor(ContextCompat
                .getColor(context, R.color.search_activity_online_suggestion_item_divider_color));
    }

    /**
     * Compares the adapter position, not the child index, with the state's item count, so the
     * check still holds when the list is scrolled and only some children are attached.
     */
    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildAdapterPosition(view);
        return itemPosition == state.getItemCount() - 1;
    }

    /**
     * Only rows bound by SuggestionEntryViewDataBinder get a divider; headings and other rows keep
     * zero offsets.
     */
    private static boolean shouldBeDecorated(View view, RecyclerView parent) {
        return parent.getChildViewHolder(view) instanceof SuggestionEntryViewDataBinder;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        if (shouldBeDecorated(view, parent) && !isLast(view, parent, state)) {
            // Only the bottom offset is set. Views that don't qualify keep the zeroed rect that
            // RecyclerView passes in.
            outRect.set(0, 0 , 0, mHeight);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // onDrawOver paints after the children, so dividers appear on top of them. Only attached
        // children are visited.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!shouldBeDecorated(child, parent) || isLast(child, parent, state)) {
                continue;
            }
            // The divider fills the mHeight pixels reserved below the child, inset by mMargin on
            // each side. For a child spanning 0..400 with bottom 200, height 2 and margin 16, the
            // rect is 16..384 by 200..202.
            final int top = child.getBottom();
            final int bottom = top + mHeight;
            final int left = child.getLeft() + mMargin;
            final int right = child.getRight() - mMargin;
            c.drawRect(left, top, right, bottom, mPaint);
        }
    }
}
