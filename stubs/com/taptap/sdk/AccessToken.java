/*
 * Stand-in for the TapTap login SDK's access token: each one is freshly random.
 */
package com.taptap.sdk;

import java.util.UUID;

public class AccessToken {
    public final String access_token = UUID.randomUUID().toString();
    public final String kid = UUID.randomUUID().toString();
    public final String mac_key = UUID.randomUUID().toString();
    public final String token_type = "mac";
    public final String mac_algorithm = "hmac-sha-1";
}
