// Stand-in for the uni-app SDK page instance: the page's context and its global events.
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsSDKInstance {
    private final Context mContext;
    private final Map<String, UniJSCallback> mGlobalEventListeners = new HashMap<>();

    protected AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** What a page's globalEvent.addEventListener does. */
    public void addGlobalEventListener(String eventName, UniJSCallback listener) {
        mGlobalEventListeners.put(eventName, listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        UniJSCallback listener = mGlobalEventListeners.get(eventName);
        if (listener != null) {
            listener.invokeAndKeepAlive(params);
        }
    }
}
