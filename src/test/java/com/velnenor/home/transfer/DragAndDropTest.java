package com.velnenor.home.transfer;

import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.down;
import static com.velnenor.home.host.HomeHost.drag;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drag and drop as a user does it: long-press an icon, move the finger, let go. (Moves on the
 * desktop and onto the stage: see DesktopTest and StageTest; out of the app tray: AppTrayTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DragAndDropTest {

    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
    }

    @Test
    public void draggingAnIconOntoAFolderPutsItInTheFolder() {
        // Down onto the folder from the empty cell above it, so no icon is pushed on the way.
        pickUp(view("Gallery"));
        moveTo(600, 600);
        moveTo(600, 876);
        up();

        assertNull(item("com.android.gallery3d"));
        assertTrue(packages(desktop().getFolderItems(item(desktop(), FolderItem.class)))
                .contains("com.android.gallery3d"));
    }

    @Test
    public void draggingAnAppOutOfAnOpenFolderPutsItOnTheDesktop() {
        tap(view("Tools"));
        drag(view("Calculator"), 280, 508);

        assertEquals(1, item("com.android.calculator2").getLocation().grid.col);
        assertEquals(2, item("com.android.calculator2").getLocation().grid.row);
        // A folder left with one app gives way to that app.
        assertNull(item(desktop(), FolderItem.class));
        assertEquals(3, item("com.android.deskclock").getLocation().grid.col);
    }

    /** A drag source that keeps what it is told. */
    private static class RecordingSource implements DragSource {
        DropEvent mCompleted;
        boolean mCanceled;

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            mCompleted = dropEvent;
        }

        @Override
        public void onTransferCanceled(Transferable transferable) {
            mCanceled = true;
        }
    }

    @Test
    public void aDropOnTheDesktopTellsAnotherSourceItWasPlacedThereNotKeptForIt() {
        // A drag of the stage's phone icon that the test's own source started.
        RecordingSource source = new RecordingSource();
        PageItemView phone = view("Phone");
        find(TransferView.class).startTransfer(source, 6, new PageItemViewTransferable(phone), 0,
                0);
        RectF from = bounds(phone);
        down(from.centerX(), from.centerY());
        moveTo(280, 508);
        up();

        assertFalse(source.mCanceled);
        assertEquals("placed", 4, source.mCompleted.type);
        assertFalse("not dropped on its source", source.mCompleted.isLocal);
        assertFalse("the source removes what it gave away",
                source.mCompleted.targetPersistent);
        assertNotNull(item("com.android.dialer"));
    }
}
