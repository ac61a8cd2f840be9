// Stand-in for the host product's framework (operating system check): a plain working replacement, PostgreSQL only.
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

    public static boolean isWindows() {
        return getOSName().toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    public static String getOSName() {
        return System.getProperty("os.name", "");
    }
}
