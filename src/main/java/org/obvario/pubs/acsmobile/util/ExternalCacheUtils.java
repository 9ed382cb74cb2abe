package org.obvario.pubs.acsmobile.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExternalCacheUtils {
	
	private static final String TAG = "ExternalCacheUtils";
	
	private static class FileModificationTimeComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The result is taken from the sign rather than casting the difference to int, so
			// large differences cannot overflow it.
			long v = f1.lastModified() - f2.lastModified();
			if (v < 0) return -1;
			if (v == 0) return 0;
			return 1;
		}
	}

	/**
	 * Renames a file in the application's external cache directory
	 * @param oldName a filename in application's external cache directory to rename
	 * @param newName the new name
	 */
	public static void renameFile(String oldName, String newName) {
		File cacheDir = IOUtils.getApplicationExternalCacheDirectory();
		File oldFile = new File(cacheDir, oldName);
		// The existing destination is deleted first because File.renameTo may fail when the target
		// exists.
		File newFile = new File(cacheDir, newName);
		// clear out the destination file name before rename
		if (newFile.exists()) { newFile.delete(); }
		oldFile.renameTo(newFile);
	}
	

	/**
	 * -1 removes every stale PDF, with no cap.
	 */
	public static void deleteAllStalePDFFiles(final long staleness) {
		deleteStalePDFFiles(staleness, -1);
	}
	
	/**
	 * Delete stale PDFs as well as keeping the max PDFs 
	 * so we don't fill up the sdcard cache. 
	 * 
	 * @param staleness time in milliseconds to consider a PDF stale
	 * @param deletecount -1 deletes all stale PDFs, otherwise deletes at most this many
	 */
	public static void deleteStalePDFFiles(final long staleness, int deletecount) {
		Log.d(TAG, "start deleteStalePDFFiles");
		
		final int MAX_PDF_CACHE_FILES = 10;
		
		List<File> pdfFiles = new ArrayList<File>();
		long now = System.currentTimeMillis();

		// delete stale PDF files
		File cacheDir = IOUtils.getApplicationExternalCacheDirectory();
		if(cacheDir != null && cacheDir.isDirectory()) {
			File[] files = cacheDir.listFiles();
			if(files != null) { 
				int deletedStalePdfCap = 0;
				// Files ending in .download are removed on every pass, regardless of age.
				for(File f : files) {
					// remove leftover .download files
					if(f.getName().endsWith(".download")) f.delete();

					if(f.getName().endsWith(".pdf")) {
						// delete stale files if possible
						long timeSinceAccess = now - f.lastModified();
						if (timeSinceAccess > staleness) {
							// Stale PDFs held back by deletecount are neither deleted here nor
							// counted toward the cache maximum below.
							if(deletecount == -1 || deletedStalePdfCap < deletecount ) {
								Log.d(TAG,"Deleting stale PDF: " + f.getAbsolutePath());
								f.delete();
								deletedStalePdfCap++;
							} else {
								Log.d(TAG,"Holding back on stale PDF due to deletecount: " + f.getAbsolutePath());
							}
						} else {
							// keep track of remaining files in case we
							// also need to remove files to keep count below maximum
							pdfFiles.add(f);
						}

					}
				}
				
				// sort PDF files by least-recently modified to most-recently modified
				Collections.sort(pdfFiles, new FileModificationTimeComparator());
				Log.d(TAG, pdfFiles.toString());
				
				// delete the oldest files in excess of max cached PDF files
				int pdfFilesSize = pdfFiles.size();
				// Only fresh PDFs are counted, sorted oldest first; with 14 fresh files the 4
				// oldest are deleted and the newest 10 remain.
				if (pdfFilesSize > MAX_PDF_CACHE_FILES) {
					final int FILES_TO_DELETE = pdfFilesSize - MAX_PDF_CACHE_FILES;
					int filesDeleted = 0;
					for(int i=0;filesDeleted < FILES_TO_DELETE; i++,filesDeleted++) {
						File fse = pdfFiles.get(i);
						Log.d(TAG,"Too many PDFS (" + FILES_TO_DELETE + "), deleting: " + fse.getAbsolutePath());
						fse.delete();
					}
				}

			} 
		}
		Log.d(TAG, "end deleteStalePDFFiles");
	}


}
