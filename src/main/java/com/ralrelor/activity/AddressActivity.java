package com.ralrelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.valretro.R;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JListView;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.core.Setting;

/**
 * 页面地址输入
 */
public class AddressActivity extends BaseProxyActivity {

    private EditText address;
    private JListView list;
    private String currUrl;

    /**
     * 以地址为参数，启动当前页面的快捷函数
     */
    public static void startActivity(Context context, String url) {
        Intent intent = createIntent(context, AddressActivity.class);
        intent.putExtra("currUrl", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.address);

        // 地址输入框
        address = getView(R.id.address, EditText.class);

        // 上级页面地址
        currUrl = getIntent().getStringExtra("currUrl");

        // Selecting all of the prefilled text lets a single keystroke replace the whole address;
        // with no current URL the field only gets focus.
        if (!StringUtil.isEmpty(currUrl)) {
            address.setText(currUrl);
            address.requestFocus();
            address.selectAll();
        } else {
            address.requestFocus();
        }

        // 监听地址框的回车事件
        address.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any Enter key event submits, and returning true consumes it so the EditText does
                // not insert a newline. If a second Enter event follows, ok finds the field
                // already cleared and does nothing.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ok(null);
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * 地址输入后，导航到相应地址
     */
    public void ok(View view) {

        String inputUrl = address.getText().toString();

        // The field is emptied before the empty check, so a repeated call sees no text and skips
        // navigation.
        address.setText("");

        if (!StringUtil.isEmpty(inputUrl)) {

            // url 过滤与修正
            String url = checkUrl(inputUrl);

            // 进入主页面，并在里面显示url页面
            MainActivity.goToMain(getActivity(), url);

        }
    }


    /**
     * 对自定义的url进行调整
     */
    private String checkUrl(String url) {

        // 1 如果是以http开头，则直接返回
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;


        // 2 判断是否包含suffixes之一
        boolean containSuffix = false;

        String[] suffixes = {".com", ".cn", ".net", ".edu", ".org", ".cc", ".vin"};

        for (String suffix : suffixes) {
            if (url.contains(suffix)) {
                containSuffix = true;
                break;
            }
        }


        // 3 针对存在后缀的地址，如果没有http前缀，则添加http
        if (containSuffix) {

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            return url;

        } else {

            // 4 没有上述后缀的，默认使用搜索引擎去搜索

            String engineType = Setting.getSearchEngine(getContext()).toLowerCase();

            // The engine name is compared in lower case, so "Bing" selects the same branch as
            // "bing"; any other value falls to the default case. In every branch the typed text is
            // URL-encoded into the query parameter.
            switch (engineType) {

                case "bing":
                    url = "https://www.bing.com/search?q=" + StringUtil.urlEncode(url);
                    break;

                case "baidu":
                    url = "https://www.baidu.com/s?wd=" + StringUtil.urlEncode(url);
                    break;

                default:
                    url = "https://www.google.com/search?q=" + StringUtil.urlEncode(url);

            }

            return url;
        }

    }


    /**
     * 地址数据对象
     */
    public static final class Address {

        public String url;
    }

}
