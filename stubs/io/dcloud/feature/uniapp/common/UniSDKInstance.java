// Stand-in for uni-app's SDK (the host that loads the plug-in; in no registry we reach):
// the page instance a module runs in: its Context, its app paths and its global events.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Map;

public class UniSDKInstance {
    private static final String DOC = "_doc/";

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** An app path "_doc/…" becomes a file URI under the app's files folder; any other path a file URI of itself. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.toString();
        if (path.startsWith(DOC)) {
            path = new File(context.getFilesDir(), path.substring(DOC.length())).getPath();
        }
        return Uri.parse("file://" + path);
    }

    /** Hands the event to the JS side: here, prints its name and data. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println(eventName + " " + JSON.toJSONString(params));
    }
}
