package com.velnenor.home.transfer;

import com.velnenor.flix.components.Image;

/**
 * A class to be implemented by view objects that can be used as drag and drop targets.
 */
public interface DropTarget {
    /**
     * Called when a Transferable is entering this drop target area.
     *
     * @param transferable The transferable that is being dragged.
     * @param dragSourceIcon The drag image that represents the icon that is being dragged.
     * @param event Information about the position of the item that is being dragged.
     * @return True if this drop target will accept this Transferable with the given x and y
     * positions, otherwise false.
     */
    boolean enter(Transferable transferable, Image dragSourceIcon, TransferEvent event);

    /**
     * Called when a Transferable is over this drop target to notify about a change in position
     * of a Transferable that is still over the drop target.
     *
     * @param transferable The Transferable that is being dragged.
     * @param transferView The TransferView that runs the transfer.
     * @param event Information about the position of the item that is being dragged.
     */
    void over(Transferable transferable, TransferView transferView, TransferEvent event);

    /**
     * Called when a Transferable is leaving this drop target.
     *
     * @param transferable The transferable that is being dragged.
     * @param dragSourceIcon The drag image that represents the icon that is being dragged.
     */
    void exit(Transferable transferable, Image dragSourceIcon);

    /**
     * Called when a transferable is dropped onto this drop target.
     * <p>
     * On completion the {@link DropCallback#dropFinished} method is called with the results of
     * the drop operation.
     *
     * @param transferable The transferable that is being dropped.
     * @param action The transfer action the drag was started with (see
     * TransferHandler#startTransfer).
     * @param dragSourceIcon The drag image that represents the icon that is being dragged.
     * @param dropCallback Callback that will be called on drop completion with the result of the
     * drop operation.
     */
    void drop(Transferable transferable, int action, Image dragSourceIcon,
            DropCallback dropCallback);

    /**
     * A class describing the location of an item that is being dragged above a drop target.
     */
    public static class TransferEvent {
        /**
         * The local x position of the item being dragged.
         */
        public float xLocalItemPosition;

        /**
         * The local y position of the item being dragged.
         */
        public float yLocalItemPosition;

        /**
         * The x world position of the item being dragged.
         */
        public float xScreenItemPosition;

        /**
         * The y world position of the item being dragged.
         */
        public float yScreenItemPosition;

        /**
         * The x world position of the user's finger when dragging the item.
         */
        public float xScreenTouchPosition;

        /**
         * The y world position of the user's finger when dragging the item.
         */
        public float yScreenTouchPosition;

        /**
         * Strips the package from the class name. For example,
         * "com.velnenor.home.transfer.DropTarget$TransferEvent" gives
         * "DropTarget$TransferEvent", followed by "@" and the hash code in hex.
         */
        private String toShortString() {
            String fullName = getClass().getName();
            int lastDot = fullName.lastIndexOf('.');
            // A name with no dot, as for a class in the default package, is used whole.
            String simpleName = lastDot != -1 ? fullName.substring(lastDot +1) : fullName;
            return simpleName + '@' + Integer.toHexString(hashCode());
        }

        @Override
        public String toString() {
            // "x"/"y" show the local item position, "x-world"/"y-world" the screen item position,
            // and "x-screen"/"y-screen" the touch position.
            return toShortString() + " [x=" + xLocalItemPosition + ", y=" + yLocalItemPosition +
                    " x-world= " + xScreenItemPosition + ", y-world=" + yScreenItemPosition +
                    " x-screen=" + xScreenTouchPosition + ", y-screen=" + yScreenTouchPosition +
                    " ]";
        }
    }

    /**
     * A callback listener to be implemented by classes wanting to get notified of the results of a
     * drop operation.
     */
    interface DropCallback {
        /**
         * Notifies the client that a drop operation has completed.
         *
         * @param resultType 1 if the drop completed, 0 if it was cancelled.
         * @param dropEvent The DropEvent that was used when the drop was executed.
         */
        void dropFinished(int resultType, DropEvent dropEvent);
    }
}
