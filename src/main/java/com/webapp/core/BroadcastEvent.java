package com.webapp.core;

import com.alibaba.fastjson.JSONObject;

/**
 * A page's broadcast (PlusNative.broadcast), posted on EventBus; every open WebappActivity hands msg
 * to its page.
 */
public class BroadcastEvent {
    public JSONObject msg;
}
