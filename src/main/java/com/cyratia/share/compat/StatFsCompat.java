/*
 * Lets callers use the long-returning StatFs block getters on any API level. From JELLY_BEAN_MR2
 * (API 18) on, each override calls the platform's long method. Below that, it widens the result of
 * the older int getter.
 */
package com.cyratia.share.compat;

import android.os.Build;
import android.os.StatFs;

public class StatFsCompat extends StatFs {

    public StatFsCompat(String path){
        super(path);
    }

    @Override
    public long getBlockSizeLong(){

        // The Long variants do not exist in StatFs before API 18, so only the int getter may be
        // reached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return super.getBlockSizeLong();
        else
            return super.getBlockSize();

    }

    @Override
    public long getBlockCountLong(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return super.getBlockCountLong();
        else
            return super.getBlockCount();
    }

    @Override
    public long getAvailableBlocksLong(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return super.getAvailableBlocksLong();
        else
            return super.getAvailableBlocks();
    }

}
