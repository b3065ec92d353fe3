/*
 * Keeps items as files in one directory, each file named by its item's timestamp, with the total
 * byte size held under a clamped capacity. put and replace write through a persistence object and
 * then delete the oldest files until the running size fits. remove and peek read items back and
 * pass over invalid ones. The running size counter is shared state and changes on every write and
 * delete. The lock guards most of the public methods. Text for exception messages and for the
 * persistence setup is built at run time from a static byte table.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.IPersistence;
import com.selnofen.core.storage.SecuredFilePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Generic over the stored item type. An item's key is the decimal string of its
 * getItemTimestamp(), and that key is also its file name.
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {

    /**
     * Capacity presets in bytes. The constructor clamps any requested limit into the range from
     * CAPACITY_100B to CAPACITY_1GB.
     */
    public static final long CAPACITY_100B = 100;
    public static final long CAPACITY_1KB = 1024;
    public static final long CAPACITY_10KB = 10240;
    public static final long CAPACITY_100KB = 102400;
    public static final long CAPACITY_1MB = 1048576;
    public static final long CAPACITY_10MB = 10485760;
    public static final long CAPACITY_100MB = 104857600;
    public static final long CAPACITY_1GB = 1073741824;

    private final File folder;
    private final long capacityLimit;
    /**
     * Taken by put, both replace overloads, remove(String), peek(String) and getOldestValidKey.
     * Java monitors are reentrant, so replace can call remove while it holds the lock.
     */
    private final Object lock = new Object();
    protected final static ILogger logger = new Logger();

    /**
     * Running total of file lengths in bytes. It is read from disk once in the constructor; after
     * that, only the writes and deletes made here adjust it.
     */
    private long currentSize;
    /**
     * Read only by decryptString, which walks a run of these bytes starting at the position its
     * caller gives.
     */
    private static final byte[] encodedBytes = {112, -47, -117, 1, 11, 0, -6, 67, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 11,
            0, -6, 67, -1, -5, 1, 76, -1, 9, -13, 13, -70, -3, -3, 7, 69, -69, -19, 15, -10, -1, 1, 83, -65, -11, -6,
            13, 4, -3, -21, 89, -13, 13, -79, -7, 17, -13, 0, 9, 5, -5, -5, 7, -12, 1, -6, 19, -8, -5, -5, 75, -1, -5,
            1, 76, -1, 9, -13, 13, -87, 14, -3, 7, 69, -87, 22, -18, 83, -78, -1, -5, 84, -87, 5, 9, -11, 0, 15, -9, 2,
            -15, 76, -1, -20, 3, 69, -68, -5, -9, 13, 2, -17, 5, -3, -7, 89, -78, 9, -4, -11, 12, 3, -13, 82, -68, -11,
            10, -14, 83, -78, -1, -5, 84, -69, -19, 15, -10, -1, 1, 83, -78, -1, -3, 82, -73, -11, 84, -67, -12, -6, 9,
            8, 68, -66, -3, 69, -67, -15, 13, 4, -19, 15, 1, -5, 1, 76, -1, 9, -13, 13, -82, 13, -14, -2, 9, -8, 11, -5,
            7, 71, -75, 6, -20, 63, 26, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5,
            -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17,
            84, -78, -1, -5, 84, -86, 21, -11, 3, 5, 2, -15, 37, -29, 8, -1, -14, -1, 41, -26, -20, 81, -1, 9, -13, 13,
            -78, -1, 79, -70, -3, -3, 7, -3, 14, -3, 27, -43, 15, -8, 69, -1, 2, -15, 37, -29, 8, -1, -14, -1, 41, -26,
            -20, 81, -1, -34, 3, -7, 13, 5, -1, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, -7, 89, -73, -10, 83, -78, -1,
            -5, 84, -65, 65, -68, -5, -9, 13, 2, -17, 5, -3, -7, 13, -8, -2, -7, 17, 61, -1, 9, -13, 13, -75, 6, -20,
            63, 26, -5, -78, -31, -18, 14, 69, -50, -19, -14, -1, 2, 9, 6, -17, 15, 1, 68, -38, -41, 3, 8, -1, -13, 82,
            -70, -3, -3, 7, -14, 83, -69, -9, 11, -15, -7, 9, -4, 11, -6, 1, 78, -75, 6, -20, -12, 1, -6, 19, -8, -5,
            -5, 75, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2, -17, 5,
            -3, -7, 38, -22, -17, 21, 61, -1, 2, -15, 46, -35, -3, 7, 31, -44, 3, 2, 41, -37, -10, 8, 67, -1, -31, -18,
            14, 19, -19, -14, -1, 2, 9, 6, -17, 15, 1, 30, -41, 3, 8, -1, -13, 74, -1, 9, -13, 13, -87, 8, -3, 7, 2, -5,
            7, 71, -68, -5, -9, 13, 2, -17, 5, -3, -7, 63, 26, -5, -78, 13, -15, 2, 9, 4, -17, 17, 33, -37, -9, 13, 2,
            -17, 5, -3, -7, 38, -22, -17, 21, 61, -1, 9, -13, 13, -5, -78, 5, 9, -11, 15, 36, -34, -17, -1, 20, -11, 38,
            -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6, -17, 11, -6, 1, -5, 75, -1, 9, -77, 12,
            -23, 88, -67, 2, -15, 15, -2, -6, -11, -5, 89, -69, -19, 21, -2, 0, 1, -1, 1, 68, -13, 13, -82, 13, -8, -2,
            -7, 13, -5, 7, 71, -79, 3, 8, -1, -14, -1, -23, -14, -1, 15, 1, 68, -68, -5, -9, 13, 2, -17, 5, -3, 9, 4,
            -14, 83, -65, -17, 13, 69, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -89, 20, -15, 70, -9, -5,
            -2, 3, 13, 33, -37, -9, 13, 2, -17, 5, -3, -7, 52, -51, 15, -10, -1, 15, -9, 11, -2, 61, -1, 13, -8, -2, -7,
            17, 61, -1, -5, 1, 76, -1, 9, -13, 13, -79, 13, -8, 5, 2, -17, 84, -78, -1, -5, 84, -86, 21, -11, 3, 5, 13,
            -11, 4, 11, -2, -2, 61, -1, 9, -13, 13, -75, 6, -20, 63, 26, -5, -78, 13, -11, 4, 11, -2, -2, 61, -1, -5, 1,
            76, -1, -5, 5, -11, 11, 8, -11, 3, -17, 25, -19, 11, -6, 1, 27, -18, -12, -4, 16, -9, 11, -2, 61, -1, 5, 9,
            -11, 15, 36, -34, -17, -1, 20, -11, 38, -35, -3, 7, 32, -41, -5, -2, 3, 9, -5, 7, 21, -19, -14, -1, 2, 9, 6,
            -17, 11, -6, 1, -5, 75, -1};

    /**
     * For example, a limit of 50 becomes 100 and a limit of 5 GB becomes CAPACITY_1GB. The
     * directory must exist or be creatable before its current contents are summed.
     */
    public BaseRestrictedFolder(File folder, long capacityLimit) throws IOException {

        // The result is discarded; the call throws NullPointerException for a null folder before
        // any field is set.
        folder.getAbsolutePath();
        this.capacityLimit = Math.min(Math.max(capacityLimit, CAPACITY_100B), CAPACITY_1GB);
        this.folder = folder;
        ensureFolderExists();
        currentSize = computeFolderSize(this.folder);
    }

    public BaseRestrictedFolder(String folderName, long capacityLimit) throws IOException {
        this(new File(folderName), capacityLimit);
    }

    /**
     * An existing directory is accepted as it is. An existing non-directory raises
     * IllegalArgumentException. A missing path is created with all its parents, and IOException is
     * thrown if that creation fails.
     */
    private void ensureFolderExists() throws IOException {
        if (folder.exists()) {
            if (folder.isDirectory()) {
                return;
            }
            throw new IllegalArgumentException(decryptString((byte) (encodedBytes[197] + 1), 283, (byte) (encodedBytes[250] - 1)));
        }
        if (folder.mkdirs()) {
            return;
        }
        byte magic = (byte) -encodedBytes[198];
        String string = decryptString(magic, (short) (magic | 64), (byte) encodedBytes[729]);
        throw new IOException(string);
    }

    /**
     * Adds up the lengths of the direct entries only. A null listing yields 0, and any non-file
     * entry raises IllegalStateException, so the folder may hold only plain files.
     */
    private static long computeFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return size;
        }
        for (File file : files) {
            if (!file.isFile()) {
                throw new IllegalStateException(decryptString((byte) encodedBytes[250], 583, (byte) encodedBytes[191]));
            }
            size += file.length();
        }
        return size;
    }

    @Override
    public String put(T item) {
        // Returns the key the item was stored under, or null when the item is invalid or storing
        // fails.
        String result = null;
        synchronized (lock) {
            if (item.isValid()) {
                String fileName = String.valueOf(item.getItemTimestamp());
                File file = new File(folder, fileName);
                // An item with the same timestamp overwrites this file. The old length comes off
                // first, so the length that storeItem adds in its place is not counted twice.
                if (file.exists()) {
                    currentSize -= file.length();
                }

                if (storeItem(item, file)) {
                    result = fileName;
                }
            }
        }

        return result;
    }

    /**
     * Returns true only if the new file still exists after eviction. For example, with a limit of
     * 1024, a current size of 900 and a new 300-byte file, the size becomes 1200 and the oldest
     * files are deleted until the total fits. If the new file has the smallest timestamp, it is
     * deleted itself and the result is false.
     */
    private boolean storeItem(T item, File file) {
        if (!item.isValid()) {
            return false;
        }
        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());

        try {
            persistence.save(item);
        } catch (IOException exception) {
            CaughtExceptionManager.handleException(exception);
            return false;
        }

        currentSize += file.length();
        File oldest = findOldestFile();
        // Evict the oldest files until the folder fits its capacity or the new file itself was evicted.
        while (currentSize > capacityLimit && file.exists()) {
            currentSize -= oldest.length();
            oldest.delete();
            oldest = findOldestFile();
        }

        return file.exists();
    }

    @Override
    public String replace(T item, String timeStamp) throws FileNotFoundException {
        synchronized (lock) {
            File file = new File(folder, timeStamp);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            long length = file.length();
            currentSize -= length;
            if (!storeItem(item, file)) {
                // File.length() is 0 for a missing file. This restores whatever remains, so that
                // remove can subtract it again when it reads and deletes the file.
                currentSize += file.length();
                remove(timeStamp);
                timeStamp = null;
            }
        }
        return timeStamp;
    }

    @Override
    public String replace(T item) throws FileNotFoundException {
        return replace(item, String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Reads the file and deletes it only if the read succeeded. An unreadable file stays on disk
     * and null is returned.
     */
    @Override
    public T remove(String timeStamp) {
        T item;
        synchronized (lock) {
            File file = new File(folder, timeStamp);
            item = loadItemFile(file, true);
        }

        return item;
    }

    @Override
    public T remove(T item) {
        return remove(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Takes the oldest item and discards invalid items along the way. The result is null when the
     * folder is empty or when an oldest file cannot be read, even if newer files remain.
     */
    @Override
    public T remove() {
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }

        T d = remove(oldestKey);
        while (d != null && !d.isValid()) {
            String key = getOldestKey();
            d = key == null ? null : remove(key);
        }
        return d;
    }

    @Override
    public boolean contains(String key) {
        File file = new File(folder, key);
        return file.exists();
    }

    @Override
    public boolean contains(T item) {
        return contains(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Does not take the lock; null when the folder is empty.
     */
    @Override
    public String getOldestKey() {
        File oldest = findOldestFile();
        return oldest == null ? null : oldest.getName();
    }

    @Override
    public String getOldestValidKey() {
        synchronized (lock) {
            File oldest = findOldestFile();
            T d = loadItemFile(oldest, false);

            // An unreadable file is deleted too, so that the next oldest is looked at.
            while (oldest != null && (d == null || !d.isValid())) {
                // For a readable but invalid item, this removing load already deletes the file and
                // subtracts its size. The explicit delete runs only when that read fails.
                if (loadItemFile(oldest, true) == null) {
                    currentSize -= oldest.length();
                    oldest.delete();
                }
                oldest = findOldestFile();
                d = loadItemFile(oldest, false);
            }

            return oldest == null ? null : oldest.getName();
        }
    }

    /**
     * Builds a new persistence object for each read and write. Its second argument comes from the
     * byte table. Subclasses may override this to store items differently.
     */
    protected IPersistence<T> getPersistence(String path) {
        return new SecuredFilePersistence<>(path, decryptString((byte) (encodedBytes[641] + 1), 336, (byte) -encodedBytes[192]));
    }

    /**
     * Reads without deleting. A missing or unreadable file gives null.
     */
    @Override
    public T peek(String timeStamp) {
        T item;
        synchronized (lock) {
            File file = new File(folder, timeStamp);
            item = loadItemFile(file, false);
        }

        return item;
    }

    /**
     * Returns the oldest valid item and leaves it in place, but deletes each invalid item it
     * passes. An unreadable oldest file ends the search with null.
     */
    @Override
    public T peek() {
        String oldestKey = getOldestKey();
        if (oldestKey == null) {
            return null;
        }

        T d = peek(oldestKey);
        while (d != null && !d.isValid()) {
            remove(oldestKey);
            oldestKey = getOldestKey();
            d = oldestKey == null ? null : peek(oldestKey);
        }

        return d;
    }

    private T loadItemFile(File file, boolean removeIfRead) {
        if (file == null) {
            return null;
        }
        T d = readItem(file);
        if (d != null && removeIfRead) {
            // The length must be read before the delete; once the file is deleted, length()
            // returns 0 and the counter would not drop.
            currentSize -= file.length();
            file.delete();
        }

        return d;
    }

    private T readItem(File file) {
        IPersistence<T> persistence = getPersistence(file.getAbsolutePath());

        T data;
        try {
            // A FileNotFoundException is reported to CaughtExceptionManager and becomes a null
            // result.
            data = persistence.read();
        } catch (FileNotFoundException exception) {
            CaughtExceptionManager.handleException(exception);
            data = null;
        }

        return data;
    }

    /**
     * Sorts every entry on each call and returns the first, or null for an empty or failed
     * listing. Long.valueOf throws NumberFormatException for any non-numeric file name.
     */
    private File findOldestFile() {
        File[] files1 = folder.listFiles();
        if (files1 == null || files1.length == 0) {
            return null;
        }
        ArrayList<File> files = new ArrayList<>(Arrays.asList(files1));
        // File names are item timestamps, so the smallest number is the oldest item.
        Comparator<File> comparator = new Comparator<File>() {

            @Override
            public final int compare(File a, File b) {
                // A numeric comparison puts 999 before 1000, where string order would put "1000"
                // first.
                return Long.valueOf(a.getName()).compareTo(Long.valueOf(b.getName()));
            }
        };
        Collections.sort(files, comparator);
        return files.get(0);
    }

    /**
     * Produces 77 - length bytes. The first byte is 119 - magic, and each later byte is the
     * previous one minus the next table byte, read from index start + 4 onward. For example,
     * length 70 gives a 7-character string. The hibyte-0 String constructor maps each byte to the
     * char 0–255, and intern returns the shared instance.
     */
    private static String decryptString(byte magic, int start, int length) {
        int size = 77 - length;
        int index = -1;
        int position = start + 4;
        int baseValue = 119 - magic;
        byte[] result = new byte[size];

        while (true) {
            index++;
            result[index] = (byte) baseValue;
            if (index == size - 1) {
                return new String(result, 0).intern();
            }
            baseValue -= encodedBytes[position];
            position++;
        }
    }

}
