/*
 * Runs the main screen of the recorder: four data fields, each showing the label of its chosen
 * item and that item's value from the last trackpoint broadcast of DataService. onCreate loads the
 * labels and the saved field choices, builds the fields, registers a receiver for the trackpoint
 * and provider broadcasts and asks for the location permission. Each trackpoint broadcast is kept
 * whole and update_view redraws every field from it. The provider broadcasts only set track_state,
 * which call_button_action reads to send either the start commands or exit to DataService.
 * layout_save writes the field choices and the extra text under the same keys onCreate reads.
 */
package com.cyratia.stracks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.service.DataService;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.dialog.MyDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//=================================================================================================
// sTracksRoot
//=================================================================================================
public class sTracksRoot extends FragmentActivity {
    /**
     * The main screen: one page of data fields, each showing the item chosen for it with the value
     * of the recorder's last trackpoint broadcast, and a toggle that locks the fields.
     */
    static final int FIELD_COLOR = 0xffffffff;

    /**
     * Indexed by item number; update_view shows no label for item 0 and uses entry 43 as the title
     * of the extra-text dialog.
     */
    String[] data_label;
    /**
     * Item numbers per layout and field; the defaults 2, 1, 6 and 22 show elapsed time, distance,
     * speed and heart rate as data_value maps them.
     */
    int[][] data_select = {{2, 1, 6, 22}};
    /**
     * One layout of four fields, filled in onCreate from the four view ids.
     */
    TextView[][] data_view = new TextView[1][4];
    /**
     * Text shown by item 43 in place of a trackpoint value.
     */
    String extra_text = "";

    String string_time, string_distance, string_speed, string_altitude, string_heartrate;
    String string_power, string_cadence, string_course, string_general, string_data_field;
    boolean developer_mode;

    ToggleButton lock_button;
    SharedPreferences prefs;
    PermissionHandler permission_handler;
    BroadcastReceiver data_receiver;
    /**
     * Null until the first trackpoint broadcast; data_value then returns null and the fields show
     * labels only.
     */
    Intent trackpoint = null;
    /**
     * Last state from a provider broadcast; "stopped" until one arrives.
     */
    String track_state = "stopped";

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> onCreate()
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stracks_root);

        data_label = getResources().getStringArray(R.array.data_label);
        string_time = getString(R.string.string_time);
        string_distance = getString(R.string.string_distance);
        string_speed = getString(R.string.string_speed);
        string_altitude = getString(R.string.string_altitude);
        string_heartrate = getString(R.string.string_heartrate);
        string_power = getString(R.string.string_power);
        string_cadence = getString(R.string.string_cadence);
        string_course = getString(R.string.string_course);
        string_general = getString(R.string.string_general);
        string_data_field = getString(R.string.string_data_field);

        // The recorder's update_config stores every value as a string.
        prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
        // Only the exact string "true" turns it on.
        developer_mode = prefs.getString("developer_mode", "false").equals("true");
        // Keys have the form data_select_<layout>_<field>, so the third field of layout 0 is read
        // from data_select_0_2 with default 6.
        for (int l = 0; l < data_select.length; l++)
            for (int i = 0; i < data_select[l].length; i++)
                data_select[l][i] = prefs.getInt(String.format(Locale.US, "data_select_%d_%d", l, i), data_select[l][i]);
        extra_text = prefs.getString("extra_text", "");

        lock_button = (ToggleButton) findViewById(R.id.lock_button);
        int[] ids = {R.id.data_field1, R.id.data_field2, R.id.data_field3, R.id.data_field4};
        for (int i = 0; i < ids.length; i++) {
            data_view[0][i] = (TextView) findViewById(ids[i]);
            // A null drawable gives the plain FIELD_COLOR background.
            layout_set_data_bg_color(0, null, i);
            new DataFieldListener(this, 0, i, data_view[0][i]);
        }
        // Draws the labels at once, before any broadcast has come.
        update_view();

        data_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter lets in only two actions, so anything else here is a provider
                // broadcast.
                if (intent.getAction().equals("STRACKS_UPDATE_TRACKPOINT")) {
                    // The whole intent is kept and data_value reads its extras at each redraw.
                    trackpoint = intent;
                    update_view();
                } else
                    track_state = intent.getStringExtra("state");
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("STRACKS_UPDATE_TRACKPOINT");
        filter.addAction("STRACKS_UPDATE_PROVIDER");
        // From TIRAMISU on the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(data_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(data_receiver, filter);

        // The recorder needs the fine location for its GPS fixes.
        permission_handler = new PermissionHandler(this, getString(R.string.app_name));
        // The recorder needs the fine location for its GPS fixes.
        permission_handler.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permission_handler.request_permissions();
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> onRequestPermissionsResult()
    //---------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        permission_handler.handle_results(getString(R.string.permission_question), permissions, results);
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> onDestroy()
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(data_receiver);
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> locked()
    //---------------------------------------------------------------------------------------------
    boolean locked() {
        // True while the toggle is on.
        return lock_button.isChecked();
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> vibrate()
    //---------------------------------------------------------------------------------------------
    void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 50 ms pulse.
        vibrator.vibrate(50);
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> getDrawableRes()
    //---------------------------------------------------------------------------------------------
    Drawable getDrawableRes(int id) {
        // Resolves the drawable against the activity theme.
        return getResources().getDrawable(id, getTheme());
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> layout_set_data_bg_color()
    //---------------------------------------------------------------------------------------------
    void layout_set_data_bg_color(int layout, Drawable back, int index) {
        // 0xffffffff is opaque white in ARGB.
        if (back == null)
            data_view[layout][index].setBackgroundColor(FIELD_COLOR);
        else
            data_view[layout][index].setBackground(back);
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> data_value()
    //---------------------------------------------------------------------------------------------
    String data_value(int item) {
        // The figures of the last trackpoint broadcast; null for an item it does not carry.
        Intent p = trackpoint;
        // Before any trackpoint broadcast every item has no value.
        if (p == null) return null;
        switch (item) {
            // Distance comes in metres: 12340 gives "12.34 km".
            case 1: return format("%.2f km", p.getDoubleExtra("dist", 0) / 1000);
            case 2: return duration(p.getLongExtra("elapsed", 0));
            case 3: return duration(p.getLongExtra("break", 0));
            // Formats the broadcast time as local clock time; ticker broadcasts use wall time, fix
            // broadcasts the fix time.
            case 4: return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(p.getLongExtra("time", 0)));
            // Speed comes in m/s: 5.0 gives 3.6 * 5.0 = "18.0 km/h".
            case 6: return format("%.1f km/h", 3.6f * p.getFloatExtra("spd", 0));
            // alt, asc, lat and lon are read as double and spd and acc as float, matching the
            // types the recorder puts.
            case 9: return format("%.0f m", p.getDoubleExtra("alt", 0));
            case 10: return format("%.0f m", p.getDoubleExtra("asc", 0));
            case 18: return format("%.5f", p.getDoubleExtra("lat", 0));
            case 19: return format("%.5f", p.getDoubleExtra("lon", 0));
            case 21: return format("%.0f m", p.getFloatExtra("acc", 0));
            // -1 means no current reading and shows "--"; items 23, 46 and 48 treat a negative
            // value the same way.
            case 22: return (p.getIntExtra("hrt", -1) < 0) ? "--" : format("%d bpm", p.getIntExtra("hrt", -1));
            case 23: return (p.getIntExtra("hrtmax", -1) < 0) ? "--" : format("%d bpm", p.getIntExtra("hrtmax", -1));
            case 46: return (p.getFloatExtra("hrr", -1) < 0) ? "--" : format("%.0f ms", p.getFloatExtra("hrr", -1));
            case 47: return format("%.1f ms", p.getFloatExtra("sdnn", 0));
            case 48: return (p.getFloatExtra("rmssd", -1) < 0) ? "--" : format("%.1f ms", p.getFloatExtra("rmssd", -1));
            case 49: return format("%.1f %%", p.getFloatExtra("pnn50", 0));
            // hrvt is in ms and the division drops the rest: 65432 gives "65 s".
            case 50: return format("%d s", p.getIntExtra("hrvt", 0) / 1000);
            case 51: return format("%d", p.getIntExtra("artefacts", 0));
        }
        // Items with no case show their label alone.
        return null;
    }

    String format(String patt, Object... objs) {
        // Locale.US keeps '.' as the decimal point on every device.
        return String.format(Locale.US, patt, objs);
    }

    /**
     * Example: 3723000 ms gives s = 3723 and "1:02:03"; hours are not wrapped at 24.
     */
    String duration(long ms) {
        long s = ms / 1000;
        return format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> update_view()
    //---------------------------------------------------------------------------------------------
    void update_view() {
        for (int l = 0; l < data_select.length; l++)
            for (int i = 0; i < data_select[l].length; i++) {
                int item = data_select[l][i];
                // Item 43 shows the user's extra text instead of a trackpoint value.
                String value = (item == 43) ? extra_text : data_value(item);
                String text = (item == 0) ? "" : data_label[item];
                // The value goes on a second line under the label; a null value leaves the label
                // alone.
                if (value != null) text += "\n" + value;
                data_view[l][i].setText(text);
            }
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> layout_save()
    //---------------------------------------------------------------------------------------------
    void layout_save() {
        // Uses the same key format onCreate reads, so the choices survive a restart.
        SharedPreferences.Editor edit = prefs.edit();
        for (int l = 0; l < data_select.length; l++)
            for (int i = 0; i < data_select[l].length; i++)
                edit.putInt(String.format(Locale.US, "data_select_%d_%d", l, i), data_select[l][i]);
        edit.putString("extra_text", extra_text);
        edit.commit();
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> config_extra_dialog()
    //---------------------------------------------------------------------------------------------
    void config_extra_dialog() {
        // Titled with the label of item 43, whose text it edits.
        final MyDialog dialog = new MyDialog(this, data_label[43]);
        final EditText et = dialog.newEditText();
        et.setText(extra_text);
        dialog.addView(et);
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The text is shown first and then saved; Cancel changes nothing.
                extra_text = et.getText().toString();
                update_view();
                layout_save();
            }
        });
        dialog.show();
    }

    //---------------------------------------------------------------------------------------------
    // sTracksRoot -> call_button_action()
    //---------------------------------------------------------------------------------------------
    void call_button_action(int action) {
        // Action 10 starts a track as the watch's START does, or ends the one being recorded.
        if (action != 10) return;
        // Any other state, such as "moving" or "break", means a track is running and is ended.
        if (track_state.equals("stopped")) {
            // The track and its file are named by the start minute in this pattern.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
            // Sent in this order so the sensor scan starts and the track file exists before start
            // asks for GPS fixes.
            send_command("connect", null);
            send_command("begin", timestamp);
            send_command("start", null);
        } else
            send_command("exit", null);
    }

    void send_command(String cmd, String param) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("cmd", cmd);
        // Only param1 is set; commands needing param2, such as ant_connect, are not sent from
        // here.
        if (param != null)
            intent.putExtra("param1", param);
        // startService also creates DataService if it is not running yet.
        startService(intent);
    }
}
