/*
 * Runs one plug-in method from the command line as a Robolectric test. System properties pick the
 * module, the method and its JSON argument, and reflection makes the call. A timed loop then keeps
 * the fake signal and traffic moving while the main looper delivers what the module posts.
 */
package com.jallavel.snplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Plays uni-app's part: creates the module named by -Dmodule, sets its instance, calls the
 * {@code @UniJSMethod} named by -Dmethod with the JSON of -Dargs and a callback that prints each
 * reply, then turns the main looper for -Dseconds. Robolectric is the phone: full Wi-Fi, a SIM on
 * LTE that reports -95 dBm RSRP, and traffic that grows by 20 KB sent and 100 KB received a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM and a known network type are set first, since the net module turns a mobile
        // signal request away without them.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build();

        // -Dmodule must be a fully qualified class name with a public no-argument constructor; if
        // it is unset, Class.forName gets null and throws.
        UniModule module = (UniModule) Class.forName(System.getProperty("module")).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(app);
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
        // Every public method, inherited ones too, that has the given name and the annotation is
        // called, so overloads all run; a name that matches none just leaves the loop below
        // idling.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(System.getProperty("method")) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each JSONObject parameter gets its own parse of -Dargs ("{}" when unset),
                    // and any other parameter gets the callback.
                    args[i] = types[i] == JSONObject.class ? JSON.parseObject(System.getProperty("args", "{}")) : callback;
                }
                method.invoke(module, args);
            }
        }

        int traffic = 0;
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3); System.currentTimeMillis() < end; traffic++) {
            // The same signal is set again each turn, so a listener the module registers at any
            // point gets a report on the next turn.
            shadowOf(telephony).setSignalStrength(signal);
            ShadowTrafficStats.setTotalTxBytes(traffic * 2 * 1024);
            ShadowTrafficStats.setTotalRxBytes(traffic * 10 * 1024);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
