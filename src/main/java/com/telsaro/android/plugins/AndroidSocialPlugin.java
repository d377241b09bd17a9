/*
 * Bridges Google Sign-In to page scripts: methods marked JavascriptInterface let the page start
 * sign-in, refresh a silent sign-in, and read the user's id, ID token and profile. Results come
 * back asynchronously, either through Play services task listeners or through onActivityResult
 * forwarded by the activity. They are reported to the page by posting calls on the telsaro.social
 * object. Both paths funnel into handleGoogleSignInAccount, which sets the userID and accessToken
 * fields that isLoggedIn, getUserID and getAccessToken read.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {

	private static final String TAG = AndroidSocialPlugin.class.getSimpleName();

	/**
	 * Request code that ties the sign-in intent started in login to the result handled in
	 * onActivityResult.
	 */
	private static final int RC_SIGN_IN = 1001;

	private GoogleSignInClient client;
	private GoogleSignInOptions gso;
	/**
	 * Start as empty strings rather than null so the getters hand the page empty strings before
	 * any sign-in.
	 */
	private String userID = "";
	private String accessToken = "";

	public AndroidSocialPlugin(WebView webView, AndroidAppActivity androidAppActivity) {
		super(webView, androidAppActivity);

		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		// A value of -1 skips the token request; otherwise it is read as a string resource id.
		// Without requestIdToken the account has no ID token, accessToken ends up null and
		// isLoggedIn stays false.
		if (androidAppActivity.getAppConfig().getAuthWebClientId() != -1) {
			builder = builder.requestIdToken(androidAppActivity.getString(androidAppActivity.getAppConfig().getAuthWebClientId()));
		}
		this.gso = builder.build();
		this.client = GoogleSignIn.getClient(androidAppActivity, gso);
	}

	@JavascriptInterface
	public void refresh() {
		final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		// With no cached account there is nothing to refresh, so the page's pending social init is
		// released at once.
		if (account == null) {
			Log.d(TAG, "refresh - not logged in");
			// The guard calls onInit only while the page is still initialising this social
			// provider.
			postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
					"    telsaro.social.onInit();" +
					"}");
			return;
		}

		final OnCompleteListener<GoogleSignInAccount> completeListener = new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				try {
					// Throws ApiException when the task failed, so handleGoogleSignInAccount only
					// runs on success.
					GoogleSignInAccount result = task.getResult(ApiException.class);
					Log.d(TAG, "refresh.onComplete - idToken present - " + (result.getIdToken() != null));
					handleGoogleSignInAccount(result);
				} catch (ApiException e) {
					Log.e(TAG, "refresh.onComplete - failed code=" + e.getStatusCode(), e);
				} catch (RuntimeException e) {
					// A cancelled task, or one failed with another exception, throws unchecked here.
					Log.e(TAG, "refresh.onComplete - failed", e);
				}
				postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
						"    telsaro.social.onInit();" +
						"}");
			}
		};

		final OnCanceledListener canceledListener = new OnCanceledListener() {
			@Override
			public void onCanceled() {
				Log.d(TAG, "refresh.onCanceled");
				postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
						"    telsaro.social.onInit();" +
						"}");
			}
		};

		final OnFailureListener failureListener = new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "refresh.onFailure", e);
				if (e instanceof ApiException) {
					ApiException apiException = (ApiException) e;
					int statusCode = apiException.getStatusCode();
					// These codes mean the cached account can no longer be used silently, so it is
					// signed out before the fields are cleared.
					if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == CommonStatusCodes.INVALID_ACCOUNT) {
						signOut();
					}
				}
				userID = "";
				accessToken = "";
				postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
						"    telsaro.social.onInit();" +
						"}");
			}
		};

		Task<GoogleSignInAccount> task = client.silentSignIn();
		// silentSignIn can return an already finished task; its result is handled right away on
		// this thread instead of through listeners.
		if (task.isSuccessful()) {
			completeListener.onComplete(task);
		} else {
			// Binding the complete listener to the activity removes it when the activity stops.
			task.addOnCompleteListener(activity, completeListener)
					.addOnCanceledListener(canceledListener)
					.addOnFailureListener(failureListener);
		}
	}

	@JavascriptInterface
	public void init() {
		refresh();
	}

	/**
	 * Only logs the outcome; it does not clear userID or accessToken, which refresh's failure path
	 * does separately.
	 */
	public void signOut() {
		Log.d(TAG, "signOut start");
		Task<Void> task = client.signOut();
		if (task.isSuccessful()) {
			Log.d(TAG, "signOut sync successful");
		} else {
			task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					Log.d(TAG, "signOut onComplete successful");
				}
			}).addOnCanceledListener(new OnCanceledListener() {
				@Override
				public void onCanceled() {
					Log.d(TAG, "signOut onCanceled");
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.e(TAG, "signOut onFailure", e);
				}
			});
		}
	}

	@JavascriptInterface
	public boolean isLoggedIn() {
		// Both must be non-empty: an account id of "123" with a null token, as when no ID token
		// was requested, gives false.
		boolean isLoggedIn = !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
		Log.d(TAG, "isLoggedIn - " + isLoggedIn);
		return isLoggedIn;
	}

	@JavascriptInterface
	public String getAccessToken() {
		Log.d(TAG, "getAccessToken");
		return accessToken;
	}

	@JavascriptInterface
	public String getUserID() {
		Log.d(TAG, "getUserID - " + userID);
		return userID;
	}

	@JavascriptInterface
	public void login() {
		Log.d(TAG, "login");

		Intent signInIntent = client.getSignInIntent();
		// The result returns through the activity's onActivityResult, which the activity forwards
		// to onActivityResult here.
		activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@JavascriptInterface
	public String aboutMe() throws JSONException {

		// With no signed-in account the page gets an encoded empty object.
		JSONObject json = new JSONObject();

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		if (account != null) {

			if (account.getId() != null) {
				json.put("id", account.getId());
			}

			if (account.getDisplayName() != null) {
				// The display name fills both first_name and name; the nested picture.data.url
				// shape is built only when a photo exists.
				json.put("first_name", account.getDisplayName());
				json.put("name", account.getDisplayName());
			}

			if (account.getPhotoUrl() != null) {
				JSONObject picture = new JSONObject();
				json.put("picture", picture);
				JSONObject data = new JSONObject();
				picture.put("data", data);
				data.put("url", encode(account.getPhotoUrl().toString()));
			}

		}

		String result = json.toString();
		Log.d(TAG, "aboutMe - " + result);
		// The photo URL is passed through encode on its own and then again as part of the whole
		// string.
		return encode(result);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode - " + requestCode + " resultCode - " + resultCode);
		// Other request codes belong to other plugins and are ignored.
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Log.d(TAG, "login.handleSignInResult idToken present - " + (account.getIdToken() != null));
			handleGoogleSignInAccount(account);

			// A successful sign-in still reports 1 when the account lacks an id or ID token.
			if (isLoggedIn()) {
				postJavascript("telsaro.social.onLogin(0)");
			} else {
				postJavascript("telsaro.social.onLogin(1)");
			}
		} catch (ApiException e) {
			Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
			postJavascript("telsaro.social.onLogin(1)");
		}
	}

	private void handleGoogleSignInAccount(GoogleSignInAccount account) {
		// Reset first so a null account leaves the user signed out rather than keeping the
		// previous values.
		userID = "";
		accessToken = "";
		if (account != null) {
			userID = account.getId();
			accessToken = account.getIdToken();
		}
	}
}
