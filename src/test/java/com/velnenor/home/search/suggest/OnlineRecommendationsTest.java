/*
 * Tests the search screen's online recommendations without a network: a proxy selector installed
 * before each test records every URI the code tries to reach and sends it to a local port with no
 * listener, so each request is refused. setUp rebuilds the home process, catches uncaught
 * exceptions from other threads and waits until UserSettings has loaded; tearDown restores the
 * default selector and handler. The tests cover the metadata parser, the privacy and location
 * consent flow, and how cached recommendations, their icons and the ad row are shown and clicked.
 */
package com.velnenor.home.search.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.home.host.HomeHost;
import com.velnenor.home.permissions.LocationConsentActivity;
import com.velnenor.home.search.SearchActivity;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Online recommendations in SearchActivity, the privacy welcome that turns on personalization,
 * and the promoted entry.
 * <p>
 * There is no network: every connection the program opens is sent to a closed port on this
 * machine through a proxy selector, which also records the addresses asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRecommendationsTest {

    /** A page of the recommendation server's answer, as it sends it. */
    private static final String SERVER_PAGE = "{\"content\":["
            + "{\"title\":\"Trail Maps\",\"packageName\":\"com.example.trails\","
            + "\"genre\":\"Travel\",\"rating\":4.4,\"links\":["
            + "{\"rel\":\"self\",\"href\":\"https://store.example/trails\"},"
            + "{\"rel\":\"iconUrl\",\"href\":\"https://img.example/trails=w300\"}]},"
            + "{\"title\":\"Camera\",\"packageName\":\"com.android.camera2\","
            + "\"genre\":\"Photography\",\"rating\":3.0,\"links\":[]},"
            + "{\"title\":\"Star Chart\",\"packageName\":\"com.example.stars\","
            + "\"genre\":\"Education\",\"rating\":4.9,\"links\":[]},"
            + "{\"title\":\"Broken\",\"links\":[]},"
            + "{\"title\":\"After\",\"packageName\":\"com.example.after\","
            + "\"genre\":\"Tools\",\"rating\":1.0,\"links\":[]}]}";

    /** Recommendations as the server sends them, all but one with an icon link. */
    private static final String RECOMMENDATIONS = "{\"content\":["
            + recommendation("Trail Maps", "com.example.trails", "Travel")
            + ",{\"title\":\"Star Chart\",\"packageName\":\"com.example.stars\","
            + "\"genre\":\"Education\",\"rating\":4.0,\"links\":[]}"
            + "," + recommendation("Camera", "com.android.camera2", "Photography") + "]}";

    /**
     * Synchronized because select runs on whichever thread opens a connection, while the tests
     * read the list on the main thread, for the first request's scheme or to check that none was
     * made.
     */
    private final List<URI> mConnections = Collections.synchronizedList(new ArrayList<URI>());
    /**
     * Filled by the handler set in setUp, so an exception on a background thread, such as an icon
     * task, fails the emptiness check instead of going unnoticed.
     */
    private final List<Throwable> mUncaught = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept so tearDown can put back the selector, which is global to the JVM; otherwise later test
     * classes would still be routed to the dead port.
     */
    private ProxySelector mDefaultProxySelector;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private UserSettings mUserSettings;

    @Before
    public void setUp() throws Exception {
        mDefaultProxySelector = ProxySelector.getDefault();
        // Binding port 0 gets a free port; closing the socket at once leaves that port with no
        // listener, so every proxied connection is refused.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The URI is recorded before the proxy is returned, so refused attempts still show
                // up in mConnections.
                mConnections.add(uri);
                return Arrays.asList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", closedPort)));
            }

            // Refusals are expected, so the selector does nothing with them; the connecting code
            // sees the failure itself.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        // Runs after the proxy is in place, so any connection the new process makes while starting
        // is already routed and recorded.
        HomeHost.newProcess();
        HomeHost.installApps();
        // The previous handler is kept so tearDown can restore it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mUncaught.add(e));
        mUserSettings = HomeHost.app().getUserSettings();
        // mLoaded is private, so it is read by reflection; the checks below only hold once loading
        // is done.
        HomeHost.waitUntil(() -> ReflectionHelpers.getField(mUserSettings, "mLoaded"));
        // The build's resources turn online search and app recommendations on.
        assertTrue(mUserSettings.isOnlineSuggestionsEnabled());
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(mDefaultProxySelector);
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    @Test
    public void parserReadsTheServersFormat() {
        // SERVER_PAGE has five items and the fourth has no package name, so only Trail Maps,
        // Camera and Star Chart are returned, which the size of 3 checks.
        List<SuggestionEntry> entries = AppMetadataParser.parse(SERVER_PAGE);
        // The entry without a package name ends the parsing; those before it are kept.
        assertEquals(3, entries.size());
        SuggestionEntry trails = entries.get(0);
        assertEquals("Trail Maps", trails.getLabel());
        assertEquals("com.example.trails", trails.getPackageName());
        assertEquals("Travel", trails.getGenre());
        assertEquals(4.4, trails.getRating(), 0.0);
        // The icon URL is taken from the link whose rel is iconUrl, not from the self link;
        // Camera's links array is empty, so its icon URL is null.
        assertEquals("https://img.example/trails=w300", trails.getIconUrl());
        assertNull(entries.get(1).getIconUrl());
        // What the cache writes, the parser reads back.
        String cached = "{\"content\":[" + trails.toJson() + "]}";
        assertEquals("https://img.example/trails=w300",
                AppMetadataParser.parse(cached).get(0).getIconUrl());
        // Input that is not JSON gives an empty list, not an exception.
        assertTrue(AppMetadataParser.parse("not json").isEmpty());
    }

    @Test
    public void agreeingOnTheWelcomeScreenPersonalizesAndAsksForLocation() {
        // No consent is stored yet, so starting SearchActivity asks for the privacy welcome screen
        // as a result request.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        HomeHost.waitUntil(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        IntentForResult welcome = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(PrivacyConsentActivity.class.getName(),
                welcome.intent.getComponent().getClassName());

        PrivacyConsentActivity consent = Robolectric.buildActivity(PrivacyConsentActivity.class,
                welcome.intent).setup().get();
        // The test waits for the agree button instead of assuming it exists right after setup.
        HomeHost.waitUntil(() -> consent.findViewById(R.id.i_agree_button) != null);
        consent.findViewById(R.id.i_agree_button).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        // The flag may not change at once, so it is polled before the assertion.
        HomeHost.waitUntil(() -> mUserSettings.shouldPersonalizeRecommendations());
        assertTrue(mUserSettings.shouldPersonalizeRecommendations());

        // Personalized recommendations are loaded anew, and they ask for the location first.
        shadowOf(search).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        HomeHost.waitUntil(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        IntentForResult location = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(LocationConsentActivity.class.getName(),
                location.intent.getComponent().getClassName());

        // Without location the request goes out all the same; it fails, and the ad loaded for
        // the reload is shown all the same.
        shadowOf(search).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        // The progress bar turning GONE marks the end of the reload; only then are the connection
        // log and the list contents settled.
        View progress = search.findViewById(R.id.progress_bar);
        HomeHost.await(() -> progress.getVisibility() == View.GONE);
        // The first recorded attempt went out over HTTPS and was refused by the dead port.
        assertEquals("https", mConnections.get(0).getScheme());
        RecyclerView list = search.findViewById(R.id.home_search_apps_recycler_view);
        // The two headings and the ad.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void welcomeScreenChoiceSwitchesPersonalization() {
        PrivacyConsentActivity consent = showWelcomeScreen();
        consent.findViewById(R.id.not_now_button).performClick();
        // Declining gives RESULT_CANCELED and leaves personalization off.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertFalse(mUserSettings.shouldPersonalizeRecommendations());

        // Declining is not remembered, so the welcome screen comes again.
        consent = showWelcomeScreen();
        consent.findViewById(R.id.i_agree_button).performClick();
        HomeHost.waitUntil(() -> mUserSettings.shouldPersonalizeRecommendations());
        assertTrue(mUserSettings.shouldPersonalizeRecommendations());

        // Once agreed, consent is given at once, without the welcome screen.
        PrivacyConsentActivity again = Robolectric.buildActivity(PrivacyConsentActivity.class)
                .setup().get();
        // With consent already recorded, the activity finishes by itself without showing its
        // buttons, which the null lookup below confirms.
        HomeHost.waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNull(again.findViewById(R.id.i_agree_button));
    }

    @Test
    public void cachedRecommendationsShowThePromotedEntryFirst() {
        // Consent is written straight into the preferences and settings, so SearchActivity skips
        // the welcome screen and shows the cache.
        agreeToPrivacyAndPersonalization();
        seedCache(AppMetadataParser.parse(RECOMMENDATIONS));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.home_search_apps_recycler_view);
        // Five rows: two headings, the ad, and two of the three cached recommendations, because
        // Camera's package is installed and seedCache shows only two coming back.
        HomeHost.waitUntil(() -> list.getAdapter().getItemCount() == 5);
        // Heading of the local suggestions, heading of the recommendations, the ad, then the
        // cached recommendations whose apps are not installed.
        View ad = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Sponsored", text(ad, R.id.home_search_suggestion_app_name));
        assertEquals("Ad", text(ad, R.id.home_search_suggestion_genre));
        assertEquals("Install", text(ad, R.id.home_search_call_to_action));
        View trails = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Trail Maps", text(trails, R.id.home_search_suggestion_app_name));
        assertEquals("Travel", text(trails, R.id.home_search_suggestion_genre));
        assertEquals("Star Chart", text(list.findViewHolderForAdapterPosition(4).itemView,
                R.id.home_search_suggestion_app_name));
        assertEquals(View.GONE, search.findViewById(R.id.progress_bar).getVisibility());

        // Every icon task ends, the one for the entry without an icon link too, and only the
        // entry with an icon shows one.
        Map<?, ?> tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers
                .getField(list.getAdapter(), "mViewBinderFactory"), "mDownloader"), "mRunningTasks");
        HomeHost.await(() -> tasks.isEmpty() && icon(list, 3) != null);
        // Position 3 is Trail Maps, whose icon was seeded; position 4 is Star Chart, which had no
        // icon link.
        assertNull(icon(list, 4));
        // Checked after every task has ended, so an exception from the task of the entry without a
        // link would be seen here.
        assertTrue(mUncaught.isEmpty());

        // A recommendation opens its page in Google Play; the ad handles its own clicks.
        ad.performClick();
        // The ad row starts no activity from the search screen.
        assertNull(shadowOf(search).getNextStartedActivity());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent store = shadowOf(search).getNextStartedActivity();
        assertEquals("market://details?id=com.example.trails", store.getDataString());
        // Everything came from the cache and the seeded icons, so no connection was tried in this
        // test.
        assertTrue(mConnections.isEmpty());
    }

    /**
     * Starts the consent activity by itself and waits until its buttons show; it is called twice
     * in one test because declining is not remembered.
     */
    private PrivacyConsentActivity showWelcomeScreen() {
        PrivacyConsentActivity consent = Robolectric.buildActivity(PrivacyConsentActivity.class)
                .setup().get();
        HomeHost.waitUntil(() -> consent.findViewById(R.id.i_agree_button) != null);
        return consent;
    }

    /**
     * Sets both parts of consent directly, the privacy flag in SearchActivity's preferences and
     * the personalization setting, so no welcome or consent screen is started.
     */
    private void agreeToPrivacyAndPersonalization() {
        SearchActivity.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_privacy_accepted", true).apply();
        mUserSettings.setPersonalizeRecommendations(true, "WelcomeScreen");
    }

    /** Stores recommendations, with the icons of those with a link, as the program does. */
    private static void seedCache(List<SuggestionEntry> entries) {
        // Stores the entries, then writes an 8x8 bitmap as the icon of each entry that has an icon
        // link, so no icon needs downloading later.
        SuggestionCache cache = SuggestionCache.getInstance(RuntimeEnvironment.getApplication());
        cache.store(entries);
        for (SuggestionEntry entry : entries) {
            if (entry.getIconUrl() != null) {
                cache.writeIcon(entry.getPackageName(),
                        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            }
        }
        // A one-element array lets the callback write the count from inside the lambda; -1 means
        // the load has not called back yet.
        final int[] loaded = {-1};
        cache.load(RuntimeEnvironment.getApplication(), list -> loaded[0] = list.size());
        HomeHost.waitUntil(() -> loaded[0] >= 0);
        // All come back, the icon-less one too, but for the installed app.
        assertEquals(2, loaded[0]);
    }

    private static String recommendation(String title, String packageName, String genre) {
        return "{\"title\":\"" + title + "\",\"packageName\":\"" + packageName
                + "\",\"genre\":\"" + genre + "\",\"rating\":4.0,\"links\":[{\"rel\":\"iconUrl\","
                + "\"href\":\"https://img.example/" + packageName + "=w300\"}]}";
    }

    private static Bitmap icon(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ImageView icon = row.findViewById(R.id.home_search_suggestion_app_icon);
        // Null when the row's icon view has no drawable; any drawable set is cast to
        // BitmapDrawable.
        return icon.getDrawable() == null ? null : ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
