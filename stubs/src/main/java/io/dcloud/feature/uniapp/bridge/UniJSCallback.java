// Stand-in for the uni-app SDK callback that carries a result back to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the JS side drops the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for further events. */
    void invokeAndKeepAlive(Object data);
}
