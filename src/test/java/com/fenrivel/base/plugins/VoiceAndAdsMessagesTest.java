/*
 * Exercises two MainScreen plugins: a vivox join against a local GameServer, and admob banner
 * placement and interstitial load, show and failure. The vivox test points settings at the server,
 * grants the microphone and sets a session before building the screen. It resets the server,
 * session and module in finally, because they outlive the test. The admob test reads the view tree
 * around the web view to check where the banner container goes and how the web view makes room for
 * it.
 */
package com.fenrivel.base.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.StandInAdService;
import com.fenrivel.base.MainScreen;
import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.voice.chat.VivoxModule;
import com.fenrivel.utils.helpers.SettingsManager;
import gameserver.GameServer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import session.UserSessionHolder;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndAdsMessagesTest {

    @Test
    public void vivoxJoinReachesThePageAsWindowEvents() throws Exception {
        // VivoxModule.INSTANCE is shared across the process, so it is uninitialized both before
        // the test and in finally.
        VivoxModule.INSTANCE.uninitialize();
        GameServer server = new GameServer();
        try {
            SettingsManager.getInstance().setApiBaseUrl(server.baseUrl());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            UserSessionHolder.set("alice", "access-1");
            MainScreen screen = new MainScreen(MainScreen.startUp());
            String id = screen.send("vivox", "[{\"action\":\"join\",\"data\":{\"channel\":\"lobby\",\"muted\":\"false\"}}]");
            // until returns the page text once it contains the participant-added event. The joined
            // event and the message's success answer are checked in that same text.
            String page = screen.until("fireWindowEvent('vivoxParticipantAdded', {\"id\":\"alice\",\"micEnabled\":true});");
            assertTrue(page.contains("fireWindowEvent('vivoxParticipantJoined', {});"));
            assertTrue(page.contains(" S01 " + id));
            // issued records the token requests in order: a login, then a join.
            assertEquals(Arrays.asList("login", "join"), server.issued);
        } finally {
            server.stop();
            UserSessionHolder.set(null, null);
            VivoxModule.INSTANCE.uninitialize();
        }
    }

    @Test
    public void admobPlacesTheBannerAndAnswersInterstitials() {
        MainScreen screen = new MainScreen(MainScreen.startUp());
        ViewGroup parent = (ViewGroup) screen.webView.getParent();
        String banner = screen.send("admob", "[{\"action\":\"showBanner\",\"adUnitId\":\"banner-unit\"}]");
        String page = screen.retrieve();
        assertTrue(page, page.contains(" S01 " + banner));
        assertTrue(UIActivity.bannerWanted);
        // The banner container is added as the parent's last child, with the MaxAdView as its
        // first child.
        View placed = parent.getChildAt(parent.getChildCount() - 1);
        assertTrue(((ViewGroup) placed).getChildAt(0) instanceof MaxAdView);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) screen.webView.getLayoutParams();
        // Top plus bottom margin must equal the container's measured height. Whichever edge the
        // banner sits on, the web view gives up exactly that much room.
        int edge = margins.topMargin + margins.bottomMargin;
        assertTrue(edge > 0 && edge == placed.getMeasuredHeight());

        screen.send("admob", "[{\"action\":\"hideBanner\"}]");
        screen.retrieve();
        assertFalse(UIActivity.bannerWanted);
        // hideBanner takes the container out of the parent, so indexOfChild returns -1.
        assertEquals(-1, parent.indexOfChild(placed));

        String loaded = screen.send("admob", "[{\"action\":\"loadInterstitial\",\"adUnitId\":\"inter-unit\",\"retry\":0}]");
        assertTrue(screen.retrieve().contains(" S01 " + loaded));
        String shown = screen.send("admob", "[{\"action\":\"showInterstitial\",\"placement\":\"level_end\"}]");
        page = screen.retrieve();
        // The show answer names the ad unit that was loaded, inter-unit, after the message id.
        assertTrue(page, page.contains(" S01 " + shown + " sinter-unit"));

        // Only the next load fails. Its failure answer echoes the retry count of 2 and reports the
        // status as NoAdsToShow.
        StandInAdService.failNextLoad(204);
        String failed = screen.send("admob", "[{\"action\":\"loadInterstitial\",\"adUnitId\":\"inter-unit\",\"retry\":2}]");
        page = screen.retrieve();
        assertTrue(page, page.contains(" F09 " + failed + " {\"retry\":2,\"status\":\"NoAdsToShow\"}"));
    }
}
