/*
 * Runs widget flows on a started home screen with fake packages installed: a clock provider that
 * fits the desktop, a banner provider six cells wide, and an advanced widget activity whose class
 * is TestAdvWidget, with meta-data giving a 2 x 1 default span. installWidget sends the install
 * broadcast with a chosen allocated id and checks that the app started its WidgetService. Tests
 * then wait for an AppWidgetItemView in the scene, or for ids to land in mDeletedIds. The advanced
 * widget test drives HomeAdvWidgetManager with configuration pending, finishes it through
 * TestAdvWidget.configured, and then makes the widget's view throw while it is measured. tearDown
 * resets TestAdvWidget's static fields.
 */
package com.velnenor.home.ui.widget;

import static com.velnenor.home.host.HomeHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.home.WidgetService;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Widgets on the running home screen: the widget-install broadcast, the bind permission dialog,
 * a widget that does not fit, and an advanced widget whose configuration finishes later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetJobsTest {

    private static final String PKG = "com.example.clock";

    private static final String CLOCK = PKG + ".ClockWidget";

    private static final String BANNER = PKG + ".BannerWidget";

    private static final String WEATHER_PKG = "com.example.weather";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Ids that the app gave back to the platform. */
    private final List<Integer> mDeletedIds = new ArrayList<Integer>();

    /**
     * The activity that bind requests are started from and that receives their results.
     */
    private Activity mHome;

    /**
     * Root of the home screen's components, taken once after startup; tests search it for item
     * views.
     */
    private Component mScene;

    @Before
    public void setUp() throws Exception {
        // The returned ApplicationInfo backs both clock providers.
        ApplicationInfo clockApp = installPackage(PKG);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mApp);
        // 250 x 110 px: 2 x 1 cells of 160 px (80dp at xhdpi) with the platform's widget padding.
        shadowOf(appWidgetManager).addInstalledProvider(provider(clockApp, CLOCK, 250, 110));
        // Six cells wide: more than the desktop's four columns.
        shadowOf(appWidgetManager).addInstalledProvider(provider(clockApp, BANNER, 900, 110));
        ApplicationInfo weatherApp = installPackage(WEATHER_PKG);
        ActivityInfo weather = new ActivityInfo();
        weather.packageName = WEATHER_PKG;
        // The activity's class name is TestAdvWidget's, so loading the widget by this name creates
        // a TestAdvWidget.
        weather.name = TestAdvWidget.class.getName();
        weather.nonLocalizedLabel = "Weather";
        weather.applicationInfo = weatherApp;
        weather.metaData = new Bundle();
        // The meta-data declares the widget framework version and a default span of 2 by 1 cells.
        weather.metaData.putFloat("com.sonyericsson.advwidget.frameworkversion", 3f);
        weather.metaData.putInt("com.sonyericsson.advwidget.defaultspanx", 2);
        weather.metaData.putInt("com.sonyericsson.advwidget.defaultspany", 1);
        shadowOf(mApp.getPackageManager()).addOrUpdateActivity(weather);

        // Deleted ids are recorded, and the host reports holding none.
        HomeHost.widgetService(mDeletedIds, () -> new int[0]);

        mHome = HomeHost.startHome().get();
        mScene = HomeHost.scene();
    }

    @After
    public void tearDown() {
        // These statics outlive a test; a leftover sConfigureResult of 0 or sFailMeasure of true
        // would change how the next test's widget behaves.
        TestAdvWidget.sCreated = 0;
        TestAdvWidget.sLast = null;
        TestAdvWidget.sConfigureResult = 1;
        TestAdvWidget.sFailMeasure = false;
    }

    /**
     * Registers a bare package with the shadow package manager and returns its ApplicationInfo for
     * providers and activities to point at.
     */
    private ApplicationInfo installPackage(String packageName) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(mApp.getPackageManager()).installPackage(packageInfo);
        return applicationInfo;
    }

    /**
     * Sizes are in px. The resize minimum of 100 px plus 4dp of padding a side (8 px at xhdpi) is
     * 116 px, under one 160 px cell, so the minimum span is 1 by 1.
     */
    private static AppWidgetProviderInfo provider(ApplicationInfo app, String className,
            int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.packageName, className);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = app.packageName;
        info.providerInfo.name = className;
        info.providerInfo.nonLocalizedLabel = "Big clock";
        info.providerInfo.applicationInfo = app;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.minResizeWidth = 100;
        info.minResizeHeight = 100;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        return info;
    }

    /**
     * Sends the widget-install broadcast for the provider and lets the platform run the service
     * that the app's receiver starts. The host allocates the given id.
     */
    private void installWidget(String className, int appWidgetId) {
        // Sets the id the shared manager's host allocates next, so the test knows the id the new
        // widget gets.
        shadowOf(HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance().getHomeAppWidgetHost())
                .setAppWidgetIdToAllocate(appWidgetId);
        // deliver returns the services the broadcast started; the first has to be the app's
        // WidgetService.
        List<Service> started = HomeHost.deliver(new Intent(
                "com.velnenor.home.action.INSTALL_WIDGET")
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", PKG)
                .putExtra("com.velnenor.home.extra.CLASS_NAME", className));
        assertEquals(WidgetService.class, started.get(0).getClass());
    }

    @Test
    public void installBroadcastAddsTheWidgetToTheDesktopAndShowsIt() {
        // Binding is allowed, so no permission dialog is shown.
        shadowOf(AppWidgetManager.getInstance(mApp)).setAllowedToBindAppWidgets(true);

        installWidget(CLOCK, 42);
        // Adding happens asynchronously, so the test waits for the item view before checking it.
        HomeHost.waitUntil(() -> find(mScene, AppWidgetItemView.class) != null);

        AppWidgetItemView view = find(mScene, AppWidgetItemView.class);
        assertNotNull(view);
        WidgetItem item = (WidgetItem) view.getItem();
        assertEquals(42, item.getAppWidgetId());
        assertEquals(CLOCK, item.getClassName());
        // The 2 x 1 span comes from the provider's 250 x 110 px: (250 + 32) / 160 and (110 + 32) /
        // 160, rounded up.
        assertEquals(2, item.getLocation().grid.colSpan);
        assertEquals(1, item.getLocation().grid.rowSpan);
        AppWidgetHostView hostView = view.getViewWrapper().getView();
        assertEquals(42, hostView.getAppWidgetId());
        // The user may resize it both ways, down to one cell.
        assertTrue(view.isResizable());
        assertEquals(AppWidgetProviderInfo.RESIZE_BOTH, view.getResizeInfo().mode);
        assertEquals(1, view.getResizeInfo().minSpanX);
        assertEquals(1, view.getResizeInfo().minSpanY);
        // A successful install frees no id.
        assertTrue(mDeletedIds.isEmpty());
    }

    @Test
    public void refusedBindAsksTheUserAndACancelFreesTheId() {
        // Binding is not allowed here, so the app starts the platform's bind activity for a
        // result, naming the id and the provider.
        installWidget(CLOCK, 42);
        ShadowActivity.IntentForResult bind = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(42, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(new ComponentName(PKG, CLOCK),
                bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // Canceling the dialog frees id 42 and adds nothing to the desktop.
        shadowOf(mHome).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        HomeHost.waitUntil(() -> !mDeletedIds.isEmpty());
        assertEquals(List.of(42), mDeletedIds);
        assertNull(find(mScene, AppWidgetItemView.class));

        installWidget(CLOCK, 43);
        bind = shadowOf(mHome).getNextStartedActivityForResult();
        // Accepting adds the widget under id 43 and frees no further id.
        shadowOf(mHome).receiveResult(bind.intent, Activity.RESULT_OK, null);
        HomeHost.waitUntil(() -> find(mScene, AppWidgetItemView.class) != null);
        assertEquals(43, ((WidgetItem) find(mScene, AppWidgetItemView.class).getItem())
                .getAppWidgetId());
        assertEquals(List.of(42), mDeletedIds);
    }

    @Test
    public void aWidgetWiderThanTheDesktopIsNotAddedAndItsIdIsFreed() {
        shadowOf(AppWidgetManager.getInstance(mApp)).setAllowedToBindAppWidgets(true);

        // The banner's default span is (900 + 32) / 160 rounded up, six columns against the
        // desktop's four, so the add is refused and id 44 is freed.
        installWidget(BANNER, 44);
        HomeHost.waitUntil(() -> !mDeletedIds.isEmpty());

        assertEquals(List.of(44), mDeletedIds);
        assertNull(find(mScene, AppWidgetItemView.class));
    }

    @Test
    public void anAdvancedWidgetConfiguredLaterIsTheOneShownOnTheDesktop() {
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        // Result 0 means configuration is pending, so no item should be added until configured is
        // called.
        TestAdvWidget.sConfigureResult = 0;
        final UUID id = UUID.randomUUID();
        // An array, so the anonymous listener can store the item it added.
        final AdvWidgetItem[] added = new AdvWidgetItem[1];
        // What the customization menu does when the user picks the widget.
        manager.loadWidgetAsync(WEATHER_PKG, TestAdvWidget.class.getName(), id,
                new HomeAdvWidgetManager.OnLoadListener() {
                    @Override
                    public void onAdvWidgetLoaded(HomeAdvWidget widget) {
                        AdvWidgetItem item = new AdvWidgetItem(widget.getPackageName(),
                                widget.getClassName(), widget.getId());
                        // The item is kept only when the presenter reports true for the 2 x 1
                        // placement.
                        if (DesktopPresenter.getInstance().onItemClicked(item, 2, 1, true)) {
                            added[0] = item;
                        }
                    }

                    @Override
                    public void onAdvWidgetLoadingFailed(String pkg, String cls, UUID uuid) {
                    }

                    @Override
                    public void onAdvWidgetLoadingFailedSilent(String pkg, String cls, UUID uuid) {
                    }
                }, new Handler(Looper.getMainLooper()));
        // Waits until the framework has created the widget and called configure on it.
        HomeHost.waitUntil(() -> TestAdvWidget.sLast != null
                && TestAdvWidget.sLast.mCalls.contains("configure"));
        TestAdvWidget widget = TestAdvWidget.sLast;
        // Nothing is added while configuration is pending.
        assertNull(added[0]);

        // The widget's own configuration screen finishes.
        widget.configured(1);
        // Finishing configuration has to lead to the item view appearing on the desktop.
        HomeHost.waitUntil(() -> find(mScene, AdvWidgetItemView.class) != null);

        assertNotNull(added[0]);
        AdvWidgetItemView view = find(mScene, AdvWidgetItemView.class);
        AdvWidgetHostView hostView = view.getViewWrapper().getView();
        // The host view's first child is the TextView the widget made in onCreate, so its text
        // shows the desktop holds this widget's content.
        assertEquals("Weather 21\u00b0", ((TextView) hostView.getChildAt(0)).getText().toString());
        // The desktop shows the configured instance; no second one was made for it.
        assertSame(widget, TestAdvWidget.sLast);
        assertEquals(1, TestAdvWidget.sCreated);
        // The label comes from the activity's nonLocalizedLabel and is looked up by the load's
        // UUID.
        assertEquals("Weather", manager.getLabel(id));
        // Customizing the added item reaches the widget as a put("customize", ...) call.
        manager.customizeAdvWidget(added[0], new Bundle());
        assertTrue(widget.mCalls.contains("customize"));

        // A widget that fails while it is measured is hidden, and the home screen goes on.
        TestAdvWidget.sFailMeasure = true;
        // Measuring at an exact 321 x 161 px makes the widget's TextView throw; the host view ends
        // with a measured width of 0 and hides itself.
        hostView.measure(MeasureSpec.makeMeasureSpec(321, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(161, MeasureSpec.EXACTLY));
        assertEquals(0, hostView.getMeasuredWidth());
        assertEquals(View.GONE, hostView.getVisibility());
    }
}
