package com.velnenor.home.transfer;

/**
 * Describes a completed drop. Drop targets create it and pass it through
 * {@link DropTarget.DropCallback#dropFinished(int, DropEvent)} to the {@link DragSource}.
 */
public class DropEvent {

    /**
     * True if the drop target keeps the dropped item itself (the app tray and open folders), so
     * the source only removes it. False for the desktop, the stage and the delete area.
     */
    public final boolean targetPersistent;

    /**
     * True if the item was dropped on the same view it was dragged from, which has then already
     * placed it.
     */
    public final boolean isLocal;

    /**
     * What the drop did: 1 removed the item, 4 placed it, 8 added it to a folder and 16 created a
     * folder.
     */
    public final int type;

    /**
     * Creates a drop event for a drop on another view than the source.
     *
     * @param targetPersistent True if the drop target keeps the item.
     * @param type What the drop did.
     */
    public DropEvent(boolean targetPersistent, int type) {
        this(targetPersistent, type, false);
    }

    /**
     * Creates a drop event.
     *
     * @param targetPersistent True if the drop target keeps the item.
     * @param type What the drop did.
     * @param isLocal True if the drop target is the source of the transfer.
     */
    public DropEvent(boolean targetPersistent, int type, boolean isLocal) {
        this.targetPersistent = targetPersistent;
        this.type = type;
        this.isLocal = isLocal;
    }
}
