/*
 * Keeps the last server recommendations on disk in a root folder inside the app cache directory:
 * one JSON file named suggestions, plus one PNG per package named by its package name. Writes,
 * loads and clears run on the storage executor, and load and clear report back through callbacks
 * on the main thread. A suggestions file older than one day is discarded along with the whole
 * folder, and after each load, icons over a day old whose package was not returned are deleted.
 * One instance is shared through a soft reference, so it may be rebuilt after memory pressure.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionCache {
    private static final String TAG = SuggestionCache.class.getSimpleName();

    private static final Object INSTANCE_LOCK = new Object();

    /**
     * One day in milliseconds, 86,400,000; it applies both to the suggestions file and to icons.
     */
    private static final long MAX_SUGGESTION_AGE = TimeUnit.DAYS.toMillis(1);

    /**
     * A soft reference lets the collector reclaim the cache under memory pressure; getInstance
     * then builds a new one, which reads the same files because all state is on disk.
     */
    private static SoftReference<SuggestionCache> sInstance = null;

    private final String mRootPath;

    private SuggestionCache(Context context) {
        // All files sit directly in this folder, so deleting it removes the suggestions and the
        // icons together.
        mRootPath = context.getCacheDir().getAbsolutePath() + File.separator + "root";
    }

    /**
     * A null context yields null and leaves the previous reference untouched.
     */
    private static SuggestionCache createCacheIfContextIsGood(Context context) {
        SuggestionCache instance = null;
        if (context != null) {
            instance = new SuggestionCache(context);
            sInstance = new SoftReference<SuggestionCache>(instance);
        }
        return instance;
    }

    private void deleteStaleEntries(final ArrayList<SuggestionEntry> cachedTiles) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                doDelete(cachedTiles);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private static void deleteStaleIcons(List<String> packageNames, File iconsDirectory) {
        // The caller checks that the folder can be listed, so listFiles does not return null here.
        // The suggestions file is skipped by name. Example: an icon written 25 hours ago for a
        // package absent from the list is deleted, while one written 2 hours ago is kept.
        for (File iconFile : iconsDirectory.listFiles()) {
            String iconPackageName = iconFile.getName();
            boolean validPackageName = packageNames.contains(iconPackageName);
            boolean validAge = isFileValid(iconFile);
            // An icon is deleted when its package is no longer suggested
            // and the file is too old.
            if (!"suggestions".equals(iconPackageName) && !validPackageName && !validAge) {
                iconFile.delete();
            }
        }
    }

    private void deleteSuggestionData() {
        try {
            // Failures are ignored; a later load finds the stale file again and repeats the
            // delete.
            FileUtils.deleteDirectory(new File(mRootPath));
        } catch (IOException exception) {
        }
    }

    private void doDelete(ArrayList<SuggestionEntry> cachedTiles) {
        File path = new File(mRootPath);
        if (path.exists() && path.list() != null) {
            List<String> packageNames = getPackageNames(cachedTiles);
            deleteStaleIcons(packageNames, path);
        }
    }

    private String getFilePath(String fileName) {
        return mRootPath + File.separator + fileName;
    }

    /**
     * Gets the shared instance, creating it if needed.
     *
     * @param context A context.
     * @return A cache instance or <code>null</code>.
     */
    public static SuggestionCache getInstance(Context context) {
        // Creation happens under the lock so concurrent callers share one instance; null is
        // returned only when no live instance exists and the context is null.
        synchronized (INSTANCE_LOCK) {
            SuggestionCache instance = null;
            if (sInstance == null) {
                instance = createCacheIfContextIsGood(context);
            } else {
                instance = sInstance.get();
                if (instance == null) {
                    instance = createCacheIfContextIsGood(context);
                }
            }
            return instance;
        }
    }

    private static List<String> getPackageNames(ArrayList<SuggestionEntry> cachedTiles) {
        List<String> packageNames = new ArrayList<String>();
        for (SuggestionEntry entry : cachedTiles) {
            packageNames.add(entry.getPackageName());
        }
        return packageNames;
    }

    private static boolean isFileValid(File suggestionFile) {
        long fileTime = suggestionFile.lastModified();
        // Age is measured from the last modification time, so rewriting a file renews it.
        long fileAge = System.currentTimeMillis() - fileTime;
        return fileAge < MAX_SUGGESTION_AGE;
    }

    private ArrayList<SuggestionEntry> loadSuggestions() {
        ArrayList<SuggestionEntry> suggestions = new ArrayList<SuggestionEntry>();
        File suggestionFile = new File(getFilePath("suggestions"));
        boolean fileExists = suggestionFile.exists();
        // A fresh file is parsed; a stale file causes the whole folder, icons included, to be
        // deleted and an empty list to be returned. A missing file also gives an empty list.
        if (fileExists && isFileValid(suggestionFile)) {
            ArrayList<SuggestionEntry> readEntries = readSuggestions(suggestionFile);
            suggestions.addAll(readEntries);
        } else if (fileExists) {
            // if we have failed to supply a valid version of suggestions,
            // we need to clear the cache so that subsequent calls to read
            // will be clean.
            deleteSuggestionData();
        }
        return suggestions;
    }

    /**
     * Gets the list of recommendations from disk (must be called with background thread).
     * @param suggestionFile the file containing the JSON Strings for each recommendation
     * @return a list of recommendations
     */
    private ArrayList<SuggestionEntry> readSuggestions(File suggestionFile) {
        ArrayList<SuggestionEntry> entries = new ArrayList<SuggestionEntry>();
        try {
            // Any read failure leaves the list empty, because entries are added only after parsing
            // succeeds; an entry whose icon is not on disk gets a null icon.
            String jsonString =
                    FileUtils.readFileToString(suggestionFile, StandardCharsets.UTF_8);
            List<SuggestionEntry> fileEntries = AppMetadataParser.parse(jsonString);
            entries.addAll(fileEntries);

            for (SuggestionEntry entry : entries) {
                String packageName = entry.getPackageName();
                Bitmap icon = loadIcon(packageName);
                entry.setIcon(icon);
            }
        } catch (IOException e) {
        }
        return entries;
    }

    private void storeIcon(String packageName, Bitmap icon) {
        File saveFile = new File(getFilePath(packageName));
        boolean iconAlreadyExists = saveFile.exists();
        // An existing icon file is never overwritten, so the first stored icon for a package stays
        // until the stale cleanup removes it.
        if (!iconAlreadyExists) {
            try {
                File directory = saveFile.getParentFile();
                // Only write when the directory exists or could be created
                if (directory.exists() || directory.mkdirs()) {
                    try (FileOutputStream stream = new FileOutputStream(saveFile)) {
                        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                }
            } catch (IOException exception) {
            }
        }
    }

    private void writeSuggestions(List<SuggestionEntry> recommendations) {
        try {
            JSONObject jsonSuggestions = new JSONObject();
            JSONArray jsonEntries = new JSONArray();
            for (SuggestionEntry entry : recommendations) {
                jsonEntries.put(entry.toJson());
            }
            // The file holds one object whose content array has one JSON value per entry, as
            // produced by toJson; any failure skips the write silently.
            jsonSuggestions.put("content", jsonEntries);
            File suggestionFile = new File(getFilePath("suggestions"));
            FileUtils.writeStringToFile(suggestionFile, jsonSuggestions.toString(),
                    StandardCharsets.UTF_8);
        } catch (IOException | JSONException exception) {
        }
    }

    public void clear(final SuggestionClearListener listener) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                deleteSuggestionData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the folder is gone, so a caller can reload knowing
                // the next read finds nothing.
                listener.onCacheCleared();
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Reads and filters on the storage executor, then on the main thread hands the list to the
     * callback. Icon cleanup is scheduled with that same list, so icons of apps filtered out as
     * installed become eligible for deletion once they are old.
     */
    public void load(final Context context, final SuggestionRequestCallback callback) {
        new AsyncTask<Void, Void, ArrayList<SuggestionEntry>>() {
            @Override
            protected ArrayList<SuggestionEntry> doInBackground(Void... params) {
                ArrayList<SuggestionEntry> oldRecommendations = loadSuggestions();
                return OnlineSuggestions.filterInstalledApps(context, oldRecommendations);
            }

            @Override
            protected void onPostExecute(ArrayList<SuggestionEntry> newRecommendations) {
                callback.onSuggestionRequestCompleted(newRecommendations);
                deleteStaleEntries(newRecommendations);
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Reads synchronously on the calling thread; returns null when no file exists or it cannot be
     * read or decoded.
     */
    public Bitmap loadIcon(String packageName) {
        File file = new File(getFilePath(packageName));
        Bitmap icon = null;
        if (file.exists()) {
            try (InputStream stream = FileUtils.openInputStream(file)) {
                icon = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
            }
        }
        return icon;
    }

    public void store(List<SuggestionEntry> entries) {
        // The list is copied before the background write, so later changes to the caller's list do
        // not affect what is saved.
        final List<SuggestionEntry> suggestions = new ArrayList<SuggestionEntry>(entries);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                writeSuggestions(suggestions);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Stores asynchronously; an icon already on disk for the package is kept.
     */
    public void writeIcon(final String packageName, final Bitmap icon) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                storeIcon(packageName, icon);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());

    }

    /**
     * Told on the main thread when clear has finished deleting.
     */
    public interface SuggestionClearListener {
        public void onCacheCleared();
    }
}
