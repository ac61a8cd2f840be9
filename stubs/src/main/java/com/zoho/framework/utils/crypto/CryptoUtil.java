// Stand-in for the host product's framework (crypto utilities): a plain working replacement, PostgreSQL only.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    public static String decrypt(String s) {
        return s;
    }
}
