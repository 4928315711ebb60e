/*
 * Abstract Android view that keeps one or more data series and draws a framed plot area with grid
 * lines and axis labels, leaving the drawing of each series to a subclass's drawChart. Points
 * added through addChartPoint are scaled by the unit factors and, unless the bounds were frozen by
 * keepXBounds/keepYBounds or set by setXBounds/setYBounds, they widen the tracked data extents.
 * onDraw copies those extents into xMin/xMax/yMin/yMax and derives the margins from the view
 * height. It then draws the frame and calls drawGrid, which may round the y range to whole label
 * steps, before calling drawChart for the visible series. Vertical labels can be handed to a
 * separate ChartViewVerticalLabels view instead of being painted on the chart.
 */
package com.cyratia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ChartView extends View { 
	
	/**
	 * Lets a series supply points on demand; getNumValues, getValueX and getValueY consult it
	 * first whenever it is set.
	 */
	public static abstract class ChartViewFunction{
		public abstract double getX(int i);
		public abstract double getY(int i);
		public abstract int numValues();
	}
 
	/**
	 * When set, drawGrid hands it the vertical labels and their y positions instead of painting
	 * them on this canvas.
	 */
	protected ChartViewVerticalLabels vLabelsView = null;
	
	protected float hlabel_font_f = 1f;		// font scale factor
	protected float vlabel_font_f = 1f;		// font scale factor
	protected float border_f = .1f;		// size as a fraction of view height
	protected float marginLeft_f = 0f;	// size as a fraction of view height
	protected float marginLeft;			// in pixels
	protected float marginTop;			// in pixels

	/**
	 * Set by bar subclasses; drawGrid then draws one more vertical line than there are horizontal
	 * labels and offsets each label into its column.
	 */
	protected boolean isBarView = false;
	
	/**
	 * Shared by drawGrid and drawChart, so each sets the style, colour and width it needs, because
	 * the previous caller's settings stay in place.
	 */
	protected Paint paint = new Paint();	

	protected class ChartViewData {
		double valueX;
		double valueY;
		int color;

		ChartViewData(double valueX, double valueY){
			this.valueX = valueX;
			this.valueY = valueY;
			color = 0;
		}

		ChartViewData(double valueX, double valueY, int color){
			this.valueX = valueX;
			this.valueY = valueY;
			this.color = color;
		}
	}
	
	protected class ChartViewSeries{
		String description;
		int line_color = 0xff0077cc; 
		int fill_color = 0;
		float line_width = 3 ;
		boolean visible = true;
		/**
		 * Created only by setCurrentPoint; after that, every point appended by addChartPoint
		 * overwrites its coordinates.
		 */
		ChartViewData current_point;
		int pathLength = 0;
		ArrayList<ChartViewData> values = new ArrayList<ChartViewData>();
		ChartViewFunction function;
		
		ChartViewSeries(String descr, int l_clr, int  f_clr, float line_w){
			description = descr;
			line_color = l_clr; 
			fill_color = f_clr;
			line_width = line_w; 
			current_point = null;
			function = null;
		}
		
		void clear(){
			values.clear();
		}
		
		int size(){
			return values.size();
		}	
	};

	protected List<ChartViewSeries> chartList = new ArrayList<ChartViewSeries>();

	private List<String> hLabels = new ArrayList<String>();
	private List<String> vLabels = new ArrayList<String>();
	/**
	 * When true, drawGrid rebuilds both label lists from the data extents on every draw.
	 */
	private boolean dynamic_labels = false;	
    /**
     * dynamic_vlines is read only when no x data exists; dynamic_hlines is the target number of y
     * intervals.
     */
    private int dynamic_vlines = 10;
    private int dynamic_hlines = 8;
    private int dynamic_hlines_step = 1;
    private int dynamic_vlines_step = 1;
	private String title = ""; 
	/**
	 * When true, new points no longer widen that axis's data extent, and clearChart leaves it
	 * alone.
	 */
	private boolean xBounds = false;
	private boolean yBounds = false;
	/**
	 * The extents start inverted (min above max) so that the first point sets both; drawGrid
	 * treats max below min as "no data yet".
	 */
	private float yMaxData = Integer.MIN_VALUE;
	private float yMinData = Integer.MAX_VALUE;
	private float xMaxData = Integer.MIN_VALUE;
	private float xMinData = Integer.MAX_VALUE;
	/**
	 * Axis range read by drawChart; onDraw resets it from the data extents each frame, and
	 * drawGrid may widen the y part.
	 */
	protected float yMax = 0;
	protected float yMin = 0;
	protected float xMax = 0;
	protected float xMin = 0;
	protected float chartHeight;
	protected float chartWidth; 
	protected float border;
	/**
	 * Kept up to date by onSizeChanged and used for the plot layout in onDraw.
	 */
	private int height;
	private int width;
	protected double unit_factor_x = 1;
	protected double unit_factor_y = 1;
	private Display display;
	private int fillColor = 0;
	private double viewportStart;
	private double viewportSize;
	
	public ChartView(Context context){
		super(context); 
		constructor(context);
	}
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		constructor(context);
	}
	
	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		constructor(context);
	}

	public void setUnitFactorX(double f){
		unit_factor_x = f;
	}
	
	public void setUnitFactorY(double f){
		unit_factor_y = f;
	}
	
	public void setVerticalLabelsView(ChartViewVerticalLabels view){
		vLabelsView = view;
	}
	
	public void setFunction(int s, ChartViewFunction f){
		ChartViewSeries series = chartList.get(s);
		series.function = f;
	}
	
	public int getNumValues(int s){
		ChartViewSeries series = chartList.get(s);
		if (series.function != null) return series.function.numValues();
		else return series.values.size();
	}
	
	protected double getValueX(int s, int i){
		ChartViewSeries series = chartList.get(s);
		if (series.function != null) return series.function.getX(i);
		else return series.values.get(i).valueX;
	}
	
	protected double getValueY(int s, int i){
		ChartViewSeries series = chartList.get(s);
		if (series.function != null) return series.function.getY(i);
		else return series.values.get(i).valueY;
	}
	
	/**
	 * Caches the default display, whose width drawGrid uses to size label text.
	 */
	private void constructor(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}
	
	/**
	 * Locale.US keeps a dot as the decimal separator in labels whatever the device locale is.
	 */
	protected String format(String s, Object ... vals){
		return String.format(Locale.US, s, vals);
	}
	
	// remove all existing data
	public void clear() {  
		// Unlike clearChart, this removes the series themselves and drops fixed bounds, so every
		// earlier series index becomes invalid.
		chartList.clear();
		hLabels.clear();
		vLabels.clear();
		xBounds = false;
		yBounds = false; 
		yMaxData = Integer.MIN_VALUE;
		yMinData = Integer.MAX_VALUE;
		xMaxData = Integer.MIN_VALUE;
		xMinData = Integer.MAX_VALUE;
		yMax = 0;
		yMin = 0;
		xMax = 0;
		xMin = 0;
	}
	
	public int addChart(String description, int line_clr, int fill_clr, float line_width) {
		chartList.add(new ChartViewSeries(description, line_clr, fill_clr, line_width));
		// The returned index is the handle for all per-series calls; removeChart shifts down the
		// indexes of later series.
		return chartList.size() - 1;
	}
	
	public void removeChart(int s) {
		chartList.remove(s);
	}
	
	public void clearAllCharts(){
		for (int s = 0; s < chartList.size(); s++) {
			clearChart(s);
		}
	}
	
	public void clearChart(int s){
		chartList.get(s).clear();
		// The extents are shared by all series, so clearing one resets them; points still held by
		// other series count again only when more points arrive.
		if (!xBounds) {
			xMinData = Integer.MAX_VALUE;
			xMaxData = Integer.MIN_VALUE;
			xMin = 0; 
			xMax = 0; 
		}
		if (!yBounds) {
			yMaxData = Integer.MIN_VALUE;
			yMinData = Integer.MAX_VALUE;
			yMax = 0;
			yMin = 0;
		}
	}
	
	public void setVisible(int s, boolean visible){
		ChartViewSeries series = chartList.get(s);
		series.visible = visible;
	}
	
	public void setFillColor(int s, int fillColor){
		ChartViewSeries series = chartList.get(s);
		series.fill_color = fillColor;
	}

 	// adds one pair (x,y) for chart number s
	public void addChartPoint(int s, double valueX, double valueY) {
		addChartPoint(s,valueX,valueY,0);
	}

	public void setCurrentPoint(int s, double valueX, double valueY) {
		// Scaled and counted in the extents like a regular point, but kept apart from the values
		// list.
		double dx = valueX * unit_factor_x;
		double dy = valueY * unit_factor_y;
		if (!xBounds) {
			if (dx > xMaxData) xMaxData = (float)dx;
			if (dx < xMinData) xMinData = (float)dx; 
		}
		if (!yBounds) {
			if (dy > yMaxData) yMaxData = (float)dy;
			if (dy < yMinData) yMinData = (float)dy; 
		} 
		ChartViewSeries series = chartList.get(s); 
		series.current_point = new ChartViewData(dx, dy);
	}
	
	// adds one pair (valueX, valueY) plus color specification for chart number s
	public void addChartPoint(int s, double valueX, double valueY, int color) {
		// For example, with unit_factor_x 0.001 an x of 2500 is stored as 2.5.
		double dx = valueX * unit_factor_x;
		double dy = valueY * unit_factor_y;
		if (!xBounds) {
			if (dx > xMaxData) xMaxData = (float)dx;
			if (dx < xMinData) xMinData = (float)dx; 
		}
		if (!yBounds) {
			if (dy > yMaxData) yMaxData = (float)dy;
			if (dy < yMinData) yMinData = (float)dy; 
		}  
		ChartViewSeries series = chartList.get(s); 
		ArrayList<ChartViewData> values = series.values; 
		int i = values.size() - 1;
		// If the newest point has the same scaled x, only its y is replaced, so repeated samples
		// at one x keep the last y and the first colour.
		if ((i >= 0) && (values.get(i).valueX == dx)){
			values.get(i).valueY = (float)dy;
		}else {
			values.add(new ChartViewData(dx, dy, color));
			// current_point follows the latest appended point once setCurrentPoint has created it.
			if (series.current_point != null){
				series.current_point.valueX = dx;
				series.current_point.valueY = dy;
			}
		}
	}

	public void addHorizontalLabel(String label) {
		hLabels.add(label);
	}

	public void addVerticalLabel(String label) {
		vLabels.add(label);
	}
	
	public void setHorizontalLabel(int i, String label) {
		// Out-of-range indexes are ignored rather than thrown.
		if ((i >= 0) && (i < hLabels.size())) hLabels.set(i, label);		
	}
	
	public void setVerticalLabel(int i, String label) {
		if ((i >= 0) && (i < vLabels.size())) vLabels.set(i, label);		
	}
	
	/**
	 * Freezes the current x extent, so later points and clearChart no longer change it.
	 */
	public void keepXBounds(){
		xBounds = true;
	}
	
	public void keepYBounds(){ 
		yBounds = true;
	}
	
	/**
	 * Fixes the x extent exactly; points outside it are still stored but do not widen it.
	 */
	public void setXBounds(double xmin, double xmax){
		xMinData = (float)xmin;
		xMaxData = (float)xmax;
		xBounds = true;
	}
	
	public void setYBounds(double ymin, double ymax){
		yMinData = (float)ymin;
		yMaxData = (float)ymax;
		yBounds = true;
	}

	public void setTitle(String t) {
		title = t;
	}
	
	/**
	 * This is a fraction of the view height, which onDraw turns into pixels.
	 */
	public void setMarginLeft(float f){
		marginLeft_f = f;
	}
	
	public void setBorder(float f){
		border_f = f;
	}
	
	/**
	 * Background of the plot rectangle; 0 means onDraw draws no fill.
	 */
	public void setFillColor(int c){
		fillColor = c;
	}

	public void setLabelFontFactors(float fx, float fy) {
		hlabel_font_f = fx;
		vlabel_font_f = fy;
	}
	
	public void setDynamicLabels(boolean b) {
		dynamic_labels = b;
	}

	public void setDynamicHLines(int num) {
		dynamic_hlines = num;
	}	
	/**
	 * The increment scales only the numbered labels made before any y data exists.
	 */
	public void setDynamicHLines(int num, int increment) {
		dynamic_hlines = num;
		dynamic_hlines_step = increment;
	}	
	public void setDynamicVLines(int num) {
		dynamic_vlines = num;
	}	
	public void setDynamicVLines(int num, int increment) {
		dynamic_vlines = num;
		dynamic_vlines_step = increment;
	}


	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
	}
	
	private void drawGrid(Canvas canvas) {
 		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.FILL); 
		
		// Both lists are rebuilt each frame, so labels added or set by hand are replaced while
		// dynamic labels are on.
		if (dynamic_labels) {
			hLabels.clear();
			vLabels.clear(); 
			int i; 
			// With no x data, the first label is blank and the rest count up, e.g. 10 lines with
			// step 1 give " ", 1, ..., 9.
			if (xMaxData < xMinData) {
				hLabels.add(" ");
				for (int k=1; k<dynamic_vlines; k++)
					hLabels.add(format("%d", k*dynamic_vlines_step));
			}
			else{
				xMin = xMinData;
				xMax = xMaxData;
				int mult = 1;
				// The step is worked in thousandths of x. For xMaxData 12.5: 1250 shrinks to 1.25
				// with mult 1000, which rounds to 1, so dx is 1000 and there are 12 intervals (13
				// lines), labelled 2, 4, ... 12 on even lines.
				double vStep_r = (int)(100f * xMaxData);
				while(vStep_r > 10f){
					vStep_r /= 10f;
					mult *= 10;
				};
				if (vStep_r < 2.5) vStep_r = 1;
				else if (vStep_r < 5) vStep_r = 2.5;
				else if (vStep_r < 10) vStep_r = 5;
				double dx = vStep_r * mult;
				int num_vlines = (int)((1000f * xMaxData)/dx); 
				// More than 15 intervals is thinned by doubling the step and halving the count.
				if (num_vlines > 15){
					dx *= 2;
					num_vlines /= 2;
				}
				num_vlines++;
				hLabels.add("");
				for (i=1; i < num_vlines; i++){
					if (i%2 == 1) hLabels.add("");
					else{
						double m = i*dx;
						// Labels are m/1000 back in x units; values below 100 are printed raw, and
						// the decimals shown depend on whether m is a whole multiple of 1000 or of
						// 100.
						if (m < 100) hLabels.add(format("%.0f",m));
						else if (((int)m % 1000) == 0) hLabels.add(format("%.0f",m/1000));
						else if (((int)m % 100) == 0) hLabels.add(format("%.1f",m/1000));
						else hLabels.add(format("%.2f",m/1000));
					}
				}
			}
				 
			if (yMaxData < yMinData){
				for (i = dynamic_hlines - 1; i >= 0; i--){ 
					vLabels.add(format("%d", i*dynamic_hlines_step));
				}			
			}
			else{
			 	
				// Example: yMinData 3, yMaxData 87 and 8 lines give step 10.5, so ystep is 20, the
				// range grows to 0..100 and then is padded upward to 0..160, and the labels run
				// 160 down to 0.
				double step = (yMaxData - yMinData)/dynamic_hlines;
				int ystep = 1;
				// The raw step is rounded up to the next of 1, 2, 5, 10, 20, 25, 50, 100, 200, 250
				// or 500; anything above 250 uses 500.
				if (step > 250) ystep = 500;
				else if (step > 200) ystep = 250;
				else if (step > 100) ystep = 200;
				else if (step > 50) ystep = 100;
				else if (step > 25) ystep = 50;
				else if (step > 20) ystep = 25;
				else if (step > 10) ystep = 20;
				else if (step > 5) ystep = 10;
				else if (step > 2) ystep = 5;
				else if (step > 1) ystep = 2;
				
				yMin = ystep * (int)Math.floor(yMinData/ystep);
				// When the lowest data sits within a quarter step above a positive yMin, one more
				// step of room is added below.
				if (!yBounds && yMin > 0 && ((yMinData - yMin) < .25f * ystep)) yMin -= ystep;
			
				// yMax becomes the first step multiple strictly above yMaxData, plus one more when
				// that leaves under a quarter step of headroom.
				for (yMax=yMin; yMax <= yMaxData;) yMax += ystep;
				if (!yBounds && ((yMax - yMaxData) < .25f * ystep)) yMax += ystep;
 
				int num = (int)((yMax-yMin)/ystep);

				// Pads to dynamic_hlines intervals, growing downward only while yMin stays at or
				// above zero and otherwise upward; fixed y bounds skip the padding.
				while (!yBounds && num < dynamic_hlines){
					if (yMin >= ystep){
						yMin -= ystep;
						num++;
					}
					if (num == dynamic_hlines) break;
					yMax += ystep;
					num++;
				}
				// Labels are listed top to bottom, num + 1 of them; negative values show as a
				// blank.
				for (i = num; i >= 0; i--){
					double y = yMin + i*ystep;
					if (y >= 0) vLabels.add(format("%.0f",y));
					else vLabels.add(" ");
				}						
			} 
		}
		
		// Text size follows 4% of the display width, not the view width.
		float text_sz = .04f * display.getWidth(); 
		
		if (vLabels.size() > 0) {
	
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(vlabel_font_f * text_sz); 
			Rect rect = new Rect();
			// The first label's bounds give the text height; rect.top is negative, so subtracting
			// half of it moves the baseline down to centre the text on its line.
			paint.getTextBounds(vLabels.get(0), 0, vLabels.get(0).length(), rect);
			int th = rect.top;
			if (vLabelsView != null){
				vLabelsView.clear();
				vLabelsView.setTextSize(vlabel_font_f * text_sz);
			}
			// Labels are spread evenly from marginTop down to the plot bottom, e.g. 9 labels over
			// 400 px sit 50 px apart.
			float yskip = (chartHeight)/(vLabels.size()-1);  
			for (int i = 0; i < vLabels.size(); i++) {			
				String label = vLabels.get(i); 
				float y = marginTop + i * yskip;
				// shift the label baseline by half the text height
				float ylab = y - th/2;
				// if the vLabelsView doesn't exist, draw the labels on top of the chart
				// otherwise store the label and let vLabelsView draw it
				if (vLabelsView == null){
					paint.setColor(Color.WHITE);
					paint.setAntiAlias(true);
					canvas.drawText(label, .8f * marginLeft, ylab, paint);	
				}else{
					vLabelsView.addLabel(label, 2f + ylab);
				}
				// horizontal lines
				paint.setColor(Color.rgb(180, 180, 180));
				paint.setAntiAlias(false);
				canvas.drawLine(marginLeft, y, width - border, y, paint);
			}
			if (vLabelsView != null){
 				// Redraws the side view with the labels just collected.
 				vLabelsView.invalidate(); 
			}
		}
		// vertical lines and horizontal labels
		if (hLabels.size() > 0 ) {	 
			int numLabels = hLabels.size();
			int numLines = numLabels;
	   		// For bars, with 12 labels the plot splits into 12 columns with 13 lines, and each
	   		// label moves right by half a column plus 0.5% of the chart width.
	   		if (isBarView) numLines += 1;
			float dx = chartWidth / (numLines - 1);
			float labelOffset = 0;
	   		if (isBarView) labelOffset = (int)(dx/2 + chartWidth/200);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(hlabel_font_f * text_sz);
			for (int i = 0; i < numLines; i++) {
				float x = marginLeft + i * dx;
				paint.setColor(Color.rgb(180, 180, 180));
				paint.setAntiAlias(false);
				canvas.drawLine(x, marginTop, x, height - border, paint);
				if (i < numLabels){
					paint.setColor(Color.WHITE);
					paint.setAntiAlias(true);  
					// Horizontal labels sit in the bottom border, 30% of the border above the
					// view's bottom edge.
					canvas.drawText(hLabels.get(i), x + labelOffset, height - 0.3f * border, paint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A positive layout width or height wins; MATCH_PARENT, WRAP_CONTENT (negative constants)
		// and 0 fall back to the size offered by the parent.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int w = getLayoutParams().width;
		int h = getLayoutParams().height;
		if (w <= 0) w = parentWidth;
		if (h <= 0) h = parentHeight;
		setMeasuredDimension(w, h); 
	}
 
	@Override 
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) { 
		width = xNew;
		height = yNew;
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	}
	
	/**
	 * Draws series s using the axis range and plot geometry that onDraw sets just before calling
	 * it.
	 */
	public abstract void drawChart(Canvas canvas, int s);

	@Override
	protected void onDraw(Canvas canvas) {  
		// Each frame starts from the raw data extents; drawGrid may then round the y range, and
		// drawChart sees that result.
		xMax = xMaxData;
		xMin = xMinData;
		yMax = yMaxData;
		yMin = yMinData;
		
		// Example: height 500 with border_f 0.1 gives border 50, marginTop 15 and chartHeight 435.
		marginLeft = marginLeft_f * height;
		border = border_f * height;
		marginTop = .3f * border;  
		chartHeight = height-marginTop-border;
		chartWidth = width-marginLeft-border;
		
		if (fillColor != 0){
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			canvas.drawRect(marginLeft, marginTop, width - border, height - border, paint);
		}
		
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setAntiAlias(true);
		canvas.drawRect(marginLeft, marginTop, width - border, height - border, paint);

		// The grid is drawn only when both label lists have entries or dynamic labels are on.
		if (((hLabels.size() > 0) && (vLabels.size() > 0)) || dynamic_labels) {
			drawGrid(canvas);
		}
 
		paint.setAntiAlias(true);
		// Series are drawn from the last added to the first, so series 0 ends up on top.
		for (int i = chartList.size() - 1; i >=0; i--) {
			if (!chartList.get(i).visible) continue;
			drawChart(canvas, i);
		}
	}
}
