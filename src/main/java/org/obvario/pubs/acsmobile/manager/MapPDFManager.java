/*
 * Tracks cached PDFs in a storage directory by file name, mapped to a timestamp, in an
 * access-ordered map capped at size entries. init scans the directory once: it deletes leftover
 * .download files and PDFs older than duration, and registers the rest. put registers a newly
 * stored name with the current time. get hands out only tracked names and drops entries whose file
 * has vanished, while clearStaleFiles and clear remove entries and delete the matching files.
 * Every public method synchronizes on the instance because the map is shared state.
 */
package org.obvario.pubs.acsmobile.manager;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.obvario.pubs.acsmobile.util.Log;

public class MapPDFManager implements PDFManager {

    private static final int DEFAULT_SIZE = 10;
    private final int size;
    private final LinkedHashMap<String, Long> map;
    private static final String TAG = null;

    /**
     * Staleness window of 60,000 ms. At now = 100,000 a stamp of 39,999 is stale (60,001 >
     * 60,000), but 40,000 is not.
     */
    private long duration = 1000L * 60L;
    private final File storageDir;

    public MapPDFManager(File storageDir, int size) {
        this.size = size;
        this.storageDir = storageDir;
        // Access-ordered map: once over capacity, the least recently used file is deleted
        this.map = new LinkedHashMap<String, Long>(size, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                // put calls this after inserting, so with size 10 the eleventh distinct name
                // evicts the eldest entry and deletes its file too.
                if (size() > size) {
                    String path = eldest.getKey();
                    new File(storageDir, path).delete();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    public MapPDFManager(File storageDir) {
        this(storageDir, DEFAULT_SIZE);
    }

    public synchronized void init() {
        final long now = System.currentTimeMillis();
        if (storageDir != null && storageDir.isDirectory()) {
            File[] files = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // A .download file is deleted whatever its age; it cannot also match the .pdf
                    // check below.
                    if (name.endsWith(".download")) {
                        Log.d(TAG, "Deleting stale .download: " + name);
                        file.delete();
                    }
                    if (name.endsWith(".pdf")) {
                        long lastModified = file.lastModified();
                        if (now - lastModified > duration) {
                            Log.d(TAG, "Deleting stale .pdf: " + name);
                            file.delete();
                        } else {
                            Log.d(TAG, "Adding to map: " + name);
                            // The file's modification time is stored rather than now, so restored
                            // entries keep aging from when they were written. If more fresh PDFs
                            // exist than size, eviction here already deletes the earliest-listed
                            // ones.
                            this.map.put(name, Long.valueOf(lastModified));
                        }
                    }
                }
            }
        }
    }

    public synchronized void clear() {
        Set<Map.Entry<String, Long>> entrySet = this.map.entrySet();
        Iterator<Map.Entry<String, Long>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            // Removing through the iterator avoids a ConcurrentModificationException; the entry
            // goes before its file is deleted.
            iterator.remove();
            File file = new File(storageDir, key);
            file.delete();
        }
    }

    public synchronized File get(String path) {
        // containsKey does not count as an access in an access-ordered LinkedHashMap, so a hit
        // here leaves eviction order unchanged.
        if (this.map.containsKey(path)) {
            File file = new File(storageDir, path);
            if (file.canRead() || file.exists()) {
                return new File(storageDir, path);
            } else {
                this.map.remove(path);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public synchronized void clearStaleFiles() {
        final long now = System.currentTimeMillis();

        Set<Map.Entry<String, Long>> mapEntrySet = this.map.entrySet();
        Iterator<Map.Entry<String, Long>> iterator = mapEntrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String key = entry.getKey();

            // The stored value is either the put time or the file's modification time from init.
            if (now - entry.getValue().longValue() > duration) {
                Log.d(TAG, "Deleting stale .pdf: " + key);
                iterator.remove();
                File file = new File(storageDir, key);
                file.delete();
            }
        }
    }

    public synchronized void put(String path) {
        long now = System.currentTimeMillis();
        // Re-putting a name refreshes its timestamp and moves it to most recent; a new name may
        // trigger eviction.
        this.map.put(path, Long.valueOf(now));
    }

}
