package com.cyratia.service;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a text as a toast; posted to the main thread.
 */
public class MessageRunnable implements Runnable {
	private final Context context;
	private final String message;

	public MessageRunnable(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
