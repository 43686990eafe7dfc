package com.velnenor.home.search;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searching the device's apps from the running home screen: the app tray's search button starts
 * SearchActivity, and what is picked there is launched by the home screen.
 * <p>
 * Native graphics: the platform gives an app its label only when it can measure the label's
 * glyphs; otherwise the apps are named by their packages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {

    private Activity mHome;

    @Before
    public void startHome() throws Exception {
        HomeHost.installApp("com.example.photocam", "com.example.photocam.Main", "Photo Camera");
        HomeHost.installApp("com.example.camara", "com.example.camara.Main", "C\u00e0mara");
        mHome = HomeHost.startHome().get();
    }

    @Test
    public void searchFromTheAppTrayLaunchesThePickedAppAndSuggestsItNextTime() {
        IntentForResult request = tapAppTraySearch();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent)
                .setup().get();
        // Online search is on: the recommendations' heading shows, though they cannot load.
        assertEquals(Arrays.asList("Suggested apps", "Recommended apps"), labels(search));

        EditText edit = search.findViewById(R.id.home_search_apps_edit_text);
        edit.setText("came");
        HomeHost.idle();
        // The best match completes the typed text.
        assertEquals("Camera", edit.getText().toString());
        assertEquals(Arrays.asList("Camera", "Photo Camera", "Search Google Play for %1$s"),
                labels(search));

        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(mHome).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        // The user comes back to the home screen.
        HomeHost.home().resume();
        HomeHost.idle();
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.camera2", launched.getComponent().getPackageName());

        request = tapAppTraySearch();
        search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        assertEquals(Arrays.asList("Suggested apps", "Camera", "Recommended apps"),
                labels(search));
    }

    @Test
    public void searchRanksLabelPrefixBeforeWordPrefixAndIgnoresAccents() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                tapAppTraySearch().intent).setup().get();
        EditText edit = search.findViewById(R.id.home_search_apps_edit_text);

        edit.setText("cam");
        HomeHost.idle();
        assertEquals(Arrays.asList("Camera", "C\u00e0mara", "Photo Camera",
                "Search Google Play for %1$s"), labels(search));

        edit.setText("c\u00e0m");
        HomeHost.idle();
        assertEquals(Arrays.asList("C\u00e0mara", "Camera", "Photo Camera",
                "Search Google Play for %1$s"), labels(search));
    }

    @Test
    public void enterWithoutAMatchSearchesGooglePlay() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                tapAppTraySearch().intent).setup().get();
        EditText edit = search.findViewById(R.id.home_search_apps_edit_text);
        // The desktop's Tools folder opens on the desktop: the app tray's search leaves it out.
        edit.setText("too");
        HomeHost.idle();
        assertEquals(Arrays.asList("Search Google Play for %1$s"), labels(search));

        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent market = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=too&c=apps", market.getDataString());

        // A query with an ampersand reaches the store whole.
        edit.setText("r&b");
        HomeHost.idle();
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("market://search?q=r%26b&c=apps",
                shadowOf(search).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchItemOnTheAutomaticStageStartsSearch() {
        // The automatic desktop's stage has the search internal function.
        HomeSettingsPreferenceManager.updateAutomaticDesktopSetting(true, "HomeDialog", mHome);
        HomeHost.await(() -> searchItem() != null && view(searchItem()) != null);
        tap(view(searchItem()));
        HomeHost.waitUntil(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        IntentForResult request = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void swipeDownOnTheDesktopStartsSearchAndAPickedDesktopFolderOpens() {
        HomeHost.swipe(360, 300, 360, 800);
        HomeHost.waitUntil(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        IntentForResult request = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
        HomeHost.home().pause();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent)
                .setup().get();
        EditText edit = search.findViewById(R.id.home_search_apps_edit_text);
        edit.setText("too");
        HomeHost.idle();
        assertEquals("Tools", edit.getText().toString());

        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(mHome).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        HomeHost.home().resume();
        HomeHost.settle();
        assertTrue(scene().findById(R.id.open_folder).isVisible());
    }

    /** Opens the app tray and taps its search button; returns the home screen's request. */
    private IntentForResult tapAppTraySearch() {
        // Requests made before (a launch, the first search's welcome screen) are done with.
        while (shadowOf(mHome).getNextStartedActivityForResult() != null) {
            continue;
        }
        if (!scene().findById(R.id.app_tray_search_button).isVisible()) {
            tap(scene().findById(R.id.app_tray_button));
        }
        tap(scene().findById(R.id.app_tray_search_button));
        HomeHost.waitUntil(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null);
        // The search activity comes over the home screen.
        HomeHost.home().pause();
        return shadowOf(mHome).getNextStartedActivityForResult();
    }

    /** The labels of the entries the search list shows. */
    private static List<String> labels(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.home_search_apps_recycler_view);
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            labels.add(adapter.mSearchEntries.get(i).getLabel());
        }
        return labels;
    }

    /** The search internal function of the stage, or null. */
    private static Item searchItem() {
        for (Item item : app().getStageModel().getItems()) {
            if (item instanceof InternalFunctionItem
                    && "search".equals(((InternalFunctionItem) item).getType())) {
                return item;
            }
        }
        return null;
    }
}
