// Stand-in for the Helpshift support SDK's conversation screen: an empty screen that reports the
// conversation's start when it opens and its end when it closes.
package com.helpshift;

import android.app.Activity;
import android.os.Bundle;

public class StandInConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helpshift.conversationOpened();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helpshift.conversationClosed();
    }
}
