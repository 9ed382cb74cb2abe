/*
 * Lazily creates one shared MapPDFManager over the directory from
 * IOUtils.getApplicationExternalCacheDirectory. Both methods synchronize on the class, so
 * concurrent callers get the same instance; neither calls init.
 */
package org.obvario.pubs.acsmobile.manager;

import org.obvario.pubs.acsmobile.util.IOUtils;

public class PDFManagerFactory {

    private static PDFManager pdfManager = null;

    public static synchronized void initPDFManager() {
        if (pdfManager == null) {
            pdfManager = new MapPDFManager(IOUtils.getApplicationExternalCacheDirectory());
        }
    }

    public static synchronized PDFManager getPDFManager() {
        if (pdfManager == null) {
            pdfManager = new MapPDFManager(IOUtils.getApplicationExternalCacheDirectory());
        }
        return pdfManager;
    }
}
