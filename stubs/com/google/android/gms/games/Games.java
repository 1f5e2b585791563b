// Stand-in for Play Games Services (com.google.android.gms.games.Games): the achievements and
// leaderboards screens are the stand-in screen, which a test can make finish with any result code.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.StandInScreenActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api API = new Api();

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return screen(client, "achievements");
        }
    }

    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return screen(client, "leaderboards");
        }
    }

    private static Intent screen(GoogleApiClient client, String name) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new Intent(client.getContext(), StandInScreenActivity.class).putExtra(StandInScreenActivity.EXTRA_SCREEN, name);
    }
}
