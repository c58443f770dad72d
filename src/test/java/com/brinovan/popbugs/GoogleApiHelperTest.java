/*
 * Checks GoogleApiHelper's sign-in flow against the static state of Games, which setUp resets: the
 * player and the achievement steps and unlocked collections. startHelper creates a helper, inits
 * it with a feature mask, attaches a listener that writes each sign-in event into events, and
 * starts it with the activity. The tests cover silent and interactive sign-in, results fed back
 * through onActivityResult, achievement and leaderboard calls, and sign-out. They also show that
 * feature mask 2 signs in yet refuses achievement calls, and they check SignInError's text and
 * dialogs and the debug utilities that read the signing certificate.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.pm.Signature;

import com.brinovan.popbugs.GoogleApiHelper.SignInError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleApiHelperTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Games state is static and outlives each test, so every test starts from it cleared.
        Games.player = null;
        Games.Achievements.steps.clear();
        Games.Achievements.unlocked.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installed packages are signed; Robolectric leaves the signatures out.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature("abc".getBytes()) };
    }

    /** A helper the way BaseGameActivity makes one: init with its features, started with the activity. */
    private GoogleApiHelper startHelper(int features) {
        GoogleApiHelper helper = new GoogleApiHelper();
        helper.init(activity, features);
        helper.setSignInListener(new GoogleApiHelper.SignInStatusListener() {
            public void onSignedIn(String userId) { events.add("in " + userId); }
            public void onSignedOut() { events.add("out"); }
            public void onSignInFailed(SignInError error) { events.add(error.toString()); }
        });
        helper.start(activity);
        return helper;
    }

    private int nextResultRequest() {
        // Takes the next intent started for a result off the shadow's queue and returns its
        // request code.
        return shadowOf(activity).getNextStartedActivityForResult().requestCode;
    }

    @Test
    public void silentSignInFailsQuietly() {
        GoogleApiHelper helper = startHelper(1);
        // Silent sign-in with no player reports signed out, then SIGN_IN_REQUIRED, and starts no
        // resolution screen.
        helper.beginSigningIn(false);
        idleMainLooper();
        assertEquals(List.of("out", "SignInError: SIGN_IN_REQUIRED"), events);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void interactiveSignInThenGamesThenSignOut() {
        GoogleApiHelper helper = startHelper(1);
        helper.beginSigningIn(true);
        idleMainLooper();
        // Interactive sign-in starts a resolution screen with request code 9001.
        assertEquals(9001, nextResultRequest());
        Games.player = new Player("p1", "Ann", "http://img/ann.png"); // the user signs in on that screen
        // onActivityResult returns true only for the request codes the helper started, which are
        // 9001 and 9002 here but not 1002.
        assertTrue(helper.onActivityResult(9001, Activity.RESULT_OK, null));
        idleMainLooper();
        assertEquals(List.of("in p1"), events);
        assertEquals("Ann", helper.getGPlusDisplayName());

        helper.unlockAchievement("a1");
        helper.incrementAchievement("a2", 3);
        // Setting 0 increments records no steps, and a negative increment throws.
        helper.setAchievementIncrements("a3", 0);
        assertThrows(IllegalArgumentException.class, () -> helper.incrementAchievement("a2", -1));
        assertEquals(List.of("a1"), new ArrayList<>(Games.Achievements.unlocked));
        assertEquals(Integer.valueOf(3), Games.Achievements.steps.get("a2"));
        assertFalse(Games.Achievements.steps.containsKey("a3"));
        helper.showLeaderboard("lb");
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, shown.requestCode);
        assertEquals("lb", shown.intent.getStringExtra("leaderboardId"));
        assertTrue(helper.onActivityResult(9002, Activity.RESULT_OK, null));
        assertFalse(helper.onActivityResult(1002, Activity.RESULT_OK, null));

        helper.stop();
        // Stopping and starting again reconnects and reports the same player a second time, with
        // no new screen.
        helper.start(activity);
        idleMainLooper();
        assertEquals(List.of("in p1", "in p1"), events);
        // Sign-out clears Games.player, and achievement calls throw IllegalStateException
        // afterwards.
        helper.signOut();
        assertFalse(helper.isSignedIn());
        assertNull(Games.player);
        assertEquals("out", events.get(2));
        assertThrows(IllegalStateException.class, () -> helper.unlockAchievement("a4"));
    }

    @Test
    public void cancelledOrFailedResolutionEndsSignIn() {
        GoogleApiHelper helper = startHelper(1);
        helper.beginSigningIn(true);
        idleMainLooper();
        helper.stop(); // the sign-in screen covers the activity, which is restarted before the result
        helper.start(activity);
        // A cancelled result ends the attempt, and the error text names both SIGN_IN_REQUIRED and
        // the result code.
        helper.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        helper.beginSigningIn(true);
        idleMainLooper();
        // Another failing result code ends the attempt the same way, with that code named in the
        // error.
        helper.onActivityResult(9001, GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, null);
        assertEquals(List.of("out", "SignInError: SIGN_IN_REQUIRED, RESULT_CANCELED",
                "out", "SignInError: SIGN_IN_REQUIRED, RESULT_APP_MISCONFIGURED"), events);
        assertFalse(helper.isSignedIn());
    }

    @Test
    public void gamesCallsNeedGamesFeature() {
        Games.player = new Player("p1", "Ann", null);
        // Feature mask 2 signs in with the player already set, yet the games calls still refuse.
        GoogleApiHelper helper = startHelper(2);
        helper.beginSigningIn(false);
        idleMainLooper();
        assertTrue(helper.isSignedIn());
        assertEquals(List.of("in null"), events); // a Drive-only client has no player id
        assertThrows(IllegalStateException.class, () -> helper.unlockAchievement("a1"));
        assertTrue(Games.Achievements.unlocked.isEmpty());
    }

    @Test
    public void signInErrorTextAndDialog() {
        // RESULT_CANCELED counts as caused by the user, while a sign-in failure result does not.
        assertTrue(new SignInError(ConnectionResult.NETWORK_ERROR, Activity.RESULT_CANCELED).wasCausedByUser());
        assertFalse(new SignInError(ConnectionResult.NETWORK_ERROR, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED).wasCausedByUser());
        // Codes with no known name print as numbers: 99 after "Error: ", then 42.
        assertEquals("SignInError: Error: 99, 42", new SignInError(99, 42).toString());

        // A licence-failure result gets its own dialog message. Otherwise the message names the
        // connection error.
        new SignInError(ConnectionResult.NETWORK_ERROR, GamesActivityResultCodes.RESULT_LICENSE_FAILED).showFailureDialog(activity);
        assertEquals("This game is not licensed to your account.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        new SignInError(ConnectionResult.INTERNAL_ERROR).showFailureDialog(activity);
        assertEquals("Sign-in to Google Play Games failed. INTERNAL_ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void debugUtilsCertFingerprintAndAppId() {
        // The fingerprint of the signature bytes set in setUp, written as colon-separated
        // uppercase hex pairs.
        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", GoogleApiDebugUtils.getSHA1CertFingerprint(activity));
        assertEquals("000000000000", GoogleApiDebugUtils.getAppIdFromResource(activity));
    }
}
