// Stand-in for the Helpshift support SDK's event listener (com.helpshift.HelpshiftEventsListener):
// the support SDK is not served; only the members the app's support wrapper uses.
package com.helpshift;

import java.util.Map;

public interface HelpshiftEventsListener {
    void onEventOccurred(String eventName, Map<String, Object> data);
}
