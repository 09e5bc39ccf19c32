/*
 * Lists up to 100 visited pages from History, each showing its stored fields plus a time formatted
 * as "MM-dd HH:mm", and reopens a tapped entry's url in MainActivity. getData rebuilds the list
 * from scratch; clear empties the stored history and calls it again.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.History;

import java.util.List;

/**
 * 历史网址记录展示页面
 */
public class HistoryActivity extends BaseProxyActivity {

    private JListView list;


    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, HistoryActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.history);

        // 数据列表模块
        list = findViewById(R.id.list);

        // 为列表添加监听器
        list.setOnListClickListener(new JListView.OnListClickListener() {

            @Override
            public void onItemClick(View clickedView, JSONObject data, int position) {

                // The url field comes from the serialized History record, so it is the address
                // that was saved for that visit.
                String url = data.getString("url");

                MainActivity.goToMain(getActivity(), url);
            }

        });

        // 获取数据
        getData();

    }


    /**
     * 获取列表
     */
    private void getData() {

        // 清空
        list.getAdapter().clear(false);

        // At most 100 records are loaded, in whatever order History.getHistory returns them.
        List<History> histories = History.getHistory(100);

        for (History history : histories) {

            // Serializing and reparsing turns the entity's fields into the JSONObject the item
            // layout binds to; "time" is then overwritten with a display string, e.g. "03-07
            // 14:05".
            JSONObject data = JSON.parseObject(JSON.toJSONString(history));

            data.put("time", TimeUtil.format(history.time, "MM-dd HH:mm"));

            list.addItem(data, R.layout.history_item, false);

        }

        // 刷新列表
        list.getAdapter().notifyDataSetChanged();
    }


    /**
     * 清空列表记录
     */
    public void clear(View view) {
        // The history is cleared without a confirmation dialog, then the list is rebuilt empty.
        History.clear();
        getData();
    }

}
