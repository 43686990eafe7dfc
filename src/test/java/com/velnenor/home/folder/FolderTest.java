/*
 * Opens, reorders, renames and deletes the default desktop's first folder through touches on the
 * running home screen. setUp starts the home screen and keeps that folder's model object in
 * mTools. Each test then drives it with HomeHost's taps, drags and dialog presses. Checks compare
 * the live model and drawn views against storage. Storage writes run on a worker, so stored
 * results are polled with await rather than read at once.
 */
package com.velnenor.home.folder;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.dialog;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.home;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.mainView;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.point;
import static com.velnenor.home.host.HomeHost.press;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.deletearea.DeleteDropZoneView;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The "Tools" folder of the default desktop (Calculator, Clock), opened, changed and deleted
 * through the running home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FolderTest {
    /**
     * The same object is checked after the rename, so the model renames it in place.
     */
    private FolderItem mTools;

    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
        // The first folder in the desktop model, or null if it has none.
        mTools = item(desktop(), FolderItem.class);
    }

    @Test
    public void openedFolderShowsItsAppsWhichCanBeReorderedAndIsRenamed() {
        tap(view(mTools));
        GridView open = scene().findById(R.id.open_folder);
        assertTrue(open.isVisible());
        // The folder's app order as storage holds it, the order the drag below is checked against.
        List<Item> apps = folderManager().getFolderItems(mTools);
        assertEquals(List.of("com.android.calculator2", "com.android.deskclock"),
                packages(apps));
        PageItemView calculator = open.getItemView(apps.get(0));
        PageItemView clock = open.getItemView(apps.get(1));
        assertNotNull(calculator);

        // A point past the clock's middle; the await below expects a drop there to put Calculator
        // after Clock.
        float[] target = point(clock, 0.6f, 0.6f);
        // pickUp leaves the finger down. moveTo goes there in eight frames and holds for five
        // more, and up waits for the drop's transfer to end.
        pickUp(calculator);
        moveTo(target[0], target[1]);
        up();
        await(() -> List.of("com.android.deskclock", "com.android.calculator2")
                .equals(packages(folderManager().getFolderItems(mTools))));

        tap(scene().findById(R.id.open_folder_header_button));
        AlertDialog name = dialog("folderNameDialog");
        // The dialog's EditText is found by a depth-first search of its window's view tree.
        editText(name.getWindow().getDecorView()).setText("Utilities");
        press(name, AlertDialog.BUTTON_POSITIVE);
        await(() -> "Utilities".equals(storedFolder().getName()));
        assertEquals("Utilities", mTools.getName());

        // Back closes the open folder, and settle lets its closing animation end so the component
        // is gone from the scene.
        home().get().onBackPressed();
        settle();
        assertNull(scene().findById(R.id.open_folder));
    }

    @Test
    public void aFolderDroppedOnTheDeleteAreaIsDeletedOnlyWhenTheUserAgrees() {
        dragToDeleteArea();
        // The drop stops at the confirmation dialog; declining keeps the folder both in the model
        // and on screen.
        press(dialog("folderDeleteDialog"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(desktop().getItems().contains(mTools));
        assertNotNull(view(mTools));

        dragToDeleteArea();
        press(dialog("folderDeleteDialog"), AlertDialog.BUTTON_POSITIVE);
        // Deletion from storage is asynchronous, so it is polled until no folder is stored.
        await(() -> storedFolder() == null);
        assertFalse(desktop().getItems().contains(mTools));
    }

    /** Drags the folder up onto the delete area at the top of the screen and lets it go. */
    private void dragToDeleteArea() {
        pickUp(view(mTools));
        // 60 px from the top, where the delete area appears during a drag. It is checked before
        // letting go, while it is still shown.
        moveTo(mainView().getWidth() / 2f, 60);
        assertTrue(find(DeleteDropZoneView.class).isVisible());
        up();
    }

    private static FolderManager folderManager() {
        return StorageManager.getFolderManager(app(), null, null);
    }

    private static FolderItem storedFolder() {
        // Returns the first stored folder on the desktop page view, or null once none remains.
        for (Item item : StorageManager.getStorage(app()).getPageViewItems("desktop")) {
            if (item instanceof FolderItem) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // A non-ViewGroup ends the loop at once. Children are searched in order and the first
        // EditText found wins; the result is null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
