/*
 * Turns raw touch events into tap, double-tap, long-press and two-finger rotate callbacks, which
 * are empty hooks by default for a subclass to override. onTouch keeps gesture state in fields
 * between events: the down position and time, the two pointer ids, a rotating flag and two Timers
 * that hold a pending long press or single tap. ACTION_DOWN starts the long-press timer and may
 * report a double tap, ACTION_UP may schedule a single tap, and a second finger or enough movement
 * cancels both timers. The pager and overlay hooks let a subclass keep a surrounding pager from
 * stealing the gesture.
 */
package com.cyratia.share.maps;

import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class MapGestureListener implements android.view.View.OnTouchListener
{
   /**
    * Delay after ACTION_DOWN before the long-press task runs.
    */
   private final long LONGCLICK_THRESHOLD = 750;  // Millisek.
   private final long SHORTCLICK_THRESHOLD = 150;  // Millisek.
   /**
    * Two downs less than this apart count as a double tap; a pending single tap also waits until
    * this much time after its down.
    */
   private final long DOUBLECLICK_THRESHOLD = 300;  // Millisek.
   /**
    * A press must lift within this time after its down to count as a tap.
    */
   private final long SINGLECLICK_THRESHOLD = 250;  // Millisek.

   /**
    * Position of the latest ACTION_DOWN in view pixels; every click hook reports this spot, not
    * the lift point.
    */
   float x0, y0;

   int downPointerId = -1;
   /**
    * Set on each ACTION_POINTER_DOWN, so with three fingers the rotation follows the first and the
    * newest finger.
    */
   int secondPointerId = -1;

   public boolean getViewPagerEnabled()
   {
      return false;
   }
   public void disallowViewPagerInterceptTouchEvent(boolean disallow)
   {
   }
   public int getViewPagerCurrentItem()
   {
      return 0;
   }

   /**
    * The long-press task reads this and getViewPagerCurrentItem to skip the press once the pager
    * has moved.
    */
   public int getViewPagerScrollOffset()
   {
      return 0;
   }
   public void onLongClick(int x, int y)
   {
   }
   public void onSingleTouch(int x, int y)
   {
   }
   /**
    * Null when nothing is pending; each is replaced by a fresh Timer when a new task is scheduled.
    */
   Timer long_click_timer, single_click_timer;
   int long_click_page = 0;
   @Override
   public boolean onTouch(android.view.View v, MotionEvent event)
   {
      int action = event.getActionMasked();
      int num_p = event.getPointerCount();
      int index = event.getActionIndex();
      long et = event.getEventTime();
      boolean result = false;
      // A pending long click ends as soon as the finger lifts, the gesture is cancelled or a
      // second finger lands.
      if(long_click_timer != null)
      {
         if( (action == MotionEvent.ACTION_UP) || // user released before
                 // the LongPress time passed
                 (action == MotionEvent.ACTION_CANCEL) ||
                 (num_p > 1) // user pressed another finger so this will not be Long press
         )
         {
            long_click_timer.cancel();
            long_click_timer = null;
         }
      }
      switch(action)
      {
         case MotionEvent.ACTION_MOVE:
            if( (num_p == 1) && ((long_click_timer != null) || (single_click_timer != null)))
            {
               float x1, y1;
               x1 = event.getX(index);
               y1 = event.getY(index);
               // Drifting more than 25 px from the down point ends the chance of a tap or long
               // press, though rotation still goes on.
               if( Math.hypot(x1 - x0, y1 - y0) > 25)
               {
                  if(long_click_timer != null)
                     long_click_timer.cancel();
                  long_click_timer = null;
                  if(single_click_timer != null)
                     single_click_timer.cancel();
                  single_click_timer = null;
               }
            }
            if(rotating)
            {
               if(num_p >= 2)
               {
                  int p0 = event.findPointerIndex(downPointerId);
                  int p1 = event.findPointerIndex(secondPointerId);
                  if(p0 != -1 && p1 != -1)
                  {
                     float p0_x = event.getX(p0);
                     float p0_y = event.getY(p0);
                     float p1_x = event.getX(p1);
                     float p1_y = event.getY(p1);

                     // Angle in radians of the line from the first finger to the second; the guard
                     // below skips fingers at the same spot, where the angle is undefined.
                     double angle = Math.atan2(p1_y - p0_y, p1_x - p0_x);
                     double dist = Math.hypot(p1_y - p0_y, p1_x - p0_x);
                     if(dist > 1e-6)
                        onRotateStep(angle, dist);
                  }
               }
               // Returning true while rotating claims the move; false leaves the event to the
               // view's own onTouchEvent.
               result = true;
            }
            break;

         case MotionEvent.ACTION_UP:
            disallowViewPagerInterceptTouchEvent(false);
            if(num_p == 1)
            {
               unlockOverlay();
               float x1, y1;
               x1 = event.getX(index);
               y1 = event.getY(index);
               // For example, down at 1000 ms and up at 1100 ms within 12 px schedules the tap
               // with a 200 ms delay, so it fires 300 ms after the down. After a double tap
               // last_down_time is 0, so the second lift never schedules a tap.
               if( (Math.hypot(x1 - x0, y1 - y0) < 12) &&
                       ((et - last_down_time < SINGLECLICK_THRESHOLD) )
               )
               {
                  if(single_click_timer != null)
                     single_click_timer.cancel();
                  single_click_timer = new Timer();
                  TimerTask task = new TimerTask()
                  {
                     @Override
                     public void run()
                     {
                        // Reports the down position, not the lift position.
                        onSingleClick((int)x0, (int)y0);
                     }
                  };
                  // The single click waits until the 300 ms double-click window after the down
                  // has passed, so that a second down inside it can cancel it. TimerTask runs on
                  // the Timer's own thread, not the UI thread.
                  single_click_timer.schedule(task, DOUBLECLICK_THRESHOLD - (et - last_down_time));
               }
            }
            break;

         case MotionEvent.ACTION_CANCEL:
            // The gesture was taken away: no click, and the overlay is unlocked as on ACTION_UP.
            unlockOverlay();
            break;

         case MotionEvent.ACTION_POINTER_DOWN:
            if(single_click_timer != null)
               single_click_timer.cancel();
            single_click_timer = null;
            if(long_click_timer != null)
               long_click_timer.cancel();
            long_click_timer = null;

            // The pointer that just landed is the one at the action index.
            secondPointerId = event.getPointerId(index);

            int p0 = event.findPointerIndex(downPointerId);
            int p1 = event.findPointerIndex(secondPointerId);
            if (p0 != -1 && p1 != -1)
            {
               float p0_x = event.getX(p0);
               float p0_y = event.getY(p0);
               float p1_x = event.getX(p1);
               float p1_y = event.getY(p1);

               double angle = Math.atan2(p1_y - p0_y, p1_x - p0_x);
               double dist = Math.hypot(p1_y - p0_y, p1_x - p0_x);
               if(dist > 1e-6)
               {
                  lockOverlay();
                  // Rotation lasts until the last finger lifts, because ACTION_POINTER_UP is not
                  // handled; steps stop once fewer than two pointers remain.
                  rotating = true;
                  onRotateStart(angle, dist);
               }
            }
            break;

         case MotionEvent.ACTION_DOWN:
            disallowViewPagerInterceptTouchEvent(true);
            downPointerId = event.getPointerId(index);
            x0 = event.getX(index);
            y0 = event.getY(index);
            // Called on every down, before it is known which gesture follows.
            onSingleTouch((int)x0, (int)y0);
            lockOverlay();
            long_click_page = getViewPagerCurrentItem();
            long_click_timer = new Timer();
            TimerTask task = new TimerTask()
            {
               @Override
               public void run()
               {
                  // Runs on the Timer thread, like the single-click task.
                  if( (getViewPagerScrollOffset() == 0) && (getViewPagerCurrentItem() == long_click_page) )
                     onLongClick((int)x0, (int)y0); // LongClick-Ort übergeben
               }
            };
            long_click_timer.schedule(task, LONGCLICK_THRESHOLD);

            double dist = Math.hypot(x0 - last_down_x, y0 - last_down_y);

            // A second down inside the window cancels the first tap's pending single click.
            // Resetting last_down_time to 0 keeps a third quick tap from making another double
            // tap.
            if(et - last_down_time < DOUBLECLICK_THRESHOLD)
            {
               if(single_click_timer != null)
               {
                  single_click_timer.cancel();
                  single_click_timer = null;
               }
               last_down_time = 0;
               // Both taps must land within 50 px; the double tap reports the first tap's
               // position.
               if(dist < 50)
               {
                  onDoubleClick((int) last_down_x, (int) last_down_y);
               }
            }
            else
            {
               last_down_time = et;
               last_down_x = x0;
               last_down_y = y0;
            }
            break;
      }
      // Handled after the switch so the overlay unlock and rotate finish also run on the final
      // lift of a rotation.
      if( (action == MotionEvent.ACTION_UP) && rotating)
      {
         unlockOverlay();
         result = onRotateFinish(num_p);
         rotating = false;
      }
      return result;
   }

   public void onRotateStart(double angle, double dist)
   {
   }

   public void onRotateStep(double angle, double dist)
   {
   }

   public boolean onRotateFinish(int pointer_count)
   {
      return false;
   }

   float last_down_x = 0, last_down_y = 0;
   /**
    * Event time of the last down that began a tap sequence, in the same clock as
    * MotionEvent.getEventTime.
    */
   long last_down_time = 0;
   boolean rotating = false;
   public void onSingleClick(int x, int y)
   {
   }
   public void onDoubleClick(int x, int y)
   {
   }
   public void showToast(String m)
   {

   }
   public void unlockOverlay()
   {
   }

   public void lockOverlay()
   {
   }
}
