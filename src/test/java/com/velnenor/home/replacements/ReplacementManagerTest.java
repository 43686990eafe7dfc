package com.velnenor.home.replacements;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopReplacementManager;
import com.velnenor.home.desktop.DesktopReplacementsXmlParser;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Desktop items of apps that are gone are replaced by the apps the replacements XML names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementManagerTest {

    /**
     * The app's context with this text as the desktop replacements XML, as a build for an
     * operator ships it.
     */
    private static Context withReplacements(Context base, String xml) {
        Resources resources = new Resources(base.getAssets(),
                base.getResources().getDisplayMetrics(), base.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                assertEquals(R.xml.default_replacements_desktop, id);
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));
                    return (XmlResourceParser) Proxy.newProxyInstance(
                            XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class},
                            (proxy, method, args) -> "close".equals(method.getName()) ? null
                                    : XmlPullParser.class.getMethod(method.getName(),
                                            method.getParameterTypes()).invoke(parser, args));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static String replace(String type, String oldPackage, String oldName,
            String newPackage, String newName) {
        return "<groups type=\"" + type + "\"><group>"
                + "<setting key=\"package-name-old\">" + oldPackage + "</setting>"
                + "<setting key=\"name-old\">" + oldName + "</setting>"
                + "<setting key=\"package-name\">" + newPackage + "</setting>"
                + "<setting key=\"name\">" + newName + "</setting>"
                + "</group></groups>";
    }

    private static ActivityItem onDesktop(ActivityItem item, ItemLocation location) {
        item.setLocation(location);
        item.setPageViewName("desktop");
        return item;
    }

    @Test
    public void aGoneAppIsReplacedByAnInstalledAppInItsPlace() throws Exception {
        HomeHost.startHome();
        HomeApplication app = HomeHost.app();
        DesktopModel desktop = app.getDesktopModel();
        Context context = withReplacements(app, "<settings>"
                + replace("replace-activities", "com.example.oldmail", ".Mail",
                        "com.android.messaging", ".ui.conversationlist.ConversationListActivity")
                + replace("replace-activities", "com.example.oldmaps", "com.example.oldmaps.Maps",
                        "com.example.newmaps", ".Maps")
                + replace("replace-any-widget-with-app-widget", "com.example.oldnews", ".News",
                        "com.android.browser", ".BrowserActivity")
                + "</settings>");
        List<Item> gone = Arrays.asList(
                onDesktop(new ActivityItem("com.example.oldmail", "com.example.oldmail.Mail"),
                        new ItemLocation(2, 1, 3, 1, 1)),
                onDesktop(new ActivityItem("com.example.oldmaps", "com.example.oldmaps.Maps"),
                        new ItemLocation(2, 2, 3, 1, 1)),
                onDesktop(new ActivityItem("com.example.oldnews", "com.example.oldnews.News"),
                        new ItemLocation(2, 3, 3, 1, 1)));
        DesktopReplacementManager manager = new DesktopReplacementManager(context,
                app.getPackageHandler(), new DesktopReplacementsXmlParser(context),
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance(),
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance(), desktop);
        List<Item> replacing = new ArrayList<>();

        manager.findReplacingItemsAsync(gone, R.xml.default_replacements_desktop,
                replacing::addAll);
        manager.shutdownWhenFinished();
        HomeHost.waitUntil(() -> !replacing.isEmpty());

        // The new maps app is not installed, and an app is no widget: only the mail is replaced.
        assertEquals(Arrays.asList(new ActivityItem("com.android.messaging",
                "com.android.messaging.ui.conversationlist.ConversationListActivity")), replacing);
        assertEquals(new ItemLocation(2, 1, 3, 1, 1), replacing.get(0).getLocation());
        assertEquals("desktop", replacing.get(0).getPageViewName());
    }
}
