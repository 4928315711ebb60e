/*
 * Checks a heart-rate screen under Robolectric, first while it shows a scanning message before any
 * sensor exists. After that, a simulated sensor's heart rates and RR intervals must produce a
 * figures block equal to a string built here with the same formulas. A forced search failure must
 * lead to a second connect attempt without stalling the main thread. After destroy, neither a new
 * sensor nor a new beat may change the connect count or the current heart rate.
 */
package com.cyratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.widget.TextView;

import com.cyratia.stracks.R;
import com.dsi.ant.plugins.antplus.pcc.HeartRateSensor;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HRV_ActivityTest {

  @Test
  public void sensorFiguresShownAndScanRestartsAfterFailure() throws Exception {
    ActivityController<HRV_Activity> ac = Robolectric.buildActivity(HRV_Activity.class).setup();
    HRV_Activity activity = ac.get();
    TextView tv = activity.findViewById(R.id.text_view1);
    idleMainLooper();
    assertEquals("Scanning for HR-Sensor", tv.getText().toString());

    HeartRateSensor sensor = HeartRateSensor.powerOn(12345);
    idleMainLooper();
    int beats = 0;
    // beats += 3 sends event counts of 3, 6 and 9 with the rates 60, 62 and 64.
    for (int hr : new int[] {60, 62, 64}) sensor.sendHeartRate(hr, beats += 3);
    // 1400 still shows as the latest rr and as max_rr, but sdnn is the square root of 125 from the
    // four values 1000 to 1020 alone.
    for (double rr : new double[] {1000, 1010, 990, 1020, 1400}) sensor.sendRrInterval(rr);
    idleMainLooper(1, TimeUnit.SECONDS);
    // accepted 1000 1010 990 1020: avg 1005, sdnn sqrt(500/4), rmssd sqrt((100+400+900)/3)
    double rmssd = Math.sqrt(1400 / 3.0), ln = Math.log(rmssd);
    // Locale.US keeps a dot as the decimal sign in the %6.1f fields whatever the JVM's default
    // locale is.
    String want = String.format(java.util.Locale.US, "ANT+ HR-Device  (12345)\n\n"
        + "hrt:  64\navg:  62\nmax:  64\nmin:  60\n\n"
        + "rr:     1400\nmin_rr:  990\nmax_rr: 1400\n\n"
        + "sdnn:  %6.1f\nrmssd: %6.1f\nlnrmssd:%5.1f\npnn50:    0.0\n\n"
        + "score: %3.0f\ntime:    5\n\nBattery: \n", Math.sqrt(125), rmssd, ln, 15.384615 * ln);
    System.out.println(tv.getText());
    assertEquals(want, tv.getText().toString());

    HeartRateSensor.failSearch(RequestAccessResult.OTHER_FAILURE);
    long longest = 0;
    // Polls up to 100 times, 50 ms apart, or about 5 s in all, and times each main-looper idle; it
    // stops once a second connect has been counted.
    for (int i = 0; i < 100 && activity.hrate_connect_count < 2; i++) {
      Thread.sleep(50);
      long t0 = System.nanoTime();
      idleMainLooper();
      longest = Math.max(longest, System.nanoTime() - t0);
    }
    assertEquals(2, activity.hrate_connect_count);
    // the wait before the restart does not hold up the main thread
    assertTrue(longest < TimeUnit.SECONDS.toNanos(1));

    // closing the screen ends the search and the connection
    ac.pause().stop().destroy();
    HeartRateSensor other = HeartRateSensor.powerOn(54321);
    sensor.sendHeartRate(99, beats += 3);
    idleMainLooper();
    assertEquals(2, activity.hrate_connect_count);
    assertEquals(64, activity.current_hrate);
    other.powerOff();
    sensor.powerOff();
  }
}
