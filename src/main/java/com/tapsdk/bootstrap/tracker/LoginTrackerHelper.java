package com.tapsdk.bootstrap.tracker;

import cn.leancloud.LCLogger;
import cn.leancloud.utils.LogUtil;

/**
 * Logs each step of a TapTap authorization; there is no tracking client behind it.
 */
public class LoginTrackerHelper {
    private static final LCLogger logger = LogUtil.getLogger(LoginTrackerHelper.class);

    public static void authorizationStart() {
        logger.i("authorization start");
    }

    public static void authorizationSuccess() {
        logger.i("authorization success");
    }

    /**
     * reason is concatenated as given, so null is logged as "null". Failure is the only step
     * logged as a warning.
     */
    public static void authorizationFail(String reason) {
        logger.w("authorization fail: " + reason);
    }

    public static void authorizationCancel() {
        logger.i("authorization cancel");
    }
}
