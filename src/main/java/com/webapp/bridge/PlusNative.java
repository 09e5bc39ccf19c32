/*
 * Exposes native Android actions to page JavaScript as named JsInvoker handlers. Each public
 * no-argument method returning JsInvoker builds one handler, and initInvoker collects them by
 * reflection into the static InvokerMap, keyed by method name, so getInvoker can later find the
 * handler for the name a page calls. Each handler reads its arguments from paramJson and works on
 * the WebappView's activity or context. Simple queries pass their result to returnData with the
 * callid, while dialogs answer later by evaluating a window.plus.dialog callback script in the
 * same WebView. initInvoker must run before any lookup, or getInvoker returns null.
 */
package com.webapp.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.SystemUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.WebappView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * h5.plus.api (5+ API) 基础接口
 */
public class PlusNative {
    private static final String tag = PlusNative.class.getSimpleName();
    /**
     * Static and shared by every instance, so a second initInvoker call overwrites entries with
     * the same names. Keys are Java method names, so renaming a handler method changes the name
     * JavaScript must use.
     */
    protected static Map<String, JsInvoker> InvokerMap = new HashMap<>();

    /**
     * Returns null for a name that was never registered, including every name before initInvoker
     * has run.
     */
    public static JsInvoker getInvoker(String methodName) {
        return InvokerMap.get(methodName);
    }

    /**
     * 获取注册到JavaScript函数集合
     * @param plusNative
     */
    public static void initInvoker(PlusNative plusNative, Class<?> plusNativeClass) {
        // Ends the walk up the hierarchy, so every class from the concrete one up to, but not
        // including, Object is scanned.
        if (plusNativeClass == Object.class) {
            return;
        }
        //获取当前类型声明的方法
        Method[] methods = plusNativeClass.getDeclaredMethods();
        for (Method method : methods) {
            // Skipped by name because getInvoker also returns JsInvoker but needs a String
            // argument, so invoking it with no arguments below would fail.
            if (method.getName().equals("getInvoker")) {
                continue;
            }
            // Only an exact JsInvoker return type marks a handler, and such methods must take no
            // parameters because they are invoked with none.
            if (method.getReturnType() == JsInvoker.class) {
                String methodName = method.getName();
                JsInvoker jsInvoker;
                try {
                    // Reflective invoke dispatches virtually, so when a subclass overrides a
                    // handler, the superclass pass calls the override again and the subclass
                    // version stays registered.
                    jsInvoker = (JsInvoker) method.invoke(plusNative);
                } catch (Exception e) {
                    // Any reflection failure aborts the whole registration and propagates out of
                    // WebappContext.init.
                    throw new RuntimeException(e);
                }
                // Overwrites an earlier entry with the same name, and the later superclass pass
                // leaves a subclass override registered.
                InvokerMap.put(methodName, jsInvoker);
                Log.d(tag, "注入JS桥接: " + methodName);
            }
        }
        // Recurses into the superclass, so subclasses add handlers on top of these base ones.
        initInvoker(plusNative, plusNativeClass.getSuperclass());
    }

    /**
     * 关闭当前Activity
     */
    public JsInvoker close() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                // Finishes the hosting activity; the callid is unused and nothing is sent back to
                // the page.
                webview.getActivity().finish();
            }
        };
    }

    /**
     * 设置缓存
     * @param key   关键字
     * @param value 值
     */
    public JsInvoker setCacheItem() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String key = paramJson.getString("key");
                String value = paramJson.getString("value");
                // Writes to the same KeyValueUtil store that getCacheItem reads; no reply is sent,
                // so the page cannot tell when the write finished.
                KeyValueUtil.put(key, value);
            }
        };
    }

    /**
     * 获取本地缓存
     * @param key   关键字
     */
    public JsInvoker getCacheItem() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String key = paramJson.getString("key");
                // A key that was never stored yields null, which is passed to returnData
                // unchanged.
                String value = KeyValueUtil.getString(key, null);
                returnData(webview, callid, value);
            }
        };
    }


    /**
     * 复制到剪贴板
     * @param text  剪贴板文本
     */
    public JsInvoker copy2Clickboard() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String text = paramJson.getString("text");
                // The cast works because the object returned for CLIPBOARD_SERVICE subclasses the
                // older android.text.ClipboardManager type imported here; no reply is sent.
                ClipboardManager clipboard = (ClipboardManager) webview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        };
    }

    /**
     * 从剪贴板读取文本
     * @return 剪贴板文本
     */
    public JsInvoker getClickboard() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                ClipboardManager clipboard = (ClipboardManager) webview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence cs = clipboard.getText();
                // getText is null when the clipboard holds no text, so an empty string is returned
                // instead and the page always receives a string.
                if (cs != null) {
                    returnData(webview, callid, cs.toString());
                } else {
                    returnData(webview, callid, "");
                }
            }
        };
    }

    /**
     * 打开新的WebView
     * @param url           URL地址
     * @param closeCurrent  是否关闭当前activity
     */
    public JsInvoker open() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String url = paramJson.getString("url");
                // Read from the key closeSelf; getBooleanValue gives false when it is missing, so
                // the current page stays open by default.
                boolean closeCurrent = paramJson.getBooleanValue("closeSelf");
                // The new page is opened before the current activity is finished, so the start
                // happens from an activity that is still alive.
                WebappActivity.openUrl(webview.getActivity(), url, false);
                if (closeCurrent) {
                    webview.getActivity().finish();
                }
            }
        };
    }

    /**
     * 弹出提示
     * @param msg           要显示的文本信息
     */
    public JsInvoker toast() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String msg = paramJson.getString("msg");
                // Uses the short duration; the page gets no reply.
                Toast.makeText(webview.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * 隐式广播携带参数
     * @param msg 广播携带参数  作为EventBus的msg参数传递
     */
    public JsInvoker broadcast() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String jsonStr = paramJson.getString("msg");
                // msg arrives as a JSON string rather than an object and is parsed here; text that
                // is not valid JSON makes parseObject throw inside the handler.
                JSONObject msg = JSON.parseObject(jsonStr);
                BroadcastEvent event = new BroadcastEvent();
                event.msg = msg;
                // Posted to the default EventBus, so any BroadcastEvent subscriber in the app
                // receives it; the sending page gets no reply.
                EventBus.getDefault().post(event);
            }
        };
    }

    /**
     * 弹出警告框
     * @param msg           警告框要显示的文本信息
     * @param button        按钮的文本
     */
    public JsInvoker alert() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String msg = paramJson.getString("msg");
                String button = paramJson.getString("button");
                // The callid is unused: when the dialog is dismissed the page's
                // window.plus.dialog._onAlertDismiss is called directly instead of going through
                // returnData.
                DialogUtil.alert(webview.getActivity(), msg, button, new DialogUtil.OnAlertListener() {
                    @Override
                    public void onDismiss() {
                        webview.evaluateJavascript("window.plus.dialog._onAlertDismiss();", null);
                    }
                });
            }
        };
    }

    /**
     * 弹出确认框
     * @param msg           确认框要显示的文本信息
     * @param leftButton    左侧按钮的文本
     * @param rightButton   右侧按钮的文本
     * @return true, 点击了确定按钮
     */
    public JsInvoker confirm() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String msg = paramJson.getString("msg");
                String leftButton = paramJson.getString("leftButton");
                String rightButton = paramJson.getString("rightButton");
                DialogUtil.confirm(webview.getActivity(), msg, leftButton, rightButton, new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        // The boolean is spliced in as a literal, e.g. a listener value of true
                        // produces window.plus.dialog._onConfirmDismiss(true);.
                        String s = "window.plus.dialog._onConfirmDismiss(${confirm});".replace("${confirm}", confirm + "");
                        webview.evaluateJavascript(s, null);
                    }
                });
            }
        };
    }


    /**
     * 弹出输入框
     * @param msg           输入框要显示的文本信息
     * @param type          输入类型
     * @param button        按钮的文本
     * @return 输入的文本
     */
    public JsInvoker input() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String msg = paramJson.getString("msg");
                String type = paramJson.getString("type");
                String button = paramJson.getString("button");
                DialogUtil.input(webview.getActivity(), msg, null, type, button, new DialogUtil.OnInputListener() {
                    @Override
                    public void onInput(String text) {
                        // 以JSON字符串字面量传入，避免输入内容中的引号破坏脚本
                        String s = "window.plus.dialog._onInputDismiss(${text})".replace("${text}", JSON.toJSONString(text));
                        // For typed text He said "hi" the script becomes
                        // window.plus.dialog._onInputDismiss("He said \"hi\""), so the quotes stay
                        // inside the string.
                        webview.evaluateJavascript(s, null);
                    }
                });
            }
        };
    }

    /**
     * 弹出列表框
     * @param msg           列表框要显示的文本信息
     * @param options       列表选项
     * @return 选中项的序号
     */
    public JsInvoker list() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String msg = paramJson.getString("msg");
                JSONArray jsonArray = paramJson.getJSONArray("options");
                // options is copied element by element with getString; if the key is missing,
                // getJSONArray returns null and size() throws.
                String[] options = new String[jsonArray.size()];
                for (int i = 0; i < options.length; i++) {
                    options[i] = jsonArray.getString(i);
                }
                DialogUtil.list(webview.getActivity(), msg, options, new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int index, String text) {
                        // Only the index reaches the page; the selected text passed to the
                        // listener is ignored.
                        String s = "window.plus.dialog._onListItemSelected(${index});".replace("${index}", index + "");
                        webview.evaluateJavascript(s, null);
                    }
                });
            }
        };
    }

    /**
     * 显示日期选择框
     * @param type          日期选择器显示模式，可用值有“date”,”month”
     * @param format        日期格式模版
     */
    public JsInvoker datepicker() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String type = paramJson.getString("type");
                String format = paramJson.getString("format");
                // A missing type makes the String switch throw NullPointerException, and any value
                // other than month or date shows no picker and never calls back.
                switch (type) {
                    case "month":
                        // The two branches differ only in the mode number passed to DialogUtil (3
                        // here, 7 below); the 0L argument and format are passed through unchanged.
                        DialogUtil.datepicker(webview.getActivity(), 3, format, 0L, new DialogUtil.OnDateSelectedListener() {
                            @Override
                            public void onSelected(String date, long timestamp) {
                                // The date is wrapped in single quotes as a JavaScript string
                                // literal; the timestamp is not sent to the page.
                                String s = "window.plus.dialog._onDateSelect('${date}')".replace("${date}", date);
                                webview.evaluateJavascript(s, null);
                            }
                        });
                        break;
                    case "date":
                        DialogUtil.datepicker(webview.getActivity(), 7, format, 0L, new DialogUtil.OnDateSelectedListener() {
                            @Override
                            public void onSelected(String date, long timestamp) {
                                String s = "window.plus.dialog._onDateSelect('${date}')".replace("${date}", date);
                                webview.evaluateJavascript(s, null);
                            }
                        });
                        break;
                }

            }
        };
    }

    /**
     * 设置是否显示滚动条
     * @param bVisibility   是否显示滚动条
     */
    public JsInvoker setScrollbarStyle() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                // getBooleanValue and getIntValue turn missing keys into false and 0, so an empty
                // call hides the scrollbar with no padding.
                boolean bVisibility = paramJson.getBooleanValue("visible");
                int paddingTop      = paramJson.getIntValue("paddingTop");
                int paddingBottom   = paramJson.getIntValue("paddingBottom");
                webview.setScrollbarStyle(bVisibility, paddingTop, paddingBottom);
            }
        };
    }

    /**
     * 打开系统应用并且跳转到指定的URL地址
     * @param url       打开的URL地址
     * @param app       处理该地址的应用名称
     */
    public JsInvoker broadcastSystemUrl() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String url = paramJson.getString("url");
                String app = paramJson.getString("app");
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // The view intent is started only when SystemUtil reports an app that can handle
                // it; otherwise app is used only to build the install-or-update toast.
                if (SystemUtil.isIntentAvailable(webview.getActivity(), it)) {
                    webview.getActivity().startActivity(it);
                } else {
                    String msg = "请安装" + app + "或升级到最新版" + app;
                    Toast.makeText(webview.getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * 获取状态栏高度
     */
    public JsInvoker getStatusbarHeight() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                // The height is turned into a string before returnData, so the page receives text
                // rather than a number.
                String height = ScreenUtil.getStatusBarHeight(webview.getContext(), true) + "";
                returnData(webview, callid, height);
            }
        };
    }

    /**
     * 打开系统电话拨号程序并且显示指定的号码
     * @param phone       拨打的电话号码
     */
    public JsInvoker openDialer() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String phone = paramJson.getString("phone");
                // Delegates to SystemUtil with the raw phone value; nothing is returned to the
                // page.
                SystemUtil.openCall(webview.getActivity(), phone);
            }
        };
    }

    /**
     * 打开系统短信程序，并且显示发给指定号码的短信
     * @param mobile       短信的接收号码
     * @param content      短信内容
     */
    public JsInvoker openSms() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String mobile = paramJson.getString("mobile");
                String content = paramJson.getString("content");
                // Both values go to SystemUtil unchanged; no reply is sent.
                SystemUtil.openSms(webview.getActivity(), mobile, content);
            }
        };
    }

    /**
     * 打开系统邮箱程序，并且显示发给指定邮箱的邮件
     * @param email         邮件的接收邮箱
     * @param subject       邮件的标题
     * @param text          邮件内容
     */
    public JsInvoker openEmail() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webview, JSONObject paramJson, String callid) {
                String email    = paramJson.getString("email");
                // The page's subject and text keys become title and content for SystemUtil; no
                // reply is sent.
                String title    = paramJson.getString("subject");
                String content  = paramJson.getString("text");
                SystemUtil.openEmail(webview.getActivity(), email, title, content);
            }
        };
    }

}
