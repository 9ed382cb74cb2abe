/*
 * Holds a fixed pair of pixel sizes, set once in the constructor with no range check.
 */
package org.obvario.pubs.acsmobile.imageloader;

/**
 * A width and height in pixels.
 */
public class ImageDimension {
  private final int width;
  private final int height;

  public ImageDimension(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
