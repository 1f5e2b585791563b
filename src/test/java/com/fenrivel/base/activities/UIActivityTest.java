/*
 * Drives the main screen through MainScreen, which runs the start-up chain and talks to the page
 * as its bridge script would. The tests check the launch URL and the local web server, launch
 * parameters from a deep link and extras, the unpacking that follows a newer remote version, page
 * events and volume keys, the permission-denied dialog, and Play's flexible update.
 * AppUpdateManagerFactory is shadowed so that a test can hand UIActivity a prepared
 * FakeAppUpdateManager through a static slot, which the next create call takes.
 */
package com.fenrivel.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;
import com.fenrivel.base.MainScreen;
import com.fenrivel.utils.environment.LaunchParameters;
import com.fenrivel.utils.helpers.AppPreferences;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import resources.R;
import storage.FileManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UIActivityTest.ShadowUpdates.class)
public class UIActivityTest {

    /** Play's in-app updates come from Play Core's own fake (no Play Store here). */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowUpdates {
        /**
         * Set by a test before UIActivity is built, and taken by one create call only, so later
         * calls and later tests get a fresh fake.
         */
        static FakeAppUpdateManager next;

        /**
         * Every manager created in these tests comes from here; a fresh fake has no update set,
         * and that lets the start-up chain carry on.
         */
        @Implementation
        protected static AppUpdateManager create(Context context) {
            AppUpdateManager manager = next != null ? next : new FakeAppUpdateManager(context);
            next = null;
            return manager;
        }
    }

    /**
     * The launch URL starts with the local server's base URL plus device, language and
     * affiliateId, and the WebView last loaded it. Writing index.html into the web root and then
     * fetching it over HTTP returns the new text, so the server reads the web root at request
     * time.
     */
    @Test
    public void startOpensTheMainScreenWhichServesTheWebRootAndLoadsTheLaunchUrl() throws Exception {
        Intent intent = MainScreen.startUp();
        assertEquals(UIActivity.class.getName(), intent.getComponent().getClassName());
        MainScreen screen = new MainScreen(intent);

        String base = AppPreferences.INSTANCE.getBaseUrl();
        assertTrue(screen.activity.launchUrl, screen.activity.launchUrl.startsWith(
                base + "/index.html?device=android&lang=" + Locale.getDefault().getLanguage() + "&affiliateId="));
        assertEquals(screen.activity.launchUrl, shadowOf(screen.webView).getLastLoadedUrl());

        File index = new File(new FileManager(screen.activity).getWebRoot(), "index.html");
        Files.writeString(index.toPath(), "<p>web root</p>");
        assertEquals("<p>web root</p>", new String(new URL(base + "/index.html").openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void deepLinkQueryAndIntentExtrasSetTheLaunchParameters() {
        // the chain hands the launch intent's extras (a notification's) on to the main screen
        assertEquals("shop", MainScreen.startUp(new Intent().putExtra("route", "shop")).getStringExtra("route"));
        // The query sets affiliate, referral, route=home and promoCode. The route=shop extra
        // overrides home, which gives the "/#/shop" tail, and promoCode becomes forwardTo
        // redeemPromoCode with the code as JSON data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fenrivel://open?affiliateId=partner7&referralId=friend3&route=home&promoCode=SPRING"))
                .setClass(RuntimeEnvironment.getApplication(), UIActivity.class)
                .putExtra("route", "shop");
        MainScreen screen = new MainScreen(link);

        // the extras come after the query and win
        assertTrue(screen.activity.launchUrl, screen.activity.launchUrl.endsWith(
                "&affiliateId=partner7&devicePlatform=googleplay&referralId=friend3/#/shop"));
        assertEquals("redeemPromoCode", LaunchParameters.Companion.getForwardTo());
        assertEquals("{\"promoCode\":\"SPRING\"}", LaunchParameters.Companion.getData());

        // once the page has consumed it, coming back to the app does not bring it back
        screen.send("consumeParameter", "[\"forwardTo\"]");
        screen.controller.pause().stop().start().resume();
        assertEquals("", LaunchParameters.Companion.getForwardTo());
    }

    /**
     * 2.12.0 is newer than the installed version, so the check takes its update branch. The fake
     * offers no update, so the chain still unpacks the bundle and sets a port; idle(1000) gives
     * the chain's posted steps time to run.
     */
    @Test
    public void aNewerRemoteVersionWithNoUpdateToInstallStillUnpacksTheBundle() {
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .edit().putString("app_version", "2.12.0").commit();
        MainScreen.startUp();
        MainScreen.idle(1000);
        assertTrue(new File(new FileManager(RuntimeEnvironment.getApplication()).getWebRoot(), "index.html").isFile());
        assertTrue(AppPreferences.INSTANCE.getServerPort() > 0);
    }

    @Test
    public void pauseResumeAndBackReachThePageAndVolumeKeysSetTheGameVolume() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        // Drains what the page got during start-up, so the next reads hold only the lifecycle
        // events.
        screen.retrieve();
        screen.controller.pause().stop();
        // Each message is its length, a space, then J and the script to run. The Pause script is
        // 37 characters, so with J it is 38; 'BackButtonPressed' is 12 characters longer than
        // 'Pause', which gives 50.
        assertEquals("38 Jcordova.fireWindowEvent('Pause', {});", screen.retrieve());
        screen.controller.start().resume();
        assertTrue(screen.retrieve().startsWith("39 Jcordova.fireWindowEvent('Resume', {});"));

        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("50 Jcordova.fireWindowEvent('BackButtonPressed', {});", screen.retrieve());
        assertFalse(screen.activity.isFinishing());

        AudioManager audio = screen.activity.getSystemService(AudioManager.class);
        // Each volume key moves the music stream one step: 3 up to 4, then down twice to 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * With request code 1, two grants show no dialog. Two denials show the storage message, and
     * its positive button opens this app's details screen in settings.
     */
    @Test
    public void deniedPermissionShowsTheDeniedDialogWhichOpensTheAppSettings() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        screen.activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MainScreen.idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen.activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        MainScreen.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.permission_denied_storage), shadowOf(dialog).getMessage());
        // Clearing earlier starts makes the next started activity the settings intent.
        shadowOf(screen.activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void flexibleUpdateIsOfferedAndOnceDownloadedTheSnackbarInstallsIt() {
        Intent intent = MainScreen.startUp();
        FakeAppUpdateManager update = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        update.setUpdateAvailable(21177, AppUpdateType.FLEXIBLE);
        // The fake must be in the slot before the screen is built, because the activity asks the
        // factory for its manager while starting.
        ShadowUpdates.next = update;
        MainScreen screen = new MainScreen(intent);
        assertTrue(update.isConfirmationDialogVisible());

        // Accepting, then starting and finishing the download, makes the activity show a snackbar
        // whose action reads update_restart once the looper runs. Clicking that action brings up
        // the fake's install splash.
        update.userAcceptsUpdate();
        update.downloadStarts();
        update.downloadCompletes();
        MainScreen.idle(0);
        TextView restart = screen.activity.findViewById(R.id.snackbar_action);
        assertEquals(screen.activity.getString(R.string.update_restart), restart.getText().toString());
        restart.performClick();
        assertTrue(update.isInstallSplashScreenVisible());
    }
}
