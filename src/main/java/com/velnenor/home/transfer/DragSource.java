package com.velnenor.home.transfer;

/**
 * Implemented by the parts that start a transfer (drag and drop) of a {@link Transferable}, to be
 * told how the transfer ended.
 */
public interface DragSource {

    /**
     * Called when the transferable has been dropped on a drop target that accepted it.
     *
     * @param transferable The transferable that was dropped.
     * @param dropEvent Describes the drop, e.g. whether the drop target was this source itself and
     * whether the target keeps the item.
     */
    void onTransferCompleted(Transferable transferable, DropEvent dropEvent);

    /**
     * Called when the transfer was canceled; the source should put the item back.
     *
     * @param transferable The transferable that was being transferred.
     */
    void onTransferCanceled(Transferable transferable);
}
