package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Specialized CuiGridItemView that shows an application or a shortcut: its icon with the label
 * below, laid out as a widget is. Unlike a widget's preview, the icon alone is what a drag
 * carries.
 */
public class AppShortcutGridItemView extends WidgetGridItemView {

    /**
     * See the base class constructor.
     */
    public AppShortcutGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener, CuiGridItem item,
            Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, listener, item, icon, label, labelBitmap);
    }
}
