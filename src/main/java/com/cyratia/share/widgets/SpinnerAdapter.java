/*
 * Adapts a list or array of strings for an Android Spinner, drawing both the closed selection and
 * the drop-down rows with colors chosen by a MyDialog style constant. setStyle and check only
 * store values, and the two view methods read them on every call, so a change shows the next time
 * the spinner redraws its rows. The position passed to check is drawn white on dark blue in the
 * drop-down.
 */
package com.cyratia.share.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.util.List;

//=================================================================================================
// SpinnerAdapter
//=================================================================================================

public class SpinnerAdapter extends ArrayAdapter<String> {
    Context context = null;
    int style = 0;
    /**
     * -1 means no drop-down row is highlighted, because positions start at 0.
     */
    int checked_pos = -1;

    public SpinnerAdapter(Context context, List<String> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.context = context;
        super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public SpinnerAdapter(Context context, String[] objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.context = context;
        super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    int DipToPixels(float dipValue) {
        final float BASE_DENSITY = 160.0f;

        // The scale is the screen dpi over the 160 baseline, and adding 0.5 before truncating
        // rounds to the nearest pixel: 10 dip at 240 dpi gives 10 * 1.5 + 0.5 = 15.5, so 15 px.
        float scale = context.getResources().getDisplayMetrics().densityDpi / BASE_DENSITY;
        return (int) (dipValue * scale + 0.5);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void check(int pos) {
        checked_pos = pos;
    }

    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextSize(18);
        // The three dark styles get light grey text on the closed spinner, and any other style
        // value gets black.
        if (style == MyDialog.STYLE_TRADITIONAL || style == MyDialog.STYLE_HOLO_DARK || style == MyDialog.STYLE_MATERIAL_DARK) {
            v.setTextColor(0xFFdddddd);
        } else {
            v.setTextColor(0xFF000000);
        }
        return v;
    }


    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

        int pad = DipToPixels(10.0f);
        // A new TextView is built for every row and convertView is never reused, so the highlight
        // of a previously checked row cannot carry over to another row.
        TextView view = new TextView(context);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        view.setTextSize(17.0f);

        int text_color;
        int back_color;
        // Only the traditional style gets white on dark grey here, and every other style gets
        // black on white, including the two dark styles that getView treats as dark.
        if (style == MyDialog.STYLE_TRADITIONAL) {
            text_color = 0xFFffffff;
            back_color = 0xFF333333;
        } else {
            text_color = 0xff000000;
            back_color = 0xffffffff;
        }
        int fg_color;
        int bg_color;
        if (checked_pos == position) {
            fg_color = 0xffffffff;
            bg_color = 0xff000077;
        } else {
            fg_color = text_color;
            bg_color = back_color;
        }
        view.setBackgroundColor(bg_color);
        view.setTextColor(fg_color);
        view.setText(getItem(position));
        return view;
    }

    public String getItem(int position) {
        return super.getItem(position);
    }
}
