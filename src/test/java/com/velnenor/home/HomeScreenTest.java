/*
 * Robolectric tests that drive the started home screen with taps, swipes, key events and Home
 * intents. They check which activity starts, which of the desktop and the tray is visible, the
 * current desktop page, and the keyboard focus. setUp starts the home screen and finds its
 * DesktopView and AppTrayView. nextStarted takes the next intent the app started, so each call
 * uses up one start. pressHome delivers a new HOME intent to the running activity, as the platform
 * does when Home is pressed.
 */
package com.velnenor.home;

import static com.velnenor.home.host.HomeHost.app;
import static com.velnenor.home.host.HomeHost.bounds;
import static com.velnenor.home.host.HomeHost.desktop;
import static com.velnenor.home.host.HomeHost.find;
import static com.velnenor.home.host.HomeHost.frame;
import static com.velnenor.home.host.HomeHost.home;
import static com.velnenor.home.host.HomeHost.mainView;
import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.settle;
import static com.velnenor.home.host.HomeHost.swipe;
import static com.velnenor.home.host.HomeHost.tap;
import static com.velnenor.home.host.HomeHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.home.apptray.AppTrayView;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The home screen as a user works it: starting apps from its icons, the app tray, the Home and
 * Back keys, turning desktop pages and moving the keyboard focus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {

    /**
     * Found once per test after the start; the tests read the visibility and the current page from
     * these views.
     */
    private DesktopView mDesktopView;
    private AppTrayView mAppTrayView;

    @Before
    public void setUp() throws Exception {
        HomeHost.startHome();
        mDesktopView = find(DesktopView.class);
        mAppTrayView = find(AppTrayView.class);
    }

    /**
     * Gives null when nothing was started, so the assertEquals calls fail with a clear null
     * instead of throwing.
     */
    private static ComponentName nextStarted() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        return started == null ? null : started.getComponent();
    }

    private static void pressHome() {
        // newIntent delivers onNewIntent to the activity that is already running instead of
        // starting a new one.
        home().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
    }

    @Test
    public void tappingStageAndDesktopIconsStartsTheirApps() {
        // Each tap is followed by a check of the one activity it started.
        tap(view("Phone"));
        assertEquals(new ComponentName("com.android.dialer",
                "com.android.dialer.DialtactsActivity"), nextStarted());

        tap(view("Contacts"));
        assertEquals(new ComponentName("com.android.contacts",
                "com.android.contacts.activities.PeopleActivity"), nextStarted());
    }

    @Test
    public void appTrayButtonOpensTheTrayAndBackOrHomeClosesIt() {
        Component trayButton = scene().findById(R.id.app_tray_button);
        tap(trayButton);
        assertTrue(mAppTrayView.isVisible());
        assertNotNull("the tray lists the apps", view("Calculator"));

        // Back is sent to the activity itself; settle lets the tray close before visibility is
        // checked.
        home().get().onBackPressed();
        settle();
        assertFalse(mAppTrayView.isVisible());
        assertTrue(mDesktopView.isVisible());

        tap(trayButton);
        assertTrue(mAppTrayView.isVisible());
        pressHome();
        assertFalse(mAppTrayView.isVisible());
        assertTrue(mDesktopView.isVisible());
    }

    @Test
    public void swipingTurnsTheDesktopPageAndHomeGoesBackToTheHomePage() {
        // There are three desktop pages, 0 to 2, and the home screen starts on the middle one,
        // page 1.
        assertArrayEquals(new int[] {0, 1, 2}, desktop().getPages());
        assertEquals(1, mDesktopView.getCurrentPage());

        // The finger moves 500 pixels to the left along y 500, which turns to the next page, 2.
        swipe(600, 500, 100, 500);
        assertEquals(2, mDesktopView.getCurrentPage());
        // Contacts sits on page 1, so it is not found while page 2 is shown.
        assertNull("the page beside it is shown", view("Contacts"));

        pressHome();
        // Home brings the desktop back to page 1.
        assertEquals(1, mDesktopView.getCurrentPage());
        assertNotNull(view("Contacts"));
    }

    /**
     * Sends a key down and then a key up, drawing a frame after each so the focus change is
     * applied before it is read.
     */
    private static void key(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            home().get().dispatchKeyEvent(new KeyEvent(action, keyCode));
            frame();
        }
    }

    private static PageItemView focused() {
        // The cast assumes the focused item is a PageItemView; any other focused component would
        // throw ClassCastException.
        return (PageItemView) mainView().mKeyboardFocusManager.getFocused();
    }

    @Test
    public void arrowKeysMoveTheFocusAndEnterStartsTheFocusedApp() {
        // A key press takes the window out of touch mode, as the platform does; the home screen
        // then focuses the icon nearest the middle of the screen.
        ReflectionHelpers.callInstanceMethod(mainView().getRootView().getParent(),
                "ensureTouchModeLocally", ClassParameter.from(boolean.class, false));
        // The root view's parent is the window's ViewRootImpl, and ensureTouchModeLocally is
        // hidden, hence the reflection; the frame lets the focus settle before it is read.
        frame();
        RectF first = bounds(focused());
        // The delta of 81 pixels lets either of the two nearest icons pass: with icons 160 pixels
        // apart, centres at 280 and 440 are each 80 pixels from 360.
        assertEquals("Gallery and Settings are as near", 360, first.centerX(), 81);

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        RectF left = bounds(focused());
        // One step left moves the focus 160 pixels (80dp at xhdpi) within the same row.
        assertEquals(first.centerX() - 160, left.centerX(), 1);
        assertEquals(first.centerY(), left.centerY(), 1);

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        PageItemView onStage = focused();
        // Down from the desktop row takes the focus to the stage, whose icons are centred at y
        // 1096 of the 1280-pixel screen.
        assertEquals("the stage", 1096, bounds(onStage).centerY(), 1);

        key(KeyEvent.KEYCODE_ENTER);
        // Enter starts the focused stage app; it is compared by package only.
        assertEquals(onStage.getItem().getPackageName(), nextStarted().getPackageName());
    }
}
