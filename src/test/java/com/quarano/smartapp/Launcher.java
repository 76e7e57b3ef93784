package com.quarano.smartapp;

import android.content.Intent;

import com.quarano.smartapp.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: the stand-in server on 8910, then the app from its manifest under
 * Robolectric, its host here. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @BeforeClass
    public static void startServer() throws Exception {
        // Shows the app's Log output on the console.
        ShadowLog.stream = System.out;
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        try {
            Intent launch = MyApp.application.getPackageManager().getLaunchIntentForPackage(MyApp.application.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Idles the main looper until a web URL is saved; fails after about ten seconds.
            TestServer.awaitMain(() -> !MyApp.settings.getWebUrl().isEmpty());
            System.out.println("WebView loaded: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
            Thread.sleep(500);
        } finally {
            // Stops the server process even on failure, so port 8910 is freed.
            TestServer.stop();
        }
    }
}
