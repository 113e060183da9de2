/*
 * Robolectric tests for three pieces of view and image setup. The first drives NestedScrollWebView
 * with a down-then-move touch and checks what a recording parent receives in the pre-scroll and
 * scroll phases. The second checks that MaxTextureSizeLinearLayout writes a canvas's bitmap limits
 * into the static MaxTextureSize fields only when that canvas is hardware accelerated. The third
 * reads Glide's decode format from its singleton.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  /** A nested-scrolling parent that takes a quarter of each pre-scroll and records what it is handed. */
  static class Parent extends FrameLayout {
    /**
     * Each entry is {dyConsumed, dyUnconsumed} from one onNestedScroll call, in call order.
     */
    final List<int[]> scrolls = new ArrayList<>();
    final List<Integer> preScrolls = new ArrayList<>();

    Parent(Context context) {
      super(context);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
      // Accepting every nested scroll lets the web view find this view as its nested-scrolling
      // parent; without it no pre-scroll or scroll would reach the lists.
      return true;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
      preScrolls.add(dy);
      // Integer division truncates toward zero, so a dy of -40 gives -10 consumed.
      consumed[1] = dy / 4;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
        int dyUnconsumed) {
      scrolls.add(new int[] {dyConsumed, dyUnconsumed});
    }
  }

  private static MotionEvent touch(int action, int y) {
    long now = SystemClock.uptimeMillis();
    // Only y varies between events; x stays at 50 and the meta state at 0.
    return MotionEvent.obtain(now, now, action, 50, y, 0);
  }

  @Test
  public void webViewHandsPreScrollAndScrollToItsNestedScrollingParent() {
    Context context = RuntimeEnvironment.getApplication();
    Parent parent = new Parent(context);
    NestedScrollWebView web = new NestedScrollWebView(context, null);
    parent.addView(web);

    web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
    // The finger moves down 40 px at the top of the page: the parent takes 10 in pre-scroll, and
    // the web view, which cannot scroll above 0, consumes nothing and leaves the rest unconsumed.
    web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 540));

    // The delta is the previous y minus the new one: 500 - 540 = -40.
    assertEquals(Integer.valueOf(-40), parent.preScrolls.get(0));
    // The parent took -10, which leaves -30; the web view scrolled none of it.
    assertArrayEquals(new int[] {0, -30}, parent.scrolls.get(0));
  }

  @Test
  public void textureSizeIsRecordedOnAHardwareAcceleratedDrawOnly() {
    MaxTextureSizeLinearLayout layout =
        new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
    // The fields are static and shared, so they are zeroed first; a value left by another draw
    // could otherwise satisfy the assertions.
    MaxTextureSize.width = 0;
    MaxTextureSize.height = 0;
    // A plain Canvas is not hardware accelerated, so nothing is recorded.
    layout.onDraw(new Canvas());
    assertEquals(0, MaxTextureSize.width);

    layout.onDraw(new Canvas() {
      @Override
      public boolean isHardwareAccelerated() {
        return true;
      }

      @Override
      public int getMaximumBitmapWidth() {
        return 4096;
      }

      @Override
      public int getMaximumBitmapHeight() {
        return 2048;
      }
    });
    assertEquals(4096, MaxTextureSize.width);
    assertEquals(2048, MaxTextureSize.height);
  }

  @Test
  public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // The method is reached reflectively and made accessible before invoke.
    Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
    format.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
  }
}
