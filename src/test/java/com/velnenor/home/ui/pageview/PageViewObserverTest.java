/*
 * Exercises the app tray's page view adapter on a running home screen with the tray opened. One
 * test drives the adapter through its model-observer side and records what a registered page view
 * observer hears: the three model events map one-to-one and in order to observer calls, and
 * unregistering stops them. The other test toggles manage mode with a long press and checks that a
 * delete badge view appears under the Calculator item view and then leaves it.
 */
package com.velnenor.home.ui.pageview;

import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.longPress;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.up;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.home.apptray.AppTrayView;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.presenter.view.SimpleBadgeView;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapters of the page views tell their observers (the page view groups) of changes, and
 * put delete badges on the item views in manage mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageViewObserverTest {

    /**
     * Found once in setUp; the first test reads its adapter.
     */
    private AppTrayView mTrayView;

    /** Keeps what it is told. */
    private static class RecordingObserver implements PageViewObserver {
        /**
         * Entries in call order as "content", "item <id>" or "order", so a single list equality
         * checks both which calls came and their order.
         */
        final List<String> mCalls = new ArrayList<>();

        @Override
        public void onContentChanged() {
            mCalls.add("content");
        }

        @Override
        public void onPageItemChanged(long itemId) {
            mCalls.add("item " + itemId);
        }

        @Override
        public void onPageItemOrderChanged() {
            mCalls.add("order");
        }
    }

    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
        mTrayView = find(AppTrayView.class);
        // Opening the tray puts its item views, such as Calculator, in the scene for the view()
        // lookups the tests make.
        tap(scene().findById(R.id.app_tray_button));
    }

    @Test
    public void theAppTrayAdapterTellsItsObserversWhatItsModelTellsIt() {
        PageItemView calculator = view("Calculator");
        PageViewAdapter adapter = mTrayView.mAdapter;
        // The cast requires the adapter to also implement ModelObserver; calling those methods
        // directly drives the adapter without changing the model.
        ModelObserver fromModel = (ModelObserver) adapter;
        RecordingObserver observer = new RecordingObserver();
        adapter.registerObserver(observer);

        fromModel.onModelChanged();
        fromModel.onModelItemChanged(calculator.getItem());
        fromModel.onModelOrderChanged();
        adapter.unregisterObserver(observer);
        // Sent after unregistering; the expected list has no second "content", so this call must
        // reach no observer.
        fromModel.onModelChanged();

        List<String> expected = new ArrayList<>();
        expected.add("content");
        // The item entry carries the unique id of the item passed in, so the adapter must pass on
        // the id of the changed item.
        expected.add("item " + calculator.getItem().getUniqueId());
        expected.add("order");
        assertEquals(expected, observer.mCalls);
    }

    private static boolean hasDeleteBadge(String label) {
        // True when a SimpleBadgeView is anywhere under the labeled item view.
        return find(view(label), SimpleBadgeView.class) != null;
    }

    @Test
    public void manageModePutsDeleteBadgesOnAppsThatCanGoAndTakesThemOffAgain() {
        assertFalse(hasDeleteBadge("Calculator"));

        // The first long press and release enter manage mode; the same gesture again leaves it.
        longPress(360, 1000);
        up();
        assertTrue(hasDeleteBadge("Calculator"));

        longPress(360, 1000);
        up();
        assertFalse(hasDeleteBadge("Calculator"));
    }
}
