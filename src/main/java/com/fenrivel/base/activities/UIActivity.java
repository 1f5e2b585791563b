/*
 * Hosts the app's web front end in a Cordova web view and bridges native services to it: ads, app
 * updates, sign-in, game services, support chat, voice chat, overlays and permissions. onCreate
 * shows the splash, starts a local HTTP server for the web files, builds the managers and then
 * calls initialize. That call fetches an advertising id in the background, and only its callback
 * runs loadWebApp, which builds the launch URL from LaunchParameters. onResume fills
 * LaunchParameters from each new launch intent once. The run*Command methods are the entry points
 * the web side reaches with a JSON array and a Cordova callback.
 */
package com.fenrivel.base.activities;

import common.AppVisibility;
import resources.R;

import handlers.AuthCode;
import handlers.AuthError;
import handlers.BannerCommand;
import handlers.PermissionCommand;
import handlers.StringCommand;
import handlers.SupportCommand;
import handlers.ViewCommand;
import handlers.VoiceChatCommand;
import handlers.WebCommand;

import support.HelpshiftListener;
import support.HelpshiftManager;

import overlay.OverlayManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ads.AdProvider;

import com.fenrivel.base.bridge.WindowEvent;
import com.fenrivel.base.commands.controllers.ShowSplashScreenCommand;
import com.fenrivel.base.commands.controllers.HideSplashScreenCommand;
import com.fenrivel.base.constants.ManifestPermission;
import com.fenrivel.base.social.FacebookConnect;
import com.fenrivel.base.social.PlayGames;
import com.fenrivel.base.store.Store;
import com.fenrivel.base.voice.chat.VoiceChatManager;
import com.fenrivel.utils.environment.LaunchParameters;
import com.fenrivel.utils.helpers.AdBannerExtKt;
import com.fenrivel.utils.helpers.AppPreferences;
import com.fenrivel.utils.helpers.DateHelper;
import com.fenrivel.utils.helpers.PermissionDialog;
import com.fenrivel.utils.helpers.SnackbarHelper;
import com.fenrivel.utils.helpers.SettingsManager;
import com.fenrivel.utils.notifications.NotificationHelper;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;

import tracking.TrackingService;

import com.fenrivel.utils.helpers.AnalyticsTracker;
import animation.SlideAnimator;
import auth.GoogleAuthHandler;
import command.Command;
import command.CommandRunner;
import dialogs.PermissionDeniedDialog;
import events.WindowEventSender;
import keyboard.KeyboardObserver;
import logging.Logger2;
import permission.PermissionHelper;
import permissions.PermissionRequest;
import screen.ScreenManagement;
import storage.FileManager;
import tasks.AdvertisingIdTask;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import kotlin.Lazy;

public class UIActivity extends CordovaActivity {

    /**
     * Process-wide lifecycle flags: splashShown follows handleSplashAction, started follows
     * onStart/onStop, and paused starts true until the first onResume.
     */
    public static Boolean splashShown = false;
    public static Boolean started = false;
    public static Boolean paused = true;
    /**
     * Full URL handed to loadUrl, assigned in loadWebApp.
     */
    public String launchUrl;
    /**
     * Advertising id with dashes removed, or the ANDROID_ID-based fallback; set in fetchDeviceId's
     * callback before the web app loads.
     */
    public String deviceId;
    /**
     * Compared by reference in onResume, so each Intent object is parsed by handleLaunchIntent
     * once, even across repeated resumes.
     */
    private Intent handledIntent;
    /**
     * Pending callback for a browser-based sign-in; onNewIntent answers it from the returned URI's
     * code or error parameter and then sets it to null.
     */
    public static CallbackContext authCallback = null;
    /**
     * Gate for every re-show of the ad banner: after the keyboard hides, after an overlay is
     * dismissed, on configuration change and after a non-"show" banner command.
     */
    public static boolean bannerWanted = false;

    private ScreenManagement screenManager;
    private KeyboardObserver keyboardObserver;
    private NotificationHelper notificationManager;
    private SlideAnimator webViewHelper;
    private PermissionHelper permissionHelper;
    private HelpshiftManager helpshiftManager;
    private OverlayManager overlayManager;
    private VoiceChatManager voiceChatManager;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateListener;
    private AudioManager audioManager;
    private FacebookConnect facebookConnect = new FacebookConnect();
    /**
     * Koin resolves these lazily; the service is created on the first getValue call, not when the
     * activity is constructed.
     */
    private Lazy<TrackingService> trackingService = KoinJavaComponent.inject(TrackingService.class);
    private Lazy<AdProvider> adProvider = KoinJavaComponent.inject(AdProvider.class);
    /**
     * Static so onDestroy can stop the same instance that onCreate started; it stays null if
     * construction in onCreate threw.
     */
    public static SimpleWebServer webServer;

    /**
     * Install-state listener registered in registerUpdateListeners; once the flexible update
     * reports DOWNLOADED, the restart snackbar is offered.
     */
    private void handleInstallState(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    /**
     * Callback given to OverlayManager; when its panel closes and a banner is wanted, the ad
     * banner comes back, while an active panel leaves the banner as it is.
     */
    private void updateBannerVisibility(boolean panelActive) {
        if (!panelActive && bannerWanted) {
            AdBannerExtKt.showAdBanner(UIActivity.this, appView.getView(), adProvider.getValue(), SettingsManager.getInstance().getBannerPosition(), null);
        }
    }

    /**
     * Listener for AppVisibility, forwarding app visibility changes to the web app as Pause or
     * Resume window events.
     */
    private void dispatchPauseResume(boolean paused) {
        if (paused) {
            WindowEventSender.send(appView, WindowEvent.Pause, null);
        } else {
            WindowEventSender.send(appView, WindowEvent.Resume, null);
        }
    }

    /**
     * Runs on every resume, so a download that finished while the app was away still gets the
     * restart snackbar, and an update flow already in progress is reopened.
     */
    private void handleAppUpdate(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            try {
                // 9001 is the same request code onActivityResult matches for update results.
                appUpdateManager.startUpdateFlowForResult(info, this, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), 9001);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Snackbar action: completeUpdate asks Play Core to install the downloaded flexible update.
     */
    private void onUpdateSnackbarAction(View view) {
        appUpdateManager.completeUpdate();
    }

    /**
     * Callback for the deferred app link fetch; null means no deferred link. Only route and
     * affiliateId are read, and each overwrites the current LaunchParameters value when present.
     */
    private void handleFacebookDeepLink(AppLinkData appLinkData) {
        if (appLinkData != null) {
            Logger2.log(this, "Received DeepLink from Facebook: uri " + appLinkData.getTargetUri(), false);
            String route = appLinkData.getTargetUri().getQueryParameter("route");
            String affiliateId = appLinkData.getTargetUri().getQueryParameter("affiliateId");
            if (route != null) {
                LaunchParameters.Companion.setRoute(route);
            }
            if (affiliateId != null) {
                LaunchParameters.Companion.setAffiliateId(affiliateId);
            }
        }
    }

    /**
     * Invoked through runOnUiThread from the "hide" splash action, so the web view is revealed on
     * the UI thread.
     */
    private void hideSplashView() {
        webViewHelper.reveal(appView);
    }

    /**
     * Touch listener installed by runBannerCommand: any touch on the web view while an overlay
     * shows dismisses it through that command's callback and restores a wanted banner. Returning
     * false lets the touch still reach the web view.
     */
    private boolean handleTouch(CallbackContext callback, View view, MotionEvent motionEvent) {
        if (overlayManager.isShowing()) {
            overlayManager.dismiss(callback, appView.getView());
            if (bannerWanted) {
                AdBannerExtKt.showAdBanner(UIActivity.this, appView.getView(), adProvider.getValue(), SettingsManager.getInstance().getBannerPosition(), null);
            }
        }
        return false;
    }

    /**
     * Runs only from fetchDeviceId's callback, after super.init has created appView and onCreate
     * has built the managers used below.
     */
    private void loadWebApp() {
        String url = AppPreferences.INSTANCE.getBaseUrl();
        String lang = Locale.getDefault().getLanguage();
        LaunchParameters.Companion paramsHolder = LaunchParameters.Companion;

        // Only affiliateId and referralId are URI-encoded; lang, platform and route go in raw.
        // Example: base B, lang "en", affiliate "a 1", referral "r", route "home" gives
        // B/index.html?device=android&lang=en&affiliateId=a%201&devicePlatform=P&referralId=r/#/home.
        launchUrl = (
                url +
                        "/index.html?" +
                        "device=android&" +
                        "lang=" + lang + "&" +
                        "affiliateId=" + Uri.encode(paramsHolder.getAffiliateId()) + "&" +
                        "devicePlatform=" + getString(R.string.device_platform) + "&" +
                        "referralId=" + Uri.encode(paramsHolder.getReferralId()) + "/#/" + paramsHolder.getRoute()
        );

        Logger2.log(this, "URL: " + launchUrl, false);
        this.loadUrl(launchUrl);
        // The animator is attached after loadUrl so it works on the view that is now loading the
        // page.
        webViewHelper.attach(appView.getView());

        // A black window background shows behind the web view during transitions.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        screenManager.onPageLoaded();
        keyboardObserver.observe(appView.getView(), this::onKeyboardChanged);
        // voiceChatManager is assigned only here, so it stays null until the web app has been
        // loaded; onPause checks for that.
        voiceChatManager = new VoiceChatManager(this, this, appView);
    }

    private void showUpdateSnackbar() {
        // The listener is removed first so later DOWNLOADED states raise no further snackbars.
        appUpdateManager.unregisterListener(installStateListener);
        SnackbarHelper.INSTANCE.show(
                findViewById(android.R.id.content),
                getString(R.string.update_downloaded),
                getString(R.string.update_restart),
                getResources().getColor(R.color.snackbar_action),
                this::onUpdateSnackbarAction
        );
    }

    /**
     * Later writes win: URI parameters first, the lowercase variants after their camelCase forms,
     * then intent extras, then the default affiliate id only when none was set. Example: URI
     * ?forwardTo=a&forwardto=b gives "b", and an extra forwardTo=c then makes it "c".
     */
    private void handleLaunchIntent() {

        Uri uri = getIntent().getData();

        // The deep-link parameters, deep-link tracking and the deferred Facebook link fetch apply
        // only when the intent carries a data URI.
        if (uri != null) {
            trackingService.getValue().trackDeepLink(this, uri);

            String forwardTo = uri.getQueryParameter("forwardTo");
            String affiliateId = uri.getQueryParameter("affiliateId");
            String forwardToLC = uri.getQueryParameter("forwardto");
            String affiliateIdLC = uri.getQueryParameter("affiliateid");
            String referralId = uri.getQueryParameter("referralId");
            String dataJson = uri.getQueryParameter("data");
            String deepRoute = uri.getQueryParameter("route");
            String promoCode = uri.getQueryParameter("promoCode");

            // A promo code overrides any forwardTo and data: ?promoCode=X becomes forwardTo
            // "redeemPromoCode" with data {"promoCode":"X"}. A lowercase forwardto parameter is
            // applied later and still wins.
            if (promoCode != null) {
                JSONObject extraObj = new JSONObject();
                try {
                    extraObj.put("promoCode", promoCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                forwardTo = "redeemPromoCode";
                dataJson = extraObj.toString();
            }

            // Asynchronous; handleFacebookDeepLink may overwrite route and affiliateId after the
            // synchronous writes below.
            AppLinkData.fetchDeferredAppLinkData(this, this::handleFacebookDeepLink);

            if (forwardTo != null) {
                LaunchParameters.Companion.setForwardTo(forwardTo);
            }
            if (forwardToLC != null) {
                LaunchParameters.Companion.setForwardTo(forwardToLC);
            }
            if (affiliateId != null) {
                LaunchParameters.Companion.setAffiliateId(affiliateId);
            }
            if (affiliateIdLC != null) {
                LaunchParameters.Companion.setAffiliateId(affiliateIdLC);
            }
            if (referralId != null) {
                LaunchParameters.Companion.setReferralId(referralId);
            }
            if (dataJson != null) {
                LaunchParameters.Companion.setData(dataJson);
            }
            if (deepRoute != null) {
                LaunchParameters.Companion.setRoute(deepRoute);
            }
        }

        if (this.getIntent().hasExtra("_ddCampaign")) {
            LaunchParameters.Companion.setCampaign(this.getIntent().getStringExtra("_ddCampaign"));
        }
        if (this.getIntent().hasExtra("forwardTo")) {
            LaunchParameters.Companion.setForwardTo(this.getIntent().getStringExtra("forwardTo"));
        }
        if (this.getIntent().hasExtra("forwardto")) {
            LaunchParameters.Companion.setForwardTo(this.getIntent().getStringExtra("forwardto"));
        }
        if (this.getIntent().hasExtra("affiliateId")) {
            LaunchParameters.Companion.setAffiliateId(this.getIntent().getStringExtra("affiliateId"));
        }
        if (this.getIntent().hasExtra("affiliateid")) {
            LaunchParameters.Companion.setAffiliateId(this.getIntent().getStringExtra("affiliateid"));
        }
        if (this.getIntent().hasExtra("data")) {
            LaunchParameters.Companion.setData(this.getIntent().getStringExtra("data"));
        }
        if (this.getIntent().hasExtra("route")) {
            LaunchParameters.Companion.setRoute(this.getIntent().getStringExtra("route"));
        }

        // The resource default fills in only when it is non-empty and no URI or extra supplied an
        // affiliate id.
        String affiliateId = getResources().getString(R.string.default_affiliate_id);
        if (!affiliateId.isEmpty() && LaunchParameters.Companion.getAffiliateId().isEmpty()) {
            LaunchParameters.Companion.setAffiliateId(affiliateId);
        }

        // Push-open tracking needs both extras, and the ab_nc extra must equal that exact channel
        // string.
        if (this.getIntent().hasExtra("cid") &&
                this.getIntent().hasExtra("ab_nc") &&
                this.getIntent().getStringExtra("ab_nc").equals("com_appboy_default_notification_channel")) {
            trackingService.getValue().trackPushOpen(this, this.getIntent().getStringExtra("cid"));
        }
    }

    /**
     * Runs the advertising-id lookup in the background; its callback stores both ids and then
     * loads the web app, so the page never loads before an id exists.
     */
    private void fetchDeviceId() {
        new AdvertisingIdTask(getApplicationContext()) {
            @Override
            public void onResult(Object resultOpt) {
                String androidId = Settings.Secure.getString(UIActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                // nameUUIDFromBytes gives a name-based UUID that is stable for the same
                // ANDROID_ID; with dashes removed it is 32 hex characters.
                String defaultId = UUID.nameUUIDFromBytes(androidId.getBytes()).toString().replace("-", "");
                try {
                    // A null or non-String result throws here, and the catch falls back to the
                    // ANDROID_ID-based id.
                    UIActivity.this.deviceId = ((String) resultOpt).replace("-", "");

                } catch (Exception e) {
                    Logger2.logError(
                            UIActivity.this.getApplicationContext(),
                            e,
                            false
                    );


                    UIActivity.this.deviceId = defaultId;
                }

                // Both are stored: the advertising id, which may equal the fallback, and the
                // fallback itself as the device id.
                AppPreferences.INSTANCE.setAdvertisingId(UIActivity.this.deviceId);
                AppPreferences.INSTANCE.setDeviceId(defaultId);

                UIActivity.this.loadWebApp();

            }
        }.execute();
    }

    /**
     * The install listener is registered right away rather than after the info task succeeds, so
     * download progress is reported even while the check is running.
     */
    private void registerUpdateListeners() {
        Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
        task.addOnSuccessListener(this::startFlexibleUpdate);
        task.addOnFailureListener(this::onUpdateFailed);
        appUpdateManager.registerListener(installStateListener);
    }

    /**
     * Starts the flexible flow only when an update is available and the flexible type is allowed;
     * other states do nothing here.
     */
    private void startFlexibleUpdate(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            Logger2.log(this, "Flexible update is available with version: " + info.availableVersionCode(), false);
            try {
                appUpdateManager.startUpdateFlowForResult(info, UIActivity.this, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), 9001);
            } catch (IntentSender.SendIntentException e) {
                Logger2.logWarning(this, e, false);
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed check unregisters the install listener, so no snackbar follows from this session's
     * registration.
     */
    private void onUpdateFailed(Exception error) {
        Logger2.log(this, "Flexible update is failed: " + error.getMessage(), false);
        appUpdateManager.unregisterListener(installStateListener);
    }

    /**
     * Records keyboard state on the observer, which SlideAnimator also holds. The offset passed on
     * is the callback's height argument, not the stored value.
     */
    private void onKeyboardChanged(boolean visible, int height) {
        keyboardObserver.visible = visible;
        if (visible) {
            keyboardObserver.height = height;
            // The banner is hidden while typing so it does not sit over the keyboard area.
            AdBannerExtKt.hideAdBanner(this, appView.getView(), adProvider.getValue(), false, null);
        } else {
            keyboardObserver.height = 0;
            if (bannerWanted) {
                AdBannerExtKt.showAdBanner(this, appView.getView(), adProvider.getValue(), SettingsManager.getInstance().getBannerPosition(), null);
            } else {
                // With no banner wanted, the layout is restored here instead of by showAdBanner.
                screenManager.restoreLayout();
            }
        }
        webViewHelper.setOffset(appView.getView(), height, Gravity.TOP);
    }

    /**
     * finish is followed by System.exit(0), which ends the whole process rather than just this
     * activity.
     */
    private void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * Public so scheduleExit can post it to a Handler.
     */
    public Runnable exitTask = this::exitApp;

    /**
     * Sends the raw impression extras to the tracking service, then logs a custom analytics event.
     * The optional string keys are copied only when non-null; a missing revenue reads as 0.0 from
     * Bundle.getDouble, and version_code and currency are fixed values.
     */
    private void trackAdImpression(Bundle extras) {
        trackingService.getValue().trackAdRevenue(this, extras);

        Bundle params = new Bundle();
        params.putInt("version_code", 21176);
        params.putString("currency", "USD");

        if (extras.getString("adNetwork") != null) {
            params.putString("ad_source", extras.getString("adNetwork"));
        }
        if (extras.getString("adUnit") != null) {
            params.putString("ad_format", extras.getString("adUnit"));
        }
        if (extras.getString("instanceName") != null) {
            params.putString("ad_unit_name", extras.getString("instanceName"));
        }
        params.putDouble("value", extras.getDouble("revenue"));

        AnalyticsTracker.logEvent("custom_ad_impression", params);
    }

    public void runWebCommand(JSONArray input, CallbackContext callback) {
        new WebCommand(this, callback).execute(
                helpshiftManager,
                facebookConnect
        );
    }

    /**
     * Opens this app's system details page. Starting from the application context needs
     * FLAG_ACTIVITY_NEW_TASK, and the launch goes through safedk_Context_startActivity.
     */
    public void openAppSettings() {
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity(getApplicationContext(), intent);
    }

    public void runPermissionCommand(JSONArray input, CallbackContext callback) {
        new PermissionCommand(this, callback, input).execute();
    }

    /**
     * Notification commands go to permissionHelper, which is also told the outcome in
     * handleNotificationsResult.
     */
    public void runNotificationCommand(JSONArray input, CallbackContext callback) {
        permissionHelper.handleCommand(input, callback);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread;
     * exitApp runs 3000 ms later.
     */
    public void scheduleExit() {
        Handler handler = new Handler();
        handler.postDelayed(exitTask, 3000);
    }

    /**
     * Request codes 1–4 are matched in onRequestPermissionsResult. STORAGE also asks for the
     * camera, but handleStorageResult judges only the first result; CAMERA has no case here and
     * falls to the log.
     */
    public void requestPermission(ManifestPermission permission) {
        switch (permission) {
            case STORAGE:
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                    },
                    1
                );
                break;

            case VOICE:
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.RECORD_AUDIO,
                    },
                    2
                );
                break;

            case NOTIFICATIONS_DEFAULT:
                // Both notification variants request the same permission and differ only in their
                // code (3 or 4), which the denial dialog receives.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.POST_NOTIFICATIONS,
                    },
                    3
                );
                break;

            case NOTIFICATIONS_OPEN_SETTINGS:
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.POST_NOTIFICATIONS,
                    },
                    4
                );
                break;

            default:
                Logger2.log(this, "Unknown permission requested", false);
                break;
        }
    }

    /**
     * super.init creates the Cordova web view that loadWebApp needs. Any exception from it or from
     * starting the id lookup shows a dialog whose button finishes the activity.
     */
    public void initialize() {
        try {
            super.init();
            this.fetchDeviceId();
        } catch (Exception error) {
            PermissionDialog.show(
                    "Oops",
                    "Something went wrong! Please try again later",
                    "Ok",
                    UIActivity.this::finish,
                    null,
                    null,
                    this,
                    isFinishing()
            );
            error.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh one-command list. "hide" runs the hide command, then reveals the
     * web view on the UI thread; "show" only runs the show command.
     */
    public void handleSplashAction(String action) {
        ArrayList<Command> commands = new ArrayList<>();

        switch (action) {
            case "hide":
                splashShown = false;
                commands.add(new HideSplashScreenCommand(
                    UIActivity.this,
                    UIActivity.this.getWindow().getDecorView().getRootView()
                ));
                new CommandRunner(commands).execute();
                UIActivity.this.runOnUiThread(this::hideSplashView);
                break;

            case "show":
                splashShown = true;
                commands.add(new ShowSplashScreenCommand(
                    UIActivity.this,
                    UIActivity.this,
                    UIActivity.this.getWindow().getDecorView().getRootView()
                ));
                new CommandRunner(commands).execute();
                break;

            default:
                Logger2.log(this, "Unknown splash action", false);
                break;
        }
    }

    /**
     * Help requests from this command go through the same helpshiftManager that onResume
     * refreshes.
     */
    public void runViewCommand(JSONArray input, CallbackContext callback) {
        new ViewCommand(
                this,
                callback,
                input,
                this.appView
        ).execute(this.helpshiftManager);
    }

    /**
     * voiceChatManager is null until loadWebApp has run, and it is passed on as it is.
     */
    public void runVoiceChatCommand(JSONArray input, CallbackContext callback) {
        new VoiceChatCommand(
                this,
                callback,
                input
        ).execute(this.voiceChatManager);
    }

    /**
     * After BannerCommand runs, the first element's action decides the ad banner: "show" hides it,
     * and any other action re-shows it when wanted. A malformed input skips only that step; the
     * touch listener is still installed, replacing any earlier one.
     */
    public void runBannerCommand(JSONArray input, CallbackContext callback) {
        new BannerCommand(
                this,
                callback,
                input
        ).execute(this.overlayManager, appView.getView());

        try {
            JSONObject command = input.getJSONObject(0);
            String action = command.getString("action");

            if (action.equals("show")) {
                AdBannerExtKt.hideAdBanner(this, appView.getView(), adProvider.getValue(), false, null);
            } else {
                if (bannerWanted) {
                    AdBannerExtKt.showAdBanner(this, appView.getView(), adProvider.getValue(), SettingsManager.getInstance().getBannerPosition(), null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        appView.getView().setOnTouchListener((view, motionEvent) ->
            handleTouch(callback, view, motionEvent)
        );
    }

    /**
     * Back is seen here on key down before onKeyDown swallows it: the overlay is told, the web app
     * gets a BackButtonPressed event, and normal dispatch continues.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                overlayManager.onBackPressed(appView.getView());
                WindowEventSender.send(appView, WindowEvent.BackButtonPressed, null);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger2.log(this, "requestCode = " + requestCode + " resultCode = " + resultCode, false);

        // Codes not listed fall through to facebookConnect, so its own request codes need no case
        // here.
        switch (requestCode) {
            case GoogleAuthHandler.REQUEST_CODE:
                GoogleAuthHandler.INSTANCE.onActivityResult(resultCode, data);
                break;
            case 9001:
                Logger2.log(this, "Flexible update result: " + resultCode, false);
                if (resultCode == RESULT_OK) {
                    Toast.makeText(
                            UIActivity.this,
                            getString(R.string.update_accepted),
                            Toast.LENGTH_LONG).show();
                } else {
                    Logger2.log(this, getString(R.string.update_declined), false);
                }
                break;

            case PlayGames.ACHIEVEMENTS_REQUEST_CODE:
            case PlayGames.LEADERBOARDS_REQUEST_CODE:
                // For achievements and leaderboards, result 10001 disconnects game services; other
                // results are ignored.
                if (resultCode == 10001) {
                    PlayGames.Companion.getInstance().disconnect();
                }
                break;

            case PlayGames.SIGN_IN_REQUEST_CODE:
                Logger2.log(this, "GPGS: " + resultCode, false);
                if (resultCode == 10002) {
                    Logger2.log(this, "Failed to connect to Google Play Game Services!", false);
                }
                // Only RESULT_OK connects; 10002 is just logged.
                if (resultCode == RESULT_OK) {
                    PlayGames.Companion.getInstance().connect();
                }
                break;

            default:
                facebookConnect.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A rotation or similar change re-lays the banner: re-shown when wanted and the keyboard is
     * hidden, otherwise the web view offset is reset to 0. overlayManager is null-checked before
     * use.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bannerWanted) {
            if (!keyboardObserver.visible) {
                AdBannerExtKt.showAdBanner(this, appView.getView(), adProvider.getValue(), SettingsManager.getInstance().getBannerPosition(), null);
            }
        } else {
            webViewHelper.setOffset(appView.getView(), 0, Gravity.TOP);
        }
        if (overlayManager != null) {
            overlayManager.onConfigurationChanged(appView.getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the splash shows first, the managers that loadWebApp uses are built
        // next, and initialize runs last.
        super.onCreate(savedInstanceState);

        AnalyticsTracker.logEvent("WebScreen", null);

        splashShown = true;

        this.handleSplashAction("show");

        // Local web server that serves the web app files
        try {
            FileManager fileManager = new FileManager(this);
            int port = AppPreferences.INSTANCE.getServerPort();
            // Binds only to the loopback address on the stored port and serves the web root; a
            // failure is printed and startup carries on.
            webServer = new SimpleWebServer("127.0.0.1", port, new File(fileManager.getWebRoot()), false);
            if (!webServer.isAlive()) {
                webServer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adProvider.getValue().setImpressionListener(this::trackAdImpression);
        permissionHelper = new PermissionHelper(this);

        PlayGames.Companion.getInstance().init(getApplicationContext(), this);
        PlayGames.Companion.getInstance().connect();

        GoogleAuthHandler auth = GoogleAuthHandler.INSTANCE;
        auth.init(this);
        auth.start();

        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Assigned before registerUpdateListeners, which registers this same listener object.
        installStateListener = this::handleInstallState;
        registerUpdateListeners();

        keyboardObserver = new KeyboardObserver(this);
        notificationManager = new NotificationHelper(this);

        screenManager = new ScreenManagement(this);
        screenManager.setup();
        screenManager.applyFullscreen();

        // Built after keyboardObserver, which it takes as a dependency.
        webViewHelper = new SlideAnimator(this, keyboardObserver);

        facebookConnect.init(this, this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        helpshiftManager = new HelpshiftManager(new HelpshiftListener() {
            @Override
            public void onSessionStarted() {
                WindowEventSender.send(appView, WindowEvent.HelpshiftSupportSessionHasBegun, null);
            }

            @Override
            public void onSessionEnded() {
                // Example with a threshold of 3: sessions move the counter 0→1→2→3, and the next
                // session reads 3, records today's date and resets the counter to 0.
                AppPreferences preferences = AppPreferences.INSTANCE;
                int counter = preferences.getSupportCounter();
                preferences.setSupportCounter(counter + 1);
                // Compares the count from before this session
                if (counter >= getResources().getInteger(R.integer.support_prompt_threshold)) {
                    preferences.setSupportPromptDate(DateHelper.today());
                    preferences.setSupportCounter(0);
                }
            }

            @Override
            public void onUnreadMessages(int count) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("count", count);
                    WindowEventSender.send(appView, WindowEvent.HelpshiftSupportUnreadMessages, payload);
                } catch (Exception e) {
                    Logger2.logError(getApplicationContext(), e, false);
                }
            }
        });

        // Built after webViewHelper, which it takes along with the banner-visibility callback.
        overlayManager = new OverlayManager(this, webViewHelper, this::updateBannerVisibility);
        Store.Companion.getStore().initialize(this, getApplicationContext());

        AppVisibility.setListener(this::dispatchPauseResume);

        this.initialize();
    }

    /**
     * super.onDestroy runs first. The three cleanup steps share one try, so a failing step, such
     * as a null webServer, skips the steps after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            webServer.stop();
            appUpdateManager.unregisterListener(installStateListener);
            PlayGames.Companion.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is consumed so the activity does not close; dispatchKeyEvent has already handled it.
     * The volume keys always adjust the music stream and show the system volume UI.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent makes onResume see a new Intent object, so handleLaunchIntent runs for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        // If both code and error are present, the callback gets two success calls. It is cleared
        // after any intent with a URI, even one with neither parameter.
        if (authCallback != null && intent.getData() != null) {
            if (intent.getData().getQueryParameter("code") != null) {
                String code = new Gson().toJson(new AuthCode(intent.getData().getQueryParameter("code")));

                try {
                    authCallback.success(new JSONObject(code));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (intent.getData().getQueryParameter("error") != null) {
                String error = new Gson().toJson(new AuthError(intent.getData().getQueryParameter("error")));

                try {
                    authCallback.success(new JSONObject(error));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            authCallback = null;
        }
    }

    /**
     * voiceChatManager is null-checked because it exists only after loadWebApp; the other managers
     * come from onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        Logger2.log(this, "Pause", true);

        adProvider.getValue().onPause(this);
        keyboardObserver.pause();
        if (voiceChatManager != null) {
            voiceChatManager.handlePause();
        }
        overlayManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionRequest sees every result first, before the switch below routes by request
        // code.
        PermissionRequest.onResult(this, requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                handleStorageResult(requestCode, grantResults);
                break;

            case 2:
                handleVoiceResult(requestCode, grantResults);
                break;

            case 3:
            case 4:
                handleNotificationsResult(requestCode, grantResults);
                break;

            default:
                Logger2.log(this, "Unknown request code", false);
                break;
        }
    }

    /**
     * Only the first grant result counts. An empty array, such as when the request is interrupted,
     * is treated as a denial and shows the dialog.
     */
    private void handleStorageResult(int requestCode, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger2.log(this, "Permission granted: " + requestCode, false);
        } else {
            Logger2.log(this, "Permission not granted: " + requestCode, false);
            PermissionDeniedDialog.INSTANCE.show(requestCode, this, this);
        }
    }

    /**
     * The overlay is marked handled whether or not the permission was granted, and only a grant
     * notifies it.
     */
    private void handleVoiceResult(int requestCode, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger2.log(this, "Permission granted: " + requestCode, false);
            overlayManager.onPermissionGranted(appView.getView());
            overlayManager.setPermissionHandled(true);
        } else {
            PermissionDeniedDialog.INSTANCE.show(requestCode, this, this);
            overlayManager.setPermissionHandled(true);
        }
    }

    /**
     * Results for codes 3 and 4 both land here; the code is forwarded to the dialog, and
     * permissionHelper is told the outcome.
     */
    private void handleNotificationsResult(int requestCode, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger2.log(this, "Permission granted: " + requestCode, false);
            permissionHelper.onGranted();
        } else {
            Logger2.log(this, "Permission not granted: " + requestCode, false);

            permissionHelper.onDenied();

            PermissionDeniedDialog.INSTANCE.show(requestCode, this, this);
        }
    }

    /**
     * On each resume: stores the resume time, deletes every preference whose key starts with
     * "notification_sent_", parses a new launch intent once, refreshes notifications and support,
     * and checks for updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        AppPreferences preferences = AppPreferences.INSTANCE;
        preferences.setLastResumeTime(System.currentTimeMillis());

        // Keys are collected from getAll() and removed through one editor; apply writes them
        // asynchronously.
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        for (String key : preferences.getPreferences().getAll().keySet()) {
            if (key.startsWith("notification_sent_")) {
                editor.remove(key);
            }
        }
        editor.apply();

        Logger2.log(this, "Resume", true);

        adProvider.getValue().onResume(this);

        // Each launch intent (the first one, or the one onNewIntent sets) is handled once.
        if (getIntent() != handledIntent) {
            handledIntent = getIntent();
            handleLaunchIntent();
        }
        notificationManager.refresh();
        helpshiftManager.refresh();
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            handleAppUpdate(appUpdateInfo);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    public void runFacebookCommand(JSONArray input, CallbackContext callback) {
        this.facebookConnect.handleCommand(input, callback);
    }

    public void runStringCommand(String input) {
        new StringCommand().execute(this, input);
    }

    public void runSupportCommand(JSONArray input, CallbackContext callback) {
        new SupportCommand(
                this,
                callback,
                input
        ).execute(this.helpshiftManager);
    }


    /**
     * STORAGE checks only the write permission, not the camera it also requests; values without a
     * case return false.
     */
    public boolean hasPermission(ManifestPermission permission) {
        switch (permission) {
            case NOTIFICATIONS_DEFAULT:
            case NOTIFICATIONS_OPEN_SETTINGS:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;

            case STORAGE:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;

            case VOICE:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;

            case CAMERA:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;

            default:
                return false;
        }
    }

    /**
     * Logs the call and ignores a null intent. Otherwise it passes the intent to
     * BrandSafetyUtils.detectAdClick before starting the activity.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        BrandSafetyUtils.detectAdClick(intent, "org.apache.cordova");
        context.startActivity(intent);
    }

    /**
     * Every touch is reported to DetectTouchUtils before normal dispatch; the result comes from
     * super unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        DetectTouchUtils.activityOnTouch("org.apache.cordova", motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
