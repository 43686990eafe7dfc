package com.velnenor.home.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeKeyboardFocusManager;
import com.velnenor.home.MainView;
import com.velnenor.home.apptray.AppTrayPresenter;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.search.SearchAdapterHelper;
import com.velnenor.home.search.suggest.SuggestionCache;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.widget.HomeAdvWidgetFactory;
import com.velnenor.home.ui.widget.HomeAppWidgetHostFactory;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.FolderIconUtils;
import com.velnenor.home.util.HolographicOutlineHelper;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.SoftwareUpgradeUtils;
import com.xmarshmallow.home.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The host of the home screen under Robolectric, and the user and system that work it: a device
 * with a few launcher apps installed, a new process of the program for each test, the platform's
 * launch of the HOME activity, frames drawn as a display draws them, touches on the main view,
 * the dialogs shown, and the services the program starts. Everything else is the program's own.
 * <p>
 * The program finds touched components and drop targets from what it last drew, so a frame is
 * drawn after each touch. Tests that touch or draw run with native graphics.
 */
public final class HomeHost {
    /** The launcher apps of the device: package, activity, label. */
    public static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.messaging",
                    "com.android.messaging.ui.conversationlist.ConversationListActivity",
                    "Messaging"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
    };

    /** Steps of a finger move, a frame each, so that the program sees the finger pass. */
    private static final int MOVE_STEPS = 8;

    /** The application of the process that {@link #newProcess} last made new. */
    private static Application sProcess;
    private static ActivityController<Activity> sHome;
    private static Bitmap sFrame;
    private static long sDownTime;
    private static float sX;
    private static float sY;

    private HomeHost() {
    }

    /** Marks all the program's customizations done, as an earlier start leaves them. */
    public static void customizationsDone(Context context) {
        Resources res = context.getResources();
        context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("cust_completed", res.getInteger(R.integer.application_customization_id)
                        | res.getInteger(R.integer.desktop_customization_id)
                        | res.getInteger(R.integer.desktop_automatic_customization_id)
                        | res.getInteger(R.integer.stage_customization_id)
                        | res.getInteger(R.integer.stage_dynamic_customization_id)
                        | res.getInteger(R.integer.apptray_customization_id)
                        | res.getInteger(R.integer.search_suggestions_customization_id)
                        | res.getInteger(R.integer.badge_customization_id)).commit();
    }

    /** Installs every app of {@link #APPS} that is not installed yet. */
    public static void installApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String[] app : APPS) {
            try {
                pm.getPackageInfo(app[0], 0);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                installApp(app[0], app[1], app[2]);
            }
        }
    }

    /** Installs a launcher app with one MAIN/LAUNCHER activity for the device's user. */
    public static void installApp(String packageName, String activityName, String label) {
        Application context = RuntimeEnvironment.getApplication();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.name = label;
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.enabled = true;
        applicationInfo.uid = Process.myUid();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.firstInstallTime = System.currentTimeMillis();
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = activityName;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.enabled = true;
        activityInfo.exported = true;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);

        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        LauncherActivityInfo launcherActivityInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activityInfo,
                                new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
        shadowOf(launcherApps).addActivity(Process.myUserHandle(), launcherActivityInfo);
        shadowOf(launcherApps).addEnabledPackage(Process.myUserHandle(), packageName);
    }

    /**
     * Stands in for the platform's widget service where the widget host calls it directly: the
     * ids the program deletes are added to {@code deletedIds}, and the ids the platform holds for
     * the host are those {@code hostIds} gives. It is the service of this test's process: the
     * next test's {@link #newProcess} drops it.
     */
    public static void widgetService(List<Integer> deletedIds, Supplier<int[]> hostIds) {
        newProcess();
        Class<?> service = ReflectionHelpers.loadClass(HomeHost.class.getClassLoader(),
                "com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                        (proxy, method, args) -> {
                            if (method.getName().equals("deleteAppWidgetId")) {
                                deletedIds.add((Integer) args[1]);
                            } else if (method.getName().equals("getAppWidgetIdsForHost")) {
                                return hostIds.get();
                            }
                            return method.getReturnType() == boolean.class ? false : null;
                        }));
    }

    /**
     * Makes the program's process new. Each test is a new process of the program (a new
     * application), but the program's process-wide statics outlive a test in the test JVM: this
     * drops what an earlier test left in them, the singletons that keep its application, context
     * or database and the state a process starts without. It runs once per test: at the first
     * start of the home screen, or earlier when a test that uses those singletons calls it first.
     * What the application's onCreate, which has run by then, sets anew for each process is left
     * as it is: the analytics stand-in (GaGtmUtils, given its container again), the tracking
     * switch, HomeConfigStateHandler, the analytics preferences' preload.
     */
    public static void newProcess() {
        Application application = RuntimeEnvironment.getApplication();
        if (application == sProcess) {
            return;
        }
        sProcess = application;
        sHome = null;
        sFrame = null;
        clear(AppWidgetHost.class, "sService");
        clear(StorageManager.class, "sWrapper", "sStatisticsManager", "sBadgeManager",
                "sFolderManager", "sShortcutManager", "sGenreManager");
        clear(UpgradePreferenceManager.class, "sInstance");
        clear(ExternalStoragePreferenceManager.class, "sInstance");
        clear(HomeWidgetManagerFactory.class, "sHomeAppWidgetManager", "sHomeAdvWidgetManager");
        clear(HomeAppWidgetHostFactory.class, "sInjectedTestAppWidgetHost");
        clear(HomeAdvWidgetFactory.class, "sInjectedTestAdvWidget");
        clear(HomeFragment.class, "sActiveInstance", "sTestMode");
        clear(DesktopPresenter.class, "sInstance", "sSessionAppStartCount");
        clear(StagePresenter.class, "sSessionAppStartCount");
        clear(AppTrayPresenter.class, "sSessionAppStartCount");
        clear(HomeKeyboardFocusManager.class, "sKeyboardEventCount");
        clear(PermissionManager.class, "sInstance");
        clear(WallpaperWorker.class, "sWallpaperWorker");
        clear(SuggestionCache.class, "sInstance");
        clear(FolderIconUtils.class, "sFolderIconUtils");
        clear(HolographicOutlineHelper.class, "sInstance");
        clear(SoftwareUpgradeUtils.class, "sInstance", "sIsStageUpdated");
        clear(ResourceLoaderFactory.class, "sFactory");
        clear(PageItemViewFactory.class, "sFactory");
        clear(LayoutUtils.class, "sPortraitLayoutInLandscape");
        clear(TrackingUtil.class, "sScreen");
        clear(ReflectionHelpers.loadClass(HomeHost.class.getClassLoader(),
                "com.velnenor.home.search.SearchablePageViewPresenter"
                        + "$SharedActivityResultListener"), "sActivityResultListener");
        ((SparseArray<?>) ReflectionHelpers.getField(TipManager.getInstance(), "mTipItems"))
                .clear();
        SearchAdapterHelper.clearModel();
    }

    /** Sets static fields to the value a class starts with: null, false or 0. */
    private static void clear(Class<?> type, String... fields) {
        for (String field : fields) {
            Object value = ReflectionHelpers.getStaticField(type, field);
            ReflectionHelpers.setStaticField(type, field, value instanceof Boolean ? false
                    : value instanceof Integer ? 0 : null);
        }
    }

    /** @return The program's application. */
    public static HomeApplication app() {
        return (HomeApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the host's apps and starts the home screen until it shows its desktop and stage
     * with their apps, as {@link #isShown} tells.
     */
    public static ActivityController<Activity> startHome() throws Exception {
        installApps();
        startHome(HomeHost::isShown);
        assertTrue("the home screen shows its desktop and stage", isShown());
        frames(2);
        return sHome;
    }

    /**
     * Starts the activity that the platform resolves for the HOME intent, as it does when the
     * device starts, in a new process ({@link #newProcess}), and waits until {@code shown} holds
     * (at most 20 s).
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> startHome(BooleanSupplier shown) throws Exception {
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(home,
                PackageManager.MATCH_DEFAULT_ONLY);
        home.setComponent(new ComponentName(resolved.activityInfo.packageName,
                resolved.activityInfo.name));
        Class<? extends Activity> homeClass =
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        sHome = (ActivityController<Activity>) Robolectric.buildActivity(homeClass, home);
        sHome.setup();
        waitUntil(shown);
        return sHome;
    }

    /** @return The controller of the home activity started last. */
    public static ActivityController<Activity> home() {
        return sHome;
    }

    /**
     * Draws a frame, and tells whether the home screen shows its loaded desktop and stage: all
     * models loaded after the customization, and the items of the stage and the desktop with
     * their resources (icons and labels).
     */
    public static boolean isShown() {
        MainView view = mainView();
        if (view == null || view.getWidth() == 0 || view.getScene() == null
                || view.getScene().findById(R.id.desktop) == null
                || DesktopPresenter.getInstance() == null || !app().isCustomizationDone()
                || app().peekModels().size() < 4) {
            return false;
        }
        draw();
        for (Model model : app().peekModels()) {
            if (!model.isLoaded()) {
                return false;
            }
        }
        for (Model model : new Model[] {app().getStageModel(), app().getDesktopModel()}) {
            for (Item item : model.getItems()) {
                if (model.getResource(item) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** @return The main view of the active home screen, or null. */
    public static MainView mainView() {
        HomeFragment fragment = HomeFragment.getActiveInstance();
        return fragment == null ? null : fragment.getMainView();
    }

    /** @return The scene of the active home screen, or null. */
    public static Scene scene() {
        MainView view = mainView();
        return view == null ? null : view.getScene();
    }

    /** @return The desktop model of the current home mode. */
    public static DesktopModel desktop() {
        return app().getDesktopModel();
    }

    /**
     * Runs the main looper, and lets the program's worker threads run, until the condition holds
     * or 20 s have passed; then lets pending animations end.
     */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        boolean met = false;
        while (!met && System.currentTimeMillis() < end) {
            idle();
            met = condition.getAsBoolean();
            if (!met) {
                // Other threads of the program (a search, a download) get real time to go on.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
        return met;
    }

    /** Waits until the condition holds, fails the test if it does not, and draws a frame. */
    public static void await(BooleanSupplier condition) {
        assertTrue(waitUntil(condition));
        frame();
    }

    /**
     * Runs 100 ms of the main looper's time, then waits until the program's workers have done
     * what they were given, and runs what they posted back: the screen is then as still as a user
     * waits for it to be, whatever the machine's load.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<Executor> workers = new ArrayList<>();
        workers.add(StorageManager.getStorageExecutor());
        if (RuntimeEnvironment.getApplication() instanceof HomeApplication
                && app().getPackageHandler() != null) {
            workers.add(app().getPackageHandler().getPackageExecutor());
        }
        HomeFragment fragment = HomeFragment.getActiveInstance();
        Object resources = fragment == null ? null
                : ReflectionHelpers.getField(fragment, "mResourceHandler");
        if (resources != null) {
            workers.add(ReflectionHelpers.getField(resources, "mExecutor"));
        }
        // Each worker is a single thread that runs its work in order, so once a marker given to
        // it has run, all work given to it before has.
        for (Executor worker : workers) {
            CountDownLatch done = new CountDownLatch(1);
            try {
                worker.execute(done::countDown);
                done.await(10, TimeUnit.SECONDS);
            } catch (RejectedExecutionException shutDown) {
                // A worker of a destroyed home screen has no work left.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the program run for 100 ms and draws a frame of the home screen, if it shows. */
    public static void frame() {
        idle();
        draw();
    }

    /** Runs and draws count frames. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Draws frames for more than a second, so that animations end. */
    public static void settle() {
        frames(12);
    }

    private static void draw() {
        MainView view = mainView();
        if (view == null || view.getWidth() == 0) {
            return;
        }
        if (sFrame == null || sFrame.getWidth() != view.getWidth()
                || sFrame.getHeight() != view.getHeight()) {
            sFrame = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        view.draw(new Canvas(sFrame));
    }

    /** @return The screen bounds of a component, as last drawn. */
    public static RectF bounds(Component component) {
        return ComponentTransform.calculateComponentBoundingRectOnScreen(component);
    }

    /** @return The screen point at the given fractions of a component's drawn size. */
    public static float[] point(Component component, float fx, float fy) {
        float[] out = new float[2];
        ComponentTransform.projectComponentPointOnScreen(component, fx, fy, out);
        return out;
    }

    /** @return The first component of a type in the scene, or null. */
    public static <T> T find(Class<T> type) {
        return find(scene(), type);
    }

    /** @return The first component of a type below (or at) a component, or null. */
    public static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; i < root.getNbrChildren(); i++) {
            T found = find(root.getChild(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return The first visible component of a type with this name whose middle is on the
     *         screen, below (or at) a component; or null.
     */
    public static <T> T find(Component root, Class<T> type, String name) {
        if (!root.isVisible()) {
            return null;
        }
        if (type.isInstance(root) && name.equals(root.getName())) {
            RectF bounds = bounds(root);
            if (bounds.centerX() > 0 && bounds.centerX() < root.getScene().getWidth()
                    && bounds.centerY() > 0 && bounds.centerY() < root.getScene().getHeight()) {
                return type.cast(root);
            }
        }
        for (int i = 0; i < root.getNbrChildren(); i++) {
            T found = find(root.getChild(i), type, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** @return The item view with this label that is shown on the screen, or null. */
    public static PageItemView view(String label) {
        return find(scene(), PageItemView.class, label);
    }

    /** @return The view of an item in the page view (desktop, stage, tray) that has it, or null. */
    public static PageItemView view(Item item) {
        return view(scene(), item.getUniqueId());
    }

    private static PageItemView view(Component root, long itemId) {
        PageItemView view = root instanceof PageViewGroup
                ? ((PageViewGroup) root).getPageItem(itemId) : null;
        for (int i = 0; view == null && i < root.getNbrChildren(); i++) {
            view = view(root.getChild(i), itemId);
        }
        return view;
    }

    /** @return The item of the current desktop from a package, or null. */
    public static Item item(String packageName) {
        return item(desktop(), packageName);
    }

    /** @return The first item of a model from a package, or null. */
    public static Item item(Model model, String packageName) {
        for (Item item : model.getItems()) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    /** @return The first item of a model of a type, or null. */
    public static <T extends Item> T item(Model model, Class<T> type) {
        for (Item item : model.getItems()) {
            if (type.isInstance(item)) {
                return type.cast(item);
            }
        }
        return null;
    }

    /** @return The packages of items, in their order. */
    public static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<>();
        for (Item item : items) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    /** Puts a finger down on a screen point. */
    public static void down(float x, float y) {
        sDownTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    /** Moves the finger that is down to a point in steps, then holds it there a moment. */
    public static void moveTo(float x, float y) {
        float fromX = sX;
        float fromY = sY;
        for (int i = 1; i <= MOVE_STEPS; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (x - fromX) * i / MOVE_STEPS,
                    fromY + (y - fromY) * i / MOVE_STEPS);
        }
        // Held still for a moment, as a user does before letting go.
        for (int i = 0; i < 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
    }

    /**
     * Lifts the finger where it is, and lets the program end what it does: a drop ends when its
     * animations have (one that waits for the user, with a dialog, does not).
     */
    public static void up() {
        touch(MotionEvent.ACTION_UP, sX, sY);
        TransferView transfer = find(TransferView.class);
        for (int i = 0; i < 30 && transfer != null && transfer.isInTransfer(); i++) {
            frame();
        }
        settle();
    }

    /** Taps a screen point. */
    public static void tap(float x, float y) {
        down(x, y);
        up();
    }

    /** Taps the middle of a component. */
    public static void tap(Component component) {
        float[] middle = point(component, 0.5f, 0.5f);
        tap(middle[0], middle[1]);
    }

    /** Puts a finger down on a point and keeps it there past the long press time. */
    public static void longPress(float x, float y) {
        down(x, y);
        frames(MOVE_STEPS);
    }

    /** Long-presses the middle of a component (an item picks up so); the finger stays down. */
    public static void pickUp(Component component) {
        float[] middle = point(component, 0.5f, 0.5f);
        longPress(middle[0], middle[1]);
    }

    /** Long-presses the middle of a component, drags it to a screen point and lets go. */
    public static void drag(Component component, float x, float y) {
        pickUp(component);
        moveTo(x, y);
        up();
    }

    /** Swipes quickly across the screen, a step each 16 ms (a display's frame). */
    public static void swipe(float fromX, float fromY, float toX, float toY) {
        sDownTime = SystemClock.uptimeMillis();
        dispatch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 4; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            dispatch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4,
                    fromY + (toY - fromY) * i / 4);
            draw();
        }
        dispatch(MotionEvent.ACTION_UP, toX, toY);
        settle();
    }

    /** Sends a touch event to the main view and draws a frame. */
    private static void touch(int action, float x, float y) {
        dispatch(action, x, y);
        frame();
    }

    private static void dispatch(int action, float x, float y) {
        sX = x;
        sY = y;
        MotionEvent event = MotionEvent.obtain(sDownTime, SystemClock.uptimeMillis(), action, x,
                y, 0);
        mainView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** @return The dialog that the home screen shows under a fragment tag; fails if none. */
    public static AlertDialog dialog(String tag) {
        return dialog(HomeFragment.getActiveInstance().getActivity(), tag);
    }

    /** @return The dialog that an activity shows under a fragment tag; fails if none. */
    public static AlertDialog dialog(Activity activity, String tag) {
        idle();
        DialogFragment fragment =
                (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is shown", fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Presses a button of a dialog (e.g. {@link AlertDialog#BUTTON_POSITIVE}). */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /**
     * Sends a broadcast as the system does, to the receivers of the manifest and those
     * registered, and runs the services they start; returns those services.
     */
    public static List<Service> deliver(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        frame();
        return runStartedServices();
    }

    /**
     * Does what the system does with the services the program asked to start: creates each and
     * delivers its start command, then lets the program work. Returns the services.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() {
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) ReflectionHelpers
                    .loadClass(HomeHost.class.getClassLoader(),
                            intent.getComponent().getClassName());
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1)
                    .get());
            idle();
        }
        settle();
        return services;
    }
}
