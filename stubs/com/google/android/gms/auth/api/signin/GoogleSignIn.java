// Stand-in for Google Sign-In (a sign-in service, not rebuilt): signed out unless a test's own call signs in;
// it hands back real gms Tasks.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_ID_TOKEN = "idToken";

    static GoogleSignInAccount lastSignedInAccount;
    static Task<GoogleSignInAccount> nextSilentSignIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /** The account the sign-in screen answered with; a result with none was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * Test hook: the user picks this account on the screen that the sign-in intent opened. The account is
     * cached, and the returned intent is the screen's result data.
     */
    public static Intent signIn(Intent signInIntent, String id, String displayName) {
        lastSignedInAccount = account(id, displayName, signInIntent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_ID_TOKEN, lastSignedInAccount.getIdToken());
    }

    /** Test hook: the next silent sign-in answers with this task, as when the service cancels or fails it. */
    public static void answerNextSilentSignIn(Task<GoogleSignInAccount> task) {
        nextSilentSignIn = task;
    }

    /** An account with an ID token for the web client when one is asked for. */
    static GoogleSignInAccount account(String id, String displayName, String serverClientId) {
        String idToken = serverClientId == null ? null : serverClientId + ":" + id + ":" + System.currentTimeMillis();
        return new GoogleSignInAccount(id, displayName, idToken);
    }
}
