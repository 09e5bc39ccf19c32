/*
 * Holds one entry of the version list; getCacheFilePath joins url and version, so a new version
 * gives a new key.
 */
package com.webapp.core;

public class WebappInfo {
    public String name;
    /**
     * Webapp应用URL地址
     */
    public String url;
    /**
     * 应用版本号
     */
    public int version;

    /**
     * 获取文件缓存路径
     * @return
     */
    public String getCacheFilePath() {
        return url + "_" + version;
    }
}
