package com.fenrivel.base;

import android.content.Intent;
import android.view.KeyEvent;
import com.fenrivel.utils.helpers.AppPreferences;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: runs InitialActivity's chain until it opens UIActivity, opens it and prints the launch URL,
 * the local server's answer for index.html and the window events the page gets on pause, resume and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Asserts nothing: it prints each stage so a run can be read by eye.
     */
    @Test
    public void start() throws Exception {
        Intent intent = MainScreen.startUp();
        System.out.println("InitialActivity opened " + intent.getComponent().getClassName());
        MainScreen screen = new MainScreen(intent);
        System.out.println("launch URL: " + screen.activity.launchUrl);

        // The base URL points at the local server that the start-up chain prepared, so this
        // request has to follow startUp().
        HttpURLConnection get = (HttpURLConnection) new URL(AppPreferences.INSTANCE.getBaseUrl() + "/index.html").openConnection();
        System.out.println("GET " + get.getURL() + " -> " + get.getResponseCode() + " " + get.getContentType());
        System.out.println(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // Drains what the page load queued, so the pause print shows only the pause event.
        screen.retrieve();
        screen.controller.pause().stop();
        System.out.println("on pause: " + screen.retrieve());
        screen.controller.start().resume();
        System.out.println("on resume: " + screen.retrieve());
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("on back: " + screen.retrieve() + " (finishing: " + screen.activity.isFinishing() + ")");
        // Destroys the activity so nothing outlives the test.
        screen.controller.pause().stop().destroy();
    }
}
