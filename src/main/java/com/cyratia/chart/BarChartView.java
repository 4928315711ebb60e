/*
 * Draws one data series as filled vertical bars, one per stored point, inside the plot area that
 * ChartView computes in onDraw just before calling drawChart. Each constructor sets isBarView,
 * which makes the base grid draw one extra vertical line and shift its horizontal labels toward
 * column centres.
 */
package com.cyratia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarChartView extends ChartView  {
	
	public BarChartView(Context context){
		super(context);  
		isBarView = true;
	}
	
	public BarChartView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		isBarView = true;
	}
	
	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		isBarView = true;
	}
	
	@Override
	public void drawChart(Canvas canvas, int s){
		ChartViewSeries series = chartList.get(s); 
		paint.setStrokeCap(Paint.Cap.ROUND); 
		paint.setStrokeWidth(series.line_width);
		paint.setColor(series.line_color);
		paint.setStyle(Paint.Style.FILL);
		int len = series.values.size();
		// Each point gets an equal column; with chartWidth 600 and 10 points a column is 60 px,
		// and the 1 px inset on each side leaves a 58 px bar.
		float colwidth = chartWidth/len;
		for (int i = 0; i < len; i++) {
			ChartViewData data = series.values.get(i);
			// Bar height is the value's share of the y range in pixels, e.g. valueY 30 with yMin
			// 0, yMax 60 and chartHeight 400 gives 200, measured up from the plot bottom at
			// chartHeight + marginTop.
			float y = (float)(chartHeight * (data.valueY - yMin)/(yMax - yMin));
			float x1 = marginLeft + i*colwidth + 1f;
			float x2 = x1 + colwidth - 2f;
			float y1 = chartHeight + marginTop - y;
			float y2 = chartHeight + marginTop - 1f;
			// A point colour of 0 means the bar falls back to the series line colour.
			if (data.color != 0) paint.setColor(data.color);
			else paint.setColor(series.line_color);
			canvas.drawRect(x1, y1, x2, y2, paint);
		}
	}
}
