/*
 * Writes a completed-customization bit mask into shared preferences that has every customization
 * bit but the stage's, then starts the home screen and walks the tutorial that appears. The test
 * waits for a visible tutorial button, checks that the first page's button shows the "next"
 * string, taps through to the page whose button shows "OK", taps again, and expects the button
 * gone and a stage component present. visibleButton and buttonText search the component tree
 * recursively. visibleButton skips hidden or fully transparent subtrees, so a hidden button counts
 * as absent.
 */
package com.velnenor.home.tutorial;

import static com.velnenor.home.host.HomeHost.scene;
import static com.velnenor.home.host.HomeHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.home.host.HomeHost;
import com.velnenor.home.tutorial.components.TutorialButton;
import com.xmarshmallow.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * After an upgrade that brings the stage to a home screen whose desktop was already set up, the
 * stage tutorial shows on the running home screen and goes away page by page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpgradeStageTutorialTest {

    @Test
    public void stageAddedByAnUpgradeShowsTheTutorial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // The earlier version customized everything but the stages.
        int done = res.getInteger(R.integer.application_customization_id)
                | res.getInteger(R.integer.desktop_customization_id)
                | res.getInteger(R.integer.desktop_automatic_customization_id)
                | res.getInteger(R.integer.apptray_customization_id)
                | res.getInteger(R.integer.search_suggestions_customization_id)
                | res.getInteger(R.integer.badge_customization_id);
        // The mask has to be in place before startHome so the home screen sees it at startup;
        // commit writes synchronously, so the value is stored before the next line runs.
        context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("cust_completed", done).commit();
        HomeHost.startHome();
        // The lambda calls scene() afresh on each check, so it sees the current tree rather than
        // one captured before the tutorial appeared.
        HomeHost.await(() -> visibleButton(scene()) != null);

        // Comparing against the string resource keeps the check independent of the text any one
        // locale gives.
        assertEquals(res.getString(R.string.gui_next_txt), buttonText(visibleButton(scene())));
        tap(visibleButton(scene()));
        // The wait needs the OK text as well as a visible button, so it does not end on the button
        // of the page just left.
        HomeHost.await(() -> visibleButton(scene()) != null
                && res.getString(R.string.gui_ok_txt).equals(buttonText(visibleButton(scene()))));

        tap(visibleButton(scene()));
        // Null means no button inside a visible, non-transparent subtree, so the tutorial counts
        // as dismissed even if its components stay in the tree.
        HomeHost.await(() -> visibleButton(scene()) == null);
        // Once the tutorial is gone, the stage it introduced must be part of the scene.
        assertNotNull(scene().findById(R.id.stage));
    }

    /** The tutorial button that is on screen, or null. */
    private static TutorialButton visibleButton(Component component) {
        // Pruning at a hidden or alpha-zero component means nothing under it is returned; a null
        // component, such as a missing scene, also gives null.
        if (component == null || !component.isVisible()
                || component.getDescendantAlpha() == 0f) {
            return null;
        }
        if (component instanceof TutorialButton) {
            return (TutorialButton) component;
        }
        // Depth-first in child order; the first visible TutorialButton found wins.
        for (int i = 0; i < component.getNbrChildren(); i++) {
            TutorialButton button = visibleButton(component.getChild(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /**
     * Returns the text of the first Label found depth-first among the descendants, or null when
     * there is none; the component passed in is not itself checked.
     */
    private static String buttonText(Component component) {
        for (int i = 0; i < component.getNbrChildren(); i++) {
            Component child = component.getChild(i);
            // A Label ends the search along this child; any other child is searched recursively
            // and gives null when it holds no Label.
            String text = child instanceof Label ? ((Label) child).getText().toString()
                    : buttonText(child);
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
