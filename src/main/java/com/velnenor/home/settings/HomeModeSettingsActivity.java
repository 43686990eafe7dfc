/*
 * Shows the home mode toggle layout as a standalone screen and records it as a tracked screen. The
 * action bar's up arrow behaves the same as the back button.
 */
package com.velnenor.home.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

public class HomeModeSettingsActivity extends Activity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_mode_settings_activity_view);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TrackingUtil.setScreen("SettingsHomeMode");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // Up is handled as back, so it finishes this screen rather than starting a parent
            // activity.
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
            default:
                // Every other menu item goes to the default handling.
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
}
