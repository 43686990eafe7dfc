/*
 * Turns the delete drop zone into a drop target and runs the drag-to-delete flow. The constructor
 * builds an anonymous DropTarget and stores it as a property on the view's drop zone component.
 * enter tints both the dragged image and the view, and exit undoes that tint. drop either finishes
 * at once or, for folder items, first waits on a confirmation dialog; finishing announces the
 * deletion, tells the listener, fades the image out, clears the highlight and reports the drop as
 * done. mIsDropped links a drop to the exit that follows it, and the dialog field lets exit close
 * a confirmation that is still pending.
 */
package com.velnenor.home.deletearea;

import android.graphics.Paint;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.folder.FolderDeleteDialogFragment;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

/**
 * A class which responds to drag and dropping on and away from the {@link DeleteDropZoneView}.
 * This class can listen to when items are dropped on the {@link DeleteDropZoneView} through the use of
 * {@link DeleteAreaListener}
 */
public class DeleteAreaPresenter {
    /** The delete area component */
    private final DeleteDropZoneView mDeleteAreaView;

    /** The dialog which is opened for confirmation of folder delete */
    private FolderDeleteDialogFragment mFolderDeleteDialogFragment;

    /**
     * If currently dropped on the delete area, this is set to true, otherwise false, used when
     * transferable exits
     */
    private boolean mIsDropped;

    /**
     * Told of each page item dropped here; it may stay null, and then finishDeleteDrop skips the
     * notification.
     */
    private DeleteAreaListener mDeleteAreaListener;

    /**
     * Creates a new DeleteAreaPresenter
     *
     * @param deleteDropZoneView the view on which items can be dropped
     * @param dialogHandler the DialogHandler used in folder dialogs
     */
    public DeleteAreaPresenter(DeleteDropZoneView deleteDropZoneView, final DialogHandler dialogHandler) {
        mDeleteAreaView = deleteDropZoneView;
        DropTarget dropTarget = new DropTarget() {

            // Common end of an accepted drop. The announcement and the listener call happen only
            // for PageItemView components, while the fade-out and exit chain is started for any
            // component.
            private void finishDeleteDrop(final Image transferImage, final DropCallback dropCallback, final Component dropped) {
                if (dropped instanceof PageItemView) {
                    Scene scene = mDeleteAreaView.getScene();
                    Accessibility accessibility = scene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        String text = String.format(
                                scene.getContext().getString(R.string.home_accessibility_item_trashed),
                                dropped.getName());
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
                    }
                    if (mDeleteAreaListener != null) {
                        mDeleteAreaListener.onDroppedOnDeleteArea((PageItemView) dropped);
                    }
                }
                // The drop callback is reached only from inside this chain, after the fade-out
                // ends and exit has cleared the view's highlight.
                mDeleteAreaView.dropItem(transferImage, new Animation.Listener() {

                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        mDeleteAreaView.exit(new Animation.Listener() {

                            @Override
                            public void onStart(Animation animation) {
                            }

                            @Override
                            public void onFinish(Animation animation) {
                                // Reports a result of 1 to the drag source, unlike the 0 passed
                                // when the folder dialog is cancelled.
                                dropCallback.dropFinished(1, new DropEvent(false, 1));
                            }
                        });
                    }
                });
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void drop(Transferable transferable, int transferSource, final Image transferImage,
                    final DropCallback dropCallback) {
                final Component dropped = transferable.getComponent();

                // Set before any dialog opens, so an exit that arrives while the folder
                // confirmation is pending does not call exit(null) on the view.
                mIsDropped = true;

                // Folders ask for confirmation unless the drag was cancelled (flag 8)
                if (transferable.getItem() instanceof FolderItem
                        && (transferSource & 8) != 8) {
                    FolderDeleteDialogFragment.DialogListener dialogListener = new FolderDeleteDialogFragment.DialogListener() {

                        @Override
                        public void onOk() {
                            finishDeleteDrop(transferImage, dropCallback, dropped);
                            // Cleared after finishing so a later exit does not dismiss a dialog
                            // that has already been answered.
                            mFolderDeleteDialogFragment = null;
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled confirmation reports 0 and clears the highlight here
                            // directly, because finishDeleteDrop is not run on this path.
                            dropCallback.dropFinished(0, null);
                            mDeleteAreaView.exit(null);
                            mFolderDeleteDialogFragment = null;
                        }
                    };
                    // Kept in a field so exit can dismiss it if the drag leaves before the user
                    // answers.
                    mFolderDeleteDialogFragment = FolderDeleteDialogFragment.newInstance(dialogListener,
                            dialogHandler);
                    DialogFactory
                            .showDialog(DialogFactory.Action.DELETE_FOLDER.getTag(), mFolderDeleteDialogFragment);
                } else {
                    finishDeleteDrop(transferImage, dropCallback, dropped);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean enter(Transferable transferable, Image transferImage, TransferEvent transferEvent) {
                Paint paint = transferImage.getPaint();
                // 136 of 255 leaves the dragged image roughly half transparent while over the
                // zone; exit restores it to 255.
                paint.setAlpha(136);

                // A filter already on the image is kept rather than replaced by the view's tint.
                if (paint.getColorFilter() == null) {
                    paint.setColorFilter(mDeleteAreaView.getColorFilter());
                }

                mDeleteAreaView.enter();
                // A new entry resets the flag, so an earlier drop does not stop the next exit from
                // clearing the highlight.
                mIsDropped = false;
                Scene scene = mDeleteAreaView.getScene();
                Accessibility accessibility = scene.getAccessibility();
                if (accessibility.isEnabled()) {
                    String text = scene.getContext().getString(R.string.home_accessibility_Drop_to_delete);
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
                }
                return true;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void exit(Transferable transferable, Image transferImage) {
                // A pending folder confirmation is closed when exit is called, and the field is
                // reset.
                if (mFolderDeleteDialogFragment != null) {
                    mFolderDeleteDialogFragment.dismiss();
                    mFolderDeleteDialogFragment = null;
                }
                Paint paint = transferImage.getPaint();
                paint.setAlpha(255);

                if (paint.getColorFilter() != null) {
                    paint.setColorFilter(null);
                }

                // After a drop, the view's highlight is cleared by finishDeleteDrop or by the
                // dialog's cancel path instead, so it is skipped here.
                if (!mIsDropped) {
                    mDeleteAreaView.exit(null);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void over(Transferable transferable, TransferView transferView, TransferEvent transferEvent) {
                // Ignored
            }
        };
        // The target is attached to the inner drop zone component, which the view sizes and
        // centres on its background, rather than to the whole view.
        mDeleteAreaView.getDropZone().setProperty("DropTarget.DropTarget", dropTarget);
    }

}
