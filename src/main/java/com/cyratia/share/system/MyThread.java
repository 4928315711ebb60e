package com.cyratia.share.system;

/**
 * A thread whose sleep needs no try block: an interruption just ends the wait early.
 */
public class MyThread extends Thread {

  public void sleep(int ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }
}
