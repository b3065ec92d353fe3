/*
 * Keeps a registry of network managers keyed by app name, each building its HTTP stack over an SSL
 * socket factory made from its certificate holder's certificate and key store. createInstance
 * registers a new manager under a name, with null mapped to a built-in default name, and
 * getInstance looks up the same entry. If the factory cannot be built, the stack gets no factory
 * and InstallChecker is told of a failure. Static cursor fields are rewritten by several methods,
 * but no returned value depends on them.
 */
package com.selrotor;

import android.content.Context;

import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.network.NetworkManager;
import com.selnofen.core.security.ICert;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.volley.NoConnectionError;
import com.selnofen.core.volley.ParseError;
import com.selnofen.core.volley.ServerError;
import com.selnofen.core.volley.TimeoutError;
import com.selnofen.core.volley.toolbox.HttpStack;
import com.selnofen.core.volley.toolbox.HurlStack;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

public class SecureNetworkManager extends NetworkManager {

    /**
     * Set once in the constructor and handed out by getNetworkErrorCallback. A NoConnectionError,
     * ServerError, ParseError or TimeoutError is ignored, and any other exception makes
     * InstallChecker report a failure.
     */
    private ICallback<Exception> errorHandler;

    /**
     * Private, so instances come only from createAndRegister, which puts each one under its name.
     */
    private SecureNetworkManager(String appName, ICert certHolder) {
        super(appName, certHolder);
        errorHandler = new SuccessCallback<Exception>() {
            @Override
            public void onFinished(Exception result) {
                ILogger logger = SecureNetworkManager.logger;
                if (!(result instanceof NoConnectionError || result instanceof ServerError || result instanceof ParseError || result instanceof TimeoutError))
                    InstallChecker.getInstance().reportFailure();
            }
        };
        // A null holder makes construction throw. createAndRegister calls put only after the
        // constructor returns, so no manager is registered for that name.
        if (certHolder == null)
            throw new SecurityException(decodeString((byte) 55, (byte) encodedData[28], (byte) encodedData[46]).intern());
    }
    /**
     * Both cursors are rewritten modulo 128 in several methods. Every branch that reads them
     * returns the same value either way.
     */
    private static int cursorPrimary = 0, cursorSecondary = 1;
    /**
     * decodeString reads this table as deltas starting at index 59 minus its first argument. Other
     * code also indexes it directly to build decodeString's arguments.
     */
    private static final byte[] encodedData = new byte[]{104, 124, 36, 80, 41, -1, 2, -83, 73, -6, 22, -16, -68, 87, -20, 12, -2, -4, -67, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, 1, -6, -24, 29, -11, 9, -5, 16, -45, 28, 3, 18, -4, 4, 8, -47, 38, 6, 2, -18, 14, -10, 3, 34, 2, -4, 21, -8, 9, 21, 14, -12, 7, -1, 14, -81, 88, -13, 12, -11, -71, 81, 3, -2, 8, -12, -4, 2, 0, -67, 76, -5, 21, -88, 66, 12, 7, -12, -3, 4, 22, -88, 70, 20, -14, 11, 2, 0};

    /**
     * Synchronized so that the containsKey check and put in createAndRegister cannot interleave
     * between two callers.
     */
    public static synchronized INetworkManager createInstance(String appName, ICert certProvider) {
        SecureNetworkManager instance = null;
        int state = (appName == null ? 97 : 7);
        switch (state) {
            case 97: {
                int next = cursorSecondary + 41;
                cursorPrimary = next % 128;
                instance = createAndRegister(decodeString((byte) encodedData[47], (byte) encodedData[78], (byte) -encodedData[45]).intern(), certProvider);
                // Both outcomes return the same instance.
                switch (next % 2 != 0 ? 33 : 37) {
                    case 37:
                        return instance;
                }
                return instance;
            }
            case 7:
                instance = createAndRegister(appName, certProvider);
                break;
        }
        return instance;
    }

    private static SecureNetworkManager createAndRegister(String appName, ICert certProvider) {
        // A name already present makes registration fail with IllegalAccessError. Each name can be
        // created once, and the first manager stays registered.
        int state = (!managersMap.containsKey(appName) ? 68 : 96);
        switch (state) {
            case 68:
                break;
            case 96:
                throw new IllegalAccessError(decodeString(encodedData[78], (byte) (encodedData[78] | 33), (byte) encodedData[46]).intern());
        }
        SecureNetworkManager instance = new SecureNetworkManager(appName, certProvider);
        managersMap.put(appName, instance);
        return instance;
    }

    public static synchronized INetworkManager getInstance(String appName) {
        // Null resolves to the same default name that createInstance uses, so both reach one
        // entry.
        appName = (appName == null ? decodeString((byte) encodedData[47], (byte) encodedData[78], (byte) -encodedData[45]).intern() : appName);
        return managersMap.get(appName);
    }

    @Override
    protected HttpStack createHttpStack(Context context) {
        HttpStack result = null;
        // A new factory is built on every call, from the holder's current certificate and key
        // store.
        SSLSocketFactory theFactory = sslSocketFactoryInstance();
        int state = (theFactory != null ? 15 : 19);
        switch (state) {
            case 15:
                result = new HurlStack(null, theFactory);
                cursorSecondary = (cursorPrimary + 85) % 128;
                switch (cursorSecondary % 2 != 0 ? 16 : 25) {
                    default:
                        return result;
                }
            case 19:
                // With no factory, the failure is reported and a null stack is returned.
                InstallChecker.getInstance().reportFailure();
                cursorSecondary = (cursorPrimary + 85) % 128;
                switch (cursorSecondary % 2 == 0 ? 1 : 0) {
                    case 0:

                        return result;
                }

                return result;
        }

        return result;
    }

    @Override
    protected ICallback<Exception> getNetworkErrorCallback() {
        return errorHandler;
    }

    @Override
    protected SSLSocketFactory sslSocketFactoryInstance() {
        SSLSocketFactory theFactory = null;
        try {
            // Any of the five caught checked exceptions makes this method return null, which
            // createHttpStack treats as a failure.
            theFactory = SecureUtility.sslSocketFactory(certHolder.getCert(), certHolder.getKeyStore());
        } catch (IOException e1) {
            decodeString((byte) encodedData[33], (byte) (encodedData[33] & 115), (byte) encodedData[78]).intern();
            return theFactory;
        } catch (CertificateException e2) {
            decodeString((byte) encodedData[33], (byte) (encodedData[33] & 115), (byte) encodedData[78]).intern();
            return theFactory;
        } catch (NoSuchAlgorithmException e3) {
            decodeString((byte) encodedData[33], (byte) (encodedData[33] & 115), (byte) encodedData[78]).intern();
            return theFactory;
        } catch (KeyStoreException e4) {
            decodeString((byte) encodedData[33], (byte) (encodedData[33] & 115), (byte) encodedData[78]).intern();
            return theFactory;
        } catch (KeyManagementException e5) {
            decodeString((byte) encodedData[33], (byte) (encodedData[33] & 115), (byte) encodedData[78]).intern();
            return theFactory;
        }

        // On this path the factory is null only when sslSocketFactory itself returned null.
        if (theFactory == null) {
            cursorSecondary = (cursorPrimary + 43) % 128;
        } else {
            cursorPrimary = (cursorSecondary + 111) % 128;
        }

        return theFactory;
    }

    // Rebuilds a string from the byte table: each character is the previous one plus a table delta minus one.
    private static String decodeString(byte _byteArraySize, byte _byteStringOffset, short _shortStart) {
        // The first byte is 115 minus the start argument, and the result has 7 plus the offset
        // argument bytes. For example, an offset of 2 gives 9 bytes, and a size argument of 55
        // starts reading the table at index 4.
        int _shortIndex = 115 - _shortStart;
        int _shortEnd = 7 + _byteStringOffset;
        byte[] _byteArray = new byte[_shortEnd];
        int _shortEndMinus1 = _shortEnd - 1;
        int _shortCounter = 0;
        int _shortOffset = 59 - _byteArraySize;
        while (true) {
            _byteArray[_shortCounter] = (byte) _shortIndex;
            // The loop stops after writing the last slot, so it reads one table entry fewer than
            // the result length.
            if (_shortCounter == _shortEndMinus1)
                break;
            _shortCounter++;

            // The running value is kept as a short, and the next store into the array keeps only
            // its low 8 bits.
            _shortIndex = (short) (_shortIndex + (encodedData[_shortOffset])
                    - 1);
            _shortOffset++;
            cursorSecondary = (cursorPrimary + 105) % 128;
        }

        // This String constructor uses high byte 0, so each char is the unsigned value of its
        // byte, from 0 to 255.
        return (new String(_byteArray, 0));
    }

}
