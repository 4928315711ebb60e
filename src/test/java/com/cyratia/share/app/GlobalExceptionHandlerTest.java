/*
 * Tests GlobalExceptionHandler end to end: a thread throws, the handler writes a crash report,
 * starts CrashReportActivity and ends the process. A SecurityManager installed before each test
 * turns System.exit into a counted SecurityException, so the JVM survives and exits shows how
 * often the handler tried to end the process. The security manager and the default handler are
 * reset after each test. The first test also builds the report screen from the relaunch intent and
 * checks its text and Close button.
 */
package com.cyratia.share.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.share.activity.CrashReportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlobalExceptionHandlerTest {
    /**
     * Incremented once for each System.exit call the handler makes.
     */
    int exits = 0;

    // the handler ends the process with System.exit, which is counted and turned into an exception
    @Before
    public void trapExits() {
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes; only exit is trapped.
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { exits++; throw new SecurityException("exit " + status); }
        });
    }

    @After
    public void release() {
        System.setSecurityManager(null);
        // Clears the handler a test installed, so later tests start without it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    void crash(Thread.UncaughtExceptionHandler handler, final String msg) throws Exception {
        // the handler ends the process, so each crash comes from a freshly installed one
        Thread.setDefaultUncaughtExceptionHandler(handler);
        Thread t = new Thread("worker") {
            public void run() { throw new IllegalStateException(msg); }
        };
        t.start();
        // join returns only after the uncaught handler has run on the worker, so exits is final;
        // idling then runs anything the handler posted to the main looper.
        t.join();
        ShadowLooper.idleMainLooper();
    }

    static String texts(View v) {
        // Walks depth first and adds one line per TextView; other leaf views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void crashWritesReportAndShowsIt_notAgainWithin5s() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is already the default when the test starts.
        assertTrue(handler instanceof GlobalExceptionHandler);
        crash(handler, "first");
        assertEquals(1, exits);
        File report = new File(Environment.getExternalStorageDirectory(), "sTracks/crash_report.txt");
        String txt = new String(Files.readAllBytes(report.toPath()));
        // The report has these sections: the thread name, then the exception's toString and
        // message, then the stack trace.
        assertTrue(txt.contains("[THREAD]\nworker\n[EXCEPTION]\njava.lang.IllegalStateException: first\nfirst\n"));
        assertTrue(txt.contains("[STACK TRACE]\njava.lang.IllegalStateException: first\n\tat "));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), intent.getComponent().getClassName());
        // A second crash still exits, but within the 5 s named in the test it starts no report
        // screen.
        crash(handler, "second");
        assertEquals(2, exits);
        assertNull(shadowOf(app).getNextStartedActivity());

        ArrayList<View> found = new ArrayList<View>();
        Activity screen = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        View content = screen.findViewById(android.R.id.content);
        String shown = texts(content);
        System.out.println(screen.getTitle() + "\n" + shown);
        assertEquals("sTracks", screen.getTitle().toString());
        // The screen shows the exception line and the full trace, then the report path and the
        // Close button.
        assertTrue(shown.startsWith("java.lang.IllegalStateException: first\njava.lang.IllegalStateException: first\n\tat "));
        assertTrue(shown.endsWith(report.getPath() + "\nClose\n"));
        content.findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(screen.isFinishing());
    }

    // a report that cannot be written, on a thread without a looper, still brings up the screen
    @Test
    public void unwritableReportStillRelaunches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalExceptionHandler handler = new GlobalExceptionHandler(app, "sTracks");
        // An empty path makes writing the report fail, yet the handler still exits and relaunches.
        handler.setCrashFile("");
        crash(handler, "unwritable");
        assertEquals(1, exits);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), intent.getComponent().getClassName());
    }
}
