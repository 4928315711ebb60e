// Stand-in of the Samsung Accessory SDK: its set-up; the stand-in watch link needs none, so every device is supported.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import s0.a_2;

public class b_2 {

	public void b(Context context) throws a_2 {
	}
}
