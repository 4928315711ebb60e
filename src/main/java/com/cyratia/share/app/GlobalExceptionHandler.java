/*
 * Turns an uncaught exception into a crash report file plus a relaunch of CrashReportActivity,
 * then ends the process. The constructor fixes the report folder under external storage. The
 * setters may then redirect the report and log file names within that folder. When
 * uncaughtException runs, it writes the report via write_report and passes the app name, exception
 * text, full trace and file paths as intent extras. A timestamp kept in SharedPreferences across
 * crashes stops the relaunch when two crashes come within five seconds.
 */
package com.cyratia.share.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.compat.EnvironmentCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler defaultHandler;
    Context context;
    String  appName;
    File    appFolder;
    File    crash_file;
    /**
     * The log files stay null unless their setter is called, and a null log file's path extra is
     * then left out of the relaunch intent.
     */
    File    log1_file;
    File    log2_file;

    public static final String EXTRA_CRASH_TEXT = "CrashText";
    public static final String EXTRA_CRASH_EXCEPTION = "CrashException";
    public static final String EXTRA_CRASH_APP_NAME = "CrashAppName";
    public static final String EXTRA_CRASH_PATH = "CrashPath";
    public static final String EXTRA_LOG1_PATH = "Log1Path";
    public static final String EXTRA_LOG2_PATH = "Log2Path";

    public GlobalExceptionHandler(Context context, String app) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        appName = "Crash Report";
        appFolder = null;
        crash_file = null;
        log1_file = null;
        log2_file = null;

        this.context = context;

        File path = EnvironmentCompat.getExternalStorageDirectory();
        appFolder = new File(path, app);
        // mkdir creates only the final folder, so the external storage directory itself must
        // already exist.
        if ( ! appFolder.exists() ) {
            appFolder.mkdir();
        }
        // The report title defaults to the last path element of app, so "a/b" gives "b" until
        // setAppName replaces it.
        appName = appFolder.getName();
        crash_file = new File(appFolder, "crash_report.txt");
    }

    public void setAppName(String name) {
        appName = name;
    }

    /**
     * Names passed to these setters are resolved inside appFolder, and they must be set before a
     * crash for the intent to carry them.
     */
    public void setCrashFile(String file) {
        crash_file = new File(appFolder, file);
    }

    public void setLog1File(String file) {
        log1_file = new File(appFolder, file);
    }

    public void setLog2File(String file) {
        log2_file = new File(appFolder, file);
    }

    /**
     * FileWriter without append truncates crash_file, so each crash replaces the previous report
     * rather than adding to it.
     */
    private void write_report(Thread thread, Throwable ex) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(crash_file));

        // get stack trace
        StringWriter strWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(strWriter);
        ex.printStackTrace(printWriter);
        printWriter.close();
        String strTrace = strWriter.toString();

        // write meta data
        writer.write("Error: uncaught exception.");
        writer.newLine();
        writer.newLine();
        writer.write("[THREAD]");
        writer.newLine();
        writer.write(thread.getName());

        writer.newLine();
        writer.write("[EXCEPTION]");
        writer.newLine();
        writer.write( ex.toString() );
        writer.newLine();
        if ( ex.getMessage() != null ) {
            writer.write(ex.getMessage());
            writer.newLine();
        }

        // write stack trace
        writer.newLine();
        writer.write("[STACK TRACE]");
        writer.newLine();
        writer.write(strTrace);
        writer.newLine();

        // The printed trace above already includes causes and suppressed exceptions; this loop
        // adds the top-level frames again, one per line.
        StackTraceElement[] elements = ex.getStackTrace();
        for( int i = 0; i < elements.length; i++ ) {
            writer.write( elements[i].toString() );
            writer.newLine();
        }

        // finish
        writer.close();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // prevent multiple threads to execute
        Thread.setDefaultUncaughtExceptionHandler(null);

        // prevent re-launch loop
        SharedPreferences pref = context.getSharedPreferences("GlobalExceptionHandler", Context.MODE_PRIVATE);
        // With no earlier crash the stored value is 0, so delta equals the current epoch time and
        // the relaunch check below passes.
        long old_time = pref.getLong("TIMESTAMP", 0);
        long cur_time = System.currentTimeMillis();
        long delta = cur_time - old_time;

        // save current time
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("TIMESTAMP", cur_time);
        // commit writes synchronously, so the timestamp reaches storage before System.exit; an
        // asynchronous apply could be lost when the process ends.
        edit.commit();

        // get stack trace
        StringWriter strWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(strWriter);
        ex.printStackTrace(printWriter);
        printWriter.close();
        String strTrace = strWriter.toString();

        // write crash report file
        try {
            write_report(thread, ex);
        }
        catch (Exception e) {
            // A failed write does not stop the relaunch. The crash path is still passed even if
            // the file was not written. A toast needs a looper, which a plain background thread
            // lacks, so none is shown there.
            if (Looper.myLooper() != null)
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }

        // build restart intent
        Intent intent = new Intent(context, CrashReportActivity.class);

        // since we are starting an activity from outside of an activity context
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // pass crash text and file path as extra data
        intent.putExtra(EXTRA_CRASH_APP_NAME, appName);
        // CrashReportActivity reads these values under the EXTRA_ keys, so a key renamed here must
        // be renamed there too.
        intent.putExtra(EXTRA_CRASH_EXCEPTION, ex.toString());
        intent.putExtra(EXTRA_CRASH_TEXT, strTrace);
        intent.putExtra(EXTRA_CRASH_PATH, crash_file.getPath());
        if ( log1_file != null ) {
            intent.putExtra(EXTRA_LOG1_PATH, log1_file.getPath());
        }
        if ( log2_file != null ) {
            intent.putExtra(EXTRA_LOG2_PATH, log2_file.getPath());
        }

        // restart when current time delta is > 5 seconds, avoiding re-launch loops
        if ( delta > 5*1000 ) {
            // Example: a crash stored at 100,000 ms followed by one at 103,000 ms gives delta
            // 3,000, which is not above 5,000, so no relaunch happens and the process just exits.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                // A failed send is ignored, because the process exits either way.
                pendingIntent.send();
            } catch (Exception e) { }
        }

        // stop current application
        System.exit(1);
    }
}
