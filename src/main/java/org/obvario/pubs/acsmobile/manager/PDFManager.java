/*
 * Contract for a cache of PDF files kept by name in a storage directory.
 */
package org.obvario.pubs.acsmobile.manager;

import java.io.File;

public interface PDFManager {

    void init();
    void clear();
    void clearStaleFiles();
    File get(String path);
    void put(String path);
}
