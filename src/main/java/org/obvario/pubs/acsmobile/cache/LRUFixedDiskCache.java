/*
 * Keeps entries in reusable slot files named img<slot>.tmp. An access-ordered map links each key
 * to its slot, and a queue holds free slot numbers. put reuses the key's slot or takes a free one,
 * writes the bytes and then maps the key. Inserting a new key may evict the least recently used
 * one and return its slot to the queue. Failed reads and writes unmap the key and free its slot.
 * The map starts empty, so files left by earlier instances are never found.
 */
package org.obvario.pubs.acsmobile.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class LRUFixedDiskCache implements Cache {

    private static final String TAG = "LRUFixedDiskCache";
    /**
     * Access order: map.get and map.put move a key to the most recent end, but containsKey
     * doesn't.
     */
    private LinkedHashMap<String, Integer> map;

    private static final String RELATIVE_CACHE_DIR = "/acsmobile/imagecache";
    private static final int DEFAULT_SIZE = 50;
    private final File secondLevelCacheDir;
    private final int mSize;

    /**
     * Free slot numbers, handed out first in, first out; set to 0..size-1 at start and by clear.
     */
    private Queue<Integer> availableSlots = new LinkedList<>();

    public LRUFixedDiskCache(File cacheDir, final int size) {
        mSize = size;
        secondLevelCacheDir = new File(cacheDir, RELATIVE_CACHE_DIR);

        map = new LinkedHashMap<String, Integer>(size, 0.75f, true) {

            @Override
            public boolean removeEldestEntry(Map.Entry<String, Integer> entry) {

                // Runs after each insertion, so the map keeps at most size-1 keys. With size 3 and
                // keys a, b, c put in that order, inserting c gives 3 entries, which is over 2. So
                // a is evicted and its slot 0 goes back to the queue. The evicted file stays on
                // disk until its slot is written again.
                if (size() > size - 1) { // if adding a new entry will exceed the maximum size
                    int slot = entry.getValue();
                    availableSlots.add(slot); // add the slot to the available queue
                    Log.d(TAG, "Added slot: " + slot);

                    return true; // Delete the oldest entry in the map
                }

                return false;
            }

        };

        mkdirs();
        setupQueue(size);

    }

    public LRUFixedDiskCache(File cacheDir) {
        this(cacheDir, DEFAULT_SIZE);
    }

    private void setupQueue(int size) {
        availableSlots.clear();
        for (int i=0;i<size;i++) {
            availableSlots.add(i);
        }
    }

    @Override
    public synchronized void clear() {
        // Only the map and the queue are reset; the slot files stay on disk and are overwritten as
        // slots are reused.
        map.clear();
        setupQueue(mSize);
    }

    @Override
    public synchronized boolean containsKey(String key) {
        Log.d(TAG, "containsKey: " + map.containsKey(key));
        // Answers from the map alone, so a key counts as present even if its file is gone.
        return map.containsKey(key);
    }

    @Override
    public synchronized byte[] get(String key) {
        Log.d(TAG, "get: " + key);

        byte[] buf = null;

        // getImageFile's map.get also marks this key as most recently used.
        File f = getImageFile(key);

        // A key with no file on disk gives null but stays mapped.
        if (f != null && f.exists()) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int nRead;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(f);

                int bufSize = 1024 * 16; // 16k buffer
                byte[] readBuf = new byte[bufSize];
                while ((nRead = inputStream.read(readBuf, 0, bufSize)) != -1) {
                    byteBuffer.write(readBuf, 0, nRead);
                }
                byteBuffer.flush();
                buf = byteBuffer.toByteArray();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File: " + f + " not found.");
                // After a failed read, the key is dropped and its slot is freed for the next put.
                Integer slot = map.get(key);
                availableSlots.add(slot);
                map.remove(key);

            } catch (IOException e) {
                Log.d(TAG, "Error reading: " + f + " not found.", e);
                Integer slot = map.get(key);
                availableSlots.add(slot);
                map.remove(key);
            }finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        
        return buf;

    }

    private String generateImageFile(int slot) {
        return "img" + slot + ".tmp";
    }

    @Override
    public File getImageFile(String url) {
        Integer slot = map.get(url);
        if (slot != null) {
            return new File(secondLevelCacheDir, generateImageFile(slot));
        }else {
            return null;
        }
    }

    @Override
    public void mkdirs() {
        if (!secondLevelCacheDir.exists()) {
            secondLevelCacheDir.mkdirs();
        }
    }

    /**
     * An existing key keeps its slot, so rewriting it overwrites the same file. A new key takes
     * the oldest free slot, or a random slot in 0..mSize-1 when the queue is empty.
     */
    private int getSlot(String key) {
        Integer temp = map.get(key);
        int slot;
        if (temp == null) {
            temp = availableSlots.poll();
            if (temp == null) {
                slot = new Random().nextInt(mSize);
            }else {
                slot = temp;
            }
        }else {
            slot = temp;
            Log.d(TAG, "reuse slot: " + slot);
        }
        return slot;
    }
    @Override
    public synchronized void put(String key, byte[] bytes) {

        // ensure that the directory exists
        mkdirs();

        Log.d(TAG, "put: " + key);

        int slot = getSlot(key);
        FileOutputStream fos = null;
        File tmpFile = null;

        try {
            Log.d(TAG, "put slot: " + slot);
            tmpFile = new File(secondLevelCacheDir, generateImageFile(slot));
            fos = new FileOutputStream(tmpFile);
            fos.write(bytes);
            // The key is mapped only after its write succeeds, so a failed write leaves it
            // unmapped. For a new key, this insert can evict the eldest.
            map.put(key, slot);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + tmpFile, e);
            availableSlots.add(slot);
            map.remove(key);
        } catch (IOException e) {
            Log.d(TAG, "Error writing: " + tmpFile, e);
            availableSlots.add(slot);
            map.remove(key);
        }finally {
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clearCacheIfNeeded() {
    }
}
