/*
 * Shows a border with four drag handles over a page item and lets the user resize it in whole grid
 * cells. Dragging a handle moves one frame edge in pixels through moveFrame, clamped to the grid
 * and to the minimum span from the item's resize info. Each time the rounded cell edges change,
 * changeFrameSize updates mCellBounds and tells the listener. Handle touches set flags that the
 * frame's own onTouchEvent reads next, to fade the other handles, snap the frame with
 * animateFrame, or exit when no handle marked the touch. attachTo must succeed before any drag,
 * since moveFrame reads mResizeInfo.
 */
package com.velnenor.home.desktop;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

public class ResizableFrame extends Component implements Scene.Touchable {

    /**
     * Frame edges in pixels from the grid origin, set by attachTo from the item's grid location
     * and shifted by moveFrame during drags; dividing by the cell size and rounding gives cell
     * edges.
     */
    private float mFrameLeft;

    private float mFrameTop;

    private float mFrameRight;

    private float mFrameBottom;

    /**
     * Replaced by updateConfiguration, which detaches first so no frame keeps using the old cell
     * sizes.
     */
    private Grid mGrid;

    /**
     * Set by a handle on ACTION_UP; the next onTouchEvent clears it, fades the other handles and
     * reports a press.
     */
    private boolean mWasPressed;

    /**
     * Set by a handle on ACTION_DOWN; the next onTouchEvent clears it, snaps the frame to cells,
     * empties mActiveHandles and reports a release.
     */
    private boolean mWasReleased;

    /**
     * Set by every handle touch; onTouchEvent clears it and exits the frame when it was not set.
     */
    private boolean mHandleTouched;

    /**
     * Current cell rectangle of the frame, rewritten by changeFrameSize; getCellBounds hands out a
     * copy.
     */
    private final GridRect mCellBounds;

    /**
     * mCellBounds grown by one column and one row; animateFrame uses it to limit where edges snap.
     */
    private final GridRect mAllowedCellBounds;

    /**
     * Copied from the page item in attachTo and read by the size-change layout of the border and
     * handles.
     */
    private final Rect mDefaultPadding = new Rect();

    /**
     * Added to the 3D container in attachTo; forwards the events it receives to this frame.
     */
    private final TouchDelegate mTouchDelegate;

    /**
     * Handles that received ACTION_UP since the last release; they keep full alpha while the
     * others fade.
     */
    private final ArrayList<ResizeHandle> mActiveHandles;

    private ResizableFrameListener mListener;

    private PageItemView mPageItemView;

    private final NinePatchImage mBorder;

    private final Group mHandles;

    private final ResizeHandle mHandleLeft;

    private final ResizeHandle mHandleTop;

    private final ResizeHandle mHandleRight;

    private final ResizeHandle mHandleBottom;

    /**
     * One draggable edge; mEdge 0, 1, 2 and 3 select left, top, right and bottom in moveFrame.
     */
    private class ResizeHandle extends DraggableArea {

        private final int mEdge;

        public ResizeHandle(Scene scene, int edge) {
            super(scene);
            mEdge = edge;
        }

        @Override
        public void onDragged(float deltaX, float deltaY, float totalDeltaX, float totalDeltaY) {
            ResizableFrame frame = ResizableFrame.this;
            // Reciprocals let each edge become a cell index by multiplying; with cell width 100, a
            // left edge at 149 rounds to column 1 and one at 151 to column 2.
            float colWidthInv = 1.0f / mGrid.getCellWidth();
            float rowHeightInv = 1.0f / mGrid.getCellHeight();

            // Cell edges before the move, compared afterwards so the listener hears only about
            // whole-cell changes, not every pixel of the drag.
            int prevColOffset = Math.round(mFrameLeft * colWidthInv);
            int prevRowOffset = Math.round(mFrameTop * rowHeightInv);
            int prevColEndOffset = Math.round(mFrameRight * colWidthInv);
            int prevRowEndOffset = Math.round(mFrameBottom * rowHeightInv);

            if ((mEdge == 0) || (mEdge == 2)) {
                // Drag right or left side
                moveFrame(mEdge, deltaX);
            } else {
                // Drag top or bottom side
                moveFrame(mEdge, deltaY);
            }

            int newColOffset = Math.round(mFrameLeft * colWidthInv);
            int newRowOffset = Math.round(mFrameTop * rowHeightInv);
            int newColEndOffset = Math.round(mFrameRight * colWidthInv);
            int newRowEndOffset = Math.round(mFrameBottom * rowHeightInv);

            if (newColOffset != prevColOffset || newRowOffset != prevRowOffset
                    || newColEndOffset != prevColEndOffset || newRowEndOffset != prevRowEndOffset) {
                // End offsets are exclusive, so one is subtracted to give the last covered column
                // and row; columns 1 up to 4 exclusive become right 3, which changeFrameSize turns
                // back into colSpan 3.
                frame.changeFrameSize(newColOffset, newRowOffset, newColEndOffset - 1,
                        newRowEndOffset - 1);
            }
        }

        @Override
        public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent event) {
            // The base class updates its drag positions first; the flags below are read later by
            // the frame's onTouchEvent.
            super.onTouch(action, inside, x, y, event);
            if (action == MotionEvent.ACTION_UP) {
                mActiveHandles.add(this);
                mWasPressed = true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                mWasReleased = true;
            }
            mHandleTouched = true;
            return false;
        }
    }

    /**
     * Turns touch events into onDragged calls carrying the step since the previous event and the
     * total since the stored start point.
     */
    private static abstract class DraggableArea extends TouchArea {

        private float mDownX;

        private float mDownY;

        private float mPrevX;

        private float mPrevY;

        public DraggableArea(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent event) {
            // Move and cancel both report a drag, using the raw event coordinates instead of the x
            // and y passed in.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
                x = event.getX();
                y = event.getY();
                onDragged(x - mPrevX, y - mPrevY, x - mDownX, y - mDownY);

                mPrevX = x;
                mPrevY = y;
            } else if (action == MotionEvent.ACTION_UP) {
                x = event.getX();
                y = event.getY();

                // Resets both the start and the previous point, so later drag totals and steps are
                // measured from here.
                mDownX = x;
                mDownY = y;
                mPrevX = x;
                mPrevY = y;
            }
            // Redraws the scene after every touch event, including ones that change nothing.
            getScene().invalidate();
            return true;
        }

        @Override
        public boolean onHover(int action, boolean inside, float x, float y, MotionEvent event) {
            return false;
        }

        public abstract void onDragged(float deltaX, float deltaY, float totalDeltaX, float totalDeltaY);
    }

    /**
     * Forwards each touch and hover event it receives to the enclosing frame through the scene.
     */
    public class TouchDelegate extends Component implements Scene.Touchable {

        public TouchDelegate(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return getScene().dispatchTouchEventTo(ResizableFrame.this, event);
        }

        @Override
        public boolean onHoverEvent(MotionEvent event) {
            return getScene().dispatchHoverEventTo(ResizableFrame.this, event);
        }
    }

    public ResizableFrame(Scene scene, Grid grid) {
        super(scene);
        mGrid = grid;
        mCellBounds = new GridRect();
        mAllowedCellBounds = new GridRect();

        // Pivot at the top-left corner for the frame itself; the handles below get pivots offset
        // across their edge, 0.67 for left and top and 0.33 for right and bottom.
        setPivotPoint(0f, 0f);

        mBorder = new NinePatchImage(scene, R.drawable.widget_resize_frame_holo);
        addChild(mBorder);

        mActiveHandles = new ArrayList<ResizableFrame.ResizeHandle>();

        mHandles = new Group(scene);
        addChild(mHandles);

        mHandleLeft = new ResizeHandle(scene, 0);
        mHandleLeft.setPivotPoint(0.66999996f, 0.5f);
        mHandles.addChild(mHandleLeft);

        mHandleTop = new ResizeHandle(scene, 1);
        mHandleTop.setPivotPoint(0.5f, 0.66999996f);
        mHandles.addChild(mHandleTop);

        mHandleRight = new ResizeHandle(scene, 2);
        mHandleRight.setPivotPoint(0.33f, 0.5f);
        mHandles.addChild(mHandleRight);

        mHandleBottom = new ResizeHandle(scene, 3);
        mHandleBottom.setPivotPoint(0.5f, 0.33f);
        mHandles.addChild(mHandleBottom);

        // One bitmap is decoded once and shared by four Image components, each named HandleImage
        // so attachTo and animateUnusedHandles can find it.
        Image image = new Image(scene, R.drawable.widget_resize_handle);
        image.setName("HandleImage");
        mHandleLeft.addChild(image);
        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleTop.addChild(image);
        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleRight.addChild(image);
        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleBottom.addChild(image);

        // Lays out the border and all four handles each time the frame size changes.
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                NinePatchImage base = mBorder;
                float handleScale = 0.15f;
                // Handle thickness is 15% of the scene's average size; an average size of 400
                // gives 60-pixel handles.
                float handleScaleWidth = getScene().getAverageSize() * handleScale;
                float halfWidth = (mDefaultPadding.left - mDefaultPadding.right) * 0.5f;
                float halfHeight = (mDefaultPadding.top - mDefaultPadding.bottom) * 0.5f;
                // Border content size is the frame size minus both paddings on each axis; abs
                // keeps it non-negative when the padding is larger than the frame.
                float imageWidth = Math.abs(width - mDefaultPadding.left - mDefaultPadding.right);
                float imageHeight = Math.abs(height - mDefaultPadding.top - mDefaultPadding.bottom);
                base.setPosition(halfWidth, halfHeight);
                base.setContentSize(imageWidth, imageHeight);

                // Offset handles to fit with padding
                float correctWidth = base.getWidth(2);
                float correctHeight = base.getHeight(2);

                float center_x = base.getPointX(0.5f, 2);
                float center_y = base.getPointY(0.5f, 2);

                mHandleLeft.setPosition(base.getPointX(0.0f, 2) + halfWidth,
                        center_y + halfHeight);
                mHandleLeft.setSize(handleScaleWidth, correctHeight + handleScaleWidth);

                mHandleTop.setPosition(center_x + halfWidth,
                        base.getPointY(0.0f, 2) + halfHeight);
                mHandleTop.setSize(correctWidth + handleScaleWidth, handleScaleWidth);

                mHandleRight.setPosition(base.getPointX(1f, 2) + halfWidth,
                        center_y + halfHeight);
                mHandleRight.setSize(handleScaleWidth, correctHeight + handleScaleWidth);

                mHandleBottom.setPosition(center_x + halfWidth,
                        base.getPointY(1f, 2) + halfHeight);
                mHandleBottom.setSize(correctWidth + handleScaleWidth, handleScaleWidth);
            }
        });

        // Created here but added to the scene only in attachTo; the frame starts hidden.
        mTouchDelegate = new TouchDelegate(scene);
        setVisible(false);
    }

    /**
     * Returns false and leaves any current attachment untouched when the item cannot be resized;
     * otherwise detaches the earlier item before taking this one.
     */
    public boolean attachTo(PageItemView pageItemView, PageView parent) {
        final PageItemView.ResizeInfo resizeInfo = pageItemView.getResizeInfo();

        if (!isResizeInfoValid(resizeInfo, pageItemView)) {
            return false;
        }

        detach();

        mResizeInfo = resizeInfo;

        parent.addChild(this);
        Component container = getScene().findById(R.id.container3d);
        container.addChild(mTouchDelegate);
        mPageItemView = pageItemView;
        // Copied before setSize below, because the size-change layout reads this padding.
        mDefaultPadding.set(pageItemView.getDefaultPadding());
        for (int i = 0; i < mHandles.getNbrChildren(); i++) {
            // Restores handle alpha, which animateUnusedHandles may have faded to zero on an
            // earlier attachment.
            mHandles.getChild(i).findByName("HandleImage").setAlpha(1.0f);
        }
        setVisible(true);

        GridRect location = mPageItemView.getItem().getLocation().grid;
        // With col 2, colSpan 3 and cell width 100, the left edge is 200 and the right edge 500, a
        // width of 300.
        mFrameLeft = location.col * mGrid.getCellWidth();
        mFrameTop = location.row * mGrid.getCellHeight();
        mFrameRight = (location.col + location.colSpan) * mGrid.getCellWidth();
        mFrameBottom = (location.row + location.rowSpan) * mGrid.getCellHeight();
        setSize(mFrameRight - mFrameLeft, mFrameBottom - mFrameTop);
        setPosition(pageItemView.getX(), pageItemView.getY());

        // Mode bit 1 allows horizontal resizing, bit 2 vertical resizing
        mHandleLeft.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleRight.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleTop.setVisible((mResizeInfo.mode & 2) != 0);
        mHandleBottom.setVisible((mResizeInfo.mode & 2) != 0);

        // Allowed bounds are derived from the starting location, not from later drags.
        mCellBounds.set(location);
        updateAllowedCellBounds();

        return true;
    }

    /**
     * Works when nothing is attached too; both components are still removed from the scene.
     */
    public void detach() {
        if (mPageItemView != null) {
            setVisible(false);
            mPageItemView = null;
        }
        removeFromScene();
        mTouchDelegate.removeFromScene();
    }

    private PageItemView.ResizeInfo mResizeInfo;

    /**
     * Lowers the minimum spans in place to the current span, so minSpanX 3 on an item with colSpan
     * 2 becomes 2. An axis is resizable only when its mode bit is set and its minimum span is
     * below the grid's count on that axis.
     */
    private boolean isResizeInfoValid(PageItemView.ResizeInfo resizeInfo, PageItemView pageItemView) {
        if (resizeInfo != null) {
            GridRect location = pageItemView.getItem().getLocation().grid;
            resizeInfo.minSpanX = Math.min(resizeInfo.minSpanX, location.colSpan);
            resizeInfo.minSpanY = Math.min(resizeInfo.minSpanY, location.rowSpan);

            boolean horizontal = (resizeInfo.mode & 1) != 0;
            boolean vertical = (resizeInfo.mode & 2) != 0;

            horizontal &= resizeInfo.minSpanX < mGrid.getNumCols();
            vertical &= resizeInfo.minSpanY < mGrid.getNumRows();
            return horizontal || vertical;
        }
        return false;
    }

    public void updateConfiguration(Grid grid) {
        detach();
        mGrid = grid;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Ignored
        return false;
    }

    /**
     * Acts on flags left by handle touches: a press fades the other handles and a release fades
     * them back, snaps the frame to cells and clears the active set. When no handle marked the
     * event, the frame exits and returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mWasPressed) {
            mWasPressed = false;
            animateUnusedHandles(false);
            if (mListener != null) {
                mListener.onResizableFramePressed(this, mPageItemView);
            }
        } else if (mWasReleased) {
            mWasReleased = false;
            animateUnusedHandles(true);
            animateFrame();
            mActiveHandles.clear();
            if (mListener != null) {
                mListener.onResizableFrameReleased(this, mPageItemView);
            }
        }
        if (mHandleTouched) {
            mHandleTouched = false;
        } else {
            exit();
            return false;
        }
        return true;
    }

    /**
     * Kept before detach, which clears mPageItemView, so the listener still receives the item.
     */
    protected void exit() {
        // Kept before detach, which clears it.
        PageItemView pageItemView = mPageItemView;
        detach();
        if (mListener != null) {
            mListener.onResizableFrameExited(this, pageItemView);
        }
    }

    /**
     * Moves one edge by delta pixels, clamping so the frame keeps its minimum span and stays
     * inside the grid; the minimum check wins and skips the grid check. For the left edge with
     * width 300, minimum 100 and delta 250, 300 - 250 < 100, so delta becomes 200 and the width
     * ends at 100.
     */
    private void moveFrame(int edge, float delta) {
        float currentWidth = getWidth();
        float currentHeight = getHeight();
        float cellWidth = mGrid.getCellWidth();
        float cellHeight = mGrid.getCellHeight();
        float maxWidth = mGrid.getNumCols() * cellWidth;
        float maxHeight = mGrid.getNumRows() * cellHeight;
        float minWidth = mResizeInfo.minSpanX * cellWidth;
        float minHeight = mResizeInfo.minSpanY * cellHeight;

        switch (edge) {
            case 0:
                if (currentWidth - delta < minWidth) {
                    delta = currentWidth - minWidth;
                } else if (mFrameLeft + delta < 0) {
                    delta = -mFrameLeft;
                }
                move(delta * 0.5f, 0.0f);
                setSize(currentWidth - delta, currentHeight);
                mFrameLeft += delta;
                break;
            case 1:
                if (currentHeight - delta < minHeight) {
                    delta = currentHeight - minHeight;
                } else if (mFrameTop + delta < 0) {
                    delta = -mFrameTop;
                }
                move(0.0f, delta * 0.5f);
                setSize(currentWidth, currentHeight - delta);
                mFrameTop += delta;
                break;
            case 2:
                // On the right and bottom edges a negative delta shrinks the frame, so the minimum
                // clamp is negated.
                if (currentWidth + delta < minWidth) {
                    delta = -(currentWidth - minWidth);
                } else if (mFrameRight + delta > maxWidth) {
                    delta = maxWidth - mFrameRight;
                }
                move(delta * 0.5f, 0.0f);
                setSize(currentWidth + delta, currentHeight);
                mFrameRight += delta;
                break;
            case 3:
                if (currentHeight + delta < minHeight) {
                    delta = -(currentHeight - minHeight);
                } else if (mFrameBottom + delta > maxHeight) {
                    delta = maxHeight - mFrameBottom;
                }
                move(0.0f, delta * 0.5f);
                setSize(currentWidth, currentHeight + delta);
                mFrameBottom += delta;
                break;
            default:
                throw new IllegalArgumentException("Unknown edge " + edge);
        }
    }

    /**
     * Over 200 ms, moves each edge toward its nearest cell line, with left and top no lower than
     * the first allowed cell and right and bottom no higher than the last allowed cell index.
     */
    private void animateFrame() {
        Animation animation = new Animation(200) {

            private float mDiffRight;

            private float mDiffLeft;

            private float mDiffTop;

            private float mDiffBottom;

            @Override
            public void onStart() {
                float colWidth = mGrid.getCellWidth();
                float rowHeight = mGrid.getCellHeight();

                int minCol = mAllowedCellBounds.col;
                int minRow = mAllowedCellBounds.row;
                int maxCol = mAllowedCellBounds.col + mAllowedCellBounds.colSpan - 1;
                int maxRow = mAllowedCellBounds.row + mAllowedCellBounds.rowSpan - 1;

                // With cell width 100, mFrameLeft 230 rounds to column 2, giving mDiffLeft of -30.
                int left = Math.round(mFrameLeft / colWidth);
                if (left < minCol) {
                    left = minCol;
                }

                mDiffLeft = (left * colWidth) - mFrameLeft;

                int top = Math.round(mFrameTop / rowHeight);
                if (top < minRow) {
                    top = minRow;
                }
                mDiffTop = (top * rowHeight) - mFrameTop;

                int right = Math.round(mFrameRight / colWidth);
                if (right > maxCol) {
                    right = maxCol;
                }
                mDiffRight = (right * colWidth) - mFrameRight;

                int bottom = Math.round(mFrameBottom / rowHeight);
                if (bottom > maxRow) {
                    bottom = maxRow;
                }
                mDiffBottom = (bottom * rowHeight) - mFrameBottom;
            }

            // Each update passes the difference scaled by interpolated progress to moveFrame,
            // which still applies its minimum-span and grid clamps.
            @Override
            public void onUpdate(float progress, float interpolatedProgress) {
                if (mDiffLeft != 0) {
                    moveFrame(0, mDiffLeft * interpolatedProgress);
                }

                if (mDiffTop != 0) {
                    moveFrame(1, mDiffTop * interpolatedProgress);
                }

                if (mDiffRight != 0) {
                    moveFrame(2, mDiffRight * interpolatedProgress);
                }
                if (mDiffBottom != 0) {
                    moveFrame(3, mDiffBottom * interpolatedProgress);
                }
            }
        };
        animation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
        getScene().addTask(animation);
    }

    /**
     * With col 1 and colSpan 2, the allowed span becomes 3, reaching one column past the right
     * edge; rows grow the same way.
     */
    public void updateAllowedCellBounds() {
        mAllowedCellBounds.set(mCellBounds);
        mAllowedCellBounds.colSpan = mAllowedCellBounds.colSpan + 1;
        mAllowedCellBounds.rowSpan = mAllowedCellBounds.rowSpan + 1;
    }

    /**
     * Takes inclusive last column and row, so left 1 and right 3 give colSpan 3; the listener
     * receives the same mCellBounds instance, not a copy.
     */
    protected void changeFrameSize(int left, int top, int right, int bottom) {
        mCellBounds.col = left;
        mCellBounds.row = top;
        mCellBounds.colSpan = (right - left) + 1;
        mCellBounds.rowSpan = (bottom - top) + 1;
        if (mListener != null) {
            mListener.onResizableFrameCellBoundsChanged(this, mPageItemView, mCellBounds);
        }
    }

    /**
     * Does nothing while no handle is active; otherwise fades each other handle image over 200 ms,
     * from 0 to 1 when show is true and from 1 to 0 otherwise.
     */
    private void animateUnusedHandles(boolean show) {
        if (!mActiveHandles.isEmpty()) {
            int nbrHandles = mHandles.getNbrChildren();
            for (int i = 0; i < nbrHandles; i++) {
                Component handle = mHandles.getChild(i);
                if (!mActiveHandles.contains(handle)) {
                    Component image = handle.findByName("HandleImage");
                    ComponentAnimation animation;
                    if (show) {
                        animation = new ComponentAnimation(image, 200).setAlpha(0.0f, 1.0f);
                    } else {
                        animation = new ComponentAnimation(image, 200).setAlpha(1.0f, 0.0f);
                    }
                    getScene().addTask(animation);
                }
            }
        }
    }

    public void setListener(ResizableFrameListener listener) {
        mListener = listener;
    }

    /**
     * Returns a copy, so callers cannot change the frame's own bounds.
     */
    public GridRect getCellBounds() {
        return new GridRect(mCellBounds);
    }
}
