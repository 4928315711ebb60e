// Stand-in of the Samsung Accessory SDK: its set-up; the stand-in watch link needs none, so every device is supported.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
