/*
 * Shared base for the widget serializers. addComponent writes the widget's package and class as a
 * flattened "component" string, and subclasses call it before adding their own id key. It accepts
 * both WidgetItem and AdvWidgetItem.
 */
package com.velnenor.home.configuration.serializer;

import android.content.ComponentName;
import android.content.Context;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;

/**
 * Abstract class containing methods shared by Android and AdvWidgetItem serializers.
 */
public abstract class WidgetJsonSerializer extends ItemSerializer {

    /**
     * @param context Context
     * @param itemLocationSerializer Optional ItemLocationSerializable
     */
    protected WidgetJsonSerializer(Context context, ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * flattenToString yields the package and class joined by a slash. Any other item type leaves
     * componentName null and throws JSONException, which stops createObject for that item and,
     * through addObjects, the whole layer.
     */
    protected void addComponent(Item widgetItem) throws JSONException {
        ComponentName componentName = null;

        if (widgetItem instanceof WidgetItem) {
            WidgetItem widget = (WidgetItem) widgetItem;
            componentName = new ComponentName(widget.getPackageName(), widget.getClassName());
        } else if (widgetItem instanceof  AdvWidgetItem) {
            AdvWidgetItem widget = (AdvWidgetItem) widgetItem;
            componentName = new ComponentName(widget.getPackageName(), widget.getClassName());
        }

        if (componentName == null) {
            throw new JSONException("Adding widget component failed");
        } else {
            mJsonObject.put("component", componentName.flattenToString());
        }
    }
}
