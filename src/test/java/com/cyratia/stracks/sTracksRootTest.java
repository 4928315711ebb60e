/*
 * Runs the main activity under Robolectric and checks broadcast trackpoints in its data fields,
 * the long-press chooser with its saved and restored choice, and the text item's prompt. It also
 * checks that a double click drives the recording service through connect, begin, start and exit,
 * that the lock blocks both gestures, and that a denied location permission leads to one of two
 * dialogs. The helpers start the activity, idle the main looper so that posted work runs, and look
 * up the newest dialog fragment and views by class.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyratia.service.DataService;
import com.cyratia.share.dialog.MyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class sTracksRootTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    sTracksRoot start(boolean granted) {
        // With fine location granted before creation, the activity has no permission to request.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sTracksRoot root = Robolectric.buildActivity(sTracksRoot.class).setup().get();
        // Runs what onCreate and the first layout posted to the main looper.
        ShadowLooper.idleMainLooper();
        return root;
    }

    static String field(sTracksRoot root, int i) {
        // Row 0 of data_view holds the fields these tests read.
        return root.data_view[0][i].getText().toString();
    }

    static MyDialog dialog(sTracksRoot root) {
        // Idling first lets pending fragment transactions commit. The newest fragment is taken to
        // be the dialog, and an empty list gives null.
        ShadowLooper.idleMainLooper();
        List<Fragment> f = root.getSupportFragmentManager().getFragments();
        return f.isEmpty() ? null : (MyDialog) f.get(f.size() - 1);
    }

    /**
     * Searches depth-first, starting with v itself, and returns the first view of that class in
     * child order, or null.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    void doubleClick(sTracksRoot root) {
        root.data_view[0][0].performClick();
        root.data_view[0][0].performClick();
        // Both clicks come at once; advancing the looper clock by 400 ms runs whatever the click
        // handling scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void trackpointsShowInFields() {
        sTracksRoot root = start(true);
        assertEquals("Time", field(root, 0));
        // 3723000 ms is 1 h 2 min 3 s, so the field shows 1:02:03. 12345 m shows as 12.35 km, and
        // a speed of 5.0 times 3.6 gives 18.0 km/h.
        app.sendBroadcast(new Intent("STRACKS_UPDATE_TRACKPOINT").setPackage(app.getPackageName())
                .putExtra("elapsed", 3723000L).putExtra("dist", 12345.0)
                .putExtra("spd", 5.0f).putExtra("hrt", 142)
                .putExtra("hrtmax", -1).putExtra("hrr", -1f).putExtra("rmssd", -1f));
        ShadowLooper.idleMainLooper();
        // This only prints the first four fields; nothing is checked here.
        for (int i = 0; i < 4; i++) System.out.println("field " + i + ": " + field(root, i).replace('\n', '|'));
        assertEquals("Time\n1:02:03", field(root, 0));
        assertEquals("Distance\n12.35 km", field(root, 1));
        assertEquals("Speed\n18.0 km/h", field(root, 2));
        assertEquals("Heart Rate\n142 bpm", field(root, 3));
        // a figure the recorder has not got yet comes as -1 and shows as "--"
        assertEquals("-- -- --", root.data_value(23) + " " + root.data_value(46) + " " + root.data_value(48));
    }

    @Test
    public void longPressChoosesItemThatIsSavedAndRestored() throws Exception {
        sTracksRoot root = start(true);
        root.data_view[0][1].performLongClick();
        MyDialog d = dialog(root);
        // the field being chosen is grey until a second after the choice
        assertTrue(root.data_view[0][1].getBackground() instanceof GradientDrawable);
        ListView lv = find(d.getView(), ListView.class);
        // The chooser has 70 rows, and rows starting with a dot, such as 0 and 58, are section
        // headers.
        assertEquals(70, lv.getAdapter().getCount());
        assertEquals(".Time", lv.getAdapter().getItem(0));
        assertEquals(".General", lv.getAdapter().getItem(58));
        // a header does nothing
        lv.performItemClick(null, 0, 0);
        assertTrue(d.isAdded());
        // Field 1 still holds item 1, Distance, which shows that the header click left the choice
        // as it was.
        assertEquals(1, root.data_select[0][1]);
        // Row 25 picks Heart Rate and closes the chooser.
        lv.performItemClick(null, 25, 25);
        ShadowLooper.idleMainLooper();
        assertFalse(d.isAdded());
        assertEquals("Heart Rate", field(root, 1));
        // A real second passes before the grey highlight is replaced by FIELD_COLOR.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(sTracksRoot.FIELD_COLOR, ((ColorDrawable) root.data_view[0][1].getBackground()).getColor());
        SharedPreferences prefs = app.getSharedPreferences("sTracksPrefsFile", 0);
        // The stored item is 22 while the list row was 25, so list rows and item numbers differ.
        assertEquals(22, prefs.getInt("data_select_0_1", 0));
        // A fresh activity reads the choice back from the prefs file.
        assertEquals("Heart Rate", field(start(true), 1));

        // power is measured by nothing here: its label alone; developer mode adds 15 rows
        prefs.edit().putString("developer_mode", "true").commit();
        root = start(true);
        root.data_view[0][2].performLongClick();
        lv = find(dialog(root).getView(), ListView.class);
        // Developer mode adds 15 rows to the 70, with the Developer header at row 70.
        assertEquals(85, lv.getAdapter().getCount());
        assertEquals(".Developer", lv.getAdapter().getItem(70));
        lv.performItemClick(null, 40, 40);
        // An empty trackpoint refreshes the fields, and with no power figure only the label is
        // shown.
        app.sendBroadcast(new Intent("STRACKS_UPDATE_TRACKPOINT").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals("Power", field(root, 2));
    }

    @Test
    public void textItemAsksForItsText() {
        sTracksRoot root = start(true);
        root.data_view[0][3].performLongClick();
        // Row 68 is the text item, which opens a second dialog for its text.
        find(dialog(root).getView(), ListView.class).performItemClick(null, 68, 68);
        MyDialog d = dialog(root);
        // The text box sits in the dialog's own window, so the search starts at its decor view.
        find(d.getDialog().getWindow().getDecorView(), EditText.class).setText("Alpe d'Huez");
        d.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Text\nAlpe d'Huez", field(root, 3));
        // The typed text is kept in the prefs under extra_text.
        assertEquals("Alpe d'Huez", app.getSharedPreferences("sTracksPrefsFile", 0).getString("extra_text", ""));
    }

    @Test
    public void doubleClickStartsAndEndsTrack_lockBlocksFields() {
        sTracksRoot root = start(true);
        // Robolectric only records started services, so the test builds the service itself and
        // feeds each recorded intent to onStartCommand by hand.
        DataService service = Robolectric.buildService(DataService.class).create().get();
        doubleClick(root);
        String name = null;
        // The first double click must send connect, begin and start in this order; begin carries
        // the track name in param1.
        for (String cmd : new String[] {"connect", "begin", "start"}) {
            Intent i = shadowOf(app).getNextStartedService();
            assertEquals(cmd, i.getStringExtra("cmd"));
            if (cmd.equals("begin")) name = i.getStringExtra("param1");
            service.onStartCommand(i, 0, 1);
        }
        ShadowLooper.idleMainLooper();
        // The name is four digits followed by four groups, each a dash and two digits.
        assertTrue(name.matches("\\d{4}(-\\d\\d){4}"));
        assertEquals("moving", root.track_state);
        doubleClick(root);
        Intent exit = shadowOf(app).getNextStartedService();
        assertEquals("exit", exit.getStringExtra("cmd"));
        service.onStartCommand(exit, 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("stopped", root.track_state);
        // Exit must leave the track file sTracks/<name>.trk on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "sTracks/" + name + ".trk").exists());

        root.lock_button.performClick();
        assertTrue(root.locked());
        doubleClick(root);
        // While the screen is locked, a double click starts no service and a long press opens no
        // dialog.
        assertNull(shadowOf(app).getNextStartedService());
        root.data_view[0][0].performLongClick();
        assertNull(dialog(root));
    }

    @Test
    public void deniedLocationBringsAppInfoOrRetryDialog() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        sTracksRoot root = start(false);
        // Without the grant, starting the activity requests fine location.
        assertEquals(perms[0], shadowOf(root).getLastRequestedPermission().requestedPermissions[0]);
        // Without a rationale the dialog offers App-Info; with a rationale its button reads OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        root.onRequestPermissionsResult(7777, perms, denied);
        assertEquals("App-Info", dialog(root).getPositiveButton().getText().toString());

        root = start(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        root.onRequestPermissionsResult(7777, perms, denied);
        assertEquals("OK", dialog(root).getPositiveButton().getText().toString());
    }
}
