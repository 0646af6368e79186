/*
 * Connects a Unity game to Google Play Games Services: it checks or starts sign-in, reads the
 * current player's id, requests a server auth code, submits scores, unlocks achievements and opens
 * the leaderboard and achievement screens. Each client is taken from BaseActivity.current when it
 * is used, and each operation is a chain of Play Services Tasks, so results come back only through
 * listeners. Outcomes reach Unity as JSON strings sent with UnityMessage. The Task callbacks write
 * _pgsId and _playGamesSignedIn, and the getters read them. DoPgsInit initializes the SDK and is
 * expected to run before the other calls.
 */
package com.velvatro.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;

import java.util.Arrays;

import org.json.JSONObject;

public class PGSHelper {

    /**
     * Two log tags: TAG is used by most error logs, and PGS_LOG only by getPgsInfo.
     */
    private static final String TAG = "PGSHelper";
    private static final String PGS_LOG = "PGS";

    /**
     * Request codes passed to startActivityForResult, so that the result that comes back from the
     * leaderboard screen (90001) can be told apart from the one from the achievement screen
     * (90002).
     */
    private static final int RC_LEADERBOARD_UI = 90001;
    private static final int RC_ACHIEVEMENT_UI = 90002;


    /**
     * Cached player id, where an empty string means no known player. DoPgsInit, getPgsInfo and
     * GetPgsTokenOnSignIn fill it from the current player, and applyAuthenticated(false) empties
     * it. volatile, like _playGamesSignedIn, because Unity's thread reads it.
     */
    private volatile String _pgsId = "";
    /**
     * volatile so that a read on another thread sees the latest write made from a Task callback.
     */
    private volatile boolean _playGamesSignedIn = false;


    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static PGSHelper _instance;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PGSHelper getInstance()
    {
        if (null == _instance)
        {
            _instance = new PGSHelper();
        }
        return _instance;
    }

    /**
     * Every public Play Games entry point checks for API level 24 (Android N) or higher. Below
     * that level, each one returns at once and sends nothing to Unity, not even a failure message.
     */
    private static boolean isPgsOsSupported() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * This and isSupportGamesAppSocial both report only the API level check above.
     */
    public boolean isSupportGetPGSInfo()
    {
        return isPgsOsSupported();
    }

    public boolean isSupportGamesAppSocial() {
        return isPgsOsSupported();
    }

    /**
     * Returns the cached id, which is filled in asynchronously. For example, just after DoPgsInit
     * returns this is still "" until the player Task completes.
     */
    public String getPgsID() {
        return _pgsId;
    }

    /**
     * Reflects the last authentication check or sign-in that passed through applyAuthenticated.
     * SignIn and GetPgsTokenOnSignIn do not update it.
     */
    public boolean hasPlayGamesSignedIn() {
        return _playGamesSignedIn;
    }


    /**
     * Initializes the SDK and then checks the sign-in state without prompting the user. If the
     * user is authenticated, it loads the current player and caches that player's id. Nothing is
     * sent to Unity.
     */
    public void DoPgsInit()
    {
        if (!isPgsOsSupported()) {
            return;
        }
        try {
            // The SDK must be initialized before any client is taken from PlayGames. Every later
            // call in this class depends on this step.
            PlayGamesSdk.initialize(BaseActivity.current);

            GamesSignInClient signInClient = signInClient();
            signInClient
                    .isAuthenticated()
                    .addOnCompleteListener(task -> {
                        // A failed or unauthenticated check clears the signed-in flag and the
                        // cached id, and the player is not loaded.
                        boolean ok = isAuthenticatedResult(task);
                        applyAuthenticated(ok);
                        if (!ok) {
                            _pgsId = "";
                            return;
                        }
                        PlayersClient playersClient = playersClient();
                        // If loading the player fails, _pgsId keeps its earlier value. Only a
                        // successful load that returns no player clears it.
                        playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
                            if (playerTask.isSuccessful()) {
                                Player player = playerTask.getResult();
                                if (player != null) {
                                    _pgsId = player.getPlayerId();
                                } else {
                                    _pgsId = "";
                                }
                            }
                        });
                    });
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the interactive sign-in and records only whether it succeeded. The player id is not
     * fetched, so after a success getPgsID stays unchanged until DoPgsInit or getPgsInfo runs.
     * After a failure the id is emptied.
     */
    public void startPlayGamesSignIn() {
        if (!isPgsOsSupported()) {
            return;
        }
        try {
            GamesSignInClient signInClient = signInClient();
            signInClient
                    .signIn()
                    .addOnCompleteListener(task -> applyAuthenticated(isSignInTaskOk(task)));
        } catch (Exception e) {
            Log.e(TAG, "startPlayGamesSignIn", e);
        }
    }

    /**
     * Submits a score only when the silent authentication check passes and the current player
     * loads. Otherwise the score is dropped without a sign-in prompt and without any message to
     * Unity. An empty or null id returns at once.
     */
    public void reportLeaderboardScore(String leaderboardID, long score) {
        if (!isPgsOsSupported()) {
            return;
        }
        if (leaderboardID == null || leaderboardID.isEmpty()) {
            return;
        }
        try {
            GamesSignInClient signInClient = signInClient();
            signInClient.isAuthenticated().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                AuthenticationResult result = task.getResult();
                if (result == null || !result.isAuthenticated()) {
                    return;
                }
                PlayersClient playersClient = playersClient();
                playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
                    if (!playerTask.isSuccessful()) {
                        return;
                    }
                    // The activity is read again at callback time, because it may have changed or
                    // become null since the call started.
                    Activity activity = BaseActivity.current;
                    if (activity == null) {
                        return;
                    }
                    PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardID, score);
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "reportLeaderboardScore", e);
        }
    }

    /**
     * Treats prog as a percentage and uses it only to unlock an achievement; no incremental
     * progress is reported. The same authentication and player checks as reportLeaderboardScore
     * apply.
     */
    public void reportAchievementProgress(String achievementID, double prog) {
        if (!isPgsOsSupported()) {
            return;
        }
        if (achievementID == null || achievementID.isEmpty()) {
            return;
        }
        try {
            GamesSignInClient signInClient = signInClient();
            signInClient.isAuthenticated().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                AuthenticationResult result = task.getResult();
                if (result == null || !result.isAuthenticated()) {
                    return;
                }
                PlayersClient playersClient = playersClient();
                playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
                    if (!playerTask.isSuccessful()) {
                        return;
                    }
                    Activity activity = BaseActivity.current;
                    if (activity == null) {
                        return;
                    }
                    AchievementsClient achievementsClient = PlayGames.getAchievementsClient(activity);
                    // The rounded value decides: 99.5 rounds to 100 and unlocks the achievement,
                    // while 99.4 rounds to 99 and sends nothing.
                    int pct = (int) Math.round(prog);
                    if (pct >= 100) {
                        achievementsClient.unlock(achievementID);
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "reportAchievementProgress", e);
        }
    }

    /**
     * Opens the all-leaderboards screen on the UI thread. If the user is not signed in,
     * runAuthedPlayerOrSignIn prompts for sign-in first. The leaderboardID argument is not used to
     * pick a single board.
     */
    public void showLeaderboard(final String leaderboardID) {
        if (!isPgsOsSupported()) {
            return;
        }
        // This null check covers only the moment of the call. The lambdas below read
        // BaseActivity.current again when they run.
        final Activity activity = BaseActivity.current;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                runAuthedPlayerOrSignIn(
                        () -> PlayGames.getLeaderboardsClient(BaseActivity.current)
                                .getAllLeaderboardsIntent()
                                .addOnSuccessListener(
                                        intent -> BaseActivity.current.startActivityForResult(intent, RC_LEADERBOARD_UI)));
            } catch (Exception e) {
                Log.e(TAG, "showLeaderboard", e);
            }
        });
    }

    /**
     * Same flow as showLeaderboard, but it opens the achievements screen with RC_ACHIEVEMENT_UI.
     */
    public void showAchievements() {
        if (!isPgsOsSupported()) {
            return;
        }
        final Activity activity = BaseActivity.current;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                runAuthedPlayerOrSignIn(
                        () -> PlayGames.getAchievementsClient(BaseActivity.current)
                                .getAchievementsIntent()
                                .addOnSuccessListener(
                                        intent -> BaseActivity.current.startActivityForResult(intent, RC_ACHIEVEMENT_UI)));
            } catch (Exception e) {
                Log.e(TAG, "showAchievements", e);
            }
        });
    }


    /**
     * Shows the localized login-failure toast. It does nothing when there is no current activity,
     * because the string resource needs one.
     */
    private void showPgsLoginFailedToast() {
        Activity curAct = BaseActivity.current;
        if (curAct == null) return;

        String toastMsg = curAct.getResources().getString(R.string.pgs_login_failed);
        RGCommonUtil.showToast(toastMsg);
    }


    /**
     * Runs the full interactive login for Unity. The steps are: sign in, confirm authentication,
     * request a server auth code, then load the player. It ends with exactly one OnLoginPGSSuccess
     * or one OnLoginPGSFailed message. It does not update _pgsId or
     * _playGamesSignedIn.
     */
    public void SignIn() {
        if (!isPgsOsSupported()) {
            return;
        }
        try {
            GamesSignInClient signInClient = signInClient();
            signInClient
                    .signIn()
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // A failed sign-in Task is reported here, with the API
                                    // status code; the completion listener below skips it.
                                    int statusCode = ((ApiException)e).getStatusCode();
                                    showPgsLoginFailedToast();
                                    sendSnsLoginFailed(statusCode, "SignInFail");
                                }
                            })
                    .addOnCompleteListener(task -> {
                        // This also catches a sign-in that completes without error but is not
                        // authenticated, which the failure listener above never sees.
                        if (!isSignInTaskOk(task)) {
                            if (task.isSuccessful()) {
                                showPgsLoginFailedToast();
                                sendSnsLoginFailed(-6, "PlayGamesSignInFailed");
                            }
                            return;
                        }
                        GamesSignInClient signInClient2 = signInClient();
                        signInClient2
                                .isAuthenticated()
                                .addOnCompleteListener(isAuthedTask -> {
                                    // Authentication is checked again after the sign-in succeeds,
                                    // and the auth code is requested only if that check passes.
                                    if (!isAuthenticatedResult(isAuthedTask)) {
                                        sendSnsLoginFailed(-2, "No Authorization");
                                        return;
                                    }
                                    requestServerAuthCode(signInClient2)
                                            .addOnCompleteListener(
                                                    tokenTask -> {
                                                        // extractAuthCode returns "" rather than null, so
                                                        // the isEmpty calls below cannot hit null.
                                                        String serverCode = extractAuthCode(tokenTask);
                                                        PlayersClient playersClient = playersClient();
                                                        playersClient
                                                                .getCurrentPlayer()
                                                                .addOnCompleteListener(playerTask -> {
                                                                    // Empty defaults mean a failed player load still
                                                                    // counts as a success when an auth code was
                                                                    // obtained.
                                                                    String pgsId = "";
                                                                    String name = "";
                                                                    if (playerTask.isSuccessful()) {
                                                                        Player player = playerTask.getResult();
                                                                        if (player != null) {
                                                                            pgsId = player.getPlayerId();
                                                                            name = player.getDisplayName();
                                                                            if (pgsId.isEmpty()) {
                                                                                pgsId = "";
                                                                            }
                                                                            if (name.isEmpty()) {
                                                                                name = "";
                                                                            }
                                                                        }
                                                                    }

                                                                    // The attempt succeeds if either value is present.
                                                                    // For example, no code but an id still sends
                                                                    // OnLoginPGSSuccess with an empty pgsToken. Only
                                                                    // when both are empty is -1 sent.
                                                                    if (serverCode.isEmpty() && pgsId.isEmpty()) {
                                                                        sendSnsLoginFailed(-1, "TokenIsNull!!");
                                                                    } else {
                                                                        try {
                                                                            JSONObject pgsAuthInfo = new JSONObject();
                                                                            pgsAuthInfo.put("pgsToken", serverCode);
                                                                            pgsAuthInfo.put("pgsId", pgsId);
                                                                            pgsAuthInfo.put("name", name);
                                                                            pgsAuthInfo.put("err", 0);

                                                                            UnityMessage.send(
                                                                                    "OnLoginPGSSuccess",
                                                                                    pgsAuthInfo.toString());
                                                                        } catch (Exception ex) {
                                                                            UnityMessage.send(
                                                                                    "OnLoginPGSSuccess",
                                                                                    "{\"err\":4,\"msg\":\"Json Exception!!\"}");
                                                                        }
                                                                    }
                                                                });
                                                    });
                                });
                    });
        } catch (IllegalStateException ex) {
            // Only IllegalStateException thrown while the chain is being set up is turned into a
            // failure message. Failures inside callbacks are handled where they occur.
            sendSnsLoginFailed(-3, "IllegalStateException");
        }
    }


    /**
     * Silently refreshes the sign-in flag. If the user is signed in, it sends the player id, and
     * the auth code when one was obtained, to Unity as OnSyncPGSInfo and caches the id. With force
     * set, it can also fall back to the interactive GetPgsTokenOnSignIn.
     */
    public void getPgsInfo(boolean force) {
        if (!isPgsOsSupported()) {
            return;
        }
        try {
            GamesSignInClient signInClient = signInClient();
            signInClient
                    .isAuthenticated()
                    .addOnCompleteListener(
                            task -> {
                                boolean ok = isAuthenticatedResult(task);
                                applyAuthenticated(ok);
                                if (!ok) {
                                    return;
                                }
                                // The same client instance is reused for the auth code request.
                                // Its listener runs only after the authentication check has
                                // passed.
                                requestServerAuthCode(signInClient)
                                        .addOnCompleteListener(
                                                tokenTask -> {
                                                    String serverCode = extractAuthCode(tokenTask);
                                                    PlayersClient playersClient = playersClient();
                                                    playersClient
                                                            .getCurrentPlayer()
                                                            .addOnCompleteListener(
                                                                    playerTask -> {
                                                                        if (!playerTask.isSuccessful()) {
                                                                            return;
                                                                        }
                                                                        Player player = playerTask.getResult();
                                                                        if (player == null) {
                                                                            return;
                                                                        }
                                                                        // Nothing is cached or sent unless the player id is
                                                                        // non-empty. The token key is left out of the JSON,
                                                                        // not set empty, when there is no code.
                                                                        String pgsId = player.getPlayerId();
                                                                        if (pgsId.isEmpty()) {
                                                                            return;
                                                                        }
                                                                        try {
                                                                            JSONObject personalInfo = new JSONObject();
                                                                            _pgsId = pgsId;
                                                                            personalInfo.put("pgsId", pgsId);
                                                                            if (!serverCode.isEmpty()) {
                                                                                personalInfo.put("pgsToken", serverCode);
                                                                            }
                                                                            UnityMessage.send(
                                                                                    "OnSyncPGSInfo",
                                                                                    personalInfo.toString());
                                                                        } catch (Exception ex2) {
                                                                            Log.e(
                                                                                    PGS_LOG,
                                                                                    "Exception authed: " + ex2.getLocalizedMessage());
                                                                        }
                                                                    });
                                                });
                            });
        } catch (IllegalStateException ex) {
            Log.e(PGS_LOG, "Exception: " + ex.getLocalizedMessage());
        }


        // This branch runs right away, alongside the asynchronous chain above, not after it. It
        // asks for the achievements intent only to probe the sign-in state, and it never launches
        // that intent.
        if (force) {
            PlayGames.getAchievementsClient(BaseActivity.current)
                    .getAchievementsIntent()
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    int statusCode = ((ApiException)e).getStatusCode();

                                    if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED)
                                    {
                                        GetPgsTokenOnSignIn();
                                    }
                                }
                            });
        }
    }


    /**
     * Interactive version of getPgsInfo: it shows sign-in first, then sends the same OnSyncPGSInfo
     * message and caches the id. Any step that fails ends the chain with no message to Unity and
     * no change to _playGamesSignedIn.
     */
    public void GetPgsTokenOnSignIn() {
        if (!isPgsOsSupported()) {
            return;
        }
        GamesSignInClient signInClient = signInClient();
        signInClient
                .signIn()
                .addOnCompleteListener(task -> {
                    if (!isSignInTaskOk(task)) {
                        return;
                    }
                    signInClient
                            .isAuthenticated()
                            .addOnCompleteListener(isAuthTask -> {
                                if (!isAuthenticatedResult(isAuthTask)) {
                                    return;
                                }
                                requestServerAuthCode(signInClient)
                                        .addOnCompleteListener(
                                                tokenTask -> {
                                                    String serverCode = extractAuthCode(tokenTask);
                                                    PlayersClient playersClient = playersClient();
                                                    playersClient
                                                            .getCurrentPlayer()
                                                            .addOnCompleteListener(playerTask -> {
                                                                if (!playerTask.isSuccessful()) {
                                                                    return;
                                                                }
                                                                Player player = playerTask.getResult();
                                                                if (player == null) {
                                                                    return;
                                                                }
                                                                String pgsId = player.getPlayerId();
                                                                if (pgsId.isEmpty()) {
                                                                    return;
                                                                }
                                                                try {
                                                                    _pgsId = pgsId;
                                                                    JSONObject personalInfo = new JSONObject();
                                                                    personalInfo.put("pgsId", pgsId);
                                                                    if (!serverCode.isEmpty()) {
                                                                        personalInfo.put("pgsToken", serverCode);
                                                                    }

                                                                    UnityMessage.send(
                                                                            "OnSyncPGSInfo", personalInfo.toString());
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            });
                                                });
                            });
                });
    }


    /**
     * Keeps the rule that a signed-out state never keeps a player id. A successful result sets
     * only the flag, and the id is filled in elsewhere.
     */
    private void applyAuthenticated(boolean authed) {
        _playGamesSignedIn = authed;
        if (!authed) {
            _pgsId = "";
        }
    }

    /**
     * Clients are fetched again on every call, so they always follow whichever activity is current
     * at that moment.
     */
    private GamesSignInClient signInClient() {
        return PlayGames.getGamesSignInClient(BaseActivity.current);
    }

    private PlayersClient playersClient() {
        return PlayGames.getPlayersClient(BaseActivity.current);
    }

    /**
     * True only for a completed Task whose result is non-null and authenticated. isSignInTaskOk
     * applies the same test to sign-in Tasks.
     */
    private boolean isAuthenticatedResult(
            Task<AuthenticationResult> task) {
        return task.isSuccessful()
                && task.getResult() != null
                && task.getResult().isAuthenticated();
    }

    private boolean isSignInTaskOk(Task<AuthenticationResult> task) {
        return task.isSuccessful()
                && task.getResult() != null
                && task.getResult().isAuthenticated();
    }

    /**
     * Asks for a one-time server auth code with only the OPEN_ID scope, using the server client id
     * given here. The returned Task is read by extractAuthCode.
     */
    private Task<AuthResponse> requestServerAuthCode(GamesSignInClient client) {
        return client.requestServerSideAccess(
                "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com",
                /* forceRefreshToken= */ true,
                Arrays.asList(AuthScope.OPEN_ID));
    }

    /**
     * Turns the auth code Task into a string. It returns the code only when the Task succeeded and
     * the code is non-empty, and returns "" otherwise. A failed Task is logged with its exception.
     */
    private String extractAuthCode(Task<AuthResponse> task) {
        String code = "";
        if (task.isSuccessful()) {
            AuthResponse response = task.getResult();
            if (response != null) {
                String serverAuthCode = response.getAuthCode();
                if (serverAuthCode != null && !serverAuthCode.isEmpty()) {
                    code = serverAuthCode;
                }
            }
        } else {
            if (task.getException() != null) {
                Log.e(TAG, "requestServerSideAccess failed", task.getException());
            }
        }
        return code;
    }

    /**
     * Runs onPlayerReady once a current player is available. If the user is already authenticated,
     * it loads the player and runs onPlayerReady. If not, it shows sign-in and then loads the
     * player. If the first check fails or returns no result, it gives up silently, and
     * onPlayerReady never runs when loading the player fails.
     */
    private void runAuthedPlayerOrSignIn(final Runnable onPlayerReady) {
        GamesSignInClient signInClient = signInClient();
        signInClient
                .isAuthenticated()
                .addOnCompleteListener(
                        task -> {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            AuthenticationResult result = task.getResult();
                            if (result == null) {
                                return;
                            }
                            if (result.isAuthenticated()) {
                                playersClient()
                                        .getCurrentPlayer()
                                        .addOnCompleteListener(
                                                playerTask -> {
                                                    if (playerTask.isSuccessful()) {
                                                        onPlayerReady.run();
                                                    }
                                                });
                            } else {
                                signInClient()
                                        .signIn()
                                        .addOnCompleteListener(
                                                signInTask -> {
                                                    if (!isSignInTaskOk(signInTask)) {
                                                        return;
                                                    }
                                                    playersClient()
                                                            .getCurrentPlayer()
                                                            .addOnCompleteListener(
                                                                    playerTask -> {
                                                                        if (playerTask.isSuccessful()) {
                                                                            onPlayerReady.run();
                                                                        }
                                                                    });
                                                });
                            }
                        });
    }


    /**
     * Builds the failure JSON by joining strings, with msg inserted as it is. For example, (-2,
     * "No Authorization") gives {"err":-2,"msg":"No Authorization"}.
     */
    private void sendSnsLoginFailed(int error, String msg) {
        UnityMessage.send("OnLoginPGSFailed", "{\"err\":" + error + ",\"msg\":\"" + msg + "\"}");
    }

}
