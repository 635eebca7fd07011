package com.jallavel.snplugin.imgnet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The JS callback of a test: keeps each reply, by the way it came. */
class Replies implements UniJSCallback {
    final List<JSONObject> ended = new CopyOnWriteArrayList<>();
    final List<JSONObject> alive = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        ended.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        alive.add((JSONObject) data);
    }

    /** Turns the main looper until `count` replies have come, for 10 s at the most. */
    Replies await(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ended.size() + alive.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("replies: " + ended + alive, ended.size() + alive.size() >= count);
        return this;
    }

    /** The data of the only reply, which must be a success. */
    JSONObject data() {
        assertTrue("replies: " + ended + alive, ended.isEmpty() && alive.size() == 1);
        return alive.get(0).getJSONObject("data");
    }
}
