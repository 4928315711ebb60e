/*
 * Tests line and bar chart views by drawing them onto a Canvas subclass that records text,
 * rectangles and circles instead of painting. The recorded calls are then compared with the
 * expected labels, grid values and positions. draw sets the wanted layout params and measures with
 * unspecified specs, so the size comes from the view's own measuring. The recording lists are
 * shared fields, so a test clears texts before it draws again. The bar test also paints into a
 * real bitmap under native graphics so it can read a pixel back.
 */
package com.cyratia.chart;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  final List<String> texts = new ArrayList<>();
  final List<float[]> rects = new ArrayList<>();
  final List<float[]> circles = new ArrayList<>();
  final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
    @Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
    @Override public void drawRect(float l, float t, float r, float b, Paint p) {
      // The paint colour is kept as a float in the fifth slot, so the tests cast it back to int.
      rects.add(new float[] {l, t, r, b, p.getColor()});
    }
    @Override public void drawCircle(float x, float y, float r, Paint p) { circles.add(new float[] {x, y}); }
  };

  void draw(View v, int w, int h) {
    v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    v.draw(canvas);
  }

  // y grid 0..730 over 8 lines: steps of 100 up to 800, handed to the labels view, which draws them
  @Test public void lineChartDynamicLabels() {
    LineChartView chart = new LineChartView(ctx);
    ChartViewVerticalLabels vlabels = new ChartViewVerticalLabels(ctx);
    chart.setVerticalLabelsView(vlabels);
    chart.setDynamicLabels(true);
    int s = chart.addChart("speed", 0xffff0000, 0x80ff0000, 2f);
    // 74 points, with x from 0 to 3.65 in steps of 0.05 and y from 0 to 730 in steps of 10.
    for (int i = 0; i <= 73; i++) chart.addChartPoint(s, i * 0.05, i * 10);
    draw(chart, 400, 300);
    assertEquals("[, , 0.5, , 1, , 1.5, , 2, , 2.5, , 3, , 3.5]", texts.toString());
    assertEquals(37, chart.chartList.get(s).pathLength);
    texts.clear();
    draw(vlabels, 60, 300);
    // Nine labels for the eight grid steps, drawn from top to bottom.
    assertEquals("[800, 700, 600, 500, 400, 300, 200, 100, 0]", texts.toString());
  }

  void assertGrid(String expected, double ymin, double ymax) {
    LineChartView chart = new LineChartView(ctx);
    chart.setDynamicLabels(true);
    int s = chart.addChart("hr", 0xffff0000, 0, 2f);
    chart.addChartPoint(s, 0, ymin);
    chart.addChartPoint(s, 1, ymax);
    texts.clear();
    draw(chart, 400, 300);
    // Takes the texts before the first empty string as the y labels.
    assertEquals(expected, texts.subList(0, texts.indexOf("")).toString());
  }

  // a low end close above a grid line gets one step more below; short grids are padded to 8 steps
  @Test public void gridRounding() {
    // For 120 to 180 the grid runs from 110 to 190 in steps of 10, eight steps; for 0 to 3.7 it
    // uses steps of 1 and is padded up to 8.
    assertGrid("[190, 180, 170, 160, 150, 140, 130, 120, 110]", 120, 180);
    assertGrid("[16, 15, 14, 13, 12, 11, 10, 9, 8]", 10, 15);
    assertGrid("[8, 7, 6, 5, 4, 3, 2, 1, 0]", 0, 3.7);
    assertGrid("[70, 60, 50, 40, 30, 20, 10, 0,  ,  ]", -15, 60);
  }

  // the marker sits on the current point, where the line ends
  @Test public void currentPointMarker() {
    LineChartView chart = new LineChartView(ctx);
    int s = chart.addChart("hr", 0xffff0000, 0, 2f);
    chart.addChartPoint(s, 0, 0);
    chart.addChartPoint(s, 1, 10);
    chart.addChartPoint(s, 2, 0);
    chart.setCurrentPoint(s, 3, 10);
    draw(chart, 400, 300);
    // The current point (3, 10) has the largest x and y given, and its marker must sit at the
    // right edge and the top of the plot area.
    assertEquals(chart.marginLeft + chart.chartWidth, circles.get(0)[0], 1e-3);
    assertEquals(chart.marginTop, circles.get(0)[1], 1e-3);
  }

  // a bar per point, as high as its value over the y range, filled in its own colour
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void barChartColumns() {
    BarChartView chart = new BarChartView(ctx);
    int s = chart.addChart("laps", 0xff00ff00, 0, 1f);
    chart.addChartPoint(s, 1, 0);
    chart.addChartPoint(s, 2, 25, 0xff0000ff);
    chart.addChartPoint(s, 3, 50);
    draw(chart, 400, 300);
    // Taken as the bars' baseline, one pixel above the lower edge of the plot area.
    float bottom = chart.chartHeight + chart.marginTop - 1f;
    // The third recorded rectangle must be the bar for x = 2 with value 25, and the fourth the bar
    // for x = 3.
    float[] bar = rects.get(2);
    assertEquals(chart.marginLeft + chart.chartWidth / 3 + 1f, bar[0], 1e-3);
    // 25 within a range of 0 to 50 must reach half the chart height.
    assertEquals(chart.chartHeight / 2, bottom - bar[1] + 1f, 1e-3);
    assertEquals(0xff0000ff, (int) bar[4]);
    assertEquals(0xff00ff00, (int) rects.get(3)[4]);
    Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    // The recording canvas paints nothing, so the chart is drawn again onto a real bitmap; the
    // pixel at the bar's centre must have the point's own blue.
    chart.draw(new Canvas(bmp));
    assertEquals(0xff0000ff, bmp.getPixel((int) (bar[0] + bar[2]) / 2, (int) (bar[1] + bar[3]) / 2));
  }
}
