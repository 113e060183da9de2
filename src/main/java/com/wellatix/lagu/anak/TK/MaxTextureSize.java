package com.wellatix.lagu.anak.TK;

/**
 * The largest bitmap size of a hardware-accelerated canvas, as MaxTextureSizeLinearLayout records it.
 */
public class MaxTextureSize {
  public static int width;
  public static int height;
}
