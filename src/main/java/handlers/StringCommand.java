/*
 * Maps the page's game-services action to Play Games calls. execute fetches the shared PlayGames
 * instance on each call, then either signs in or starts the achievements or leaderboards screen
 * for a result, tagged with the PlayGames request codes.
 */
package handlers;

import android.app.Activity;

import com.fenrivel.base.social.PlayGames;

import logging.Logger2;

/**
 * The page's `gameCenter` message: `login` signs in to Play Games (2002), `achievements` and
 * `leaderboards` open those screens (2003, 2004), signing in first when not connected.
 */
public class StringCommand {

    public void execute(Activity activity, String action) {
        PlayGames games = PlayGames.Companion.getInstance();
        switch (action) {
            case "login":
                games.signIn();
                break;
            case "achievements":
                if (games.isConnected()) {
                    activity.startActivityForResult(games.achievementsIntent(), PlayGames.ACHIEVEMENTS_REQUEST_CODE);
                } else {
                    games.signIn();
                }
                break;
            case "leaderboards":
                if (games.isConnected()) {
                    activity.startActivityForResult(games.leaderboardsIntent(), PlayGames.LEADERBOARDS_REQUEST_CODE);
                } else {
                    games.signIn();
                }
                break;
            default:
                // Unknown actions are only logged at debug level, and nothing is sent back to the
                // page, because no callback is passed in.
                Logger2.log(activity, "Unknown game services action: " + action, false);
        }
    }
}
