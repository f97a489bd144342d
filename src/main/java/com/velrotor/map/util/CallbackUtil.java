package com.velrotor.map.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 回调工具：结果与事件都以 JSON 对象交给 JS
 */
public class CallbackUtil {

    /**
     * 一次性结果 {code, message}
     */
    public static void onCallback(int code, String message, UniJSCallback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            callback.invoke(result);
        }
    }

    /**
     * 持续事件 {type, data}; nothing is sent while no callback is set.
     */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", type);
            result.put("data", data);
            callback.invokeAndKeepAlive(result);
        }
    }
}
