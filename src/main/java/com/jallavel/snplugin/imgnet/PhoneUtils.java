/*
 * Static helpers that read phone state through the system TelephonyManager and settings: whether a
 * SIM is present, whether airplane mode is on, and whether the current service reports an NR
 * network type. Each takes a Context and queries fresh state on every call, with no fields shared
 * between them. SnUniNetModule calls the first two as guards before it reads Wi-Fi or mobile
 * signal levels.
 */
package com.jallavel.snplugin.imgnet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class PhoneUtils {
    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        boolean result = true;
        // Only ABSENT and UNKNOWN count as no SIM; every other state, such as one still waiting
        // for a PIN, returns true.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }

    public static boolean getAirplaneMode(Context context) {
        // The default of 0 applies when the setting is missing, so only a stored value of 1
        // reports airplane mode.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    @SuppressLint("PrivateApi")
    public static boolean is5GConnected(Context context) {
        boolean is5GConnected = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Below Android Q nothing is queried and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ServiceState ss = tm.getServiceState();
                // The method is looked up by name on ServiceState and invoked reflectively; a
                // missing method, a permission failure or a null result throws, the exception is
                // swallowed, and the result stays false.
                final Method getHwNetworkTypeMethod = ServiceState.class.getMethod("getHwNetworkType");
                getHwNetworkTypeMethod.setAccessible(true);
                final int networkType = (int) getHwNetworkTypeMethod.invoke(ss);
                if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                    is5GConnected = true;
                }
            } catch (Exception e) {
            }
        }
        return is5GConnected;
    }
}
