/*
 * Builds a two-page tutorial: the first page shows a notice overlay with a "next" button, and the
 * second shows an overlay plus a copy of the stage laid over the real stage view. The constructor
 * must assign every field before building the pages, because both page builders read the resource
 * manager, background color and stage view. Each page is an anonymous TutorialPage that forwards
 * layout and configuration updates to its own children. The second page reveals its stage copy
 * only once the switch animation has brought the page in, and hides it when leaving starts.
 */
package com.velnenor.home.tutorial.tutorials;

import android.content.res.Resources;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.tutorial.Tutorial;
import com.velnenor.home.tutorial.TutorialPage;
import com.velnenor.home.tutorial.components.SimpleTutorialOverlay;
import com.velnenor.home.tutorial.components.TutorialButton;
import com.velnenor.home.tutorial.components.TutorialStage;
import com.xmarshmallow.home.R;

public class UpgradeStageTutorial extends Tutorial {

	private final int mBackgroundColor;
	private final ResourceManager mResourceManager;
	private final Stage mStage;
	private final StageView mStageView;

	public UpgradeStageTutorial(Scene scene, Stage stage, Component background) {
		super(scene, background);
		mResourceManager = HomeApplication.getResourceManager(mScene.getContext());
		mStage = stage;
		mStageView = stage.getView();
		mBackgroundColor = mResourceManager.getColor(R.color.tutorial_background_color);

		// Pages are added first, then second, so this order sets which page appears first.
		TutorialPage first = createFirstPage();
		addTutorialPage(first);
		TutorialPage second = createSecondPage();
		addTutorialPage(second);
	}

	private TutorialPage createFirstPage() {
		final Resources res = mResourceManager.getResources();
		final String text = res.getString(R.string
				.home_grid_size_change_notification_text);
		final String nextText = res.getString(R.string.gui_next_txt);

		final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene,
				R.drawable.tutorial_update_center_icon,
				text, mBackgroundColor);

		// The overlay receives the page's next button, so it can arrange the button together with
		// its own text and icon.
		TutorialPage tutorialPage = new TutorialPage(mScene) {
			@Override
			public void setupNextButton(TutorialButton button) {
				button.setText(nextText);
				overlay.setTutorialButton(button);
			}

			@Override
			public void layout() {
				super.layout();
				overlay.layout();
			}

			@Override
			public void updateConfiguration() {
				super.updateConfiguration();
				overlay.updateConfiguration();
			}
		};


		tutorialPage.addChild(overlay);

		return tutorialPage;
	}

	private TutorialPage createSecondPage() {
		final Resources res = mResourceManager.getResources();
		final String text = res.getString(R.string.home_stage_how_to_notification_text);
		final String nextText = res.getString(R.string.gui_ok_txt);

		final SimpleTutorialOverlay overlay = new SimpleTutorialOverlay(mScene,
				R.drawable.tutorial_update_center_icon,
				text, mBackgroundColor);

		final TutorialStage tutorialStage = new TutorialStage(mScene, mStage);
		// The stage copy starts fully transparent and stays invisible until show() runs on
		// arrival.
		tutorialStage.setDescendantAlpha(0.0f);
		TutorialPage tutorialPage = new TutorialPage(mScene) {
			@Override
			public void setupNextButton(TutorialButton button) {
				button.setText(nextText);
				overlay.setTutorialButton(button);
			}

			@Override
			public void layout() {
				super.layout();
				overlay.layout();
				// The copy is laid out first so its size is known before it is positioned.
				tutorialStage.layout();
				// Anchoring 0.5,0.5 on both sides centers the copy on the real stage view, so it
				// lines up over the stage.
				Layouter.place(tutorialStage, 0.5f, 0.5f, mStageView, 0.5f, 0.5f);
			}

			@Override
			public void onSwitchPageAnimationFinished(Navigation navigation) {
				// Only arrival (TO) is handled here; other navigation values leave the copy as it
				// is.
				switch (navigation) {
					case TO:
						tutorialStage.show();
						break;
				}
			}

			@Override
			public void onSwitchPageAnimationStart(Navigation navigation) {
				// Hiding starts as soon as the page begins to leave (FROM), not after the
				// animation ends.
				switch (navigation) {
					case FROM:
						tutorialStage.hide();
						break;
				}
			}

			@Override
			public void updateConfiguration() {
				super.updateConfiguration();
				overlay.updateConfiguration();
				tutorialStage.updateConfiguration();
			}
		};


		tutorialPage.addChild(overlay);
		tutorialPage.addChild(tutorialStage);
		return tutorialPage;
	}

}
