/*
 * Maps page URLs to entries in the stored version list and keeps each entry's package as a file in
 * the app's internal files directory. getWebappInfo returns the entry for a URL, downloadWebapp
 * fetches its package only when the file is absent, and loadWebapp serves an existing file as an
 * HTML response or returns null when there is no entry or file. File names come from
 * StringUtil.md5 of url plus version, so a new version gets a new file instead of overwriting the
 * old one.
 */
package com.webapp.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class WebappManager {

    /**
     * 下载缓存Webapp应用到内部存储
     * @param context                       上下文对象
     * @param info                          Webapp对象
     * @param downloadListener              下载完成回调
     */
    public static void downloadWebapp(Context context, WebappInfo info, DownloadUtil.DownloadListener downloadListener) {
        File packageFile = getAppFile(context, info.getCacheFilePath());
        if (packageFile.exists()) {
            // An existing file counts as complete without checking its content, and the listener
            // is called at once on the calling thread.
            downloadListener.onComplete();
        } else {
            DownloadUtil.download(context, info.url, packageFile.getAbsolutePath(), true, true, downloadListener);
        }
    }

    /**
     * 加载缓存Webapp应用内容
     * @param context       上下文对象
     */
    public static WebResourceResponse loadWebapp(Context context, Uri uri) {
        WebappInfo webappInfo = getWebappInfo(context, uri.toString());
        if (webappInfo != null) {
            File packageFile = getAppFile(context, webappInfo.getCacheFilePath());
            if (packageFile.exists()) {
                try {
                    // Every matched package is served as text/html in UTF-8, whatever resource was
                    // requested.
                    return new WebResourceResponse("text/html", "utf-8", new FileInputStream(packageFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取Webapp信息
     * @param context   上下文对象
     * @param fullUrl   网址URL
     * @return
     */
    public static WebappInfo getWebappInfo(Context context, String fullUrl) {
        JSONObject root = null;
        try {
            String json = KeyValueUtil.getString(WebappContext.WebappVersionListKey, null);
            // A missing or empty stored list, or one that fails to parse, gives null.
            if (!StringUtil.isEmpty(json)) {
                root = JSON.parseObject(json);
            }
            if (root == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        JSONArray webappArray = root.getJSONArray("webapps");
        // Re-serializing and parsing turns the array into WebappInfo objects; the list must
        // contain webapps, since this runs outside the try.
        List<WebappInfo> webappInfoList = JSON.parseArray(webappArray.toJSONString(), WebappInfo.class);
        for (WebappInfo info : webappInfoList) {
            // Entries are tried in list order, so the first prefix match wins even over a longer
            // one, e.g. entries a/ and a/b/ both match a/b/c and a/ is returned.
            if (fullUrl.startsWith(info.url)) {
                return info;
            }
        }
        return null;
    }

    private static File getAppFile(Context context, String fileName) {
        // Created on first use under the app's internal files directory.
        File dir = new File(context.getFilesDir() + "/webapp/app");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Hashing the path keeps URL characters such as slashes out of the file name.
        return new File(dir.getAbsolutePath() + "/" + StringUtil.md5(fileName));
    }
}
