package com.cyratia.share.dialog;

import androidx.fragment.app.FragmentActivity;

/**
 * The dialog under its short name: a MyDialogFragment with the constructors its callers use.
 */
public class MyDialog extends MyDialogFragment {

  public MyDialog(FragmentActivity activity) {
    super(activity);
  }

  public MyDialog(FragmentActivity activity, String title) {
    super(activity, title);
  }
}
