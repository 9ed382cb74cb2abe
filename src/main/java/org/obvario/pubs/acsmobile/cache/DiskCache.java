/*
 * Stores each key's bytes in a file inside an acsmobile/imagecache directory under the given
 * directory. The file is named by the hex form of the key's hashCode. put writes the file and
 * records the key in an in-memory map. containsKey answers from the map, or else from whether the
 * file exists, and records hits. get reads the file whatever the map holds.
 */
package org.obvario.pubs.acsmobile.cache;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class DiskCache implements Cache {

    private static final String TAG = "DiskCache";

    private static final int MAX_ENTRIES = 10;

    private Bitmap.CompressFormat compressedImageFormat = Bitmap.CompressFormat.PNG;
    private int cachedImageQuality = 75;
    private String secondLevelCacheDir;
    /**
     * Keys known to have a file; every value stored is true, so only presence matters.
     */
    private Map<String, Boolean> map = new HashMap<>();

    public DiskCache(File externalCacheDir) {
        secondLevelCacheDir = externalCacheDir + "/acsmobile/imagecache";
        new File(secondLevelCacheDir).mkdirs();
    }

    @Override
    public synchronized void mkdirs() {
        new File(secondLevelCacheDir).mkdirs();
    }

    @Override
    public File getImageFile(String url) {
        // Key "a" has hashCode 97, so its file is "61"; a hashCode of -1 gives "ffffffff".
        String hash = Integer.toHexString(url.hashCode());
        File f = new File(secondLevelCacheDir + "/" + hash);
        return f;
    }

    @Override
    public synchronized void put(String url, byte[] bytes) {
        Log.d(TAG, "put: " + url);

        File f = getImageFile(url);
        FileOutputStream fos = null;
        try {
            // createNewFile does nothing if the file exists, and FileOutputStream then truncates
            // it, so a second put of a key overwrites its earlier bytes.
            f.createNewFile();
            fos = new FileOutputStream(f);
            fos.write(bytes);
            fos.close();
            // The key is recorded only after a full write.
            map.put(url, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is dropped, so containsKey doesn't find it on disk.
            map.remove(url);
            f.delete();
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }


    @Override
    public synchronized byte[] get(String url){
        Log.d(TAG, "get: " + url);

        File f = getImageFile(url);
        if (f.exists()) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int nRead;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(f);

                // Copies in 16 KiB chunks until read returns -1 at end of file.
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
            // A read error gives null, as a missing file does.
            return byteBuffer.toByteArray();
        }
        return null;
    }

    @Override
    public synchronized boolean containsKey(String key) {
        boolean b = false;
        if (map.containsKey(key)) {
            b = true;
        }else {
            File f = getImageFile(key);
            // A file from an earlier instance is found here and then remembered, so later checks
            // skip the disk.
            b = f.exists();
            if (b) {
                map.put(key, true);
            }
        }
        return b;
    }

    @Override
    public int size() {
        // Counts map entries, meaning keys put or found by containsKey in this instance, not files
        // on disk.
        return map.size();
    }

    @Override
    public void clearCacheIfNeeded(){
    }

    @Override
    public void clear() {
        Log.d(TAG, "clearing cache");
    }
}
