/*
 * Converts dp to pixels by scaling with the display density and rounding.
 */
package com.valretro.common.util;

import android.content.Context;

public class PixUtil {

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
