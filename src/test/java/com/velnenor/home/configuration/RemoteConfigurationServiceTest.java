/*
 * Drives the configuration commands as another app would: setUp starts the home and registers a
 * receiver for the callback action, and send attaches a PendingIntent for that action to each
 * command, delivers it and waits for the first answer. Answers carry a "success" flag and, for
 * reads, the layout as a JSON string, which the tests edit with org.json and send back. Results
 * are checked on the stage model's item positions.
 */
package com.velnenor.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.model.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another app reads the home layout as JSON and sets it, through broadcasts whose answer comes
 * back through the callback PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationServiceTest {
    private static final String CALLBACK = "com.example.remote.CONFIGURATION_DONE";
    private static final ActivityItem PHONE = new ActivityItem("com.android.dialer",
            "com.android.dialer.DialtactsActivity");
    private static final ActivityItem CAMERA = new ActivityItem("com.android.camera2",
            "com.android.camera.CameraLauncher");

    private HomeApplication mApp;
    /**
     * Filled by the receiver and cleared by send before each command, so its first element is the
     * answer to the latest command.
     */
    private final List<Intent> mAnswers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = HomeHost.app();
        HomeHost.startHome();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAnswers.add(intent);
            }
        }, new IntentFilter(CALLBACK));
    }

    /** Sends a command as another app does, runs the service it starts and returns the answer. */
    private Intent send(Intent command) {
        mAnswers.clear();
        // FLAG_MUTABLE lets the answering side fill in its result extras when it sends this
        // PendingIntent; with an immutable one those extras would be dropped. The same request
        // code and intent give back the same PendingIntent each time.
        command.putExtra("callback", PendingIntent.getBroadcast(mApp, 0, new Intent(CALLBACK),
                PendingIntent.FLAG_MUTABLE));
        HomeHost.deliver(command);
        // The command is handled by a service that answers later, so the test waits until the
        // receiver has recorded an answer.
        HomeHost.waitUntil(() -> !mAnswers.isEmpty());
        return mAnswers.get(0);
    }

    private String getConfiguration() throws Exception {
        Intent answer = send(new Intent("com.velnenor.home.action.GET_CONFIGURATION"));
        assertTrue(answer.getBooleanExtra("success", false));
        return answer.getStringExtra("configuration");
    }

    private Intent setConfiguration(String configuration) throws Exception {
        return send(new Intent("com.velnenor.home.action.SET_CONFIGURATION")
                .putExtra("configuration", configuration));
    }

    /**
     * Finds the model's own item equal to the given one and reads its position; an item not in the
     * model gives index -1 and get fails.
     */
    private static int positionOn(Model model, Item item) {
        List<Item> items = model.getItems();
        return items.get(items.indexOf(item)).getLocation().position;
    }

    /** The stage icon whose intent names this activity. */
    private static JSONObject stageIcon(JSONObject configuration, ActivityItem activity)
            throws Exception {
        // An icon matches when its intent URI holds "component=<package>/" and the class name's
        // last dotted part, so PHONE matches both the short ".DialtactsActivity" form and the full
        // class name; returns null if none match.
        JSONArray icons = configuration.getJSONObject("stage").getJSONArray("icons");
        for (int i = 0; i < icons.length(); i++) {
            if (icons.getJSONObject(i).getString("intent").contains(
                    "component=" + activity.getPackageName() + "/")
                    && icons.getJSONObject(i).getString("intent").contains(
                    activity.getName().substring(activity.getName().lastIndexOf('.')))) {
                return icons.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theLayoutReadOutCanBeSetBackAndChanged() throws Exception {
        String layout = getConfiguration();
        Model stage = mApp.getStageModel();

        assertTrue(setConfiguration(layout).getBooleanExtra("success", false));
        // Setting back the layout just read changes nothing, so a second read gives the identical
        // string.
        assertEquals(layout, getConfiguration());

        JSONObject moved = new JSONObject(layout);
        // Phone goes to position 3 and camera to 0 in one layout; both new positions are then read
        // from the live stage model.
        stageIcon(moved, PHONE).put("position", 3);
        stageIcon(moved, CAMERA).put("position", 0);
        assertTrue(setConfiguration(moved.toString()).getBooleanExtra("success", false));
        assertEquals(0, positionOn(stage, CAMERA));
        assertEquals(3, positionOn(stage, PHONE));
    }

    @Test
    public void aLayoutOutsideTheStageIsRefusedAndChangesNothing() throws Exception {
        JSONObject layout = new JSONObject(getConfiguration());
        stageIcon(layout, CAMERA).put("position", 4);

        Intent answer = setConfiguration(layout.toString());

        assertFalse(answer.getBooleanExtra("success", true));
        // The refused layout left the camera at 3, its position before the change.
        assertEquals(3, positionOn(mApp.getStageModel(), CAMERA));
        assertFalse(setConfiguration("{\"type\":\"OtherHome\",\"version\":1}")
                .getBooleanExtra("success", true));

        // The same icon twice in one cell passes the overlap check; the model takes only one,
        // and the old items come back alone.
        List<Item> before = new ArrayList<>(mApp.getStageModel().getItems());
        JSONObject twice = new JSONObject(getConfiguration());
        // The copy is made through its string form, so the added icon is a separate object with
        // the same intent and position.
        twice.getJSONObject("stage").getJSONArray("icons")
                .put(new JSONObject(stageIcon(twice, CAMERA).toString()));
        assertFalse(setConfiguration(twice.toString()).getBooleanExtra("success", true));
        assertEquals(before, mApp.getStageModel().getItems());
    }

    @Test
    public void aConfigurationWithoutLayersIsAnswered() throws Exception {
        JSONObject layout = new JSONObject(getConfiguration());
        JSONObject noLayers = new JSONObject().put("type", layout.get("type"))
                .put("version", layout.get("version"));
        // Type and version are copied from a real read so only the missing layers differ; with no
        // layer object the set still reports success.
        assertTrue(setConfiguration(noLayers.toString()).getBooleanExtra("success", false));
    }
}
