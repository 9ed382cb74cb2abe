/*
 * Downloads one PDF at a time in an AsyncTask into a temp file in the external cache, then renames
 * it to the file name taken from the URL. Clients bind through LocalBinder to get the service,
 * then call download and may call cancelDownload. A static AtomicBoolean blocks a second download
 * until finish clears it. Progress and outcome go out on one reused broadcast Intent with the
 * extras "progress", "length", "error" and "fileName". The worker and main threads both write to
 * that Intent.
 */
package org.obvario.pubs.acsmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.obvario.pubs.acsmobile.activity.ASAPAbstractActivity3;
import org.obvario.pubs.acsmobile.asap.HttpConnection;
import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.asap.ResourceForbiddenException;
import org.obvario.pubs.acsmobile.util.ExternalCacheUtils;
import org.obvario.pubs.acsmobile.util.ExternalStorageException;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.MimeUtils;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	public static final String BROADCAST_ACTION = "org.obvario.pubs.acsmobile.DownloadFinishedEvent";

	/**
	 * The same Intent is sent every time, so an extra set earlier (such as "length" or "fileName")
	 * stays in later sends unless it is overwritten.
	 */
	private Intent broadcast = new Intent(BROADCAST_ACTION);

	private final Binder binder = new LocalBinder();

	private DownloadTask downloadTask;

	/**
	 * Static, so the guard holds across service instances; download sets it and only finish clears
	 * it.
	 */
	private static AtomicBoolean isDownloading = new AtomicBoolean(false);
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}


	public void download(URL url) {
		// The check and the set happen as one atomic step, so two calls cannot both start a task;
		// the losing call is only logged.
		if (isDownloading.compareAndSet(false, true)) {
		Log.d(TAG, "download");
			downloadTask = (DownloadTask) new DownloadTask().execute(url);
		} else {
			Log.d(TAG, "download task not finished yet before starting new one");
		}
	}

	public void cancelDownload() {
		if(downloadTask == null) {
			Log.d(TAG, "cancelDownload(): downloadTask = null");
		}
		if(isDownloading.get()) {
			Log.d(TAG, "Canceling downloadTask");
			// cancel(false) does not interrupt the worker thread; the read loop sees the cancel
			// through isCancelled between chunks.
			downloadTask.cancel(false);
		} else {
			Log.d(TAG,"downloadtask already done");
		}
	}

	class DownloadTask extends AsyncTask<URL, Integer, Long> {
		private static final String TAG = "DownloadTask";
		private static final int DEFAULT_BUFFER_SIZE = 4096;
		private File tempFile;
		private String fileName="";

		/**
		 * These codes are mapped to "error" extras in onPostExecute; INTERRUPTED means the worker
		 * has already sent "canceled" and called finish itself.
		 */
		private static final long OK = 0;
		private static final long ERROR = 1;
		private static final long INTERRUPTED = 2;
		private static final long FORBIDDEN = 3;
		private static final long EXTERNAL_STORAGE_ERROR = 4;

		private void deleteFile(File fileToDelete) {
			if (fileToDelete != null)
				fileToDelete.delete();
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "lifecycle: onPreExecute()");
			// Runs on the main thread before doInBackground and resets extras left in the reused
			// Intent by an earlier run.
			broadcast.putExtra("error", "");
			broadcast.putExtra("progress", 0);
		}

		@Override
		protected Long doInBackground(URL... params) {
			Log.d(TAG, "lifecycle: doInBackGround()");
			boolean error = false;
			URL url = params[0];
			fileName = IOUtils.getFileNameFromUrl(url.toString());
			Log.d(TAG,fileName);
			HttpConnector connector = HttpConnectorFactory.getHttpConnector();
			InputStream istream = null;
			OutputStream ostream = null;
			HttpConnection con = null;
			try {
				con = connector.getConnection(url);
				istream = con.getInputStream();
				long length = con.getLength();

				String contentType = con.getContentType();
				Log.d(TAG,"contentType: "+ contentType);
				String mimeType = MimeUtils.getMimeType(contentType);
				Log.d(TAG,"mimeType: "+ mimeType);
				// Any other mime type throws an IOException, which the generic catch below turns
				// into ERROR.
				boolean isPDF = MimeUtils.CONTENT_TYPE_PDF
						.equalsIgnoreCase(mimeType);

				if (isPDF) {
					// The length is cast to int and rides along with every later progress
					// broadcast as the total.
					broadcast.putExtra("length", (int) length);
					tempFile = File.createTempFile("pdf", ".download", IOUtils.ensureExternalCache());
					ostream = new FileOutputStream(tempFile);
				} else {
					throw new IOException("Invalid mime type: " + mimeType
							+ ", must be: " + MimeUtils.CONTENT_TYPE_PDF);
				}

				byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
				long totalBytes = 0;
				int readBytes = 0;
				// If every read fills the 4096-byte buffer, progress is published after chunks 0,
				// 4, 8 and so on, at totals of 4096, 20480 and 36864 bytes.
				int counter = 0;
				while ((readBytes = istream.read(buffer)) != -1 ){
					// The check comes after a read but before the write, so the chunk just read is
					// dropped when cancelled.
					if(isCancelled()) {
						Log.d(TAG,"break out of loop");
						break;
					}
					ostream.write(buffer, 0, readBytes);
					totalBytes += readBytes;
					// only report every fourth chunk
					if (counter % 4 == 0)
						publishProgress((int) totalBytes);
					counter++;
				}
				Log.d(TAG,"flush");
				ostream.flush();
				
				Log.d(TAG,"end flush");

			} catch (ExternalStorageException ex) {
				// The finally block still runs before this return.
				return EXTERNAL_STORAGE_ERROR;
			} catch (ResourceForbiddenException e) {
				Log.d(TAG,
						"Received forbidden from server for: " + url.toString());
				return FORBIDDEN;
			} catch (Exception ex) {
				error = true;
				Log.d(TAG, "Error while downloading PDF: ", ex);
			} finally {
				Log.d(TAG,"finally");
				// A return inside finally replaces any return from the catch blocks, so once the
				// task is cancelled the result is always INTERRUPTED.
				if (isCancelled()) {
					Log.d(TAG,"Stop running downloadtask");
					if(con != null) {
						Log.d(TAG, "start abort connection");
						con.abort();
						Log.d(TAG, "end abort connection");
					}
					IOUtils.closeQuietly(ostream);
					Log.d(TAG, "delete tempfile");
					deleteFile(tempFile);
					Log.d(TAG,"end delete tempfile");
					Log.d(TAG,"broadcast: canceled");
					// The main thread changes and sends the same intent in onProgressUpdate.
					synchronized (broadcast) {
						broadcast.putExtra("error", "canceled");
						sendBroadcast(broadcast);
					}
					Log.d(TAG, "done sending broadcast");
					// Called here on the worker thread; onCancelled then skips its own handling
					// because it receives INTERRUPTED.
					finish();
					return INTERRUPTED;
				}
				Log.d(TAG,"start closeQuietly");
				IOUtils.closeQuietly(istream);
				IOUtils.closeQuietly(ostream);
				Log.d(TAG,"end closeQuietly");
				Log.d(TAG,"end finally");
			}

			// A failed download's partial temp file is removed, so only complete files can be
			// renamed.
			if (error) {
				deleteFile(tempFile);
				return ERROR;
			}

			// The rename happens only for a non-empty file; an empty one is an error.
			if(tempFile != null && tempFile.length() > 0) {
				ExternalCacheUtils.renameFile(tempFile.getName(), fileName);
			} else {
				deleteFile(tempFile);
				return ERROR;
			}
			return OK;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			synchronized (broadcast) {
				broadcast.putExtra("progress", progress);
				sendBroadcast(broadcast);
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.d(TAG, "lifecycle: onPostExecute()");

			// The Long result is unboxed for each == test against a long constant, so the
			// comparison is by value.
			if (result == ERROR) {
				broadcast.putExtra("error", "Error downloading file");
			} else if (result == FORBIDDEN) {
				Log.d(TAG, "broadcast: send forbidden");
				broadcast.putExtra("error", "forbidden");
			} else if (result == EXTERNAL_STORAGE_ERROR) {
				broadcast.putExtra("error", "external_storage_error");
			} else if (result == INTERRUPTED) {
				Log.d(TAG,"interrupted!");
			} else {
				broadcast.putExtra("progress", 1000);
				broadcast.putExtra("error", "");
				// Only the success path sets fileName, so receivers learn the final name of the
				// renamed file.
				broadcast.putExtra("fileName", fileName);
			}
			sendBroadcast(broadcast);
			finish();
		}

		/**
		 * Runs on the worker thread after a cancel it noticed and on the main thread otherwise;
		 * clearing the flag lets the next download() start.
		 */
		private void finish() {
			Log.d(TAG, "finish()");
			ASAPAbstractActivity3.downloadDone = true;
			Log.d(TAG, "stopSelf()");
			isDownloading.set(false);
			// Android does not destroy a started service while clients are still bound to it.
			DownloadService.this.stopSelf();
		}

		/**
		 * A cancel that came after the worker's last check, or before it started, ends the download
		 * here: the worker then did not send "canceled" nor call finish.
		 */
		@Override
		protected void onCancelled(Long result) {
			super.onCancelled(result);
			Log.d(TAG, "lifecycle: onCancelled()");
			// The null test must come first, because comparing a null Long with != INTERRUPTED
			// would unbox it and throw a NullPointerException.
			if (result == null || result != INTERRUPTED) {
				broadcast.putExtra("error", "canceled");
				sendBroadcast(broadcast);
				finish();
			}
		}
	}

}
