/*
 * Manages the PDF cache directly on the file system with no in-memory index, so every operation
 * rescans or probes the storage directory. init deletes .download files and PDFs older than
 * duration. clearStaleFiles uses pdfFileFilter to select the same old PDFs, and clear deletes
 * every .pdf whatever its age. get returns a file only when it exists and is readable, and only
 * get and put synchronize.
 */
package org.obvario.pubs.acsmobile.manager;

import java.io.File;
import java.io.FileFilter;

import org.obvario.pubs.acsmobile.util.Log;

public class SimplePDFManager implements PDFManager {

    private static final int DEFAULT_SIZE = 10;
    private final int size;
    private static final String TAG = "SimplePDFManager";

    private long duration = 1000L * 60L;
    private final File storageDir;

    /**
     * Logs every entry it sees, rejects names not ending in .pdf, and accepts only those older
     * than duration (60,000 ms), so listFiles returns just the stale PDFs.
     */
    FileFilter pdfFileFilter = new FileFilter() {
        public boolean accept(File file) {
            Log.d(TAG, "Inspecting: " + file.getAbsolutePath());
            if (file.toString().endsWith(".pdf") == false)  {
                return false;
            }
            long lastModified = file.lastModified();
            long now = System.currentTimeMillis();
            return (now - lastModified > duration);
        }
    };

    public SimplePDFManager(File storageDir, int size) {
        this.size = size;
        this.storageDir = storageDir;
    }

    public SimplePDFManager(File storageDir) {
        this(storageDir, DEFAULT_SIZE);
    }

    public void init() {
        final long now = System.currentTimeMillis();
        if (storageDir != null && storageDir.isDirectory()) {
            File[] files = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".download")) {
                        file.delete();
                    }
                    if (file.getName().endsWith(".pdf")) {
                        long lastModified = file.lastModified();
                        if (now - lastModified > duration) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike init, this leaves .download files in place.
     */
    public void clear() {
        if (storageDir != null && storageDir.isDirectory()) {
            File[] files = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".pdf")) {
                        file.delete();
                    }
                }
            }
        }
    }

    public synchronized File get(String path) {
        File file = new File(storageDir, path);
        // Both checks must pass, so a present but unreadable file yields null.
        if (file.canRead() && file.exists()) {
            return new File(storageDir, path);
        } else {
            return null;
        }
    }

    @Override
    public void clearStaleFiles() {
        if (storageDir != null && storageDir.isDirectory()) {
            // The filter already did the suffix and age checks, so the loop just deletes.
            File[] files = storageDir.listFiles(pdfFileFilter);
            if (files != null) {
                for (File file : files) {
                    Log.d(TAG, "Deleting stale PDF: " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    public synchronized void put(String path) {
    }
}
