package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;

/**
 * The tab dialog's list. androidx.recyclerview is not available, so it is a {@link JListView}
 * whose rows are built first with {@link #parse} and then added through the adapter.
 */
public class JRecyclerView extends JListView {

    public JRecyclerView(Context context) {
        super(context);
    }

    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The row for data shown with rowLayout, for getAdapter().addItem. */
    public Item parse(JSONObject data, int rowLayout) {
        return new Item(data, rowLayout);
    }

    /** Row clicks (onItemClick, onItemPartClick); override the ones you need. */
    public abstract static class OnListClickListener extends JListView.OnListClickListener {
    }
}
