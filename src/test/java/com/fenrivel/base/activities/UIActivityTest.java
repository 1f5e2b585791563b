package com.fenrivel.base.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.fenrivel.base.MainScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest {

    @Test
    public void probe() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        System.out.println("URL " + screen.activity.launchUrl);
        String id = screen.send("setItem", "[\"k\",\"v\"]");
        System.out.println("after setItem: " + screen.retrieve());
        screen.send("getItem", "[\"k\"]");
        System.out.println("after getItem: " + screen.retrieve());
        screen.controller.pause().stop();
        System.out.println("after pause: " + screen.retrieve());
        screen.controller.start().resume();
        System.out.println("after resume: " + screen.retrieve());
        assertTrue(true);
    }
}
