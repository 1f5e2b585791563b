/*
 * Routes the support service's events to a HelpshiftListener and passes through login, logout,
 * opening a conversation and asking for the unread count.
 */
package support;

import android.app.Activity;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftEvent;

import java.util.HashMap;
import java.util.Map;

/** The support service (Helpshift): its conversation and unread-count events go to the listener. */
public class HelpshiftManager {

    public HelpshiftManager(HelpshiftListener listener) {
        // The constructor registers the listener with the SDK, so events only arrive once a
        // manager has been built.
        Helpshift.setHelpshiftEventsListener((eventName, data) -> {
            switch (eventName) {
                case HelpshiftEvent.CONVERSATION_START:
                    listener.onSessionStarted();
                    break;
                case HelpshiftEvent.CONVERSATION_END:
                    listener.onSessionEnded();
                    break;
                case HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT:
                    // The count comes boxed in the event's data map and is unboxed for the
                    // listener.
                    listener.onUnreadMessages((Integer) data.get(HelpshiftEvent.DATA_MESSAGE_COUNT));
                    break;
                // Any other event is ignored.
                default:
                    break;
            }
        });
    }

    /** Asks for the unread count again; it comes back through onUnreadMessages. */
    public void refresh() {
        Helpshift.requestUnreadMessageCount(true);
    }

    public void showConversation(Activity activity) {
        // The conversation opens with an empty configuration map.
        Helpshift.showConversation(activity, new HashMap<>());
    }

    public void login(Map<String, String> userData) {
        Helpshift.login(userData);
    }

    public void logout() {
        Helpshift.logout();
    }
}
