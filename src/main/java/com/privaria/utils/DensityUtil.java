/*
 * Converts a length in dp to pixels using the display density of the given context.
 */
package com.privaria.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * Rounds to the nearest whole pixel.
     */
    public static int dip2px(Context context, float dip) {
        // For example, 10 dp at density 1.5 is 15.0 + 0.5, truncated to 15, while 3 dp gives 4.5 +
        // 0.5 = 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
