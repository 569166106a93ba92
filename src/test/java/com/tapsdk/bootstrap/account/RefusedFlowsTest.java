/*
 * Checks that each listed password, phone, email, SMS and sign-up flow of TDSUser is refused:
 * every Observable must end in an error whose message is exactly the NOT_SUPPORTED text, and the
 * blocking signUp must throw UnsupportedOperationException with that same message.
 */
package com.tapsdk.bootstrap.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.reactivex.Observable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefusedFlowsTest {
    private static final String NOT_SUPPORTED = "request is not supported.";
    /**
     * Any plausible number serves, since only the refusal message is checked.
     */
    private static final String PHONE = "+8613800000000";

    @Test
    public void passwordPhoneEmailSmsAndSignUpFlowsAreRefused() {
        TDSUser user = new TDSUser();
        // Arrays.asList evaluates every call before the loop starts, so building a flow must not
        // throw; the refusal has to arrive as the Observable's error.
        for (Observable<?> flow : Arrays.<Observable<?>>asList(
                TDSUser.logIn("name", "secret", TDSUser.class),
                TDSUser.loginByMobilePhoneNumber(PHONE, "secret", TDSUser.class),
                TDSUser.loginByMobilePhoneNumber(PHONE, "secret"),
                TDSUser.loginByEmail("a@b.c", "secret"),
                TDSUser.loginBySMSCode(PHONE, "123456"),
                TDSUser.loginBySMSCode(PHONE, "123456", TDSUser.class),
                TDSUser.requestLoginSmsCodeInBackground(PHONE),
                TDSUser.requestLoginSmsCodeInBackground(PHONE, "token"),
                TDSUser.signUpOrLoginByMobilePhoneInBackground(PHONE, "123456", TDSUser.class),
                TDSUser.requestPasswordResetBySmsCodeInBackground(PHONE),
                TDSUser.requestPasswordResetBySmsCodeInBackground(PHONE, "token"),
                TDSUser.requestMobilePhoneVerifyInBackground(PHONE),
                TDSUser.requestMobilePhoneVerifyInBackground(PHONE, "token"),
                TDSUser.verifyMobilePhoneInBackground("123456"),
                TDSUser.requestSMSCodeForUpdatingPhoneNumberInBackground(PHONE, null),
                TDSUser.requestSMSCodeForUpdatingPhoneNumberInBackground(user, PHONE, null),
                TDSUser.verifySMSCodeForUpdatingPhoneNumberInBackground(PHONE, "123456"),
                TDSUser.verifySMSCodeForUpdatingPhoneNumberInBackground(user, PHONE, "123456"),
                user.signUpInBackground())) {
            // test() subscribes, and assertErrorMessage fails if the flow ends without an error or
            // errs with a different message.
            flow.test().assertErrorMessage(NOT_SUPPORTED);
        }
        // signUp is the blocking form, so its refusal is a thrown exception instead of an error
        // signal.
        assertEquals(NOT_SUPPORTED, assertThrows(UnsupportedOperationException.class, user::signUp).getMessage());
    }
}
