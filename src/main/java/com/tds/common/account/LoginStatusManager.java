/*
 * Broadcasts account events to listeners in one static list that only grows: each notify method
 * calls the matching callback on every listener, in the order added, on the caller's thread; a
 * listener added twice is called twice, and one that throws stops the rest from hearing that
 * event.
 */
package com.tds.common.account;

import com.tds.common.account.TdsAccount.AccountType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every added listener of login, logout, bind and unbind.
 */
public class LoginStatusManager {

    public interface LoginStatusListener {
        void onLogin(AccountUser user);

        void onLogout(AccountType type);

        void onBind(String platform, Map<String, Object> authData);

        void onUnbind(String platform);
    }

    /**
     * Copy-on-write, so each broadcast walks a snapshot and a listener added meanwhile first hears
     * the next event.
     */
    private static final List<LoginStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static void addLoginStatusListener(LoginStatusListener listener) {
        listeners.add(listener);
    }

    public static void notifyLoginSuccess(AccountType type, String objectId) {
        // This form passes no platform or auth data, so listeners see null for both.
        notifyLoginSuccess(new AccountUser(type, objectId, null));
    }

    public static void notifyLoginSuccess(AccountUser user) {
        for (LoginStatusListener listener : listeners) {
            listener.onLogin(user);
        }
    }

    public static void notifyLogout(AccountType type) {
        for (LoginStatusListener listener : listeners) {
            listener.onLogout(type);
        }
    }

    public static void notifyBindSuccess(String platform, Map<String, Object> authData) {
        for (LoginStatusListener listener : listeners) {
            listener.onBind(platform, authData);
        }
    }

    public static void notifyUnBindSuccess(String platform) {
        for (LoginStatusListener listener : listeners) {
            listener.onUnbind(platform);
        }
    }
}
