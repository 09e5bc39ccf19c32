/*
 * Shows the about screen and fills its version label with "V" followed by the app's version name
 * from ContextUtil, e.g. "V1.2.0"; startActivity builds its launch intent through the base class's
 * createIntent helper.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.valretro.R;
import com.valretro.common.util.ContextUtil;
import com.ralrelor.core.BaseProxyActivity;

/**
 * 关于页面
 */
public class AboutActivity extends BaseProxyActivity {

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.about);

        TextView versionName = getView(R.id.versionName, TextView.class);

        versionName.setText("V" + ContextUtil.getVersionName(getContext()));

    }

}
