package com.webapp.core;

import android.content.Context;

import com.webapp.bridge.PlusNative;

public interface WebappSpi {

    /**
     * 是否开发模式
     * @return
     */
    public boolean isDev();

    /**
     * 获取版本描述文件URL
     * @param context   上下文对象
     * @return
     */
    public String getVersionPackageUrl(Context context);

    /**
     * 获取5+API
     * @return
     */
    public PlusNative getPlusNative();

}
