/*
 * Checks that EnvironmentCompat returns the usual external storage folder and that StatFsCompat
 * reports block counts from the platform's file system stats.
 */
package com.cyratia.share.compat;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageCompatTest {
	@Test
	public void storageFolderAndItsSpace() {
		File dir = EnvironmentCompat.getExternalStorageDirectory();
		assertEquals(Environment.getExternalStorageDirectory(), dir);
		assertTrue(dir.isDirectory());

		// Registers 3000000 total, 1000000 free and 900000 available blocks; the available count
		// is the third value, not the free one.
		ShadowStatFs.registerStats(dir, 3000000, 1000000, 900000);
		StatFsCompat fs = new StatFsCompat(dir.getPath());
		assertEquals(3000000L, fs.getBlockCountLong());
		assertEquals(900000L, fs.getAvailableBlocksLong());
		assertEquals(ShadowStatFs.BLOCK_SIZE, fs.getBlockSizeLong());
	}
}
