package com.wellatix.lagu.anak.TK;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets only builder field g; every other builder setting is left as it was.
 */
public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
     // Prefer ARGB_8888 when decoding images.
     builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
