/*
 * Forwards error messages to a LeanCloud LCLogger obtained for this class through LogUtil.
 */
package com.tapsdk.bootstrap.utils;

import cn.leancloud.LCLogger;
import cn.leancloud.utils.LogUtil;

public class BootstrapLogger {
    private static final LCLogger logger = LogUtil.getLogger(BootstrapLogger.class);

    public static void e(String message) {
        logger.e(message);
    }
}
