/*
 * Binds the PDF download service through a connection and copies every broadcast it sends into a
 * list. It then waits on the main looper until the last broadcast marks an end: a progress of 1000
 * or a non-empty error. The tests cover a repeated start, a cancel that comes after the file is
 * written, a page that is not a PDF, and unmounted external storage. Before a second download each
 * test clears the list, so that last() waits for the new download's end.
 */
package org.obvario.pubs.acsmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The PDF download, with the service bound as the abstract screen binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Extras are copied into a new Bundle as they arrive, so later changes to a reused intent do
     * not alter entries already recorded.
     */
    private final List<Bundle> broadcasts = new ArrayList<>();
    private DownloadService service;
    private final ASAPJournal article = new ASAPJournal();

    @Before
    public void bind() {
        // The DOI sets the file name: the saved PDF is expected to be named after the part after
        // the slash plus .pdf, here ja501001.pdf.
        article.setDoi("10.1021/ja501001");
        // The receiver is registered during setup, before any download starts, so the first
        // progress broadcast is not missed.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new Bundle(intent.getExtras()));
            }
        }, new IntentFilter(DownloadService.BROADCAST_ACTION));
        Host.bindServices();
        Host.app().bindService(new Intent(Host.app(), DownloadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The local binder hands back the service object itself, so the tests call its
                // methods directly.
                service = ((DownloadService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs only when the looper delivers it, so no test may start
        // before it has set service.
        Host.idleUntil("the binding", () -> service != null);
    }

    private Bundle last() {
        // The error extra is read on every broadcast. It must be present, even if empty, or
        // getString gives null and isEmpty throws.
        Host.idleUntil("the end of the download", () -> !broadcasts.isEmpty()
                && (broadcasts.get(broadcasts.size() - 1).getInt("progress") == 1000
                        || !broadcasts.get(broadcasts.size() - 1).getString("error").isEmpty()));
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void pdfIsStoredInTheExternalCacheWithProgressBroadcasts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same URL is requested twice in a row, and the second call is expected to start no
        // second worker while the first is running.
        service.download(new URL(article.getFullTextPdfUrl()));
        service.download(new URL(article.getFullTextPdfUrl()));
        Bundle done = last();
        assertEquals("ja501001.pdf", done.getString("fileName"));
        // The PDF is expected in the app's external cache directory, and the final broadcast's
        // length must equal the file's size.
        File pdf = new File(IOUtils.getApplicationExternalCacheDirectory(), "ja501001.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertEquals(pdf.length(), done.getInt("length"));
        // The pause gives any second worker time to run before the looper is drained again, so a
        // stray extra broadcast would be counted.
        Thread.sleep(300);
        Host.idleUntil("no second download", () -> true);
        // One progress broadcast and the final one: the second call started nothing. (Robolectric
        // delivers the service's reused intent as it stands when delivered.)
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void aCancelAfterTheLastReadStillEndsTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = new File(IOUtils.getApplicationExternalCacheDirectory(), "ja501001.pdf");
        pdf.delete();
        // The old file is removed first, so that the file appearing shows the worker has written
        // it.
        service.download(new URL(article.getFullTextPdfUrl()));
        // The worker is done, its result not yet delivered to the main thread.
        while (!pdf.isFile()) {
            Thread.sleep(10);
        }
        // The extra pause lets the worker finish before the cancel. The cancel must still end with
        // a broadcast whose error is canceled, and must leave the service able to download again.
        Thread.sleep(100);
        service.cancelDownload();
        assertEquals("canceled", last().getString("error"));

        // Without clearing, last() would return the canceled broadcast at once instead of waiting
        // for the new download.
        broadcasts.clear();
        service.download(new URL(article.getFullTextPdfUrl()));
        assertEquals("ja501001.pdf", last().getString("fileName"));
    }

    @Test
    public void anythingButAPdfOrUnmountedStorageIsAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The full-text URL serves an HTML page, not a PDF, and the service is expected to report
        // this with its generic download error.
        service.download(new URL(article.getFullTextUrl()));
        assertEquals("Error downloading file", last().getString("error"));

        broadcasts.clear();
        // With external storage unmounted, even a valid PDF URL is expected to end with the
        // external_storage_error code.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        service.download(new URL(article.getFullTextPdfUrl()));
        assertEquals("external_storage_error", last().getString("error"));
    }
}
