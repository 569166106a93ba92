/*
 * Holds AccountType, whose one value TDS types the account events.
 */
package com.tds.common.account;

public class TdsAccount {
    public enum AccountType {
        TDS
    }
}
