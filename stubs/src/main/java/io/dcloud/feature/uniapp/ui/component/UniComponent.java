// Stand-in for the uni-app SDK component base: builds the host view and sends events to the page.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.HashMap;
import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance mInstance;
    private final Map<String, UniJSCallback> mEventListeners = new HashMap<>();
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        // Only the instance is kept in this stub, while uni-app's component base class also keeps
        // the parent container and the component data it is given.
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void createViewImpl() {
        mHost = initComponentHostView(mInstance.getContext());
    }

    public T getHostView() {
        return mHost;
    }

    /** What an @event attribute on the page's tag does. */
    public void addEventListener(String type, UniJSCallback listener) {
        mEventListeners.put(type, listener);
    }

    public void fireEvent(String type) {
        UniJSCallback listener = mEventListeners.get(type);
        if (listener != null) {
            listener.invokeAndKeepAlive(type);
        }
    }

    public void onActivityDestroy() {
    }

    public void destroy() {
    }
}
