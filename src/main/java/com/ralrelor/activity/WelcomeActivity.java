/*
 * Launch screen that picks up a URL from the starting intent and waits about 100 ms on a
 * background task. It then requests permissions, opens MainActivity with that URL and finishes
 * itself.
 */
package com.ralrelor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.ralrelor.core.RalrelorApplication;

import java.util.LinkedList;
import java.util.List;

public class WelcomeActivity extends CommonBaseActivity {

    private String url;

    protected void onCreate(Bundle savedInstanceState) {
        // The application status flag is set before the base class onCreate runs.
        RalrelorApplication.AppStatus = 1;
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            url = uri.toString();
        }
        // Shared text takes priority: if the intent has both a data URI and non-empty EXTRA_TEXT,
        // the text becomes the URL.
        String textUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtil.isEmpty(textUrl)) {
            url = textUrl;
        }

        TaskUtil.execute(this, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
                return null;
            }

            @Override
            public void onPostExecute(Object object) {
                // The open animation is used only when there is no URL to open.
                if (StringUtil.isEmpty(url)) {
                    WelcomeActivity.this.permission(true);
                } else {
                    WelcomeActivity.this.permission(false);
                }
            }
        });
    }

    /**
     * Back presses are ignored on this screen.
     */
    @Override
    public void onBackPressed() { }

    private void permission(final boolean anim) {
        // Nothing is added to this list, so needPermissions receives an empty array.
        List<String> permissions = new LinkedList<>();
        needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                MainActivity.startActivity(WelcomeActivity.this, "OpenUrl", url, anim);
                // Finishing removes this screen from the back stack.
                finish();
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(WelcomeActivity.this, "Please grant permissions", Toast.LENGTH_SHORT).show();
                // A refusal shows a toast and asks again with the same animation flag, repeating
                // until the permissions are granted.
                permission(anim);
            }
        }, permissions.toArray(new String[permissions.size()]));
    }

}
