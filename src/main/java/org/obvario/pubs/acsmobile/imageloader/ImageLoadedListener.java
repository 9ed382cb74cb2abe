package org.obvario.pubs.acsmobile.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives each image ImageThreadLoader11 downloads, on the thread that created the loader.
 */
public interface ImageLoadedListener {

  /**
   * The caller should implement this method to perform any type of action on the loaded image.
   *
   * @param imageView
   * @param bmp
   * @param url
   */
  public void imageLoaded(ImageView imageView, Bitmap bmp, String url);
}
