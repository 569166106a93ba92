/*
 * Stand-in for the TapTap login SDK, a sign-in service that is not rebuilt here. startTapLogin
 * opens a pending authorization; the person's answer comes from approve, cancel or fail, which
 * only a test or the example calls.
 */
package com.taptap.sdk;

import android.app.Activity;

public class TapLoginHelper {

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static TapLoginResultCallback callback;
    private static boolean pending;
    private static Profile profile;

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    /**
     * Activity and permissions are ignored in this stub, unlike TapTap's SDK, which opens its
     * authorization screen with them.
     */
    public static void startTapLogin(Activity activity, String... permissions) {
        pending = true;
    }

    public static Profile getCurrentProfile() {
        return profile;
    }

    public static void logout() {
        profile = null;
    }

    /** The person approves the pending authorization as this profile and gets a fresh token. */
    public static void approve(Profile approved) {
        if (answer()) {
            profile = approved;
            callback.onLoginSuccess(new AccessToken());
        }
    }

    public static void cancel() {
        if (answer()) {
            callback.onLoginCancel();
        }
    }

    public static void fail(String message) {
        if (answer()) {
            callback.onLoginError(new AccountGlobalError(message));
        }
    }

    /** An answer counts only for a pending authorization, and closes it. */
    private static boolean answer() {
        boolean wasPending = pending;
        pending = false;
        return wasPending && null != callback;
    }
}
