/*
 * Shows a short text toast with its own view: white on a rounded drawable when a background
 * resource is given, otherwise black on white. It is placed from the top at 76% of the display
 * height.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast
{
	Context context;
	LinearLayout layout;
	TextView tv;

	private int DipToPixels(float dip) {
		return (int) (dip * (context.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
	}

	public MyToast(Context cx, String text, int res_background) {
		super(cx);
		context = cx;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Full display height in pixels, used only to place the toast vertically.
		int height = size.y;

		int padding = DipToPixels(1f);
		layout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		tv = new TextView(context);
		if (res_background == 0) {
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.BLACK);
		}
		else {
			// The resource must be a GradientDrawable, since it is cast to set a 15 dp corner
			// radius.
			GradientDrawable shape = (GradientDrawable) context.getResources().getDrawable(res_background);
			shape.setCornerRadius(15 * padding);
			tv.setBackground(shape);
			tv.setTextColor(Color.WHITE);
		}
		tv.setTextSize(18);
		tv.setPadding(10*padding, 6*padding, 10*padding, 6*padding);
		tv.setText(text);
		layout.addView(tv, params);

		// On a 2000-pixel-high display the toast sits 0.76 * 2000 = 1520 pixels from the top.
		setGravity(Gravity.TOP, 0, (int) (0.76f * height));
		setDuration(Toast.LENGTH_SHORT);
		setView(layout);
	}

	public void setTextColor(int clr) {
		tv.setTextColor(clr);
	}

	public void show_long() {
		// The long duration stays set, so a later plain show() is also long.
		setDuration(Toast.LENGTH_LONG);
		show();
	}
}
