/*
 * Drives an anonymous MapGestureListener with synthetic MotionEvents and records every callback it
 * makes as a string in got, so that each test can compare the whole sequence at once. The expected
 * lists are checked only after real sleeps, which give the listener's delayed reports time to
 * arrive. The event times passed to touch() go into the events themselves. lockOverlay and
 * unlockOverlay are tracked in locked.
 */
package com.cyratia.share.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapGestureListenerTest {
  /**
   * A copy-on-write list keeps the callbacks' adds and the test's toString() reads consistent even
   * if a callback runs on another thread.
   */
  final List<String> got = new CopyOnWriteArrayList<>();
  boolean locked;
  final MapGestureListener gl = new MapGestureListener() {
    @Override public void onSingleClick(int x, int y) { got.add("single " + x + "," + y); }
    @Override public void onDoubleClick(int x, int y) { got.add("double " + x + "," + y); }
    @Override public void onLongClick(int x, int y) { got.add("long " + x + "," + y); }
    // The angle has two decimals and the distance is rounded to whole pixels: fingers at (100,100)
    // and (200,100) give "start 0.00 100".
    @Override public void onRotateStart(double a, double d) { got.add(String.format("start %.2f %.0f", a, d)); }
    @Override public void onRotateStep(double a, double d) { got.add(String.format("step %.2f %.0f", a, d)); }
    @Override public boolean onRotateFinish(int n) { got.add("finish " + n); return true; }
    @Override public void lockOverlay() { locked = true; }
    @Override public void unlockOverlay() { locked = false; }
  };

  /**
   * Each x,y pair becomes one pointer with id 0, 1 and so on. All events share down time 10000,
   * and the event time is 10000 + t. The view passed on is null, and the result is what onTouch
   * returns.
   */
  boolean touch(long t, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = xy[2 * i];
      pc[i].y = xy[2 * i + 1];
    }
    return gl.onTouch(null, MotionEvent.obtain(10000, 10000 + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  static void sleep(long ms) {
    // An interrupt is ignored, so the sleep may end early.
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }

  // a short tap is a single click; a second tap within 300 ms makes it a double click instead
  @Test public void clicks() {
    touch(0, MotionEvent.ACTION_DOWN, 100, 100);
    // The finger lifts 2 px away, yet the expected single click is at 100,100, the down position.
    touch(100, MotionEvent.ACTION_UP, 102, 101);
    sleep(400);
    touch(1000, MotionEvent.ACTION_DOWN, 200, 200);
    touch(1100, MotionEvent.ACTION_UP, 200, 200);
    // This second down comes 100 ms after the first up, which turns the pair into one double click
    // at the first tap's position.
    touch(1200, MotionEvent.ACTION_DOWN, 210, 205);
    touch(1300, MotionEvent.ACTION_UP, 210, 205);
    sleep(400);
    assertEquals("[single 100,100, double 200,200]", got.toString());
    // the second down comes late, 280 ms after the first, but still inside the window
    touch(2000, MotionEvent.ACTION_DOWN, 300, 300);
    touch(2001, MotionEvent.ACTION_UP, 300, 300);
    sleep(180);
    touch(2280, MotionEvent.ACTION_DOWN, 300, 300);
    touch(2290, MotionEvent.ACTION_UP, 300, 300);
    sleep(400);
    assertEquals("[single 100,100, double 200,200, double 300,300]", got.toString());
  }

  // holding still for 750 ms is a long click; moving away first is a drag, and a cancelled touch
  // is neither and unlocks the overlay
  @Test public void longClickAndDrag() {
    touch(0, MotionEvent.ACTION_DOWN, 50, 60);
    sleep(1200);
    touch(1200, MotionEvent.ACTION_UP, 50, 60);
    touch(2000, MotionEvent.ACTION_DOWN, 50, 60);
    // The finger moves 40 px before the long-click time, so holding afterwards reports nothing.
    touch(2050, MotionEvent.ACTION_MOVE, 90, 60);
    sleep(900);
    touch(2900, MotionEvent.ACTION_UP, 90, 60);
    touch(4000, MotionEvent.ACTION_DOWN, 50, 60);
    // A cancel must unlock the overlay and report no click.
    touch(4100, MotionEvent.ACTION_CANCEL, 50, 60);
    sleep(900);
    assertFalse(locked);
    assertEquals("[long 50,60]", got.toString());
  }

  // a second finger starts a rotation, moves report the angle between the fingers
  @Test public void twoFingerRotation() {
    touch(0, MotionEvent.ACTION_DOWN, 100, 100);
    // The pointer index 1 is shifted into the action's index bits, which marks the second finger
    // as the one going down.
    touch(50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
    // The second finger swings from east to south of the first one: π/2, shown as 1.57, at the
    // same distance of 100.
    assertTrue(touch(300, MotionEvent.ACTION_MOVE, 100, 100, 100, 200));
    touch(350, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200);
    // The listener consumes the final up as well.
    assertTrue(touch(400, MotionEvent.ACTION_UP, 100, 100));
    sleep(400);
    assertEquals("[start 0.00 100, step 1.57 100, finish 1]", got.toString());
  }
}
