package com.velnenor.home.transfer;

/**
 * Interface for handling transfers of Transferables.
 */
public interface TransferHandler {
    /**
     * Called when a drag operation is being started.
     *
     * @param dragSource The DragSource that started the drag and drop operation.
     * @param startAction The initial action that the drag and drop operation is started with.
     * @param transferable The Transferable that is being transferred.
     * @param downX The initial x position of the touch that started the drag and drop operation.
     * @param downY The initial y position of the touch that started the drag and drop operation.
     */
    void startTransfer(DragSource dragSource, int startAction, Transferable transferable,
            float downX, float downY);

    /**
     * Cancels the ongoing transfer, if any.
     */
    void cancelTransfer();

    /**
     * Returns a boolean indicating whether or not this drag source also started the current
     * transfer.
     *
     * @param dragSource The drag source that should be checked against the one that started the
     * transfer.
     * @return true if the provided drag source also started the current transfer or false
     * otherwise.
     */
    boolean isOurTransfer(DragSource dragSource);

    /**
     * Returns a boolean indicating whether or not this drop target also is the target of the
     * current transfer.
     *
     * @param dropTarget The drop target that should be checked against the current drop target.
     * @return true if the provided drop target also is the target of the current transfer or false
     * otherwise.
     */
    boolean isOurTransfer(DropTarget dropTarget);

    /**
     * Returns whether there is an ongoing transfer.
     *
     * @return True if there is an ongoing transfer of a Transferable.
     */
    boolean isInTransfer();
}
