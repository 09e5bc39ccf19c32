/*
 * Shows the stored IntentBlock records and lets the user delete one by long-pressing it, or all of
 * them through clear, each only after a confirmation dialog. getData clears the adapter, converts
 * every record to a JSONObject through a JSON round trip, adds it with the history_item layout and
 * then refreshes. Every deletion calls getData again so the screen matches what is stored.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.IntentBlock;

import java.util.List;

/**
 * Intent 拦截记录页面
 */
public class IntentActivity extends BaseProxyActivity {

    private JListView list;


    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, IntentActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.intent);

        // 数据列表模块
        list = findViewById(R.id.list);

        // 为列表添加监听器
        list.setOnListClickListener(new JListView.OnListClickListener() {

            // Short taps do nothing; only a long press acts on a row.
            @Override
            public void onItemClick(View clickedView, JSONObject data, int position) {
            }

            @Override
            public void onItemLongClick(View clickedView, JSONObject data, int position) {

                DialogUtil.confirm(getActivity(), getString(R.string.intent_delete), new DialogUtil.OnConfirmListener() {

                    @Override
                    public void onConfirm(boolean isOK) {
                        if (isOK) {
                            // The id is read from the row's JSON, which mirrors the IntentBlock
                            // fields, and getData then reloads so the deleted row disappears.
                            IntentBlock.deleteIntengBlock(data.getLongValue("id"));
                            getData();
                        }
                    }
                });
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

        // The list is rebuilt from every stored record each time, with no limit on the count.
        List<IntentBlock> intents = IntentBlock.getIntentList();

        for (IntentBlock intent : intents) {
            // The JSON round trip turns each entity's fields into the map the row layout binds to.
            JSONObject data = JSON.parseObject(JSON.toJSONString(intent));
            list.addItem(data, R.layout.history_item, false);
        }

        // 刷新列表
        list.getAdapter().notifyDataSetChanged();
    }


    /**
     * 清空列表记录
     */
    public void clear(View view) {

        DialogUtil.confirm(getActivity(), getString(R.string.intent_delete_all), new DialogUtil.OnConfirmListener() {

            @Override
            public void onConfirm(boolean isOK) {
                if (isOK) {
                    // Every record is removed only when the user confirms; cancelling leaves the
                    // list unchanged.
                    IntentBlock.clear();
                    getData();
                }
            }
        });

    }

}
