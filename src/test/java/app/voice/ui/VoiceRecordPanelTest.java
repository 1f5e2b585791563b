/*
 * Robolectric tests of the voice recorder panel driven through MainScreen. A test sends the page a
 * "voiceRecorder" show request, clicks the panel's buttons, runs the main looper, and checks the
 * answers read back with retrieve for the request's id. The paths covered are send, discard and
 * then cancel, cancel by back, the microphone permission prompt, and a stop that throws.
 */
package app.voice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.fenrivel.base.MainScreen;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import resources.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordPanelTest {

    /**
     * The maximum length is 10000, used where the recording length does not matter.
     */
    private static final String SHOW = "[{\"action\":\"show\",\"maxDuration\":10000}]";

    @Test
    public void showRecordSendDiscardAndCancel() throws Exception {
        // Granting both permissions up front lets the start click record without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreen screen = new MainScreen(MainScreen.startUp());
        String id = screen.send("voiceRecorder", "[{\"action\":\"show\",\"maxDuration\":90000}]");
        screen.retrieve();
        click(screen, R.id.recorder_action_start);
        // Idling 75000 ms of main-thread time is what makes the answer's duration 75.
        MainScreen.idle(75000);
        // Robolectric's MediaRecorder writes nothing: the recording the microphone would have made.
        File file = new File(screen.activity.getCacheDir(), "Records/44100_64000.m4a");
        // Three bytes are written, so the send answer carries data for exactly these bytes.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        click(screen, R.id.recorder_action_send);
        assertTrue(screen.retrieve().endsWith(" S01 " + id + " {\"duration\":75,\"data\":\"AQID\\n\"}"));
        // Sending deletes the recording and removes the panel's views.
        assertFalse(file.exists());
        assertNull(screen.activity.findViewById(R.id.recorder_action_send));

        // Discard stops without an answer; a touch on the page then cancels.
        id = screen.send("voiceRecorder", SHOW);
        click(screen, R.id.recorder_action_start);
        click(screen, R.id.recorder_action_stop);
        assertFalse(screen.retrieve().contains(id));
        long now = SystemClock.uptimeMillis();
        // A touch at (5, 5) on the web view cancels the shown panel. The answer has duration 0 and
        // empty data.
        screen.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(screen.retrieve().endsWith(" S01 " + id + " {\"duration\":0,\"data\":\"\"}"));
        assertNull(screen.activity.findViewById(R.id.recorder_action_start));

        // Back cancels.
        id = screen.send("voiceRecorder", SHOW);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.retrieve().contains(" S01 " + id + " {\"duration\":0,\"data\":\"\"}"));
    }

    @Test
    public void recordAsksForTheMicrophoneAndStartsWhenGranted() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        screen.send("voiceRecorder", SHOW);
        click(screen, R.id.recorder_action_start);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.recorder_action_stop).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no dialog, so the grant is made and the result delivered to the
        // activity by hand.
        screen.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        MainScreen.idle(0);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.recorder_action_stop).getVisibility());
    }

    /** A device's recorder whose stop fails, as when nothing has been recorded yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyRecorder extends ShadowMediaRecorder {
        static ShadowEmptyRecorder stopped;

        @Implementation
        @Override
        protected void stop() {
            stopped = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowEmptyRecorder.class)
    public void sendRightAfterStartAnswersAnErrorAndReleasesTheRecorder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreen screen = new MainScreen(MainScreen.startUp());
        String id = screen.send("voiceRecorder", SHOW);
        click(screen, R.id.recorder_action_start);
        click(screen, R.id.recorder_action_send);
        // Sending right after start makes stop fail, and the request is answered with an F09
        // answer instead of S01.
        assertTrue(screen.retrieve().contains(" F09 " + id + " "));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowEmptyRecorder.stopped.getState());
    }

    /**
     * Clicks the view, then runs the tasks the click posted to the main thread.
     */
    private static void click(MainScreen screen, int id) {
        screen.activity.findViewById(id).performClick();
        MainScreen.idle(0);
    }
}
