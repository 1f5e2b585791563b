/*
 * A Cordova plugin that receives every message the web layer sends through execute and dispatches
 * on the action string to one handler method per action. Handlers read their input from args,
 * usually element 0 as a JSON object carrying an "action" or "point" field. They then reply on
 * callbackContext directly, pass args and callback on to the hosting UIActivity or a helper class,
 * or start an activity. Shared state is the webView captured in initialize plus process-wide
 * singletons such as AppStorage, LaunchParameters and Store. Every activity or browser launch goes
 * through startActivityTracked or launchCustomTabTracked, which log through SafeDK and run its
 * brand-safety click detection first.
 */
package com.fenrivel.base.plugins;

import com.fenrivel.utils.helpers.AnalyticsTracker;

import handlers.DeviceInfoReporter;
import handlers.EventTracker;
import handlers.LoginHandler;
import handlers.MobileUserHandler;
import handlers.NativeInviteHandler;
import handlers.RateAppHandler;
import handlers.TamatemHandler;

import notifications.LocalNotificationData;
import notifications.LocalNotificationMessage;
import notifications.LocalNotificationScheduler;

import auth.GoogleAuthHandler;

import storemessages.StoreBuyRequest;
import storemessages.StoreGetRequest;
import storemessages.StoreMessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.browser.customtabs.CustomTabsIntent;

import com.fenrivel.base.activities.DebugViewActivity;
import com.fenrivel.base.activities.InitialActivity;
import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.fragments.OnboardingDialog;
import com.fenrivel.base.messages.ads.AdsMessage;
import com.fenrivel.base.store.Store;
import com.fenrivel.base.store.messages.StoreActions;
import com.fenrivel.utils.environment.LaunchParameters;
import com.fenrivel.utils.helpers.AppStorage;
import com.google.gson.Gson;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import logging.Logger2;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends CordovaPlugin {
    /**
     * Set in initialize before the superclass call and read by admob to reach the native view, so
     * it stays null until Cordova has initialized the plugin.
     */
    private CordovaWebView webView;

    /**
     * Copies only top-level keys, each stored as a String because getString turns non-string
     * values into text; for example {"code":42,"ok":true} gives the bundle entries "42" and
     * "true".
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, json.getString(key));
        }

        return bundle;
    }

    /**
     * Reads args[0].point and only records an analytics event for "myProfile"; any other point is
     * logged as unknown. The callback is never answered here.
     */
    public void actionPoint(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject actionObj = args.getJSONObject(0);
        String point = actionObj.getString("point");
        switch (point) {
            case "myProfile":
                AnalyticsTracker.logEvent("opened_my_profile", null);
                break;
            default:
                Logger2.log(cordova.getActivity(), "Received unknown action point", false);
        }
    }

    /**
     * Needs initialize to have run, since it hands the WebView's native view to the ads handler
     * together with the callback and raw args.
     */
    public void admob(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new com.fenrivel.base.messages.ads.AdsMessage().handle(callbackContext, args, cordova.getActivity(), webView.getView());
    }

    /**
     * args[0] is a bare string naming a launch parameter. Matching is case-sensitive, so
     * "forwardto" and "forwardTo" are both listed, while "AffiliateId" falls to the default
     * branch. Consuming a parameter means overwriting it with an empty string.
     */
    public void consumeParameter(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String parameterName = args.getString(0);
        switch (parameterName) {
            case "affiliateid":
                LaunchParameters.Companion.setAffiliateId("");
                break;
            case "forwardto":
            case "forwardTo":
                LaunchParameters.Companion.setForwardTo("");
                break;
            case "data":
                LaunchParameters.Companion.setData("");
                break;
            default:
                Logger2.log(cordova.getActivity(), "Unknown consumed launch parameter!", false);
        }
    }

    public void cordovaLoaded(JSONArray args, CallbackContext callbackContext) {
    }

    /**
     * Reports success as soon as the debug activity launch is requested, not after it appears.
     */
    public void devLog(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Intent next = new Intent(cordova.getActivity(), DebugViewActivity.class);
        startActivityTracked(cordova.getActivity(), next);
        callbackContext.success();
    }

    /**
     * Requires the host activity to be a UIActivity; the cast throws ClassCastException otherwise,
     * as for every handler below that casts.
     */
    public void enableNotifications(JSONArray args, CallbackContext callbackContext) {
        ((UIActivity) cordova.getActivity()).runNotificationCommand(args, callbackContext);
    }

    /**
     * All work happens in the EventTracker constructor, which receives the application context
     * rather than the activity; this method never answers the callback.
     */
    public void event(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new EventTracker(cordova.getActivity().getApplicationContext(), args);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Logs every incoming action with its full args before dispatch, including unknown ones.
        Logger2.log(cordova.getActivity(), "Client message execute with action -> " + action + " args -> " + args, false);
        // Several action names differ from the method they reach: "voiceRecorder" goes to record,
        // "guest" to login, "open" to openInternalPage and "vivox" to voiceChat.
        switch (action) {
            case "cordovaLoaded":
                cordovaLoaded(args, callbackContext);
                break;
            case "event":
                event(args, callbackContext);
                break;
            case "voiceRecorder":
                record(args, callbackContext);
                break;
            case "admob":
                admob(args, callbackContext);
                break;
            case "localNotification":
                localNotification(args, callbackContext);
                break;
            case "enableNotifications":
                enableNotifications(args, callbackContext);
                break;
            case "getDeviceInfo":
                getDeviceInfo(args, callbackContext);
                break;
            case "orientation":
                orientation(args, callbackContext);
                break;
            case "consumeParameter":
                consumeParameter(args, callbackContext);
                break;
            case "rate":
                rate(args, callbackContext);
                break;
            case "devLog":
                devLog(args, callbackContext);
                break;
            case "user":
                user(args, callbackContext);
                break;
            case "guest":
                login(args, callbackContext);
                break;
            case "google":
                google(args, callbackContext);
                break;
            case "facebook":
                facebook(args, callbackContext);
                break;
            case "twitter":
                twitter(args, callbackContext);
                break;
            case "logout":
                logout(args, callbackContext);
                break;
            case "gameCenter":
                gameCenter(args, callbackContext);
                break;
            case "store":
                store(args, callbackContext);
                break;
            case "setItem":
                setItem(args, callbackContext);
                break;
            case "getItem":
                getItem(args, callbackContext);
                break;
            case "removeItem":
                removeItem(args, callbackContext);
                break;
            case "open":
                openInternalPage(args, callbackContext);
                break;
            case "openExternalUrl":
                openExternalUrl(args, callbackContext);
                break;
            case "userExperienceUpdate":
                userExperienceUpdate(args, callbackContext);
                break;
            case "showOnboarding":
                showOnboarding(args, callbackContext);
                break;
            case "restart":
                restart(args, callbackContext);
                break;
            case "quit":
                quit(args, callbackContext);
                break;
            case "tamatem":
                tamatem(args, callbackContext);
                break;
            case "mobileUser":
                mobileUser(args, callbackContext);
                break;
            case "splashScreen":
                splashScreen(args, callbackContext);
                break;
            case "nativeInvite":
                nativeInvite(args, callbackContext);
                break;
            case "helpShift":
                helpShift(args, callbackContext);
                break;
            case "trackError":
                trackError(args, callbackContext);
                break;
            case "vivox":
                voiceChat(args, callbackContext);
                break;
            case "actionPoint":
                actionPoint(args, callbackContext);
                break;
            default:
                Logger2.log(cordova.getActivity(), "Unknown message!", false);
                // Returning false tells Cordova the action is not supported, so the JavaScript
                // side receives an invalid-action error.
                return false;
        }
        // True only means the action was recognized. Handlers that answer later, such as
        // showOnboarding or orientation, keep callbackContext and reply asynchronously.
        return true;
    }

    public void facebook(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runFacebookCommand(args, callbackContext);
    }

    /**
     * Only the action string is passed on; the callback is never answered for this message.
     */
    public void gameCenter(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject messageObj = args.getJSONObject(0);
        String action = messageObj.getString("action");

        ((UIActivity) cordova.getActivity()).runStringCommand(action);
    }

    public void getDeviceInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new DeviceInfoReporter(callbackContext).report();
    }

    /**
     * An empty stored value is treated like a missing key. After setItem("k", "") a getItem("k")
     * reports the error branch.
     */
    public void getItem(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        String item = AppStorage.instance.getItem(key);
        if (!item.isEmpty()) {
            callbackContext.success(item);
        } else {
            callbackContext.error("Failed to get " + key + " from app storage");
        }
    }

    /**
     * The callback is handed to the Google auth singleton, which is responsible for answering it.
     */
    public void google(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject messageObj = args.getJSONObject(0);
        String action = messageObj.getString("action");

        GoogleAuthHandler.INSTANCE.handleAction(action, callbackContext);
    }

    public void helpShift(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runSupportCommand(args, callbackContext);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Stored before delegating to the superclass so admob can use it once initialization
        // completes.
        this.webView = webView;
        super.initialize(cordova, webView);
    }

    /**
     * Gson maps args[0] into a LocalNotificationMessage. "set" replaces any notification with the
     * same id, "remove" cancels by id, and any other action does nothing. The callback is not
     * answered on any path.
     */
    public void localNotification(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject messageObj = args.getJSONObject(0);
        Gson gson = new Gson();
        LocalNotificationMessage message = gson.fromJson(messageObj.toString(), LocalNotificationMessage.class);

        if (message.getAction().equals("set")) {
            LocalNotificationData data = message.getData();
            // Drop any pending notification with the same id before scheduling it again
            LocalNotificationScheduler.cancel(cordova.getActivity().getApplicationContext(), data.getId());
            LocalNotificationScheduler.schedule(
                cordova.getActivity().getApplicationContext(),
                data.getTitle(),
                data.getBody(),
                data.getDelay(),
                data.getId(),
                data.getChannel(),
                data.getPayload()
            );
        } else if (message.getAction().equals("remove")) {
            LocalNotificationScheduler.cancel(cordova.getActivity().getApplicationContext(), message.getData().getId());
        }
    }

    /**
     * Reached through the "guest" action; the LoginHandler constructor does the work with the
     * application context and the callback.
     */
    public void login(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new LoginHandler(cordova.getActivity().getApplicationContext(), callbackContext, args);
    }

    public void logout(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runWebCommand(args, callbackContext);
    }

    public void mobileUser(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new MobileUserHandler(callbackContext, (UIActivity) cordova.getActivity()).handle();
    }

    public void nativeInvite(JSONArray args, CallbackContext callbackContext) throws JSONException {
        new NativeInviteHandler(cordova.getActivity().getApplicationContext(), cordova.getActivity(), callbackContext, args);
    }

    /**
     * A mailto: URL opens an email chooser, but only if some app resolves ACTION_SENDTO for it.
     * Every other URL opens in a Custom Tab.
     */
    public void openExternalUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String url = args.getString(0);
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            try {
                if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                    Intent chooser = Intent.createChooser(intent, "Choose an email client");
                    startActivityTracked(cordova.getActivity(), chooser);
                } else {
                    callbackContext.error("No email client available.");
                }
            } catch (Exception e) {
                callbackContext.error("Failed to open email client.");
            }
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            try {
                // Prefer the user's default browser for the custom tab
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                // Looks up which app handles a bare http URL by default. If nothing resolves,
                // reading activityInfo throws, the exception is swallowed, and the tab opens
                // without a forced package.
                String defaultBrowser = cordova.getActivity().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
                customTabsIntent.intent.setPackage(defaultBrowser);
            } catch (Exception e) {
            } finally {
                // Runs in finally, so the tab launch, the success reply and the analytics event
                // happen whether or not the default-browser lookup succeeded.
                launchCustomTabTracked(customTabsIntent, cordova.getActivity(), Uri.parse(url));
                callbackContext.success();
                AnalyticsTracker.logEvent("opened_external_url", null);
            }
        }
    }

    /**
     * Only the "manageSubscriptions" action does anything: it opens the store's subscription
     * management page through ACTION_VIEW. No callback is answered.
     */
    public void openInternalPage(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject actionObj = args.getJSONObject(0);
        String action = actionObj.getString("action");
        if (action.equals("manageSubscriptions")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivityTracked(cordova.getActivity(), i);
        }
    }

    public void orientation(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The Handler binds to the calling thread's Looper and runs the forwarded command 2000 ms
        // later, so the callback is answered only after that delay.
        new android.os.Handler().postDelayed(() -> {
            ((UIActivity) cordova.getActivity()).runPermissionCommand(args, callbackContext);
        }, 2000);
    }

    public void quit(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // finish only requests the activity close. The same activity object is still used below to
        // schedule the exit after the reply and the analytics event.
        cordova.getActivity().finish();
        callbackContext.success();

        AnalyticsTracker.logEvent("closed_the_application", null);
        ((UIActivity) cordova.getActivity()).scheduleExit();
    }

    public void rate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        (new RateAppHandler(cordova.getActivity(), cordova.getActivity().getApplicationContext(), callbackContext, args)).show();

        AnalyticsTracker.logEvent("user_about_to_rate", null);
    }

    /**
     * Reached through the "voiceRecorder" action and forwarded to the activity's banner command
     * handler.
     */
    public void record(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runBannerCommand(args, callbackContext);
    }

    public void removeItem(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        // Reports success whether or not the key existed.
        AppStorage.instance.removeItem(key);
        callbackContext.success();
    }

    public void restart(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The new InitialActivity is started before the current activity finishes, so the app
        // keeps a foreground activity throughout the restart.
        Intent next = new Intent(cordova.getActivity(), com.fenrivel.base.activities.InitialActivity.class);
        startActivityTracked(cordova.getActivity(), next);
        cordova.getActivity().finish();
        callbackContext.success();
    }

    public void setItem(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] is the key and args[1] the value. getString turns non-string values into text,
        // so a numeric 5 is stored as "5".
        String key = args.getString(0);
        String value = args.getString(1);
        AppStorage.instance.setItem(key, value);
        callbackContext.success();
    }

    public void showOnboarding(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Dialogs must be created and shown on the UI thread. Success is sent only when the dialog
        // is dismissed, so the JavaScript caller waits for the user to close onboarding.
        cordova.getActivity().runOnUiThread(() -> {
            Dialog onboardingDialog = new OnboardingDialog(cordova.getActivity());
            onboardingDialog.setOnDismissListener(dialog -> {
                callbackContext.success();
            });
            onboardingDialog.show();
        });
    }

    public void splashScreen(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject actionObj = args.getJSONObject(0);
        // Only the action string reaches the activity; the callback is never answered.
        String action = actionObj.getString("action");
        ((UIActivity) cordova.getActivity()).handleSplashAction(action);
    }

    public void store(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject object = args.getJSONObject(0);
        Gson gson = new Gson();
        // Parsing happens in two stages: the outer StoreMessage supplies the action, and its data
        // field is then decoded into the request type that action needs. Actions that match none
        // of the four StoreActions values get no reply.
        StoreMessage message = gson.fromJson(object.toString(), StoreMessage.class);
        if (message.getAction().equals(StoreActions.GET.getValue())) {
            StoreGetRequest getRequest = gson.fromJson(message.getData(), StoreGetRequest.class);
            // Passes the product ids from the request and the callback; the Store singleton
            // answers it.
            com.fenrivel.base.store.Store.Companion.getStore().get(getRequest.getProductIds(), callbackContext);
        } else if (message.getAction().equals(StoreActions.BUY.getValue())) {
            StoreBuyRequest buyRequest = gson.fromJson(message.getData(), StoreBuyRequest.class);
            // Argument order must match Store.processBuyInAppProduct exactly, because several of these values share a
            // type and a swap would not fail to compile.
            com.fenrivel.base.store.Store.Companion.getStore().processBuyInAppProduct(buyRequest.getStoreId(), buyRequest.getType(), buyRequest.getItemId(), buyRequest.getProductId(), buyRequest.getReceiverId(), buyRequest.getExchangeData(), buyRequest.getGroup(), buyRequest.getPreviousGroup(), buyRequest.getStrategy(), callbackContext);
        } else if (message.getAction().equals(StoreActions.FINISH_TRANSACTIONS.getValue())) {
            // Both this and the subscription query take only the callback, since neither needs
            // request data.
            com.fenrivel.base.store.Store.Companion.getStore().finishedTransactions(callbackContext);
        } else if (message.getAction().equals(StoreActions.GET_ACTIVE_SUBSCRIPTIONS.getValue())) {
            com.fenrivel.base.store.Store.Companion.getStore().getActiveSubscriptions(callbackContext);
        }
    }

    public void tamatem(JSONArray args, CallbackContext callbackContext) throws JSONException {
        TamatemHandler handler = new TamatemHandler();
        // Unlike admob, no view is passed; the fourth argument is null.
        handler.handle(callbackContext, args, cordova.getActivity(), null);
    }

    public void trackError(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject messageObj = args.getJSONObject(0);
        // Spaces are stripped from the event name, so "Level Failed" is logged as "LevelFailed".
        String name = messageObj.getString("name").replace(" ", "");

        Bundle bundle = null;

        // data must be a JSON object encoded as a string. If it is missing or is not valid JSON,
        // the catch logs the same event with no parameters.
        try {
            String data = messageObj.getString("data");
            JSONObject dataObject = new JSONObject(data);
            bundle = jsonToBundle(dataObject);

            AnalyticsTracker.logEvent(name, bundle);
        } catch (Exception e) {
            AnalyticsTracker.logEvent(name, null);
        }
    }

    public void twitter(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Sets a static flag shared by every UIActivity instance and replies at once; args are
        // ignored.
        UIActivity.splashShown = true;
        callbackContext.success();
    }

    /**
     * Forwarded to the activity's view command handler with the callback, which answers it.
     */
    public void user(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runViewCommand(args, callbackContext);
    }

    public void userExperienceUpdate(JSONArray args, CallbackContext callbackContext) throws JSONException {
    }

    /**
     * Reached through the "vivox" action.
     */
    public void voiceChat(JSONArray args, CallbackContext callbackContext) throws JSONException {
        ((UIActivity) cordova.getActivity()).runVoiceChatCommand(args, callbackContext);
    }

    /**
     * Static so any code holding an Activity can launch through it. The call is logged before the
     * null check. A null intent returns silently with nothing launched, and a non-null one goes
     * through SafeDK's ad-click detection before startActivity.
     */
    public static void startActivityTracked(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.apache.cordova");
        activity.startActivity(intent);
    }

    /**
     * Same pattern as startActivityTracked for Custom Tabs: the call is logged, a null uri returns
     * without launching, and otherwise the URI goes through click detection before launchUrl.
     */
    public static void launchCustomTabTracked(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(uri, "org.apache.cordova");
        customTabsIntent.launchUrl(context, uri);
    }
}
