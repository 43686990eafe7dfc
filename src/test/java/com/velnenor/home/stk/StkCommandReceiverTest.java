/*
 * Feeds hand-built SIM toolkit command broadcasts to the home app and checks what it keeps.
 * stkCommand builds the CatCmdMessage through reflection on the telephony classes, optionally
 * tagged with a slot. deliver reports how many services a broadcast started. setUp starts a new
 * process and installs the toolkit app under the label Toolkit, so the rename test can watch the
 * label change away from it.
 */
package com.velnenor.home.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.CommandDetails;
import com.android.internal.telephony.cat.CommandParams;
import com.android.internal.telephony.cat.Menu;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.host.HomeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The SIM toolkit's set-up-menu command gives the SIM toolkit app the name of the SIM's menu.
 */
@RunWith(RobolectricTestRunner.class)
// The platform trims app labels with text measurement, which needs native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StkCommandReceiverTest {
    private static final String STK = "com.android.stk";

    private HomeApplication mApp;

    @Before
    public void setUp() {
        // newProcess comes first, and app() is read after it, so mApp is the application of that
        // new process.
        HomeHost.newProcess();
        mApp = HomeHost.app();
        HomeHost.installApp(STK, STK + ".StkLauncherActivity", "Toolkit");
    }

    /** The command broadcast the SIM toolkit service sends. */
    private static Intent stkCommand(AppInterface.CommandType type, String title, Integer slot)
            throws Exception {
        // CommandDetails is built empty and given only the command type, as the enum's numeric
        // value.
        CommandDetails details = ReflectionHelpers.callConstructor(CommandDetails.class);
        details.typeOfCommand = type.value();
        Menu menu = new Menu();
        menu.title = title;
        // SelectItemParams wraps the details and a menu holding the title, with its boolean
        // argument passed as false.
        Object params = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.telephony.cat.SelectItemParams"),
                ClassParameter.from(CommandDetails.class, details),
                ClassParameter.from(Menu.class, menu),
                ClassParameter.from(boolean.class, false));
        CatCmdMessage message = ReflectionHelpers.callConstructor(CatCmdMessage.class,
                ClassParameter.from(CommandParams.class, params));
        Intent intent = new Intent("android.intent.action.stk.command");
        intent.putExtra("STK CMD", message);
        // A null slot leaves the extra out, and the rename test sends its command that way.
        if (slot != null) {
            intent.putExtra("SLOT_ID", slot);
        }
        return intent;
    }

    /** Delivers the broadcast and runs the services it started; returns how many. */
    private static int deliver(Intent broadcast) {
        return HomeHost.deliver(broadcast).size();
    }

    @Test
    public void setUpMenuTitleRenamesTheSimToolkitIcon() throws Exception {
        HomeHost.startHome();
        DesktopModel desktop = mApp.getDesktopModel();
        ActivityItem stk = new ActivityItem(STK, STK + ".StkLauncherActivity");
        stk.setPageViewName("desktop");
        // The toolkit activity is placed in the first free desktop location, and the test waits
        // until its resource carries the installed label Toolkit. Any later label change can then
        // only come from the command.
        desktop.addItemAtFirstVacantLocation(stk, 1, 1, 1);
        HomeHost.await(() -> desktop.getResource(stk) != null
                && "Toolkit".equals(desktop.getResource(stk).getLabel()));

        // The set-up-menu command starts one service, and the title's leading and trailing spaces
        // are trimmed, giving the label My Operator.
        assertEquals(1, deliver(stkCommand(AppInterface.CommandType.SET_UP_MENU, " My Operator ",
                null)));
        HomeHost.await(() -> "My Operator".equals(desktop.getResource(stk).getLabel()));
    }

    @Test
    public void onlySetUpMenuCommandsOfTheFirstTwoSlotsAreKept() throws Exception {
        StkManager stkManager = mApp.getStkManager();
        // Slot 1 keeps its title under index 1 and ties it to the activity with suffix 2, while
        // the unsuffixed activity gets none.
        assertEquals(1, deliver(stkCommand(AppInterface.CommandType.SET_UP_MENU, "Second SIM", 1)));
        HomeHost.waitUntil(() -> "Second SIM".equals(stkManager.getSetUpMenuTitle(1)));
        assertEquals("Second SIM", stkManager.getSetUpMenuTitle(
                new ActivityItem(STK, STK + ".StkLauncherActivity2")));
        assertNull(stkManager.getSetUpMenuTitle(new ActivityItem(STK, STK + ".StkLauncherActivity")));

        // Slot 2, a command other than set-up-menu, and a broadcast without any command each start
        // no service.
        assertEquals(0, deliver(stkCommand(AppInterface.CommandType.SET_UP_MENU, "Third SIM", 2)));
        assertEquals(0, deliver(stkCommand(AppInterface.CommandType.SELECT_ITEM, "Menu", 0)));
        assertEquals(0, deliver(new Intent("android.intent.action.stk.command")));
        // The select-item command stored nothing for slot 0.
        assertNull(stkManager.getSetUpMenuTitle(0));
    }
}
