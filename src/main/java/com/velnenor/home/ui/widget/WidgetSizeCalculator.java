package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

/**
 * This helper class provides the different widget sizes. All them include
 * the padding related to the specified cell spacing.
 */
public class WidgetSizeCalculator {

    private final int mHomeGridCellHeight;

    private final int mHomeGridCellWidth;

    private final int mHomeGridRows;

    private final int mHomeGridColumns;

    public WidgetSizeCalculator(ResourceManager resources) {
        mHomeGridCellWidth = resources.getDimensionPixelSize(R.dimen.min_cell_width);
        mHomeGridCellHeight = resources.getDimensionPixelSize(R.dimen.min_cell_height);
        mHomeGridColumns = resources.getInteger(R.integer.desktop_grid_columns);
        mHomeGridRows = resources.getInteger(R.integer.desktop_grid_rows);
    }

    /**
     * Returns toAdjust when it fits within maxSpan. Otherwise it clamps to maxSpan, but only when
     * resizing is allowed and neededSpan also fits. In every other case it throws
     * UnsupportedOperationException, which getResizedWidgetSpanXY turns into null.
     */
    private int adjustSpan(int toAdjust, int maxSpan, int neededSpan, boolean canAdjust) {
        if (toAdjust > maxSpan) {
            if (canAdjust) {
                if (neededSpan > maxSpan) {
                    throw new UnsupportedOperationException("Could not resize widget since" +
                            " smallest resizable size is larger than the largest accepted size.");
                } else {
                    return maxSpan;
                }
            } else {
                throw new UnsupportedOperationException(
                "Span needed to be adjusted, but was not allowed to be adjusted");
            }
        }
        return toAdjust;
    }

    /**
     * Returns the minimum span (x,y) the widget can be resized to.
     *
     * @param appWidgetManager the app widget manager to query the info from.
     * @param appWidgetId the id of the widget to retrieve the span from.
     * @return a span that is guaranteed to fit within the confines the widget might be resized
     * to.
     */
    public static int[] getMinimumSpan(HomeAppWidgetManager appWidgetManager, int appWidgetId) {
        // Starts from the default span. Only the axes that the resize mode allows are lowered
        // toward the minimum span, and the results are written into the array getDefaultSpanXY
        // returned. With RESIZE_NONE the default span comes back unchanged.
        int[] defaultSize = appWidgetManager.getDefaultSpanXY(appWidgetId);
        int resizeMode = appWidgetManager.getResizeMode(appWidgetId);
        boolean canShrink = resizeMode != AppWidgetProviderInfo.RESIZE_NONE;

        if (canShrink) {
            int[] minSpan = appWidgetManager.getMinimumSpanXY(appWidgetId);
            switch (resizeMode) {
                case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                    defaultSize[0] = Math.min(defaultSize[0], minSpan[0]);
                    break;
                case AppWidgetProviderInfo.RESIZE_VERTICAL:
                    defaultSize[1] = Math.min(defaultSize[1], minSpan[1]);
                    break;
                case AppWidgetProviderInfo.RESIZE_BOTH:
                    defaultSize[0] = Math.min(defaultSize[0], minSpan[0]);
                    defaultSize[1] = Math.min(defaultSize[1], minSpan[1]);
                    break;
                default:
                    break;
            }
        }
        return defaultSize;
    }

    public static Rect getWidgetDefaultPaddingFromResources(Context context) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_cell_padding);
        // The same padding applies on all four sides.
        return new Rect(padding, padding, padding, padding);
    }

    private void resizeWidgetSpanIfNeeded(int[] spanXY, AppWidgetProviderInfo pinfo, Rect padding) {
        // Both axes divide by the smaller of cell width and height, so spans count square cells of
        // that size. For example, 300 px plus 8 + 8 padding over 100 px cells gives ceil(3.16) =
        // 4.
        int cellSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);
        int neededXSpan =
                (int) Math.ceil((double) (pinfo.minResizeWidth + padding.left + padding.right)
                / cellSize);

        // An axis may shrink when resizeMode allows it, or when a minimum resize size is set and
        // is below the minimum size.
        boolean canResize = (pinfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL)
                != 0;
        canResize |= pinfo.minResizeWidth > 0 && pinfo.minResizeWidth < pinfo.minWidth;
        // If the Y check below throws, spanXY[0] may already be clamped. Callers going through
        // getResizedWidgetSpanXY get null instead of the partly changed array.
        spanXY[0] = adjustSpan(spanXY[0], mHomeGridColumns, neededXSpan,
                canResize);

        int neededYSpan =
                (int) Math.ceil((double) (pinfo.minResizeHeight + padding.top + padding.bottom)
                        / cellSize);
        canResize = (pinfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL)
                != 0;
        canResize |= pinfo.minResizeHeight > 0 && pinfo.minResizeHeight < pinfo.minHeight;

        spanXY[1] = adjustSpan(spanXY[1], mHomeGridRows, neededYSpan,
                canResize);
    }

    /**
     * Create the right size for the widget regarding the preferred spans and
     * padding provided.
     *
     * @param pinfo the widget info
     * @param padding the padding to be added to the widget size
     * @return the widget size if the pinfo.minWidth and pinfo.minHeight were set
     */
    public int[] getDefaultWidgetSpanXY(AppWidgetProviderInfo pinfo, Rect padding) {
        // Padding is added to the provider's minimum size before rounding up to whole cells. For
        // example, minHeight 110 with 8 + 8 padding over 80 px cells gives ceil(1.575) = 2.
        int defaultMinWidth = pinfo.minWidth + padding.left + padding.right;
        int defaultMinHeight = pinfo.minHeight + padding.top + padding.bottom;
        int cellSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);
        int spanX = (int) Math.ceil((double) defaultMinWidth
                / cellSize);
        int spanY = (int) Math.ceil((double) defaultMinHeight
                / cellSize);
        return new int[]{spanX, spanY};
    }

    /**
     * Create the right size for the widget with the corresponding launcher padding.
     *
     * @param context the smart phone context
     * @param pinfo the widget info
     * @return the widget size if the pinfo.minWidth and pinfo.minHeight were set
     */
    public final int[] getDefaultWidgetSpanXY(Context context, AppWidgetProviderInfo pinfo) {
        // This overload uses the framework's default padding for the provider. The Context
        // overloads of getMinimumSpan and getResizedWidgetSpanXY use the widget_cell_padding
        // resource instead, so they can give different spans for the same widget.
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context,
                pinfo.provider, null);
        return getDefaultWidgetSpanXY(pinfo, padding);
    }

    /**
     * Create the minimum cell size for the widget.
     *
     * @param pinfo the widget info
     * @param padding the padding to be added to the widget size
     * @return the minimum widget size if the pinfo.minResizeWidth and pinfo.minResizeHeight
     * were set
     */
    public int[] getMinimumSpan(AppWidgetProviderInfo pinfo, Rect padding) {
        int cellSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);
        // When minResizeWidth is 0, the span comes from the padding alone: 1 if any padding is
        // set, 0 if none is.
        int spanX = (int) Math.ceil((double) (pinfo.minResizeWidth + padding.left + padding.right)
                / cellSize);
        int spanY = (int) Math.ceil((double) (pinfo.minResizeHeight + padding.top + padding.bottom)
                / cellSize);
        return new int[]{spanX, spanY};
    }

    /**
     * Create the minimum cell size for the widget.
     *
     * @param context the smart phone context
     * @param pinfo the widget info
     * @return the minimum widget size if the pinfo.minResizeWidth and pinfo.minResizeHeight
     * were set
     */
    public int[] getMinimumSpan(Context context, AppWidgetProviderInfo pinfo) {
        Rect padding = getWidgetDefaultPaddingFromResources(context);
        return getMinimumSpan(pinfo, padding);
    }

    /**
     * Provides the widget size to be used with the predefined padding. The
     * result is the resized span if needed {@link
     * #resizeWidgetSpanIfNeeded(int[], AppWidgetProviderInfo, Rect)}
     *
     * @param pinfo the widget info
     * @param padding the padding to be added to the widget size
     * @return the widget size if the pinfo.minWidth and pinfo.minHeight were set , must return
     * null if span could not be fit.
     */
    public final int[] getResizedWidgetSpanXY(AppWidgetProviderInfo pinfo, Rect padding) {
        // The default span is computed first and then clamped to the grid columns and rows. The
        // result is null when the widget cannot fit.
        int[] spanXY = getDefaultWidgetSpanXY(pinfo, padding);
        try {
            resizeWidgetSpanIfNeeded(spanXY, pinfo, padding);
        } catch (UnsupportedOperationException e) {
            spanXY = null;
        }
        return spanXY;
    }

    /**
     * Provides the widget size to be used with the launcher default padding. The result is the
     * resized span if needed {@link #resizeWidgetSpanIfNeeded(int[], AppWidgetProviderInfo, Rect)}
     *
     * @param context the smart phone context
     * @param pinfo the widget info
     * @return the widget size if the pinfo.minWidth and pinfo.minHeight were set, must return
     * null if span could not be fit.
     */
    public final int[] getResizedWidgetSpanXY(Context context, AppWidgetProviderInfo pinfo) {
        Rect padding = getWidgetDefaultPaddingFromResources(context);
        return getResizedWidgetSpanXY(pinfo, padding);
    }
}
