/*
 * Fetches app recommendations from the metadata service on a background thread and hands them to a
 * callback. request first cancels earlier work. It then either starts a SearchTask directly or
 * waits for an asynchronous location lookup and starts the task with includeLocation set by
 * whether a fix arrived. SearchTask builds one query and fetches successive pages until it has
 * enough entries, reaches page 5 or is cancelled. It then trims the list to the requested maximum.
 * mSearchTask and mRequestGeneration are the state cancel uses to stop a running task and void a
 * pending location callback.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class AppMetadataRequester implements Requester {

    private static class SearchTask extends AsyncTask<Void, Void, ArrayList<SuggestionEntry>> {

        private final Context mContext;
        private final boolean mIncludeLocation;
        private final boolean mIncludeGenres;
        private final SuggestionRequestCallback mCallback;
        private final int mPage;
        /**
         * This is the target count. Each page request asks for twice this many hits, through
         * ApiConstants.getNumberOfRecommendationsToFetch.
         */
        private final int mMaxAmountOfRecommendations;

        public SearchTask(Context ctx,
                          int maxAmountOfRecommendationsToShow,
                          boolean includeLocation,
                          boolean includeGenres,
                          SuggestionRequestCallback callback,
                          int pageToStartAt) {

            mContext = ctx;
            mIncludeLocation = includeLocation;
            mIncludeGenres = includeGenres;
            mCallback = callback;
            mPage = pageToStartAt;
            mMaxAmountOfRecommendations = maxAmountOfRecommendationsToShow;
        }

        /**
         * Returns an empty list on a non-200 status or any IOException, including a
         * MalformedURLException from build, and reports the exception to TrackingUtil. The finally
         * block disconnects whenever a connection was opened.
         */
        private ArrayList<SuggestionEntry> fetch(AppMetadataQuery appMetadataQuery) {
            ArrayList<SuggestionEntry> entries = new ArrayList<>();
            HttpsURLConnection conn = null;
            try {
                conn = setupConnection(appMetadataQuery.build());
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    entries.addAll(readData(conn));
                }
            } catch (IOException e) {
                TrackingUtil.trackException(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return entries;
        }

        private int getFetchCount() {
            return ApiConstants.getNumberOfRecommendationsToFetch(mMaxAmountOfRecommendations);
        }

        /**
         * Genres go into the query only when the stored list is non-empty. addLocation adds a
         * parameter only if a last known fix exists at this moment.
         */
        private AppMetadataQuery getQuery(Context context,
                boolean includeLocation,
                boolean includeGenres) {

            AppMetadataQuery query = new AppMetadataQuery("recommend")
                    .maxHits(getFetchCount());

            if (includeGenres) {
                List<String> genres = StorageManager.getGenreManager(context).get();
                if (!genres.isEmpty()) {
                    query.addGenres(genres);
                }
            }

            if (includeLocation) {
                query.addLocation(context);
            }

            return query;
        }

        private ArrayList<SuggestionEntry> readData(HttpsURLConnection connection)
                throws IOException {
            ArrayList<SuggestionEntry> entries = new ArrayList<>();

            try (InputStream inputStream = connection.getInputStream()) {
                String data = IOUtils.toString(inputStream, "UTF-8");
                // A task cancelled while downloading skips parsing and returns an empty list for
                // this page.
                if (!isCancelled()) {
                    ArrayList<SuggestionEntry> fetchedEntries =
                            AppMetadataParser.parse(data);
                    // Installed apps are removed here, so a page can yield fewer entries than it
                    // asked for. That is why doInBackground keeps requesting further pages.
                    entries.addAll(OnlineSuggestions.filterInstalledApps(mContext, fetchedEntries));
                }
            }
            return entries;
        }

        /**
         * The cast holds because AppMetadataQuery.build always uses the https scheme. The connect
         * and read timeouts are each TIMEOUT, 15000 ms.
         */
        private HttpsURLConnection setupConnection(URL url) throws IOException {
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Accept-Language", "en_US");
            conn.addRequestProperty("Api-Key", REQUEST_PROPERTY_API_KEY_VALUE);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return conn;
        }

        private AppMetadataQuery updateQueryPage(AppMetadataQuery query, int pageNumber) {
            return query.setPage(pageNumber);
        }

        @Override
        protected ArrayList<SuggestionEntry> doInBackground(Void... voids) {
            ArrayList<SuggestionEntry> entries = new ArrayList<>();
            int page = mPage;

            AppMetadataQuery query = getQuery(mContext,
                    mIncludeLocation,
                    mIncludeGenres);

            while (entries.size() < mMaxAmountOfRecommendations && !isCancelled()
                    && page < 5) {
                // The same query object is reused, and setPage overwrites the previous page
                // parameter before each fetch.
                updateQueryPage(query, page++);
                entries.addAll(fetch(query));
            }

            // Removing the tail sublist trims the list in place to exactly
            // mMaxAmountOfRecommendations entries.
            if (entries.size() > mMaxAmountOfRecommendations) {
                entries.subList(mMaxAmountOfRecommendations, entries.size()).clear();
            }

            return entries;
        }

        @Override
        protected void onPostExecute(ArrayList<SuggestionEntry> entries) {
            if (!isCancelled()) {
                mCallback.onSuggestionRequestCompleted(entries);
            } else {
                mCallback.onSuggestionRequestCompleted(new ArrayList<SuggestionEntry>());
            }
        }
    }

    private static final String TAG = AppMetadataRequester.class.getName();
    /**
     * Resolved when the class is initialised, so the key is decrypted before the first request is
     * built.
     */
    private static final String REQUEST_PROPERTY_API_KEY_VALUE = ApiConstants.getKey();
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);

    private SearchTask mSearchTask;
    /**
     * cancel increments this. A pending location callback compares it with the value it captured
     * at the start and drops itself on a mismatch.
     */
    private int mRequestGeneration;

    /**
     * Captures the generation before the lookup, so a cancel or a newer request that arrives
     * meanwhile stops this callback from starting a search.
     */
    private void requestLocationLock(final Context context,
                                     final int maxAmountOfRecommendationsToShow,
                                     final boolean includeGenres,
                                     final SuggestionRequestCallback callback) {
        final int generation = mRequestGeneration;
        LocationUtil.getLocationAsync(context, new LocationUtil.LocationGetter() {
            @Override
            public void onLocationReceived(Location location) {
                if (generation != mRequestGeneration) {
                    return;
                }
                // A search still runs without a fix, just without location. Even with a fix,
                // addLocation re-reads the last known location instead of using this object, and
                // the search starts at page 0.
                boolean hasLocation = (location != null);
                run(context,
                        maxAmountOfRecommendationsToShow,
                        hasLocation,
                        includeGenres,
                        callback,
                        0);
            }
        });
    }

    private void run(Context context,
                     int maxAmountOfRecommendationsToShow,
                     boolean includeLocation,
                     boolean includeGenres,
                     SuggestionRequestCallback callback,
                     int page) {
        // Replaces the reference without cancelling the previous task; request relies on its
        // earlier cancel call for that. THREAD_POOL_EXECUTOR lets the task run alongside other
        // AsyncTasks instead of queueing serially.
        mSearchTask = new SearchTask(context,
                maxAmountOfRecommendationsToShow,
                includeLocation,
                includeGenres,
                callback,
                page
        );
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        // Also voids a pending location lookup, so it starts no search afterwards.
        mRequestGeneration++;
        // A finished task is left in place. cancel(true) also interrupts the background thread,
        // which can cut short a blocking network read.
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    @Override
    public void request(final Context context,
                        final int maxAmountOfRecommendationsToShow,
                        final boolean includeLocation,
                        final boolean includeGenres,
                        final SuggestionRequestCallback callback) {
        // Cancelling first stops the previous task and invalidates any location lookup still
        // pending from an earlier call before new work starts.
        cancel();
        if (includeLocation) {
            requestLocationLock(context,
                    maxAmountOfRecommendationsToShow,
                    includeGenres,
                    callback);
        } else {
            run(context, maxAmountOfRecommendationsToShow, false, includeGenres, callback, 0);
        }
    }
}
