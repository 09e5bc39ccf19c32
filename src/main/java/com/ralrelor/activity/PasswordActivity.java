/*
 * Shows the saved site logins as a BaseProxyActivity screen, one row per site and username from
 * Password.getPasswordList. Deleting one site through a part of its row, or all sites through
 * clear, first asks for confirmation. Each delete then rebuilds the list from storage through
 * getData. The empty view shows when no row remains.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.Password;

/**
 * Password manager: the saved site logins (site and user), each deletable, or all cleared.
 */
public class PasswordActivity extends BaseProxyActivity {

    private JListView list;

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, PasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is BaseProxyActivity's setContentView: it inflates the layout in the host with this
        // screen as click model, so the layout's clear button reaches clear(View).
        setContentView(R.layout.password);
        list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnListClickListener(new JListView.OnListClickListener() {
            // A plain row tap does nothing; only the row part click starts a delete.
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
            }

            @Override
            public void onItemPartClick(View view, final JSONObject data, int position) {
                DialogUtil.confirm(getActivity(), getString(R.string.password_delete), new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOK) {
                        if (isOK) {
                            // Logins are deleted by site, which is why each row keeps the site.
                            Password.deletePassword(data.getString("site"));
                            getData();
                        }
                    }
                });
            }
        });
        getData();
    }

    private void getData() {
        // The list is cleared, refilled from storage and notified once, so it always matches what
        // Password holds.
        list.getAdapter().clear(false);
        for (Password password : Password.getPasswordList()) {
            JSONObject data = new JSONObject();
            data.put("site", password.site);
            data.put("username", password.username);
            list.addItem(data, R.layout.password_item, false);
        }
        list.getAdapter().notifyDataSetChanged();
    }

    public void clear(View view) {
        DialogUtil.confirm(getActivity(), getString(R.string.password_delete_all), new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isOK) {
                if (isOK) {
                    // Once confirmed, every saved login is removed and the list is rebuilt; it is
                    // now empty, so the empty view shows.
                    Password.clear();
                    getData();
                }
            }
        });
    }
}
