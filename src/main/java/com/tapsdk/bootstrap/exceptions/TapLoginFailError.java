/*
 * Checked exception carrying only the message of a failed login.
 */
package com.tapsdk.bootstrap.exceptions;

public class TapLoginFailError extends Exception {
    public TapLoginFailError(String message) {
        super(message);
    }
}
