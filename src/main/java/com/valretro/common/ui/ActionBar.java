package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valretro.common.util.ScreenUtil;

/** A bar exactly as tall as the system status bar (a spacer under it in full-screen pages). */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ScreenUtil.getStatusBarHeight(getContext(), false), MeasureSpec.EXACTLY));
    }
}
