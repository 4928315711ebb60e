/*
 * Returns the external storage root by passing the call straight to
 * Environment.getExternalStorageDirectory.
 */
package com.cyratia.share.compat;

import android.os.Environment;

import java.io.File;

public class EnvironmentCompat {

	public static File getExternalStorageDirectory(){

			return Environment.getExternalStorageDirectory();
	
	}

	
}
