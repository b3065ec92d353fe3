/*
 * Converts any object to a byte array and back, using Java serialization wrapped in GZIP
 * compression. toBytes and fromBytes throw NullPointerException on null input. On a stream or
 * class error, they pass the exception to CaughtExceptionManager and return null instead of
 * throwing. Loading the class creates one Logger in a static initializer.
 */
package com.selnofen.core.util;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Over a byte array, this can be used to serialize and deserailize
 * with gzip compression for storage in an effcient manner in memory.
 */
public class SerializeUtility<T> implements ISerialize<T>
{
    static
    {
        new Logger();
    }

    @Override
    public byte[] toBytes(T data) throws NullPointerException
    {
        // Null maps to 0 and falls to default, which throws; non-null input takes case 1.
        switch (data == null ? 0 : 1)
        {
            case 1:
                byte[] bytes = null;

                try
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOut = new GZIPOutputStream(byteStream);
                    ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
                    objectOut.writeObject(data);
                    objectOut.flush();
                    // Closing the object stream also closes the GZIP stream, which writes the GZIP
                    // trailer; reading the buffer before this step would yield truncated
                    // compressed data.
                    objectOut.close();
                    bytes = byteStream.toByteArray();
                }
                catch (IOException exception)
                {
                    CaughtExceptionManager.handleException(exception);
                }
                // This stays null when writing failed with an IOException.
                return bytes;
            default:
                throw new NullPointerException(decodeMessage((byte) 5,29,(byte) 88).intern());
        }
    }

    @Override
    public T fromBytes(byte[] data) throws NullPointerException
    {
        // Here null maps to 0, and case 0 throws.
        switch(data == null ? 0 : 1)
        {
            case 0:
                throw new NullPointerException(decodeMessage((byte) 5,23,(byte) 69).intern());
            default:
        }

        Object object = null;

        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            GZIPInputStream gzipIn = new GZIPInputStream(byteStream);
            ObjectInputStream objectIn = new ObjectInputStream(gzipIn);
            // The object is read through decompression first, so the input must be the GZIP form
            // produced by toBytes.
            object = objectIn.readObject();
            objectIn.close();
        }
        catch (Exception ex)
        {
            CaughtExceptionManager.handleException(ex);
        }

        // The cast is unchecked, so a wrong type only fails later, where the caller uses the
        // result.
        return (T) object;
    }

    private static final byte[] stringTable = {70,-66,-18,121,13,-8,5,2,-17,84,-67,2,-13,71,-77,84,-66,-3,69,-46,-7,9,0,13,-8,5,2,-17,84,-66,-23,5,15,-14,83,-67,2,-13,71,-77,84,-66,-3,69,-46,-7,9,0,5,45,-55,5,15,-14,75,-1,9,-13,13,-69,-13,0,3,-3,82,-84,2,-7,16,-5,7,71,-84,5,79,-67,-12,1,-8,17,-13,-2,84,-84,5,79,-66,-23,5,15,-14,69,-12,3,2,43,-55,5,15,-14,75,-1,9,-13,13,-69,-13,0,3,-3,82,-84,2,-7,16,-5,7,71,-84,5,79,-67,-12,1,-8,17,-13,-2,84,-70,-12,3,2,77,-66,-23,5,15,-14,69};
    
    private static String decodeMessage(byte x, int y, byte z)
    {
        // For example, (5, 29, 88) gives start 3, length 20 and seed 111, and (5, 23, 69) gives
        // start 22, length 26 and seed 111.
        return decodeMessageHelper(91 - z, 49 - y, 116 - x);
    }
    
    // Each character is the previous one minus the next entry of the string table.
    private static String decodeMessageHelper(int start, int length, int seed)
    {
        byte seedByte = (byte)seed;
        int index = 0;
        byte[] data = new byte[length];
        
        for(;;) {
            data[index] = seedByte;
            if (++index == data.length) break;
            seedByte -= stringTable[++start];
        }
        
        // Each char takes the unsigned value of its byte, because the high byte is 0.
        return new String(data, 0);
    }
}
