package com.velnenor.home.stage;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.await;
import static com.velnenor.home.host.HomeHost.item;
import static com.velnenor.home.host.HomeHost.moveTo;
import static com.velnenor.home.host.HomeHost.packages;
import static com.velnenor.home.host.HomeHost.pickUp;
import static com.velnenor.home.host.HomeHost.point;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The fixed stage of the manual desktop (Phone, Messaging, Browser, Camera), used through the
 * running home screen. (A tapped stage app starts: see HomeScreenTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StageTest {

    @Test
    public void itemsMoveBetweenTheStageAndTheDesktop() throws Exception {
        HomeHost.startHome();
        // A desktop app dropped on a stage app makes a folder of both in its place.
        float[] phone = point(stageView("com.android.dialer"), 0.5f, 0.5f);
        pickUp(view(item("com.android.contacts")));
        moveTo(phone[0], phone[1]);
        up();
        await(() -> stageItem(0) instanceof FolderItem);
        assertEquals(List.of("com.android.dialer", "com.android.contacts"), packages(
                StorageManager.getFolderManager(app(), null, null)
                        .getFolderItems((FolderItem) stageItem(0))));
        assertNull(item("com.android.contacts"));

        // A stage app dragged onto the desktop leaves the stage.
        PageItemView browser = stageView("com.android.browser");
        float[] cell = point(view(item("com.android.gallery3d")), 0.5f, 0.6f);
        pickUp(browser);
        moveTo(cell[0], cell[1] - 2 * browser.getHeight());
        up();
        assertNull(item(app().getStageModel(), "com.android.browser"));
        assertEquals(1, item("com.android.browser").getLocation().page);
    }

    private static PageItemView stageView(String packageName) {
        return view(item(app().getStageModel(), packageName));
    }

    private static Item stageItem(int position) {
        for (Item item : app().getStageModel().getItems()) {
            if (item.getLocation().position == position) {
                return item;
            }
        }
        return null;
    }
}
