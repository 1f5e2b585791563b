/*
 * Runs start-up commands one at a time on a bare activity and records which completion callback
 * each one calls. CheckUpdateCommand picks update or up-to-date from the remote app_version.
 * ExtractBundleCommand, then PrepareEnvironmentCommand, puts index.html in the web root and sets a
 * server port and base URL. setUp must init AppPreferences and RemoteConfig before any command
 * reads them.
 */
package com.fenrivel.base.commands.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import com.fenrivel.utils.helpers.AppPreferences;
import config.RemoteConfig;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import storage.FileManager;

@RunWith(RobolectricTestRunner.class)
public class StartupCommandsTest {

    private Activity activity;
    private final List<String> steps = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPreferences.INSTANCE.init(activity);
        RemoteConfig.getInstance().init(activity);
    }

    /**
     * Builds a Kotlin callback that appends its name to steps, so the list shows which branch ran
     * and in what order.
     */
    private Function0<Unit> step(String name) {
        return () -> {
            steps.add(name);
            return Unit.INSTANCE;
        };
    }

    private void checkVersion() {
        new CheckUpdateCommand(activity, step("update"), step("upToDate")).execute();
    }

    @Test
    public void updateIsNeededOnlyWhenTheRemoteVersionIsNewer() {
        // 2.12.0 counts as newer and 2.9.99 does not. No installed version fits both results under
        // plain string order, so versions compare part by part as numbers.
        checkVersion(); // the shipped app_version is the installed one
        activity.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("app_version", "2.12.0").commit();
        checkVersion();
        activity.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("app_version", "2.9.99").commit();
        checkVersion();
        assertEquals(List.of("upToDate", "update", "upToDate"), steps);
    }

    @Test
    public void bundleIsUnpackedToTheWebRootAndServedOnAKeptPort() {
        new ExtractBundleCommand(activity, step("extracted")).execute();
        new PrepareEnvironmentCommand(activity, step("ready")).execute();
        int port = AppPreferences.INSTANCE.getServerPort();
        // A second prepare keeps the stored port, and the base URL is the loopback address on that
        // port.
        new PrepareEnvironmentCommand(activity, step("ready")).execute();

        assertTrue(new File(new FileManager(activity).getWebRoot(), "index.html").isFile());
        assertTrue(port > 0);
        assertEquals(port, AppPreferences.INSTANCE.getServerPort());
        assertEquals("http://127.0.0.1:" + port, AppPreferences.INSTANCE.getBaseUrl());
        assertEquals(List.of("extracted", "ready", "ready"), steps);
    }
}
