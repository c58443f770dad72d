package com.brinovan.popbugs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/** Handles Google API services. */
public class GoogleApiHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Callbacks arrive in the order the helper's state changes. A failure always sends onSignedOut
     * first and then onSignInFailed.
     */
    public interface SignInStatusListener {
        void onSignedIn(String userId);
        void onSignedOut();
        void onSignInFailed(SignInError error);
    }

    /**
     * Bit mask from init: bit 1 is Games and bit 2 is Drive. The game methods check bit 1 before
     * they touch the client.
     */
    private int features;
    private GoogleApiClient apiClient;
    private Activity activity;
    private SignInStatusListener signInListener;

    // State variables.
    private boolean connectOnStart;
    /**
     * True from doConnect until onConnected, a failure, a cancel, stop or signOut. It keeps a
     * second connect from starting while one is pending.
     */
    private boolean connecting;
    private boolean isUserSignIn;
    /**
     * Set while a resolution Activity started with request code 9001 is open. Further connection
     * failures are ignored until its result arrives.
     */
    private boolean expectingResolution;
    // Number of times (automatically) to retry an interactive sign-in.
    private int signInRetryCount;
    /**
     * Last failure seen. onActivityResult reads its error code to build the SignInError, so it is
     * kept across the stop and start that a resolution screen causes.
     */
    private ConnectionResult conFailResult;

    // Handler for delayed events.
    private Handler handler = new Handler();

    /**
     * -100 in resolutionActivityResult means no resolution Activity result exists. The
     * one-argument constructor always uses it.
     */
    public static class SignInError {
        /** The error code produced by the Google API. We track it here just in case
         *  the developer wants to inspect or display it, but normally we don't really need
         *  it unless resolutionActivityResult is -100. */
        private int apiErrorCode = 0;

        /** Result of the Activity that resolves the error.
         *  If this is -100 then there was no resolution either because there was no resolution
         *  available ({@see apiErrorCode}) or because startResolutionForResult didn't work, in
         *  which case we should just use the apiErrorCode to determine the error. */
        private int resolutionActivityResult = -100;

        /** Constructor.
         *  @param _errorCode The error code from the Google API.
         *  @param _conResResult The result of the attempt to resolve the error, or -100 if none.
         */
        public SignInError(int _errorCode, int _conResResult) {
            apiErrorCode = _errorCode;
            resolutionActivityResult = _conResResult;
        }

        public SignInError(int _errorCode) {
            this(_errorCode, -100);
        }

        /**
         * True when the API asked for sign-in or the user cancelled the resolution screen, e.g.
         * (SIGN_IN_REQUIRED, -100) or (x, RESULT_CANCELED).
         */
        public boolean wasCausedByUser() {
            return (apiErrorCode == ConnectionResult.SIGN_IN_REQUIRED ||
                    resolutionActivityResult == Activity.RESULT_CANCELED);
        }

        /** Shows a failure dialog to the user to report the error. */
        public void showFailureDialog(Activity activity) {
            if (activity == null) throw new IllegalArgumentException("activity must not be null");
            int errorTextId = R.string.google_signin_unknown_error;
            Dialog dialog = null;
            String errorTextSuffix = "";
            // Only three Games result codes get their own message. Everything else, including -100
            // and RESULT_CANCELED, falls back to the Play services dialog for apiErrorCode.
            switch (resolutionActivityResult) {
                case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                    errorTextId = R.string.google_signin_failed;
                    break;
                case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                    errorTextId = R.string.google_signin_license_failed;
                    break;
                case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                    errorTextId = R.string.google_signing_app_misconfigured;
                    break;
                default:
                    // getErrorDialog returns null for errors the user cannot resolve. The generic
                    // text plus the code name is then shown instead. Request code 9002 is the one
                    // onActivityResult accepts and ignores.
                    dialog = GooglePlayServicesUtil.getErrorDialog(this.apiErrorCode, activity,
                            9002, null);
                    errorTextSuffix = " " + GoogleApiDebugUtils.errorCodeToString(this.apiErrorCode);
                    break;
            }
            if (dialog == null) {
                String text = activity.getString(errorTextId) + errorTextSuffix;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(text);
                builder.setNeutralButton(android.R.string.ok, null);
                dialog = builder.create();
            }
            dialog.show();
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("SignInError: ");
            ret.append(GoogleApiDebugUtils.errorCodeToString(this.apiErrorCode));
            // Example output: "SignInError: SIGN_IN_REQUIRED, RESULT_CANCELED". The second part is
            // omitted when the value is -100.
            if (this.resolutionActivityResult != -100) {
                ret.append(", ");
                ret.append(GoogleApiDebugUtils.activityResponseCodeToString(this.resolutionActivityResult));
            }
            return ret.toString();
        }
    }

    public void setSignInListener(SignInStatusListener listener) {
        signInListener = listener;
    }

    private void notifySignedIn() {
        if (signInListener != null) {
            // Needs a connected client. It is only reached from beginSigningIn while connected and
            // from onConnected. Without the Games feature there is no player id.
            String id = (features & 1) != 0 ? Games.Players.getCurrentPlayerId(apiClient) : null;
            signInListener.onSignedIn(id);
        }
    }

    private void notifySignedOut() {
        if (signInListener != null) {
            signInListener.onSignedOut();
        }
    }

    private void notifySignInFailed(SignInError error) {
        if (signInListener != null) {
            signInListener.onSignedOut();
            signInListener.onSignInFailed(error);
        }
    }

    /** Feature bits: 1 enables Google Play Games, 2 enables Drive. */
    public void init(Context context, int features) {
        // init may run only once, and a second call throws. Every other public method expects it
        // to have run.
        if (apiClient != null) {
            throw new IllegalStateException("GoogleApiHelper already initialized.");
        }
        // This object is registered as both the connection and the failure callback.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context, this, this);
        // features = 3 enables Games and Drive together. 0 builds a client with no APIs.
        if ((features & 1) != 0) {
            builder.addApi(Games.API);
            builder.addScope(Games.SCOPE_GAMES);
        }
        if ((features & 2) != 0) {
            builder.addApi(Drive.API);
            builder.addScope(Drive.SCOPE_APPFOLDER);
        }
        apiClient = builder.build();
        this.features = features;
    }

    public void destroy() {}

    /**
     * The Activity stored here is used to launch resolution and Games UI screens, and stop()
     * clears it.
     */
    public void start(Activity act) {
        if (apiClient == null) {
            throw new IllegalStateException("GoogleApiHelper not initialized.");
        }

        activity = act;

        // Set by beginSigningIn and onConnected, cleared by signOut and by cancelled or aborted
        // sign-ins.
        if (connectOnStart) {
            if (!apiClient.isConnected()) {
                doConnect();
            }
        }
        else {
            // if the connection process did not start 1 second from now, it means that the
            // user is not signed in. So notify it to the listener.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked 1000 ms later on the handler. If a connection has begun or completed
                    // by then, no signed-out notice is sent.
                    if (!connecting && !isSignedIn()) {
                        notifySignedOut();
                    }
                }
            }, 1000);
        }
    }

    public void stop() {
        if (apiClient == null) {
            throw new IllegalStateException("GoogleApiHelper not initialized.");
        }

        // connectOnStart is kept, so the next start() reconnects. isUserSignIn is cleared so that
        // reconnection does not show resolution UI.
        apiClient.disconnect();

        connecting = false;
        expectingResolution = false;

        isUserSignIn = false;
        activity = null;
    }

    /** Attempts to start sign in process. This can be called explicitly if a previous sign
     *  in attempt has failed and we need to retry. We will not retry automatically forever,
     *  or otherwise we might bother the user needlessly.
    */
    public void beginSigningIn(boolean withUi) {
        // withUi grants one automatic retry through resolution. onConnectionFailed decrements the
        // count after each failure, so 1 becomes 0.
        signInRetryCount = (withUi ? 1 : 0);
        connectOnStart = true;
        if (apiClient.isConnected()) {
            notifySignedIn();
        }
        else {
            // OR keeps an earlier interactive request. A later silent call cannot downgrade it.
            isUserSignIn |= withUi;
            if (!connecting) {
                doConnect();
            }
        }
    }

    public void signOut() {
        connectOnStart = false;
        // Games.signOut runs only while connected. Disconnecting and notifying always happen.
        connecting = false;
        isUserSignIn = false;
        if (apiClient.isConnected()) {
            Util.logd("GoogleApiHelper", "Signing out from Google Play Games.");
            Games.signOut(apiClient);
        }
        apiClient.disconnect();
        notifySignedOut();
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    private void doConnect() {
        if (!apiClient.isConnected()) {
            connecting = true;
            apiClient.connect();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --- Callbacks ---

    @Override
    public void onConnected(Bundle connectionHint) {
        // Marks that later start() calls should reconnect automatically.
        connectOnStart = true;
        isUserSignIn = false;
        connecting = false;

        if ((features & 1) != 0)
            Games.Players.getCurrentPlayerId(apiClient);
        notifySignedIn();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client is disconnected and reported as signed out rather than kept for automatic
        // reconnection.
        apiClient.disconnect();
        connecting = false;
        notifySignedOut();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Without an Activity no resolution can be shown, so the attempt is aborted. The
        // one-argument SignInError carries -100, so the misconfiguration branch that reads
        // this.activity is not reached.
        if (activity == null) {
            cancelErrorResolution(new SignInError(result.getErrorCode()));
        }
        else {
            this.conFailResult = result;
            // Silent path: the sign-in was not user initiated and no retries remain.
            if (!isUserSignIn && this.signInRetryCount <= 0) {
                // Quietly report the automatic sign in failure.
                this.conFailResult = result;
                connecting = false;
                notifySignInFailed(new SignInError(this.conFailResult.getErrorCode()));
            } else {
                // A resolution screen is already open, and its result will drive the next step.
                if (expectingResolution) {
                    return;
                }
                if (result.hasResolution()) {
                    try {
                        expectingResolution = true;
                        // The result comes back through onActivityResult with request code 9001.
                        // The hosting Activity must forward its results here.
                        result.startResolutionForResult(activity, 9001);
                    } catch (IntentSender.SendIntentException e) {
                        expectingResolution = false;
                        doConnect();
                    }
                } else {
                    cancelErrorResolution(new SignInError(conFailResult.getErrorCode()));
                }
            }
            // Runs after every failure handled with an Activity present, so retries run out even
            // when resolution was started.
            if (this.signInRetryCount > 0) --this.signInRetryCount;
        }
    }

    /** Called when an Activity launched with startActivityForResult finishes. Returns true if
     *  the request code indicates that we were the originator of this Activity, otherwise false.
    */
    public boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        // Returns true for 9001 and 9002, so the caller can tell whether this helper owned the
        // request.
        boolean result = true;
        switch (requestCode) {
        case 9001:
            // Result of a sign in error resolution.
            expectingResolution = false;
            // Results that arrive after stop or signOut, when connecting is false, are dropped.
            if (this.connecting) {
                switch (responseCode) {
                    case Activity.RESULT_OK:
                    case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                        // try reconnecting
                        doConnect();
                        break;
                    case Activity.RESULT_CANCELED:
                        // user manually cancelled sign in attempt
                        signInRetryCount = 0;
                        connectOnStart = false;
                        isUserSignIn = false;
                        this.connecting = false;
                        this.apiClient.disconnect();
                        // Relies on conFailResult set by the onConnectionFailed call that started
                        // this resolution.
                        notifySignInFailed(new SignInError(this.conFailResult.getErrorCode(),
                                responseCode));
                        break;
                    default:
                        Util.logd("GoogleApiHelper", "onActivityResult (error): " +
                                GoogleApiDebugUtils.activityResponseCodeToString(responseCode));
                        cancelErrorResolution(new SignInError(this.conFailResult.getErrorCode(),
                                responseCode));
                        break;
                }
            }
            break;
        case 9002:
            // Games UI (achievements, leaderboards) launched by this helper; nothing to do.
            break;
        default:
            result = false;
        }
        return result;
    }

    /** Called when we can't solve a sign in error and therefore we need to abort the sign in. */
    private void cancelErrorResolution(SignInError reason) {
        // State is reset before the listener is called, so a listener that calls beginSigningIn
        // starts from a clean state.
        expectingResolution = false;
        signInRetryCount = 0;
        connectOnStart = false;
        this.apiClient.disconnect();
        // Only reachable from onActivityResult with RESULT_APP_MISCONFIGURED, where an Activity is
        // present.
        if (reason.resolutionActivityResult == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
            GoogleApiDebugUtils.printMisconfiguredDebugInfo(this.activity.getApplicationContext());
        }
        connecting = false;
        // Let the listener know.
        notifySignInFailed(reason);
    }

    /** Retrieves the user ID of the Google+ account currently signed in as. */
    public String getGPlusUserId() {
        // The account getters throw unless connected and never return a placeholder.
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        return Games.Players.getCurrentPlayerId(apiClient);
    }

    /** Retrieves the display name of the Google+ account currently signed in as. */
    public String getGPlusDisplayName() {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        return Games.Players.getCurrentPlayer(apiClient).getDisplayName();
    }

    /** Retrieves profile pic URL of the Google+ account currently signed in as. */
    public String getGPlusProfileImgUrl() {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        return Games.Players.getCurrentPlayer(apiClient).getIconImageUrl();
    }

    /** Unlocks an achievement given its identifier. */
    public void unlockAchievement(String achievementId) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Games.Achievements.unlock(apiClient, achievementId);
    }

    /** Increments an achievement given its identifier.
     *  Should only be applied to incremental achievements. */
    public void incrementAchievement(String achievementId, int amount) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) throw new IllegalStateException("you must be signed in.");
        // Negative amounts throw. Zero is accepted but makes no API call.
        if (amount < 0) throw new IllegalArgumentException("The amount must be nonnegative.");
        if (amount != 0) Games.Achievements.increment(apiClient, achievementId, amount);
    }

    /** Sets work done towards an achievement given its identifier and current amount.
     *  Should only be applied to incremental achievements. */
    public void setAchievementIncrements(String achievementId, int amount) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        if (amount < 0) {
            throw new IllegalArgumentException("The amount must be nonnegative.");
        }
        if (amount != 0) {
            Games.Achievements.setSteps(apiClient, achievementId, amount);
        }
    }

    /** Reveals an achievement. */
    public void revealAchievement(String achievementId) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Games.Achievements.reveal(apiClient, achievementId);
    }

    /** Shows the achievements UI. */
    public void showAchievements() {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Intent achIntent = Games.Achievements.getAchievementsIntent(apiClient);
        // Uses request code 9002, which onActivityResult accepts without action. start() must have
        // set the Activity.
        this.activity.startActivityForResult(achIntent, 9002);
    }

    /** Submit the score to a leaderboard. */
    public void submitScore(String leaderboardId, long score) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Games.Leaderboards.submitScore(apiClient, leaderboardId, score);
    }

    /** Shows the leaderboards UI. */
    public void showAllLeaderboards() {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Intent leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
        this.activity.startActivityForResult(leaderboardIntent, 9002);
    }

    /** Shows the UI of a single leaderboard. */
    public void showLeaderboard(String leaderboardId) {
        if ((this.features & 1) == 0) {
            throw new IllegalStateException("not initialized with games features");
        }
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("you must be signed in.");
        }
        Intent leaderboardIntent = Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId);
        this.activity.startActivityForResult(leaderboardIntent, 9002);
    }
}
