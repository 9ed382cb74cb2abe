/*
 * Loads images for ImageViews off the UI thread and delivers them through an ImageLoadedListener.
 * loadImage returns a bitmap scaled with 320 and 220 at once when the Cache holds bytes for the
 * url. Otherwise it queues a request for the view, replacing any earlier pending request for that
 * view, and returns null. One worker thread, run by startThread and ended by stopThread, takes
 * requests in order. It downloads and scales each image, caches the raw bytes, and posts the
 * listener call to the Handler made in the constructor. The result is dropped if the view was
 * queued again meanwhile.
 */
package org.obvario.pubs.acsmobile.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.cache.Cache;
import org.obvario.pubs.acsmobile.util.ImageUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class ImageThreadLoader11 {

  private static final String TAG = "ImageThreadLoader";
  /**
   * Pause in milliseconds before each take, so the worker handles at most about 1000 / 500 = 2
   * requests per second.
   */
  private static final int THREAD_SLEEP = 500;
  private final BlockingQueue<QueueItem> queue;
  private final Handler handler;
  private final Cache cache;
  private Thread thread;
  private String pUri = null;
  /**
   * Set by the worker when it takes an item and cleared on the handler's thread after the posted
   * callback runs.
   */
  private QueueItem currentQueueItem = null;
  private QueueRunner runner = new QueueRunner();
  private HttpConnector httpConnector = HttpConnectorFactory.getHttpConnector();
  /**
   * Written by startThread and stopThread and read by the worker loop on another thread, hence
   * volatile.
   */
  private volatile boolean stopped = false;

  public ImageThreadLoader11(Cache c) {
    queue = new LinkedBlockingQueue<QueueItem>();
    handler = new Handler();
    cache = c;
  }

  /**
   * Views are compared by identity, so this is true only when a pending request targets this very
   * view instance.
   */
  private synchronized boolean inQueue(ImageView v) {
    for (QueueItem q : queue) {
      if (q.getImageView() == v) {
        return true;
      }
    }

    return false;
  }

  /**
   * A null or empty url returns null without queueing. If new URL throws, the earlier requests for
   * this view have already been removed.
   */
  public Bitmap loadImage(ImageView image, String url, ImageLoadedListener imageLoadedListener) throws MalformedURLException {
    if (url == null || "".equals(url)) {
      return null;
    }

    synchronized (this) {
      if (cache.containsKey(url)) {
        byte[] cachedImage = cache.get(url);

        if (cachedImage != null) {
          Log.d(TAG, "returning cached image for: " + url);
          Log.d(TAG, "image size: " + cachedImage.length);
          return ImageUtils.scaleImage(cachedImage, 320, 220);
        }
      }

      // Keeps only the newest request per view, so a recycled view is not filled with an older
      // url. The queue's iterator is weakly consistent, so removing inside the loop is allowed.
      for (QueueItem q : queue) {
        if (q.getImageView() == image) {
          Log.d(TAG, "removing queue item with same imageview");
          queue.remove(q);
        }
      }

      QueueItem qItem = new QueueItem();
      qItem.setUrl(new URL(url));
      qItem.setListener(imageLoadedListener);
      qItem.setImageView(image);

      Log.d(TAG, "Added to queue: " + url);

      try {
        synchronized (this) {
          // Duplicate detection rests on QueueItem's equals.
          if (!queue.contains(qItem)) {
            queue.put(qItem);
          } else {
            Log.d(TAG, "queue already contains: " + qItem);
          }
        }
      } catch (InterruptedException e) {
        Log.d(TAG, "Interrupted.");
      }

      return null;
    }
  }

  /**
   * Does nothing while a thread exists. It resets stopped so that a start after stopThread runs
   * again.
   */
  public void startThread() {
    if (thread == null) {
      Log.d(TAG, "starting new thread");
      stopped = false;
      thread = new Thread(runner);
      thread.start();
    }
  }

  /**
   * The interrupt wakes the worker from sleep or take, which ends its loop. The reference is
   * cleared so startThread can create a new thread.
   */
  public void stopThread() {
    if (thread != null) {
      Log.d(TAG, "stopping thread");
      stopped = true;
      thread.interrupt();
      thread = null;
    }
  }

  /**
   * Drops pending requests only; an item the worker has already taken still completes.
   */
  public void clearQueue() {
    queue.clear();
  }

  private class QueueRunner implements Runnable {

    @Override
    public void run() {
      while (!stopped) {
        try {
          Log.d(TAG, "sleeping " + THREAD_SLEEP + " milliseconds");
          Thread.sleep(THREAD_SLEEP);
          Log.d(TAG, "cache size: " + cache.size() + ",queue size: " + queue.size());

          // Blocks until a request is queued.
          final QueueItem item = queue.take();
          currentQueueItem = item;
          Log.d(TAG, "processing " + item.getUrl().toString());

          // Only logs; the download happens even on a cache hit.
          if (cache.containsKey(item.getUrl().toString())) {
            Log.d(TAG, "cache contains: " + item.getUrl());
          }

          byte[] imageContent = null;

          try {
            imageContent = httpConnector.getContent(item.getUrl());
          } catch (IOException e) {
            Log.d(TAG, "Error loading image:" + e.getMessage());
            // A failed download leaves the content null. It is then passed to scaleImage and is
            // not cached.
            imageContent = null;
          }

          final Bitmap bmp = ImageUtils.scaleImage(imageContent, 320, 220);

          // Keep the raw bytes so later requests for the same url skip the download.
          if (imageContent != null) {
            cache.put(item.getUrl().toString(), imageContent);
          }

          synchronized (this) {
            // A view queued again during the download has a newer request pending, so this stale
            // result is not shown.
            if (!inQueue(item.getImageView())) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  if (item.getListener() != null) {
                    Log.d(TAG, "cache miss imageLoaded()");
                    // Checked again on the handler's thread, because loadImage may have queued the
                    // view between posting and running.
                    if (!inQueue(item.getImageView())) {
                      item.getListener().imageLoaded(item.getImageView(), bmp, item.getUrl().toString());
                    } else {
                      Log.d(TAG, "imageview recycled while downloading. do not show");
                    }
                  }
                  currentQueueItem = null;
                }
              });
            } else {
              Log.d(TAG, "imageview recycled while downloading. do not show");
            }
          }

        } catch (InterruptedException e) {
          Log.d(TAG, "exiting thread");
          break;
        }
      }
    }
  }
}
