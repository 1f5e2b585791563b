package handlers;

import android.app.Activity;

import com.fenrivel.base.social.FacebookConnect;

import org.apache.cordova.CallbackContext;

import support.HelpshiftManager;

/** The page's `logout` message: logs out of the support service and Facebook, then answers. */
public class WebCommand {
    private final CallbackContext callback;

    public WebCommand(Activity activity, CallbackContext callback) {
        this.callback = callback;
    }

    public void execute(HelpshiftManager helpshiftManager, FacebookConnect facebookConnect) {
        // Both logouts run before the answer; success is sent once both calls return.
        helpshiftManager.logout();
        facebookConnect.logout();
        callback.success();
    }
}
