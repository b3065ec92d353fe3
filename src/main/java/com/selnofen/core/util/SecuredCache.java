/*
 * Keeps values in memory only as serialized, compressed and encrypted bytes held in an LruCache,
 * keyed by string. put turns a value into bytes with SerializeUtility, encrypts them with
 * SecureUtility and stores them wrapped in a ByteArrayWrapper. get and remove do the reverse:
 * decrypt, then deserialize. The LRU size of each entry comes from the original value's
 * ISizable.sizeOf(), so sizing an entry also decrypts and deserializes it.
 */
package com.selnofen.core.util;

import com.selnofen.core.security.SecureUtility;

/**
 * Cache which works with in memory retaining extra ecnryption to store.
 */
public class SecuredCache<V extends ISizable> implements ICache<String, V>
{
    /**
     * Each value here is a ByteArrayWrapper holding encrypted bytes, never a plain V.
     */
    private LruCache cache;
    private final SecureUtility encryptor;
    private final SerializeUtility serializer;

    public SecuredCache(int size, String key)
    {
        // The sizeOf override reads the encryptor and serializer fields, which are assigned only
        // after this cache object is built, so it depends on not being called before the
        // constructor finishes.
        cache = new LruCache(size)
        {
            @Override
            protected final int sizeOf(Object k, Object v)
            {
                ByteArrayWrapper bytesWrapper = ((ByteArrayWrapper) v);

                byte[] encrypted = bytesWrapper.getBytes();
                byte[] decrypted = encryptor.decrypt(encrypted);

                Object originalValue = serializer.fromBytes(decrypted);

                // The size counts the original value, not the encrypted byte length.
                return ((ISizable) originalValue).sizeOf();
            }
        };

        encryptor = new SecureUtility(key);
        serializer = new SerializeUtility();
    }

    @Override
    public V get(String key)
    {
        // A null key returns null without touching the cache.
        switch (key == null ? 1 : 0)
        {
            case 1:
                return null;
            default:

        }

        ByteArrayWrapper wrapper = (ByteArrayWrapper) this.cache.get(key);

        switch (wrapper == null ? 1 : 0)
        {
            case 1:
                return null;
            default:
                byte[] encrypted = wrapper.getBytes();
                // Decryption has to come before deserialization, the reverse of the order in put.
                byte[] decrypted = this.encryptor.decrypt(encrypted);
                return (V) serializer.fromBytes(decrypted);
        }
    }

    @Override
    public void put(String key, V value)
    {
        // A null key or a null value throws NullPointerException with a message built by
        // decodeMessage, so no entry is stored.
        switch (key == null ? 1 : 0)
        {
            case 1:
                throw new NullPointerException(decodeMessage(-1,(byte) 0,(byte) 0).intern());
            default:
                switch (value == null ? 1 : 0)
                {
                    case 1:
                        throw new NullPointerException(decodeMessage(-1,(byte) 0,(byte) 0).intern());
                    default:
                        // The value is serialized and compressed first, then the result is
                        // encrypted.
                        byte[] data = serializer.toBytes(value);
                        data = encryptor.encrypt(data);

                        ByteArrayWrapper wrapper = new ByteArrayWrapper(data);

                        this.cache.put(key, wrapper);
                }
        }

    }

    @Override
    public V remove(String key)
    {
        // Unlike get, a null key here throws, through the case 1 branch that follows default.
        switch (key == null ? 1 : 0)
        {
            default:
                // A missing key returns null; otherwise the removed entry is decrypted and
                // deserialized back into its value.
                ByteArrayWrapper wrapper = (ByteArrayWrapper) this.cache.remove(key);
                if (wrapper == null)
                {
                    return null;
                }
                byte[] encrypted = wrapper.getBytes();
                byte[] decrypted = encryptor.decrypt(encrypted);
                return (V) serializer.fromBytes(decrypted);
            case 1:
                throw new NullPointerException(decodeMessage(-1,(byte) 0,(byte) 0).intern());
        }
    }

    @Override
    public int size()
    {
        return this.cache.size();
    }

    @Override
    public void clearAll()
    {
        this.cache.clearAll();
    }

    private static final byte[] stringTable={113,6,41,-88,6,-20,89,-29,0,29,-78,-7,9,0,76,-92,0,92,-86,21,-11,-9,16,69,-29,0,29,-78,-7,9,0};
    
    /**
     * The arguments are mapped to a table position, a length and a seed; for example, (-1, 0, 0)
     * gives start 3, length 28 and seed 107.
     */
    private static String decodeMessage(int x, byte y, byte z)
    {
        return decodeMessageHelper(x + 4, 28 - y * 2, z * 3 + 107);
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
        
        // With a high byte of 0, this String constructor makes each char the unsigned value of its
        // byte, from 0 to 255.
        return new String(data, 0);
    }
}
