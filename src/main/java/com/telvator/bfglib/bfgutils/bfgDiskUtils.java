/*
 * Reports free bytes on the volume holding the app's files directory, or 0 when bfgManager has no
 * base context.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;

import com.telvator.bfglib.bfgManager;

public class bfgDiskUtils {
    public static long availableDiskSpace() {
    	long availableDiskSpace = 0;
        Context context = bfgManager.getBaseContext();
        
        if (context != null) {
        	availableDiskSpace = context.getFilesDir().getFreeSpace();
        }
        
        return availableDiskSpace;
    }	
}
