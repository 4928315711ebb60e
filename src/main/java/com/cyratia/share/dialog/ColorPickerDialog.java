/*
 * Shows a dialog where the user picks a color. The user drags a saturation/brightness square and a
 * wrapping hue strip under fixed center marks, or taps optional preset buttons, and the result
 * goes to an OnColorResultListener. The constructor stores the sizes, title and listener, and
 * addPredefinedColor must fill the preset list before onCreate builds the views. ColorPickerView
 * recomputes the color under its crosshair on every change and calls onColorChanged. The dialog
 * overrides that callback to repaint its action buttons. A press on an action button runs its
 * action 500 ms later, calls the listener where needed, and dismisses the dialog.
 */
package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

// ----------------------------------------------------------
// class ColorPickerDialog extends Dialog


public class ColorPickerDialog extends Dialog {


	// ------------------------------------------------------------------------------------------
	// interface to get the color from the dialog

	public interface OnColorResultListener {
		/* gets called in case of Ok or Gradient2
		 * @param color, rgb color value of the selected point
		 * @param pre_color, same as color for Ok, 0 for Gradient2
		 * */
		void onColorResult(final int color, final int pre_color);
	}

	// ------------------------------------------------------------------------------------------


	// ------------------------------------------------------------------------------------------
	// --- some styles that are used ---

	static private int[] styles = {

			android.R.style.Theme_Holo,
			android.R.style.Theme_Holo_Light,
			android.R.style.Theme_Material,
			android.R.style.Theme_Material_Light
	};


	// ------------------------------------------------------------------------------------------


	// ------------------------------------------------------------------------------------------
	// --- initialization parameter ---

	static private int def_style = 1;		// default style of colour picker dialog

	/**
	 * Themed wrapper of the owner, built the same way as the one given to super. Every view in
	 * onCreate is created with it, so the views share the dialog's theme.
	 */
	private Context context = null;
	private String title;			// dialog title
	private int width, height;	// width and height of the whole dialog


	private OnColorResultListener cc_listener;    // receives the chosen color


	/**
	 * Set to 60 dp in the constructor. It is also passed to ColorPickerView as the hue bar height.
	 */
	private int button_h;			// height of buttons or color preset rows
	/**
	 * Starts as height minus one button row, and onCreate subtracts another row when presets
	 * exist. It holds both the hue bar and the matrix. For example, height 1000 with button_h 180
	 * gives 820, or 640 with presets, leaving a 460 px matrix under the 180 px hue bar.
	 */
	private int view_h;			// colour selection canvas heights

	private int initialColor;	    // initial color value
	/**
	 * Read once in onCreate to build the preset row. Its indexes match preButtons and the preset
	 * buttons' tags.
	 */
	private ArrayList<Integer> predefinedColors;
	private Button[] preButtons;
	private Button but1, but2, but3;

	// ------------------------------------------------------------------------------------------


	private int DipToPixels(float dip){

		// densityDpi/160 is pixels per dp. For example, at 480 dpi, 60 dp gives 60*3 + 0.5,
		// truncated to 180 px.
		float px_per_dp = context.getResources().getDisplayMetrics().densityDpi/160f;

		return (int)(dip*px_per_dp + .5);

	}

	/**
	 * width and height are the whole dialog's size in pixels. def_style is never reassigned, so
	 * both wrappers use index 1, Theme_Holo_Light.
	 */
	public ColorPickerDialog(Context owner, OnColorResultListener listener, String title, int initialColor, int width, int height) {

		super(new ContextThemeWrapper(owner, styles[def_style]));
		context = new ContextThemeWrapper(owner, styles[def_style]);

		this.title = title;					// title

		this.initialColor = initialColor;// Start color

		predefinedColors = new ArrayList<>();

		this.cc_listener = listener;

		this.width = width;
		this.height = height;

		button_h = DipToPixels(60);
		view_h = this.height - button_h;

	}

	/**
	 * Only affects the dialog if called before onCreate runs, that is, before it is first shown.
	 * Duplicate colors are kept and each gets its own button.
	 */
	public void addPredefinedColor(int color){

		predefinedColors.add(color);

	}

	// -----------------------------------------------------------------------------------------
	/*
	   Highlight the button colour, which is the same than the start colour
	   returns the corresponding button
	 */

	private Button highlightButton(int icol){

		// Requires preButtons to have been built by onCreate. Alpha is masked off, so only RGB is
		// compared. With duplicates, every match is bolded and the last one is returned; with no
		// match, the result is null.
		Button bhl = null;

		icol &= 0x00FFFFFF;

		// reset all buttons
		for(int ip = 0 ; ip < preButtons.length ; ip++){

			Button b = preButtons[ip];

			int ip0 = predefinedColors.get(ip) & 0x00FFFFFF;
			int it0 = ColorPickerView.text_color(ip0) & 0x00FFFFFF;

			if(icol == ip0){

				bhl = b;
				// text_color gives black or white, which becomes 0x000000 or 0xFFFFFF after the
				// mask. Subtracting 0x1000000 wraps to 0xFF000000 or 0xFFFFFFFF, restoring full
				// alpha.
				it0 = it0 - 0x1000000;	// opaque

				b.setTextColor(it0);
				b.setTypeface(null, Typeface.BOLD);

			} else {

				// Adding 0x33000000 sets alpha 0x33, e.g. 0xFFFFFF becomes 0x33FFFFFF.
				it0 = it0 + 0x33000000;	// translucent

				b.setTextColor(it0);
				b.setTypeface(null, Typeface.NORMAL);
			}

		}

		return bhl;
	}

	// ---------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which runs further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// create button 1
		but1 = new Button(context);
		but1.setBackgroundColor(0xFFA0A0A0);
		but1.setTextSize(18);
		but1.setText("Cancel");
		// Negative tags identify the action buttons inside the shared touch listener; preset
		// buttons use tags 0 and up.
		but1.setTag(new Integer(-1));

		// create button 2
		but2 = new Button(context);
		but2.setBackgroundColor(0xFFA0A0A0);
		but2.setTypeface(Typeface.MONOSPACE);
		but2.setTextSize(18);
		but2.setText("OK");
		but2.setTag(new Integer(-2));

		// create button 3
		but3 = new Button(context);
		but3.setBackgroundColor(0xFFA0A0A0);
		but3.setTextSize(18);
		but3.setText("Gradient2");
		but3.setTag(new Integer(-3));

		// Makes room for the preset row so the three stacked parts still add up to height.
		if(predefinedColors.size() > 0){
			view_h = view_h - button_h;
		}

		// The view is width+10 wide and view_h tall, with a hue bar of button_h. Its constructor
		// already calls onColorChanged through setCurrentColor, before colorPickerView is
		// assigned, so the override touches only the buttons and title, which are already set.
		colorPickerView = new ColorPickerView(context, initialColor, width+10, view_h, button_h){

			@Override
			public void onColorChanged(int color){

				int ir = Color.red(color);
				int ig = Color.green(color);
				int ib = Color.blue(color);

				String title2 = String.format("%s   0x%02x%02x%02x", title, ir, ig, ib);

				int[] colors = {0xFF303030, color};

				// Each drawable gets its own clone, so the later writes into colors cannot alter
				// an array an earlier drawable was given.
				GradientDrawable gdback = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors.clone());
				gdback.setStroke(1, 0xFFc0c0c0);

				colors[0] = color;
				colors[1] = color;

				GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors.clone());
				gd2.setStroke(1, 0xFFc0c0c0);

				colors[0] = color;
				colors[1] = 0xFFA0A0A0;
				GradientDrawable gd3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors.clone());
				gd3.setStroke(1, 0xFFc0c0c0);

				// The text stays readable against the new background: black on light colors, white
				// on dark ones.
				int itc = ColorPickerView.text_color(color);

				if(but1 != null){

					but1.setBackground(gd2);
					but1.setTextColor(itc);

				}

				if(but2 != null){

					but2.setBackground(gd2);
					but2.setTextColor(itc);
					// The OK label shows the RGB hex, e.g. 0xFF3366CC is shown as 0x3366cc.
					but2.setText(String.format("0x%02x%02x%02x", ir, ig, ib));

				}

				if(but3 != null){

					but3.setBackground(gd3);
					but3.setTextColor(itc);
				}

			}

		};

		// Runs on the UI thread. The no-argument Handler is bound to that thread's Looper, so the
		// delayed action also runs there, after the pressed look has been visible for 500 ms.
		View.OnTouchListener actionButtonListener = new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundColor(0xFF707070);
					Button b = (Button) v;
					b.setTextColor(Color.WHITE);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						@Override
						public void run(){

							Button b = (Button) v;

							int itag = (Integer) v.getTag();

							if (itag == -1){

								// Cancel closes the dialog without calling the listener.
								dismiss();
								return;
							}

							int color = colorPickerView.getCurrentColor();
							int pre_color = 0;

							if (itag < 0){

								b.setBackgroundColor(0xFFA0A0A0);
								// Traced: for OK (-2), both results become the current color and
								// are moved into color and pre_color, so both equal it. For
								// Gradient2 (-3), the block below is skipped, so color stays
								// current and pre_color stays 0.
								int color_result = (itag == -1) ? color : 0;
								int pre_color_result = (itag == -2) ? color : 0;

								if (itag == -2) color_result = color;

								// Gradient2 keeps the color and reports no pre_color
								if (itag != -3){
									pre_color = color_result;
									color = pre_color_result;
								}

								if(cc_listener != null){

									cc_listener.onColorResult(color, pre_color);

								}

								dismiss();

							}

						}}, 500);
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		};


		but1.setOnTouchListener(actionButtonListener);
		but2.setOnTouchListener(actionButtonListener);
		but3.setOnTouchListener(actionButtonListener);

		final HorizontalScrollView sc = new HorizontalScrollView(context);

		final LinearLayout tabs = new LinearLayout(context);
		tabs.setBackgroundColor(0xFF777777);


		int ista = 0;
		int istop = predefinedColors.size();

		// With no presets this array is empty, the loop adds nothing, and the scroll row is not
		// added to the layout.
		preButtons = new Button[istop];

		for(int ip = ista ; ip < istop ; ip++){

			Button b = new Button(context);
			b.setBackgroundColor(predefinedColors.get(ip));
			b.setTextColor(0xFFFFFFFF);
			// Labels are 1-based, while the tag keeps the 0-based index into predefinedColors.
			b.setText(String.format("%d", ip+1));
			b.setTag(new Integer(ip));

			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					int ip = (Integer) view.getTag();
					int icol = predefinedColors.get(ip);

					highlightButton(icol);

					// Moves the matrix and hue strip so the preset lies under the center marks,
					// which also fires onColorChanged.
					colorPickerView.setCurrentColor(icol);
				}
			});

			// About five preset buttons fit across, e.g. width 600 gives 122 px each; the rest are
			// reached by scrolling.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((width+10)/5, LinearLayout.LayoutParams.MATCH_PARENT);

			lp1.topMargin = 1;
			lp1.bottomMargin = 1;

			tabs.addView(b, lp1);

			preButtons[ip] = b;
		}


		// pre-defined background color
		sc.addView(tabs);

		// arrangement of the buttons in a horizontal line
		final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, button_h);
		// Weight 1 on each button shares the row width equally between them.
		lp1.weight = 1.0f;

		final LinearLayout button_row = new LinearLayout(context);

		button_row.addView(but1, lp1);

		button_row.addView(but2, lp1);

		// Gives the preset row the same height as a button row.
		LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, button_h);

		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(colorPickerView);

		if(predefinedColors.size() > 0) {
			content.addView(sc, ld);
		}

		content.addView(button_row);

		setContentView(content);

		// Bolds the preset that matches the initial color. If none matches, b is null and no
		// scrolling is needed.
		final Button b = highlightButton(initialColor);

		if(b == null) return;

		// do scrolling asynchronous
		sc.post(new Runnable() {
			@Override
			public void run() {

				// Posting defers this until after layout, so getLeft is valid. It puts the
				// button's left edge 40% into the view, e.g. left 1220 with width 600 scrolls to
				// 1220 - 244 = 976. Negative results are clamped to 0.
				int iscr_x = (int)(b.getLeft() - 0.4f*(width+10));

				if(iscr_x < 0) iscr_x = 0;

				sc.smoothScrollTo(iscr_x, 0);

			}
		});

	}

	/**
	 internal class with colour selection via a matrix
	 */

	private static class ColorPickerView extends View {

		/**
		 * current_hue is in degrees from 0 to 360, and current_rgb is the last computed opaque
		 * color.
		 */
		private float current_hue = 0;
		private int current_rgb = 0;

		private int width = 600;
		private int height = 800;

		/**
		 * These defaults are all replaced by the constructor.
		 */
		private int huebar_height = 100;
		private int matrix_width = 600;
		private int matrix_height = 800 - 100;

		/**
		 * hue_xoff is the hue strip's resting offset. During a hue drag it has the touch-down x
		 * subtracted, and hue_xcur holds the finger x, so hue_xoff + hue_xcur is the live offset.
		 */
		private float hue_xoff = 0;
		private float hue_xcur = 0;

		/**
		 * The live matrix offset is xoff + xcur and yoff + ycur. When idle, xcur and ycur are 0.
		 * During a drag, xoff and yoff hold the offset minus the touch-down point, so adding the
		 * finger position gives the old offset plus the drag distance.
		 */
		private float xoff = 0;
		private float yoff = 0;
		private float xcur = 0;
		private float ycur = 0;

		private Paint paint;

		private boolean button_down = false;
		private boolean hue_down = false;

		/**
		 * Called after every color recompute; the dialog overrides it.
		 */
		public void onColorChanged(int color) {}

		ColorPickerView(Context c, int initialColor, int w, int h, int hueheight) {

			super(c);

			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			this.width = w;
			this.height = h;
			this.huebar_height = hueheight;

			this.matrix_width = w;
			// The matrix fills what is left under the hue bar, e.g. 640 - 180 = 460.
			this.matrix_height = h - hueheight;

			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(12);

			setCurrentColor(initialColor);

		}

		/**
		 * Picks black or white text by summing RGB, e.g. yellow 255+255+0 = 510 > 400 gives black,
		 * and blue 255 gives white.
		 */
		public static int text_color(int icol){

			int ir = Color.red(icol);
			int ig = Color.green(icol);
			int ib = Color.blue(icol);

			int it = ir + ig + ib;

			return (it > 400) ? 0xFF000000 : 0xFFFFFFFF;

		}

		public int getCurrentColor() { return current_rgb; }

		public void setCurrentColor(int c) {

			this.current_rgb = c;

			float[] hsv = new float[3];

			Color.colorToHSV(c, hsv);

			// The hue is kept in whole degrees, e.g. 200.6 becomes 201.
			int rounded_hue = (int)(hsv[0] + 0.5f);

			current_hue = hsv[0];

			current_hue = rounded_hue;
			// Puts the hue under the strip's center, e.g. width 600 and hue 120 give 300 - 200 =
			// 100.
			hue_xoff = matrix_width/2 - matrix_width*current_hue/360f;

			// These are the inverses of updateCurrentColor. For example, with width 600,
			// saturation 1 gives xoff -300, which shifts the full-hue right edge under the
			// crosshair. Value 1 gives yoff = height/2, which shifts the white top edge down to
			// the center.
			xoff = matrix_width*(0.5f - hsv[1]);
			yoff = matrix_height*(hsv[2] - 0.5f);
			xcur = 0; ycur = 0;

			updateCurrentColor();

		}

		private int hsv_to_color(float h, float s, float v){

			float[] hsv = new float[3];

			hsv[0] = h;
			hsv[1] = s;
			hsv[2] = v;

			int ic = Color.HSVToColor(hsv);
			ic = ic | 0xFF000000;

			return ic;

		}

		private void updateCurrentColor() {

			float hue = current_hue;

			// Reads the color under the fixed crosshair. For example, with width 600 and live x
			// offset -150, saturation is 0.5 + 0.25 = 0.75.
			float sat = 0.5f - (xoff + xcur)/matrix_width;
			float bright = (yoff + ycur)/matrix_height + 0.5f;

			current_rgb = hsv_to_color(hue, sat, bright);

			onColorChanged(current_rgb);

			invalidate();

		}

		@Override protected void onDraw(Canvas canvas) {

			final int pdimx = canvas.getWidth();
			final int pdimy = canvas.getHeight();

			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(0xFFC0C0C0);
			canvas.drawRect(0, 0, pdimx, pdimy, this.paint);

			// The vertical white-to-black gradient times the horizontal white-to-hue gradient
			// gives white top-left, pure hue top-right and black along the bottom.
			final int color_max = hsv_to_color(current_hue, 1, 1);

			LinearGradient vgrad = new LinearGradient(0, 0, 0, matrix_height, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
			LinearGradient hgrad = new LinearGradient(0, 0, matrix_width, 0, 0xFFFFFFFF, color_max, Shader.TileMode.CLAMP);

			ComposeShader cs = new ComposeShader(vgrad, hgrad, PorterDuff.Mode.MULTIPLY);

			canvas.save();
			// Shifts the matrix by the live drag offset, below the hue bar.
			canvas.translate(xoff + xcur, huebar_height + yoff + ycur);

			// Farbfläche mit Transformationsmatrix zeichnen
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setShader(cs);
			canvas.drawRect(0, 0, matrix_width, matrix_height, this.paint);
			this.paint.setShader(null);

			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(1);
			this.paint.setColor(0xFF000000);
			canvas.drawRect(0, 0, matrix_width, matrix_height, this.paint);

			canvas.restore();

			// Crosshair

			float k_dpi = getResources().getDisplayMetrics().densityDpi;

			int itc = text_color(current_rgb);

			// The crosshair circle has a 6 dp radius, e.g. 12 px at 320 dpi. The four lines run
			// from the circle out to half the matrix size.
			float fs = 6*k_dpi/160;

			// The +1 matches the hue bar's center mark at fxp.
			float fx1 = matrix_width/2 + 1;
			float fy1 = huebar_height + matrix_height/2;

			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(itc);
			this.paint.setStrokeWidth(1);
			canvas.drawCircle(fx1, fy1, fs, this.paint);

			float fx2 = fx1; float fy2 = fy1 - matrix_height/2;
			float fx3 = fx1; float fy3 = fy1 - fs;

			canvas.drawLine(fx2, fy2, fx3, fy3, this.paint);

			fx2 = fx1; fy2 = fy1 + matrix_height/2;
			fx3 = fx1; fy3 = fy1 + fs;

			canvas.drawLine(fx2, fy2, fx3, fy3, this.paint);

			fx2 = fx1 - matrix_width/2; fy2 = fy1;
			fx3 = fx1 - fs; fy3 = fy1;

			canvas.drawLine(fx2, fy2, fx3, fy3, this.paint);

			fx2 = fx1 + matrix_width/2; fy2 = fy1;
			fx3 = fx1 + fs; fy3 = fy1;

			canvas.drawLine(fx2, fy2, fx3, fy3, this.paint);

			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(0xFFFFFFFF);
			// Drawn after the matrix so any part of the matrix shifted up into the bar area is
			// covered.
			canvas.drawRect(0, 0, matrix_width, huebar_height, this.paint);

			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(1);

			// Spektrumleiste zeichnen

			for(float xi = 0; xi < matrix_width; xi++){

				// Column xi shows the hue at xi minus the live offset, wrapped into 0..width. For
				// example, width 600 and offset 100 put 200, that is hue 120, at the center column
				// 300.
				int ixi = (int)(xi - (hue_xoff + hue_xcur));

				while(ixi < 0) ixi = ixi + matrix_width;
				while(ixi > matrix_width) ixi = ixi - matrix_width;

				float hue = 360*ixi/(float)matrix_width;
				float sat = 1.f;
				float bright = 1.f;

				int hue_color = hsv_to_color(hue, sat, bright);

				this.paint.setColor(hue_color);

				canvas.drawLine(xi, 0, xi, huebar_height, this.paint);

			}

			// Spekrumleiste: Mittelmarkierung
			this.paint.setColor(0xFF000000);

			// The center mark is 1.5 dp wide.
			float mark_width = 1.5f*k_dpi/160;

			this.paint.setStrokeWidth(mark_width);

			float fxp = (matrix_width/2 + 1);
			canvas.drawLine(fxp, 0, fxp, huebar_height, this.paint);

			this.paint.setStrokeWidth(1);

			canvas.drawRect(0, 0, matrix_width, huebar_height, this.paint);

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			// The measure specs are ignored; the view always asks for the size given to its
			// constructor.
			setMeasuredDimension(width, height);

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int iact = event.getAction();

			float xpos = event.getX();
			float ypos = event.getY();

			// Once a drag starts in the hue bar, every event goes to it until ACTION_UP, even if
			// the finger leaves the bar. A drag that starts in the matrix stays with the matrix.
			if(hue_down || (iact == MotionEvent.ACTION_DOWN && ypos < huebar_height)){

				if (iact == MotionEvent.ACTION_DOWN){

					// Subtracting xpos here and adding the up position back on ACTION_UP keeps
					// hue_xoff + xpos equal to the resting offset plus the drag distance.
					hue_down = true;
					hue_xoff = hue_xoff - xpos;
					hue_xcur = xpos;
				}

				if (iact == MotionEvent.ACTION_UP){

					hue_down = false;
					hue_xoff = hue_xoff + xpos;
					hue_xcur = 0;
				}

				if (iact == MotionEvent.ACTION_MOVE){

					hue_xcur = xpos;

					// This mirrors the spectrum mapping for the center column, so the hue under
					// the mark is chosen. The hue wraps rather than stops at the strip's ends.
					int imx = (int)(matrix_width/2 - (hue_xoff + xpos));

					while(imx < 0)imx = imx + matrix_width;
					while(imx > matrix_width) imx = imx - matrix_width;

					current_hue = 360*imx/(float)matrix_width;

					updateCurrentColor();
				}

				return true;
			}

			if (iact == MotionEvent.ACTION_DOWN){

				// A touch-down alone leaves the live offset, and so the color, unchanged; it only
				// redraws.
				xcur = xpos; ycur = ypos;

				xoff = xoff - xpos;
				yoff = yoff - ypos;

				invalidate();

				return true;
			}

			if (iact == MotionEvent.ACTION_UP){

				xcur = 0; ycur = 0;

				// Folds the drag distance into the resting offset before xcur and ycur go back to
				// 0.
				xoff = xoff + xpos;
				yoff = yoff + ypos;

				updateCurrentColor();

				return true;
			}

			if (iact == MotionEvent.ACTION_MOVE){

				xcur = xpos; ycur = ypos;

				// Begrenze Verschiebung

				if (xoff + xpos > matrix_width/2) {
					// The clamps keep the live offset within half the matrix size, so saturation
					// and brightness stay within 0..1. For example, with width 600, xoff -150 and
					// finger at 500, xoff becomes -200, the sum is 300, and saturation is 0.
					xoff = matrix_width/2 - xpos;
				}

				if (xoff + xcur < -matrix_width/2) {
					xoff = -matrix_width/2 - xcur;
				}

				if (yoff + ycur > matrix_height/2) {
					yoff = matrix_height/2 - ycur;
				}

				if (yoff + ycur < -matrix_height/2) {
					yoff = -matrix_height/2 - ycur;
				}

				// Recomputes the color and fires onColorChanged on every move, so the dialog's
				// buttons follow the drag.
				updateCurrentColor();

			}

			return true;

		}

	}; //Private class ColorPickerView extends View

	ColorPickerView colorPickerView;
}
