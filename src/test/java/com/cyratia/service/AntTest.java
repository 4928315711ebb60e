/*
 * Drives Ant against simulated heart-rate sensors under Robolectric and checks what reaches its
 * two callbacks. An anonymous Ant subclass records each device message as one space-joined string
 * and each RR event as a float row. connect powers a sensor on, asks Ant to connect to it by
 * number and idles the main looper; send pushes intervals, idles the looper and returns the newest
 * row. Delivery only shows up after the main looper runs, so each helper idles it before the test
 * reads msgs or rrs.
 */
package com.cyratia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import com.dsi.ant.plugins.antplus.pcc.HeartRateSensor;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntTest {
  /**
   * Each message is kept as "dev id msg value"; an empty value leaves a trailing space, as in
   * "hrate 0 scanning ".
   */
  final List<String> msgs = new ArrayList<>();
  /**
   * One row per delivered interval, artefacts included, in the order {t, artefacts, rr, avg_rr,
   * sdnn, rmssd, pNN50}; the ms argument is not kept.
   */
  final List<float[]> rrs = new ArrayList<>();
  final Ant ant = new Ant(RuntimeEnvironment.getApplication()) {
    @Override
    public void handleDeviceMessage(String dev, int id, String msg, String value) {
      msgs.add(dev + " " + id + " " + msg + " " + value);
    }
    @Override
    public void handleRRIntervalEvent(int id, long ms, float t, int atfs, float rr, float avg_rr,
                                      float sdnn, float rmssd, float pNN50) {
      rrs.add(new float[] {t, atfs, rr, avg_rr, sdnn, rmssd, pNN50});
    }
  };
  final List<HeartRateSensor> sensors = new ArrayList<>();

  @After
  public void tearDown() {
    // Releases any sensor Ant still holds (see the end of deviceMessagesAndRelease) before each
    // sensor is powered off.
    ant.stopScanning("all");
    for (HeartRateSensor s : sensors) s.powerOff();
  }

  /**
   * The sensor is powered on before Ant is asked to connect; the unpowered 299 in
   * deviceMessagesAndRelease fails with SEARCH_TIMEOUT.
   */
  HeartRateSensor connect(int number) {
    HeartRateSensor s = HeartRateSensor.powerOn(number);
    sensors.add(s);
    ant.connectToHeartRateDevice("" + number);
    idleMainLooper();
    return s;
  }

  // {t, artefacts, rr, avg_rr, sdnn, rmssd, pNN50} after the last interval
  float[] send(HeartRateSensor s, double... intervals) {
    for (double rr : intervals) s.sendRrInterval(rr);
    idleMainLooper();
    return rrs.get(rrs.size() - 1);
  }

  @Test
  public void firstIntervalsAndPnn50Threshold() {
    HeartRateSensor s = connect(201);
    // one interval: no difference yet, rmssd -1
    assertArrayEquals(new float[] {1000, 0, 1000, 1000, 0, -1, 0}, send(s, 1000), 1e-3f);
    // a difference of exactly 50 ms does not count for pNN50
    assertArrayEquals(new float[] {2050, 0, 1050, 1025, 25, 50, 0}, send(s, 1050), 1e-3f);
    // The differences are now 50 and 51, and only 51 exceeds 50 ms, so pNN50 = 1 of 2 = 50 % and
    // rmssd = sqrt((50² + 51²) / 2) ≈ 50.50.
    float[] r = send(s, 1101);
    assertEquals(50, r[6], 1e-3f);
    assertEquals(Math.sqrt((2500 + 2601) / 2.0), r[5], 1e-3);
  }

  @Test
  public void artefactsAreCountedAndLeftOut() {
    HeartRateSensor s = connect(202);
    // 250 and 2100 out of range, 1201 and 799 more than 20% off the accepted 1000, 1200 just 20%
    float[] r = send(s, 250, 1000, 2100, 1201, 799, 1200);
    // t sums every interval, artefacts too: 250+1000+2100+1201+799+1200 = 6550. Only 1000 and 1200
    // are kept, giving avg 1100, sdnn 100 and one difference of 200, so rmssd is 200 and pNN50 is
    // 100.
    assertArrayEquals(new float[] {6550, 4, 1200, 1100, 100, 200, 100}, r, 1e-3f);
    // Each of the six intervals still produces an event, artefacts included.
    assertEquals(6, rrs.size());
  }

  @Test
  public void deviceMessagesAndRelease() {
    // Starting the scan yields "scanning" with id 0 and an empty value.
    ant.startScanning("hrate");
    HeartRateSensor s = connect(203);
    ant.connectToHeartRateDevice("299");
    // Makes the following connect to 203 fail with CHANNEL_NOT_AVAILABLE.
    s.failAccess(RequestAccessResult.CHANNEL_NOT_AVAILABLE);
    ant.connectToHeartRateDevice("203");
    s.sendBattery(BatteryStatus.LOW);
    s.sendState(DeviceState.SEARCHING);
    // A failed search is reported as "stopped" with id 0 and the result as its value.
    HeartRateSensor.failSearch(RequestAccessResult.ADAPTER_NOT_DETECTED);
    s.sendState(DeviceState.DEAD);
    idleMainLooper();
    s.sendRrInterval(1000); // released after DEAD: not delivered
    idleMainLooper();
    // The messages follow the calls in order, and a successful connect gives two of them: device,
    // then connected with TRACKING.
    assertEquals(List.of("hrate 0 scanning ", "hrate 203 device 203", "hrate 203 connected TRACKING",
        "hrate 299 connect_failed SEARCH_TIMEOUT", "hrate 203 connect_failed CHANNEL_NOT_AVAILABLE",
        "hrate 203 battery LOW", "hrate 203 state SEARCHING", "hrate 0 stopped ADAPTER_NOT_DETECTED",
        "hrate 203 state DEAD", "hrate 203 disconnected DEAD"), msgs);
    assertEquals(0, rrs.size());

    // stopScanning releases a connected sensor: its data no longer arrives
    s = connect(204);
    ant.stopScanning("all");
    s.sendRrInterval(1000);
    idleMainLooper();
    assertEquals(0, rrs.size());
  }
}
