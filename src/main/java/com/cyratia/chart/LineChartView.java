/*
 * Draws one chart series as a smoothed line with an optional fill under it and a marker at the
 * series' current point. drawChart samples the values, maps each one from data units to pixels
 * using the inherited xMin/xMax, yMin/yMax, chartWidth/chartHeight and margins, and builds a Path
 * from them. That path is stroked, and a closed copy of it is filled. The segment count is stored
 * back into the series as pathLength. The shared inherited paint is restyled on every call, so its
 * state after the call is the marker outline settings.
 */
package com.cyratia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.ArrayList;

public class LineChartView extends ChartView
 {

  //-------------------------------------------------------------------------------------------------
  public LineChartView(Context context)
   {
    super(context);   
   }
  //-------------------------------------------------------------------------------------------------
  public LineChartView(Context context, AttributeSet attrs)
   {
    super(context,attrs);
   }
  //-------------------------------------------------------------------------------------------------
  public LineChartView(Context context, AttributeSet attrs, int defStyle)
   {
    super(context,attrs,defStyle);
    
   }
  //=================================================================================================
  //
  //  draw line chart
  //
  //=================================================================================================
  public void drawChart(Canvas canvas, int s)
   {
    ChartViewSeries series = chartList.get(s);
    int line_clr = series.line_color;
    int fill_clr = series.fill_color;
    float line_w = series.line_width;
    ArrayList<ChartViewData> values = series.values;

    int numValues = getNumValues(s);
    // Returns before anything is drawn, so pathLength keeps its previous value for an empty
    // series.
    if (numValues == 0) return;

    //----------------  plot values --------------------
    int count = 0;
    Path path = new Path();
    float last_x = 0;
    float last_y = 0;

    int len = values.size();
    int p;
    // Sampling stride picked from the list size. Indices that are multiples of p/2 are visited,
    // and only multiples of p end a segment. Example with 300 values: p=4, so i=2 becomes the
    // control point and i=4 the end point of one quadTo.
    if      (len < 256)  p = 2;
    else if (len < 512)  p = 4;
    else if (len < 1024) p = 8;
    else if (len < 2048) p = 16;
    else if (len < 4096) p = 32;
    else p = 64;

    for (int i=0; i < numValues; i++)
     {
      if ((i % (p/2)) != 0) continue;

      // Linear map into the plot area, e.g. a value halfway between xMin and xMax gives xx =
      // chartWidth/2.
      double xx = (double)chartWidth  * (getValueX(s,i) - xMin) / (xMax - xMin);
      double yy = (double)chartHeight * (getValueY(s,i) - yMin) / (yMax - yMin);

      float x = (float)(marginLeft + xx);
      // Screen y grows downward, so yy is subtracted from the bottom edge at chartHeight +
      // marginTop.
      float y = (float)(chartHeight + marginTop - yy);

      if (i == 0) path.moveTo(x,y);
      else
       {
        if ((i % p) == 0) { path.quadTo(last_x,last_y, x,y); count++; }
       }

      last_x = x;
      last_y = y;
     }
    // When the last visited index was only a control point, the quads stop short of it, and this
    // line reaches it.
    path.lineTo(last_x, last_y);        // add one line, we don't want to have a closed path here
    count++;

    // right end of the fill area
    float fill_x = last_x;

    //-------------  draw most recent data point ---------------

    if (values != null && series.current_point != null)
     {
      double current_x = series.current_point.valueX;
      double current_y = series.current_point.valueY;

      double xx = (double)chartWidth  * (current_x - xMin) / (xMax - xMin);
      double yy = (double)chartHeight * (current_y - yMin) / (yMax - yMin);

      float x = (float)(marginLeft + xx);
      float y = (float)(chartHeight + marginTop - yy);
      // Uses paint as it was left by earlier drawing.
      canvas.drawLine(last_x,last_y,x,y, paint);   // draw line

      path.lineTo(x,y);
      fill_x = x;
      last_x = x;
      last_y = y;
      count++;
     }

    // Counts each quadTo, the closing lineTo and the current-point segment if there is one.
    series.pathLength = count;

    //-----------------  draw fill area ----------------------

    if (fill_clr != 0)
      {
       // Works on a copy so that closing the fill region does not close the stroked line. The
       // region runs down to the baseline at the right end and then to marginLeft, not to the
       // first point's x.
       Path fill_path = new Path(path);
       fill_path.lineTo(fill_x,chartHeight + marginTop);
       fill_path.lineTo(marginLeft,chartHeight + marginTop);
       fill_path.close();

       paint.setStyle(Paint.Style.FILL);
       paint.setColor(fill_clr);
       canvas.drawPath(fill_path, paint);
      }

    //--------------------  draw line  ------------------------  

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(line_w);
    paint.setColor(line_clr);
    canvas.drawPath(path, paint);

    //------------------  draw most recent point  ---------------------  

    if (values != null && series.current_point != null)
      {
       paint.setStyle(Paint.Style.FILL);
       paint.setColor(line_clr);
       canvas.drawCircle(last_x,last_y,2*line_w, paint);

       paint.setStyle(Paint.Style.STROKE);
       paint.setStrokeWidth(2f);
       paint.setColor(line_clr);
       // setARGB replaces the colour set just above, so the outline ring is light grey around the
       // filled dot.
       paint.setARGB (0xff, 0xe6, 0xe6, 0xe6);
       canvas.drawCircle(last_x,last_y,2*line_w, paint);
      }
   }
 }
