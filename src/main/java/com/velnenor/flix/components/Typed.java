package com.velnenor.flix.components;

/**
 * This class is a container class for some typed components.
 */
public class Typed {

    /**
     * Component group that only allows a certain component type.
     *
     * @param <T> Type of Component to allow in this group.
     */
    public static class Group<T extends Component> extends com.velnenor.flix.components.Group {

        /**
         * When set, one instance is reset and handed out again, so callers share its state.
         */
        private ComponentIterator<T> mFastTypedIterator;
        /**
         * Null means any Component is accepted.
         */
        private Class<T> mType;

        /**
         * Component group that only allows a certain component type.
         *
         * @param scene The scene of this component.
         * @param type The component type that is allowed, or null for all.
         */
        public Group(Scene scene, Class<T> type) {
            super(scene);
            mType = type;
        }

        @Override
        public void addChild(Component component) {
            if (component == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }
            // The type test runs before the parent add, so a rejected child leaves the group
            // unchanged.
            if (mType != null && !mType.isInstance(component)) {
                throw new IllegalArgumentException("Only items of type "
                        + mType.getName() + " may be added to this group");
            }
            super.addChild(component);
        }

        @Override
        public void addChildAt(int index, Component component) {
            if (component == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }
            // Same checks as addChild, so positional inserts cannot bypass the type restriction.
            if (mType != null && !mType.isInstance(component)) {
                throw new IllegalArgumentException("Only items of type "
                        + mType.getName() + " may be added to this group");
            }
            super.addChildAt(index, component);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getChild(int index) {
            // The cast is unchecked because of erasure. A mismatched child fails with
            // ClassCastException where the caller uses it as T.
            return (T) super.getChild(index);
        }

        /**
         * Returns the cached iterator after a reset when one exists. Otherwise each call allocates
         * a new one.
         */
        public ComponentIterator<T> getTypedIterator() {
            ComponentIterator<T> iterator;
            if (mFastTypedIterator != null) {
                mFastTypedIterator.reset();
                iterator = mFastTypedIterator;
            } else {
                iterator = new ComponentIterator<T>();
            }
            return iterator;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T removeChildAt(int index) {
            return (T) super.removeChildAt(index);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T replaceChildAt(int index, Component component) {
            if (component != null && mType != null && !mType.isInstance(component)) {
                throw new IllegalArgumentException("Only items of type "
                        + mType.getName() + " may be added to this group");
            }
            return (T) super.replaceChildAt(index, component);
        }
    }
}
