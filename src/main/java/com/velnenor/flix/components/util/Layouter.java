package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * The Layouter is a helper class for performing common component layout tasks.
 * <p>
 * For two-point layout, where both pivot point and anchor point is specified,
 * the following can be noted:
 * <ul>
 * <li>If either pivot point or anchor point on an axis equals
 * {@link Float#MIN_VALUE}, then the position of the component on that axis is
 * left unchanged. This way a component can be placed along one axis only.</li>
 * </ul>
 *
 * @see Component
 */
public class Layouter {

    /**
     * Sizes a component to a target component and centers it on the target.
     *
     * @param component
     *            The component to layout.
     * @param target
     *            The target component.
     */
    public static void envelop(Component component, Component target) {
        // The size is applied before placing, so centering uses the new size.
        component.setSizeTo(target, false);
        place(component, 0.5f, 0.5f, target, 0.5f, 0.5f);
        // Moving the component also moved the target if it is a descendant,
        // so compensate the children.
        if (target.isDescendantOf(component)) {
            float x = component.getWorldX();
            float y = component.getWorldY();
            component.moveChildren(x - target.getWorldX(), y - target.getWorldY());
        }
    }

    /**
     * Envelops direct children of the given component.
     *
     * @param component
     *            The component to envelop children of.
     * @see #envelop(Component, Component)
     * @see #envelopDescendants(Component)
     */
    public static void envelopChildren(Component component, boolean recursive) {
        // The component is sized to its children first, and then the children are centered. The
        // same flag drives both the sizing and the bounds measurement.
        component.setSizeToChildren(recursive);
        placeChildren(0.5f, 0.5f, component, 0.5f, 0.5f, 1, recursive);
    }

    /**
     * Envelops all descendants of the given component.
     *
     * @param component
     *            The component to envelop children of.
     * @see #envelop(Component, Component)
     * @see #envelopChildren(Component, boolean)
     */
    public static void envelopDescendants(Component component) {
        // Passes true, so the bounds are measured recursively.
        envelopChildren(component, true);
    }

    /**
     * Layouts the pivot of a component to an arbitrary point on another
     * component.
     *
     * @param component
     *            The component to layout.
     * @param pivotX
     *            The x position in the component to layout.
     * @param pivotY
     *            The y position in the component to layout.
     * @param pivotMode
     *            The position mode for the components pivot point.
     * @param target
     *            The target component to use as a reference.
     * @param anchorX
     *            The x position in the target component to position on.
     * @param anchorY
     *            The y position in the target component to position on.
     * @param anchorMode
     *            The position mode for the target component anchor point.
     * @see Component#getWorldX()
     * @see Component#getWorldY()
     */
    public static void place(Component component, float pivotX, float pivotY, int pivotMode,
            Component target, float anchorX, float anchorY, int anchorMode) {
        // The null checks come first, because warnPlaceBeforeAddingToParent dereferences the
        // component.
        if (component == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        if (target == null) {
            throw new IllegalArgumentException("Component to place against must not be null.");
        }
        // This only warns. Placing still goes ahead without a parent.
        warnPlaceBeforeAddingToParent(component);
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. It is used as
        // a marker for "leave this axis alone", so a real coordinate equal to it is also ignored.
        float worldX = Float.MIN_VALUE;
        float worldY = Float.MIN_VALUE;
        // An axis is resolved only if both its pivot and its anchor are real values. Otherwise the
        // marker is passed on, and placeAt keeps that axis.
        if (anchorX != Float.MIN_VALUE && pivotX != Float.MIN_VALUE) {
            // The anchor's world x is the target's world x plus the anchor point offset within the
            // target, worked out in anchorMode.
            worldX = target.getWorldX() + target.getPointX(anchorX, anchorMode);
        }
        if (anchorY != Float.MIN_VALUE && pivotY != Float.MIN_VALUE) {
            worldY = target.getWorldY() + target.getPointY(anchorY, anchorMode);
        }
        // Layout pivot to the required x and y coordinate
        placeAt(component, pivotX, pivotY, pivotMode, worldX, worldY);
    }

    /**
     * Layouts the pivot of a component to an arbitrary point on another
     * component.
     *
     * @param component
     *            The component to layout.
     * @param pivotX
     *            The x position in the component to layout.
     * @param pivotY
     *            The y position in the component to layout.
     * @param target
     *            The target component to use as a reference.
     * @param anchorX
     *            The x position in the target component to position on.
     * @param anchorY
     *            The y position in the target component to position on.
     * @see Component#getWorldX()
     * @see Component#getWorldY()
     */
    public static void place(Component component, float pivotX, float pivotY, Component target,
            float anchorX, float anchorY) {
        // Mode 0 is used for both the pivot and the anchor.
        place(component, pivotX, pivotY, 0, target, anchorX, anchorY, 0);
    }

    /**
     * Layouts the pivot of a component to an arbitrary point on another
     * component.
     *
     * @param component
     *            The component to layout.
     * @param pivotX
     *            The x position in the component to layout.
     * @param pivotY
     *            The y position in the component to layout.
     * @param target
     *            The target component to use as a reference.
     * @param anchorX
     *            The x position in the target component to position on.
     * @param anchorY
     *            The y position in the target component to position on.
     * @param anchorMode
     *            The position mode for the target component anchor point.
     * @see Component#getWorldX()
     * @see Component#getWorldY()
     */
    public static void place(Component component, float pivotX, float pivotY, Component target,
            float anchorX, float anchorY, int anchorMode) {
        place(component, pivotX, pivotY, 0, target, anchorX, anchorY, anchorMode);
    }

    /**
     * Layouts a component to an arbitrary point on another component.
     *
     * @param component
     *            The component to layout.
     * @param target
     *            The target component to use as a reference.
     * @param anchorX
     *            The x position in the target component to position on.
     * @param anchorY
     *            The y position in the target component to position on.
     * @see Component#getWorldX()
     * @see Component#getWorldY()
     */
    public static void place(Component component, Component target, float anchorX, float anchorY) {
        // The component's own pivot point is used as the point to place.
        place(component, component.getPivotPointX(), component.getPivotPointY(), target, anchorX,
                anchorY);
    }

    /**
     * Layouts the pivot of a component to a specified position. If any of
     * the coordinate points are set {@link Float#MIN_VALUE}, then the
     * corresponding axis of that coordinate point is left unchanged.
     *
     * @param component
     *            The component to layout.
     * @param pivotX
     *            The x position in the component to layout.
     * @param pivotY
     *            The y position in the component to layout.
     * @param pivotMode
     *            The position mode for the components pivot point.
     * @param worldX
     *            The new x world position for the pivot.
     * @param worldY
     *            The new y world position for the pivot.
     * @see Component#getWorldX()
     * @see Component#getWorldY()
     */
    public static void placeAt(Component component, float pivotX, float pivotY, int pivotMode,
            float worldX, float worldY) {
        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }
        // Without a target on this axis, the local x is kept as it is.
        float x = component.getX();
        if (worldX != Float.MIN_VALUE && pivotX != Float.MIN_VALUE) {
            // The gap between world and local x is the parent's world offset. For example, with a
            // parent at 50, worldX at 200 and a pivot offset of 10, x becomes 200 - 50 - 10 = 140.
            float offsetX1 = component.getWorldX() - component.getX();
            float offsetX2 = component.getPointX(pivotX, pivotMode);
            x = worldX - offsetX1 - offsetX2;
        }
        // The same rule as for x: y is kept unless both the target and the pivot are real values.
        float y = component.getY();
        if (worldY != Float.MIN_VALUE && pivotY != Float.MIN_VALUE) {
            float offsetY1 = component.getWorldY() - component.getY();
            float offsetY2 = component.getPointY(pivotY, pivotMode);
            y = worldY - offsetY1 - offsetY2;
        }
        component.setPosition(x, y);
    }

    /**
     * Places a component on the y axis at an interpolated position between
     * two anchor points.
     *
     * @param t
     *            The interpolated position between the anchors, 0 means
     *            first, and 1 means second.
     * @param component
     *            The component to position.
     * @param pivotY
     *            The pivot in the component to position.
     * @param pivotMode
     *            The position mode for the component pivot point.
     * @param first
     *            The first anchor component.
     * @param anchorY1
     *            The y anchor in the first anchor component.
     * @param anchorMode1
     *            The position mode for the first anchor point.
     * @param second
     *            The second anchor component.
     * @param anchorY2
     *            The y anchor in the second anchor component.
     * @param anchorMode2
     *            The position mode for the second anchor point.
     */
    public static void placeBetweenY(float t, Component component, float pivotY, int pivotMode,
            Component first, float anchorY1, int anchorMode1, Component second,
            float anchorY2, int anchorMode2) {

        // There is no null check here. A null component throws NullPointerException in the warning
        // check, and null anchors throw it when their positions are read.
        warnPlaceBeforeAddingToParent(component);

        float wy1 = first.getWorldY() + first.getPointY(anchorY1, anchorMode1);
        float wy2 = second.getWorldY() + second.getPointY(anchorY2, anchorMode2);
        // x is always left unchanged. t is not clamped: with wy1 100, wy2 300 and t 0.25 the y
        // target is 150, and values outside 0..1 extrapolate.
        placeAt(component, Float.MIN_VALUE, pivotY, pivotMode, Float.MIN_VALUE, wy1
                + (wy2 - wy1) * t);
    }

    /**
     * Places a component on the y axis at an interpolated position between
     * two anchor points.
     *
     * @param t
     *            The interpolated position between the anchors, 0 means
     *            first, and 1 means second.
     * @param component
     *            The component to position.
     * @param pivotY
     *            The pivot in the component to position.
     * @param first
     *            The first anchor component.
     * @param anchorY1
     *            The y anchor in the first anchor component.
     * @param second
     *            The second anchor component.
     * @param anchorY2
     *            The y anchor in the second anchor component.
     */
    public static void placeBetweenY(float t, Component component, float pivotY, Component first,
            float anchorY1, Component second, float anchorY2) {
        placeBetweenY(t, component, pivotY, 0, first, anchorY1, 0, second, anchorY2, 0);
    }

    /**
     * Moves the children of a component so that the bounds of the children
     * are placed at an anchor point in the component.
     *
     * @param fx
     *            The x position in the children bounds to place.
     * @param fy
     *            The y position in the children bounds to place.
     * @param component
     *            The parent component to layout.
     * @param anchorX
     *            The anchor x position in the parent component.
     * @param anchorY
     *            The anchor y position in the parent component.
     * @param anchorMode
     *            The position mode for the parent component anchor point.
     * @param recursive
     *            Passed on when measuring the bounds.
     * @see #placeDescendants(float, float, Component, float, float)
     */
    private static void placeChildren(float fx, float fy, Component component, float anchorX,
            float anchorY, int anchorMode, boolean recursive) {
        // Without children, nothing is measured or moved.
        if (component.hasChildren()) {
            RectF bounds = component.measureBounds(false, true, recursive);
            // A zero offset leaves this axis unmoved when fx or anchorX is the Float.MIN_VALUE
            // marker.
            float x = 0f;
            if (fx != Float.MIN_VALUE && anchorX != Float.MIN_VALUE) {
                // This moves the point at fx in the bounds onto the anchor. For example, with left
                // 20, width 100, fx 0.5 and an anchor point of 60, x = -20 - 50 + 60 = -10, so the
                // center goes from 70 to 60.
                x = (-bounds.left + (-fx * bounds.width())) + component.getPointX(anchorX, anchorMode);
            }
            float y = 0f;
            if (fy != Float.MIN_VALUE && anchorY != Float.MIN_VALUE) {
                // This is the same calculation as for x, using top, height, fy and anchorY.
                y = (-bounds.top + (-fy * bounds.height())) + component.getPointY(anchorY, anchorMode);
            }
            component.moveChildren(x, y);
        }
    }

    /**
     * Moves the descendants of a component so that their bounds are placed at
     * an anchor point in the component.
     *
     * @param fx
     *            The x position in the descendants bounds to place.
     * @param fy
     *            The y position in the descendants bounds to place.
     * @param component
     *            The parent component to position.
     * @param anchorX
     *            The anchor x position in the parent component.
     * @param anchorY
     *            The anchor y position in the parent component.
     */
    public static void placeDescendants(float fx, float fy, Component component, float anchorX,
            float anchorY) {
        // Anchor mode 0 is used.
        placeDescendants(fx, fy, component, anchorX, anchorY, 0);
    }

    /**
     * Moves the descendants of a component so that their bounds are placed at
     * an anchor point in the component.
     *
     * @param fx
     *            The x position in the descendants bounds to place.
     * @param fy
     *            The y position in the descendants bounds to place.
     * @param component
     *            The parent component to position.
     * @param anchorX
     *            The anchor x position in the parent component.
     * @param anchorY
     *            The anchor y position in the parent component.
     * @param anchorMode
     *            The position mode for the parent component anchor point.
     */
    public static void placeDescendants(float fx, float fy, Component component, float anchorX,
            float anchorY, int anchorMode) {
        // The bounds are always measured recursively.
        placeChildren(fx, fy, component, anchorX, anchorY, anchorMode, true);
    }

    /**
     * Moves the component so that its point at 0 lies on a rounded world
     * position.
     *
     * @param component
     *            The component to snap to pixel alignment.
     */
    public static void snapToPixel(Component component) {
        // The position is rounded to the nearest whole world coordinate. For example, a world x of
        // 10.6 moves by 0.4 to 11.
        float x = component.getWorldX() + component.getPointX(0f);
        float y = component.getWorldY() + component.getPointY(0f);
        component.move(Math.round(x) - x, Math.round(y) - y);
    }

    /**
     * Moves the component so that its point at 0 lies on the world position
     * given by flooring its current position plus the specified offset.
     *
     * @param component
     *            The component to position.
     * @param x
     *            The x translation offset.
     * @param y
     *            The y translation offset.
     */
    public static void snapToPixel(Component component, float x, float y) {
        float wx = component.getWorldX() + component.getPointX(0f);
        float wy = component.getWorldY() + component.getPointY(0f);
        // The position is floored after adding the offset. For example, wx 10.6 with x 0.5 gives
        // floor(11.1) = 11, so the component moves by 0.4. An offset of 0 always snaps down.
        component.move((float) Math.floor(wx + x) - wx, (float) Math.floor(wy + y) - wy);
    }

    /**
     * Issues a usage warning when a place method is called on a component
     * that has no parent.
     *
     * @param component
     *            The component to check.
     */
    private static void warnPlaceBeforeAddingToParent(Component component) {
        // The warning is only reported. The caller continues either way.
        if (component.getParent() == null) {
            FlixUsageWarnings.LayouterWarnings.placeBeforeAddingToParent(component);
        }
    }
}
