/*
 * Sends page actions through MainScreen as the bridge script would and checks the replies and
 * their native effects: storage, launch parameters, device info, analytics in Logger2, links and
 * navigation, the log screen, onboarding, splash, orientation, invites and rating. Each reply from
 * retrieve() is S or F, a two-digit status, the callback id, then the payload, where a leading s
 * marks a string. logged() matches a log line whose last bracketed field is the given text.
 */
package com.fenrivel.base.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.fenrivel.base.MainScreen;
import com.fenrivel.base.activities.DebugViewActivity;
import com.fenrivel.base.activities.InitialActivity;
import com.fenrivel.base.fragments.OnboardingDialog;
import com.fenrivel.utils.environment.LaunchParameters;
import com.fenrivel.utils.helpers.AppStorage;
import logging.Logger2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import resources.R;

@RunWith(RobolectricTestRunner.class)
public class AppMessagesTest {

    private static boolean logged(String line) {
        return Logger2.getLines().stream().anyMatch(l -> l.endsWith("[" + line + "]"));
    }

    @Test
    public void storageAndLaunchParameters() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        // setItem answers S01, the OK status, and getItem answers the string 7. A fresh AppStorage
        // reads the same value, so setItem persisted it.
        String set = screen.send("setItem", "[\"level\",\"7\"]");
        String get = screen.send("getItem", "[\"level\"]");
        String out = screen.retrieve();
        assertTrue(out, out.contains("S01 " + set + " ") && out.contains("S01 " + get + " s7"));
        AppStorage later = new AppStorage(); // what the next start reads
        later.init(RuntimeEnvironment.getApplication());
        assertEquals("7", later.getItem("level"));

        // After removeItem, getItem fails with F09, the general error status, and a message that
        // names the key.
        String remove = screen.send("removeItem", "[\"level\"]");
        get = screen.send("getItem", "[\"level\"]");
        out = screen.retrieve();
        assertTrue(out, out.contains("S01 " + remove) && out.contains("F09 " + get + " sFailed to get level from app storage"));

        // The key affiliateid clears affiliateId even though its case differs, forwardTo is
        // cleared, and nope is unknown and only logged. data is never consumed, so it stays d.
        // None of these actions, nor cordovaLoaded or userExperienceUpdate, sends a reply, so
        // retrieve gives an empty string.
        LaunchParameters.Companion.setAffiliateId("aff");
        LaunchParameters.Companion.setForwardTo("shop");
        LaunchParameters.Companion.setData("d");
        screen.send("consumeParameter", "[\"affiliateid\"]");
        screen.send("consumeParameter", "[\"forwardTo\"]");
        screen.send("consumeParameter", "[\"nope\"]");
        screen.send("cordovaLoaded", "[]");
        screen.send("userExperienceUpdate", "[{}]");
        assertEquals("", screen.retrieve());
        assertTrue(logged("Unknown consumed launch parameter!"));
        String info = screen.send("getDeviceInfo", "[]");
        out = screen.retrieve();
        assertTrue(out, out.contains("S01 " + info + " {") && out.contains("\"affiliateId\":\"\",\"forwardTo\":\"\",\"data\":\"d\""));

        // An unknown action fails with F07, the invalid-action status.
        String unknown = screen.send("fly", "[]");
        out = screen.retrieve();
        assertTrue(out, out.contains("F07 " + unknown + " sInvalid action"));
    }

    @Test
    public void analyticsReachTheLog() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        // Events reach the log as name: key=value. trackError strips spaces from the name and
        // parses JSON held in the data string (code=5); data that is not JSON leaves just the
        // name. myProfile logs opened_my_profile, an unknown point is logged as unknown, and
        // trackError with no name fails with F08, the JSON-error status.
        screen.send("event", "[{\"name\":\"level_up\",\"data\":{\"level\":3}}]");
        screen.send("trackError", "[{\"name\":\"load error\",\"data\":\"{\\\"code\\\":5}\"}]");
        screen.send("trackError", "[{\"name\":\"bad data\",\"data\":\"oops\"}]");
        screen.send("actionPoint", "[{\"point\":\"myProfile\"}]");
        screen.send("actionPoint", "[{\"point\":\"elsewhere\"}]");
        String noName = screen.send("trackError", "[{}]");
        String out = screen.retrieve();
        assertTrue(out, out.contains("F08 " + noName));
        assertTrue(logged("event level_up: level=3"));
        assertTrue(logged("event loaderror: code=5"));
        assertTrue(logged("event baddata"));
        assertTrue(logged("event opened_my_profile"));
        assertTrue(logged("Received unknown action point"));
    }

    @Test
    public void linksAndNavigationStartTheirScreens() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        // An https link opens as a VIEW intent and logs opened_external_url.
        String tab = screen.send("openExternalUrl", "[\"https://example.com/help\"]");
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.com/help", next.getDataString());
        assertTrue(logged("event opened_external_url"));

        // A mailto link fails with F09 while no app handles SENDTO. Once a handler is registered
        // for that exact intent, the link opens in a chooser that wraps the mailto intent.
        String noMail = screen.send("openExternalUrl", "[\"mailto:help@example.com\"]");
        String out = screen.retrieve();
        assertTrue(out, out.contains("S01 " + tab) && out.contains("F09 " + noMail + " sNo email client available."));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@example.com")), mail);
        screen.send("openExternalUrl", "[\"mailto:help@example.com\"]");
        next = shadowOf(screen.activity).getNextStartedActivity();
        Intent chosen = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        assertEquals("mailto:help@example.com", chosen.getDataString());

        screen.send("open", "[{\"action\":\"manageSubscriptions\"}]");
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(screen.activity).getNextStartedActivity().getDataString());

        // restart starts InitialActivity and finishes this screen.
        String restart = screen.send("restart", "[]");
        assertEquals(InitialActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());

        boolean[] exited = {false};
        // Replacing exitTask lets the test see when the exit would run.
        screen.activity.exitTask = () -> exited[0] = true; // the real one ends the process
        String quit = screen.send("quit", "[]");
        out = screen.retrieve();
        assertTrue(out, out.contains("S01 " + restart) && out.contains("S01 " + quit));
        assertTrue(logged("event closed_the_application"));
        // quit answers at once and logs its event, but the exit runs later: it has not run after
        // 2900 ms and has run by 3000 ms.
        MainScreen.idle(2900);
        assertFalse(exited[0]);
        MainScreen.idle(100);
        assertTrue(exited[0]);
    }

    @Test
    public void logScreenOnboardingAndSplash() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        Logger2.log("Store", "Error: one\n\tat two\n"); // a stack trace
        // devLog answers S01 and starts DebugViewActivity, which is built here from that intent.
        // Filtering its list by the text of the devLog action's line leaves one row.
        String devLog = screen.send("devLog", "[]");
        assertTrue(screen.retrieve().contains("S01 " + devLog));
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        DebugViewActivity log = Robolectric.buildActivity(DebugViewActivity.class, next).setup().get();
        RecyclerView list = log.findViewById(R.id.log_list);
        int all = list.getAdapter().getItemCount();
        assertTrue(all > 1);
        ((EditText) log.findViewById(R.id.log_filter)).setText("action -> devLog");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());

        // showOnboarding keeps its answer while the dialog is open and sends S01 only when the
        // dialog is closed.
        String onboarding = screen.send("showOnboarding", "[]");
        MainScreen.idle(0);
        OnboardingDialog dialog = (OnboardingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(screen.retrieve().contains(onboarding));
        dialog.findViewById(R.id.onboarding_close).performClick();
        assertTrue(screen.retrieve().contains("S01 " + onboarding));

        // Hiding removes the view tagged splashScreen and leaves the WebView fully opaque within
        // 1000 ms; showing puts the view back.
        screen.send("splashScreen", "[{\"action\":\"hide\"}]");
        MainScreen.idle(1000);
        assertNull(screen.activity.getWindow().getDecorView().findViewWithTag("splashScreen"));
        assertEquals(1f, screen.webView.getAlpha(), 0f);
        screen.send("splashScreen", "[{\"action\":\"show\"}]");
        MainScreen.idle(0);
        assertNotNull(screen.activity.getWindow().getDecorView().findViewWithTag("splashScreen"));
    }

    @Test
    public void orientationRateAndInvite() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        // The answer has not come at 1990 ms. By 2000 ms the orientation is landscape and S01 has
        // been sent.
        String turn = screen.send("orientation", "[{\"action\":\"landscape\"}]");
        MainScreen.idle(1990);
        assertFalse(screen.retrieve().contains(turn));
        MainScreen.idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.activity.getRequestedOrientation());
        assertTrue(screen.retrieve().contains("S01 " + turn));

        // nativeInvite opens a chooser around a SEND intent that carries the text.
        String invite = screen.send("nativeInvite", "[\"Join me https://example.com/i/42\"]");
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me https://example.com/i/42", send.getStringExtra(Intent.EXTRA_TEXT));

        String rate = screen.send("rate", "[]");
        String out = screen.retrieve();
        // no Play Store here: Play's review flow can't start
        assertTrue(out, out.contains("S01 " + invite) && out.contains("F09 " + rate + " sReview flow not available"));
        // rate logs user_about_to_rate even though the review flow then fails.
        assertTrue(logged("event user_about_to_rate"));
    }
}
