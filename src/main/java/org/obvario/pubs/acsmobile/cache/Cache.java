/*
 * Keyed byte-array store whose entries map to files, with size and clearing operations.
 */
package org.obvario.pubs.acsmobile.cache;

import java.io.File;

public interface Cache {
    void mkdirs();
    File getImageFile(String key);
    void put(String key, byte[] value);
    byte[] get(String key);
    boolean containsKey(String key);
    int size();
    void clearCacheIfNeeded();
    void clear();
}
