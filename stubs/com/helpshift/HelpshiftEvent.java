// Stand-in for the Helpshift support SDK's event names (com.helpshift.HelpshiftEvent).
package com.helpshift;

public final class HelpshiftEvent {
    public static final String CONVERSATION_START = "conversationStart";
    public static final String CONVERSATION_END = "conversationEnd";
    public static final String RECEIVED_UNREAD_MESSAGE_COUNT = "receivedUnreadMessageCount";
    public static final String DATA_MESSAGE_COUNT = "count";
}
