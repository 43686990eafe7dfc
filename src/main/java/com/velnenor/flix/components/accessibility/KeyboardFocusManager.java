package com.velnenor.flix.components.accessibility;

import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class that keeps track of keyboard focused components. Focus events are sent
 * to the components first; if a Focusable component does not handle the event
 * it propagates to the default FocusHandler. This means that all default focus
 * logic can easily be overridden by setting a different handler. Registered
 * focus listeners are notified afterwards.
 *
 * The component in a direction is taken from the explicitly set relations of a
 * component if there are any. Otherwise the focusable component that is
 * closest in that direction, within the allowed angle, is chosen. If the
 * distances are too similar the alignment values break the tie.
 */
public class KeyboardFocusManager {
    /**
     * The component lost the focus. Remove any highlights connected to the
     * focus on the old object
     */
    public static final int EVENT_LOST = 0x00000001;
    /**
     * The component has the focus. E.g. eventual highlights that should
     * indicate that this component is focused can be added here
     */
    public static final int EVENT_GAINED = 0x00000002;
    /** The focused component was selected */
    public static final int EVENT_SELECTED = 0x00000004;
    /** The selected component was activated */
    public static final int EVENT_ACTIVATE = 0x00000008;

    /** Focusable attribute keys: */
    protected static final String PROPERTY_NOT_FOCUSABLE = "KeyboardFocusManager.NotFocusable";

    /**
     * Only gates giving focus while nothing is focused. Moving focus that already exists, and
     * clearing it, are always allowed.
     */
    private boolean mFocusAllowed;

    /** Penalty for changing direction when moving in the focus graph */
    protected float mAnglePenalty;
    /**
     * Default event handler if the component does not handle the event itself
     */
    protected FocusHandler mDefaultFocusEventHandler;

    /** Keep track of all object that might want the focus */
    protected WeakHashMap<Component, FocusProperties> mFocusables;
    /**
     * Components that want to auto-update the focusables based on it's
     * child components
     */
    protected WeakHashMap<Component, ComponentListeners.HierarchyChangeListener> mAutoAddChangeListeners;
    /**
     * Used to know the maximum angle to consider when looking at directional
     * relations
     */
    protected float mAllowedAngle;
    /** Optional listeners for focusing events */
    protected ArrayList<FocusHandler> mFocusListeners;
    /** What component is currently focused (if any) */
    protected WeakReference<Component> mFocused;

    /** Last focused component */
    protected WeakReference<Component> mLastFocused;

    /** This component is currently selected */
    protected WeakReference<Component> mSelected;
    /**
     * Vertical alignment to determine which object to choose if the distance is
     * the same top or bottom
     */
    protected int mVertAlign;
    /**
     * Horizontal alignment to determine which object to choose if the distance
     * is the same left or right
     */
    protected int mHorizAlign;
    /**
     * When true, invisible components are still candidates in findClosest().
     */
    protected boolean mAllowInvisible;

    /**
     * Explicit directional relations of a focusable component.
     */
    static class FocusProperties {
        /**
         * Explicit neighbours are held weakly, so a neighbour that has been collected falls back
         * to the nearest-component search.
         */
        WeakReference<Component> mNextDown;
        WeakReference<Component> mNextLeft;
        WeakReference<Component> mNextRight;
        WeakReference<Component> mNextUp;
    }

    /**
     * Interface for components that handle being focused themselves instead
     * of passing the focus to their first focusable child
     */
    public interface FocusDelegate {
        boolean onDelegateKeyboardFocus(KeyboardFocusManager manager, int direction);
    }

    /**
     * Interface that need to be added to all listeners that will be called when
     * focus events finally are handled
     */
    public interface FocusHandler {
        /**
         * Fired when a focus event happens
         * @param event
         *            The event that fired
         * @param component
         *            The thing that had the event
         * @param direction
         *            The direction the focus was moved in, 0 for non
         *            directional events
         * @see KeyboardFocusManager#EVENT_SELECTED *
         * @see KeyboardFocusManager#EVENT_GAINED *
         * @see KeyboardFocusManager#EVENT_LOST *
         * @see KeyboardFocusManager#EVENT_ACTIVATE
         */
        void onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component component,
                int direction);
    }

    /** Interface for implementing an object that can have focus. */
    public interface Focusable {
        /**
         * Handle logic for a specific component. This method might be called
         * multiple times if the component is focused
         * @param evt
         *            The event type:
         * @see KeyboardFocusManager#EVENT_SELECTED *
         * @see KeyboardFocusManager#EVENT_GAINED *
         * @see KeyboardFocusManager#EVENT_LOST *
         * @see KeyboardFocusManager#EVENT_ACTIVATE
         * @param direction
         *            What direction focus was moved in. Has no real meaning for
         *            click or other non directional events
         * @return True if the event was handled and should not propagate any
         *         further
         */
        boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event,
                Component component, int direction);
    }

    /** Initialize a KeyboardFocusManager. */
    public KeyboardFocusManager() {
        mFocusables = new WeakHashMap<Component, FocusProperties>();
        mAutoAddChangeListeners = new WeakHashMap<Component,
                ComponentListeners.HierarchyChangeListener>();

        setAllowFocus(true);

        // Default angle
        setAllowedAngle(120f);
        // Gives mAnglePenalty = 1 / (1 - 0.25) - 1 ≈ 0.333. With the 120° cone, candidates may be
        // up to 60° off the axis.
        setAnglePenalty(0.5f);
        setDefaultFocusHandler(new FocusHandler() {

            @Override
            public void onKeyboardFocusEvent(final KeyboardFocusManager manager,
                    final int event, final Component component, final int direction) {
                // Replacing the default handler drops these background highlights unless the new
                // handler calls handleEventDefault() itself.
                handleEventDefault(event, component, direction);
            }
        });
    }

    /**
     * Activates the currently selected component. If nothing is selected no
     * event is triggered.
     *
     * @see #EVENT_ACTIVATE
     * @see #select()
     */
    public void activate() {
        Component comp = getSelected();
        if (comp != null) {
            // Selection is cleared before notifying, so a second activate() does nothing until
            // select() is called again.
            mSelected = null;
            notifyEventListeners(EVENT_ACTIVATE, comp, 0);
        }
    }

    /**
     * Add focusable object to the manager.
     *
     * @param focusable
     */
    public void add(final Component focusable) {
        // Stores no explicit relations, and replaces any the component already had. getNext() then
        // uses the nearest-component search for it.
        mFocusables.put(focusable, null);
    }

    /**
     * Add all children that might be focusable to this focus manager. Calling
     * this on a component will add all children components to the focus manager
     * that might want focus.
     *
     * @param component Parent component contain the new focusables
     */
    public void addFocusables(final Component component) {
        // The flag excludes only this component; its children are still scanned.
        if (component instanceof Focusable
            && !component.hasProperty(PROPERTY_NOT_FOCUSABLE)) {
            add(component);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            addFocusables(component.getChild(i));
        }
    }

    /**
     * Clear focus from the scene.
     */
    public void clearFocus() {
        focus(null);
    }

    /**
     * Enable a component to automatically add itself as a focusable. Post add or
     * remove a component to this component and focusable component will be
     * automatically added or removed.
     *
     * @param component Component to auto add focusables from.
     */
    public void enableAutoAddFocusables(final Component component) {
        ComponentListeners.HierarchyChangeListener listener =
                new ComponentListeners.HierarchyChangeListener() {

            @Override
            public void onComponentAdded(final Component added, final Component parent) {
                // The added component and its descendants are scanned. Focusables already present
                // are stored again through add().
                addFocusables(added);
            }

            @Override
            public void onComponentRemoved(final Component removed, final Component parent) {
                removeFocusables(removed);
            }
        };
        component.getListeners().addListener(listener);

        // The component is held weakly here. The listener stays registered on the component.
        mAutoAddChangeListeners.put(component, listener);
    }

    /**
     * Find the closest focusable.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return The closest focusable.
     */
    public Component findClosest(final float x, final float y) {
        // Direction 0 ignores the cone and the angle penalty and picks the plain nearest visible
        // focusable.
        return findClosest(0, 0f, x, y, null);
    }

    /**
     * Find the closest component in a direction.
     *
     * @param direction 0 for any direction or one of {@link View#FOCUS_DOWN},
     * {@link View#FOCUS_UP}, {@link View#FOCUS_LEFT},
     * {@link View#FOCUS_RIGHT}
     * @param allowAngle Allowed angle variation.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param exclude The focusable to ignore.
     * @return The closest focusable.
     */
    protected Component findClosest(final int direction, final float allowAngle, final float x,
            final float y, final Component exclude) {
        Component closest = null;
        // Make sure the angle is within range if set:
        float acceptedAngle = allowAngle * 0.5f;
        // tan(90°) is infinite, so the half-angle is kept just below 90°. Negative input becomes
        // 0, and then nothing passes the strict cone test.
        if (acceptedAngle >= 90) {
            acceptedAngle = 90f - 1e-5f;
        } else if (acceptedAngle < 0) {
            acceptedAngle = 0;
        }
        // Already trigonometry values we need:
        final float angleTan = (float) Math.tan(Math.toRadians(acceptedAngle));
        float lastDistance = Float.POSITIVE_INFINITY;
        // The score is used for matching relation that have the same value and
        // we want to return the one that would fit intuitively
        double lastScore = 0d;
        // Minimum offset in the wanted direction when moving from a component
        final float minEquals = exclude != null ? 0.5F : 0;
        for (Map.Entry<Component, FocusProperties> entry : mFocusables.entrySet()) {
            Component target = entry.getKey();
            // The origin component is never its own neighbour.
            if (target == null || target == exclude) {
                continue;
            }
            // Restrict search on visible and ignore itself
            if (mAllowInvisible || target.isVisible()) {
                final float targetX = target.getWorldX();
                final float targetY = target.getWorldY();

                final float cosLength = targetX - x;
                final float sinLength = targetY - y;
                final float distance = (float)
                        Math.sqrt(cosLength * cosLength + sinLength * sinLength);

                float length;
                final float cosLengthAbs = Math.abs(cosLength);
                final float sinLengthAbs = Math.abs(sinLength);
                // Only a strictly shorter distance wins, with no alignment tie-break. Among equal
                // distances the first in the map's unordered iteration is kept.
                if (direction == 0) { // Handle any direction
                    length = onChangeDistance(direction, exclude, target, distance);
                    if (length < lastDistance) {
                        closest = target;
                        lastDistance = length;
                    }
                    continue;
                } else if (direction == View.FOCUS_LEFT) {
                    // The target must lie to the left, and inside the cone, where
                    // |dx|·tan(half-angle) > |dy|. At 60° that is tan ≈ 1.732, so at dx = -10 the
                    // limit is |dy| < 17.32.
                    if (cosLength > -minEquals
                            || !((cosLengthAbs * angleTan) > sinLengthAbs)) {
                        continue; // Outside the allowed area
                    }
                    // The penalty grows with (|dy|/|dx|)^4. For dx = -10 and dy = 5 the ratio is
                    // 0.5, and with penalty 0.333 the distance of 11.18 becomes 11.18 × 1.021 ≈
                    // 11.41.
                    float cosLengthRel = sinLengthAbs / cosLengthAbs;
                    length = onChangeDistance(direction, exclude, target, distance
                            * (1 + mAnglePenalty * cosLengthRel * cosLengthRel
                                    * cosLengthRel * cosLengthRel));
                } else if (direction == View.FOCUS_RIGHT) {
                    if (cosLength < minEquals
                            || !((cosLengthAbs * angleTan) > sinLengthAbs)) {
                        continue; // Outside the allowed area
                    }
                    float cosLengthRel = sinLengthAbs / cosLengthAbs;
                    length = onChangeDistance(direction, exclude, target, distance
                            * (1 + mAnglePenalty * cosLengthRel * cosLengthRel
                                    * cosLengthRel * cosLengthRel));
                } else if (direction == View.FOCUS_UP) {
                    // Screen y grows downwards, so "up" needs a negative dy.
                    if (sinLength > -minEquals
                            || !((sinLengthAbs * angleTan) > cosLengthAbs)) {
                        continue; // Outside the allowed area
                    }
                    float sinLengthRel = cosLengthAbs / sinLengthAbs;
                    length = onChangeDistance(direction, exclude, target, distance
                            * (1 + mAnglePenalty * sinLengthRel * sinLengthRel
                                    * sinLengthRel * sinLengthRel));
                } else if (direction == View.FOCUS_DOWN) {
                    if (sinLength < minEquals
                            || !((sinLengthAbs * angleTan) > cosLengthAbs)) {
                        continue; // Outside the allowed area
                    }
                    float sinLengthRel = cosLengthAbs / sinLengthAbs;
                    length = onChangeDistance(direction, exclude, target, distance
                            * (1 + mAnglePenalty * sinLengthRel * sinLengthRel
                                    * sinLengthRel * sinLengthRel));
                } else {
                    // Invalid direction, ignore.
                    continue;
                }

                // Check if the component is closer to the wanted affinity
                boolean close = false;
                // A candidate more than 1 unit shorter wins outright. Within ±1 unit it counts as
                // a tie, and the alignment score decides it. The first candidate always wins,
                // because the starting distance is infinite.
                if (length < lastDistance - 1) {
                    close = true;
                } else if (length < lastDistance + 1) {
                    // Use the alignment values to choose a bias (negative value is higher up) for
                    // closest when physically at the same location
                    close = (mVertAlign * sinLength * 0x10000 + mHorizAlign * cosLength)
                            < lastScore;
                }
                // Decide what object is the best match
                if (close) {
                    lastDistance = length;
                    // The score is recorded for every winner, including outright ones, so later
                    // ties compare against the current best.
                    lastScore = (mVertAlign * sinLength * 0x10000
                            + mHorizAlign * cosLength);
                    closest = target;
                }
            }
        }
        // Return node that is closest if match
        return closest;
    }

    /**
     * Tries to find a focusable on the node or its children that can be
     * focused.
     *
     * @param component The component to look in.
     * @return The first focusable child found or null if none found.
     */
    public Component findFirstFocusable(final Component component) {
        // A depth-first pre-order search. It does not check registration, visibility or the
        // not-focusable property.
        if (!(component instanceof Focusable)) {
            int numItems = component.getNbrChildren();
            for (int i = 0; i < numItems; i++) {
                Component found = findFirstFocusable(component.getChild(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        } else {
            return component;
        }
    }

    /**
     * Gives focus to an component. Should only be done if for example this is
     * the only button.
     *
     * @param component
     * @return True if the focus is updated.
     */
    public boolean focus(final Component component) {
        // Same gate as focus(Component, int): something must already be focused or focusing must
        // be allowed, and clearing with null always passes.
        return (mFocusAllowed || mFocused != null) || component == null
            ? focus(component, 0) : false;
    }

    /**
     * Gives focus to an component and considers what direction the focus was
     * moved in. Should only be done if for example this is the only button.
     *
     * @param component
     * @param moveDirection
     * @return True if the focus is updated.
     */
    public boolean focus(final Component component, final int moveDirection) {
        if ((mFocusAllowed || mFocused != null) || component == null) {
            // A non-Focusable is redirected. If it has no focusable descendant, this becomes
            // focus(null, ...) and clears the current focus.
            if (component != null && !(component instanceof Focusable)) {
                if (component instanceof FocusDelegate) {
                    FocusDelegate delegate = (FocusDelegate) component;
                    return delegate.onDelegateKeyboardFocus(this, moveDirection);
                } else {
                    return focus(findFirstFocusable(component), moveDirection);
                }
            }
            // Remember the focused component to update and to get the actual
            // component in case of auto focusing
            Component prevFocused = getFocused();

            // Do not do unessesary updates
            if (component != prevFocused) {
                // Remember the previously focused component
                if (prevFocused != null) {
                    // The previous focus is remembered only when there was one, so clearing focus
                    // twice keeps the older value.
                    mLastFocused = mFocused;
                }
                if (component != null) {
                    // The new focus is stored before any event, so getFocused() already returns it
                    // while EVENT_LOST is handled.
                    mFocused = new WeakReference<Component>(component);
                } else {
                    mFocused = null;
                }

                // Send out a lost focus event if there was one before
                if (prevFocused != null) {
                    // EVENT_LOST is always sent before EVENT_GAINED.
                    notifyEventListeners(EVENT_LOST, prevFocused, moveDirection);
                }

                // Send out event only if the component exists
                if (component != null) {
                    notifyEventListeners(EVENT_GAINED, component, moveDirection);
                }
                // This one is not selected anymore
                mSelected = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Move focus in a specific direction if possible. If no component is
     * found in that direction nothing is done and this method returns false.
     *
     * @param direction
     * @return True if focus was moved - otherwise false
     */
    public boolean focusNext(final int direction) {
        // With focusing disallowed and nothing focused, this never moves focus, even if a
        // candidate exists.
        if (mFocusAllowed || mFocused != null) {
            Component next = getNext(direction);
            if (next != null) {
                return focus(next, direction);
            }
        }
        return false;
    }

    /**
     * Get the focused component or null if nothing is focused.
     *
     * @return The focused component.
     */
    public Component getFocused() {
        return mFocused != null ? mFocused.get() : null;
    }

    /**
     * Get the last focused component or null if nothing is focused.
     *
     * @return The last focused component.
     */
    public Component getLastFocused() {
        return mLastFocused != null ? mLastFocused.get() : null;
    }

    /**
     * Get the next focusable in a direction.
     *
     * @param direction One of {@link View#FOCUS_DOWN},
     * {@link View#FOCUS_UP},
     * {@link View#FOCUS_LEFT} or
     * {@link View#FOCUS_RIGHT}.
     * @see #getNext(int, Component)
     * @return The focusable in the provided direction.
     */
    public Component getNext(final int direction) {
        return getNext(direction, getFocused());
    }

    /**
     * Get the next focusable in the provided direction from a component.
     *
     * @param direction One of {@link View#FOCUS_DOWN},
     * {@link View#FOCUS_UP},
     * {@link View#FOCUS_LEFT} or
     * {@link View#FOCUS_RIGHT}.
     *
     * @param focused Component to compute relative direction from.
     * @return The focusable in the provided direction.
     */
    public Component getNext(final int direction, final Component focused) {
        if (focused != null) {
            FocusProperties props = mFocusables.get(focused);
            // Usually null, because add() stores no properties.
            if (props != null) {
                Component comp = null;
                // Use an explicitly set relation if there is one
                switch (direction) {
                case View.FOCUS_LEFT:
                    comp = props.mNextLeft != null ? props.mNextLeft.get() : null;
                    break;
                case View.FOCUS_RIGHT:
                    comp = props.mNextRight != null ? props.mNextRight.get() : null;
                    break;
                case View.FOCUS_UP:
                    comp = props.mNextUp != null ? props.mNextUp.get() : null;
                    break;
                case View.FOCUS_DOWN:
                    comp = props.mNextDown != null ? props.mNextDown.get() : null;
                    break;
                default:
                    break;
                }
                if (comp != null) {
                    return comp;
                }
            }
            // The search starts at the focused component's world position and excludes it.
            return findClosest(direction, mAllowedAngle,
                    focused.getWorldX(), focused.getWorldY(), focused);
        }
        // With nothing focused, the search starts from the world origin and has no minimum forward
        // offset.
        return findClosest(direction, mAllowedAngle, 0, 0, null);
    }

    /**
     * Get currently selected item (if any). Return the current selected
     * component (if nothing is selected null is returned)
     *
     * @return
     */
    public Component getSelected() {
        return mSelected != null ? mSelected.get() : null;
    }

    /**
     * Invoke the event handler (used internally). Will call the global default
     * focus event handler.
     *
     * @param evt
     * @param component
     * @param direction
     * @see #setDefaultFocusHandler(FocusHandler)
     */
    public void handleEvent(final int evt, final Component component, final int direction) {
        // A null default handler still gets the built-in highlight behaviour.
        if (mDefaultFocusEventHandler != null) {
            mDefaultFocusEventHandler.onKeyboardFocusEvent(this, evt, component, direction);
        } else {
            handleEventDefault(evt, component, direction);
        }
    }

    /**
     * Called by the event manager if objects don't handle the focus themself.
     * Handles default mechanism for what to do when a specific event appears,
     * e.g. how to highlight focus ways.
     *
     * @param evt
     * @param component
     * @param direction
     */
    public void handleEventDefault(final int evt, final Component component,
            final int direction) {
        switch (evt) {
            case EVENT_LOST:
                // Colour 0 is fully transparent, which removes the highlight.
                component.setBackgroundColor(0);
                break;
            case EVENT_GAINED:
            // Activation reuses the focus colour, replacing the selection colour.
            case EVENT_ACTIVATE:
                component.setBackgroundColor(0x7F003FFF);
                break;
            case EVENT_SELECTED:
                component.setBackgroundColor(0xAF00AFFF);
                break;
        }
    }

    /**
     * Object is selected. Set the currently focused component as selected and
     * fire a selected event for this component.
     *
     * @see #EVENT_SELECTED
     */
    public void select() {
        // Without a focused component, select() does nothing and sends no event.
        Component comp = getFocused();
        if (comp != null) {
            mSelected = new WeakReference<Component>(comp);
            notifyEventListeners(EVENT_SELECTED, comp, 0);
        }
    }

    /**
     * Set whether focus may be given while nothing is focused. Defaults to true.
     *
     * @param allowed True to allow focusing.
     */
    public void setAllowFocus(final boolean allowed) {
        mFocusAllowed = allowed;
    }

    /**
     * Set allowed direction angle. Sets the allowed angle of the cone in which
     * components are considered when looking in a direction. E.g. if the
     * allowance is set to 120 degrees the allowed area for a relation East
     * (right) is 60 degrees on either side of the X-axis. The default is 120
     * degrees.
     *
     * @param angle The maximum angle allowed for direction boundaries (in
     *            degrees)
     */
    public void setAllowedAngle(final float angle) {
        this.mAllowedAngle = angle;
    }

    /**
     * Amount of penalty for prefer relation in same angle (compared to the same
     * distance but in perpendicular directions)
     *
     * @param value Clipped in range [0..1]
     */
    public void setAnglePenalty(final float value) {
        // Maps [0, 1] to [0, ∞): 0 gives 0, 0.5 gives ≈ 0.333, 0.9 gives ≈ 4.26, and 1 gives
        // positive infinity.
        final float normValue = Utils.clamp(value, 0f, 1f);
        // Penalty grows towards infinity as the value approaches 1
        mAnglePenalty = 1f / (1f - normValue * normValue) - 1f;
    }

    /**
     * Set the global default event handler that will be used in cases where no
     * per object handler is available.
     *
     * @param eventHandler
     * @see FocusHandler
     */
    public void setDefaultFocusHandler(final FocusHandler eventHandler) {
        mDefaultFocusEventHandler = eventHandler;
    }

    /**
     * Set what component was last focused.
     *
     * @param component Component to set.
     */
    public void setLastFocused(final Component component) {
        // Lets callers restore the value that focus() updates on each change.
        mLastFocused = component != null ? new WeakReference<Component>(component) : null;
    }

    /**
     * Called when the distance to a candidate component is calculated.
     * Returns the same distance as default.
     *
     * @param direction
     * @param from
     * @param to
     * @param distance
     * @return
     */
    protected float onChangeDistance(final int direction, final Component from,
            final Component to, final float distance) {
        // The distance here already includes the angle penalty. Overrides can reweight candidates
        // per direction.
        return distance;
    }

    /**
     * Remove a focusable object from the manager.
     *
     * @param focusable
     */
    public void remove(final Component focusable) {
        mFocusables.remove(focusable);
    }


    /**
     * Removes all Focusables that belong to a component (recursively). Calling this
     * on a component will remove all focusables from the focus manager.
     *
     * @param component Parent component containing focusables to remove.
     */
    public void removeFocusables(final Component component) {
        // Unlike addFocusables(), this ignores the not-focusable property. Removing something not
        // registered has no effect.
        if (component instanceof Focusable) {
            remove(component);
        }
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            removeFocusables(component.getChild(i));
        }
    }

    /**
     * Send event notifications to all global listeners
     *
     * @param evt
     * @param component
     * @param direction
     */
    protected void notifyEventListeners(final int evt, final Component component,
            final int direction) {
        // Let the component handle the event first, otherwise use the
        // default handler
        if (!(component instanceof Focusable) || !((Focusable) component)
                .onKeyboardFocusEvent(this, evt, component, direction)) {
            // The default handler runs only if the component is not Focusable or returns false.
            handleEvent(evt, component, direction);
        }

        // Global listeners are notified whether or not the event was handled.
        int listenerCount = (mFocusListeners != null ? mFocusListeners.size() : 0);
        for (int i = 0; i < listenerCount; i++) {
            mFocusListeners.get(i).onKeyboardFocusEvent(this, evt, component, direction);
        }
    }
}
