/*
 * Reports a login's outcome: its result, or a TapLoginFailError on failure.
 */
package com.tapsdk.bootstrap;

import com.tapsdk.bootstrap.exceptions.TapLoginFailError;

public interface Callback<T> {
    void onSuccess(T result);

    void onFail(TapLoginFailError error);
}
