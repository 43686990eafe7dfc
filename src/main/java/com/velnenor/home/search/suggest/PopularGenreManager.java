package com.velnenor.home.search.suggest;

import android.os.AsyncTask;

import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.List;

/**
 * This class provides a simple way of updating the storage of popular genres.
 */
public class PopularGenreManager {
    private final Storage mStorage;

    /**
     * Creates a new instance of the PopularGenreManager.
     * @param storage the storage to use for keeping the list of popular genres
     */
    public PopularGenreManager(Storage storage) {
        mStorage = storage;
    }

    private void writeToStorage(String genre) {
        mStorage.updateGenre(genre);
    }

    /**
     * Gets the list of popular genres.
     * @return a list of genres
     */
    public List<String> get() {
        // Reads on the caller's thread.
        return mStorage.getPopularGenres();
    }

    /**
     * Updates the genre in the storage on a background thread.
     * @param genre the genre to update
     */
    public void update(final String genre) {
        // The write runs on the shared storage executor, and update returns before it is done.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                writeToStorage(genre);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
}
