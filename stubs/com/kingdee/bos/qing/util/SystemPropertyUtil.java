// Stand-in for the host platform: settings read from the Java system properties.
package com.kingdee.bos.qing.util;

public class SystemPropertyUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
