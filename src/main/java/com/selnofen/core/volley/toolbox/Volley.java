/*
 * Builds and starts a request queue backed by a disk cache under the context's cache directory and
 * a network layer over the given or a default HTTP stack. The strings it needs, such as the cache
 * folder name, a default user agent, and the class, method and field names used for reflection,
 * come from decodeString, which derives each character from the shared byte table. The user agent
 * is then rebuilt from reflective calls on the context and their results. Every failure, checked
 * or not, is rethrown unchanged through rethrowUnchecked.
 */
package com.selnofen.core.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.selnofen.core.volley.RequestQueue;

import java.io.File;

public class Volley {

    private static int rotationBase = 0;

    private static int rotationIndex = 1;

    private static final byte[] encodedBytes = {61, -79, -122, 124, -17, 6, -18, -1, 2, 1, 50, -57, -16, -3, -10, 11, -13, -10, 66, -25, -48, -3, -10, 11, -23, 0, 3, -1, -4, 3, -24, 70, -5, -17, 6, -18, -1, 2, 1, 50, -57, -16, -3, -10, 11, -13, -10, 66, -70, -1, 59, -38, -21, -6, -12, 6, -10, -2, 20, -24, -17, 9, -10, -2, -17, 3, -1, -4, 3, -24, -17, 6, -18, -1, 2, 1, 50, -57, -16, -3, -10, 11, -13, -10, 66, -70, -1, 59, -38, -21, -6, -12, 6, -10, -2, 24, -41, 4, -13, -2, -19, 32, -21, -6, -12, 6, -10, -2, 24, -41, 4, -13, 13, -17, -5, 6, -10, -3, 39, -48, 7, -5, -2, -19, 32, -21, -6, -12, 6, -10, -2, 20, -24, -17, 9, -10, -2, -17, -2, -19, 32, -21, -6, -12, 6, -10, -2, 19, -23, -16, 4};

    private static int keyIndex = 190;

    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        try {
            // The folder name is decoded from fixed arguments, so every call uses the same
            // directory under context.getCacheDir().
            File cacheDir = new File(context.getCacheDir(), decodeString((short) (keyIndex & 0x7d), (byte) encodedBytes[25], (byte) (encodedBytes[25] | 0x1b)));
            // Default user agent, kept only if the lookups below throw NameNotFoundException.
            String userAgent = decodeString((short) (-encodedBytes[52]), (byte) encodedBytes[25], (byte) (-encodedBytes[19]));
            try {
                String packageName;
                try {
                    packageName = (String) Class.forName(decodeString((short) encodedBytes[7], (byte) (-encodedBytes[52]), (byte) (-encodedBytes[14]))).getMethod(decodeString(133, 15, (byte) encodedBytes[147]), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable t) {
                    // Reflection wraps the invoked method's exception, so rethrowing its cause
                    // lets a NameNotFoundException reach the handler below.
                    throw t.getCause();
                }
                rotationIndex = (rotationBase + 113) % 128;
                Object packageManager;
                try {
                    packageManager = Class.forName(decodeString((short) encodedBytes[7], (byte) (-encodedBytes[52]), (byte) (-encodedBytes[14]))).getMethod(decodeString(117, 15, (byte) (-encodedBytes[12])), new Class[0]).invoke(context, new Object[0]);
                } catch (Throwable t) {
                    throw t.getCause();
                }
                Object packageInfo;
                try {
                    // Passes the string from the first call and the flag 0 to a (String, int)
                    // method on the object returned by the second call.
                    packageInfo = Class.forName(decodeString((short) (keyIndex & 0x5d), (byte) (-encodedBytes[52]), (byte) encodedBytes[25])).getMethod(decodeString(94, 15, (byte) encodedBytes[147]), String.class, int.class).invoke(packageManager, new Object[]{packageName, Integer.valueOf(0)});
                } catch (Throwable t) {
                    throw t.getCause();
                }
                String separator = decodeString(117, (byte) (encodedBytes[31] + 1), (byte) encodedBytes[101]);
                Class<?> infoClass = Class.forName(decodeString((short) (encodedBytes[18] - 1), (byte) (-encodedBytes[52]), (byte) encodedBytes[26]));
                byte fieldSeed = encodedBytes[25];
                // The user agent becomes the first call's string, the decoded separator, and an
                // int field read from the third result, for example "x" + separator + 7.
                userAgent = packageName + separator + infoClass.getField(decodeString(107, fieldSeed, (byte) (fieldSeed | 0x16))).getInt(packageInfo);
                rotationIndex = (rotationBase + 99) % 128;
            } catch (PackageManager.NameNotFoundException e) {
                // keep the default user agent
            }
            // A caller-supplied stack is used as is; otherwise API 9 and up get HurlStack and
            // older levels get HttpClientStack, the only place userAgent is used.
            if (stack == null) {
                if (Build.VERSION.SDK_INT >= 9) {
                    stack = new HurlStack();
                } else {
                    stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
                }
            }
            BasicNetwork network = new BasicNetwork(stack);
            RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network);
            // Started before returning, so callers receive a queue that is already dispatching.
            requestQueue.start();
            return requestQueue;
        } catch (Throwable th) {
            // Rethrows th without wrapping; the throw keyword only satisfies the compiler, since
            // rethrowUnchecked never returns.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Passes a null stack, so the stack is chosen by API level.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }

    // Builds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int array, int bytes, int flipFlop) {
        // The output has 33 - flipFlop bytes; the first is 118 - bytes, and each later one is the
        // previous value minus table[array + 5 + k] minus 4. For example, flipFlop 31 gives two
        // bytes, 118 - bytes and then that value minus table[array + 5] - 4. flipFlop must be
        // below 33, because the first byte is written before the length check.
        array += 4;
        byte[] table = encodedBytes;
        int length = 33 - flipFlop;
        int value = 118 - bytes;
        byte[] decoded = new byte[length];
        int i = 0;
        while (true) {
            decoded[i] = (byte) value;
            i++;
            if (i == length) {
                break;
            }
            array++;
            rotationIndex = (rotationBase + 109) % 128;
            value = value - table[array] - 4;
            rotationBase = (rotationIndex + 121) % 128;
        }
        // The (byte[], int) constructor puts 0 in each char's high byte, so bytes map to chars 0
        // to 255 without a charset; intern() returns the pooled instance.
        return new String(decoded, 0).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
