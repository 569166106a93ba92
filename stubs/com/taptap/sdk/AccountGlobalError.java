/*
 * Stand-in for the TapTap login SDK's login error: a failure with its message.
 */
package com.taptap.sdk;

public class AccountGlobalError extends Exception {
    public AccountGlobalError(String message) {
        super(message);
    }
}
