package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer for creating a complete Home configuration JSON object.
 */
public class HomeConfigJsonSerializer {
    private final Context mContext;
    private final Uri mContentProviderUri;
    private final JSONObject mHomeConfigJson;

    private static final String TAG = HomeConfigJsonSerializer.class.getSimpleName();

    /**
     * @param context Context
     * @param contentProviderUri Nullable Uri for content provider, used for shortcut icon bitmaps
     */
    public HomeConfigJsonSerializer(Context context, Uri contentProviderUri) {
        // One JSON object per instance. Repeated createHomeConfigJson calls add to it, and a layer
        // with an already used page view name replaces the earlier one.
        mHomeConfigJson = new JSONObject();
        mContext = context;
        mContentProviderUri = contentProviderUri;
    }

    /**
     * These two keys are written first on every call. With no layer configs they are the only
     * content.
     */
    private void addAttributes() throws JSONException {
        mHomeConfigJson.put("type", "XperiaHomeConfiguration");
        mHomeConfigJson.put("version", 1);
    }

    private void addJsonObject(String pageViewName, JSONObject pageViewJson)
            throws JSONException {
        mHomeConfigJson.put(pageViewName, pageViewJson);
    }

    /**
     * Creates a JSON object from one or more javabeen layer configuration object.
     * @param layerConfigs The layer configs whose objects will be used to construct the JSON
     * @return JSONObject representing a whole Home configuration JSON object
     * @throws ConfigException if any of the operations on the JSON fail
     */
    public JSONObject createHomeConfigJson(Config... layerConfigs)
            throws ConfigException {
        // SecurityException is caught alongside JSON failures because shortcut icons are inserted
        // through a ContentResolver.
        try {
            JSONObject layerJson;
            addAttributes();

            // Configs that are neither DesktopConfig nor StageConfig are ignored. Each layer gets
            // its own serializer, so item state does not carry over between layers.
            for(Config layerConfig : layerConfigs) {
                if (layerConfig instanceof DesktopConfig) {
                    layerJson = new DesktopJsonSerializer(mContext, mContentProviderUri)
                            .createLayer(layerConfig);
                    addJsonObject(((DesktopConfig) layerConfig).getPageViewName(), layerJson);
                } else if (layerConfig instanceof StageConfig) {
                    layerJson = new StageJsonSerializer(mContext, mContentProviderUri)
                            .createLayer(layerConfig);
                    addJsonObject(((StageConfig) layerConfig).getPageViewName(), layerJson);
                }
            }
        } catch (JSONException | SecurityException ex) {
            ConfigExceptionHandler.trackAndThrowException(ex, TAG, "JSON serialization failed: ");
        }

        return mHomeConfigJson;
    }
}
