/*
 * Shows a progress dialog built on MyDialog: a message above either a horizontal bar with a
 * formatted count line, or a large spinner. Values set before show() are only kept in fields;
 * show() builds the views from them, after which setters update the views directly. setProgress()
 * both moves the bar and refreshes the count text through progressNumberFormat.
 */
package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class MyProgressDialog extends MyDialog {

	Context context;
	/**
	 * The activity is kept as the context for dp conversion and for creating views.
	 */
	public MyProgressDialog(FragmentActivity context) {
		super(context);
		this.context = context;
	}

	int progressMax = 100;
	String progressNumberFormat = "";
	int progressStyle = PROGRESS_STYLE_HORIZONTAL;
	Drawable progressDrawable = null;
	ProgressBar progressBar;
	TextView messageTextView, progressTextView;
	int progressVal = 0;
	String message = "";

	public static int PROGRESS_STYLE_HORIZONTAL = 1;
	public static int PROGRESS_STYLE_SPINNER = 0;

	private int DipToPixels(float dip) {
		// Rounds dp to pixels: 1 dp at 480 dpi gives 1 * 3 + 0.5 = 3.5, so 3.
		return (int) (dip * (context.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
	}

	public void setProgressStyle(int style) { progressStyle = style; }
	public int getProgress() { return progressVal; }
	public void setProgressDrawable(Drawable draw) { progressDrawable = draw; }
	/**
	 * An empty format hides the count line; a non-empty one only shows on the next setProgress().
	 */
	public void setProgressNumberFormat(String format) {
		progressNumberFormat = format;
		if (progressTextView == null) return;
		if (format.equals(""))
			progressTextView.setText("");
	}

	public void setMax(int max) {
		progressMax = max;
		if (progressBar != null) {
			progressBar.setMax(max);
			// Once the bar exists, a new maximum also resets progress to 0.
			setProgress(0);
		}
	}

	public void setProgress(int val) {
		progressVal = val;
		if (progressBar != null)
			progressBar.setProgress(val);
		if (progressTextView != null)
			if (!progressNumberFormat.equals("")) {
				// The format receives the value and the maximum: "%d/%d" with 30 and 100 gives
				// "30/100".
				String str = String.format(progressNumberFormat, val, progressMax);
				progressTextView.setText(str);
			}
	}

	public void incrementProgressBy(int delta) {
		setProgress(progressVal + delta);
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
		if (messageTextView != null)
			messageTextView.setText(message);
	}

	public void setMessage(Spanned spnMessage) {
		setMessage(spnMessage.toString());
	}

	/**
	 * The button kind is ignored; every call sets the positive button.
	 */
	public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
		setPositiveButton(text, listener);
	}

	@Override
	public Dialog show() {

		// One dp in pixels, used as the unit for every padding and size below.
		int padding = DipToPixels(1);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10*padding, 5*padding, 10*padding, 10*padding);

		messageTextView = newTextView();
		messageTextView.setTextSize(20);
		messageTextView.setText(message);
		layout.addView(messageTextView);
		// Layout params exist only after the view has been added to the layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;

		if (progressStyle == PROGRESS_STYLE_HORIZONTAL) {
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			if (progressDrawable != null) progressBar.setProgressDrawable(progressDrawable);
			progressBar.setMax(progressMax);
			progressBar.setProgress(progressVal);
		}
		else {
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			if (progressDrawable != null) progressBar.setIndeterminateDrawable(progressDrawable);
		}
		layout.addView(progressBar);
		params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		// The spinner gets 100 dp of height; the bar gets 10 dp plus a 30 dp count line below it.
		if (progressStyle == PROGRESS_STYLE_SPINNER) {
			params.height = 100 * padding;
		}
		else {
			params.height = 10 * padding;
			params.topMargin = 5 * padding;
			progressTextView = newTextView();
			progressTextView.setTextSize(17);
			layout.addView(progressTextView);
			params = (LinearLayout.LayoutParams) progressTextView.getLayoutParams();
			params.height = 30 * padding;
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.topMargin = 0;
		}
		addView(layout);
		// Fills the new count line with the current value and maximum.
		setProgress(progressVal);
		setBackgroundColor(0xFFeeeeee);
		return super.show();
	}
}
