/*
 * Static display helpers: converting dp to pixels, turning the leading timestamp digits of a file
 * name into an HH:mm:ss string, and formatting a byte count as KB, MB or GB with one decimal; also
 * holds a shared thumbnail size and a 1x1 placeholder bitmap.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GalleryUtil {
    public static int THUMB_SIZE = 96; 
    //1x1 bitmap used as a placeholder
    public static Bitmap PLACEHOLDER_BITMAP =Bitmap.createBitmap(1,1, Bitmap.Config.RGB_565);
        
    public static int dpToPx(Context pContext, float pDP){
        // Adding 0.5 before the int cast rounds to nearest, e.g. 3dp at density 1.5 gives 4.5 +
        // 0.5, so 5.
        return (int)(pDP * pContext.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    public static String formatTimeFromName(String r){
        //the digits of the name before the extension start with a yyyyMMddHHmmss timestamp
        try {
            String tmp = r.substring(0, r.indexOf('.'));
            tmp = tmp.replaceAll("[^0-9]", "");
            // Keeps the first 14 digits; a name with fewer digits or no '.' throws, which is
            // caught and yields null.
            tmp = tmp.substring(0, "yyyyMMddhhmmss".length());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = formatter.parse(tmp);
            formatter.applyPattern("HH:mm:ss");
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static String formatFileSize(long lsize){
    	
    	float fsize = 0;
    	String sformat = "%.1fKB";
    	
    	// Taken from 1 GiB (2^30) up; -1 becomes 0xFFFFFFFF, i.e. 4294967295 bytes, shown as
    	// 4.0GB.
    	if( lsize >> 30 >0|| lsize<0){
    		//negative sizes are read as unsigned 32-bit values
    		if( lsize<0 )
    			lsize = 0x80000000L | (0x7FFFFFFFL&lsize);
    		fsize = lsize / 1073741824f;
    		sformat = "%.1fGB";
    		
    		Log.d("Vpai_Util", "lsize=" + lsize + ", fsize=" + fsize);
    		
    	}
    	else if( lsize >= 0x100000){
    		fsize = lsize / 1048576f;
    		sformat = "%.1fMB";
    	}
    	else{
    		fsize = lsize / 1024f;
    		sformat = "%.1fKB";
    	}
    	return String.format(sformat, fsize);
    }
    
}
