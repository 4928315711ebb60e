/*
 * Makes one data field view respond to taps: a 350 ms timer tells a single tap from a double tap,
 * a double tap calls a root button action, and a long press opens a full-screen list for choosing
 * what that field shows. The field is addressed by a layout number and an index within it, and
 * together these pick the slot in root.data_select that a choice overwrites. While the chooser is
 * open, activate() greys the field; about a second after a choice or a cancel, reset() restores it
 * on the handler's thread. Each action first returns early when root.locked() is true.
 */
package com.cyratia.stracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

import java.util.ArrayList;

//=================================================================================================
// DataFieldListener
//=================================================================================================
public class DataFieldListener implements
        View.OnLongClickListener,
        View.OnClickListener,
        View.OnTouchListener {
    sTracksRoot root;
    int layout;
    int index;
    View view;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this
     * listener, and that thread must have a Looper, such as the UI thread; the delayed click check
     * and the delayed reset both run there.
     */
    Handler handler;
    AlertDialog dialog;
    /**
     * Taps counted within the current 350 ms window, set back to 0 by the runnable that onClick
     * posts.
     */
    int click_count;
    /**
     * True from activate() until reset(), that is, while the field is highlighted for
     * configuration.
     */
    boolean active;
    float brightness;

    //---------------------------------------------------------------------------------------------
    // interface -> is_active()
    //---------------------------------------------------------------------------------------------
    public boolean is_active() {
        return active;
    }

    //---------------------------------------------------------------------------------------------
    // constructor
    //---------------------------------------------------------------------------------------------
    public DataFieldListener(sTracksRoot activity, int l, int i, View v) {

        handler = new Handler();
        click_count = 0;
        active = false;
        brightness = -1;

        root = activity;
        layout = l;
        index = i;
        view = v;

        // The same listener receives all three events, so each field view needs its own instance
        // carrying its own layout and index.
        view.setOnLongClickListener(this);
        view.setOnClickListener(this);
        view.setOnTouchListener(this);
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> activate()
    //---------------------------------------------------------------------------------------------
    void activate() {
        active = true;
        Drawable back = root.getDrawableRes(R.drawable.tv_back_grey1);
        view.setBackground(back);
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> reset()
    //---------------------------------------------------------------------------------------------
    void reset() {
        active = false;
        // Clears the flag first, then asks root to repaint this field's background, passing null
        // instead of a drawable.
        root.layout_set_data_bg_color(layout, null, index);
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> single_click_action()
    //---------------------------------------------------------------------------------------------
    void single_click_action() {
        if (root.locked()) return;
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> long_click_action()
    //---------------------------------------------------------------------------------------------
    void long_click_action() {
        if (root.locked()) return;

        config_field();
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> double_click_action()
    //---------------------------------------------------------------------------------------------
    void double_click_action() {
        if (root.locked()) return;

        root.call_button_action(10);
    }

    //---------------------------------------------------------------------------------------------
    // dataFieldListener -> config_field()
    //---------------------------------------------------------------------------------------------
    void config_field() {
        if (root.locked()) return;
        // The field turns grey before the dialog opens and stays grey until the delayed reset
        // after a selection or a cancel.
        activate();

        // section titles, indexed by the negated header keys below
        final String[] common = {
                "void", root.string_time, root.string_distance, root.string_speed,
                root.string_altitude, root.string_heartrate, root.string_power, root.string_cadence,
                root.string_course, root.string_general, "Developer"};
        // This local array shadows the layout field, which is why the field is reached as
        // this.layout and DataFieldListener.this.layout below. Each entry is one list row: a
        // negative value -n is a header showing common[n], and any other value is an index into
        // root.data_label and is the value stored on selection.
        final int[] layout;
        int count;
        // Developer mode lists the same 70 rows as the normal list, then adds a Developer header
        // and 14 more entries.
        if (root.developer_mode) {
            count = 85;
            layout = new int[count];
            layout[0] = -1;
            layout[1] = 2;
            layout[2] = 36;
            layout[3] = 3;
            layout[4] = 4;
            layout[5] = 5;
            layout[6] = -2;
            layout[7] = 1;
            layout[8] = 37;
            layout[9] = 27;
            layout[10] = -3;
            layout[11] = 6;
            layout[12] = 7;
            layout[13] = 8;
            layout[14] = 39;
            layout[15] = -4;
            layout[16] = 9;
            layout[17] = 10;
            layout[18] = 11;
            layout[19] = 38;
            layout[20] = 12;
            layout[21] = 14;
            layout[22] = 13;
            layout[23] = 28;
            layout[24] = -5;
            layout[25] = 22;
            layout[26] = 44;
            layout[27] = 25;
            layout[28] = 23;
            layout[29] = 24;
            layout[30] = 40;
            layout[31] = 46;
            layout[32] = 47;
            layout[33] = 48;
            layout[34] = 49;
            layout[35] = 50;
            layout[36] = 51;
            layout[37] = 52;
            layout[38] = 53;
            layout[39] = -6;
            layout[40] = 30;
            layout[41] = 31;
            layout[42] = 32;
            layout[43] = 41;
            layout[44] = 29;
            layout[45] = -7;
            layout[46] = 33;
            layout[47] = 34;
            layout[48] = 35;
            layout[49] = 42;
            layout[50] = -8;
            layout[51] = 54;
            layout[52] = 55;
            layout[53] = 56;
            layout[54] = 57;
            layout[55] = 58;
            layout[56] = 59;
            layout[57] = 60;
            layout[58] = -9;
            layout[59] = 21;
            layout[60] = 20;
            layout[61] = 26;
            layout[62] = 18;
            layout[63] = 19;
            layout[64] = 45;
            layout[65] = 15;
            layout[66] = 16;
            layout[67] = 17;
            layout[68] = 43;
            layout[69] = 0;
            layout[70] = -10;
            // Fills rows 71 to 84 with values 61 to 74, so every one of the 85 slots is set: 71 +
            // 14 = 85.
            for (int i = 0, k = 61; k < 75; i++, k++) layout[71 + i] = k;
        } else {
            // These 70 entries match the first 70 of the developer list, so only headers -1 to -9
            // appear.
            count = 70;
            layout = new int[count];
            layout[0] = -1;
            layout[1] = 2;
            layout[2] = 36;
            layout[3] = 3;
            layout[4] = 4;
            layout[5] = 5;
            layout[6] = -2;
            layout[7] = 1;
            layout[8] = 37;
            layout[9] = 27;
            layout[10] = -3;
            layout[11] = 6;
            layout[12] = 7;
            layout[13] = 8;
            layout[14] = 39;
            layout[15] = -4;
            layout[16] = 9;
            layout[17] = 10;
            layout[18] = 11;
            layout[19] = 38;
            layout[20] = 12;
            layout[21] = 14;
            layout[22] = 13;
            layout[23] = 28;
            layout[24] = -5;
            layout[25] = 22;
            layout[26] = 44;
            layout[27] = 25;
            layout[28] = 23;
            layout[29] = 24;
            layout[30] = 40;
            layout[31] = 46;
            layout[32] = 47;
            layout[33] = 48;
            layout[34] = 49;
            layout[35] = 50;
            layout[36] = 51;
            layout[37] = 52;
            layout[38] = 53;
            layout[39] = -6;
            layout[40] = 30;
            layout[41] = 31;
            layout[42] = 32;
            layout[43] = 41;
            layout[44] = 29;
            layout[45] = -7;
            layout[46] = 33;
            layout[47] = 34;
            layout[48] = 35;
            layout[49] = 42;
            layout[50] = -8;
            layout[51] = 54;
            layout[52] = 55;
            layout[53] = 56;
            layout[54] = 57;
            layout[55] = 58;
            layout[56] = 59;
            layout[57] = 60;
            layout[58] = -9;
            layout[59] = 21;
            layout[60] = 20;
            layout[61] = 26;
            layout[62] = 18;
            layout[63] = 19;
            layout[64] = 45;
            layout[65] = 15;
            layout[66] = 16;
            layout[67] = 17;
            layout[68] = 43;
            layout[69] = 0;
        }
        // Layout and index are shown counting from one, so layout 0, index 2 gives the suffix 1.3.
        String title = String.format("%s  %d.%d", root.string_data_field, this.layout + 1, index + 1);
        final MyDialog dialog = new MyDialog(root, title);

        dialog.setAutoDismiss(false);

        final ListView lv = new ListView(dialog.getContext());
        final DataSelectAdapter lv_adapter = new DataSelectAdapter(root);

        // One adapter row is added for each array entry, in order, so a list position equals the
        // array index that onItemClick reads back.
        for (int i = 0; i < count; i++) {
            if (layout[i] < 0)
                lv_adapter.addSectionHeaderItem(common[-layout[i]]);
            else
                lv_adapter.addItem(root.data_label[layout[i]]);
        }

        lv.setAdapter(lv_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int selection = layout[position];
                // A tap on a header row is ignored and the dialog stays open.
                if (selection < 0) return;

                // The choice is stored before update_view and layout_save, so both the redraw and
                // the saved layout see it.
                root.data_select[DataFieldListener.this.layout][index] = selection;
                root.update_view();
                root.layout_save();
                dialog.dismiss();
                // Selection 43 also opens root's extra configuration dialog, right after this
                // dialog is dismissed.
                if (selection == 43) root.config_extra_dialog();

                // The reset waits for sleep(1000) on a background MyThread and is then posted to
                // handler, so the grey highlight stays visible for about a second and reset() runs
                // on the handler's thread rather than the background one.
                new MyThread() {
                    @Override
                    public void run() {
                        sleep(1000);
                        DataFieldListener.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DataFieldListener.this.reset();
                            }
                        });
                    }
                }.start();
            }
        });
        dialog.addView(lv);

        // Cancelling also schedules the delayed reset, so the field does not stay grey, and it
        // leaves root.data_select unchanged.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                new MyThread() {
                    @Override
                    public void run() {
                        sleep(1000);
                        DataFieldListener.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DataFieldListener.this.reset();
                            }
                        });
                    }
                }.start();
                dialog.dismiss();
            }
        });

        dialog.show_fullscreen();
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> onLongClick()
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so Android does not also deliver onClick for it.
        root.vibrate();
        long_click_action();
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> onClick()
    //---------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Each tap posts its own 350 ms check. One tap makes the count 1, and its check calls
        // single_click_action. Two taps within 350 ms make the count 2, so double_click_action
        // runs at once on the second tap; the first check then sees 2 and only clears it, and the
        // second check sees 0. Taps more than 350 ms apart are each handled as single taps.
        click_count++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (click_count == 1) single_click_action();
                click_count = 0;
            }
        }, 350);

        if (click_count == 2) {
            double_click_action();
        }
    }

    //---------------------------------------------------------------------------------------------
    // DataFieldListener -> onTouch()
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view still detects the click and the
        // long click handled above.
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // DataSelectAdapter
    //---------------------------------------------------------------------------------------------
    class DataSelectAdapter extends BaseAdapter {
        /**
         * Header rows are stored with a leading dot that marks them, so any item text that begins
         * with a dot is drawn as a header; the dot is removed only when the row is drawn.
         */
        ArrayList<String> data;
        Context context;

        /**
         * These two types match getViewTypeCount, which lets ListView keep header views and item
         * views apart when it recycles them.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;


        public DataSelectAdapter(Context context) {
            this.context = context;
            data = new ArrayList<String>();
        }

        public void addItem(final String item) {
            data.add(item);
            // Each add notifies observers, and in config_field every add happens before the
            // adapter is attached to the ListView.
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            data.add("." + item);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(final int position) {
            String item = data.get(position);
            // A null entry counts as an ordinary item, and getView shows it as "pos = n".
            if (item == null) return TYPE_ITEM;
            return (item.startsWith(".")) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;

            // Text size and padding, in raw pixels rather than dip, are set only on newly created
            // views; colors and typeface are applied to every row below, recycled or not.
            if (convertView != null)
                view = (TextView) convertView;
            else {
                view = new TextView(context);
                view.setTextSize(19);
                view.setPadding(12, 12, 12, 12);
            }

            int type = getItemViewType(position);
            switch (type) {
                case TYPE_ITEM:
                    view.setTextColor(0xFF333333);
                    view.setBackgroundColor(0xffffffff);
                    view.setTypeface(null, Typeface.NORMAL);
                    break;

                case TYPE_SEPARATOR:
                    view.setTextColor(0xFFffffff);
                    view.setBackgroundColor(0xff777777);
                    view.setTypeface(null, Typeface.BOLD);
                    break;
            }
            String s = data.get(position);
            if (s == null) s = "pos = " + position;
            // Strips the marker dot added by addSectionHeaderItem, so ".Developer" is shown as
            // "Developer".
            if (s.startsWith(".")) s = s.substring(1, s.length());
            view.setText(s);

            return view;
        }
    }


}
