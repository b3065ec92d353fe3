/*
 * Wraps an Android SharedPreferences file so that every stored value is text encrypted by an
 * ISecureUtility, and keys are encrypted too only when encryptionEnabled is set. The typed put
 * methods turn Integer, Boolean and Long into strings and pass them through encryptKey and then
 * putEncrypted, which commits at once. The typed get methods transform the key the same way, check
 * that it is present, read the stored string, decrypt it and parse it. Decryption errors and
 * NullPointerExceptions are reported and rethrown, while any other failure is reported and the
 * default is returned. The decodeLiteral calls rebuild message strings from a byte table and
 * update the static cursorA and cursorB counters as they go.
 */
package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

/**
 * A stored entry is found again only if secureUtility.encrypt gives the same output for the same
 * key each time, because lookups compare transformed keys.
 */
public class SecuredPreferences implements ISharedPreferences {

    private final SharedPreferences sharedPrefs;
    private final ISecureUtility secureUtility;
    /**
     * Controls only how keys are transformed; values are encrypted whatever this flag says.
     */
    private final boolean encryptionEnabled;

    static {
        // Runs once, when the class loads; the Logger it builds is not kept.
        new Logger();
    }

    /**
     * Opens the named preferences file in MODE_PRIVATE. A null secureUtility or null name throws
     * SecurePreferencesException before any field is set.
     */
    public SecuredPreferences(Context context, String timeStampSharedPreferenceName, ISecureUtility secureUtility, boolean encryptionEnabled) {
        if (secureUtility == null || timeStampSharedPreferenceName == null) {
            byte length;
            // The byte assigned to length in the second argument is reused in the third, ORed with
            // 0x25.
            throw new SecurePreferencesException(decodeLiteral(371, length = (byte) obfuscatedBytes[13], (byte) (length | 0x25)));
        }
        this.sharedPrefs = context.getSharedPreferences(timeStampSharedPreferenceName, Context.MODE_PRIVATE);
        this.secureUtility = secureUtility;
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Takes an already opened SharedPreferences and does no null checks, so a null argument only
     * fails on first use.
     */
    public SecuredPreferences(SharedPreferences sharedPrefs, SecureUtility secureUtility, boolean encryptionEnabled) {
        this.sharedPrefs = sharedPrefs;
        this.secureUtility = secureUtility;
        this.encryptionEnabled = encryptionEnabled;
    }

    @Override
    public void putString(String keyValue, String value) throws NullPointerException{
        // The decoded string is unused; apart from building it, the call changes cursorB.
        decodeLiteral(334, (byte) obfuscatedBytes[4], (byte) obfuscatedBytes[399]);
        // A null value is rejected before the key is touched, so nothing is written.
        if (value == null) {
            throw new NullPointerException(decodeLiteral((short) -obfuscatedBytes[10], (byte) obfuscatedBytes[17], (byte) obfuscatedBytes[324]));
        }
        keyValue = encryptKey(keyValue);
        putEncrypted(keyValue, value);
    }

    @Override
    public void putInt(String keyValue, Integer value) throws NullPointerException{
        decodeLiteral(110, (byte) obfuscatedBytes[399], (byte) obfuscatedBytes[399]);
        if (value == null) {
            throw new NullPointerException(decodeLiteral((short) -obfuscatedBytes[10], (byte) obfuscatedBytes[17], (byte) obfuscatedBytes[324]));
        }
        keyValue = encryptKey(keyValue);
        // For example 42 is stored as the text "42" before encryption, which getInt parses back.
        String valueStr = String.valueOf(value);
        putEncrypted(keyValue, valueStr);
    }

    @Override
    public void putBoolean(String keyValue, Boolean value) throws NullPointerException{
        decodeLiteral(408, (byte) 24, (byte) obfuscatedBytes[399]);
        if (value == null) {
            throw new NullPointerException(decodeLiteral((short) -obfuscatedBytes[10], (byte) obfuscatedBytes[17], (byte) obfuscatedBytes[324]));
        }
        keyValue = encryptKey(keyValue);
        // Becomes "true" or "false", which Boolean.valueOf in getBoolean reads back.
        String valueStr = String.valueOf(value);
        putEncrypted(keyValue, valueStr);
    }

    @Override
    public void putLong(String keyValue, Long value) throws NullPointerException{
        decodeLiteral(270, (byte) -obfuscatedBytes[10], (byte) obfuscatedBytes[399]);
        if (value == null) {
            throw new NullPointerException(decodeLiteral((short) -obfuscatedBytes[10], (byte) obfuscatedBytes[17], (byte) obfuscatedBytes[324]));
        }
        keyValue = encryptKey(keyValue);
        String valueStr = String.valueOf(value);
        putEncrypted(keyValue, valueStr);
    }

    @Override
    public boolean containsKey(String keyValue) {
        // Uses the same key transform as the writes, so entries written with the other
        // encryptionEnabled setting are not found.
        keyValue = encryptKey(keyValue);
        return sharedPrefs.contains(keyValue);
    }

    @Override
    public void removeValue(String keyValue) {
        keyValue = encryptKey(keyValue);
        // commit writes synchronously; its boolean result is ignored.
        sharedPrefs.edit().remove(keyValue).commit();
    }

    @Override
    public String getString(String keyValue, String defaultValue) throws SecurePreferencesException{
        String encryptedValue;
        decodeLiteral(199, (byte) (maskSeed & 0x77), (byte) obfuscatedBytes[399]);
        // encryptKey runs twice, once for the check and once for the read, and both results must
        // match.
        if (sharedPrefs.contains(encryptKey(keyValue))) {
            // A value stored under this key that is not a String makes SharedPreferences throw
            // ClassCastException, which the Throwable clause turns into a default return.
            encryptedValue = sharedPrefs.getString(encryptKey(keyValue), defaultValue);
            try {
                String ret = secureUtility.decrypt(encryptedValue);
                return ret;
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(163, (byte) obfuscatedBytes[20], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(163, (byte) obfuscatedBytes[20], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(163, (byte) obfuscatedBytes[20], (byte) obfuscatedBytes[13]);
            }
        }
        return defaultValue;
    }

    @Override
    public Integer getInt(String keyValue, Integer defaultValue) throws SecurePreferencesException{
        String encryptedValue;
        decodeLiteral((short) (obfuscatedBytes[407] + 1), (byte) obfuscatedBytes[399], (byte) obfuscatedBytes[399]);
        if (sharedPrefs.contains(encryptKey(keyValue))) {
            // The fallback is String.valueOf(defaultValue), which is "null" when the default is
            // null.
            encryptedValue = sharedPrefs.getString(encryptKey(keyValue), String.valueOf(defaultValue));
            try {
                String deciphered = secureUtility.decrypt(encryptedValue);
                // Text that is not a decimal int, such as "abc" or "3000000000", throws
                // NumberFormatException, which ends in the default being returned.
                int ret = Integer.valueOf(deciphered);

                return ret;
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral((short) obfuscatedBytes[77], (byte) obfuscatedBytes[47], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral((short) obfuscatedBytes[77], (byte) obfuscatedBytes[47], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral((short) obfuscatedBytes[77], (byte) obfuscatedBytes[47], (byte) obfuscatedBytes[13]);
            }
        }
        return defaultValue;
    }

    @Override
    public Boolean getBoolean(String keyValue, Boolean defaultValue) throws SecurePreferencesException{
        String encryptedValue;
        decodeLiteral(236, (byte) (maskSeed & 0x78), (byte) obfuscatedBytes[399]);
        if (sharedPrefs.contains(encryptKey(keyValue))) {
            encryptedValue = sharedPrefs.getString(encryptKey(keyValue), String.valueOf(defaultValue));
            try {
                String deciphered = secureUtility.decrypt(encryptedValue);
                // Boolean.valueOf gives true only for "true" in any letter case; other text gives
                // false, not the default.
                boolean ret = Boolean.valueOf(deciphered);
                return ret;
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(137, (byte) obfuscatedBytes[55], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(137, (byte) obfuscatedBytes[55], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(137, (byte) obfuscatedBytes[55], (byte) obfuscatedBytes[13]);
            }
        }
        return defaultValue;
    }

    @Override
    public Long getLong(String keyValue, Long defaultValue) throws SecurePreferencesException{
        String encryptedValue;
        decodeLiteral(304, (byte) -obfuscatedBytes[10], (byte) obfuscatedBytes[399]);
        if (sharedPrefs.contains(encryptKey(keyValue))) {
            // Sets cursorA from cursorB; with cursorB at 1 this gives (1 + 65) % 128 = 66. The
            // result of the read does not depend on it.
            int step = cursorB + 65;
            cursorA = step % 128;
            encryptedValue = sharedPrefs.getString(encryptKey(keyValue), String.valueOf(defaultValue));
            try {
                String deciphered = secureUtility.decrypt(encryptedValue);
                // Out-of-range or non-numeric text throws NumberFormatException, so the default is
                // returned.
                long ret = Long.valueOf(deciphered);
                return ret;
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(358, (byte) obfuscatedBytes[459], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(358, (byte) obfuscatedBytes[459], (byte) obfuscatedBytes[13]);
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeLiteral(358, (byte) obfuscatedBytes[459], (byte) obfuscatedBytes[13]);
            }
        }
        return defaultValue;
    }

    @Override
    public void clear() {
        // Clears every entry in the file, including any not written by this class, so no key
        // transform is needed.
        short offset = (short) obfuscatedBytes[13];
        decodeLiteral(offset, (byte) (offset | 0x36), (byte) obfuscatedBytes[399]);
        sharedPrefs.edit().clear().commit();
    }

    /**
     * Returns the key unchanged when encryption is off. Otherwise it first sets cursorB to
     * (cursorA + 43) % 128, for example 43 when cursorA is 0.
     */
    private String encryptKey(String keyValue) {
        if (encryptionEnabled) {
            int step = cursorA + 43;
            cursorB = step % 128;
            return secureUtility.encrypt(keyValue);
        }
        return keyValue;
    }

    private void putEncrypted(String keyValue, String value) throws SecurePreferencesException{
        // The value is encrypted even when encryptionEnabled is false.
        String encryptedValue = secureUtility.encrypt(value);
        // commit blocks the calling thread until the write is done.
        sharedPrefs.edit().putString(keyValue, encryptedValue).commit();
    }

    // Rebuilds a string from the encoded byte table: each character is the previous one plus the table delta plus one.
    private static String decodeLiteral(int seedOne, byte seedTwo, byte seedThree){
        // The first byte is 103 - seedThree, the length is seedTwo + 14 and the table cursor
        // starts at 411 - seedOne. For example the call in putBoolean passes seedOne 408 and
        // seedTwo 24, giving a 38-byte result whose first delta is read at index 4.
        int value = 103 - seedThree;
        int length = seedTwo + 14;
        int offset = 411 - seedOne;
        // seedTwo must be at least -13: a length of 0 fails on the first store and a negative
        // length fails here.
        byte[] resultBytes = new byte[length];
        int count = 0;
        while (true) {
            offset++;
            // The cast keeps only the low 8 bits, so running sums wrap modulo 256.
            resultBytes[count] = (byte) value;
            count++;
            if (count == length) {
                // The hibyte constructor maps each byte to a char in the range 0 to 255, and
                // intern returns the pooled copy.
                return new String(resultBytes, 0).intern();
            }
            // offset is increased before it is read, so indices 412 - seedOne up to 410 - seedOne
            // + length must lie inside the table.
            value = value + obfuscatedBytes[offset] + 1;
            // Each loop pass also resets cursorB from cursorA.
            int step = cursorA + 105;
            cursorB = step % 128;
        }
    }

    /**
     * Signed deltas read by decodeLiteral; changing any entry changes every string whose range
     * covers it.
     */
    private static final byte[] obfuscatedBytes = {74, 100, -55, -11, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -51, 44, -1, -4, -8, -5, 12, -71, 0, -10, 12, -14, 74, -7, 19, -64, 30, 2, -69, 72, 4, -6, 10, -12, -9, 10, -4, 16, -22, -3, 14, -41, 34, -2, -8, -64, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -77, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -41, 34, -2, -8, -64, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -41, 34, -2, -8, -64, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -51, 44, -1, -4, -8, -5, 12, -71, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -34, 32, -3, -10, 4, -8, -64, 0, -10, 12, -14, 74, -7, 19, -64, -3, 14, -34, 32, -3, -10, 4, -8, -64, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, -3, 14, -51, 44, -1, -4, -8, -5, 12, -71, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -44, 36, 5, -77, 0, -10, 12, -14, 74, -7, 19, -64, -3, 14, -44, 36, 5, -77, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -44, 36, 5, -77, 0, -10, 12, -14, 74, -7, 19, -64, 29, 12, -1, 0, 4, -85, 82, -19, 20, -18, -70, 45, 38, -10, -1, -77, 53, 10, 10, 8, -17, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 52, 8, -8, -5, 16, -75, 0, -10, 12, -14, 81, -14, 7, 1, 6, -18, -70, 64, 10, -1, -77, 85, -22, 10, 8, -17, 13, -84, 69, 11, -4, -3, -78, 83, -13, -4, -70, 76, -30, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13};

    /**
     * Static, so shared by all instances; cursorA and cursorB are only written from each other,
     * and no method result depends on them.
     */
    private static int cursorB = 1;

    private static int cursorA = 0;

    /**
     * Masked in getString and getBoolean: 31 & 0x77 = 23 and 31 & 0x78 = 24, giving lengths of 37
     * and 38.
     */
    private static int maskSeed = 31;
}
