/*
 * Tests PermissionHandler on a bare FragmentActivity. Permissions are added in order and later
 * addressed by that index; they are checked, requested with code 7777, and the results go to
 * handle_results, which either reports all granted or shows a MyDialog. Which dialog appears
 * depends on whether Android would show a rationale: if it would, the dialog offers Cancel/OK to
 * ask again; if not, it offers Exit/App-Info, which leads to the app's settings page. dialog()
 * idles the main looper so the fragment transaction has run, then takes the newest fragment.
 */
package com.cyratia.share.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.VIBRATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {
  final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
  final PermissionHandler ph = new PermissionHandler(activity, "sTracks");

  /**
   * Returns the permissions of the activity's most recent request.
   */
  String[] requested() { return shadowOf(activity).getLastRequestedPermission().requestedPermissions; }

  MyDialog dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    List<Fragment> f = activity.getSupportFragmentManager().getFragments();
    MyDialog d = (MyDialog) f.get(f.size() - 1);
    return d;
  }

  static String screen(MyDialog d) {
    // The message view is the third child of the title's grandparent.
    return d.getTitleView().getText() + "|" + ((TextView) ((ViewGroup) d.getTitleView().getParent().getParent()).getChildAt(2)).getText()
        + "|" + d.getNegativeButton().getText() + "|" + d.getPositiveButton().getText();
  }

  // only the denied permission is asked for; all granted ends it
  @Test public void checkRequestGranted() {
    shadowOf(activity.getApplication()).grantPermissions(VIBRATE);
    ph.add(VIBRATE);
    ph.add(ACCESS_FINE_LOCATION);
    // One of the two permissions is still denied.
    assertEquals(1, ph.check_permissions());
    // Returns false because a request had to be sent, and only the denied location permission goes
    // out.
    assertFalse(ph.request_permissions());
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, requested());
    assertEquals(7777, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    // Returns true once every result is granted; granted(i) follows add order.
    assertTrue(ph.handle_results("Location?", requested(), new int[] {PERMISSION_GRANTED}));
    assertTrue(ph.granted(0) && ph.granted(1));
    // Nothing is left to ask, so it returns true without a new request.
    assertTrue(ph.request_permissions());
  }

  // denied but askable: OK asks again, Cancel closes the activity
  @Test public void deniedWithRetry() {
    ph.add(ACCESS_FINE_LOCATION);
    // With the rationale on, the user may still be asked.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
    String[] perms = {ACCESS_FINE_LOCATION};
    assertFalse(ph.handle_results("Location?", perms, new int[] {PERMISSION_DENIED}));
    assertFalse(ph.granted(0));
    MyDialog d = dialog();
    assertEquals("sTracks|Location?\n|Cancel|OK", screen(d));
    d.getPositiveButton().performClick();
    // OK repeats the request for the same permissions.
    assertArrayEquals(perms, requested());
    assertFalse(ph.handle_results("Location?", perms, new int[] {PERMISSION_DENIED}));
    dialog().getNegativeButton().performClick();
    assertTrue(activity.isFinishing());
  }

  // denied for good: App-Info opens this app's settings page
  @Test public void deniedForGood() {
    ph.add(ACCESS_FINE_LOCATION);
    // The explanation for a lasting denial is then in German, while the button labels stay in
    // English.
    ph.setLanguage("Deutsch");
    assertFalse(ph.handle_results("Location?", new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_DENIED}));
    MyDialog d = dialog();
    assertTrue(screen(d).startsWith("sTracks|Location?\n\nEinige dieser Berechtigungen"));
    assertTrue(screen(d).endsWith("|Exit|App-Info"));
    d.getPositiveButton().performClick();
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // App-Info opens this package's details page and closes the activity.
    assertEquals("package:" + activity.getPackageName(), i.getDataString());
    assertTrue(activity.isFinishing());
  }

  // a platform permission has its label and description; an unknown name has none
  @Test public void labels() {
    String label = "read calendar events plus confidential information";
    assertEquals(label, ph.getLabel(READ_CALENDAR));
    // permissionInfo joins label and description with a newline; both come from the platform and
    // are null for an unknown name.
    assertEquals(label + "\n" + ph.getDescription(READ_CALENDAR), ph.permissionInfo(READ_CALENDAR));
    assertTrue(ph.getDescription(READ_CALENDAR).startsWith("Allows the app to read all calendar events"));
    assertNull(ph.getLabel("com.example.permission.NONE"));
    assertNull(ph.getDescription("com.example.permission.NONE"));
    assertNull(ph.permissionInfo("com.example.permission.NONE"));
  }
}
