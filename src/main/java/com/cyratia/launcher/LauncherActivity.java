/*
 * Splash screen that shows a rotating image, a progress bar, the build time and the version, then
 * starts the main activity through an intent action. A background thread steps the shared volatile
 * time up to max_time, and a touch jumps time to max_time to end the wait early. If the app's task
 * already holds more than one activity, the splash is skipped and the main activity starts at
 * once. Lifecycle events go to logcat and to a log file under an sTracks folder on external
 * storage. That file is overwritten on each launch.
 */
package com.cyratia.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.stracks.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//#####################################################################################################
//
// launcher activity = loading screen / splash screen
//
//#####################################################################################################
public class LauncherActivity extends Activity
 {
  ImageView image_view;
  ProgressBar progress;
  MediaPlayer mplayer;
  Thread thread;
  BufferedWriter log_writer;

  /**
   * Cleared in onDestroy so that the timer thread does not start the main activity after this
   * screen has been destroyed.
   */
  volatile boolean active = true;
  /**
   * Times in milliseconds. The rotation waits offset1 and ends offset2 before max_time, lasting
   * 3000 - 500 - 250 = 2250 ms.
   */
  int max_time = 3000;
  int offset1  = 500;
  int offset2  = 250;
  /**
   * Written by both the timer thread and onTouchEvent.
   */
  volatile int time = 0;

  /**
   * Modification time of classes.dex inside the installed package, passed on to the main activity.
   * It stays 0 when the splash is skipped or the lookup fails.
   */
  long build_time = 0;
  String build_string = "";

  File sd_root = null;
  File program_folder = null;
  File log_file = null;

  //------------------------------------------------------------------------------------------------
  private void log(final String msg)
   {
    Log.v("sTracksLog", "launcher: " + msg);
    // Without an open writer, messages reach logcat only. An empty message writes just a line
    // break. Each line is flushed, and write errors are ignored.
    if (log_writer == null) return;
    try
     {
      if (msg.length() > 0) log_writer.write(msg);
      log_writer.newLine();
      log_writer.flush();
     }
    catch (IOException e) { }
   }

  //------------------------------------------------------------------------------------------------
  private void show_toast(final String txt)
   {
    Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
   }

  //------------------------------------------------------------------------------------------------
  private void startActivity()
   {
    Bundle b = new Bundle();
    b.putLong("build_time", build_time);

    // Targets the main activity by action name. The extras carry only build_time.
    Intent intent = new Intent("com.cyratia.main.sTracksActivity");
    intent.putExtras(b);
    startActivity(intent);

   }
  //------------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle bundle)
   {
    // Orientation and title are set before super.onCreate.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setTitle("Launching");

   
    super.onCreate(bundle);
    setContentView(R.layout.launcher);

    sd_root = Environment.getExternalStorageDirectory();
    program_folder = new File(sd_root, "sTracks");
    log_file = new File (program_folder, "launcher.txt");

    mplayer = MediaPlayer.create(this, R.raw.theetone);
    mplayer.setVolume(0.1f,0.1f);

    // Opening with false truncates the file. If the folder is missing, the writer stays null and
    // logging goes to logcat only.
    try { log_writer = new BufferedWriter(new FileWriter(log_file,false)); }
    catch (Exception e) { log_writer = null; }

    log("onCreate");

    //-----------------------  get number of activities  --------------------------- 

    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
    // Takes the first running task whose base activity belongs to this package. More than one
    // activity in it means the app is already open, so the animation is skipped.
    List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(Integer.MAX_VALUE);
    int numActivities = 0;
    int numRunning = 0;

    for (ActivityManager.RunningTaskInfo task : recentTasks)
     {
      if (task.baseActivity.getPackageName().equals("com.cyratia.stracks"))
       {
        numActivities = task.numActivities;
        numRunning = task.numRunning;
        break;
       }
     }
    log("activities: " + numActivities + "   running: " + numRunning);

    if (numActivities > 1)
     {
      log("skip start animation");
      startActivity();
      finish();
      return;
     }

    //----------------------  get screen size  -----------------------------------------

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();

    //---------------------  load dex file time  ---------------------------------------

    PackageManager pm = getPackageManager();
    String package_name = getPackageName();
    String app_name = getString(R.string.app_name);
    String version_name = "";
    long btime = 0;

    try
     {
      ApplicationInfo ai = pm.getApplicationInfo(package_name, 0);
      // Any failure skips the remaining steps of this block, so values not yet read keep their
      // defaults: btime 0 and an empty version_name.
      final ZipFile zf = new ZipFile(ai.sourceDir);
      final ZipEntry ze = zf.getEntry("classes.dex");
      btime = ze.getTime();
      zf.close();

      PackageInfo pi = pm.getPackageInfo(package_name, 0);
      version_name = pi.versionName;
     }
    catch (Exception e) { }

    build_time = btime;
    // A btime of 0 formats as the epoch in the local time zone.
    build_string = (new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss")).format(btime);

    //-------------------  add rotation animation to image view -----------------------

    image_view = (ImageView) findViewById(R.id.imageview01);
    image_view.bringToFront();

    // One full turn about the image centre, running from 500 ms to 2750 ms.
    RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setStartOffset(offset1);
    anim.setInterpolator(new LinearInterpolator());
    anim.setDuration(max_time - offset1 - offset2);
    anim.setRepeatCount(0);
    anim.setFillAfter(false);

    image_view.setAnimation(anim);

    //----------------------  progress bar  -------------------------------------------

    progress = (ProgressBar) findViewById(R.id.progress01);
    // Maximum equals max_time, so the elapsed milliseconds can be used as the progress value
    // directly.
    progress.setMax(max_time);

    //----------------------  some text  ----------------------------------------------

    TextView tv1 = (TextView) findViewById(R.id.build_time);
    tv1.setText("Build Time  " + build_string);

    TextView tv2 = (TextView) findViewById(R.id.program_title);
    tv2.setText(app_name + " - " + version_name);

    //--------------------------  start thread  -------------------------------------------

    thread = new Thread()
     {
      public void run()
       {
        time = 0;
        while (time < max_time)
         {
          // Steps of 25 ms, i.e. 120 iterations for 3000 ms. An interrupt ends the loop by jumping
          // time to the limit.
          time += 25;
          progress.setProgress(time);
          try { sleep(25); } catch (InterruptedException e) { time = max_time; }
         }

        if (active) startActivity();
       }
     };
    thread.start();
   }

  //------------------------------------------------------------------------------------------------
  public boolean onTouchEvent(MotionEvent ev)
   {
    // Any ACTION_DOWN ends the timer loop at its next check. Returning true consumes every touch
    // event.
    int action = ev.getAction();
    switch (action)
     {
      case MotionEvent.ACTION_DOWN :
        {
         time = max_time;
         break;
        }
     }
    return true;
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onDestroy()
   {
    // Logged before the writer is closed. Afterwards log_writer is null, so any later messages go
    // only to logcat.
    log("onDestroy");
    active = false;
    mplayer.release();
    try { if (log_writer != null) log_writer.close(); }
    catch (IOException e) { }
    log_writer = null;
    super.onDestroy();
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onRestart()
   {
    log("onReStart");
    super.onRestart();
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onStart()
   {
    log("onStart");
    super.onStart();
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onResume()
   {
    log("onResume");
    super.onResume();
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onPause()
   {
    log("onPause");
    super.onPause();
   }

  //------------------------------------------------------------------------------------------------
  @Override
  protected void onStop()
   {
    log("onStop");
    super.onStop();
   }

 }
