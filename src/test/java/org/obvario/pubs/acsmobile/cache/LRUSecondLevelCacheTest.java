/*
 * Checks eviction in the second-level cache, which stores byte arrays under graphic URLs, each in
 * its own file. Built with a size of 2, a third put must drop the eldest entry from both the
 * lookup and the disk, while the other two keep their bytes.
 */
package org.obvario.pubs.acsmobile.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LRUSecondLevelCacheTest {

    /**
     * Keys are full graphic URLs, and getImageFile is expected to give the file that holds each
     * entry.
     */
    private static final String URL = "https://mobileservice.obvario.org/iapps/MobileDelivery/GetGraphic?id=jacsat/";

    @Test
    public void anEntryPastTheSizeEvictsTheEldestEntryAndDeletesItsFile() throws Exception {
        LRUSecondLevelCache cache = new LRUSecondLevelCache(Files.createTempDirectory("cache").toFile(), 2);
        cache.put(URL + "a.gif", new byte[] {1});
        cache.put(URL + "b.gif", new byte[] {2});
        // The file handle is taken before the eviction, so the test can see that the file itself
        // is deleted and not only the entry.
        File a = cache.getImageFile(URL + "a.gif");
        assertTrue(a.isFile());
        // a.gif was put first and never read again, so it is the eldest when c.gif makes three.
        cache.put(URL + "c.gif", new byte[] {3});
        assertFalse(a.exists());
        assertFalse(cache.containsKey(URL + "a.gif"));
        assertNull(cache.get(URL + "a.gif"));
        assertArrayEquals(new byte[] {2}, cache.get(URL + "b.gif"));
        assertArrayEquals(new byte[] {3}, cache.get(URL + "c.gif"));
    }
}
