package com.velnenor.flix.components.util;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;

import java.util.List;

/**
 * The ComponentAnimation class extends the AnimationSet class with support for
 * animating some of the most common component attributes, such component
 * location, scale and alpha.
 */
public class ComponentAnimation extends AnimationSet {

    /**
     * Holds null.
     */
    public static final String DEFAULT = null;

    /**
     * The component that is animated by this ComponentAnimation.
     */
    protected Component mComponent;
    /**
     * The index in the animation set of the x component animation.
     */
    protected int mAnimX = -1;
    /**
     * The index in the animation set of the y component animation.
     */
    protected int mAnimY = -1;
    /**
     * The index in the animation set of the z component animation.
     */
    protected int mAnimZ = -1;
    /**
     * The index in the animation set of the x component rotation animation.
     */
    protected int mAnimRotX = -1;
    /**
     * The index in the animation set of the y component rotation animation.
     */
    protected int mAnimRotY = -1;
    /**
     * The index in the animation set of the z component rotation animation.
     */
    protected int mAnimRotZ = -1;
    /**
     * The index in the animation set of the x component scaling animation.
     */
    protected int mAnimScaleX = -1;
    /**
     * The index in the animation set of the y component scaling animation.
     */
    protected int mAnimScaleY = -1;
    /**
     * The index in the animation set of the component size animation.
     * <p>
     * Not used for now.
     */
    protected int mAnimSize = -1;
    /**
     * The index in the animation set of the component alpha animation.
     */
    protected int mAnimAlpha = -1;
    /**
     * The index in the animation set of the descendants alpha animation.
     */
    protected int mAnimDescAlpha = -1;
    /**
     * The boolean that specifies if the animated component should be set
     * invisible on animation completion.
     */
    protected boolean mSetInvisibleOnEnd;
    /**
     * The list of animated components that should be set invisible on animation
     * completion.
     */
    protected List<Component> mSetOthersInvisibleOnEnd;
    /**
     * The boolean that specifies if the animated components should be set
     * visible when the animation begins.
     */
    protected boolean mSetVisibleOnStart;
    /**
     * The list of animated components that should be set visible when the
     * animation begins.
     */
    protected List<Component> mSetOthersVisibleOnStart;
    /**
     * The boolean that specifies if the animated component should be removed
     * from the scene on animation completion.
     */
    protected boolean mRemoveOnEnd;
    /**
     * The boolean that specifies whether the animated component should have its
     * descendants removed on animation completion too.
     */
    protected boolean mRemoveOnEndClearAll;
    /**
     * The list of animated components that should be removed from the scene on
     * animation completion.
     */
    protected List<Component> mRemoveOthersOnEnd;
    /**
     * The list of animated components that should have their descendants removed
     * on animation completion too.
     */
    protected List<Component> mRemoveOthersOnEndClearAll;

    /**
     * The component is stored only after the superclass constructor has run. Every setter that
     * takes Float.POSITIVE_INFINITY reads the component, and so does every update, so a null
     * component fails only when one of those runs.
     */
    public ComponentAnimation(Component component) {
        super();
        setComponent(component);
    }

    public ComponentAnimation(Component component, long duration) {
        super(duration);
        setComponent(component);
    }

    public ComponentAnimation(Component component, long duration, long delay) {
        super(duration, delay);
        setComponent(component);
    }

    /**
     * Gets the alpha animation, so that it can be modified further.
     *
     * @return The alpha animation.
     */
    public Animation getAlpha() {
        return getAnimation(mAnimAlpha);
    }

    /**
     * Gets the component that is animated by this ComponentAnimation.
     *
     * @return The component that is animated.
     */
    public Component getComponent() {
        return mComponent;
    }

    /**
     * Gets the descendants alpha animation, so that it can be modified further.
     *
     * @return The alpha animation.
     */
    public Animation getDescendantAlpha() {
        return getAnimation(mAnimDescAlpha);
    }

    /**
     * Gets the rotation z animation, so that it can be modified further.
     *
     * @return The rotation z animation.
     */
    public Animation getRotationZ() {
        return getAnimation(mAnimRotZ);
    }

    /**
     * Gets the x scaling animation, so that it can be modified further.
     *
     * @return The x scaling animation.
     */
    public Animation getScalingX() {
        return getAnimation(mAnimScaleX);
    }

    /**
     * Gets the y scaling animation, so that it can be modified further.
     *
     * @return The y scaling animation.
     */
    public Animation getScalingY() {
        return getAnimation(mAnimScaleY);
    }

    /**
     * Gets the x animation, so that it can be modified further.
     *
     * @return The x animation.
     */
    public Animation getX() {
        return getAnimation(mAnimX);
    }

    /**
     * Gets the y animation, so that it can be modified further.
     *
     * @return The y animation.
     */
    public Animation getY() {
        return getAnimation(mAnimY);
    }

    /**
     * Gets the z animation, so that it can be modified further.
     *
     * @return The z animation.
     */
    public Animation getZ() {
        return getAnimation(mAnimZ);
    }

    /**
     * Visibility changes run before removals. Each removed component calls removeFromScene before
     * clearAllDescendants. A null list is skipped, and an empty list does nothing. The flags for
     * the main component dereference mComponent, so they need a non-null component by the time the
     * animation finishes.
     */
    @Override
    public void onFinish() {
        // Check if the component should be invisible after animation.
        if (mSetInvisibleOnEnd) {
            // This runs only when mSetInvisibleOnEnd was set, which is false by default.
            mComponent.setVisible(false);
        }
        if (mSetOthersInvisibleOnEnd != null) {
            // The list is read by index on every pass, so it is not copied, and changes made
            // before the finish are seen here.
            for (int i = 0; i < mSetOthersInvisibleOnEnd.size(); i++) {
                mSetOthersInvisibleOnEnd.get(i).setVisible(false);
            }
        }

        // Check if the component should be removed from the scene after
        // animation.
        if (mRemoveOnEnd) {
            // Removal from the scene happens before the descendants are cleared, both for this
            // component and for the others below.
            mComponent.removeFromScene();
        }
        if (mRemoveOnEndClearAll) {
            mComponent.clearAllDescendants();
        }
        if (mRemoveOthersOnEnd != null) {
            for (int i = 0; i < mRemoveOthersOnEnd.size(); i++) {
                mRemoveOthersOnEnd.get(i).removeFromScene();
            }
        }
        // This list is separate from mRemoveOthersOnEnd. A component can be in one list, in both,
        // or in neither.
        if (mRemoveOthersOnEndClearAll != null) {
            for (int i = 0; i < mRemoveOthersOnEndClearAll.size(); i++) {
                mRemoveOthersOnEndClearAll.get(i).clearAllDescendants();
            }
        }
    }

    /**
     * Only the start of the animation is handled here. Nothing is made visible again afterwards.
     */
    @Override
    public void onStart() {
        // Check if the animation should be visible at start.
        if (mSetVisibleOnStart) {
            mComponent.setVisible(true);
        }
        if (mSetOthersVisibleOnStart != null) {
            for (int i = 0; i < mSetOthersVisibleOnStart.size(); i++) {
                mSetOthersVisibleOnStart.get(i).setVisible(true);
            }
        }
    }

    /**
     * This runs on every update tick, whatever the arguments are. The component must belong to a
     * scene, because getScene() is dereferenced without a null check.
     */
    @Override
    public void onUpdate(float value, float delta) {
        // Make sure the scene is re-rendered on animation.
        mComponent.getScene().invalidate();
    }

    /**
     * Sets the alpha range for this animation on the component.
     *
     * @param from
     *            The initial alpha value.
     * @param to
     *            The final alpha value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#getAlpha()
     */
    public ComponentAnimation setAlpha(float from, float to) {
        // Float.POSITIVE_INFINITY stands for the component's alpha at the time of this call, not
        // at the time the animation starts. For example, with alpha 0.4 now,
        // setAlpha(POSITIVE_INFINITY, 1f) animates from 0.4 to 1, even if alpha changes before the
        // start.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getAlpha();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getAlpha();
        }
        // The sub-animation is added only once. Later calls only replace its range, so repeated
        // calls never stack several alpha animations on the component.
        if (mAnimAlpha == -1) {
            mAnimAlpha = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    // mComponent is read on every update, so a later setComponent retargets this
                    // sub-animation.
                    mComponent.setAlpha(animValue);
                }
            });
        }
        getAlpha().setRange(from, to);
        return this;
    }

    /**
     * The sub-animations added so far are kept. Ranges that were resolved from
     * Float.POSITIVE_INFINITY stay the values read from the previous component.
     */
    public void setComponent(Component component) {
        mComponent = component;
    }

    /**
     * This is overridden only to narrow the return type, so that chained calls keep the
     * ComponentAnimation setters.
     */
    @Override
    public ComponentAnimation setDelay(long delay) {
        return (ComponentAnimation) super.setDelay(delay);
    }

    /**
     * Sets the descendant alpha range for this animation on the component.
     *
     * @param from
     *            The initial alpha value.
     * @param to
     *            The final alpha value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#getDescendantAlpha()
     */
    public ComponentAnimation setDescendantAlpha(float from, float to) {
        // The same Float.POSITIVE_INFINITY rule as setAlpha applies, reading the descendant alpha
        // instead.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getDescendantAlpha();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getDescendantAlpha();
        }
        // A descendant alpha animation has its own index, so it runs independently of the
        // component alpha animation.
        if (mAnimDescAlpha == -1) {
            mAnimDescAlpha = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    mComponent.setDescendantAlpha(animValue);
                }
            });
        }
        getDescendantAlpha().setRange(from, to);
        return this;
    }

    @Override
    public ComponentAnimation setDuration(long duration) {
        return (ComponentAnimation) super.setDuration(duration);
    }

    @Override
    public ComponentAnimation setInterpolator(Interpolator interpolator) {
        return (ComponentAnimation) super.setInterpolator(interpolator);
    }

    /**
     * Sets whether the animated component should be set invisible on animation
     * completion. Is by default false.
     *
     * @param setInvisible
     *            True for invisible, false otherwise.
     * @return This ComponentAnimation, so that calls can be chained.
     */
    public ComponentAnimation setInvisibleOnEnd(boolean setInvisible) {
        mSetInvisibleOnEnd = setInvisible;
        return this;
    }

    /**
     * Sets the position range for this animation on the component.
     *
     * @param fromX
     *            The initial x position value.
     * @param fromY
     *            The initial y position value.
     * @param toX
     *            The final x position value.
     * @param toY
     *            The final y position value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#setPosition(float, float)
     */
    public ComponentAnimation setPosition(float fromX, float fromY, float toX, float toY) {
        // Each axis goes to its own sub-animation. Float.POSITIVE_INFINITY is resolved separately
        // for x and y.
        setX(fromX, toX);
        setY(fromY, toY);
        return this;
    }

    /**
     * Sets whether the animated component should be removed from the scene on
     * animation completion. Is by default false.
     *
     * @param setRemove
     *            True for removed, false otherwise.
     * @return This ComponentAnimation, so that calls can be chained.
     */
    public ComponentAnimation setRemoveOnEnd(boolean setRemove) {
        // The descendants are not cleared in this form.
        return setRemoveOnEnd(setRemove, false);
    }

    /**
     * The clearAll flag is used only when the animation finishes. Removal still runs first, and
     * then the descendants are cleared.
     */
    public ComponentAnimation setRemoveOnEnd(boolean setRemove, boolean clearAll) {
        mRemoveOnEnd = setRemove;
        mRemoveOnEndClearAll = clearAll;
        return this;
    }

    /**
     * Sets the rotation z range for this animation on the component.
     *
     * @param from
     *            The initial rotation z value.
     * @param to
     *            The final rotation z value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#getRotationZ()
     */
    public ComponentAnimation setRotationZ(float from, float to) {
        // Float.POSITIVE_INFINITY takes the current z rotation at the time of this call.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getRotationZ();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getRotationZ();
        }
        if (mAnimRotZ == -1) {
            mAnimRotZ = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    // The current x and y rotations are read on every tick. Only z is driven, so
                    // changes made elsewhere to x and y are kept.
                    mComponent.setRotation(mComponent.getRotationX(),
                            mComponent.getRotationY(), animValue);
                }
            });
        }
        getRotationZ().setRange(from, to);
        return this;
    }

    /**
     * Sets the scaling range for this animation on the component.
     *
     * @param from
     *            The initial scale value.
     * @param to
     *            The final scale value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#setScaling(float, float)
     */
    public ComponentAnimation setScaling(float from, float to) {
        // The same range goes to both axes, through two sub-animations. With
        // Float.POSITIVE_INFINITY each axis takes its own current scale. For example, with scale 1
        // by 2, setScaling(POSITIVE_INFINITY, 3f) animates x from 1 and y from 2 to 3.
        setScalingX(from, to);
        setScalingY(from, to);
        return this;
    }

    /**
     * Sets the x scaling range for this animation on the component.
     *
     * @param from
     *            The initial x scale value.
     * @param to
     *            The final x scale value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#getScalingX()
     */
    public ComponentAnimation setScalingX(float from, float to) {
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getScalingX();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getScalingX();
        }
        if (mAnimScaleX == -1) {
            mAnimScaleX = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    // The current y scale is read on every tick, so a y scaling animation running
                    // in the same set is not overwritten.
                    mComponent.setScaling(animValue, mComponent.getScalingY());
                }
            });
        }
        getScalingX().setRange(from, to);
        return this;
    }

    /**
     * Sets the y scaling range for this animation on the component.
     *
     * @param from
     *            The initial y scale value.
     * @param to
     *            The final y scale value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#getScalingY()
     */
    public ComponentAnimation setScalingY(float from, float to) {
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getScalingY();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getScalingY();
        }
        if (mAnimScaleY == -1) {
            mAnimScaleY = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    // The current x scale is read on every tick, for the same reason as in
                    // setScalingX.
                    mComponent.setScaling(mComponent.getScalingX(), animValue);
                }
            });
        }
        getScalingY().setRange(from, to);
        return this;
    }

    /**
     * Sets whether the animated components should be set visible when the
     * animation begins. Is by default false.
     *
     * @param setVisible
     *            True for visible, false otherwise.
     * @return This ComponentAnimation, so that calls can be chained.
     */
    public ComponentAnimation setVisibleOnStart(boolean setVisible) {
        // This covers only the main component. The list of other components is read separately in
        // onStart.
        mSetVisibleOnStart = setVisible;
        return this;
    }

    /**
     * Sets the x range for this animation on the component. If either from or
     * to is set to {@link Float#POSITIVE_INFINITY}, then the component's
     * current value will be used.
     *
     * @param from
     *            The initial x position value.
     * @param to
     *            The final x position value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#setX(float)
     */
    public ComponentAnimation setX(float from, float to) {
        // Float.POSITIVE_INFINITY takes the current local x at the time of this call.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getX();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getX();
        }
        // The index stays -1 until the first call. After that the same sub-animation is reused,
        // and only its range changes.
        if (mAnimX == -1) {
            mAnimX = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    mComponent.setX(animValue);
                }
            });
        }
        getX().setRange(from, to);
        return this;
    }

    /**
     * Sets the y range for this animation on the component. If either from or
     * to is set to {@link Float#POSITIVE_INFINITY}, then the component's
     * current y value will be used.
     *
     * @param from
     *            The initial y position value.
     * @param to
     *            The final y position value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#setY(float)
     */
    public ComponentAnimation setY(float from, float to) {
        // Float.POSITIVE_INFINITY takes the current local y at the time of this call.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getY();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getY();
        }
        if (mAnimY == -1) {
            mAnimY = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    mComponent.setY(animValue);
                }
            });
        }
        getY().setRange(from, to);
        return this;
    }

    /**
     * Sets the z range for this animation on the component. If either from or
     * to is set to {@link Float#POSITIVE_INFINITY}, then the component's
     * current z value will be used.
     *
     * @param from
     *            The initial z position value.
     * @param to
     *            The final z position value.
     * @return This ComponentAnimation, so that calls can be chained.
     * @see Component#setZ(float)
     */
    public ComponentAnimation setZ(float from, float to) {
        // Float.POSITIVE_INFINITY takes the current z at the time of this call.
        if (from == Float.POSITIVE_INFINITY) {
            from = mComponent.getZ();
        }
        if (to == Float.POSITIVE_INFINITY) {
            to = mComponent.getZ();
        }
        if (mAnimZ == -1) {
            mAnimZ = addAnimation(new Animation() {

                @Override
                public void onUpdate(float animValue, float delta) {
                    mComponent.setZ(animValue);
                }
            });
        }
        getZ().setRange(from, to);
        return this;
    }
}
