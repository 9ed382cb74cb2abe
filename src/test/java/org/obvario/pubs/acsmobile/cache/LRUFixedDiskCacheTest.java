/*
 * Puts 59 one-byte entries into a disk cache made in a new temporary folder with 60 as its second
 * argument and cleared first. Each key is then expected to read back its own byte, so a clear
 * followed by puts must not mix entries up.
 */
package org.obvario.pubs.acsmobile.cache;

import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LRUFixedDiskCacheTest {

    @Test
    public void afterClearEachKeyOfAFullCacheKeepsItsOwnBytes() throws Exception {
        LRUFixedDiskCache cache = new LRUFixedDiskCache(Files.createTempDirectory("cache").toFile(), 60);
        cache.clear();
        for (int i = 0; i < 59; i++) {
            cache.put("key" + i, new byte[] {(byte) i});
        }
        for (int i = 0; i < 59; i++) {
            assertArrayEquals(new byte[] {(byte) i}, cache.get("key" + i));
        }
    }
}
