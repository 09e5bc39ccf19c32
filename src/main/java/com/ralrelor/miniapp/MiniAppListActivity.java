/*
 * Lists stored mini apps and routes taps on them: a row click loads the full MiniApp by id and
 * launches it through MiniAppWelcomeActivity, while the delete and settings buttons in a row
 * remove the app or open its settings screen. getData rebuilds the whole list from the database,
 * both on creation and after each delete.
 */
package com.ralrelor.miniapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.MiniApp;

import java.util.List;

/**
 * 应用
 *
 */
public class MiniAppListActivity extends BaseProxyActivity {

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, MiniAppListActivity.class));
    }

    private JListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.miniapp_list);
        list = findViewById(R.id.list);

        list.setOnListClickListener(new JListView.OnListClickListener() {
            public void onItemClick(View view, JSONObject obj, int position) {
                // Reloading by id lets getMiniApp backfill dataDir before MiniAppInfo copies it as
                // the app id.
                MiniApp app = MiniApp.getMiniApp(obj.getLongValue("id"));
                MiniAppInfo miniAppInfo = new MiniAppInfo(app);
                MiniAppWelcomeActivity.startMiniApp(getContext(), miniAppInfo, app.url);
            }

            public void onItemPartClick(View view, JSONObject obj, int position) {
                long id = obj.getLongValue("id");
                if (view.getId() == R.id.deleteMiniapp) {
                    MiniApp.deleteMiniApp(id);
                    // Rebuilds the list so the deleted row disappears.
                    getData();
                }
                if (view.getId() == R.id.settingMiniapp) {
                    MiniappSettingActivity.startActivity(getContext(), id);
                }
            }
        });
        getData();
    }

    private void getData() {
        // Empties the adapter, appends one item per row, then notifies the adapter once at the
        // end.
        list.getAdapter().clear(false);
        List<MiniApp> miniApps = MiniApp.getMiniAppList(getContext());
        for (MiniApp app : miniApps) {
            // Round-tripping through JSON turns each row into a JSONObject; the click handlers
            // read its "id" field.
            JSONObject obj = JSON.parseObject(JSON.toJSONString(app));
            this.list.addItem(obj, R.layout.miniapp_list_item, false);
        }
        this.list.getAdapter().notifyDataSetChanged();
    }
}
