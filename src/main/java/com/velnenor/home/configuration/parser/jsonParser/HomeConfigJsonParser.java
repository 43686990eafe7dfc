package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config parser for the Home app.
 */
public class HomeConfigJsonParser {

    private static final String TAG = HomeConfigJsonParser.class.getSimpleName();

    private final Context mContext;

    /**
     * Keyed by layer. Repeated createConfig calls replace entries per layer and never clear old
     * ones.
     */
    final HashMap<Layers, Config> mLayerConfigs = new HashMap<Layers, Config>();

    private boolean mIsRetainState;
    private int mNbrOfDoneConfigs;

    /**
     * Creates instance of {@link HomeConfigJsonParser}.
     *
     * @param context the context
     */
    public HomeConfigJsonParser(Context context) {
        mContext = context;
    }

    private void addLayerConfig(Layers layer, Config config) {
        mLayerConfigs.put(layer, config);
    }

    private Config createConfig(String jsonConfig, Layers layer) throws ConfigException {
        Config config = null;
        switch (layer) {
            // Both desktop layers share one parser. Layers not listed here yield null.
            case DESKTOP_AUTOMATIC:
            case DESKTOP:
                DesktopLayerJsonParser desktopLayerJsonParser =
                        new DesktopLayerJsonParser(mContext);
                config = desktopLayerJsonParser.createConfig(jsonConfig, layer);
                break;
            case STAGE_DYNAMIC:
            case STAGE:
                StageLayerJsonParser stageLayerJsonParser =
                        new StageLayerJsonParser(mContext, layer);
                config = stageLayerJsonParser.createConfig(jsonConfig, layer);
                break;
            default:
                break;
        }
        return config;
    }

    /**
     * Parses a Json Config.
     *
     * @param jsonConfig the json config in text format
     * @throws ConfigException
     */
    public void createConfig(String jsonConfig) throws ConfigException {
        try {
            // The text is parsed here only to check the header. Each layer parser receives the raw
            // string and parses it again.
            JSONObject configObject = new JSONObject(jsonConfig);
            String type = configObject.getString("type");
            Config config;
            // The type must equal this exact string; any other value or a missing key fails the
            // whole config.
            if (!"XperiaHomeConfiguration".equals(type)) {
                throw new ConfigException("Only type XperiaHomeConfiguration is supported");
            }
            // Only format version 1 is accepted.
            int version = configObject.getInt("version");
            if (version != 1) {
                throw new ConfigException("Unsupported format version");
            }
            for (Layers layer : Layers.values()) {
                config = createConfig(jsonConfig, layer);
                // Layers that are absent or unsupported give null and are not stored.
                if (config != null) {
                    addLayerConfig(layer, config);
                }
            }
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG);
        }
    }

    /**
     * Gets all parsed layer configs.
     *
     * @return parsed configs
     */
    public HashMap<Layers, Config> getLayerConfigs() {
        return mLayerConfigs;
    }

    /**
     * Gets number of done configs.
     * @return number of configs processed
     */
    public int getNbrOfDoneConfigs() {
        return mNbrOfDoneConfigs;
    }

    /**
     * Increase the number of configs processed.
     */
    public void increaseNumberOfDoneConfigs() {
        // The count only ever goes up; nothing in this class resets it.
        mNbrOfDoneConfigs++;
    }

    /**
     * Sets retain state flag. True if current parsing currently is retained.
     *
     * @param retainState the retain to set
     */
    public void setRetainState(boolean retainState) {
        mIsRetainState = retainState;
    }
}
