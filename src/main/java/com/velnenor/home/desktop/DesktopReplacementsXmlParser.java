/*
 * Builds the desktop replacement map from parsed settings groups. For each group, it finds items
 * whose package and class name match the group's old values and maps each one to a new widget or
 * activity item built from the group's new values. A static helper reads the class name according
 * to the item's type. Only two group types ever add entries; any other type leaves the map
 * unchanged.
 */
package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.replacements.ReplacementsXmlParser;

import java.util.List;
import java.util.Map;

/**
 * A Desktop specific implementation of
 * {@link com.velnenor.home.replacements.ReplacementsXmlParser}.
 */
public class DesktopReplacementsXmlParser extends ReplacementsXmlParser {

    /**
     * Constructor.
     * @param context The current context
     */
    public DesktopReplacementsXmlParser(final Context context) {
        super(context);
    }

    /**
     * Returns null for any other item type, so such items can never match a setting.
     */
    private static String getClassNameFromItem(final Item item) {
        String name = null;
        if (item instanceof AdvWidgetItem) {
            name = ((AdvWidgetItem) item).getClassName();
        } else if (item instanceof WidgetItem) {
            name = ((WidgetItem) item).getClassName();
        } else if (item instanceof ActivityItem) {
            name = ((ActivityItem) item).getName();
        }
        return name;
    }

    @Override
    protected void handleSettingsGroup(final ReplacementsXmlParser.SettingsGroup setting, final List<Item> items,
            final Map<Item, Item> replacementMap) {

        final String originalPackageName = setting.settings.get("package-name-old");
        // The old name is passed through getQualifiedName together with its package before it is
        // compared with the items' class names.
        final String originalClass =
                CustomizationUtils.getQualifiedName(setting.settings.get("name-old"), originalPackageName);

        // A group that lacks the old package or old class name can match nothing, so it returns
        // without touching the map.
        if (originalPackageName == null || originalClass == null) {
            return;
        }

        // For any other group type both flags stay false, so matching items add no entry.
        final boolean anyWidgetToAppWidget = "replace-any-widget-with-app-widget".equals(setting.type);
        final boolean activityToActivity = "replace-activities".equals(setting.type);

        for (Item item : items) {
            String name = getClassNameFromItem(item);
            String packageName = item.getPackageName();
            if (name != null && packageName != null &&
                    originalPackageName.equals(packageName) && originalClass.equals(name)) {
                String newPackageName = setting.settings.get("package-name");
                String newName = CustomizationUtils.getQualifiedName(setting.settings.get("name"), newPackageName);

                // Both package name and name need to be set in order for
                // the replacement to be valid.
                if (newPackageName != null && newName != null) {
                    // A widget or advanced widget is mapped to a plain WidgetItem. If several
                    // groups match the same item, the last one wins, because put replaces the
                    // earlier entry.
                    if (anyWidgetToAppWidget && (item instanceof WidgetItem ||
                                                 item instanceof AdvWidgetItem)) {
                        replacementMap.put(item, new WidgetItem(newPackageName, newName));
                    } else if (activityToActivity && item instanceof ActivityItem) {
                        replacementMap.put(item, new ActivityItem(newPackageName, newName));
                    }
                }
            }
        }
    }
}
