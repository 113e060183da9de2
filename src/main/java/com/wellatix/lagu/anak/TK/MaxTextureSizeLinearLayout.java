/*
 * Records the largest bitmap size a hardware-accelerated canvas accepts into the static
 * MaxTextureSize fields the first time this layout draws, then turns its own drawing back off.
 */
package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap size of a hardware-accelerated canvas on its first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Layouts skip onDraw by default; clearing this flag lets the one-time capture run.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
  }

  // Overrides LinearLayout.
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      MaxTextureSize.width = canvas.getMaximumBitmapWidth();
      MaxTextureSize.height = canvas.getMaximumBitmapHeight();
    }
    // Runs even on a software canvas, where nothing is recorded, so later passes skip onDraw.
    setWillNotDraw(true);
  }
}
