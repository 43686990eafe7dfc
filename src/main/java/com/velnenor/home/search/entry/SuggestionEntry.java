package com.velnenor.home.search.entry;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model class used in search result for the online suggestion view item.
 */
public class SuggestionEntry extends SearchEntry {
    private static final String TAG = SuggestionEntry.class.getName();

    private final double mRating;
    private final String mIconUrl;
    private final String mPackageName;
    private final String mGenre;
    /**
     * Not set by any constructor. It stays null until setIcon, even though the URL is known from
     * the start.
     */
    private Bitmap mIcon;

    /**
     * Constructor for SuggestionEntry with an icon url.
     * @param type Type of the entry.
     * @param label See {@link com.velnenor.home.search.entry.SearchEntry}.
     * @param iconUrl The url of the icon.
     */
    SuggestionEntry(Type type, String label, String iconUrl) {
        // Genre and package name become empty strings and the rating 0, so these entries never
        // return null for those fields.
        this(type, label, "", iconUrl, "", 0);
    }

    /**
     * Constructor for SuggestionEntry with all fields.
     */
    private SuggestionEntry(Type type, String label, String genre, String iconUrl, String packageName, double rating) {
        super(type, label);
        mGenre = genre;
        mIconUrl = iconUrl;
        mPackageName = packageName;
        mRating = rating;
    }

    /**
     * Constructor for online search results.
     *
     * @param label See {@link com.velnenor.home.search.entry.SearchEntry}.
     * @param genre The genre of the suggestion.
     * @param iconUrl The url of the icon.
     * @param packageName The packagename of the suggestion.
     * @param rating The rating of the suggestion.
     */
    public SuggestionEntry(String label, String genre, String iconUrl,
            String packageName, double rating) {
        this(Type.ONLINE_SEARCH_RESULT, label, genre, iconUrl, packageName, rating);
    }

    /**
     * Formats a raw query to a query that is usable with Google play.
     *
     * @param packageName The package name of the suggestion.
     */
    public static String formatQuery(String packageName) {
        // Example: "a.b" gives "details?id=a.b". Unlike GooglePlayEntry.formatQuery, this takes a
        // package name, not search text.
        return "details?id=" + packageName;
    }

    /**
     *
     * @return the genre of the app
     */
    public String getGenre() {
        return mGenre;
    }

    /**
     *
     * @return the icon of the app
     */
    public Bitmap getIcon() {
        return mIcon;
    }
    /**
     *
     * @return the url to the icon of the app
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     *
     * @return the package name of the app
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     *
     * @return the rating of the app
     */
    public double getRating() {
        return mRating;
    }

    /**
     * Sets the icon for the suggestion.
     * @param bitmap the Bitmap holding the icon
     */
    public void setIcon(Bitmap bitmap) {
        mIcon = bitmap;
    }

    /**
     * Returns the json description of the suggestion like a search engine does.
     *
     * @return json object
     */
    public JSONObject toJson() {
        // The keys follow a search engine's suggestion format: flat fields plus a links array
        // holding the iconUrl link, when there is an icon URL.
        JSONObject suggestionJson = new JSONObject();
        try {
            suggestionJson.put("genre", mGenre);
            // JSONObject rejects NaN and infinite doubles with JSONException, which ends the
            // remaining puts.
            suggestionJson.put("rating", mRating);
            suggestionJson.put("packageName", mPackageName);
            suggestionJson.put("title", getLabel());
            JSONArray linksArray = new JSONArray();
            JSONObject linkJson = new JSONObject();
            linkJson.put("rel", "iconUrl");
            linkJson.put("href", mIconUrl);
            if (mIconUrl != null) {
                linksArray.put(linkJson);
            }
            suggestionJson.put("links", linksArray);
        } catch (JSONException exception) {
            // On failure the object is still returned, holding whatever was put before the error,
            // never null.
            Log.e(TAG, "Couldn't parse search entry", exception);
        }
        return suggestionJson;
    }
}
