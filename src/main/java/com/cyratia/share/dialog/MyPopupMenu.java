/*
 * Builds a themed drop-down list menu anchored to a view, whose rows are a text, an optional icon,
 * a text colour and an integer item code. Callers configure the anchor, offsets, size and
 * animation, add items, then call show(). The first show() or finish() turns the four parallel
 * item lists into an adapter and a ListPopupWindow once, and later calls reuse them. A tapped row
 * is greyed for one second, the popup closes, and its item code goes to callMenuAction().
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyPopupMenu {
	/**
	 * Indexed by the STYLE_ constants, so STYLE_HOLO_LIGHT (2) selects Theme_Holo_Light; index 0
	 * passes 0 as the theme.
	 */
	public static int[] menu_styles = {0, android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light, android.R.style.Theme_Material, android.R.style.Theme_Material_Light};
	public static int STYLE_TRADITIONAL = 0;
	public static int STYLE_HOLO_DARK = 1;
	public static int STYLE_HOLO_LIGHT = 2;
	public static int STYLE_MATERIAL_DARK = 3;
	public static int STYLE_MATERIAL_LIGHT = 4;

	View anchor;
	/**
	 * style copies def_style when each instance is created, so setStyle() only affects menus
	 * created afterwards.
	 */
	int h_offset, v_offset, style = def_style, anim_style = 0;
	public static int def_style = STYLE_HOLO_LIGHT;

	ArrayAdapter<CharSequence> adapter = null;
	CharSequence[] items = null;
	Context context;
	Handler handler;
	ListPopupWindow popup;
	List<CharSequence> name_list;
	/**
	 * These lists stay aligned by index with name_list: entry i of each belongs to the same row.
	 */
	List<Integer> icon_list, id_list, clr_list;
	int width, height;

	public static void setStyle(int new_style) { def_style = new_style; }
	public static int getStyle() { return def_style; }

	// constructor needs a Context parameter

	public MyPopupMenu(Context context) {
		// Every row view and the popup itself are created from this themed context.
		this.context = new ContextThemeWrapper(context, menu_styles[style]);
		// The Handler belongs to the thread that builds the menu; the highlight timer posts its
		// colour reset back through it.
		handler = new Handler();
		name_list = new ArrayList<CharSequence>();
		icon_list = new ArrayList<Integer>();
		id_list = new ArrayList<Integer>();
		clr_list = new ArrayList<Integer>();
		height = ListPopupWindow.WRAP_CONTENT;
		width = pix(230);
	}

	int pix(float dips) {
		// Converts dp to pixels, rounding to nearest: 230 dp at 320 dpi gives 230 * 2 + 0.5 =
		// 460.5, stored as 460.
		return (int)(dips * (context.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
	}

	// Init methods: anchor view, animation style, offsets and size of the ListPopupWindow.
	// An animation style of 0 keeps the popup's default animation.

	public void setAnchorView(View view) {
		this.anchor = view;
	}
	public void setAnimationStyle(int style) {
		this.anim_style = style;
	}

	// setHorizontalOffset(int val) and setVerticalOffset(int val):
	// both methods influence the position of the menu, relative to the anchorView.

	public void setHorizontalOffset(int val) {
		 h_offset = val;
	}
	public void setVerticalOffset(int val) {
		v_offset = val;
	}
	public void setWidth(int val) { width = val; }
	/**
	 * A height of 0 means wrap the content rather than zero pixels.
	 */
	public void setHeight(int val) { height = (val == 0) ? ListPopupWindow.WRAP_CONTENT : val; }

	// add(text_item, icon_resource, item_code)

	public void add(CharSequence text_item, int icon_resource, int item_code) {
		// Appends to all four lists at once so they keep the same length; the colour defaults to
		// black.
		name_list.add(text_item);
		icon_list.add(icon_resource);
		id_list.add(item_code);
		clr_list.add(Color.BLACK);
	}

	public void add(CharSequence text_item, int icon_resource, int clr, int item_code) {
		name_list.add(text_item);
		icon_list.add(icon_resource);
		clr_list.add(clr);
		id_list.add(item_code);
	}

	// getSize(), getName(int i), getIcon(int i), getId(int i)

	public int getSize() { return name_list.size(); }
	public String getName(int i) { return name_list.get(i).toString(); }
	public int getIcon(int i) { return icon_list.get(i); }
	public int getId(int i) { return id_list.get(i); }

	/**
	 * Runs only once; items added or settings changed after the popup exists are not applied,
	 * except the offsets and animation that the show() overloads set directly.
	 */
	public void finish() {
		if (adapter != null)
			return;

		// Snapshot of the names at build time; the adapter and getView read this array.
		items = name_list.toArray(new CharSequence[0]);

		// The layout resource 0 is never inflated, because getView() builds every row itself.
		adapter = new ArrayAdapter<CharSequence>(context, 0, items) {

			@Override
			public View getView(int pos, View recycle, ViewGroup list) {

	            // A one-element array so the touch listener and its timer task can read the
	            // colour.
	            final int[] bg_clr = {Color.WHITE};
				if ((style == STYLE_HOLO_DARK) || (style == STYLE_MATERIAL_DARK))
					bg_clr[0] = Color.BLACK;

				// A new row is built on every call; the recycled view is ignored.
				LinearLayout item = new LinearLayout(context);
	            item.setBackgroundColor(bg_clr[0]);
				// At 240 dpi, 8.2 dp becomes 8.2 * 1.5 + 0.5 = 12.8, so 12 pixels.
				int padh = pix(8.2f);
				int padv = pix(7.2f);
				int icon_resource = icon_list.get(pos);
				int clr = clr_list.get(pos);

				// An icon resource of 0 gives a text-only row.
				if (icon_resource != 0) {
					ImageView iv = new ImageView(context);
					iv.setImageResource(icon_resource);
					iv.setPadding(padh, padv, padh, padv);
					item.addView(iv);
				}
	            TextView v = new TextView(context);
	            v.setPadding(padh, padh, padh, padv);
	            v.setTextSize(17);
	            v.setSingleLine(true);
				v.setTextColor(clr);
	            v.setText(items[pos]);
	            item.addView(v);
				// The layout params exist only after addView(), so this must follow it.
				v.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

				// highlight the touched item for one second
				item.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.parseColor("#dddddd"));
							final Timer timer = new Timer();
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									// The timer runs on its own thread, so the view change is
									// handed to the handler's thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											v.setBackgroundColor(bg_clr[0]);
										}
									});
									// the timer ends its own thread after its single task
									timer.cancel();
								}
							};
							timer.schedule(task, 1000);
						}
						// Returning false leaves the touch unconsumed, so the list still delivers
						// the item click.
						return false;
					}
				});

				return item;
			}
		};

		popup = new ListPopupWindow(context);
		popup.setAdapter(adapter);
		popup.setModal(true);
		popup.setWidth(width);
		popup.setHeight(height);
		popup.setAnchorView(anchor);
		popup.setHorizontalOffset(h_offset);
		popup.setVerticalOffset(v_offset);
		// An animation style of 0 leaves the popup's default animation.
		if (anim_style != 0)
			popup.setAnimationStyle(anim_style);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View button, int pos, long id) {
				// Closes the popup before running the action, then passes the code stored for that
				// row.
				popup.dismiss();
				callMenuAction(id_list.get(pos));
			}
		});
	}

	// finally, there are three variants of show()

	public void show() {
		// Builds the popup on first use; dismiss() needs this to have happened, since popup is
		// null before.
		finish();
		popup.show();
	}

	public void dismiss() {
		popup.dismiss();
	}

	public void show(int h_absolute, int v_offset) {
		finish();

		// 1 and -1 become 1000 and -1000, and a vertical -1 becomes -100; any other value is used
		// as given.
		if (h_absolute == 1) h_absolute = 1000;
		else
			if (h_absolute == -1)
				h_absolute = -1000;
		if (v_offset == -1)
			v_offset = -100;

		// These offsets stay on the popup, so a later plain show() uses them too.
		popup.setHorizontalOffset(h_absolute);
		popup.setVerticalOffset(v_offset);
		popup.show();
	}

	public void show(int h_absolute, int v_offset, int anim_style) {
		finish();
		// The animation set here stays on the popup for later shows and dismissals.
		popup.setAnimationStyle(anim_style);
		show(h_absolute, v_offset);
	}

	public void dismiss(int anim_style) {
		popup.setAnimationStyle(anim_style);
		popup.dismiss();
	}

	/**
	 * Does nothing here; a subclass can override it to react to the chosen item code.
	 */
	public void callMenuAction(int action_id) {

	}

}
