/*
 * Companion view that paints a list of right-aligned text labels at given y positions, used by
 * ChartView.drawGrid to show the vertical axis labels outside the chart. ChartView clears it, sets
 * the text size, adds each label with its y, then invalidates it, so the new labels appear on this
 * view's next draw.
 */
package com.cyratia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChartViewVerticalLabels extends View{
	  
	protected Paint paint = new Paint();	

	/**
	 * One label's text and baseline y, used as-is on this view's canvas.
	 */
	private class label{
		String txt;
		float ypos;
		
		label(String s, float y) {
			txt = s; 
			ypos = y;
		}
	};

	private List<label> vLabels = new ArrayList<label>();
 	
	/**
	 * Stays at 20 until setTextSize is called.
	 */
	float text_size = 20;
	
	int height;
	int width;
	
	public ChartViewVerticalLabels(Context context){
		super(context); 
	}
	
	public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
		super(context, attrs);   
	}
	
	public ChartViewVerticalLabels(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);   
	}
	
	protected String format(String s, Object ... vals){
		return String.format(Locale.US, s, vals);
	}
	
	// remove all existing data
	public void clear() {  
		vLabels.clear();  		
	}

	public void addLabel(String label, float y_pos) {
		vLabels.add( new label(label,y_pos));
	}
 	
	public void setLabelText(int i, String text) {
		// Out-of-range indexes are ignored rather than thrown.
		if ((i >= 0) && (i < vLabels.size())) vLabels.get(i).txt = text;		
	}
	
	public void setLabelPosition(int i, float y_pos) {
		if ((i >= 0) && (i < vLabels.size())) vLabels.get(i).ypos = y_pos;		
	}
	
	public void setTextSize(float sz) {
		text_size = sz;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// A positive layout size wins; MATCH_PARENT, WRAP_CONTENT and 0 fall back to the size the
		// parent offers.
		int w = getLayoutParams().width;
		int h = getLayoutParams().height;
		if (w <= 0) w = parentWidth;
		if (h <= 0) h = parentHeight;
		setMeasuredDimension(w, h); 
	}
 
	@Override
	protected void onDraw(Canvas canvas) {  
		// Read on every draw, so the right-edge anchor follows any resize.
		height = getHeight();
		width = getWidth();
		 
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.FILL); 
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.rgb(255, 255, 255));
		
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(text_size);
		
		for (int i = 0; i < vLabels.size(); i++) {			
			label item = vLabels.get(i);	
			// Right alignment ends every label 6 px inside the right edge, so labels of different
			// widths line up there.
			canvas.drawText(item.txt, width-6, item.ypos, paint);  
		} 
	} 
}
