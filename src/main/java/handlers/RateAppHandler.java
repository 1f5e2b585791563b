package handlers;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The page's rate message: asks Play for its in-app review flow and shows it. Play decides whether
 * the card really appears, so the page gets success once the flow has ended, or an error when Play
 * could not start it.
 */
public class RateAppHandler {

    private final Activity activity;
    private final Context context;
    private final CallbackContext callbackContext;

    public RateAppHandler(Activity activity, Context context, CallbackContext callbackContext, JSONArray args) {
        this.activity = activity;
        this.context = context;
        this.callbackContext = callbackContext;
    }

    public void show() {
        // requestReviewFlow must succeed first; its ReviewInfo is what launchReviewFlow needs.
        ReviewManager manager = ReviewManagerFactory.create(context);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful()) {
                // Success comes whether or not the card was shown; the flow's result does not say
                // which.
                manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(flow -> callbackContext.success());
            } else {
                callbackContext.error("Review flow not available");
            }
        });
    }
}
