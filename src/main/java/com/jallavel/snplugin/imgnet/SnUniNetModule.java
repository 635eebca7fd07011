/*
 * Exposes network information to a uni-app page: a traffic speed stream pushed once a second as
 * the global "netSpeedChange" event, the Wi-Fi signal level, and a one-shot mobile signal reading.
 * Speed monitoring is run by a TrafficSpeed instance that startMonitorNet and stopMonitorNet
 * switch on and off. getMobileSignal registers a PhoneStateListener that answers on its first
 * signal-strength report and then unregisters, with the isSend flag shared between the request and
 * the listener so a single reply goes out per request. Replies use the code/msg/data shape, with
 * each level indexed into a fixed array of descriptions.
 */
package com.jallavel.snplugin.imgnet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnUniNetModule extends UniModule {
    private BroadcastReceiver receiver;

    /**
     * Created with the module, so the speed event is fired through this module's instance; tx and
     * rx are kilobyte deltas over one timer period of about a second.
     */
    private TrafficSpeed trafficSpeed = new TrafficSpeed(new TrafficSpeed.SpeedCallback() {
        @Override
        public void onSpeedChange(double tx, double rx) {
            Map<String, Object> map = new HashMap<>();
            map.put("tx", tx);
            map.put("rx", rx);
            mUniSDKInstance.fireGlobalEventCallback("netSpeedChange", map);
        }
    });

    /**
     * Descriptions indexed by level 0 to 6; Wi-Fi uses indexes 0 to 4, and the mobile branches
     * check their index against this array's length before using it.
     */
    private String[] levels = new String[]{
            "网络错误",
            "网络很差",
            "网络还行",
            "网络不错",
            "网络很好",
            "网络很好",
            "网络很好"
    };

    @UniJSMethod
    public void startMonitorNet() {
        // While the timer runs, repeated starts are ignored by TrafficSpeed and do not reset its
        // counters.
        trafficSpeed.start();
    }

    @UniJSMethod
    public void stopMonitorNet() {
        trafficSpeed.stop();
    }

    /**
     * 获取wifi信号强度
     */
    @UniJSMethod
    public void getWifiSignal(UniJSCallback callback) {
        // Airplane mode is rejected before the Wi-Fi manager is queried.
        if (PhoneUtils.getAirplaneMode(mUniSDKInstance.getContext())) {
            reject(callback, "请关闭飞行模式");
            return;
        }
        // calculateSignalLevel with 5 buckets the RSSI; the reply shifts that bucket by one for
        // signalLevel while signalInfo uses the unshifted index, e.g. bucket 3 gives signalLevel 4
        // with levels[3].
        int maxLevel = 5;
        WifiManager wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        //获取信号强度，返回0-4，共五种信号级别
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), maxLevel);
        resolve(callback, new JSONObject() {{
            put("maxLevel", maxLevel);
            put("signalLevel", level + 1);
            put("signalInfo", levels[level]);
        }}, false);
    }

    /**
     * Shared by the request and its listener: false means a reply is still owed, and it becomes
     * true once a reply has been sent.
     */
    private boolean isSend = false;

    /**
     * 获取手机信号
     */
    @UniJSMethod
    public void getMobileSignal(UniJSCallback callback) {
        // Resetting isSend lets the listener registered by this call send one reply; earlier
        // listeners unregistered themselves on their first report.
        isSend = false;
        getMobileNetworkSignal(callback);
    }

    /**
     * 获取移动网络类型（2G，3G，4G，5G）及信号等级
     */
    private void getMobileNetworkSignal(UniJSCallback callback) {
        // The guards run in order (SIM, airplane mode, network type), and each one rejects and
        // ends the callback before any listener is registered.
        if (!PhoneUtils.hasSimCard(mUniSDKInstance.getContext())) {
            reject(callback, "no sim card");
            return;
        }
        if (PhoneUtils.getAirplaneMode(mUniSDKInstance.getContext())) {
            reject(callback, "请关闭飞行模式");
            return;
        }
        //getSystemService--取得这个管理者
        final TelephonyManager mTelephonyManager = (TelephonyManager) mUniSDKInstance.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        //获取一个移动网络-信号强度的监听器
        int networkType = mTelephonyManager.getNetworkType();
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            reject(callback, "网络已断开");
            return;
        }
        // Inside the listener, "callback" names PhoneStateListener's own field.
        final UniJSCallback jsCallback = callback;
        // The reply comes from the listener's first signal-strength report, so the JS callback is
        // answered asynchronously, after this method returns.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(new PhoneStateListener() {
                /**
                 * 获取信号强度的一个回调
                 */
                @SuppressLint("MissingPermission")
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // Signal-strength callbacks keep arriving; each listener unregisters on its
                    // first report, and only the first one after the request is sent back.
                    mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    if (isSend) {
                        return;
                    }
                    //rssi = -113 + 2 * asu
                    int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                    int rssi = 2 * gsmSignalStrength - 113;
                    String signalLine = signalStrength.toString();
                    // The toString form is split on spaces so that fixed token positions can serve
                    // as fallbacks when the API yields no level.
                    String[] indicatorValues = signalLine.split(" ");
                    String nrLevel = null;
                    String lteLevel = null;
                    boolean isUse5g = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                        // Only the first reported cell strength is looked at: an LTE entry fills
                        // lteLevel, an NR entry marks 5G and fills nrLevel, and any other type
                        // leaves both null.
                        if (cellSignalStrengths.size() > 0) {
                            if (cellSignalStrengths.get(0) instanceof CellSignalStrengthLte) {
                                lteLevel = String.valueOf(cellSignalStrengths.get(0).getLevel());
                            } else if (cellSignalStrengths.get(0) instanceof CellSignalStrengthNr) {
                                isUse5g = true;
                                nrLevel = String.valueOf(cellSignalStrengths.get(0).getLevel());
                            }
                        }
                        try {
                            // When the list gave no LTE level, the value after "=" in the token at
                            // index 30 is tried.
                            if (TextUtils.isEmpty(lteLevel) && indicatorValues.length > 30) {
                                lteLevel = removeEquals(indicatorValues[30]);
                            }
                        } catch (Exception e) {
                            lteLevel = null;
                        }
                    } else if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                        // 通过反射调用 getLteLevel，失败时从 toString 结果中解析
                        try {
                            Method method = signalStrength.getClass().getMethod("getLteLevel");
                            lteLevel = method.invoke(signalStrength).toString();
                        } catch (Exception e) {
                            if (indicatorValues.length > 9) {
                                lteLevel = removeEquals(indicatorValues[9]);
                            }
                        }
                    }
                    // lteLevel is checked as an integer without keeping the parsed value; a
                    // non-numeric token becomes null, so the parseInt calls further down cannot
                    // throw.
                    try {
                        if (!TextUtils.isEmpty(lteLevel)) {
                            Integer.parseInt(lteLevel);
                        }
                    } catch (Exception e) {
                        lteLevel = null;
                    }
                    if (isUse5g && TextUtils.isEmpty(nrLevel)) {
                        try {
                            // The token at index 51 is used when it holds an "=" pair, otherwise
                            // the token at index 53 as it stands; parseInt turns a non-number, or
                            // the null left when there are too few tokens, into a null nrLevel.
                            if (indicatorValues.length > 51 && indicatorValues[51].contains("=")) {
                                nrLevel = removeEquals(indicatorValues[51]);
                            } else if (indicatorValues.length > 53) {
                                nrLevel = indicatorValues[53];
                            }
                            Integer.parseInt(nrLevel);
                        } catch (Exception e) {
                            nrLevel = null;
                        }
                    }
                    // A 5G level takes precedence over LTE, and levels outside the levels array
                    // (the string fallback may give any integer) fall through to the 3G/2G branch.
                    if (!TextUtils.isEmpty(nrLevel) && Integer.parseInt(nrLevel) >= 0 && Integer.parseInt(nrLevel) < levels.length) {
                        final String finalNrLevel = nrLevel;
                        resolve(jsCallback, new JSONObject() {{
                            // The level is sent as reported, anywhere from 0 to 6, while maxLevel
                            // stays at 5.
                            int level = Integer.parseInt(finalNrLevel);
                            put("type", "5g");
                            put("maxLevel", 5);
                            put("signalLevel", level);
                            put("signalInfo", levels[level]);
                        }}, false);
                        // Marks the request answered, so any listener from the same request that
                        // is still registered returns early on its next report.
                        isSend = true;
                    } else if (!TextUtils.isEmpty(lteLevel) && Integer.parseInt(lteLevel) >= 0 && Integer.parseInt(lteLevel) < levels.length) {
                        final String finalLteLevel = lteLevel;
                        resolve(jsCallback, new JSONObject() {{
                            int level = Integer.parseInt(finalLteLevel);
                            put("type", "4g");
                            put("maxLevel", 5);
                            put("signalLevel", level);
                            put("signalInfo", levels[level]);
                        }}, false);
                        isSend = true;
                    } else {
                        /*
                         * 按网络类型以 3g 或 2g 方式计算信号等级
                         */
                        int level;
                        // 3G types grade the RSSI derived above, e.g. -80 dBm is not above -75 but
                        // is above -85, so level 3; -100 or lower gives 0.
                        if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA
                                || mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA
                                || mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA
                                || mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
                            if (rssi > -75) {
                                level = 4;
                            } else if (rssi > -85) {
                                level = 3;
                            } else if (rssi > -95) {
                                level = 2;
                            } else if (rssi > -100) {
                                level = 1;
                            } else {
                                level = 0;
                            }
                            resolve(jsCallback, new JSONObject() {{
                                put("type", "3g");
                                put("maxLevel", 5);
                                put("signalLevel", level);
                                put("signalInfo", levels[level]);
                            }}, false);
                            isSend = true;
                        } else {
                            // Other types grade the ASU directly, with 99 or a negative value
                            // treated as no signal (level 0), e.g. an ASU of 10 is at least 8, so
                            // level 3.
                            if (gsmSignalStrength >= 0 && gsmSignalStrength < 99) {
                                if (gsmSignalStrength >= 16) {
                                    level = 4;
                                } else if (gsmSignalStrength >= 8) {
                                    level = 3;
                                } else if (gsmSignalStrength >= 4) {
                                    level = 2;
                                } else {
                                    level = 1;
                                }
                            } else {
                                level = 0;
                            }
                            resolve(jsCallback, new JSONObject() {{
                                put("type", "2g");
                                put("maxLevel", 5);
                                put("signalLevel", level);
                                put("signalInfo", levels[level]);
                            }}, false);
                            isSend = true;
                        }
                    }
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Returns the part after the first "=", e.g. "level=3" gives "3"; text without "=" or empty
     * text is returned unchanged, and null stays null.
     */
    private String removeEquals(String text) {
        return !TextUtils.isEmpty(text) && text.contains("=") ? text.substring(text.indexOf("=") + 1, text.length()) : text;
    }

    /**
     * Same shape as the image module's resolve, but it accepts any object as data.
     */
    private void resolve(UniJSCallback callback, final Object extra, boolean isLast) {
        if (callback != null) {
            JSONObject result = new JSONObject() {{
                put("code", 0);
                put("msg", "success");
                if (extra != null) {
                    put("data", extra);
                }
            }};
            if (isLast) {
                callback.invoke(result);
            } else {
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    private void reject(UniJSCallback callback, String msg) {
        // Failures use code -1 and end the callback, whereas successes keep it alive.
        reject(callback, -1, msg);
    }

    private void reject(UniJSCallback callback, final int code, final String msg) {
        if (callback != null) {
            callback.invoke(new JSONObject() {{
                put("code", code);
                put("msg", msg);
            }});
        }
    }
}
