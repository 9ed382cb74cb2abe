/*
 * Bundles what one image request needs: the URL to fetch, the listener to tell and the ImageView
 * to fill. The fields are set one by one through setters and start null.
 */
package org.obvario.pubs.acsmobile.imageloader;

import android.widget.ImageView;

import java.net.URL;

/**
 * One image request waiting in ImageThreadLoader11's queue.
 */
public class QueueItem {
  private URL url;
  private ImageLoadedListener listener;
  private ImageView imageView;

  public URL getUrl() {
    return url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  public ImageLoadedListener getListener() {
    return listener;
  }

  public void setListener(ImageLoadedListener listener) {
    this.listener = listener;
  }

  public ImageView getImageView() {
    return imageView;
  }

  public void setImageView(ImageView imageView) {
    this.imageView = imageView;
  }

  public String toString() {
    // String.valueOf prints "null" rather than throwing while url is unset.
    return String.valueOf(url);
  }
}
