/*
 * Desktop gesture callbacks; only onLongPress returns a result to its caller.
 */
package com.velnenor.home.desktop;

public interface DesktopViewTouchListener {

    public void onClick(float x, float y);

    public boolean onLongPress(float x, float y);

    public void onDownSwipe();

    public void onSecondaryClick(float x, float y);
}
