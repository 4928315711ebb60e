/*
 * Starts the app under Robolectric with native graphics, going from the application object to the
 * splash screen and then the main screen. Set-up registers the tone resource with the shadow media
 * player. It also points the package's source path at a zip whose classes.dex entry carries a
 * fixed time, which the splash shows as its build time and the launcher passes on. Each test waits
 * in real time for the launcher to start the next activity: the first checks the 3 s delay and
 * opens the main screen, and the second checks that a touch ends the wait early.
 */
package com.cyratia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyratia.stracks.MyApplication;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as a phone does: the application, the launcher's splash, then the main screen.
 * Prints what each screen shows and writes its picture to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
  /**
   * Stamped on the classes.dex entry; the touch test expects exactly this value back in the
   * build_time extra.
   */
  static final long BUILD_TIME = 1765965600000L; // 2025-12-17 10:00 UTC

  Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // the device's player has the tone, and the installed package carries its classes.dex
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
        Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.theetone)),
        new ShadowMediaPlayer.MediaInfo(200, 0));
    File apk = new File(app.getCacheDir(), "base.apk");
    // The entry holds no bytes; only its stored time is checked by the assertions.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      ZipEntry dex = new ZipEntry("classes.dex");
      dex.setTime(BUILD_TIME);
      zip.putNextEntry(dex);
      zip.closeEntry();
    }
    // From here on the package manager reports this zip as the installed package's source path.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.sourceDir = apk.getPath();
  }

  @Test
  public void splashThenMainScreen() throws Exception {
    assertTrue(app instanceof MyApplication);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()
        instanceof com.cyratia.share.app.GlobalExceptionHandler);

    long t0 = System.currentTimeMillis();
    ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    String splash = show("launcher", launcher.get());
    assertTrue(splash, splash.contains("sTracks - 1.0"));
    assertTrue(splash, splash.contains("Build Time  20"));

    Intent next = waitForStart(launcher.get(), 5000);
    // Measured from before setup, so the 3 s includes building the launcher.
    assertTrue("the splash lasts 3 s", System.currentTimeMillis() - t0 >= 3000);
    Activity main = open(next);
    show("main", main);
  }

  @Test
  public void touchCutsTheSplashShort() throws Exception {
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    long t0 = System.currentTimeMillis();
    // A down event at (10, 10); the next activity must then start well within the 3 s splash.
    launcher.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    Intent next = waitForStart(launcher, 1000);
    assertTrue(System.currentTimeMillis() - t0 < 1000);
    assertEquals(BUILD_TIME, next.getLongExtra("build_time", 0));
  }

  /** Waits for the launcher's thread to start the next activity, at most ms. */
  Intent waitForStart(Activity launcher, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    Intent next;
    // Polls every 20 ms with real sleeps until an activity start is recorded or ms milliseconds
    // have passed.
    while ((next = shadowOf(launcher).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertTrue("no activity started", next != null);
    return next;
  }

  /** Resolves the intent the launcher sent and opens that activity. */
  Activity open(Intent intent) {
    ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
    // The intent must resolve to the root activity class before that activity is built with the
    // same intent.
    assertEquals(sTracksRoot.class.getName(), ri.activityInfo.name);
    return Robolectric.buildActivity(sTracksRoot.class, intent).setup().get();
  }

  /** Prints the texts on the screen, writes its PNG, and returns the texts. */
  static String show(String name, Activity activity) throws Exception {
    View root = activity.getWindow().getDecorView();
    StringBuilder sb = new StringBuilder();
    texts(root, sb);
    System.out.println("[" + name + "] " + sb);
    // A window never laid out has zero width, and a bitmap cannot be created with it, so the view
    // is laid out at 480 by 800 first.
    if (root.getWidth() == 0) {
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
    }
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    // The screens.dir system property overrides the default output folder.
    File dir = new File(System.getProperty("screens.dir", "target/screens"));
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return sb.toString();
  }

  static void texts(View v, StringBuilder sb) {
    // Invisible and gone views are skipped along with all their children.
    if (v.getVisibility() != View.VISIBLE) return;
    // Text views with empty text add nothing, so only shown text is collected.
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      sb.append(" | ").append(((TextView) v).getText());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
  }
}
