/*
 * Tests the network module against Robolectric's telephony, Wi-Fi and traffic shadows. Each test
 * sets the phone's state, then calls a module method with a Replies callback or records the global
 * events it fires. It turns the main looper until replies or events come. Speed events and their
 * stop, signal levels, one mobile reply per call and the refusals are checked this way.
 */
package com.jallavel.snplugin.imgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class SnUniNetModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Each fired global event is stored as its name plus its params sorted by key, so it reads the
     * same every run, e.g. "netSpeedChange {rx=10.0, tx=2.0}".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private SnUniNetModule module() {
        SnUniNetModule module = new SnUniNetModule();
        // Events are recorded here instead of being printed by the SDK instance.
        module.mUniSDKInstance = new UniSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(eventName + " " + new TreeMap<>(params));
            }
        };
        return module;
    }

    private void phone(int simState, int networkType) {
        shadowOf(telephony).setSimState(simState);
        shadowOf(telephony).setNetworkType(networkType);
    }

    private static SignalStrength signal(CellSignalStrength cell) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cell)).build();
    }

    /** The mobile reply's data to one signal report, as "type level info". */
    private String mobile(int networkType, CellSignalStrength cell) throws Exception {
        // The request is made before the signal is set, so the one reply comes from that later
        // report; maxLevel must always be 5.
        phone(TelephonyManager.SIM_STATE_READY, networkType);
        Replies replies = new Replies();
        module().getMobileSignal(replies);
        shadowOf(telephony).setSignalStrength(signal(cell));
        var data = replies.await(1).data();
        assertEquals(5, data.getIntValue("maxLevel"));
        return data.getString("type") + " " + data.getIntValue("signalLevel") + " " + data.getString("signalInfo");
    }

    private void idleFor(long millis) throws InterruptedException {
        // Turns the main looper about every 10 ms for the given wall-clock time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void monitorNetFiresTheKbSentAndReceivedEachSecondUntilStopped() throws Exception {
        ShadowTrafficStats.setTotalTxBytes(1024);
        ShadowTrafficStats.setTotalRxBytes(1024);
        SnUniNetModule module = module();
        module.startMonitorNet();
        // Starting twice must still give one event a second: the list after 2.5 s holds exactly
        // two.
        module.startMonitorNet();
        // The counters rise by 2 KB and 10 KB after the start. So the first event reads (3072 -
        // 1024) / 1024 = 2.0 sent and (11264 - 1024) / 1024 = 10.0 received; the next, with no
        // change, reads 0.
        ShadowTrafficStats.setTotalTxBytes(3 * 1024);
        ShadowTrafficStats.setTotalRxBytes(11 * 1024);
        idleFor(2500);
        assertEquals(List.of("netSpeedChange {rx=10.0, tx=2.0}", "netSpeedChange {rx=0.0, tx=0.0}"), events);
        module.stopMonitorNet();
        // After the stop, 1.5 s more adds no event.
        idleFor(1500);
        assertEquals(2, events.size());
    }

    @Test
    public void wifiSignalGivesTheLevelFrom1To5() throws Exception {
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        Replies replies = new Replies();
        module().getWifiSignal(replies);
        // Half the Wi-Fi signal is level 3 of 5.
        assertEquals(JSON.parseObject("{maxLevel:5, signalLevel:3, signalInfo:'网络还行'}"), replies.await(1).data());
    }

    @Test
    public void mobileSignalGivesOneReplyACall() throws Exception {
        phone(TelephonyManager.SIM_STATE_READY, TelephonyManager.NETWORK_TYPE_LTE);
        SignalStrength lte = signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build());
        Replies replies = new Replies();
        SnUniNetModule module = module();
        module.getMobileSignal(replies);
        shadowOf(telephony).setSignalStrength(lte);
        // There are two reports, yet data() demands exactly one kept-alive reply, so the listener
        // answers once.
        shadowOf(telephony).setSignalStrength(lte);
        assertEquals(JSON.parseObject("{type:'4g', maxLevel:5, signalLevel:3, signalInfo:'网络不错'}"), replies.data());
        // A later call that is turned away leaves the answered listener silent.
        phone(TelephonyManager.SIM_STATE_READY, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        module.getMobileSignal(new Replies());
        shadowOf(telephony).setSignalStrength(lte);
        assertEquals(1, replies.alive.size());
        phone(TelephonyManager.SIM_STATE_READY, TelephonyManager.NETWORK_TYPE_LTE);
        // A fresh accepted call answers once more on the same callback, even with two reports.
        module.getMobileSignal(replies);
        shadowOf(telephony).setSignalStrength(lte);
        shadowOf(telephony).setSignalStrength(lte);
        assertEquals(2, replies.alive.size());
    }

    @Test
    public void mobileSignalIsRatedByTheFirstCellElseByTheNetworkType() throws Exception {
        // RSRP -95 dBm is level 1 on NR but level 3 on LTE in the test above, so the two are rated
        // on different scales.
        assertEquals("5g 1 网络很差", mobile(TelephonyManager.NETWORK_TYPE_NR, CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-95).build()));
        // RSSI -89 dBm is ASU 12
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();
        // The same GSM cell rates 2 on UMTS and 3 on EDGE, so the level follows the network type.
        assertEquals("3g 2 网络还行", mobile(TelephonyManager.NETWORK_TYPE_UMTS, gsm));
        assertEquals("2g 3 网络不错", mobile(TelephonyManager.NETWORK_TYPE_EDGE, gsm));
    }

    @Test
    public void signalRequestsAreRejectedWithoutSimNetworkOrOutOfAirplaneMode() throws Exception {
        Replies replies = new Replies();
        phone(TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.NETWORK_TYPE_LTE);
        module().getMobileSignal(replies);
        phone(TelephonyManager.SIM_STATE_READY, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        module().getMobileSignal(replies);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The network type is still unknown here, yet the reply is about airplane mode, so
        // airplane mode is checked before the network type.
        module().getMobileSignal(replies);
        module().getWifiSignal(replies);
        assertTrue(replies.alive.isEmpty());
        // All four refusals end the callback with code -1, in call order.
        assertEquals(JSON.parseArray("[{code:-1, msg:'no sim card'}, {code:-1, msg:'网络已断开'},"
                + " {code:-1, msg:'请关闭飞行模式'}, {code:-1, msg:'请关闭飞行模式'}]"), replies.ended);
    }

    @Test
    public void is5GConnectedIsFalseWithoutTheVendorMethod() {
        phone(TelephonyManager.SIM_STATE_READY, TelephonyManager.NETWORK_TYPE_NR);
        // An NR network type alone doesn't make this true.
        assertFalse(PhoneUtils.is5GConnected(app));
    }
}
