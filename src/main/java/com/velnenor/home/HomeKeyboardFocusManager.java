/*
 * Moves keyboard focus among the components of a Scene in response to D-pad and Enter keys on an
 * Android view. It also shows focus, either by drawing a nine-patch highlight on the focused
 * component or by passing Android focus to the view wrapped by a HasViewWrapper target. Keys flow
 * from onKey to focusNextComponent to the base class's focusNext, which consults onChangeDistance
 * to keep focus inside folder and grid groups, and then falls back to a special-case component
 * supplied by the connector. onFocusChange enables focus only while the host view has focus
 * outside touch mode, and clears it otherwise. The mIsFocusingViewWrapper flag keeps that clearing
 * from running while focus is being handed to a wrapped view.
 */
package com.velnenor.home;

import android.view.KeyEvent;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

public class HomeKeyboardFocusManager extends KeyboardFocusManager implements View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Static, so handled key presses from every instance share one count, which drives the usage
     * tracking in onKey.
     */
    private static int sKeyboardEventCount;
    /**
     * Set only around ViewWrappersRoot.focus calls; onFocusChange reads it to skip clearing focus
     * and disabling the manager while focus moves to a wrapped view.
     */
    protected boolean mIsFocusingViewWrapper;
    private final Scene mScene;
    private final NinePatchImage mFocusHighlight;
    private boolean mLandscape;
    /**
     * Cache for onChangeDistance: the last source component and its group, so the property is not
     * re-read for every candidate while moving from the same component.
     */
    private Component mPrevFrom;
    private String mPrevGroup = "";
    private final ViewInteractionConnector mViewInteractionConnector;

    /**
     * Added to a target when it gains focus and removed when it loses it, so the single highlight
     * keeps the focused component's size.
     */
    private final ComponentListeners.BoundsChangeListener mBoundsChangeListener = new ComponentListeners.BoundsChangeListener() {
        @Override
        public void onSizeChanged(Component c, float newWidth, float newHeight) {
            mFocusHighlight.setSize(newWidth, newHeight);
        }
    };

    /**
     * Registered only on a focused HasViewWrapper target; when a ViewWrapper is added beneath it,
     * the highlight is dropped and Android focus is given to the new wrapper with direction 0.
     */
    private final ComponentListeners.HierarchyChangeListener mHierarchyChangeListener = new ComponentListeners.HierarchyChangeListener.Recursive() {
        @Override
        public void onComponentAdded(Component component, Component parent) {
            if (component instanceof ViewWrapper) {
                mFocusHighlight.removeFromScene();

                mIsFocusingViewWrapper = true;

                ViewWrappersRoot vwRoot = mScene.getViewWrappersRoot();
                // The root may be absent, in which case only the highlight removal takes effect.
                if (vwRoot != null) {
                    vwRoot.focus((ViewWrapper) component, 0);
                }

                mIsFocusingViewWrapper = false;
            }
        }

        @Override
        public void onComponentRemoved(Component component, Component parent) {
        }
    };

    public HomeKeyboardFocusManager(final Scene scene, ViewInteractionConnector viewInteractionConnector) {
        mScene = scene;
        mViewInteractionConnector = viewInteractionConnector;
        // One highlight instance is shared, and it is re-parented to whichever component gains
        // focus.
        mFocusHighlight = new NinePatchImage(scene, R.drawable.focus_highlight);

        // Stays disabled until onFocusChange sees the host view gain focus outside touch mode.
        setAllowFocus(false);

        setDefaultFocusHandler(new FocusHandler() {
            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component target, int direction) {
                if (event == KeyboardFocusManager.EVENT_GAINED) {
                    Component parent = target.getParent();

                    // The search starts at the parent, so a target that is itself a
                    // ComponentFocusListener is not notified; only the nearest such ancestor is.
                    while (parent != null) {
                        if (parent instanceof ComponentFocusListener) {
                            break;
                        }

                        parent = parent.getParent();
                    }

                    if (parent != null) {
                        ((ComponentFocusListener) parent).onComponentFocused(target);
                    }
                }

                if (event == KeyboardFocusManager.EVENT_GAINED) {
                    target.getListeners().addListener(mBoundsChangeListener);

                    if (target instanceof HasViewWrapper) {
                        target.getListeners().addListener(mHierarchyChangeListener);
                    }
                } else if (event == KeyboardFocusManager.EVENT_LOST) {
                    target.getListeners().removeListener(mBoundsChangeListener);

                    if (target instanceof HasViewWrapper) {
                        target.getListeners().removeListener(mHierarchyChangeListener);
                    }
                }

                // Targets that wrap a real view show focus through that view, and all others get
                // the drawn highlight.
                if (target instanceof HasViewWrapper
                        && ((HasViewWrapper) target).getViewWrapper() != null) {
                    switch (event) {
                        case KeyboardFocusManager.EVENT_GAINED:
                            mIsFocusingViewWrapper = true;

                            mScene.getViewWrappersRoot().focus(
                                    ((HasViewWrapper) target).getViewWrapper(), direction);

                            mIsFocusingViewWrapper = false;
                            break;

                        case KeyboardFocusManager.EVENT_LOST:
                            ((HasViewWrapper) target).getViewWrapper().getView().clearFocus();
                            break;
                    }
                } else {
                    switch (event) {
                        case KeyboardFocusManager.EVENT_GAINED:
                            // Detaches the shared highlight from the previously focused component,
                            // if it is still attached, before adding it to the new target.
                            mFocusHighlight.removeFromScene();
                            target.addChild(mFocusHighlight);
                            mFocusHighlight.setSizeToParent();
                            // Centers the highlight on the target at the 0.5, 0.5 anchor.
                            Layouter.place(mFocusHighlight, target, 0.5f, 0.5f);
                            break;

                        case KeyboardFocusManager.EVENT_LOST:
                            target.removeChild(mFocusHighlight);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Returns false when focus is inside an open folder (so focus stays in the folder), when the
     * connector offers no component, or when focusing it fails.
     */
    private boolean focusSpecialCaseComponent(int direction) {
        boolean handled = false;

        Component focus = getFocused();
        if (focus == null || !focus.getProperty("KeyboardFocusGroup", "").equals("OpenFolderViewGroup")) {
            Component specialCase = mViewInteractionConnector.getSpecialCaseFocusComponent(direction);
            if (specialCase != null) {
                handled = focus(specialCase, direction);
            }
        }

        return handled;
    }

    /**
     * Returns whether focus was handled; with nothing focused it asks the connector to focus the
     * view rather than moving in the given direction.
     */
    public boolean focusNextComponent(int direction) {
        boolean handled;

        Component focus = getFocused();
        if (focus != null) {
            if (focusNext(direction)) {
                handled = true;
            } else {
                handled = focusSpecialCaseComponent(direction);
            }
        } else {
            handled = mViewInteractionConnector.focusView();
        }

        return handled;
    }

    @Override
    protected float onChangeDistance(int direction, Component from, Component to, float distance) {
        if (from != null) {
            String fromGroup;

            // Reference comparison, so the cached group is reused only for the same component
            // object.
            if (from == mPrevFrom) {
                fromGroup = mPrevGroup;
            } else {
                fromGroup = from.getProperty("KeyboardFocusGroup", "");
                mPrevFrom = from;
                mPrevGroup = fromGroup;
            }

            String toGroup = to.getProperty("KeyboardFocusGroup", "");

            if (!fromGroup.equals(toGroup)) {
                if (fromGroup.equals("OpenFolderViewGroup")) {
                    distance = Float.POSITIVE_INFINITY;
                } else if (fromGroup.equals("CuiGridViewGroup") || toGroup.equals("CuiGridViewGroup")) {
                    if (mLandscape) {
                        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                            distance = Float.POSITIVE_INFINITY;
                        }
                    } else {
                        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                            distance = Float.POSITIVE_INFINITY;
                        }
                    }
                }
            }
        }

        return distance;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Restores the last focused component if there is one; otherwise it lets the connector
        // pick the initial focus.
        if (hasFocus && !mViewInteractionConnector.isInTouchMode()) {
            setAllowFocus(true);

            if (getFocused() == null) {
                Component last = getLastFocused();

                if (last != null) {
                    focus(last);
                } else {
                    mViewInteractionConnector.focusView();
                }
            }
        } else if (!mIsFocusingViewWrapper) {
            clearFocus();
            setAllowFocus(false);
        }

        mScene.invalidate();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Arrows move focus and Center or Enter selects on key down; the matching key up only
        // activates and leaves ret false, so it is not counted.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    ret = focusNextComponent(View.FOCUS_UP);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ret = focusNextComponent(View.FOCUS_DOWN);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    ret = focusNextComponent(View.FOCUS_LEFT);
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ret = focusNextComponent(View.FOCUS_RIGHT);
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    select();
                    ret = true;
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activate();
            }
        }

        if (ret) {
            mScene.invalidate();
            sKeyboardEventCount++;
            // The event is sent on counts 1, 21, 41 and so on; the first send reports 1 and each
            // later one reports the 20 presses since the last send.
            if (sKeyboardEventCount % 20 == 1) {
                long eventCount = (sKeyboardEventCount > 1) ? 20L : 1L;
                TrackingUtil.sendEvent("General",
                        "HighlightNavigation", "", eventCount);
            }
        }

        return ret;
    }

    /**
     * Read by onChangeDistance to choose which axis is blocked at grid group borders.
     */
    public void setLandscape(boolean isLandscape) {
        mLandscape = isLandscape;
    }

    /**
     * Supplied by the owner: initial focus placement, the touch-mode check, and a fallback
     * component when directional search finds nothing.
     */
    public interface ViewInteractionConnector {
        public boolean focusView();

        public boolean isInTouchMode();

        public Component getSpecialCaseFocusComponent(int direction);
    }
}
