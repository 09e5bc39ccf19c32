/*
 * Shows a ListView of JSONObject rows, each inflated from its own layout and bound by tag. Rows go
 * through addItem into the inner Adapter. Its getView reuses a row view only when that view was
 * inflated from the same layout, then sets the row's click and long-press handlers. bind then
 * walks the row's tree, filling text: and show: tags and giving clickable descendants part-click
 * handlers. Every handler reads the listener field when the click happens, so a listener set after
 * the rows exist still receives their clicks.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list of rows, each a layout bound to its JSONObject by the package's convention (text:key,
 * show:key, clickable parts). Rows of different layouts may share one list.
 */
public class JListView extends ListView {
    private final Adapter adapter = new Adapter();
    /**
     * Starts as a listener whose methods do nothing, so clicks before setOnListClickListener are
     * ignored.
     */
    private OnListClickListener listener = new OnListClickListener() {
    };

    public JListView(Context context) {
        this(context, null);
    }

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        // getView also sets handlers on each row view itself; both paths report the same listener
        // methods with the row's data.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(view, adapter.items.get(position).data, position);
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemLongClick(view, adapter.items.get(position).data, position);
                // Returning true consumes the long press so it is not also handled as a click.
                return true;
            }
        });
    }

    /**
     * notify false lets a caller add many rows and call notifyDataSetChanged once at the end.
     */
    public void addItem(JSONObject data, int rowLayout, boolean notify) {
        adapter.addItem(new Item(data, rowLayout), notify);
    }

    /**
     * Returns the inner Adapter type so callers reach addItem, removeItem and clear without a
     * cast.
     */
    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnListClickListener(OnListClickListener listener) {
        this.listener = listener;
    }

    /** A row: its data and the layout that shows it. */
    public static class Item {
        public final JSONObject data;
        public final int layout;

        public Item(JSONObject data, int layout) {
            this.data = data;
            this.layout = layout;
        }
    }

    /** Row clicks; override the ones you need. */
    public abstract static class OnListClickListener {
        /** A click on the row outside its parts. */
        public void onItemClick(View view, JSONObject data, int position) {
        }

        /** A click on a part (a clickable view inside the row); compare view.getId(). */
        public void onItemPartClick(View view, JSONObject data, int position) {
        }

        /** A long press on the row. */
        public void onItemLongClick(View view, JSONObject data, int position) {
        }
    }

    /** Holds the rows and binds each to its layout. */
    public class Adapter extends BaseAdapter {
        private final List<Item> items = new ArrayList<>();
        /** The layout each row view was inflated from, so a view is reused only for that layout. */
        private final Map<View, Integer> layouts = new WeakHashMap<>();

        public void addItem(Item item, boolean notify) {
            items.add(item);
            if (notify) notifyDataSetChanged();
        }

        public void removeItem(int position, boolean notify) {
            items.remove(position);
            if (notify) notifyDataSetChanged();
        }

        public void clear(boolean notify) {
            items.clear();
            if (notify) notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return items.get(position).data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            final Item item = items.get(position);
            // A view in layouts for another layout, or one missing from the map (null), never
            // matches. For example, a row of layout A offered a view inflated for B is inflated
            // afresh.
            if (row == null || !Integer.valueOf(item.layout).equals(layouts.get(row))) {
                // attachToRoot false applies the row's XML layout params without adding the row;
                // the ListView attaches it itself.
                row = LayoutInflater.from(parent.getContext()).inflate(item.layout, parent, false);
                layouts.put(row, item.layout);
            }
            // The listeners are replaced on every bind so a reused view reports its new position
            // and data.
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, item.data, position);
                }
            });
            row.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, item.data, position);
                    return true;
                }
            });
            // isRow true keeps the row view itself from being treated as a part.
            bind(row, item.data, position, true);
            return row;
        }

        private void bind(View view, final JSONObject data, final int position, boolean isRow) {
            Object tag = view.getTag();
            if (tag instanceof String) {
                String s = (String) tag;
                // substring(5) drops the five-character prefix, so the tag text:title reads key
                // title.
                if (s.startsWith("text:") && view instanceof TextView) {
                    Object value = data.get(s.substring(5));
                    ((TextView) view).setText(value == null ? "" : String.valueOf(value));
                } else if (s.startsWith("show:")) {
                    // getBooleanValue yields false for an absent key, so such a view is GONE.
                    view.setVisibility(data.getBooleanValue(s.substring(5)) ? VISIBLE : GONE);
                }
            }
            // Parts are rebound on each getView, so a reused view's parts report the current data
            // and position.
            if (!isRow && view.isClickable()) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemPartClick(v, data, position);
                    }
                });
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    bind(group.getChildAt(i), data, position, false);
                }
            }
        }
    }
}
