/*
 * Lists the media urls handed over as a JSON string in the "resources" extra: videos first, then
 * images, then audio. Each row carries a localized type label. A tap adds a download task for that
 * row's url through DownloadActivity.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;

/**
 * The media urls of a page (arrays video, img and audio of {url}); a tap downloads one.
 */
public class ResourceActivity extends BaseProxyActivity {

    public static void startActivity(Context context, JSONObject resources) {
        Intent intent = createIntent(context, ResourceActivity.class);
        // The object travels in the intent as a JSON string and is parsed back in onCreate.
        intent.putExtra("resources", resources.toJSONString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.resource);
        JListView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                DownloadActivity.addDownloadTask(getActivity(), data.getString("url"));
            }
        });
        JSONObject resources = JSON.parseObject(getIntent().getStringExtra("resources"));
        // keys and types pair up by index; for example, keys[1] "img" gets the label
        // R.string.resource_image.
        String[] keys = {"video", "img", "audio"};
        int[] types = {R.string.resource_video, R.string.resource_image, R.string.resource_audio};
        for (int i = 0; i < keys.length; i++) {
            JSONArray array = resources.getJSONArray(keys[i]);
            for (int j = 0; j < array.size(); j++) {
                JSONObject data = new JSONObject();
                data.put("type", getString(types[i]));
                // Only the url field of each entry is kept; other fields in it are dropped.
                data.put("url", array.getJSONObject(j).getString("url"));
                list.addItem(data, R.layout.resource_item, false);
            }
        }
        // Rows are added without a refresh each time, and the adapter is notified once after all
        // three groups.
        list.getAdapter().notifyDataSetChanged();
    }
}
