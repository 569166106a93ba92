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

    @Test
    public void passwordPhoneEmailSmsAndSignUpFlowsAreRefused() {
        TDSUser user = new TDSUser();
        for (Observable<?> flow : Arrays.<Observable<?>>asList(
                TDSUser.logIn("name", "secret", TDSUser.class),
                TDSUser.loginByMobilePhoneNumber("+8613800000000", "secret", TDSUser.class),
                TDSUser.loginByMobilePhoneNumber("+8613800000000", "secret"),
                TDSUser.loginByEmail("a@b.c", "secret"),
                TDSUser.loginBySMSCode("+8613800000000", "123456"),
                TDSUser.loginBySMSCode("+8613800000000", "123456", TDSUser.class),
                TDSUser.requestLoginSmsCodeInBackground("+8613800000000"),
                TDSUser.requestLoginSmsCodeInBackground("+8613800000000", "token"),
                TDSUser.signUpOrLoginByMobilePhoneInBackground("+8613800000000", "123456", TDSUser.class),
                TDSUser.requestPasswordResetBySmsCodeInBackground("+8613800000000"),
                TDSUser.requestPasswordResetBySmsCodeInBackground("+8613800000000", "token"),
                TDSUser.requestMobilePhoneVerifyInBackground("+8613800000000"),
                TDSUser.requestMobilePhoneVerifyInBackground("+8613800000000", "token"),
                TDSUser.verifyMobilePhoneInBackground("123456"),
                TDSUser.requestSMSCodeForUpdatingPhoneNumberInBackground("+8613800000000", null),
                TDSUser.requestSMSCodeForUpdatingPhoneNumberInBackground(user, "+8613800000000", null),
                TDSUser.verifySMSCodeForUpdatingPhoneNumberInBackground("+8613800000000", "123456"),
                TDSUser.verifySMSCodeForUpdatingPhoneNumberInBackground(user, "+8613800000000", "123456"),
                user.signUpInBackground())) {
            flow.test().assertErrorMessage(NOT_SUPPORTED);
        }
        assertEquals(NOT_SUPPORTED, assertThrows(UnsupportedOperationException.class, user::signUp).getMessage());
    }
}
