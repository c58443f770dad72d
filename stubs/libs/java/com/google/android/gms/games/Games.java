// Stand-in for Google Play Games' Games: instead of Google's servers it keeps the signed-in player and,
// per id, the achievements' unlocks, reveals and steps and the leaderboards' best scores, where a run can
// read them; the screens are Intents for their Games activities.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** The player the user signed in as on the sign-in screen; null until then and after signOut. */
    public static volatile Player player;

    public static void signOut(GoogleApiClient client) {
        player = null;
    }

    public static final class Players {
        /** Like every Games call, needs a client built with Games.API. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            if (!client.apis.contains(API))
                throw new IllegalStateException("the client was built without Games.API");
            return client.isConnected() ? player : null;
        }

        public static String getCurrentPlayerId(GoogleApiClient client) {
            Player current = getCurrentPlayer(client);
            return current == null ? null : current.getPlayerId();
        }
    }

    public static final class Achievements {
        public static final Set<String> unlocked = new CopyOnWriteArraySet<>();
        public static final Set<String> revealed = new CopyOnWriteArraySet<>();
        public static final Map<String, Integer> steps = new ConcurrentHashMap<>();

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }

        public static void reveal(GoogleApiClient client, String id) {
            revealed.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            steps.merge(id, numSteps, Integer::sum);
        }

        /** Steps only ever go up: a lower count leaves them as they are. */
        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            steps.merge(id, numSteps, Math::max);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        public static final Map<String, Long> bestScores = new ConcurrentHashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            bestScores.merge(leaderboardId, score, Math::max);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }
    }
}
