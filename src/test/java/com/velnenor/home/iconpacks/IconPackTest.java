/*
 * Drives the icon pack feature end to end in Robolectric. It fakes an installed pack package whose
 * activity answers the org.adw.launcher.THEMES intent and whose resources come from PackResources.
 * The tests then operate IconPacksActivity through its preference click listeners and the
 * preview's Apply button. Results are read from the home screen by sampling pixels of the desktop
 * icon bitmaps, so each expected colour is one that PackResources paints. HomeHost.waitUntil polls
 * for each change before it is asserted, and setUp starts the home before installing the pack for
 * every test.
 */
package com.velnenor.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.iconpacks.IconPacksActivity.IconPacksPreviewFragment;
import com.velnenor.home.host.HomeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Icon packs as a user picks, previews and applies one in the icon pack settings, and the home
 * screen's icons that then follow the pack.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IconPackTest {

    /**
     * Package name of the fake pack; it prefixes every key in PackResources' id map and is the key
     * its resources are registered under.
     */
    private static final String PACK = "com.example.squareicons";

    /** The pack's icon for Contacts, and the back it puts behind the icons it has none for. */
    private static final int CONTACTS_ICON = Color.GREEN;
    private static final int BACK = Color.YELLOW;

    /** The pack's appfilter: one mapped app, a back, and other icons scaled to half. */
    private static final String APPFILTER = "<resources>"
            + "<iconback img1=\"back\"/>"
            + "<scale factor=\"0.5\"/>"
            + "<item component=\"ComponentInfo{com.android.contacts/"
            + "com.android.contacts.activities.PeopleActivity}\" drawable=\"contacts\"/>"
            + "</resources>";

    /**
     * The resources of the pack's package: its appfilter xml and its drawables, each a plain
     * colour.
     */
    private static class PackResources extends Resources {
        /**
         * Keys are "package:type/name" strings and the ids are fixed values the pack lookups hand
         * back. mColors gives the plain colour of each drawable id; the appfilter id has no entry.
         */
        private final Map<String, Integer> mIds = new HashMap<String, Integer>();
        private final Map<Integer, Integer> mColors = new HashMap<Integer, Integer>();

        PackResources(Resources base) {
            // Shares the app's assets, metrics and configuration, so only the overridden lookups
            // differ from the host's resources.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mIds.put(PACK + ":xml/appfilter", 0x7f100001);
            mIds.put(PACK + ":drawable/contacts", 0x7f080001);
            mIds.put(PACK + ":drawable/back", 0x7f080002);
            mColors.put(0x7f080001, CONTACTS_ICON);
            mColors.put(0x7f080002, BACK);
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            // A null type means name is already fully qualified; for example,
            // "com.example.squareicons:drawable/back" gives 0x7f080002. An unknown name gives 0,
            // which Android uses to mean no resource.
            String fullName = type == null ? name : packageName + ":" + type + "/" + name;
            Integer id = mIds.get(fullName);
            return id == null ? 0 : id;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                // The id is ignored: every call parses APPFILTER afresh, so each caller reads from
                // the first tag.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(APPFILTER));
                // XmlResourceParser is an interface, so a dynamic proxy lets the plain pull parser
                // serve as one. close returns null because nothing was opened, and every other
                // method is called on the parser.
                return (XmlResourceParser) Proxy.newProxyInstance(
                        XmlResourceParser.class.getClassLoader(),
                        new Class<?>[] {XmlResourceParser.class},
                        (proxy, method, args) -> method.getName().equals("close") ? null
                                : method.invoke(parser, args));
            } catch (Exception e) {
                // Any failure while building the parser surfaces as NotFoundException, the error a
                // missing resource would raise.
                throw new NotFoundException(e.toString());
            }
        }

        @Override
        public Drawable getDrawableForDensity(int id, int density, Theme theme) {
            // Each drawable is a 48x48 bitmap in one colour, so any sampled pixel equals that
            // colour; an id outside mColors unboxes null and throws NullPointerException.
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(mColors.get(id));
            return new BitmapDrawable(this, bitmap);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The home runs before the pack exists, which the first test's opening assertion depends
        // on.
        HomeHost.startHome();
        installIconPack();
    }

    /**
     * Installs the pack: a package with an activity that answers the icon pack intent, and its
     * resources.
     */
    private static void installIconPack() {
        PackageManager pm = HomeHost.app().getPackageManager();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACK;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACK;
        shadowOf(pm).installPackage(packageInfo);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACK;
        activity.name = PACK + ".Themes";
        // This label is the title the settings list shows for the pack.
        activity.nonLocalizedLabel = "Square icons";
        activity.exported = true;
        activity.applicationInfo = packageInfo.applicationInfo;
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter("org.adw.launcher.THEMES");
        // Implicit intents resolved for starting activities match only filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(PACK, activity.name), filter);
        // Registered by package name, so the package manager's resources lookup for the pack
        // returns PackResources.
        ShadowPackageManager.resources.put(PACK,
                new PackResources(HomeHost.app().getResources()));
    }

    /**
     * Returns titles in screen order; a preference without a title would throw
     * NullPointerException.
     */
    private static List<String> titles(PreferenceFragment fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Returns the first preference with that title, or null when none matches.
     */
    private static Preference preference(PreferenceFragment fragment, String title) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (title.equals(screen.getPreference(i).getTitle().toString())) {
                return screen.getPreference(i);
            }
        }
        return null;
    }

    /**
     * Returns the fragment filling the activity's content; the cast throws ClassCastException if
     * it is not a PreferenceFragment.
     */
    private static PreferenceFragment shown(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /**
     * The colour of a point of a desktop icon, from its left top corner, as a share of its size;
     * transparent while the icon is being made again.
     */
    private static int iconColor(String app, float x, float y) {
        // A null view, or one with no "Icon view" child holding a bitmap, yields transparent. The
        // fractions must be below 1: on a 96 px wide bitmap, 0.5 samples pixel 48, while 1.0 would
        // be out of range.
        Component item = HomeHost.view(app);
        for (int i = 0; item != null && i < item.getNbrChildren(); i++) {
            if ("Icon view".equals(item.getChild(i).getName())) {
                Bitmap bitmap = ((Image) item.getChild(i)).getBitmap();
                if (bitmap != null) {
                    return bitmap.getPixel((int) (bitmap.getWidth() * x),
                            (int) (bitmap.getHeight() * y));
                }
            }
        }
        return Color.TRANSPARENT;
    }

    @Test
    public void aPickedAndAppliedPackGivesTheHomeScreenItsIcons() {
        // The home starts with the apps' own icons, so the Contacts centre is not yet the pack's
        // colour.
        assertNotEquals(CONTACTS_ICON, iconColor("Contacts", 0.5f, 0.5f));

        ActivityController<IconPacksActivity> controller =
                Robolectric.buildActivity(IconPacksActivity.class).setup();
        IconPacksActivity settings = controller.get();
        // The list holds Default plus the one installed pack; waiting for two entries covers the
        // list filling after setup.
        HomeHost.waitUntil(() -> titles(shown(settings)).size() == 2);
        assertEquals(Arrays.asList("Default", "Square icons"), titles(shown(settings)));

        Preference pack = preference(shown(settings), "Square icons");
        // The listener is called directly, as a tap on the entry would call it.
        pack.getOnPreferenceClickListener().onPreferenceClick(pack);
        HomeHost.waitUntil(() -> shown(settings) instanceof IconPacksPreviewFragment
                && titles(shown(settings)).size() == 2);
        // The preview shows the style the pack gives all icons, then the apps it has icons for.
        assertEquals(Arrays.asList("Default icon style", "Contacts"), titles(shown(settings)));

        ViewGroup layout = (ViewGroup) shown(settings).getView();
        // The Apply button is taken to be the layout's last child, and the text check guards that.
        Button apply = (Button) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Apply", apply.getText().toString());
        apply.performClick();
        assertTrue(settings.isFinishing());
        // Applying finishes the settings with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        HomeHost.waitUntil(() -> iconColor("Contacts", 0.5f, 0.5f) == CONTACTS_ICON);
        // The colour is asserted again after settling, to check that the pack's icon is still
        // there once pending work is done.
        HomeHost.settle();
        assertEquals(CONTACTS_ICON, iconColor("Contacts", 0.5f, 0.5f));
        // An app the pack has no icon for gets its own icon, smaller, on the pack's back.
        assertEquals(BACK, iconColor("Gallery", 0.1f, 0.1f));
    }

    @Test
    public void choosingDefaultGivesTheAppsTheirOwnIconsBack() {
        // Applies the pack through preferences without opening the settings screen, then waits for
        // the icons to follow.
        IconPacksUtility.setIconPackPreferences(HomeHost.app(), PACK, false);
        HomeHost.waitUntil(() -> iconColor("Contacts", 0.5f, 0.5f) == CONTACTS_ICON);

        IconPacksActivity settings =
                Robolectric.buildActivity(IconPacksActivity.class).setup().get();
        HomeHost.waitUntil(() -> titles(shown(settings)).size() == 2);
        // The applied pack is marked Active in the list.
        assertEquals("Active", preference(shown(settings), "Square icons").getSummary());
        Preference defaultIcons = preference(shown(settings), "Default");
        // Choosing Default finishes the settings at once, with no preview step.
        defaultIcons.getOnPreferenceClickListener().onPreferenceClick(defaultIcons);
        assertTrue(settings.isFinishing());

        // Both checks are needed: while the icon is being made again, iconColor gives transparent,
        // which would satisfy the first check on its own.
        HomeHost.waitUntil(() -> iconColor("Contacts", 0.5f, 0.5f) != CONTACTS_ICON
                && iconColor("Contacts", 0.5f, 0.5f) != Color.TRANSPARENT);
        assertNotEquals(CONTACTS_ICON, iconColor("Contacts", 0.5f, 0.5f));
        // Gallery's corner no longer shows the pack's back.
        assertNotEquals(BACK, iconColor("Gallery", 0.1f, 0.1f));
    }
}
