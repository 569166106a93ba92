package com.tds.common.account;

import com.tds.common.account.TdsAccount.AccountType;

import java.util.Map;

/**
 * A logged-in account as told to LoginStatusManager's listeners; platform is null for a plain
 * TDS login.
 */
public class AccountUser {
    public final AccountType type;
    public final String objectId;
    public final String platform;
    /**
     * The map is stored as given, not copied, so later changes by the caller show here.
     */
    public final Map<String, Object> authData;

    public AccountUser(AccountType type, String objectId, Map<String, Object> authData) {
        this(type, objectId, null, authData);
    }

    public AccountUser(AccountType type, String objectId, String platform, Map<String, Object> authData) {
        this.type = type;
        this.objectId = objectId;
        this.platform = platform;
        this.authData = authData;
    }
}
