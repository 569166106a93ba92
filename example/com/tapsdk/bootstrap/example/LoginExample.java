/*
 * Runs one TapTap login end to end against an in-process LeanCloudServer. connect starts that
 * server, gives the SDK a new, empty temporary directory for every cache path and initializes
 * LeanCloud with the server's URL, so it has to run before any TDSUser call. main then adds a
 * listener that prints account events and starts a TapTap login whose callback prints the user's
 * JSON summary or the failure message. It then approves that login with a Profile built from its
 * four arguments, logs out and stops the server.
 */
package com.tapsdk.bootstrap.example;

import cn.leancloud.cache.InMemorySetting;
import cn.leancloud.core.AppConfiguration;
import cn.leancloud.core.LeanCloud;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.tapsdk.bootstrap.stubs.LeanCloudServer;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.account.AccountUser;
import com.tds.common.account.LoginStatusManager;
import com.tds.common.account.TdsAccount.AccountType;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * The app's part: a TapTap login against the LeanCloud stand-in, approved as the profile given by
 * the arguments (openid unionid name avatar), then a logout.
 */
public class LoginExample {
    /** Starts the LeanCloud stand-in and points the SDK at it, with the SDK's cache in a new temp folder. */
    public static LeanCloudServer connect() throws IOException {
        LeanCloudServer server = new LeanCloudServer();
        String cache = Files.createTempDirectory("leancloud-cache").toString();
        AppConfiguration.configCacheSettings(cache, cache, cache, cache, cache, cache, new InMemorySetting());
        // url reads the port the OS chose when the server bound port 0, so the server must exist
        // before this call.
        LeanCloud.initialize("LoginExampleAppId", "LoginExampleAppKey", server.url());
        return server;
    }

    public static void main(String[] args) throws Exception {
        LeanCloudServer server = connect();
        LoginStatusManager.addLoginStatusListener(new LoginStatusManager.LoginStatusListener() {
            public void onLogin(AccountUser user) {
                System.out.println("login: " + user.objectId + " via " + user.platform);
            }

            public void onLogout(AccountType type) {
                System.out.println("logout: " + type);
            }

            public void onBind(String platform, Map<String, Object> authData) {
                System.out.println("bind: " + platform);
            }

            public void onUnbind(String platform) {
                System.out.println("unbind: " + platform);
            }
        });
        TDSUser.loginWithTapTap(null, new Callback<TDSUser>() {
            public void onSuccess(TDSUser user) {
                System.out.println(user.toJSONInfo());
            }

            public void onFail(TapLoginFailError error) {
                System.out.println("login failed: " + error.getMessage());
            }
        });
        // Fewer than four arguments throw ArrayIndexOutOfBoundsException here, after the login has
        // started but before anything is approved.
        TapLoginHelper.approve(new Profile(args[0], args[1], args[2], args[3]));
        TDSUser.logOut();
        server.stop();
    }
}
