package support;

/** What UIActivity hears from the support service: a session's start and end, the unread count. */
public interface HelpshiftListener {
    void onSessionStarted();

    void onSessionEnded();

    /**
     * Runs on each unread-count event, including those that HelpshiftManager.refresh asks for.
     */
    void onUnreadMessages(int count);
}
