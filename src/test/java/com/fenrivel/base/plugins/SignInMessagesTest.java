/*
 * Drives a MainScreen's plugin messages for sessions, support, Google, Play Games, Facebook,
 * Tamatem and local notifications, and checks what reaches the page through retrieve. Each test
 * sends a named message with a JSON argument array. send returns the message id, and the page text
 * is then expected to carry that id after S01, or after F09 with a reason when a login is
 * cancelled or a permission denied. Screens the app starts for a result are built as activities by
 * open, and answer feeds their result code and intent back to the screen's activity.
 */
package com.fenrivel.base.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import com.facebook.AccessToken;
import com.facebook.login.StandInLoginActivity;
import com.fenrivel.base.MainScreen;
import com.fenrivel.base.social.PlayGames;
import com.fenrivel.utils.helpers.AppPreferences;
import com.google.android.gms.auth.api.signin.StandInScreenActivity;
import com.helpshift.Helpshift;
import com.tamatem.auth.TamatemAuth;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import session.UserSessionHolder;

@RunWith(RobolectricTestRunner.class)
public class SignInMessagesTest {

    /**
     * Rebuilt in setUp, so each test gets a fresh activity. AppPreferences.INSTANCE, Helpshift's
     * static state and the PlayGames instance are not reset here.
     */
    private MainScreen screen;

    @Before
    public void setUp() {
        screen = new MainScreen(MainScreen.startUp());
    }

    /** Plays the screen that the app opened for a result (a stand-in that finishes at once) and hands its result back. */
    private String answer(Intent intent, int requestCode) throws Exception {
        // Only onCreate runs, so the result code and intent are read as the started screen left
        // them after create.
        Activity shown = open(intent).create().get();
        // Hands the started screen's result back under the request code the app used when it
        // started that screen.
        shadowOf(screen.activity).callOnActivityResult(requestCode, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        // Read only after the result has been delivered, so the page text includes the answer that
        // result produced.
        return screen.retrieve();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name an explicit component, because getComponent is null for an implicit
        // intent. asSubclass throws ClassCastException for a class that is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The system's answer to a permission request, as it reaches the activity. */
    private void permissionResult(int requestCode, int result) {
        // Goes through the same dispatch path Activity uses for permission results, keyed by the
        // "@android:requestPermissions:" who string. onRequestPermissionsResult therefore receives
        // one POST_NOTIFICATIONS entry with the given result.
        shadowOf(screen.activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    private String answerNext() throws Exception {
        // If nothing was started for a result this is null, and answer then fails on
        // started.intent.
        ShadowActivity.IntentForResult started = shadowOf(screen.activity).getNextStartedActivityForResult();
        return answer(started.intent, started.requestCode);
    }

    @Test
    public void sessionAndSupport() throws Exception {
        // The session in the guest argument becomes the process-wide session, which the
        // UserSessionHolder checks below read back.
        String id = screen.send("guest", "[{\"accessToken\":\"t1\",\"profile\":{\"name\":\"alice\"}}]");
        assertTrue(screen.retrieve().contains("S01 " + id));
        assertEquals("alice", UserSessionHolder.session().profile().name());
        assertEquals("t1", UserSessionHolder.accessToken());

        id = screen.send("mobileUser", "[]");
        assertTrue(screen.retrieve().contains(id + " {\"deviceId\":\"" + screen.activity.deviceId + "\"}"));
        id = screen.send("twitter", "[]");
        assertTrue(screen.retrieve().contains("S01 " + id));

        // Read before the support session starts, so the +1 check holds whatever earlier tests
        // left in preferences.
        int sessions = AppPreferences.INSTANCE.getSupportCounter();
        id = screen.send("helpShift", "[{}]");
        // The conversation screen is taken from the started activities. Running it through setup
        // and destroy then produces the session-begun event and the counter increment.
        Intent conversation = shadowOf(screen.activity).getNextStartedActivity();
        assertTrue(screen.retrieve().contains("S01 " + id));
        open(conversation).setup().destroy();
        assertTrue(screen.retrieve().contains("fireWindowEvent('HelpshiftSupportSessionHasBegun'"));
        assertEquals(sessions + 1, AppPreferences.INSTANCE.getSupportCounter());
        Helpshift.addUnreadMessages(2);
        // The unread count reaches the page after pause().resume(). The two messages added through
        // Helpshift arrive as count 2.
        screen.controller.pause().resume();
        assertTrue(screen.retrieve().contains("fireWindowEvent('HelpshiftSupportUnreadMessages', {\"count\":2})"));
    }

    @Test
    public void signIns() throws Exception {
        String id = screen.send("google", "[{\"action\":\"logout\"}]");
        assertTrue(screen.retrieve().contains("S01 " + id));

        // Arms the next Google sign-in screen to finish cancelled. The page's failure text then
        // carries 12501.
        StandInScreenActivity.finishNextWith(Activity.RESULT_CANCELED);
        id = screen.send("google", "[{\"action\":\"login\"}]");
        assertTrue(answerNext().contains("F09 " + id + " sGoogle sign-in failed: 12501"));

        // Play Games: not signed in, so the connection's resolution opens the sign-in screen (2002)
        screen.send("gameCenter", "[{\"action\":\"login\"}]");
        // Play Games starts its sign-in through an IntentSender, not startActivityForResult, so
        // the request is read as the last IntentSender request. Its saved intent is replayed
        // through answer.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(screen.activity).getLastIntentSenderRequest();
        assertEquals(PlayGames.SIGN_IN_REQUEST_CODE, resolution.requestCode);
        answer(shadowOf(((RoboIntentSender) resolution.intentSender).getPendingIntent()).getSavedIntent(), resolution.requestCode);
        assertTrue(PlayGames.Companion.getInstance().isConnected());
        screen.send("gameCenter", "[{\"action\":\"achievements\"}]");
        // Arming only has to happen before answer builds the achievements screen. After that
        // result the Play Games connection is expected to drop.
        StandInScreenActivity.finishNextWith(10001); // reconnect required
        ShadowActivity.IntentForResult achievements = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(PlayGames.ACHIEVEMENTS_REQUEST_CODE, achievements.requestCode);
        answer(achievements.intent, achievements.requestCode);
        assertFalse(PlayGames.Companion.getInstance().isConnected());

        // This login runs unarmed, so the screen returns an account whose email domain and idToken
        // the page answer must contain.
        id = screen.send("google", "[{\"action\":\"login\"}]");
        String answered = answerNext();
        assertTrue(answered, answered.contains("S01 " + id + " {\"id\":"));
        assertTrue(answered.contains("@stand-in.invalid\""));
        assertTrue(answered.contains("\"idToken\":"));

        // cancelNext affects only the next Facebook login. The following login succeeds and
        // answers with a userId.
        StandInLoginActivity.cancelNext();
        id = screen.send("facebook", "[{\"action\":\"login\"}]");
        assertTrue(answerNext().contains("F09 " + id + " sFacebook login cancelled"));
        id = screen.send("facebook", "[{\"action\":\"login\"}]");
        assertTrue(answerNext().contains("S01 " + id + " {\"userId\":"));

        // the support service's user, signed out with Facebook by logout
        id = screen.send("user", "[{\"userId\":\"u1\",\"userEmail\":\"a@b.c\"}]");
        assertTrue(screen.retrieve().contains("S01 " + id));
        assertEquals("u1", Helpshift.currentUser().get("userId"));
        // logout clears both the support user set just above and the Facebook access token, as the
        // two null checks require.
        id = screen.send("logout", "[]");
        assertTrue(screen.retrieve().contains("S01 " + id));
        assertNull(Helpshift.currentUser());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void tamatemLoginAnswersThroughTheRedirect() {
        String id = screen.send("tamatem", "[{\"action\":\"login\"}]");
        // Tamatem answers through a redirect. The started intent comes back to the same activity
        // as a new intent, not as an activity result, and the page gets a code, or access_denied
        // after cancelNext.
        screen.controller.newIntent(shadowOf(screen.activity).getNextStartedActivity());
        assertTrue(screen.retrieve().contains("S01 " + id + " {\"code\":\""));

        TamatemAuth.cancelNext();
        id = screen.send("tamatem", "[{\"action\":\"login\"}]");
        screen.controller.newIntent(shadowOf(screen.activity).getNextStartedActivity());
        assertTrue(screen.retrieve().contains("S01 " + id + " {\"error\":\"access_denied\"}"));
    }

    @Test
    public void notifications() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow alarm manager exposes the alarms the plugin schedules, so the trigger time
        // and operation can be read directly.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        screen.send("localNotification", "[{\"action\":\"set\",\"data\":{\"id\":7,\"title\":\"Gift\",\"body\":\"Come back\",\"delay\":60,\"channel\":\"daily\"}}]");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // delay is in seconds: 60 becomes a trigger 60 000 ms past the current elapsedRealtime.
        assertEquals(60_000, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
        // The alarm's PendingIntent is fired by hand without advancing the clock.
        // MainScreen.idle(0) then lets the queued work post notification 7 before it is read.
        alarm.operation.send();
        MainScreen.idle(0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Gift", shadowOf(notifications).getNotification(7).extras.getString("android.title"));
        SharedPreferences preferences = AppPreferences.INSTANCE.getPreferences();
        // Posting records notification_sent_<id> in preferences, and the next pause and resume
        // remove the key.
        assertTrue(preferences.getBoolean("notification_sent_7", false));
        screen.controller.pause().resume();
        assertFalse(preferences.contains("notification_sent_7"));

        screen.send("localNotification", "[{\"action\":\"set\",\"data\":{\"id\":8,\"delay\":60,\"channel\":\"daily\"}}]");
        // Removing id 8 cancels its pending alarm, so no alarms remain.
        screen.send("localNotification", "[{\"action\":\"remove\",\"data\":{\"id\":8}}]");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // enableNotifications: denied, asked again (4), granted
        String id = screen.send("enableNotifications", "[]");
        // The first request uses request code 3. A denial answers F09 and shows an alert dialog,
        // and the retry asks again with code 4.
        assertEquals(3, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        permissionResult(3, PackageManager.PERMISSION_DENIED);
        assertTrue(screen.retrieve().contains("F09 " + id + " sNotifications permission denied"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        id = screen.send("enableNotifications", "[]");
        assertEquals(4, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        // The grant is also made on the application, so a later permission check agrees with the
        // granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        permissionResult(4, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.retrieve().contains("S01 " + id));
    }
}
