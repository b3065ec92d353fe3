/*
 * Wraps one file path so that text and byte contents are encrypted by a SecureUtility, built from
 * the constructor's key, when saved, and decrypted when read back. Each call creates a new
 * java.io.File for the stored path, so no stream or handle is kept open between calls. Exception
 * messages and other strings come from a private static byte table through decodeString. I/O
 * failures are first passed to CaughtExceptionManager; each method then returns null, returns
 * normally or rethrows, depending on the method.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * SecuredFile Class Implementation of IFile Interface. The class uses
 * SecureUtility class to encrypt the outgoing file at the time of saving file,
 * and then decrypt the incoming file.
 */
public class SecuredFile implements IFile {

    /**
     * Fixed at construction and never null; every method resolves it again, so the file may
     * appear, change or vanish between calls.
     */
    private final String path;
    private SecureUtility secureUtility; // used for encrypting and decrypting file contents

    /**
     * Constructor: Creates a new SecuredFile instance for the file specified
     * by the pathname, a string giving the name of file.
     *
     * @param filePath String representing File path to be used for saving
     * @param secretKey String representing key to be used.
     * @throws NullPointerException If file path is null.
     */
    public SecuredFile(String filePath, String secretKey) throws NullPointerException {
        // Only the path is tested here; the key goes to SecureUtility as given.
        if (filePath == null) {
            throw new NullPointerException(decodeString((byte) encodedData[4], 368, (byte) encodedData[9]));
        }
        this.path = filePath;
        this.secureUtility = new SecureUtility(secretKey);
    }

    @Override
    public String filePath() {
        return this.path;
    }

    @Override
    public String read() throws SecureUtilityException {
        decodeString((byte) -encodedData[41], 284, (byte) encodedData[52]);
        String result;
        // File.length() is 0 for a missing file, and the int cast can truncate huge sizes, but the
        // Math.max floor keeps the buffer at least one char; it is only a chunk size, so the loop
        // still reads everything.
        File readFile = new File(this.path);
        // an empty buffer would make read() return 0 forever
        char[] buffer = new char[Math.max(1, (int) readFile.length())];
        int n_read = -1;
        try {
            FileInputStream is = new FileInputStream(readFile);
            // InputStreamReader uses the platform default charset, so the decoded text depends on
            // the JVM's setting.
            final Reader reader = new BufferedReader(new InputStreamReader(is));
            final Writer writer = new StringWriter();

            // The first read is done separately; on an empty file it returns -1, the loop below
            // also ends at once, and an empty string is decrypted.
            switch ((n_read = reader.read(buffer)) != -1 ? 1 : 0) {
                case 1:
                    writer.write(buffer, 0, n_read);
                    break;
            }
            while ((n_read = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n_read);
            }
            reader.close();
            is.close();
            // Decryption runs only after the whole text is gathered, because the cipher text is
            // handled as one string.
            result = this.secureUtility.decrypt(writer.toString());
            decodeString((byte) -encodedData[45], (short) encodedData[9], (byte) encodedData[52]);

        } catch (IOException ex) {
            // On an I/O failure the error is logged and the method returns null instead of
            // throwing, so callers must check for null.
            CaughtExceptionManager.handleException(ex);
            decodeString((byte) -encodedData[232], 251, (byte) encodedData[52]);
            ex.getMessage();
            result = null;
        }
        return result;
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decodeString((byte) -encodedData[5], 305, (byte) encodedData[52]);
        byte[] result;
        File readFile = new File(this.path);
        // Unlike read(), a missing file makes the FileInputStream constructor below throw
        // FileNotFoundException outside the try, so it reaches the caller.
        int size = (int) (readFile.length());
        byte[] tmpbuf = new byte[size];
        byte[] buffer = new byte[size];
        FileInputStream fis = new FileInputStream(readFile);
        try {
            int n_read = fis.read(buffer, 0, size);
            int more = size - n_read;

            // keep reading until the file is complete or nothing more arrives
            while (n_read > 0 && more > 0) {
                n_read = fis.read(tmpbuf, 0, more);
                System.arraycopy(tmpbuf, 0, buffer, size - more, n_read);
                more -= n_read;
            }
            fis.close();
            return this.secureUtility.decrypt(buffer);

        } catch (IOException ex) {
            // Other I/O errors are logged and give null rather than an exception.
            CaughtExceptionManager.handleException(ex);
            byte mask = (byte) encodedData[6];
            decodeString(mask, (short) (mask | 0x52), (byte) encodedData[52]);
            ex.getMessage();
            result = null;
        }
        return result;
    }

    @Override
    public void save(String fileContent) {
        decodeString((byte) encodedData[114], 268, (byte) -encodedData[89]);
        PrintStream ps = null;
        File saveFile = new File(this.path);
        try {
            decodeString((byte) encodedData[115], (short) encodedData[114], (byte) -encodedData[89]);
            // FileOutputStream truncates an existing file, so the old contents are replaced, not
            // appended to.
            ps = new PrintStream(new FileOutputStream(saveFile));
            // PrintStream never throws IOException from print; later write errors only set its
            // error flag, which is not checked here.
            ps.print(this.secureUtility.encrypt(fileContent));
        } catch (FileNotFoundException ex) {
            // A path that cannot be opened is logged and the method returns normally, unlike the
            // byte overload.
            CaughtExceptionManager.handleException(ex);
            byte mask = (byte) encodedData[9];
            decodeString(mask, (short) (mask | 0x1a3), (byte) -encodedData[89]);
            ex.getMessage();
        } finally {
            // ps stays null when opening failed, hence the check before close.
            if (ps != null) {
                ps.close();
            }
        }
    }

    @Override
    public void save(byte[] data, int offset, int len) throws IOException {
        decodeString((byte) -encodedData[5], 326, (byte) -encodedData[89]);
        File saveFile = new File(this.path);
        FileOutputStream fos = null;
        try {
            decodeString((byte) encodedData[115], (short) encodedData[114], (byte) -encodedData[89]);
            fos = new FileOutputStream(saveFile);
            // Arrays.copyOfRange throws if offset is negative or past data.length, throws
            // IllegalArgumentException for a negative len, and pads with zero bytes when offset +
            // len exceeds the array. This local name hides the static table until the try block
            // ends.
            byte[] encodedData = this.secureUtility.encrypt(Arrays.copyOfRange(data, offset, offset + len));
            fos.write(encodedData, 0, encodedData.length);
        } catch (FileNotFoundException ex) {
            CaughtExceptionManager.handleException(ex);
            byte mask = (byte) encodedData[9];
            decodeString(mask, (short) (mask | 0x1a3), (byte) -encodedData[89]);
            ex.getMessage();
            // Rethrown after logging, so callers of this overload see the failure.
            throw ex;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    @Override
    public void deleteFile() throws IOException {
        decodeString((byte) 29, 164, (byte) (maskSeed & 0xb3));
        File targetDir = new File(this.path);
        // An existing path is deleted, while a missing one raises IOException, so a second delete
        // of the same path fails.
        switch (targetDir.exists() ? 0 : 1) {
            case 0:
                decodeString((byte) encodedData[115], 142, (byte) (maskSeed & 0xb3));
                targetDir.delete();
                break;
            case 1:
                byte mask = (byte) encodedData[9];
                decodeString(mask, (short) (mask | 0xd7), (byte) (maskSeed & 0xb3));
                throw new IOException(decodeString((byte) (encodedData[255] + 1), (short) encodedData[52],
                        (byte) -encodedData[41]));
        }
    }

    @Override
    public boolean exists() {
        decodeString((byte) (maskSeed & 0xb3), (short) encodedData[2], (byte) encodedData[114]);
        boolean exists;
        File targetDir = new File(this.path);
        exists = targetDir.exists();

        return exists;
    }

    @Override
    public long lastModified() {
        // File.lastModified returns 0 for a missing file, so 0 means either absent or an error
        // caught below.
        long lastModified = 0;
        File targetDir;
        try {
            targetDir = new File(this.path);
            lastModified = targetDir.lastModified();
        } catch (Exception ex) {
            CaughtExceptionManager.handleException(ex);
        }
        return lastModified;
    }

    static {
        // Runs once, when the class is initialized, before any instance exists.
        new Logger();
    }
    /**
     * Source bytes for decodeString; each string is read from one contiguous run of this table.
     */
    private final static byte[] encodedData = {100, -59, 108, 10, 9, -30, 8, 52, -10, 0, -22, 4, -78, -22, -9, -6, -12, 73, -75, -32, 80, -92, 9, -30, 4, -14, -2, 62, -77, -6, -28, 10, 56, -93, -4, 70, -79, -12, -12, -2, 60, -35, 12, -87, 74, -23, 5, -78, -22, -9, -6, -12, 47, 12, -87, -39, -22, 62, -86, 75, -82, -14, -4, -20, 2, -1, -20, -6, -26, 12, 60, -60, -27, -7, -27, -6, 4, -8, 21, -44, -12, -2, 60, -96, 5, -20, 3, 63, -55, -48, 0, -9, 67, -89, 6, -28, 3, 9, -30, 8, 52, -67, 45, -70, 52, -70, 55, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5, -12, 25, -64, -4, 6, -23, 66, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5, -12, 51, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 9, -30, 8, 52, -84, 65, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5, -12, 51, -10, 0, -22, 4, -46, -54, -9, -6, -12, 73, -91, 4, -5, -12, -14, -14, -2, 62, -79, -21, -6, -7, 68, -79, -12, -12, -2, 60, -23, 5, -14, -87, -10, -16, -2, -24, 6, 22, -44, -12, -2, 52, -10, -14, 5, -79, -12, -12, -2, 60, -55, -42, -14, 75, -79, -18, -15, -2, 1, 47, 3, -76, -7, -22, 62, -86, 75, -77, -10, -16, -2, -24, 6, 46, 5, -89, 6, -28, 3, 37, 17, -14, -87, -10, -16, -2, -24, 6, 22, -44, -12, -2, 52, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, -10, -16, -2, -24, 6, 22, -44, -12, -2, 52, -10, -14, 5, -79, -12, -12, -2, 60, -79, -18, -15, -2, 1, 47, 3, -77, -10, -16, -2, -24, 2, -14, -2, 62, -28, 6, -19, -10, -8, 66, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 4, -5, -12, 25, -64, -4, 6, -23, 66, -10, 0, -22, 4, -46, -54, -9, -6, -12, 73, -91, 4, -5, -12, -14, -14, -2, 62, -79, -21, -6, -7, 68, -79, -12, -12, -2, 60, -14, -87, 60, 27, -36, -87, -12, -12, -2, 60, -87, -10, -14, 75, -78, -28, 6, -19, -10, 9, -30, 8, 52, -10, 0, -22, 4, -92, 9, -30, 8, 60, -77, -6, -28, 10, 56, -93, -4, 70, -79, -12, -12, -2, 60, -89, 6, -28, 3, 63, -35, 12, -87, 4, -5, -12, 51, -10, 0, -22, 4, -47, -44, -12, -2, 34, 17, -14, -87, 96, -66, -53, -8, -15, 6, -18, -15, 49, 17, -14, -87};

    // Decodes a string from the encoded table, starting at the given position.
    private static String decodeString(byte backgroundColor, int reds, byte green) {
        // Arithmetic example: a second argument of 400 starts reading at index 23, and a first
        // argument of 40 gives a 12-byte result. The first byte is the third argument plus 67, and
        // each later byte is the previous value minus the table byte minus 9, with the value
        // wrapped to a byte when stored.
        int top = 423 - reds;
        byte[] originalString = encodedData;
        int side = 52 - backgroundColor;

        int index = 0;
        byte[] mutableString_ = new byte[side];
        int size = side - 1;
        int blue = green + 67;

        while (true) {
            mutableString_[index] = (byte) blue;
            if (index == size) {
                // String(byte[], int) with a high byte of 0 maps each byte to one char, so the
                // result has exactly as many chars as bytes; intern() returns the shared instance
                // for equal strings.
                return new String(mutableString_, 0).intern();
            }
            byte valueLeft = originalString[top];
            // dispatchCounter is set only in the static block, so this always stores 8.
            dispatchState = (dispatchCounter + 7) % 128;
            blue = blue - valueLeft - 9;
            top++;
            index++;
        }
    }

    private static int dispatchState;
    private static int dispatchCounter;
    /**
     * Methods combine it with 0xb3, and 109 & 0xb3 is 33.
     */
    private final static int maskSeed = 109;
    static {
        // Static initializers run in textual order, so these values are set after the Logger block
        // and the table.
        SecuredFile.dispatchState = 0;
        SecuredFile.dispatchCounter = 1;
    }

}
