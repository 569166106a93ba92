/*
 * Checks TDSUser's TapTap, auth-data, anonymous and session-token logins, logout, auth-data
 * binding and toJSONInfo against the local LeanCloudServer under Robolectric. setUp resets the
 * shared support so each test starts logged out with an empty heard list, and comparing heard with
 * expected strings shows which account events fired and in what order. The shared callback stores
 * the user or the failure message in outcome, which tests read as soon as TapLoginHelper's
 * approve, cancel or fail returns, so they rely on the callback having run by then.
 */
package com.tapsdk.bootstrap.account;

import static com.tapsdk.bootstrap.account.LeanCloudTestSupport.authData;
import static com.tapsdk.bootstrap.account.LeanCloudTestSupport.heard;
import static com.tapsdk.bootstrap.account.LeanCloudTestSupport.logInNewUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * One slot written from inside the anonymous callback, holding a TDSUser after success or a
     * String message after failure; each new login overwrites it.
     */
    private final Object[] outcome = new Object[1];
    private final Callback<TDSUser> callback = new Callback<TDSUser>() {
        public void onSuccess(TDSUser user) {
            outcome[0] = user;
        }

        public void onFail(TapLoginFailError error) {
            outcome[0] = error.getMessage();
        }
    };

    @Before
    public void setUp() throws Exception {
        LeanCloudTestSupport.reset();
    }

    @Test
    public void tapTapLoginApprovedLogsInWithTokenAndProfile() {
        TDSUser.loginWithTapTap(null, callback);
        // The test instance's hash code makes this openid differ from those of other tests, so the
        // server, which keeps its users across tests, signs a new user up instead of finding an
        // old one.
        TapLoginHelper.approve(new Profile("open-" + hashCode(), "union-1", "Alice", "https://a/alice.png"));

        TDSUser user = (TDSUser) outcome[0];
        Map<String, Object> taptap = TDSUser.getAssociatedTapTapAuthData();
        assertEquals(user.getObjectId(), TDSUser.getCurrentUser().getObjectId());
        assertEquals("open-" + hashCode(), taptap.get("openid"));
        assertEquals("Alice", taptap.get("name"));
        assertEquals(36, ((String) taptap.get("access_token")).length());
        // The platform taptap here contrasts with the null platform that anonymous, session-token
        // and cached logins report below.
        assertEquals(Arrays.asList("login " + user.getObjectId() + " taptap"), heard);
    }

    @Test
    public void tapTapLoginCancelledFailedOrWithoutCallbackLogsNoOneIn() {
        TDSUser.loginWithTapTap(null, callback);
        TapLoginHelper.cancel();
        assertEquals("login is cancelled.", outcome[0]);

        TDSUser.loginWithTapTap(null, callback);
        TapLoginHelper.fail("network is down");
        assertEquals("network is down", outcome[0]);

        // With a null callback an approved login must make no user current and fire no event, so
        // nothing is logged in without a callback.
        TDSUser.loginWithTapTap(null, null);
        TapLoginHelper.approve(new Profile("open-x", "union-x", "X", "x"));
        assertNull(TDSUser.currentUser());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void authDataLoginFindsTheSameUserAgainWithBothOverloads() {
        Map<String, Object> authData = authData("uid");
        TDSUser first = TDSUser.loginWithAuthData(authData, "weixin").blockingFirst();
        // Both calls carry the same uid, which the server uses to find the user bound to weixin,
        // so the longer overload logs the first user in again rather than signing up another.
        TDSUser again = TDSUser.loginWithAuthData(authData, "weixin", "union-2", "wx-union", true).blockingFirst();

        assertEquals(first.getObjectId(), again.getObjectId());
        assertEquals(again.getObjectId(), TDSUser.getCurrentUser().getObjectId());
        // Two identical login events show that repeated logins of one user are each announced.
        assertEquals(Arrays.asList("login " + first.getObjectId() + " weixin", "login " + first.getObjectId() + " weixin"), heard);
    }

    @Test
    public void anonymousLoginGivesAnAnonymousTDSUser() {
        TDSUser user = TDSUser.logInAnonymously().blockingFirst();

        assertTrue(user.isAnonymous());
        assertNull(TDSUser.getAssociatedTapTapAuthData());
        assertEquals(Arrays.asList("login " + user.getObjectId() + " null"), heard);
    }

    @Test
    public void sessionTokenLoginRestoresItsUserAndRefusesEmptyOrUnknownTokens() {
        TDSUser user = logInNewUser();
        // Logging out and clearing heard leave only the restoring login's event to be checked.
        TDSUser.logOut();
        heard.clear();

        TDSUser restored = TDSUser.loginWithSessionToken(user.getSessionToken()).blockingFirst();
        assertEquals(user.getObjectId(), restored.getObjectId());
        assertEquals(user.getObjectId(), TDSUser.getCurrentUser().getObjectId());
        assertEquals(Arrays.asList("login " + user.getObjectId() + " null"), heard);
        // The taptap entry that logInNewUser bound reaches listeners in the login's auth data even
        // though this login used only a token.
        assertTrue(LeanCloudTestSupport.lastLogin.authData.containsKey("taptap"));
        assertEquals(user.getObjectId(), TDSUser.becomeWithSessionToken(user.getSessionToken()).getObjectId());

        // An empty token is refused with the parameter message, while an unknown one reaches the
        // server, whose users/me lookup finds nobody and answers USER_DOESNOT_EXIST.
        TDSUser.loginWithSessionToken("").test().assertErrorMessage("invalid params token : ");
        Throwable unknown = TDSUser.loginWithSessionToken("no-such-token").test().errors().get(0);
        assertEquals(LCException.USER_DOESNOT_EXIST, ((LCException) unknown).getCode());
    }

    @Test
    public void checkCacheUserAnnouncesOnlyACachedUser() {
        TDSUser.checkCacheUser();
        assertTrue(heard.isEmpty());

        TDSUser user = logInNewUser();
        heard.clear();
        TDSUser.checkCacheUser();
        assertEquals(Arrays.asList("login " + user.getObjectId() + " null"), heard);
        assertEquals(TDSUser.getAssociatedTapTapAuthData(), LeanCloudTestSupport.lastLogin.authData.get("taptap"));
    }

    @Test
    public void logOutLogsOutProviderAndUser() {
        TDSUser.loginWithTapTap(null, callback);
        TapLoginHelper.approve(new Profile("open-y", "union-y", "Y", "y"));
        heard.clear();

        TDSUser.logOut();
        assertNull(TapLoginHelper.getCurrentProfile());
        assertNull(TDSUser.getCurrentUser());
        assertEquals(Arrays.asList("logout"), heard);
    }

    @Test
    public void associateAndDissociateUpdateServerAndCachedUser() {
        TDSUser user = logInNewUser();
        heard.clear();

        user.associateWithAuthData(authData("uid"), "weibo").blockingFirst();
        user.associateWithAuthData(authData("openid"), "qq", "union-3", "qq-union", false).blockingFirst();
        assertTrue(TDSUser.getCurrentUser().getJSONObject("authData").containsKey("qq"));
        user.dissociateWithAuthData("weibo").blockingFirst();

        assertEquals("bind weibo", heard.get(0));
        assertTrue(heard.contains("bind qq"));
        assertEquals("unbind weibo", heard.get(heard.size() - 1));
        Set<String> platforms = new TreeSet<>(Arrays.asList("qq", "taptap"));
        // After binding weibo and qq and then dropping weibo, the cached user and a fresh read
        // from the server must both hold exactly qq plus the taptap entry from logInNewUser.
        assertEquals(platforms, TDSUser.getCurrentUser().getJSONObject("authData").keySet());
        LCUser fromServer = TDSUser.becomeWithSessionTokenInBackground(user.getSessionToken()).blockingFirst();
        assertEquals(platforms, fromServer.getJSONObject("authData").keySet());
    }

    @Test
    public void toJSONInfoSummarizesTheUser() throws Exception {
        TDSUser.loginWithTapTap(null, callback);
        TapLoginHelper.approve(new Profile("open-z", "union-z", "Zoe", "https://a/zoe.png"));
        TDSUser user = TDSUser.getCurrentUser();

        JSONObject info = new JSONObject(user.toJSONInfo());
        assertEquals(user.getObjectId(), info.getString("uuid"));
        assertEquals(user.getUsername(), info.getString("userName"));
        assertEquals(user.getSessionToken(), info.getString("sessionToken"));
        assertTrue(info.getBoolean("isAuthenticated"));
        assertFalse(info.getBoolean("isAnonymous"));
        assertEquals(user.get("shortId"), info.getString("shortId"));
        assertEquals("Zoe", info.getString("nickName"));
        assertEquals("https://a/zoe.png", info.getString("avatar"));
        // serverData is itself a JSON string, so it is parsed again to reach the stored auth data.
        assertEquals("open-z", new JSONObject(info.getString("serverData")).getJSONObject("authData")
                .getJSONObject("taptap").getString("openid"));
    }
}
