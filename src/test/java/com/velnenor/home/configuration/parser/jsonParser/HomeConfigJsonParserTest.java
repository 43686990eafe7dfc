/*
 * Feeds JSON text to HomeConfigJsonParser and checks the result: createConfig either builds
 * per-layer configs, read back through getLayerConfigs by Layers constant, or throws
 * ConfigException, which assertRefused expects. The header is taken from what
 * HomeConfigJsonSerializer writes, so the accepted type is the app's own. The round-trip case
 * compares the serializer's output to the input text character for character, so the input is
 * written in the serializer's key order and format.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JSON form of the home layout: parsing it into layer configs and writing them back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeConfigJsonParserTest {
    /**
     * Intent URI strings as stored in the "intent" field; PHONE names its class in the short
     * ".Class" form and CAMERA in full.
     */
    private static final String PHONE = "#Intent;action=android.intent.action.MAIN;"
            + "category=android.intent.category.LAUNCHER;launchFlags=0x10200000;"
            + "component=com.android.dialer/.DialtactsActivity;end";
    private static final String CAMERA = "#Intent;action=android.intent.action.MAIN;"
            + "category=android.intent.category.LAUNCHER;launchFlags=0x10200000;"
            + "component=com.android.camera2/com.android.camera.CameraLauncher;end";
    private static final String SEARCH =
            "#Intent;action=com.velnenor.home.INTERNAL_FUNCTION;S.type=search;end";
    /** A web page shortcut; its intent's URI form is the page address. */
    private static final String NEWS = "http://example.com/news";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /** The type and version that the app's own serializer writes. */
    private final String mHeader = header(1);

    /**
     * Builds the type and version fields as text for json(); the type comes from a fresh
     * serializer's output, so only the version varies. Checked exceptions are wrapped because
     * mHeader calls this from a field initializer.
     */
    private String header(int version) {
        try {
            String type = new HomeConfigJsonSerializer(mContext, null).createHomeConfigJson()
                    .getString("type");
            return "'type':'" + type + "','version':" + version;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** JSON written with single quotes, for readability. */
    private static String json(String text) {
        // Every single quote is turned into a double quote, so no value written here may contain
        // one; the intents and names used have none.
        return "{" + text.replace('\'', '"') + "}";
    }

    private HomeConfigJsonParser parse(String configuration) throws ConfigException {
        HomeConfigJsonParser parser = new HomeConfigJsonParser(mContext);
        // The parsed layers are read from the parser afterwards, not from what createConfig
        // returns.
        parser.createConfig(configuration);
        return parser;
    }

    private void assertRefused(String configuration) {
        try {
            parse(configuration);
            fail("accepted " + configuration);
        } catch (ConfigException expected) {
            // Refused as it should be.
        }
    }

    @Test
    public void parsingALayoutAndWritingItBackGivesTheSameLayout() throws Exception {
        String layout = json(mHeader
                + ",'stage':{'size':4,'icons':["
                + "{'intent':'" + PHONE + "','position':0},"
                + "{'intent':'" + SEARCH + "','position':1},"
                + "{'name':'News','intent':'" + NEWS + "','position':2}],"
                + "'folders':[{'name':'Photo','icons':[{'intent':'" + CAMERA + "'}],"
                + "'position':3}]},"
                + "'desktop':{'numberOfPanels':3,'defaultPanel':1,"
                + "'dimensions':{'width':4,'height':5},"
                + "'icons':[{'intent':'" + CAMERA + "','panel':2,'x':3,'y':4}],"
                + "'widgets':[],'advanced-widgets':[],"
                + "'folders':[{'name':'Tools','icons':[{'intent':'" + PHONE + "'},"
                + "{'intent':'" + CAMERA + "'}],'panel':0,'x':0,'y':0}]}");

        HomeConfigJsonParser parser = parse(layout);
        List<Config> configs = new ArrayList<>();
        configs.add(parser.getLayerConfigs().get(Layers.STAGE));
        configs.add(parser.getLayerConfigs().get(Layers.DESKTOP));
        String written = new HomeConfigJsonSerializer(mContext, null)
                .createHomeConfigJson(configs.toArray(new Config[0])).toString();

        // The JSON writer escapes each slash as \/, so those are turned back before the strings
        // are compared.
        assertEquals(layout, written.replace("\\/", "/"));
    }

    @Test
    public void aStageWithoutSizeGetsTheSizeOfItsKind() throws Exception {
        HomeConfigJsonParser parser = parse(json(mHeader
                + ",'stage':{'icons':[{'intent':'" + PHONE + "','position':3}]}"
                + ",'stage_dynamic':{'icons':[{'intent':'" + PHONE + "','position':4}]}"));

        // Neither stage gives a size, so each gets the resource value for its own layer kind.
        assertEquals(mContext.getResources().getInteger(R.integer.max_stage_items),
                ((StageConfig) parser.getLayerConfigs().get(Layers.STAGE)).getMaxNumberOfItems());
        assertEquals(mContext.getResources().getInteger(R.integer.max_stage_items_dynamic),
                ((StageConfig) parser.getLayerConfigs().get(Layers.STAGE_DYNAMIC))
                        .getMaxNumberOfItems());
        // The same position 4 accepted on the dynamic stage is refused on the plain stage, whose
        // default size leaves no room for it.
        assertRefused(json(mHeader
                + ",'stage':{'icons':[{'intent':'" + PHONE + "','position':4}]}"));
    }

    @Test
    public void wrongHeadersAndItemsOutsideOrOnTopOfEachOtherAreRefused() {
        // Refused in turn: a foreign type, version 2 of the app's type, two icons in stage cell 1,
        // desktop x 4 with default dimensions, panel 2 of a two-panel desktop, and a folder
        // without icons.
        assertRefused(json("'type':'OtherHome','version':1"));
        assertRefused(json(header(2)));
        assertRefused(json(mHeader + ",'stage':{'size':4,'icons':["
                + "{'intent':'" + PHONE + "','position':1},"
                + "{'intent':'" + CAMERA + "','position':1}]}"));
        assertRefused(json(mHeader + ",'desktop':{'icons':["
                + "{'intent':'" + PHONE + "','panel':1,'x':4,'y':0}]}"));
        assertRefused(json(mHeader + ",'desktop':{'numberOfPanels':2,'icons':["
                + "{'intent':'" + PHONE + "','panel':2,'x':0,'y':0}]}"));
        assertRefused(json(mHeader + ",'desktop':{'folders':[{'name':'Empty'}]}"));
    }
}
