/*
 * Gives haptic and spoken feedback when a drag transfer starts: it vibrates briefly and, when
 * accessibility is on and the dragged component is a page item view, announces a localized message
 * naming that item. The end callback does nothing.
 */
package com.velnenor.home.mainview;

import android.content.Context;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

/**
 * A listener for making the transfer process accessible.
 */
public class AccessibleTransferHandlerListener implements
        TransferView.TransferViewListener {
    private final Scene mScene;
    private final Vibrator mVibrator;

    /**
     * @param scene
     *            the scene to get separate accessibility and context from.
     */
    public AccessibleTransferHandlerListener(Scene scene) {
        mScene = scene;
        // The vibrator is looked up once from the scene's context, so each transfer start reuses
        // the same service.
        mVibrator = (Vibrator)scene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // The 50 ms vibration comes before any check, so every start vibrates, even for a null
        // transferable or when no announcement follows.
        mVibrator.vibrate(50);
        Accessibility accessibility = mScene.getAccessibility();
        // An announcement needs accessibility enabled, a non-null transferable and a PageItemView
        // component; any other drag only vibrates.
        if (accessibility.isEnabled() && transferable != null && transferable.getComponent() instanceof PageItemView) {
            PageItemView pageItemView = (PageItemView)transferable
                    .getComponent();
            String message = String.format(mScene.getContext().getString(R.string.home_accessibility_item_dragged),
                    pageItemView.getButton().getDescription());
            accessibility.sendEvent(
                    AccessibilityEvent.TYPE_ANNOUNCEMENT,
                    message);
        }
    }

    @Override
    public void onTransferEnd() {
        // Nothing to do when the transfer ends.
    }

}
