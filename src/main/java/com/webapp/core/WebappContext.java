/*
 * Holds the process-wide WebappSpi and manages the cached Webapp version list. init must run
 * first: it stores the SPI that both loaders read and registers the bridge handlers of the SPI's
 * PlusNative. The version list is kept as a JSON string in KeyValueUtil under
 * WebappVersionListKey, where WebappManager also reads it. loadVersionList downloads on the
 * calling thread when nothing is stored or an update is forced, while refreshVersionPackage
 * downloads on a new thread and replaces the list only when its version number changed.
 */
package com.webapp.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;
import com.webapp.bridge.PlusNative;

/**
 * Webapp扩展功能 上下文对象
 */
public class WebappContext {
    private static final String tag = WebappContext.class.getSimpleName();
    /**
     * Null until init runs, and the other methods use it without a check.
     */
    private static WebappSpi webappSpi;
    /**
     * Protected so WebappManager in the same package reads the same key.
     */
    protected static final String WebappVersionListKey = "webapp_version_list";

    /**
     * 初始化Webapp框架
     * @param context   上下文对象
     * @param spi       服务提供
     */
    public static void init(Context context, WebappSpi spi) {
       // context is not used during initialization.
       webappSpi = spi;
       //初始化JS注入方法
       PlusNative plusNative = spi.getPlusNative();
       // The concrete class is passed so handlers declared in a subclass are registered as well as
       // the base ones.
       PlusNative.initInvoker(plusNative, plusNative.getClass());
    }

    /**
     * 异步更新Webapp资源版本列表
     * @param context
     */
    public static void refreshVersionPackage(final Context context) {
        // The download runs on a new thread, so the caller returns at once and gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = webappSpi.getVersionPackageUrl(context);
                    String content = DownloadUtil.getNetFile(url).content;
                    //对比版本描述文件版本
                    String localVersionListJson = KeyValueUtil.getString(WebappVersionListKey, null);
                    boolean versionChanged;
                    if (!StringUtil.isEmpty(localVersionListJson)) {
                        JSONObject obj = JSON.parseObject(content);
                        JSONObject localVersions = JSON.parseObject(localVersionListJson);
                        // Only the integer version fields are compared, e.g. remote 5 against
                        // stored 4 counts as a change, while equal numbers keep the old list even
                        // if other entries differ; a missing field reads as 0.
                        versionChanged = obj.getIntValue("version") != localVersions.getIntValue("version");
                    } else {
                        // A null or empty stored list always counts as a change.
                        versionChanged = true;
                    }
                    //更新
                    if (versionChanged) {
                        // Parsing before the put means text that is not JSON throws and is never
                        // stored.
                        JSONObject obj = JSON.parseObject(content);
                        // Stores the raw downloaded text, whereas loadVersionList stores the
                        // re-serialized object.
                        KeyValueUtil.put(WebappVersionListKey, content);
                        //刷新WebappView缓存
                        HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... args) {
                                WebappViewPool.clearWebviewCache();
                            }
                        });
                        Log.d(tag, "Webapp版本列表更新: " + JSON.toJSONString(obj, true));
                    } else {
                        Log.d(tag, "Webapp版本列表无变化");
                    }
                } catch (Exception e) {
                    // Network, parse or missing-SPI failures are only printed, and the stored list
                    // stays as it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 加载Webapp版本信息
     * @param context
     */
    public static void loadVersionList(Context context, boolean forceUpdate) {
        String json = KeyValueUtil.getString(WebappVersionListKey, null);
        //尚未有版本时，强制加载
        if (json == null || forceUpdate) {
            // The download blocks the calling thread until DownloadUtil returns.
            try {
                String url = webappSpi.getVersionPackageUrl(context);
                String content = DownloadUtil.getNetFile(url).content;
                JSONObject obj = JSON.parseObject(content);
                // Written only after a successful parse, so a failure leaves any previous list in
                // place.
                KeyValueUtil.put(WebappVersionListKey, obj.toJSONString());
                Log.d(tag, "Webapp版本: " + JSON.toJSONString(obj, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static WebappSpi getWebappSpi() {
        return webappSpi;
    }
}
