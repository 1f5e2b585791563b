/*
 * Checks the feedback form against a local GameServer, which records each post as a message and
 * contact pair. Submitting sends both fields, closing sends nothing, and an empty form posts two
 * empty strings; either button opens InitialActivity and finishes the form. setUp points the API
 * base URL at the server before any form is built, and tearDown stops the server.
 */
package com.fenrivel.base.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.fenrivel.base.MainScreen;
import com.fenrivel.utils.helpers.SettingsManager;
import gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        SettingsManager.getInstance().setApiBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void submitSendsMessageAndContact() {
        UserFeedbackActivity activity = Robolectric.setupActivity(UserFeedbackActivity.class);
        activity.binding.messageInput.setText("The map does not load");
        activity.binding.contactInput.setText("me@example.com");
        activity.binding.submitButton.performClick();
        assertInitialOpened(activity);
        awaitFeedback();
        assertArrayEquals(new String[] {"The map does not load", "me@example.com"}, server.feedback.get(0));
    }

    @Test
    public void closeSendsNothingAndAnEmptyFormIsSentAsIs() {
        UserFeedbackActivity closed = Robolectric.setupActivity(UserFeedbackActivity.class);
        closed.binding.messageInput.setText("never mind");
        closed.binding.closeButton.performClick();
        assertInitialOpened(closed);

        UserFeedbackActivity empty = Robolectric.setupActivity(UserFeedbackActivity.class);
        empty.binding.submitButton.performClick();
        assertInitialOpened(empty);
        // awaitFeedback returns on the first post. The extra 200 ms gives a stray second post time
        // to land, so a size of 1 shows that the closed form sent nothing.
        awaitFeedback();
        MainScreen.idle(200);
        assertEquals(1, server.feedback.size());
        assertArrayEquals(new String[] {"", ""}, server.feedback.get(0));
    }

    private static void assertInitialOpened(UserFeedbackActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Polls for up to 500 rounds of 10 ms on the looper plus a 10 ms sleep, because the post comes
     * from another thread. It does not fail by itself; the assertions after it do.
     */
    private void awaitFeedback() {
        for (int i = 0; i < 500 && server.feedback.isEmpty(); i++) {
            MainScreen.idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
