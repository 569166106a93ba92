/*
 * Shared setup for the account tests: reset connects through LoginExample.connect and adds one
 * recording listener only on its first call, then on every call logs out and clears heard and
 * lastLogin. Clearing after the logout keeps reset's own logout event out of what tests see.
 */
package com.tapsdk.bootstrap.account;

import com.tapsdk.bootstrap.example.LoginExample;
import com.tds.common.account.AccountUser;
import com.tds.common.account.LoginStatusManager;
import com.tds.common.account.TdsAccount.AccountType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Joins TDSUser as the example does, once per run; each test starts logged out with nothing heard. */
final class LeanCloudTestSupport {
    /** What LoginStatusManager's listener heard: "login objectId platform", "logout", "bind p", "unbind p". */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    static volatile AccountUser lastLogin;
    /**
     * Read and set only inside synchronized reset; a second listener would record every event
     * twice.
     */
    private static boolean connected;

    static synchronized void reset() throws IOException {
        if (!connected) {
            LoginExample.connect();
            LoginStatusManager.addLoginStatusListener(new LoginStatusManager.LoginStatusListener() {
                public void onLogin(AccountUser user) {
                    lastLogin = user;
                    heard.add("login " + user.objectId + " " + user.platform);
                }

                public void onLogout(AccountType type) {
                    heard.add("logout");
                }

                public void onBind(String platform, Map<String, Object> authData) {
                    heard.add("bind " + platform);
                }

                public void onUnbind(String platform) {
                    heard.add("unbind " + platform);
                }
            });
            connected = true;
        }
        TDSUser.logOut();
        heard.clear();
        lastLogin = null;
    }

    static Map<String, Object> authData(String key) {
        Map<String, Object> authData = new HashMap<>();
        // Random values give each call a new account id, so the server signs up a new user rather
        // than finding an existing one.
        authData.put(key, UUID.randomUUID().toString());
        authData.put("access_token", UUID.randomUUID().toString());
        return authData;
    }

    static TDSUser logInNewUser() {
        // Blocks until the login completes; the new user becomes current.
        return TDSUser.loginWithAuthData(authData("openid"), "taptap").blockingFirst();
    }
}
