package com.velnenor.home.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.Menu;
import com.velnenor.home.util.HomeUtils;

/**
 * Receives Set Up Menu commands from any Sim Toolkit applications and stores
 * the title, so that the value can be used to insert the correct name of the
 * Sim Toolkit application if needed.
 * <p>
 * The title differs between each sim card, so the slot id is fetched from the intent
 * and stored with the title.
 * <p>
 * Saves the title in {@link com.velnenor.home.ApplicationPreferenceManager ApplicationPreferenceManager}
 * through the {@link StkCommandService}.
 */
public class StkCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the STK command broadcast is handled; any other action reaching this receiver is
        // ignored.
        if ("android.intent.action.stk.command".equals(action)) {
            handleCommandMessage(context, intent);
        }
    }

    private void handleCommandMessage(Context context, Intent intent) {
        // The extra may be absent; a null message is dropped without any further work.
        final CatCmdMessage cmdMessage = (CatCmdMessage)
                intent.getParcelableExtra("STK CMD");
        if (cmdMessage != null) {
            final AppInterface.CommandType type = cmdMessage.getCmdType();
            if (type == AppInterface.CommandType.SET_UP_MENU) {
                Menu menu = cmdMessage.getMenu();
                if (menu != null) {
                    // A broadcast without SLOT_ID is treated as coming from the first slot (0).
                    int slotId = intent.getIntExtra("SLOT_ID", 0);
                    // Only the first two sim slots are supported
                    if (slotId == 0 || slotId == 1) {
                        Intent service = new Intent(context, StkCommandService.class);
                        service.putExtra("set_up_menu_title", menu.title);
                        service.putExtra("SLOT_ID", slotId);
                        // Storing is handed to an IntentService so the preference read and write
                        // run on its worker thread, not in onReceive.
                        HomeUtils.startServiceSafely(context, service);
                    }
                }
            }
        }
    }
}
