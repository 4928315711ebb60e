/*
 * Renders the adapter's closed view and drop-down rows under the default style, then after
 * switching to two dialog styles. look() encodes each view as its text, text colour and background
 * colour, and all of these are compared as one joined string.
 */
package com.cyratia.share.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpinnerAdapterTest {

  static String look(TextView v) {
    // A background that is not a plain ColorDrawable, or none at all, shows as 0.
    int bg = v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    return v.getText() + " " + Integer.toHexString(v.getCurrentTextColor()) + "/" + Integer.toHexString(bg);
  }

  // closed view and drop-down rows coloured by style; the checked row white on dark blue
  @Test public void coloursAndCheckedRow() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Spinner spinner = new Spinner(activity);
    SpinnerAdapter adapter = new SpinnerAdapter(activity, new String[] {"Bike", "Run", "Walk"});
    spinner.setAdapter(adapter);
    // In every style the checked row 1 is expected as white on ff000077.
    adapter.check(1);
    String shown = look(adapter.getView(0, null, spinner)) + ", " + look(adapter.getDropDownView(0, null, spinner))
        + ", " + look(adapter.getDropDownView(1, null, spinner));
    // Under this style the closed view keeps light grey text with no background, while the
    // drop-down rows turn black on white.
    adapter.setStyle(MyDialog.STYLE_HOLO_DARK);
    shown += ", " + look(adapter.getView(2, null, spinner)) + ", " + look(adapter.getDropDownView(2, null, spinner));
    // Under this style the closed view turns black; the checked row is unchanged.
    adapter.setStyle(MyDialog.STYLE_HOLO_LIGHT);
    shown += ", " + look(adapter.getView(2, null, spinner)) + ", " + look(adapter.getDropDownView(1, null, spinner));
    assertEquals("Bike ffdddddd/0, Bike ffffffff/ff333333, Run ffffffff/ff000077, "
        + "Walk ffdddddd/0, Walk ff000000/ffffffff, Walk ff000000/0, Run ffffffff/ff000077", shown);
  }
}
