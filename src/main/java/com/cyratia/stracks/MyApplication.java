/*
 * Sets a GlobalExceptionHandler, tagged sTracks, as the default handler for uncaught exceptions on
 * all threads.
 */
package com.cyratia.stracks;

import android.app.Application;

import com.cyratia.share.app.GlobalExceptionHandler;

public class MyApplication extends Application
 {
  GlobalExceptionHandler exception_handler = new GlobalExceptionHandler(this,"sTracks");

  public MyApplication()
   {
    Thread.setDefaultUncaughtExceptionHandler(exception_handler);
   }
 }
