/*
 * Routes log calls to methods found by reflection on a class that is named at run time. Each call
 * is filtered by a shared static severity level, and its text is prefixed with the thread name and
 * a caller class taken from the stack. Every string constant is rebuilt on demand by decodeString
 * from the delta table stringTable, including the class and method names, the format patterns and
 * the piece placed between prefix and message. Level, global tag and the two reflected methods are
 * static and shared by all instances; only tag belongs to one instance. error() and user() are the
 * only methods that pass text on, by invoking a reflected method.
 */
package com.selnofen.core.log;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger {

    /**
     * Severities rise from 2 to 7, and a call is dropped when the shared level is above its own
     * constant; with level 4, v and d return early while i, w, e and the assert-level methods go
     * on.
     */
    public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    public static final int ASSERT = 7;

    /**
     * Signed deltas read by decodeString; single entries are also passed directly as lengths,
     * starts and offsets, so editing one entry can change several strings.
     */
    private static final byte[] stringTable = {26, -117, -42, 39, 78, -57, -21, 78, 35, -8, 0, -2, 13, 51, -21, 2, 11, 4, -11, 6, -1, -78, 73,
            5, -78, 44, 35, -8, 0, -2, 13, 44, 3, -13, -69, 53, 31, -11, 3, 7, 35, -8, 0, -2, 13, -68, 57, -2, 15,
            -49, 30, 11, 0, -3, 5, -7, -36, 41, -11, 18, 0, -75, 1, -9, 13, -13, 71, 8, 5, -84, 83, -11, 7, 3, 2,
            -84, 83, 1, -19, 2, 8, 9, -2, -17, 2, 2, 13, -10, 14, -3, -6, -5, -54, 71, -1, -11, 3, 78, -57, 27, 25,
            -3, 3, 1, 8, -9, -43, 41, -11, 18, 0, 30, 13, 0, 1, 5, -84, 76, 3, -14, 3, -68, 44, 35, -8, 12, -83, 26,
            30, 35, -8, 13, -13};

    /**
     * Only read, shifted or added to, as an argument to decodeString.
     */
    private static int offset = 90;

    /**
     * Built during static initialisation, which needs stringTable declared above it; read earlier,
     * the array would still be null and class loading would fail.
     */
    private static String globalTag = decodeString(stringTable[81], stringTable[8], 102);

    /**
     * Shared by every instance; setLevel keeps it within VERBOSE..ASSERT.
     */
    private static int level = 2;

    private static boolean enabled = true;

    private static Method wtfMethod;

    private static Method userMethod;

    /**
     * Null makes getTag fall back to globalTag, so a later setGlobalDefaultTag also reaches
     * loggers created without a tag.
     */
    private String tag = null;

    // Looks up by name the two logging methods used by error() and user().
    static {
        try {
            // The class name is two decoded pieces joined; if Class.forName throws, both Method
            // fields stay null.
            String loggerClassString = decodeString(stringTable[16], (short) 65, 47) + decodeString(stringTable[32], stringTable[88], (short) stringTable[23]);

            Method[] methods = Class.forName(loggerClassString).getMethods();

            for (int i = 0; i < methods.length; i++) {

                Method method = methods[i];

                // When several public methods share a name, the last one in getMethods order is
                // kept, and the API does not fix that order.
                if (decodeString(stringTable[10], (byte) -stringTable[34], (short) stringTable[15]).equals(method.getName())) {
                    wtfMethod = method;
                } else if (decodeString(stringTable[10], stringTable[22], (short) stringTable[15]).equals(method.getName())) {
                    userMethod = method;
                }
            }
        } catch (Throwable e) {
            // Failures are handed on rather than rethrown, so the class still loads; error() and
            // user() then fail inside their own try blocks.
            CaughtExceptionManager.handleException(e);
            decodeString(stringTable[23], stringTable[25], (short) (stringTable[25] | 0x51));
            decodeString(-stringTable[83], stringTable[8], (short) (offset >>> 2));
            e.getMessage();
        }
    }

    public Logger() {

    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void setGlobalDefaultTag(String tag) {
        globalTag = tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    private String getTag() {
        return tag == null ? globalTag : tag;
    }

    public static void setLevel(int newLevel) {
        // Out-of-range values are ignored, so setLevel(8) leaves level unchanged.
        if (newLevel < VERBOSE || newLevel > ASSERT) {
            return;
        }
        level = newLevel;
    }

    @Override
    public int currentLevel() {
        return level;
    }

    @Override
    public void v(String value, String... parameters) {
        if (enabled) {
            if (level > VERBOSE) {
                return;
            }

            // Only the prefix and separator are built; nothing is written out.
            buildLogPrefix();
            decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);
        }
    }

    @Override
    public void d(String value, String... parameters) {
        if (enabled) {
            if (level > DEBUG) {
                return;
            }

            buildLogPrefix();
            decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);
        }
    }

    @Override
    public void i(String value, String... parameters) {
        if (enabled) {
            if (level > INFO) {
                return;
            }

            buildLogPrefix();
            decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);
        }

    }

    @Override
    public void w(String value, String... parameters) {
        if (!enabled) {
            return;
        }

        if (level > WARN) {
            return;
        }

        buildLogPrefix();
        decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);

    }

    @Override
    public void e(String value, String... parameters) {
        if (!enabled) {
            return;
        }

        if (level > ERROR) {
            return;
        }

        buildLogPrefix();
        decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);

    }

    @Override
    public void e(Throwable e, String value, String... parameters) {
        if (!enabled) {
            return;
        }

        if (level > ERROR) {
            return;
        }

        buildLogPrefix();
        decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);

    }

    @Override
    public void s(String value, String... parameters) {
        if (enabled) {

            // Since level never exceeds ASSERT, this check never returns early; only enabled gates
            // s, x, error and user.
            if (level > ASSERT) {
                return;
            }

            buildLogPrefix();
            decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);
        }
    }

    @Override
    public void x(String value, String... parameters) {
        if (enabled) {
            if (level > ASSERT) {
                return;
            }

            buildLogPrefix();
            decodeString(stringTable[15], stringTable[10], (short) stringTable[15]);
        }
    }

    @Override
    public void error(String message, String... args) {
        if (!enabled) {
            return;
        }

        if (level > ASSERT) {
            return;
        }

        // Formatting happens before the try, so a malformed pattern or mismatched args throws to
        // the caller.
        String fatalString = buildLogPrefix()
                + decodeString(stringTable[15], stringTable[10], (short) stringTable[15])
                + String.format(Locale.US, message, args);

        try {

            // Called as a static method with three arguments: tag, text and null. A null wtfMethod
            // raises a NullPointerException that the catch hands to CaughtExceptionManager.
            wtfMethod.invoke(null, getTag(), fatalString, null);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }
    }

    @Override
    public void user(String message, String... args) {
        if (!enabled) {
            return;
        }

        if (level > ASSERT) {
            return;
        }

        String fatalString = buildLogPrefix()
                + decodeString(stringTable[15], stringTable[10], (short) stringTable[15])
                + String.format(Locale.US, message, args);

        try {

            // Same call shape as error(), using the method found under the other name.
            userMethod.invoke(null, getTag(), fatalString, null);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }
    }

    @Override
    public String getLogLine() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Depth 4 counts from the getStackTrace frame itself, so it picks a frame above this
            // method's caller; a shorter stack throws ArrayIndexOutOfBoundsException, caught
            // below.
            StackTraceElement element = elements[4];
            String fileName = element.getFileName();
            int line = element.getLineNumber();

            // The file name and line number sit between three table strings; a null file name is
            // concatenated as "null".
            return decodeString(stringTable[10], stringTable[67], (short) stringTable[15]) + fileName +
                    decodeString(stringTable[10], stringTable[0], (short) stringTable[10]) + line +
                    decodeString(stringTable[10], stringTable[81], (short) stringTable[15]);
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }

        // Reached only when reading the stack threw.
        return "";
    }

    private static String buildLogPrefix() {
        String threadName = Thread.currentThread().getName();

        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            // Frame 4 lies a fixed depth above the public logging method that called this, so
            // fewer frames leave no caller class to report.
            if (elements.length >= 5) {
                String className = elements[4].getClassName();
                // This pattern takes two arguments, thread name then class name.
                return String.format(Locale.ENGLISH, decodeString(stringTable[17], stringTable[23], 129), threadName, className);
            }

            // Stack too shallow to name the caller: report it and use the thread name alone.
            String message = Utility.getCurrentStacktrace(Thread.currentThread());
            CaughtExceptionManager.handleException(new Exception(message));
            decodeString(46, stringTable[25], (short) (offset + 3));
            return String.format(Locale.ENGLISH, decodeString(stringTable[88], stringTable[23], -stringTable[56]), threadName);
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            decodeString(stringTable[59], (short) 37, 120);
        }

        // Same one-argument pattern as the shallow-stack path, used when reading the stack threw.
        return String.format(Locale.ENGLISH, decodeString(stringTable[88], stringTable[23], -stringTable[56]), threadName);
    }

    // Builds a string from the table: the first character is start + 32, each following
    // one is the previous character plus the next table entry.
    private static String decodeString(int lastIndex, short start, int tableOffset) {

        // Worked case: start 10 gives a first character code of 42, and each later character adds
        // one table delta.
        int value = start + 32;
        // lastIndex + 1 characters are produced, so lastIndex is the last index, not a length.
        byte[] bytes = new byte[lastIndex + 1];

        // t is incremented before use, so the first delta comes from stringTable[133 -
        // tableOffset]; with tableOffset 47, lastIndex deltas are read from index 86 onward and
        // must stay inside the table.
        for (int b = 0, t = 132 - tableOffset; ; b++) {
            bytes[b] = (byte) value;

            t++;

            if (b == lastIndex) {
                break;
            }

            // value keeps growing as an int; the byte cast above stores only its low 8 bits.
            value += stringTable[t];
        }

        // With hibyte 0, this constructor maps each byte to a char in 0..255; intern returns one
        // shared instance per distinct text.
        return new String(bytes, 0).intern();
    }
}
