// Stand-in for uni-app's SDK (the host that loads the plug-in; in no registry we reach):
// the JS callback that a module method replies through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Replies once; the JS callback ends. */
    void invoke(Object data);

    /** Replies and keeps the JS callback for later replies. */
    void invokeAndKeepAlive(Object data);
}
