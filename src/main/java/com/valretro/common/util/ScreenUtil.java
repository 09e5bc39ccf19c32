package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenUtil {

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Height of the system status bar (24 dp when the system does not say).
     * @param inDp true: in dp; false: in pixels
     */
    public static int getStatusBarHeight(Context context, boolean inDp) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int px = id > 0 ? res.getDimensionPixelSize(id) : PixUtil.dip2px(context, 24);
        return inDp ? Math.round(px / res.getDisplayMetrics().density) : px;
    }

    /** @param dark true: dark status-bar text and icons (for a light bar); false: light ones */
    public static void setStatusFontStyle(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
