// Stand-in for the Helpshift support SDK (com.helpshift.Helpshift): showing a conversation opens the
// stand-in conversation screen, which reports its start and end; the unread count is what a test
// added with addUnreadMessages since the conversation was last open.
package com.helpshift;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Helpshift {
    private static HelpshiftEventsListener listener;
    private static Map<String, String> user;
    private static int unread;

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    /**
     * The config is ignored in this stub; the Helpshift SDK applies its options to the
     * conversation it opens.
     */
    public static void showConversation(Activity activity, Map<String, Object> config) {
        activity.startActivity(new Intent(activity, StandInConversationActivity.class));
    }

    public static void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
    }

    public static void logout() {
        user = null;
    }

    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        Map<String, Object> data = new HashMap<>();
        data.put(HelpshiftEvent.DATA_MESSAGE_COUNT, unread);
        send(HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT, data);
    }

    /** Test hook: the signed-in user, or null. */
    public static Map<String, String> currentUser() {
        return user;
    }

    /** Test hook: support agents answered with this many messages. */
    public static void addUnreadMessages(int count) {
        unread += count;
    }

    static void conversationOpened() {
        unread = 0;
        send(HelpshiftEvent.CONVERSATION_START, Collections.emptyMap());
    }

    static void conversationClosed() {
        send(HelpshiftEvent.CONVERSATION_END, Collections.emptyMap());
    }

    private static void send(String event, Map<String, Object> data) {
        if (listener != null) {
            listener.onEventOccurred(event, data);
        }
    }
}
