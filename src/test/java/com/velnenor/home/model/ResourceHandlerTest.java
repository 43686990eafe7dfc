/*
 * Checks that ResourceHandler signals a batch as loaded only after that batch's items have their
 * resources, even when an item is still pending from an earlier batch. The handler's executor is
 * kept busy with a task that waits on a latch, so both loadResources calls are made before that
 * task ends. The second call passes a Handler that records hasResource(browser) whenever a message
 * is posted to it. Afterwards exactly one notification must have been posted, with the browser
 * already loaded.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.home.HomeFragment;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.host.HomeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * The home screen's resource loading, which the models' first sorts and layouts wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceHandlerTest {

    @Test
    public void aBatchIsToldLoadedOnlyOnceItsItemsHaveTheirResources() throws Exception {
        HomeHost.startHome();
        // The handler is private to the fragment, so it is reached by reflection.
        ResourceHandler resources = ReflectionHelpers.getField(HomeFragment.getActiveInstance(),
                "mResourceHandler");
        // Clearing the cache removes the resources that loaded at startup, so the browser starts
        // out unloaded.
        resources.clearCache();
        Item phone = new ActivityItem("com.android.dialer", "com.android.dialer.DialtactsActivity");
        Item browser = new ActivityItem("com.android.browser",
                "com.android.browser.BrowserActivity");
        List<Boolean> loadedWhenTold = Collections.synchronizedList(new ArrayList<>());
        // Every post passes through sendMessageAtTime, so the state is captured when the
        // completion message is sent, not when it runs.
        Handler main = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                loadedWhenTold.add(resources.hasResource(browser));
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };

        // As at the first start: the app tray asks for the browser while it still loads for the
        // desktop, after another app.
        CountDownLatch busy = new CountDownLatch(1);
        ((Executor) ReflectionHelpers.getField(resources, "mExecutor")).execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        resources.loadResources(Arrays.asList(phone, browser));
        // The browser is already in the first, still pending batch, which is the overlap under
        // test.
        resources.loadResources(Collections.singletonList(browser), () -> { }, main);
        busy.countDown();

        HomeHost.waitUntil(() -> !loadedWhenTold.isEmpty());
        // A single entry means one notification; true means the browser's resource was present
        // when it was posted.
        assertEquals(Collections.singletonList(true), loadedWhenTold);
    }
}
