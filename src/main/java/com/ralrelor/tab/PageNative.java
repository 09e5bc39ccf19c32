/*
 * Serves as the JavaScript bridge that Page registers under the name RalrelorPlusNative. Methods
 * marked @JavascriptInterface run on a WebView background thread, so any UI work is posted through
 * HandlerUtil.updateUI. It reads Page's videoList and extraction dialog directly, and merges the
 * intercepted video URLs into the script's extraction result before opening ResourceActivity.
 */
package com.ralrelor.tab;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;
import com.ralrelor.activity.ResourceActivity;
import com.ralrelor.core.ErrorUtil;

import java.util.HashSet;
import java.util.Set;

public class PageNative {

    private Page page;
    public PageNative(Page page) {
        this.page = page;
    }
    @JavascriptInterface
    public void back() {
        HandlerUtil.updateUI(page.getTab().getBrowser().getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... objects) {
                page.getTab().getBrowser().back();
            }
        });
    }
    //提供给js获取视频地址列表
    @JavascriptInterface
    public String getInterceptVideoList() {
        // Serialises the intercepted URLs as a JSON array; the copy-on-write set can be iterated
        // while the request thread keeps adding to it.
        return JSON.toJSONString(page.videoList);
    }

    //js回调
    @JavascriptInterface
    public void onMediaResourceExtract(final String data) {
        HandlerUtil.updateUI(page.getTab().getBrowser().getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... objects) {
                // The loading dialog is dismissed before any parsing, so it closes even when the
                // data is empty or fails to parse.
                if(page.extractVideoLoadingDialog!=null&&page.extractVideoLoadingDialog.isShowing()){
                    page.extractVideoLoadingDialog.dismiss();
                    page.extractVideoLoadingDialog=null;
                }

                try{
                    // Empty data closes the dialog but opens no activity.
                    if(!StringUtil.isEmpty(data)){
                        JSONObject json = JSON.parseObject(data);
                        JSONArray videoArray = json.getJSONArray("videoArray");
                        JSONArray imageArray = json.getJSONArray("imageArray");
                        JSONArray audioArray = json.getJSONArray("audioArray");

                        //处理Native接口拦截到的视频列表
                        for (String item : page.videoList) {
                            // Each intercepted URL is wrapped as {"url": …} so filterRepeatUrl
                            // treats it like the script's own entries.
                            JSONObject video=new JSONObject();
                            video.put("url",item);
                            videoArray.add(video);
                        }

                        JSONObject result = new JSONObject();
                        result.put("video",filterRepeatUrl(videoArray));
                        result.put("img",filterRepeatUrl(imageArray));
                        result.put("audio",filterRepeatUrl(audioArray));
                        ResourceActivity.startActivity(page.getContext(),result);
                    }

                }catch(Exception e){
                    ErrorUtil.reportError(page.getContext(),e);
                }
            }
        });
    }

    //js请求缓存. Not a @JavascriptInterface: every site's script runs in this page.
    public String getCache(String key){
        // A missing key gives an empty string.
        return KeyValueUtil.getString(key,"");
    }

    /**
     * Keeps the first item for each url in order: urls a, b, a give a, b; a null url is kept once
     * like any other value.
     */
    private JSONArray filterRepeatUrl(JSONArray array){
        JSONArray result=new JSONArray();
        Set<String> set=new HashSet<>();
        for(int i=0;i<array.size();i++){
            JSONObject item = array.getJSONObject(i);
            String url = item.getString("url");
            if(!set.contains(url)){
                result.add(item);
                set.add(url);
            }
        }
        return result;
    }
}
