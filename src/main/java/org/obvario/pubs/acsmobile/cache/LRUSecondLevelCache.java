/*
 * Stores image bytes as files in an imagecache directory under a given root and tracks keys in an
 * in-memory, access-ordered index capped at cacheSize entries (100 by default). getImageFile maps
 * each key to a file name, and put, get and containsKey all go through it, so a key resolves to
 * the same file each time. Adding to the index past its cap deletes the least recently used
 * entry's file from disk, while containsKey adopts files already on disk into the index. put, get,
 * containsKey and clear synchronize on the instance, and clearCacheIfNeeded wipes everything once
 * the directory holds more than 200 files.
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class LRUSecondLevelCache implements Cache {
	
	private static final String TAG = "LRUSecondLevelCache"; //$NON-NLS-1$
	
	private File secondLevelCacheDir;
	/**
	 * Maps each key to its file's absolute path; eviction from this index also deletes that file
	 * from disk.
	 */
	private LRUCache cache;
	private Bitmap.CompressFormat compressedImageFormat = Bitmap.CompressFormat.PNG;
	private int cachedImageQuality = 75;
	private static final String RELATIVE_CACHE_DIR = "/acsmobile/imagecache"; //$NON-NLS-1$
	
	/**
	 * 
	 * @param cacheRootDir the root cache directory, the cache directory '/acsmobile/imagecache' will be 
	 * created beneath this directory
	 * @param cacheSize the maximum number of entries kept in the in-memory index
	 */
	public LRUSecondLevelCache(File cacheRootDir, int cacheSize) {
		this.secondLevelCacheDir = new File(cacheRootDir, RELATIVE_CACHE_DIR); 
		this.cache = new LRUCache(cacheSize);
		mkdirs();
	}
	
	/**
	 * 
	 * @param cacheRootDir the root cache directory, the cache directory '/acsmobile/imagecache' will be created
	 * beneath this directory
	 */
	public LRUSecondLevelCache(File cacheRootDir) {
		this(cacheRootDir, 100);
	}
	
	@Override
	public void mkdirs() {
		if (!secondLevelCacheDir.exists()) {
			secondLevelCacheDir.mkdirs();
		}
	}

	@Override
	public void clearCacheIfNeeded() {
		if ((this.secondLevelCacheDir != null) && (this.secondLevelCacheDir.isDirectory())) {
			File[] cachedFiles = this.secondLevelCacheDir.listFiles();
  			if (cachedFiles != null) {
  				int numCachedFiles = cachedFiles.length;
  				// The count covers every entry listed in the directory, including files the index
  				// does not hold.
  				if (numCachedFiles > 200) {
  					clear();
  				}
  			}
		}
	}
	
	/**
	 * 
	 * @param key the image url
	 * @return the cache <code>File</code> object corresponding to the
	 * key or null if the key is null
	 */
	@Override
	public File getImageFile(String key) {
		if (key == null) {
			return null;
		}
		
		// determine whether an external or internal image url is being
		// hashed as they require different hashing schemes
		int startIndexOfAcsnetID = key.indexOf("?id="); //$NON-NLS-1$
		String hashedKey;
		if (startIndexOfAcsnetID == -1) {
			// external image url
			hashedKey = Integer.toHexString(key.hashCode());
			return new File(secondLevelCacheDir + "/" + hashedKey); //$NON-NLS-1$
		} 
		
		// internal image url
		String acsnetID = key.substring(startIndexOfAcsnetID + 4, key.length());
		// Path and URL syntax characters become '+', e.g. "a/b.png" becomes "a+b+png", so the name
		// stays a single entry inside the cache directory.
		acsnetID = acsnetID.replaceAll("[.:/,%?&=]", "+"); //$NON-NLS-1$
		return new File(secondLevelCacheDir, acsnetID);
	}

	@Override
	public synchronized void put(String key, byte[] imageBytes) {
		// Recreates the cache directory if it has vanished since construction, so the file can be
		// created.
		mkdirs();
		Log.d(TAG, "put: " + key); //$NON-NLS-1$
		// key must not be null: getImageFile returns null for it and the calls on imageFile below
		// would throw.
		File imageFile = getImageFile(key);
		FileOutputStream fos = null;
		
		try {			
			imageFile.createNewFile();
			fos = new FileOutputStream(imageFile);
			fos.write(imageBytes);
			fos.close();

			// The index learns of the file only after all bytes are written; this put can evict
			// the least recently used entry and delete its file.
			cache.put(key, imageFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			// Opening failed, so nothing was written and the index is left as it was.
			Log.d(TAG, "Cannot write to file: " + imageFile.getAbsolutePath(), e);
		} catch (IOException e) {
			Log.d(TAG, "Error writing to file: " + imageFile.getAbsolutePath(), e);
			// A partly written file is dropped, so containsKey doesn't adopt it.
			cache.remove(key);
			imageFile.delete();
		} finally {
			IOUtils.closeQuietly(fos);
		}
		
	}

	@Override
	public synchronized byte[] get(String key) {
		Log.d(TAG, "get: " + key); //$NON-NLS-1$
		File imageFile = getImageFile(key);
		byte[] data = null;
		// A file absent from disk is a miss even if the index still lists the key.
		if (!imageFile.exists()) {
			return null;
		}
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = new FileInputStream(imageFile);

			// Reads the whole file into memory in 16 KB chunks; the returned array holds the
			// file's full contents.
			byte[] buffer = new byte[16384];
			int length = -1;

			while ((length = is.read(buffer, 0, 16384)) != -1) {
				byteStream.write(buffer, 0, length);
			}
			byteStream.flush();
			data = byteStream.toByteArray();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File: " + imageFile + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
			// Dropping the key after a failed read makes the next containsKey check the disk again
			// instead of trusting the index.
			cache.remove(key);
			return null;
		} catch (IOException e) {
			Log.d(TAG, "Error reading: " + imageFile + " not found.", e); //$NON-NLS-1$ //$NON-NLS-2$
			cache.remove(key);
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return data;
	}
	
	@Override
	public synchronized boolean containsKey(String key) {
		if (key == null) {
			return false;
		}
		
		// An index hit returns true without checking that the file still exists.
		boolean exists = true;
		
		// On an index miss the disk decides: an existing file is adopted into the index, which can
		// evict and delete the least recently used entry's file.
		if (!cache.containsKey(key)) {
			File imageFile = getImageFile(key);
			
			if (!imageFile.exists()) {
				exists = false;
			} else {
				cache.put(key, imageFile.getAbsolutePath());
			}
		}
		
		return exists;
	}

	@Override
	public int size() {
		// Counts indexed entries, not files on disk, so it can be lower than the directory's file
		// count.
		return cache.size();
	}

	@Override
	public synchronized void clear() {
		Log.d(TAG, "clearing cache"); //$NON-NLS-1$
		cache.clear();
		int numCleared = 0;
		if ((this.secondLevelCacheDir != null) && (this.secondLevelCacheDir.isDirectory())) {
  			File[] cachedFiles = this.secondLevelCacheDir.listFiles();
  			if (cachedFiles != null) {
  				int numCachedFiles = cachedFiles.length;
  				// numCleared counts the files listed, whether or not each delete succeeds.
  				numCleared = numCachedFiles;
  				
	  			for (int i = 0; i < numCachedFiles; i++) {
	  				File cachedFile = cachedFiles[i];
	  				cachedFile.delete();
	  			}
  			}
  		}
  		Log.d(TAG, "end clearing cache, cleared " + numCleared + " files");
	}
	
	private static final class LRUCache extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 525863844130676722L;
		private static final int DEFAULT_MAX_CACHE_SIZE = 10;
		private final int maxCacheSize;
		
		public LRUCache() {
			this(DEFAULT_MAX_CACHE_SIZE);
		}
		
		public LRUCache(int maxCacheSize) {
			// true selects access order, so put and get on an entry make it the most recent and
			// the eldest is the least recently used.
			super(maxCacheSize, 0.75f, true);
			this.maxCacheSize = maxCacheSize;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			boolean shouldRemove = false;
			
			// Called by LinkedHashMap after each insertion; with a cap of 100, the 101st distinct
			// key raises size to 101, so the eldest's file is deleted and its entry dropped,
			// bringing size back to 100.
			if (this.size() > maxCacheSize) {
				String absolutePath = eldest.getValue();
				File removedFile = new File(absolutePath);
				removedFile.delete();
				shouldRemove = true;
			}
			
			return shouldRemove;
		}
	}
}
