/*
 * Lazily creates one process-wide Storage and the managers built on it, each behind a static
 * synchronized getter so the first caller initializes it exactly once. getStorage registers every
 * item serializer with ItemSerializerFactory before it constructs the database wrapper, and each
 * other getter calls it to obtain that shared Storage. Arguments from the first call to each
 * getter are kept, and later calls return the existing instance while ignoring theirs. A
 * single-threaded executor is exposed for storage work.
 */
package com.velnenor.home.storage;

import android.content.Context;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.suggest.PopularGenreManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.util.NamingThreadFactory;
import com.xmarshmallow.home.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageManager {
    /**
     * Null until the first getStorage call; it also marks whether the serializers have been
     * registered.
     */
    private static HomeDatabaseWrapper sWrapper = null;
    private static StatisticsManager sStatisticsManager = null;
    private static BadgeManager sBadgeManager = null;
    private static FolderManager sFolderManager = null;
    private static ShortcutManager sShortcutManager = null;
    private static PopularGenreManager sGenreManager = null;
    /**
     * Has one worker thread, so submitted storage tasks run one at a time in submission order.
     */
    private static final Executor sStorageExecutor =
            Executors.newSingleThreadExecutor(new NamingThreadFactory("Storage"));

    public static synchronized Storage getStorage(final Context context) {
        // Serializer registration sits inside this check so it runs once, before any item is
        // written or read through the wrapper. Each key is the simple class name that
        // ItemSerializerFactory looks up.
        if (sWrapper == null) {
            ItemSerializerFactory.registerSerializer(ActivityItem.class.getSimpleName(),
                    new ActivitySerializer(context));
            ItemSerializerFactory.registerSerializer(AdvWidgetItem.class.getSimpleName(),
                    new AdvWidgetSerializer());
            ItemSerializerFactory.registerSerializer(WidgetItem.class.getSimpleName(),
                    new WidgetSerializer(context));
            ItemSerializerFactory.registerSerializer(FolderItem.class.getSimpleName(),
                    new FolderSerializer());
            ItemSerializerFactory.registerSerializer(ShortcutItem.class.getSimpleName(),
                    new ShortcutSerializer());
            ItemSerializerFactory.registerSerializer(InternalFunctionItem.class.getSimpleName(),
                    new InternalFunctionSerializer(context));
            ItemSerializerFactory.registerSerializer(TipItem.class.getSimpleName(),
                    new TipSerializer());
            // The context from the first call goes to the helper, the wrapper and several
            // serializers, and is reused for every later call.
            HomeSQLiteOpenHelper helper = new HomeSQLiteOpenHelper(context);
            sWrapper = new HomeDatabaseWrapper(context, helper);
        }
        return sWrapper;
    }

    public static synchronized StatisticsManager getStatistics(Context context,
                                                               PackageHandler packageHandler) {
        if (sStatisticsManager == null) {
            // Only the packageHandler from the first call is used; later values are ignored.
            sStatisticsManager = new StatisticsManager(getStorage(context), packageHandler);
        }
        return sStatisticsManager;
    }

    public static synchronized BadgeManager getBadgeManager(Context context) {
        if (sBadgeManager == null) {
            sBadgeManager = new BadgeManager(context, getStorage(context));
        }
        return sBadgeManager;
    }

    public static synchronized FolderManager getFolderManager(Context context,
            PackageHandler packageHandler, Worker worker) {
        if (sFolderManager == null) {
            // Read from resources once, when the folder manager is first built.
            int maxMiniatures = context.getResources().getInteger(
                    R.integer.max_folder_miniatures);
            // Shares the same Storage and BadgeManager instances as the other getters. The nested
            // synchronized calls are allowed because they take the same reentrant class lock.
            sFolderManager = new FolderManager(getStorage(context),
                    packageHandler,
                    worker,
                    getBadgeManager(context),
                    maxMiniatures);
        }
        return sFolderManager;
    }

    public static synchronized ShortcutManager getShortcutManager(Context context) {
        if (sShortcutManager == null) {
            sShortcutManager = new ShortcutManager(context,
                    HomeApplication.getResourceManager(context), getStorage(context));
        }
        return sShortcutManager;
    }

    public static synchronized PopularGenreManager getGenreManager(Context context) {
        if (sGenreManager == null) {
            sGenreManager = new PopularGenreManager(getStorage(context));
        }
        return sGenreManager;
    }

    /**
     * Not synchronized, because the executor is a final field set during class initialization.
     */
    public static Executor getStorageExecutor() {
        return sStorageExecutor;
    }

}
