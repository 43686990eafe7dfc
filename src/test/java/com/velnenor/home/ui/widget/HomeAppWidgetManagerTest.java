/*
 * Tests HomeAppWidgetManager against a Robolectric AppWidgetManager shadow holding two providers:
 * a resizable clock and a note widget that has a configure activity. HomeHost.widgetService
 * records in mDeletedIds the ids handed back to the platform and reads mHostIds as the host's ids,
 * so tests can see which ids are freed. Registration is asynchronous: register waits until a
 * callback result lands in mResults or the fake intent handler gains a listener, and answer
 * completes the newest pending activity. Other tests cover span arithmetic from provider sizes,
 * caching of AppWidget objects per id, removal by id or provider, and the static validity and
 * uniqueness checks.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.resources.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of widget registration, spans, lookups and removal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
public class HomeAppWidgetManagerTest {

    private static final String PKG = "com.example.clock";

    /**
     * Both providers share PKG, so removal by provider has to match the class name, not just the
     * package.
     */
    private static final ComponentName CLOCK = new ComponentName(PKG, PKG + ".ClockWidget");

    private static final ComponentName NOTE = new ComponentName(PKG, PKG + ".NoteWidget");

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Filled in the order ids are deleted; tests compare it as a list, so that order matters.
     */
    private final List<Integer> mDeletedIds = new ArrayList<Integer>();

    /** The ids the platform holds for the app's host. */
    private int[] mHostIds = new int[0];

    /**
     * Set on the manager only in the first test; without it, a refused bind cannot ask the user
     * and fails instead.
     */
    private final FakeIntentHandler mIntentHandler = new FakeIntentHandler();

    /**
     * Callback outcomes as strings: "registered <short class name> <id>", "failed" or "canceled".
     */
    private final List<String> mResults = new ArrayList<String>();

    private ShadowAppWidgetManager mPlatform;

    private HomeAppWidgetManager mManager;

    @Before
    public void setUp() throws Exception {
        // A supplier rather than the array itself, so a later assignment to mHostIds, as in the
        // removal test, is what the host reports.
        HomeHost.widgetService(mDeletedIds, () -> mHostIds);
        mPlatform = shadowOf(AppWidgetManager.getInstance(mApp));
        // Cells are 160 px (80dp at xhdpi). The default span adds the platform's widget padding,
        // the minimum span the app's own (4dp a side).
        AppWidgetProviderInfo clock = provider(CLOCK, 330, 150);
        // The resize minimums decide the minimum span and the plain minimums the default span; the
        // span test traces both.
        clock.minResizeWidth = 150;
        clock.minResizeHeight = 140;
        clock.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        mPlatform.addInstalledProvider(clock);
        AppWidgetProviderInfo note = provider(NOTE, 100, 100);
        // A configure activity makes a NOTE registration wait for the user's answer instead of
        // reporting at once.
        note.configure = new ComponentName(PKG, PKG + ".NoteSetup");
        mPlatform.addInstalledProvider(note);

        ResourceManager resourceManager = new ResourceManager(mApp);
        resourceManager.loadConfiguration(null);
        mManager = new HomeAppWidgetManager(mApp, new Worker("test", 0), resourceManager);
    }

    /**
     * Sizes are in px as the shadow stores them, and the span arithmetic in the span test uses
     * them directly.
     */
    private static AppWidgetProviderInfo provider(ComponentName component, int minWidth,
            int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = PKG;
        info.providerInfo.name = component.getClassName();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        return info;
    }

    /** Registers the provider with the id the host hands out, and waits for the result. */
    private void register(ComponentName provider, int appWidgetId) {
        // Fixes the id the host allocates next, so expectations can name it.
        shadowOf(mManager.getHomeAppWidgetHost()).setAppWidgetIdToAllocate(appWidgetId);
        // Counts taken before the call let the wait spot either outcome: a new callback result, or
        // a new activity-result listener when the manager launches an activity and waits on it.
        int results = mResults.size();
        int launches = mIntentHandler.mListeners.size();
        mManager.registerAppWidgetAsync(provider.getPackageName(), provider.getClassName(),
                Process.myUserHandle(), new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                    @Override
                    public void onAppWidgetRegistered(ComponentName componentName, int id) {
                        mResults.add("registered " + componentName.getShortClassName() + " " + id);
                    }

                    @Override
                    public void onAppWidgetRegistrationFailed(boolean canceled) {
                        mResults.add(canceled ? "canceled" : "failed");
                    }
                }, new Handler(Looper.getMainLooper()));
        HomeHost.waitUntil(() -> mResults.size() > results
                || mIntentHandler.mListeners.size() > launches);
    }

    /** The user leaves the activity the app started last, with the given result. */
    private void answer(int resultCode) {
        // Takes the newest listener, so each call answers the most recent launch and consumes its
        // listener; the request code passed is 0 and the data null.
        mIntentHandler.mListeners.remove(mIntentHandler.mListeners.size() - 1)
                .onActivityResult(0, resultCode, null);
        // Lets the work the result sets off run before the test checks the outcome.
        HomeHost.idle();
    }

    @Test
    public void allowedBindRegistersAndAConfigureActivityDecidesForProvidersThatHaveOne() {
        // With binding allowed, CLOCK registers at once and no activity is launched.
        mPlatform.setAllowedToBindAppWidgets(true);
        mManager.setIntentHandler(mIntentHandler);

        register(CLOCK, 7);
        assertEquals(List.of("registered .ClockWidget 7"), mResults);
        assertTrue(mIntentHandler.mLaunched.isEmpty());

        // NOTE has a configure activity, so registering it launches configure for id 8 and reports
        // nothing until answer.
        register(NOTE, 8);
        assertEquals(List.of("configure 8"), mIntentHandler.mLaunched);
        answer(Activity.RESULT_OK);
        // Canceling the configure activity for id 9 reports "canceled" and frees 9; the accepted
        // id 8 stays bound.
        register(NOTE, 9);
        answer(Activity.RESULT_CANCELED);

        assertEquals(List.of("registered .ClockWidget 7", "registered .NoteWidget 8", "canceled"),
                mResults);
        assertEquals(List.of(9), mDeletedIds);
    }

    @Test
    public void withoutTheHomeScreenARefusedBindFailsAndFreesTheId() {
        // Binding is refused and no intent handler is set, so the manager cannot ask the user: the
        // callback reports "failed" and id 3 is freed.
        register(CLOCK, 3);
        assertEquals(List.of("failed"), mResults);
        assertTrue(mIntentHandler.mLaunched.isEmpty());

        shadowOf(mManager.getHomeAppWidgetHost()).setAppWidgetIdToAllocate(4);
        // The synchronous form returns 0 on the same refusal and frees the allocated id 4 as well.
        assertEquals(0, mManager.registerAppWidgetIdSync(PKG, CLOCK.getClassName(),
                Process.myUserHandle()));
        assertEquals(List.of(3, 4), mDeletedIds);

        mPlatform.setAllowedToBindAppWidgets(true);
        // Once binding is allowed, the same call returns the allocated id 4 and frees nothing
        // more.
        assertEquals(4, mManager.registerAppWidgetIdSync(PKG, CLOCK.getClassName(),
                Process.myUserHandle()));
        assertEquals(List.of(3, 4), mDeletedIds);
    }

    @Test
    public void spansAndResizeModeComeFromTheProviderAndAnUnknownIdHasNone() {
        // Binding id 11 to CLOCK in the shadow is all the lookups below rely on.
        mPlatform.bindAppWidgetId(11, CLOCK);

        // (330 + 2 * 16) / 160 and (150 + 2 * 16) / 160, rounded up.
        assertArrayEquals(new int[] {3, 2}, mManager.getDefaultSpanXY(11));
        // (150 + 2 * 8) / 160 and (140 + 2 * 8) / 160, rounded up.
        assertArrayEquals(new int[] {2, 1}, mManager.getMinimumSpanXY(11));
        assertEquals(AppWidgetProviderInfo.RESIZE_BOTH, mManager.getResizeMode(11));

        // An unknown id gives RESIZE_NONE instead of throwing, unlike the two span lookups that
        // follow.
        assertEquals(AppWidgetProviderInfo.RESIZE_NONE, mManager.getResizeMode(99));
        try {
            mManager.getDefaultSpanXY(99);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            mManager.getMinimumSpanXY(99);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void widgetsAreKeptPerIdAndRemovedPerIdOrProvider() {
        mPlatform.bindAppWidgetId(11, CLOCK);
        mPlatform.bindAppWidgetId(12, NOTE);
        mPlatform.bindAppWidgetId(13, CLOCK);
        mHostIds = new int[] {11, 12, 13};

        // The first lookup makes the AppWidget and the second, for the same id and provider,
        // returns that same object, so widgets are cached per id.
        AppWidget widget = mManager.getRegisteredAppWidget(11, PKG, CLOCK.getClassName());
        assertSame(widget, mManager.getRegisteredAppWidget(11, PKG, CLOCK.getClassName()));
        // A class name that does not match the provider bound to the id gives null, as does an id
        // that was never bound.
        assertNull(mManager.getRegisteredAppWidget(11, PKG, NOTE.getClassName()));
        assertNull(mManager.getRegisteredAppWidget(99, PKG, CLOCK.getClassName()));
        // Destroying drops the cached widget but keeps the id.
        mManager.destroyAppWidget(11);
        assertNotSame(widget, mManager.getRegisteredAppWidget(11, PKG, CLOCK.getClassName()));
        assertTrue(mDeletedIds.isEmpty());

        // Removing by provider deletes only the ids bound to CLOCK, 11 and 13, and leaves NOTE's
        // 12.
        mManager.removeAppWidget(PKG, CLOCK.getClassName());
        assertEquals(List.of(11, 13), mDeletedIds);
        mDeletedIds.clear();
        // Deletes each id the host reports through mHostIds: 11, 12 and 13.
        mManager.deleteAllWidgets();
        assertEquals(List.of(11, 12, 13), mDeletedIds);
    }

    @Test
    public void validAndUniqueWidgetItems() {
        mPlatform.bindAppWidgetId(11, CLOCK);
        WidgetItem clock = new WidgetItem(11, PKG, CLOCK.getClassName(), Process.myUserHandle());

        // Validity needs the id bound to the same provider class; id 11 with NOTE's class fails,
        // and so does id 0.
        assertTrue(HomeAppWidgetManager.isValidAppWidget(mApp, clock));
        assertFalse(HomeAppWidgetManager.isValidAppWidget(mApp,
                new WidgetItem(11, PKG, NOTE.getClassName(), Process.myUserHandle())));
        assertFalse(HomeAppWidgetManager.isValidAppWidget(mApp,
                new WidgetItem(0, PKG, CLOCK.getClassName(), Process.myUserHandle())));

        List<Item> items = Arrays.<Item>asList(clock);
        // Uniqueness compares app widget ids alone: a different class with the same id 11 still
        // clashes.
        assertFalse(HomeAppWidgetManager.isUniqueWidgetId(items,
                new WidgetItem(11, PKG, NOTE.getClassName())));
        assertTrue(HomeAppWidgetManager.isUniqueWidgetId(items,
                new WidgetItem(12, PKG, NOTE.getClassName())));
        // Two items with id 0 count as unique, so id 0 is exempt from the clash check.
        assertTrue(HomeAppWidgetManager.isUniqueWidgetId(Arrays.<Item>asList(
                new WidgetItem(0, PKG, NOTE.getClassName())),
                new WidgetItem(0, PKG, CLOCK.getClassName())));
    }

    /** The home screen's side of the bind and configure activities. */
    private static class FakeIntentHandler implements IntentHandler {
        /**
         * The action of each intent launched for a result, or "configure <id>" for each configure
         * launch.
         */
        final List<String> mLaunched = new ArrayList<String>();

        /**
         * Kept in registration order; answer removes and calls the last one.
         */
        final List<ActivityResultHandler.ActivityResultListener> mListeners =
                new ArrayList<ActivityResultHandler.ActivityResultListener>();

        /**
         * Counts up from 100, so each generateUniqueRequestCode call returns a new code.
         */
        private int mRequestCode = 100;

        @Override
        public void launchActivity(Intent intent) {
        }

        @Override
        public void launchActivityForResult(Intent intent, int requestCode, String errorMsg) {
            mLaunched.add(intent.getAction());
        }

        @Override
        public void launchActivityForResult(Intent intent, int requestCode, String errorMsg,
                Bundle extras) {
            // Delegates so that launches with extras are recorded the same way as those without.
            launchActivityForResult(intent, requestCode, errorMsg);
        }

        @Override
        public void launchAppWidgetConfigureActivityForResult(int appWidgetId,
                int activityResultId, int requestCodeAddToHome, Bundle extras, String errorMsg) {
            mLaunched.add("configure " + appWidgetId);
        }

        @Override
        public int generateUniqueRequestCode() {
            return mRequestCode++;
        }

        @Override
        public void addActivityResultListener(int requestCode,
                ActivityResultHandler.ActivityResultListener listener) {
            mListeners.add(listener);
        }

        @Override
        public boolean isRequestPending() {
            // Always false, so no launch sees an earlier request as still pending.
            return false;
        }
    }
}
