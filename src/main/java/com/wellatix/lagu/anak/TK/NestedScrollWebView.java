/*
 * Lets a WebView act as a nested-scrolling child, so an enclosing parent can take part of each
 * vertical drag before and after the page scrolls. Every NestedScrollingChild method forwards to
 * one NestedScrollingChildHelper built in the constructors. onTouchEvent drives them: it starts a
 * nested scroll on ACTION_DOWN, splits each ACTION_MOVE distance between the parent and the page,
 * and stops on up, cancel or any pointer change.
 */
package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling as a child.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  private NestedScrollingChildHelper childHelper;
  /**
   * Receives the parent's pre-scroll consumption, as it is passed as the consumed argument; reused
   * on every move.
   */
  private final int[] scrollOffset = new int[2];
  /**
   * Receives how far this view shifted in its window during a dispatch, as it is passed as
   * offsetInWindow.
   */
  private final int[] scrollConsumed = new int[2];
  /**
   * Window shift summed since ACTION_DOWN, which resets it to zero.
   */
  private int nestedOffsetY;
  private int lastTouchY;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initChildHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initChildHelper();
  }

  private void initChildHelper() {
    childHelper = new NestedScrollingChildHelper(this);
    // Enabled at construction so that the startNestedScroll call on ACTION_DOWN can find a parent.
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
        dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return childHelper.hasNestedScrollingParent();
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;
    MotionEvent vtev = MotionEvent.obtain(event);
    final int action = event.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      nestedOffsetY = 0;
    }

    // Offset the touch by the nested offset.
    int eventY = (int) event.getY();
    // eventY is read before this shift, so drag distances use the raw position, while the event
    // passed on in the down, up and cancel branches carries the offset.
    event.offsetLocation(0, nestedOffsetY);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Initialize last drag position.
        lastTouchY = eventY;
        // Start nested scroll.
        startNestedScroll(SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE: {
        // Positive when the finger moves up: lastTouchY 300 and eventY 280 give dY 20.
        int dY = lastTouchY - eventY;

        // Dispatch pre-scroll event.
        if (dispatchNestedPreScroll(0, dY, scrollOffset, scrollConsumed)) {
          // Removes what the parent took before the page scrolls.
          dY -= scrollOffset[1];
          vtev.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }

        // Work out how much of the scroll the web view takes.
        int oldY = getScrollY();
        // Shifting the last position by the window move keeps the next delta from counting that
        // move as finger travel.
        lastTouchY = eventY - scrollConsumed[1];

        // Clamped only at zero: oldY 10 and dY -25 give newScrollY 0, dyConsumed -10 and
        // dyUnconsumed -15, which is offered to the parent.
        int newScrollY = Math.max(0, oldY + dY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = dY - dyConsumed;

        // Dispatch post-scroll event.
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
          lastTouchY = lastTouchY - scrollConsumed[1];
          vtev.offsetLocation(0, scrollConsumed[1]);
          nestedOffsetY += scrollConsumed[1];
        }

        // The WebView scrolls itself from the shifted copy, not the original event.
        returnValue = super.onTouchEvent(vtev);
        vtev.recycle();
        break;
      }
      // A pointer going up or down ends the nested scroll just as a release or cancel does.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_CANCEL:
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
        // All other cases are ignored.
    }

    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll();
  }
}
