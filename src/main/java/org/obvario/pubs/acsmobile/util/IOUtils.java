/*
 * Static helpers for app files. The closeQuietly overloads close streams and connections and log
 * any failure instead of throwing it. The storage methods resolve fixed subdirectories under the
 * external storage root, create them with a .nomedia file on first use, and check that they can be
 * written. The save methods write the whole byte array and close the stream in a finally block;
 * the external one runs the ensure step first. The delete methods only build the path and remove
 * the file, with no checks.
 */
package org.obvario.pubs.acsmobile.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.asap.HttpConnection;

/**
 * Simple Utility class for performing common IO operations in a single method call.
 *
 */
public class IOUtils {
	private static final String TAG = "IOUtils";
	
	/**
	 * Closes this stream and handles any IOException by logging a warning.
	 * 
	 * @param is
	 */
	public static void closeQuietly(InputStream is) {
		// A null stream is accepted, so a finally block can pass a variable that was never
		// assigned because opening failed.
		if (is == null)
			return;
		
		try {
			is.close();
		} catch (IOException e) {
			Log.w(TAG, "Error closing stream", e);
		}
	}
	
	/**
	 * Closes this stream and handles any IOException by logging a warning.
	 * 
	 * @param os
	 */
	public static void closeQuietly(OutputStream os) {
		if (os == null)
			return;
		
		try {
			os.close();
		} catch (IOException e) {
			Log.w(TAG, "Error closing stream", e);
		}
	}
	
	/**
	 * Closes this connection and handles any Exception thrown during closing by logging a warning.
	 * 
	 * @param connection
	 */
	public static void closeQuietly(HttpConnection connection) {
	    if (connection == null)
	        return;
	    
	    // Same null rule as the stream overloads, but any Exception from close is logged and
	    // swallowed, not just IOException.
	    try {
            connection.close();
        } catch (Exception e) {
            Log.w(TAG, "Error closing connection", e);
        }
	}

	/**
	 * Only builds the path: the directory may not exist, and the mount state is not checked.
	 */
	public static File getApplicationExternalCacheDirectory() {
	    Log.d(TAG,  Environment.getExternalStorageDirectory().getAbsolutePath());
	    return new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_CACHE_DIRECTORY);
	}

	public static File getApplicationExternalStorageDirectory() {
	    Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());
        return new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_STORAGE_DIRECTORY);
    }

	/**
	 * Fails with ExternalStorageException when the media isn't mounted or the cache directory
	 * can't be created or written.
	 */
	public static File ensureExternalCache() throws ExternalStorageException {
        return ensureExternalStorage(Constants.EXTERNAL_CACHE_DIRECTORY);
    }
    
    private static File ensureExternalStorage(String storageDir) throws ExternalStorageException {
        if (storageDir == null)
            throw new NullPointerException("External storage directory may not be null");
        
        // Comparing with MEDIA_MOUNTED rejects read-only and every other state.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new ExternalStorageException("Media is not mounted");

        // The name is resolved under the external storage root, e.g. "x" gives <root>/x.
        File file = new File(Environment.getExternalStorageDirectory(), storageDir);
        Log.d(TAG, file.getAbsolutePath());
        if (!file.exists()) {
            // A false result from mkdirs means the directory was not created, and this is reported
            // as not writable.
            boolean created = file.mkdirs();
            if (!created)
                throw new ExternalStorageException("External Storage directory is not writable");
            try {
                // An empty .nomedia file tells the media scanner to skip this directory. The
                // boolean from createNewFile is ignored, so only an IOException fails the call.
                new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
                throw new ExternalStorageException("Error creating .nomedia file");
            }
        } else if (!file.canWrite()) {
            throw new ExternalStorageException("External Storage directory is not writable");
        }

        return file;
    }

	public static File ensureExternalStorage() throws ExternalStorageException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new ExternalStorageException("Media is not mounted");

		File file = getApplicationExternalStorageDirectory();
		Log.d(TAG, file.getAbsolutePath());
		if (!file.exists()) {
		    boolean created = file.mkdirs();
		    if (!created)
		        throw new ExternalStorageException("External Storage directory is not writable");
		    try {
		        new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
                throw new ExternalStorageException("Error creating .nomedia file");
            }
		} else if (!file.canWrite()) {
			throw new ExternalStorageException("External Storage directory is not writable");
		}
		
		return file;
	}

	/**
	 * Never throws. It returns false unless the media is mounted, true once a newly made directory
	 * gets its .nomedia file, and otherwise whatever canWrite reports.
	 */
	public static boolean hasWritableExternalStorage() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        File file = getApplicationExternalStorageDirectory();
	        // If the path isn't a directory and mkdirs fails, control falls through to canWrite.
	        if (!file.isDirectory() && file.mkdirs()) {
	            try {
                    new File(file, ".nomedia").createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Error creating .nomedia file");
                    return false;
                }
                return true;
	        }
	        return file.canWrite();
	    }
	    return false;
	}
	
	/**
	 * Saves byte-array image data to the app's external files directory.
	 *
	 * @param fileName
	 * @param data
	 * @throws IOException
	 */
	public static void saveImageToExternalStorage(String fileName, byte[] data) throws IOException {
	    // Storage problems surface before any file is opened. A file with the same name is
	    // overwritten.
	    File dir = ensureExternalStorage();
	    File file = new File(dir, fileName);
	    FileOutputStream fos = null;

	    try {
	        fos = new FileOutputStream(file);
	        fos.write(data);
	        fos.flush();
	        // Closing here lets a close error reach the caller. The finally call closes the stream
	        // again, which has no effect on a closed FileOutputStream, and it also covers a write
	        // that threw.
	        fos.close();
	    } finally {
	        IOUtils.closeQuietly(fos);
	    }
	}

	public static void deleteFromExternalCache(String fileName) {
        File dir = getApplicationExternalCacheDirectory();
        File file = new File(dir, fileName);
        // The result of delete is dropped, so a missing file or a failed deletion goes unreported.
        file.delete();
	}

	public static void deleteImageFromExternalStorage(String fileName) {
		File dir = getApplicationExternalStorageDirectory();
		File file = new File(dir, fileName);
		file.delete();
	}
	
	/**
	 * Extracts the filename from an asap pdf url.
	 * 
	 * @return
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null)
			return url;
		
		int i = url.indexOf("10.1021/");
		if (i == -1)
			return null;
		
		String fileName = url.substring(i + 8);
		fileName +=".pdf";
		
		return fileName;
	}

	
	/**
	 * Saves byte-array image data to the app's internal files directory.
	 * 
	 * @param fileName
	 * @param data
	 * @param mContext
	 * @throws IOException
	 */
	public static void saveImageToInternalStorage(String fileName, byte[] data, Context mContext) throws IOException {
		// The path is under Context.getFilesDir(), and no directory checks are made first.
		File file = new File(mContext.getFilesDir(), fileName);
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
		} finally {
		    IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Deletes a file from the app's internal files directory.
	 * 
	 * @param fileName
	 * @param mContext
	 */
	public static void deleteImageFromInternalStorage(String fileName, Context mContext) {
		File file = new File(mContext.getFilesDir(), fileName);
		file.delete();
	}
}
