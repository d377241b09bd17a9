/*
 * Checks the sign-in plugin, the share and SMS plugin and the review plugin through the started
 * activity. Sign-in goes through activity results: login starts an activity for result, the test
 * answers it with data from GoogleSignIn.signIn through the activity shadow, and the activity
 * hands the result to the plugin, which posts telsaro.social.onLogin with 0 for success or 1 for
 * failure. Each test begins signed out, but an account signed in through GoogleSignIn.signIn stays
 * cached, and refresh uses it for a silent sign-in. Review answers 'ok' only once a package named
 * com.android.vending is installed.
 */
package com.telsaro.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Tasks;
import com.telsaro.base.AppTestCase;
import com.telsaro.mergecraft.R;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SocialMessagesReviewTest extends AppTestCase {

    /**
     * The script that init and refresh post. It calls onInit only while the page's social object
     * is still initializing with the Android code.
     */
    private static final String ON_INIT = "if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {"
            + "    telsaro.social.onInit();}";

    private AndroidSocialPlugin social;

    @Before
    public void signedOut() {
        social = plugin(AndroidSocialPlugin.class);
        // Signing out first clears any account cached by an earlier test.
        social.signOut();
    }

    @Test
    public void loginResultThroughTheActivitySignsIn() throws Exception {
        social.init();
        assertEquals(ON_INIT, lastPosted());

        social.login();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // signIn builds the result intent for the started sign-in and also caches the account,
        // which the later tests rely on.
        Intent data = GoogleSignIn.signIn(started.intent, "player-1", "Player One");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);

        assertEquals("telsaro.social.onLogin(0)", lastPosted());
        assertTrue(social.isLoggedIn());
        assertEquals("player-1", social.getUserID());
        // The access token begins with the configured default_web_client_id string.
        assertTrue(social.getAccessToken().startsWith(activity.getString(R.string.default_web_client_id)));
        // aboutMe returns percent-encoded JSON, so it is decoded before parsing.
        JSONObject me = new JSONObject(URLDecoder.decode(social.aboutMe(), "UTF-8"));
        assertEquals("Player One", me.getString("name"));
        assertEquals("player-1", me.getString("id"));
    }

    @Test
    public void refreshWithACachedAccountSignsInSilently() {
        social.login();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The login result is never delivered here, yet the account is cached, so refresh can sign
        // in silently from it.
        GoogleSignIn.signIn(started.intent, "player-2", "Player Two");

        AndroidSocialPlugin fresh = plugin(AndroidSocialPlugin.class);
        fresh.refresh();
        // No idle() is needed: the silent sign-in has completed by the time refresh returns.
        assertEquals(ON_INIT, lastPosted());
        assertEquals("player-2", fresh.getUserID());
        assertTrue(fresh.isLoggedIn());
    }

    @Test
    public void cancelledOrFailedSilentSignInStillFinishesInit() {
        social.login();
        GoogleSignIn.signIn(shadowOf(activity).getNextStartedActivityForResult().intent, "player-3", "Player Three");

        // A cancelled silent sign-in and a failed one both still end with the init script, so the
        // page's init completes either way; idle() lets each answer run.
        GoogleSignIn.answerNextSilentSignIn(Tasks.forCanceled());
        social.refresh();
        idle();
        assertEquals(ON_INIT, lastPosted());

        GoogleSignIn.answerNextSilentSignIn(Tasks.forException(new IllegalStateException("service gone")));
        social.refresh();
        idle();
        assertEquals(ON_INIT, lastPosted());
    }

    @Test
    public void cancelledLoginReportsFailure() {
        social.login();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data intent reports code 1 and leaves the user signed out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("telsaro.social.onLogin(1)", lastPosted());
        assertFalse(social.isLoggedIn());
    }

    @Test
    public void shareResultPostsInviteFriendsAndSmsCarriesTheBody() throws Exception {
        MessagesPlugin messages = plugin(MessagesPlugin.class);
        // The JSON carries title, message and link, and the shared text joins them with newlines.
        messages.sendMessageAllVariants("{\"title\":\"Merge with me\",\"message\":\"Join my farm\",\"link\":\"https://example.org/join\"}");
        IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("Merge with me\nJoin my farm\nhttps://example.org/join", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        // A cancelled share still reports onInviteFriends(0).
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("telsaro.platform.onInviteFriends(0)", lastPosted());

        messages.sendSMS("Join my farm");
        // SMS goes out as a plain started activity, with the text in the sms_body extra.
        assertEquals("Join my farm", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void reviewIsOkWithThePlayStoreAndFailsWithout() {
        ReviewPlugin review = plugin(ReviewPlugin.class);
        review.requestReview();
        // With no package named com.android.vending installed, the request fails; installing a
        // PackageInfo with that name through the package manager shadow makes it answer 'ok'.
        assertEquals("telsaro.platform.onRequestReview('failure')", lastPosted());

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        review.requestReview();
        assertEquals("telsaro.platform.onRequestReview('ok')", lastPosted());
    }
}
