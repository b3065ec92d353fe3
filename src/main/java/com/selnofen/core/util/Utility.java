/*
 * Holds static helpers: a hex digest of a string, Base64 conversion, an Android major-version
 * check, application meta-data lookup, a device identity hash and stack-trace formatting. Nearly
 * every literal string these helpers use is rebuilt at run time by decodeString from the shared
 * CORE_KEY table, using index, length and start values taken from the table or from constants.
 * Several calls are made through reflection. Failures in reflective calls are unwrapped and
 * rethrown, or passed to CaughtExceptionManager before a fallback value is returned.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 
 * Static class which hosts some generic methods.
 * 
 */
public class Utility
{

	/**
	 * Encoded data from which the strings of this class are decoded.
	 */
	private static final byte[] CORE_KEY =
	{
		53, -55, -25, -113, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70,
		21, 44, -1, 6, -15, 19, -4, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 31, 24, 14, 0, -18, 6,
		-2, -33, 37, -2, -2, 14, 1, 10, -49, 51, -12, 3, -8, -14, 15, 13, 1, -10, 6, -1, -39, 43, -13, -4, 19, -15,
		13, -30, 20, -3, 9, -78, 13, -13, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, -54, -5, -12, -3, 19, -15,
		5, -2, -2, 14, 1, -14, 13, -9, -8, 11, 4, -26, -1, -14, -25, 11, -2, 15, -51, 47, 0, -4, -3, -6, -2, 19,
		-11, 6, -1, -33, 24, 15, -19, -29, 29, 19, -19, -57, 1, -9, 13, -13, 69, 13, 0, -3, 3, -14, 13, -9, -8, 11,
		23, 65, 19, -84, -2, 15, -36, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13, 6, -2, 13, -2, 15, -43, 37, 5, 1, -19,
		13, -11, 2, -2, 15, -36, 17, 2, 8, -10, 6, -2, -23, 19, 12, -8, -9, -15
	};
	/**
	 * This is a non-final base for decodeString offsets; for example, 150 and 146 are derived from
	 * it. Changing it shifts which bytes those strings are read from.
	 */
	private static int CORE_KEY_COUNTER = 151;

	static
	{
		// A Logger is constructed once when the class initializes, before any helper runs; the
		// instance is not kept.
		new Logger();
	}

	/**
	 * These hold Android major release numbers for isBuildVersionGreaterThen, not API levels. That
	 * is why GINGERBREAD and FROYO share 2, and ICS, JB and KITKAT share 4.
	 */
	public static int BUILD_VERSION_CUPCAKE = 1;
	public static int BUILD_VERSION_FROYO = 2;
	public static int BUILD_VERSION_GINGERBREAD = 2;
	public static int BUILD_VERSION_HONEYCOMB = 3;
	public static int BUILD_VERSION_ICS = 4;
	public static int BUILD_VERSION_JB = 4;
	public static int BUILD_VERSION_KITKAT = 4;
	public static int BUILD_VERSION_LOLLIPOP = 5;
	public static int BUILD_VERSION_MARSHMALLOW = 6;

	/**
	 * A digest object is obtained by reflectively calling a static method with a decoded algorithm
	 * name. The input's bytes are passed to it, and a byte array is read back, which is then
	 * hex-encoded. A null input fails at getBytes with a NullPointerException.
	 */
	public static String md5(String in) throws SecureUtilityException, NullPointerException
	{

		byte[] messageDigest;

		try
		{
			byte lengthKey = (byte) -CORE_KEY[65];
			byte startKey = (byte) (lengthKey + 1);
			String algorithm = decodeString(lengthKey, startKey, (short) (startKey | 0x95));

			// The digest object is created and used through reflection; the cause of a failed call is rethrown.
			Object digest;
			try
			{
				digest = Class.forName(decodeString(CORE_KEY[59], CORE_KEY[36], (short) (CORE_KEY[36] << 1)))
						.getMethod(decodeString(CORE_KEY[39], CORE_KEY[6], (short) 166), String.class)
						.invoke(null, algorithm);
			}
			catch (Throwable t)
			{
				// This unwraps the reflection wrapper, so the caller sees the exception thrown by
				// the invoked method itself.
				throw t.getCause();
			}

			// This uses the platform default charset, so non-ASCII input can hash differently on
			// devices with different defaults.
			byte[] bytes = in.getBytes();

			try
			{
				Class.forName(decodeString(CORE_KEY[59], CORE_KEY[36], (short) (CORE_KEY[36] << 1)))
						.getMethod(decodeString((byte) -CORE_KEY[156], CORE_KEY[42], (short) (CORE_KEY[42] | 0x59)),
								byte[].class)
						.invoke(digest, new Object[] { bytes });
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}

			try
			{
				messageDigest = (byte[]) Class
						.forName(decodeString(CORE_KEY[59], CORE_KEY[36], (short) (CORE_KEY[36] << 1)))
						.getMethod(decodeString((byte) -CORE_KEY[156], CORE_KEY[157], (short) 94), null)
						.invoke(digest, null);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}

		}
		catch (NoSuchAlgorithmException e)
		{
			// Only this exception is wrapped; any other throwable escapes unchanged through
			// rethrow.
			throw new SecureUtilityException(e);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}

		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < messageDigest.length; i++)
		{
			// Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes "ff"
			// and byte 10 becomes "a", which the loop below pads to two characters with a decoded
			// prefix.
			String h = Integer.toHexString(messageDigest[i] & 0xFF);
			while (h.length() < 2)
			{
				h = decodeString(41, CORE_KEY[30], (short) 141) + h;
			}
			hexString.append(h);
		}
		return hexString.toString();

	}

	public static String base64(String in) throws UnsupportedEncodingException
	{
		byte lengthKey = CORE_KEY[47];
		byte startKey = (byte) (lengthKey - 5);
		// Flag 0 is Base64.DEFAULT, so long output contains line breaks. The charset name is
		// decoded the same way as in unBase64, so the two calls round-trip.
		return Base64.encodeToString(in.getBytes(decodeString(lengthKey, startKey, (short) (startKey | 0x4a))), 0);
	}

	public static String unBase64(String in) throws UnsupportedEncodingException
	{
		byte[] decoded = Base64.decode(in, 0);
		byte lengthKey = CORE_KEY[47];
		byte startKey = (byte) (lengthKey - 5);
		return new String(decoded, decodeString(lengthKey, startKey, (short) (startKey | 0x4a)));
	}

	public static boolean isBuildVersionGreaterThen(int buildVersionNumber)
	{
		try
		{
			String release = Build.VERSION.RELEASE;
			int dot = release.indexOf('.');
			// Only the text before the first dot is compared, and equality counts as true. For
			// example, "6.0.1" gives 6, and 6 >= BUILD_VERSION_LOLLIPOP (5) is true. A release
			// with no dot, such as "8", is parsed whole.
			return Integer.parseInt(dot < 0 ? release : release.substring(0, dot)) >= buildVersionNumber;
		}
		catch (Exception e)
		{
			CaughtExceptionManager.handleException(e);
			// The decoded message and the exception message are evaluated but not used.
			decodeString(CORE_KEY[42], CORE_KEY[12], (short) (CORE_KEY[12] << 2));
			e.getMessage();
			// A release that is not numeric fails to parse and lands here, so the check answers
			// false.
			return false;
		}
	}

	public static Bundle getApplicationMetaData(Context context)
	{
		Bundle bundle = null;

		try
		{

			PackageManager packageManager;
			try
			{
				// Two no-arg methods are called reflectively on the context. Their results are
				// cast to PackageManager and String, and a wrong target makes the cast or
				// invocation fail into the outer catch.
				packageManager = (PackageManager) Class
						.forName(decodeString(CORE_KEY[24], CORE_KEY[73], (short) CORE_KEY[42]))
						.getMethod(decodeString((byte) -CORE_KEY[2], CORE_KEY[6], (short) (CORE_KEY_COUNTER - 1)), null)
						.invoke(context, null);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}

			String packageName;
			try
			{
				packageName = (String) Class
						.forName(decodeString(CORE_KEY[24], CORE_KEY[73], (short) CORE_KEY[42]))
						.getMethod(decodeString((byte) (CORE_KEY[132] - 1), CORE_KEY[6], (short) 176), null)
						.invoke(context, null);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}

			// Flag 128 is PackageManager.GET_META_DATA; without it, metaData would not be filled
			// in.
			bundle = packageManager.getApplicationInfo(packageName, 128).metaData;
		}
		catch (Throwable e)
		{

			CaughtExceptionManager.handleException(e);
			// The decoded message is evaluated but not used.
			decodeString(CORE_KEY[52], CORE_KEY[6], (short) (CORE_KEY[6] | 0x60));
		}
		// This returns null when any step failed, and also when the application declares no
		// meta-data.
		return bundle;
	}

	/**
	 * Builds an identity hash from the device's build properties.
	 */
	public static int getUniquePhoneIdentity()
	{
		// Each appended value is a single digit, namely a field length modulo a small number. For
		// example, a BOARD of length 12 adds "2". The identity therefore depends on string
		// lengths, not contents.
		String phoneIdentity = decodeString(40, (byte) (CORE_KEY[151] + 1), (short) 104);
		phoneIdentity += Build.BOARD.length() % 10;
		phoneIdentity += Build.BRAND.length() % 8;
		phoneIdentity += Build.CPU_ABI.length() % 7;
		phoneIdentity += Build.DEVICE.length() % 6;
		phoneIdentity += Build.MANUFACTURER.length() % 10;
		phoneIdentity += Build.MODEL.length() % 8;
		phoneIdentity += Build.PRODUCT.length() % 7;

		String buildFieldValue = null;
		try
		{
			byte lengthKey = (byte) -CORE_KEY[156];
			byte startKey = (byte) (lengthKey - 2);
			buildFieldValue = Build.class.getField(decodeString(lengthKey, startKey, (short) (startKey | 0x41)))
					.get(null).toString();
		}
		catch (Exception e)
		{
			CaughtExceptionManager.handleException(e);

			// When the reflective Build field lookup fails, a fixed decoded value is used, so the
			// method still returns a value.
			buildFieldValue = decodeString((byte) -CORE_KEY[156], CORE_KEY[84], (short) 141);

		}

		// Each hashCode widens to a long for the UUID halves. The result is stable while the build
		// properties stay the same.
		UUID deviceUuid = new UUID(phoneIdentity.hashCode(), buildFieldValue.hashCode());
		return deviceUuid.toString().hashCode();
	}

	/**
	 * Print the stack trace from a Thread object in an uniform way.
	 * 
	 * @param aThread
	 *            the thread object
	 * @return the stack trace as a string
	 */
	public static String getCurrentStacktrace(Thread aThread)
	{

		StringBuffer stacktrace = new StringBuffer(500);
		java.lang.StackTraceElement[] stack = aThread.getStackTrace();
		for (int i = 0; i < stack.length; i++)
		{
			// Each frame is wrapped in the same decoded prefix and suffix that getStacktraceString
			// uses, so the two outputs match in form.
			stacktrace.append(decodeString(CORE_KEY[47], (short) 108, (short) (CORE_KEY_COUNTER - 5)) + stack[i].toString() + decodeString(41, (short) 107, (short) 94));
		}
		return stacktrace.toString();
	}

	/**
	 * Prints a stack trace from a throwable object in a uniform way.
	 * 
	 * @param aThrowable
	 *            an throwable exception
	 * @return the stack trace as a string
	 */
	public static String getStacktraceString(Throwable aThrowable)
	{

		StringBuffer stacktrace = new StringBuffer(500);
		java.lang.StackTraceElement[] stack = aThrowable.getStackTrace();
		// String concatenation renders a null message as "null".
		stacktrace.append(aThrowable.getClass().getName() + decodeString(40, (short) 59, (short) 105) + aThrowable.getMessage() + decodeString(41, (short) 107, (short) 94));
		for (int i = 0; i < stack.length; i++)
		{
			stacktrace.append(decodeString(CORE_KEY[47], (short) 108, (short) (CORE_KEY_COUNTER - 5)) + stack[i].toString() + decodeString(41, (short) 107, (short) 94));
		}
		return stacktrace.toString();
	}

	/**
	 * Decodes a string from CORE_KEY: the first character is derived from the
	 * start key, each further one adds the next key byte to the previous one.
	 */
	private static String decodeString(int lengthKey, short startKey, short offset)
	{
		// lengthKey must be below 42; it gives the output length. For example, 40 yields two
		// characters, and reading those consumes one table byte at offset + 4. The output length
		// is the number of bytes read plus one, and these reads must stay inside CORE_KEY.
		int length = 42 - lengthKey;
		int current = 117 - startKey;
		final byte[] secret = CORE_KEY;
		byte[] iterArray = new byte[length];
		int curIndex = 0;
		int keyIndex = offset + 4;
		while (true)
		{
			iterArray[curIndex++] = (byte) current;

			if (curIndex == length)
			{
				// With high byte 0, each byte b becomes the character b & 0xFF. intern lets equal
				// decoded strings share one instance.
				return new String(iterArray, 0).intern();
			}

			current += secret[keyIndex++];
		}
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, so checked throwables pass without
		// a throws clause. The RuntimeException return type lets callers write "throw rethrow(t)"
		// so the compiler treats the path as ended.
		throw (T) thrown;
	}

}
