/*
 * Holds small string helpers used across the SDK: a null-or-empty test, first-letter
 * capitalization, an MD5 hex digest, and a date stamp and epoch value that FileUtils combines into
 * log file names.
 */
package com.greedygame.android.utilities;

import com.greedygame.android.logger.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for functions based on strings.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String string) {
        return (string==null || string.isEmpty());
    }

    public static synchronized String capitalize(String name) {
        if (StringUtils.isNullOrEmpty(name)) {
            return "";
        }
        // Only the first character changes, so "abc" becomes "Abc" and "aBC" becomes "ABC".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static String getMd5Hash(String hash) {

        String md5 = null;

        if (hash == null) {
            Logger.getLogger().e("[14.4.0] Cannot convert null input to MD5");
            return md5;
        }

        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger().e("[14.4.1] MD5 algo not found", e);
            return md5;
        }

        // getBytes uses the platform default charset, so the hash of non-ASCII input depends on
        // that charset.
        byte[] messageDigest = m.digest(hash.getBytes());
        // Signum 1 makes the 16-byte digest read as positive, but toString(16) drops leading
        // zeros. A digest starting with byte 0x0a yields 31 hex chars, and the loop below pads it
        // back to 32.
        md5 = new BigInteger(1, messageDigest).toString(16);

        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;
    }

    public static String getSimpleDate(){
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. It
        // uses the default time zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date());
    }

    public static String getEpoch(){//in milliseconds
        return System.currentTimeMillis()+"";
    }

}
