package org.obvario.pubs.acsmobile.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

/**
 * Each key maps to the absolute path of its own temp file. The map lives only in memory, so
 * entries do not survive a restart.
 */
public class LRUDiskCache implements Cache {

    private static final String TAG = "LRUDiskCache";

    private static final String RELATIVE_CACHE_DIR = "/acsmobile/imagecache";
    private static final int DEFAULT_SIZE = 50;

    private final File secondLevelCacheDir;
    private Map<String, String> map;

    public LRUDiskCache(File cacheDir) {
        this(cacheDir, DEFAULT_SIZE);
    }

    @SuppressWarnings("serial")
    public LRUDiskCache(File cacheDir, final int size) {
        // The leading slash still resolves under cacheDir, because File(parent, child) joins the
        // two.
        secondLevelCacheDir = new File(cacheDir, RELATIVE_CACHE_DIR);

        // Using a LinkedHashMap to track the key placed into the cache
        // the LinkedHashMap is initialized to remove the eldest entry after the cache size is exceeded.
        map = new LinkedHashMap<String, String>(size, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // With size 50, the 51st distinct key evicts the eldest entry. The entry is
                // dropped only if its file is deleted; otherwise it stays and the map grows past
                // size.
                if (size() > size) { // Check for eldest entry in the cache
                    String path = eldest.getValue();
                    File delFile = new File(path);
                    return delFile.delete(); // Delete the cached file if possible and clear the cache entry
                }
                return false;
            }
        };

        mkdirs();
    }

    @Override
    public boolean containsKey(String key) {
        boolean b;

        if (map.containsKey(key)) {
            b = true;
        }else {
            File f = getImageFile(key);
            // getImageFile reads only the map, so for an unknown key f is null and this result is
            // always false.
            b = f != null && f.exists();
            if (b) {
                map.put(key, f.getAbsolutePath());
            }
        }
        return b;
    }

    @Override
    public byte[] get(String key) {
        Log.d(TAG, "get: " + key);

        if (containsKey(key)) {
            File f = getImageFile(key);

            if (f != null) {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int nRead;
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(f);

                    int bufSize = 1024 * 16;
                    byte[] buf = new byte[bufSize];
                    while ((nRead = inputStream.read(buf, 0, bufSize)) != -1) {
                        byteBuffer.write(buf, 0, nRead);
                    }
                    byteBuffer.flush();
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
                // A read error gives null, as a missing key does.
                return byteBuffer.toByteArray();
            }
        }

        return null;
    }

    @Override
    public void put(String key, byte[] bytes) {
        Log.d(TAG, "put: " + key);

        File tmpFile = null;
        FileOutputStream fos = null;
        try {
            // createTempFile picks a unique name, so each put writes a new file. Putting an
            // existing key repoints it to that file and deletes the old one.
            tmpFile = File.createTempFile("img", null, secondLevelCacheDir);
            fos = new FileOutputStream(tmpFile);
            fos.write(bytes);
            fos.close();
            // The mapping is stored after the write, and this put may trigger an eviction.
            String old = map.put(key, tmpFile.getAbsolutePath());
            if (old != null) {
                new File(old).delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is never mapped.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public File getImageFile(String url) {
        String path = map.get(url);
        if (path != null) {
            return new File(path);
        }else {
            return null;
        }
    }

    @Override
    public void mkdirs() {
        secondLevelCacheDir.mkdirs();
    }

    @Override
    public void clearCacheIfNeeded() {
    }

    @Override
    public void clear() {
    }
}
