package com.velnenor.home.search.suggest;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppMetadataQuery {

    private static final String TAG = AppMetadataQuery.class.getSimpleName();

    private static final String AUTHORITY = ApiConstants.getPath();

    /**
     * Being a HashMap, it gives the query parameters no fixed order in the URL.
     */
    private final Map<String, String> mQueryParts;
    private final String mQueryType;

    public AppMetadataQuery(String queryType) {
        mQueryType = queryType;
        mQueryParts = new HashMap<>();
        mQueryParts.put("model", Build.MODEL);
    }

    public AppMetadataQuery addGenres(List<String> genres) {
        mQueryParts.put("genres", TextUtils.join(",", genres));
        return this;
    }

    /**
     * Uses only a last known fix from LocationUtil.getLocationSync; with no fix, no location
     * parameter is added. Locale.US keeps the decimal point a dot, so latitude 52.5 and longitude
     * 13.4 become "52.500000,13.400000".
     */
    public AppMetadataQuery addLocation(Context context) {
        Location location = LocationUtil.getLocationSync(context);
        if (location != null) {
            String latLong = String.format(Locale.US,
                    "%.6f,%.6f",
                    location.getLatitude(),
                    location.getLongitude());
            mQueryParts.put("location", latLong);
        }
        return this;
    }

    public URL build() throws MalformedURLException {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(AUTHORITY)
                .appendPath("v1")
                .appendPath("apps")
                .appendPath(mQueryType);
        // appendQueryParameter percent-encodes keys and values, so the commas in the joined genres
        // and location are sent encoded.
        for (Map.Entry<String, String> entry : mQueryParts.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return new URL(builder.build().toString());
    }

    public AppMetadataQuery maxHits(int size) {
        mQueryParts.put("size", String.valueOf(size));
        return this;
    }

    public AppMetadataQuery setPage(int page) {
        mQueryParts.put("page", String.valueOf(page));
        return this;
    }
}
