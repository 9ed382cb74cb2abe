package org.obvario.pubs.acsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.obvario.pubs.acsmobile.service.DownloadService;
import org.obvario.pubs.acsmobile.service.ExternalStorageService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves out: tabs started from their intents, bound
 * services handing their real binders, and waiting for AsyncTasks that run on real threads.
 */
public class Host {

    public static ACSMobileApplication app() {
        return (ACSMobileApplication) RuntimeEnvironment.getApplication();
    }

    public static void follow(String coden, String name) {
        Journal journal = new Journal();
        journal.setCoden(coden);
        journal.setName(name);
        journal.setAbbreviatedName(name);
        app().getDBAdapter().journalsBulkInsert(Arrays.asList(journal));
        app().getDBAdapter().addJournalSubscription(coden);
    }

    /** Robolectric does not start a TabActivity's tabs: each starts from the intent its tab holds. */
    public static Intent tabIntent(TabHost tabHost, String tag) {
        return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        bindServices();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** bindService hands the services' own binders, as Android does. */
    @SuppressWarnings("unchecked")
    public static void bindServices() {
        Application app = app();
        for (Class<? extends Service> type : new Class[] {ExternalStorageService.class, DownloadService.class}) {
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Runs the action with no network: every connection goes to a proxy on a closed port. */
    public static <T> T offline(Supplier<T> action) {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            return action.get();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /** Waits for the AsyncTasks queued on the serial executor so far, then delivers their results. */
    public static void finishQueuedTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }
}
