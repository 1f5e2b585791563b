/*
 * Tests VoiceChatManager on its own, with no MainScreen. The web view is a proxy that records each
 * JavaScript string sent to it, and a GameServer issues the vivox tokens. Manager calls return
 * before their effects reach the page, so await pumps the main looper and polls the recorded
 * scripts for up to five seconds. state reads the private vivoxClient by reflection, to check
 * whether the client's state machine ends joined or back in its initialized state.
 */
package com.fenrivel.base.voice.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenrivel.base.voice.chat.statemachine.InitializedState;
import com.fenrivel.base.voice.chat.statemachine.JoinedState;
import com.fenrivel.utils.helpers.SettingsManager;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import permissions.PermissionRequest;
import session.UserSessionHolder;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatManagerTest {

    /**
     * A thread-safe list, since await reads it while the manager's work may still append to it.
     */
    private final List<String> page = new CopyOnWriteArrayList<>();
    private GameServer server;
    private VoiceChatManager manager;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        VivoxModule.INSTANCE.uninitialize();
        server = new GameServer();
        SettingsManager.getInstance().setApiBaseUrl(server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UserSessionHolder.set("alice", "access-1");
        // The web view as the page sees it: the JavaScript queued for it.
        CordovaWebView appView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    // Only sendJavascript is recorded. Every other method on the web view does
                    // nothing and returns null.
                    if (method.getName().equals("sendJavascript")) page.add((String) args[0]);
                    return null;
                });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new VoiceChatManager(activity, activity, appView);
    }

    @After
    public void tearDown() {
        server.stop();
        UserSessionHolder.set(null, null);
    }

    private boolean got(String event, String payload) {
        // Matches the whole script text, so the payload JSON must match key order and spacing
        // exactly.
        return page.contains("cordova.fireWindowEvent('" + event + "', " + payload + ");");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after five seconds, and the failure message lists every script the page
        // received.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; page got " + page);
            // Runs the callbacks posted to the main looper, which Robolectric otherwise leaves
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Object state() throws Exception {
        // vivoxClient is private, so it is read by reflection. Renaming the field breaks this
        // lookup with NoSuchFieldException.
        Field client = VoiceChatManager.class.getDeclaredField("vivoxClient");
        client.setAccessible(true);
        return ((VivoxClient) client.get(manager)).getCurrentState();
    }

    private void join(String channel) throws Exception {
        // muted is passed as the string "false", not as a boolean.
        manager.join("{\"channel\":\"" + channel + "\",\"muted\":\"false\"}");
    }

    @Test
    public void joinTogglesAndLeaveReachThePage() throws Exception {
        join("lobby");
        await(() -> got("vivoxParticipantAdded", "{\"id\":\"alice\",\"micEnabled\":true}"));
        assertTrue(got("vivoxParticipantJoined", "{}"));
        assertTrue(state() instanceof JoinedState);

        manager.toggleMic("{\"enabled\":false}");
        manager.toggleSound("{\"enabled\":false}");
        await(() -> got("vivoxLocalMicToggled", "{\"enabled\":false}") && got("vivoxLocalSoundToggled", "{\"enabled\":false}"));

        manager.leave();
        // Leaving is complete once the module reports it is disconnected. The client is then
        // expected back in InitializedState.
        await(() -> !VivoxModule.INSTANCE.getConnected());
        assertTrue(got("vivoxParticipantLeft", "{}"));
        assertTrue(state() instanceof InitializedState);
    }

    @Test
    public void moderatorMuteAndKickGoThroughTheTokenServer() throws Exception {
        join("lobby");
        await(() -> got("vivoxParticipantAdded", "{\"id\":\"alice\",\"micEnabled\":true}"));
        // bob joins through the module directly, giving a second participant to mute and kick.
        VivoxModule.INSTANCE.participantJoins("bob");

        manager.mute("{\"id\":\"bob\",\"muted\":true,\"moderator\":true}");
        await(() -> got("vivoxParticipantMuted", "{\"id\":\"bob\",\"muted\":true,\"reason\":\"moderator\"}"));
        manager.kick("{\"id\":\"bob\"}");
        await(() -> got("vivoxParticipantRemoved", "{\"id\":\"bob\",\"reason\":\"kicked\"}"));
        // The moderator mute and the kick each add their own server request after login and join.
        assertEquals(Arrays.asList("login", "join", "mute", "kick"), server.issued);
    }

    @Test
    public void wrongArgumentsGiveTheMatchingError() throws Exception {
        // Each call lacks a required field. All five errors are checked without await, so they
        // must reach the page during the calls themselves.
        manager.join("{}");
        manager.kick("{}");
        manager.mute("{\"id\":\"bob\"}");
        manager.toggleMic("{}");
        manager.toggleSound("{}");
        for (VivoxError error : new VivoxError[]{VivoxError.incorrectJoinArguments, VivoxError.incorrectKickArguments,
                VivoxError.incorrectMuteArguments, VivoxError.incorrectToggleMicArguments, VivoxError.incorrectToggleSoundArguments}) {
            assertTrue(error.name(), got("vivoxError", "{\"code\":" + error.getCode() + ",\"description\":\"" + error.getDescription() + "\"}"));
        }
    }

    @Test
    public void refusedJoinTokenGivesJoinFailedAndLeaves() throws Exception {
        // The empty channel's join token is refused. Only the login request is recorded, and the
        // client returns to InitializedState.
        join("");
        await(() -> got("vivoxError", "{\"code\":" + VivoxError.joinFailed.getCode() + ",\"description\":\"" + VivoxError.joinFailed.getDescription() + "\"}"));
        await(() -> !VivoxModule.INSTANCE.getConnected());
        assertTrue(state() instanceof InitializedState);
        assertEquals(Arrays.asList("login"), server.issued);
    }

    @Test
    public void deniedMicrophoneGivesJoinFailed() throws Exception {
        // Robolectric records the permission request but does not answer it. The denial is
        // therefore delivered through PermissionRequest.onResult with the recorded request code
        // and permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        join("lobby");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        PermissionRequest.onResult(activity, shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(got("vivoxError", "{\"code\":" + VivoxError.joinFailed.getCode() + ",\"description\":\"" + VivoxError.joinFailed.getDescription() + "\"}"));
        assertTrue(state() instanceof InitializedState);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
    }
}
