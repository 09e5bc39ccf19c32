/*
 * Parses HLS playlist text into fields for the playlist-level tags and a list of FileInfo entries,
 * one per URI line. Each entry carries the attributes of the tags since the previous URI, plus the
 * current key's attributes. load(url) fetches the text and resolves relative URIs against the URL
 * returned with the content. For a master playlist the entries are variant streams, which
 * getHighestResolution chooses between. LiveTask keeps entries as JSON lines and uses each one's
 * url and duration.
 */
package com.valretro.download.core;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.annotation.JSONField;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ****************************************************************************************************
 * M3U8解析对象
 * ****************************************************************************************************
 */
public class M3U8Info {
    /**
     * 最大时间单元（单位：秒）
     */
    public long EXT_X_TARGETDURATION = 0;

    /**
     * 第一个ts分片序列号
     */
    public String EXT_X_MEDIA_SEQUENCE;

    /**
     * 点播结束标志，如果存在这个标志则不是直播
     */
    public boolean EXT_X_ENDLIST = false;

    /**
     * 是否有子列表，如果有则是需要二次请求
     */
    public boolean isMaster = false;

    /**
     * M3U8是否加密
     */
    public boolean isEncrypted = false;

    /**
     * Entries are kept in playlist order; the IV numbering and LiveTask's merge order both rely on
     * it.
     */
    public List<FileInfo> fileInfos = new LinkedList<>();

    public static class FileInfo {
        public String url;      // 请求地址
        public Map<String, String> attributes = new HashMap<>();
        /**
         * Transient, so it is left out of the JSON lines LiveTask writes; LiveTask sets it again
         * when it merges.
         */
        public transient File file;    // M3U8保存的Ts

        public String getResolution() {
            return attributes.get("RESOLUTION");
        }

        public String getUri() {
            return attributes.get("URI");
        }

        public String getIV() {
            return attributes.get("IV");
        }

        public int getDuration() {
            String duration = attributes.get("Duration");
            if (StringUtil.isEmpty(duration)) {
                return 0;
            }
            // Fractional seconds are truncated, so "9.97" gives 9. A missing EXTINF gives 0.
            return (int) Double.parseDouble(duration);
        }
    }

    /**
     * 获取M3U8视频解析信息
     */
    @JSONField(serialize = false)
    public void load(String url) throws IOException {
        DownloadUtil.NetFile result = DownloadUtil.getNetFile(url);
        Log.d("aa",result.content);
        load(result.url, result.content);
    }

    /**
     * 加载M3U8内容
     */
    @JSONField(serialize = false)
    public void load(String url, String content) {
        Map<String, String> map = new HashMap<>();
        Map<String, String> keyAttributes = new HashMap<>();
        // Lines are trimmed, which also removes a trailing "\r" from CRLF text. Blank lines are
        // skipped.
        for (String str : content.split("\n", Integer.MAX_VALUE)) {
            str = str.trim();
            if (StringUtil.isEmpty(str)) {
                continue;
            }
            if (str.startsWith("#")) {
                if (str.toUpperCase().startsWith("#EXT-X-TARGETDURATION")) {
                    // Tags are matched without regard to case, and the value is the text after the
                    // first colon. "#EXT-X-TARGETDURATION:10" gives 10.
                    EXT_X_TARGETDURATION = Long.parseLong(str.split(":")[1]);
                }
                if (str.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    EXT_X_MEDIA_SEQUENCE = str.split(":")[1].trim();
                }
                if (str.toUpperCase().startsWith("#EXTINF")) {
                    // "#EXTINF:9.97,title" stores "9.97" for the next entry.
                    map.put("Duration", str.split(":")[1].split(",")[0]);
                }
                if (str.toUpperCase().startsWith("#EXT-X-ENDLIST")) {
                    EXT_X_ENDLIST = true;
                }
                if (str.toUpperCase().startsWith("#EXT-X-STREAM-INF")) {
                    isMaster = true;
                    // Quotes are removed and pairs are split on commas, with keys upper-cased.
                    // "BANDWIDTH=800000,RESOLUTION=1280x720" gives the keys BANDWIDTH and
                    // RESOLUTION.
                    String temp = str.replace("#EXT-X-STREAM-INF:", "").replace("\"", "").trim();
                    for (String str2 : temp.split(",")) {
                        int index = str2.indexOf("=");
                        if (index >= 0) {
                            String key = str2.substring(0, index).trim().toUpperCase();
                            String value = str2.substring(index + 1).trim();
                            map.put(key, value);
                        }
                    }
                }
                if (str.toUpperCase().startsWith("#EXT-X-KEY")) {
                    isEncrypted = true;
                    // A fresh map replaces the previous key's attributes, so none of them carry
                    // into this key.
                    keyAttributes = new HashMap<>();
                    String temp = str.replace("#EXT-X-KEY:", "").replace("\"", "").trim();
                    for (String str2 : temp.split(",")) {
                        int index = str2.indexOf("=");
                        if (index >= 0) {
                            String key = str2.substring(0, index).trim().toUpperCase();
                            String value = str2.substring(index + 1).trim();
                            keyAttributes.put(key, value);
                        }
                    }
                }
            } else {
                // Tags seen since the previous URI line become this entry's attributes, with the
                // current EXT-X-KEY's, which stay for every entry until the next EXT-X-KEY.
                FileInfo fileInfo = new FileInfo();
                map.putAll(keyAttributes);
                // A key without IV uses the segment's media sequence number as 16 big-endian bytes.
                if (keyAttributes.containsKey("URI") && !keyAttributes.containsKey("IV")) {
                    long sequence = StringUtil.isEmpty(EXT_X_MEDIA_SEQUENCE) ? 0 : Long.parseLong(EXT_X_MEDIA_SEQUENCE);
                    // With media sequence 100, the third entry (two already listed) gets sequence
                    // 102 written as 32 hex digits with a "0x" prefix.
                    map.put("IV", String.format("0x%032x", sequence + fileInfos.size()));
                }
                fileInfo.attributes = map;
                // A new map starts collecting tags for the next entry.
                map = new HashMap<>();
                if (str.startsWith("http")) {
                    fileInfo.url = str;
                } else if (str.startsWith("/")) {
                    Uri uri = Uri.parse(url);
                    fileInfo.url = uri.getScheme() + "://" + uri.getEncodedAuthority() + str;
                } else {
                    fileInfo.url = url.substring(0, url.lastIndexOf("/")) + "/" + str;
                }
                fileInfos.add(fileInfo);
            }
        }
    }

    /**
     * 是否直播视频
     */
    @JSONField(serialize = false)
    public boolean isLive() {
        // A playlist counts as live only with no EXT-X-ENDLIST and a media sequence present and
        // other than "0".
        return !EXT_X_ENDLIST && !StringUtil.isEmpty(EXT_X_MEDIA_SEQUENCE) && !EXT_X_MEDIA_SEQUENCE.equals("0");
    }

    /**
     * 获取最高分辨率的Url
     */
    @JSONField(serialize = false)
    public FileInfo getHighestResolution() {
        try {
            // The first entry is the default when none has a usable RESOLUTION.
            FileInfo target = fileInfos.get(0);
            int maxResolution = 0;
            for (FileInfo fileInfo : fileInfos) {
                String resolution = fileInfo.getResolution();
                if (StringUtil.isEmpty(resolution)) continue;
                String[] sections = resolution.split("x");
                if (sections.length != 2) continue;
                int width = Integer.parseInt(sections[0]);
                // Only widths are compared. "1920x1080" beats "1280x720" because 1920 is greater
                // than 1280.
                if (maxResolution <= 0 || width > maxResolution) {
                    target = fileInfo;
                    maxResolution = width;
                }
            }
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            // If a resolution cannot be parsed as a number, the last entry is returned instead.
            return fileInfos.get(fileInfos.size() - 1);
        }
    }
}
