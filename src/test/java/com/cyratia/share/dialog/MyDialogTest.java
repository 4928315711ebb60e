/*
 * Exercises the app's dialog widgets on a Robolectric FragmentActivity: MyDialog with buttons,
 * items and custom content, MyDialogFragment across recreation, MyProgressDialog,
 * ColorPickerDialog by click and drag, MyPopupMenu and MyToast. Most checks read the visible text
 * through texts, which walks a view tree and collects each non-empty TextView, or read the which
 * or code values that listeners write into got. Showing and dismissing go through the main looper,
 * so each step that shows or clicks is followed by idle before any state is read.
 */
package com.cyratia.share.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {
  final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
  final List<Integer> got = new ArrayList<>();

  /**
   * Walks depth first in child order and skips empty TextViews.
   */
  static void texts(View v, List<String> out) {
    if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  static String screen(Dialog d) {
    List<String> out = new ArrayList<>();
    texts(d.getWindow().getDecorView(), out);
    return out.toString();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * A button closes the dialog, so each press needs a fresh one.
   */
  MyDialog buttons() {
    MyDialog d = new MyDialog(activity, "Track");
    d.setMessage("Save the track?");
    d.setNegativeButton("No", (di, w) -> got.add(w));
    d.setNeutralButton("Later", (di, w) -> got.add(w));
    d.setPositiveButton("Yes", (di, w) -> got.add(w));
    d.show();
    idle();
    return d;
  }

  // title, message and three buttons; each button reports 1, 0 or 2 and closes the dialog
  @Test public void dialogButtons() {
    MyDialog d = buttons();
    // The buttons appear in the order negative, neutral, positive.
    assertEquals("[Track, Save the track?, No, Later, Yes]", screen(d.getDialog()));
    for (int i = 0; i < 3; i++) {
      d = buttons();
      Button b = i == 0 ? d.getNegativeButton() : i == 1 ? d.getNeutralButton() : d.getPositiveButton();
      assertTrue(d.isShowing());
      b.performClick();
      idle();
      assertFalse(d.isShowing());
    }
    assertEquals("[1, 0, 2]", got.toString());
  }

  // without auto dismiss a fullscreen dialog stays open after a button
  @Test public void fullscreenNoAutoDismiss() {
    MyDialog d = new MyDialog(activity, "Fields");
    // With auto dismiss off, the listener still runs but the dialog stays open until dismiss is
    // called.
    d.setAutoDismiss(false);
    d.addView(d.newTextView()).setTag("content");
    d.setPositiveButton("OK", (di, w) -> got.add(w));
    d.show_fullscreen();
    idle();
    assertTrue(d.getView().findViewWithTag("content") != null);
    int idle = d.getPositiveButton().getCurrentTextColor();
    // Raw touches are used instead of performClick so that press and release handling runs;
    // afterwards the text colour must be back to its unpressed value.
    touch(d.getPositiveButton(), MotionEvent.ACTION_DOWN, 1, 1);
    touch(d.getPositiveButton(), MotionEvent.ACTION_UP, 1, 1);
    idle();
    assertTrue(d.isShowing());
    assertEquals("[2]", got.toString());
    assertEquals(idle, d.getPositiveButton().getCurrentTextColor());
    d.dismiss();
    idle();
    assertFalse(d.isShowing());
  }

  // a dialog open while the activity is recreated comes back through the no-argument constructor
  @Test public void recreatedDialog() {
    ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
    new MyDialogFragment(c.get(), "Track").show();
    idle();
    // Recreating destroys the activity; the fragment manager then rebuilds the dialog fragment,
    // which must show again.
    c.recreate();
    idle();
    MyDialogFragment d = (MyDialogFragment) c.get().getSupportFragmentManager().getFragments().get(0);
    assertTrue(d.isShowing());
  }

  @Test public void dialogItems() {
    MyDialog d = new MyDialog(activity, "Sport");
    d.setItems(new CharSequence[] {"Cycling", "Running"}, (di, w) -> got.add(w));
    d.show();
    idle();
    assertEquals("[Sport, Cycling, Running]", screen(d.getDialog()));
    // Position 1 reports which = 1, the Running item.
    d.getListView().performItemClick(null, 1, 1);
    assertEquals("[1]", got.toString());
  }

  @Test public void progressDialog() {
    MyProgressDialog d = new MyProgressDialog(activity);
    // Progress set before show is kept: 5.
    d.incrementProgressBy(5);
    assertEquals(5, d.getProgress());
    d.setMessage("Loading");
    d.setProgressNumberFormat("%d of %d");
    d.setMax(200);
    d.show();
    idle();
    d.setProgress(50);
    d.incrementProgressBy(25);
    // setProgress and then +25 give 75, printed through the format as 75 of 200.
    assertEquals("[Loading, 75 of 200]", screen(d.getDialog()));
    assertEquals(75, d.getProgress());
  }

  static void press(View v) {
    // A DOWN followed by 500 ms of main looper time is enough to trigger the colour picker's
    // buttons.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  // a preset chosen and OK reports (colour, colour); Cancel reports nothing
  @Test public void colorPicker() {
    List<String> res = new ArrayList<>();
    ColorPickerDialog d = new ColorPickerDialog(activity,
        (c, pre) -> res.add(Integer.toHexString(c) + "/" + Integer.toHexString(pre)), "Line", 0xff00ff00, 600, 900);
    d.addPredefinedColor(0xffff0000);
    d.addPredefinedColor(0xff0000ff);
    d.show();
    View root = d.getWindow().getDecorView();
    // Tag 1 picks blue, and OK (tag -2) reports it as both the colour and the preset.
    root.findViewWithTag(1).performClick();
    press(root.findViewWithTag(-2));
    assertEquals("[ff0000ff/ff0000ff]", res.toString());
    assertFalse(d.isShowing());
    d.show();
    // Cancel (tag -1) closes the dialog without reporting.
    press(root.findViewWithTag(-1));
    assertEquals(1, res.size());
    assertFalse(d.isShowing());
  }

  static void touch(View v, int action, float x, float y) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  // dragging the hue bar turns the hue, dragging the matrix sets saturation, held to 0..1
  @Test public void colorPickerDrag() {
    List<String> res = new ArrayList<>();
    ColorPickerDialog d = new ColorPickerDialog(activity,
        (c, pre) -> res.add(Integer.toHexString(c)), "Line", 0xff00ff00, 600, 900);
    d.show();
    // The picker is the first child of the OK button's grandparent; the dialog text shows the
    // current colour as hex without alpha.
    View picker = ((ViewGroup) d.getWindow().getDecorView().findViewWithTag(-2).getParent().getParent()).getChildAt(0);
    // y 30 lies in the hue bar, and moving 102 px right turns green 0x00ff00 into 0xfffd00.
    touch(picker, MotionEvent.ACTION_DOWN, 300, 30);
    touch(picker, MotionEvent.ACTION_MOVE, 402, 30);
    touch(picker, MotionEvent.ACTION_UP, 402, 30);
    assertEquals("[Cancel, 0xfffd00]", screen(d));
    // y 400 lies in the matrix, and 150 px right raises saturation to give 0xfffe3f.
    touch(picker, MotionEvent.ACTION_DOWN, 300, 400);
    touch(picker, MotionEvent.ACTION_MOVE, 450, 400);
    assertEquals("[Cancel, 0xfffe3f]", screen(d));
    // Far past the edge, saturation stays at 1 and gives white 0xffffff, which OK reports with
    // alpha.
    touch(picker, MotionEvent.ACTION_MOVE, 2000, 400);
    touch(picker, MotionEvent.ACTION_UP, 2000, 400);
    assertEquals("[Cancel, 0xffffff]", screen(d));
    press(d.getWindow().getDecorView().findViewWithTag(-2));
    assertEquals("[ffffffff]", res.toString());
    // a drag from the matrix into the hue bar stays a matrix drag: darker, hue and offsets kept
    touch(picker, MotionEvent.ACTION_DOWN, 300, 400);
    touch(picker, MotionEvent.ACTION_MOVE, 300, 30);
    touch(picker, MotionEvent.ACTION_UP, 300, 30);
    touch(picker, MotionEvent.ACTION_DOWN, 300, 400);
    touch(picker, MotionEvent.ACTION_UP, 300, 400);
    // After the matrix drag and a tap back at its start point, the colour reads grey 0x868686.
    assertEquals("[Cancel, 0x868686]", screen(d));
  }

  @Test public void popupMenu() {
    FrameLayout anchor = new FrameLayout(activity);
    activity.setContentView(anchor);
    MyPopupMenu menu = new MyPopupMenu(activity) {
      @Override public void callMenuAction(int code) { got.add(code); }
    };
    menu.setAnchorView(anchor);
    // add takes a label, a number and a code, with an optional colour before the code; the code is
    // what callMenuAction receives.
    menu.add("Save", 0, 11);
    menu.add("Load", 0, 0xff0000ff, 22);
    menu.show();
    idle();
    assertTrue(menu.popup.isShowing());
    List<String> out = new ArrayList<>();
    texts(menu.adapter.getView(1, null, null), out);
    assertEquals("[Load]", out.toString());
    // Clicking item 1 passes code 22 and closes the popup.
    menu.popup.performItemClick(1);
    assertEquals("[22]", got.toString());
    assertFalse(menu.popup.isShowing());
  }

  @Test public void toast() {
    MyToast t = new MyToast(activity, "Saved", 0);
    // show_long gives the toast a long duration, and its view holds only the text.
    t.show_long();
    idle();
    assertEquals(t, ShadowToast.getLatestToast());
    List<String> out = new ArrayList<>();
    texts(t.getView(), out);
    assertEquals("[Saved]", out.toString());
    assertEquals(Toast.LENGTH_LONG, t.getDuration());
  }
}
