package com.velnenor.home.folder;

import android.content.res.Configuration;
import android.graphics.Canvas;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;

/**
 * This is background view for the "open folder" effect.
 * Will intercept all touch events to stop them from going to the underlying views.
 */
public class OpenFolderBackgroundView extends Button implements Scene.LifeCycleListener {

    /**
     * @param scene The scene where this view is used.
     */
    public OpenFolderBackgroundView(Scene scene) {
        super(scene);
        setConsumeTouchEvents(true);
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration config) {
        // Do nothing
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        // Do nothing
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {

    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight,
            int width, int height) {
        // Follows scene resizes so the background keeps covering the whole scene. FolderOpener
        // sizes it only once, when opening.
        setSize(width, height);
    }
}
