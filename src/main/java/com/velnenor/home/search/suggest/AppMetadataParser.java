/*
 * Turns a JSON response into a list of SuggestionEntry objects. parse reads the top-level
 * "content" array and passes each element to getSuggestionEntry. That method takes title, genre,
 * rating and package name, plus the href of the link whose rel is "iconUrl".
 */
package com.velnenor.home.search.suggest;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMetadataParser {

    private static final String TAG = AppMetadataParser.class.getSimpleName();

    /**
     * If several links have rel "iconUrl", the last one wins, and with none the url stays null. A
     * missing genre, rating, title or packageName throws JSONException to the caller.
     */
    private static SuggestionEntry getSuggestionEntry(JSONObject obj) throws JSONException {
        JSONArray links = obj.getJSONArray("links");
        String url = null;
        for (int j = 0; j < links.length(); j++) {
            JSONObject link = links.getJSONObject(j);
            String rel = link.getString("rel");
            switch (rel) {
                case "iconUrl":
                    url = link.getString("href");
                    break;
            }
        }
        String genre = obj.getString("genre");
        double rating = obj.getDouble("rating");
        String title = obj.getString("title");
        String packageName = obj.getString("packageName");
        return new SuggestionEntry(title, genre, url, packageName, rating);
    }

    /**
     * A JSONException stops the loop and returns the entries built so far, so one malformed
     * element drops itself and everything after it. Text that is not valid JSON yields an empty
     * list.
     */
    public static ArrayList<SuggestionEntry> parse(String str) {
        ArrayList<SuggestionEntry> suggestions = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(str);
            JSONArray content = obj.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject current = content.getJSONObject(i);
                suggestions.add(getSuggestionEntry(current));
            }
        } catch (JSONException e) {
        }
        return suggestions;
    }
}
