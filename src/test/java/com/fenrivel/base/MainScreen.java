package com.fenrivel.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import com.fenrivel.base.activities.InitialActivity;
import com.fenrivel.base.activities.UIActivity;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test host: opens UIActivity as the start-up chain does, plays the page load and talks to Messages as cordova.js would. */
public final class MainScreen {
    /**
     * Built with setup(), so the activity is already resumed when the constructor returns.
     */
    public final ActivityController<UIActivity> controller;
    public final UIActivity activity;
    public final WebView webView;
    private ExposedJsApi js;
    /**
     * The bridge secret handed out by the gap_init prompt; every exec and retrieveJsMessages call
     * has to pass it.
     */
    private int secret;
    /**
     * Only counts up, so the ids run "Messages1", "Messages2", … and never repeat within one
     * screen.
     */
    private int callbackId;
    /**
     * Answers that exec returns at once, held here so retrieve() reports them together with queued
     * messages.
     */
    private final StringBuilder toPage = new StringBuilder();

    /** Runs the start-up chain until it opens UIActivity. */
    public static Intent startUp() {
        return startUp(null);
    }

    /** The same, launched with the given intent (e.g. a notification's). */
    public static Intent startUp(Intent launch) {
        ActivityController<InitialActivity> initial = Robolectric.buildActivity(InitialActivity.class, launch).setup();
        Intent next = null;
        // Polls for up to 100 × 100 ms = 10 s of looper time and stops at the first started
        // activity. Returns null if none starts.
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(initial.get()).getNextStartedActivity();
        }
        initial.pause().stop().destroy(); // it finished itself
        return next;
    }

    /** Opens UIActivity with the intent that {@link #startUp()} gave, or with another intent (a deep link) after it. */
    public MainScreen(Intent intent) {
        // The device's id, which a real device always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        controller = Robolectric.buildActivity(UIActivity.class, intent).setup();
        activity = controller.get();
        // Bounded at 500 × 10 ms = 5 s of looper time, because launchUrl stays null until the id
        // arrives.
        for (int i = 0; i < 500 && activity.launchUrl == null; i++) {
            idle(10); // the advertising id is fetched off the main thread
        }
        // The first WebView in a depth-first walk of the decor view. A null here makes
        // pageLoaded() fail.
        webView = find(activity.getWindow().getDecorView());
        pageLoaded();
    }

    /** Plays the page (re)load and the page's bridge start-up; native-to-JS messages then wait for {@link #retrieve()}. */
    public void pageLoaded() {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Started comes before finished, in the order a real WebView reports them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // cordova.js asks for the bridge secret with a "gap_init:0" prompt. The prompt result
        // carries the secret as decimal text, and parseInt throws if it is anything else.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // The name under which the native bridge object is exposed to the page.
        js = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Sends a page message; returns the callback id. */
    public String send(String action, String argsJson) {
        String id = "Messages" + (++callbackId);
        try {
            String answered = js.exec(secret, "Messages", action, id, argsJson);
            // A null from exec means nothing was answered synchronously.
            toPage.append(answered == null ? "" : answered);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Everything sent to the page since the last call, after letting the main looper run. */
    public String retrieve() {
        // Runs posted main-thread work first, so anything it sends to the page is already queued.
        idle(0);
        try {
            String messages = js.retrieveJsMessages(secret, false);
            String all = toPage + (messages == null ? "" : messages);
            // Clears the buffer, so each call returns only what arrived since the previous one.
            toPage.setLength(0);
            return all;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the page gets until it holds {@code wanted}, for answers sent from other threads (bounded wait). */
    public String until(String wanted) throws InterruptedException {
        StringBuilder page = new StringBuilder();
        // Up to 500 rounds with 10 ms of real sleep each, because the answer comes from another
        // thread. On timeout the assertion message shows everything collected.
        for (int i = 0; i < 500 && page.indexOf(wanted) < 0; i++) {
            page.append(retrieve());
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue(page.toString(), page.indexOf(wanted) >= 0);
        return page.toString();
    }

    /**
     * With 0, runs only the tasks due now. A positive value also moves the looper clock forward by
     * that much, so delayed tasks run.
     */
    public static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (millis > 0) {
            looper.idleFor(java.time.Duration.ofMillis(millis));
        } else {
            looper.idle();
        }
    }

    /**
     * Depth-first; returns the first WebView found, or null.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
