/*
 * Samples the device's total sent and received byte counts once a second on a Timer thread and
 * reports the change per sample, in kilobytes, through a callback on the main thread. The timer
 * task only reads TrafficStats and posts the totals in a Message. The main-looper handler
 * subtracts the previous totals, which start seeds, reports the difference, and stores the new
 * totals. start and stop may be called repeatedly, and at most one timer exists at a time.
 */
package com.jallavel.snplugin.imgnet;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficSpeed {
    private static final int MSG_TRAFFIC = 0;

    private static final String RXB = "rx_bytes";
    private static final String TXB = "tx_bytes";

    private Timer trafficTimer = null;
    private SpeedCallback callback;
    // Totals at the last sample; start() sets them afresh, so the first delta covers one second.
    private long lastRxB;
    private long lastTxB;
    /**
     * Bound to the main looper, so onSpeedChange runs on the main thread whichever thread the
     * timer uses.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TRAFFIC && msg.getData() != null) {
                long txB = msg.getData().getLong(TXB);
                long rxB = msg.getData().getLong(RXB);

                // tx上行 rx下行
                double tx = txB - lastTxB;
                double rx = rxB - lastRxB;

                if (callback != null) {
                    callback.onSpeedChange(tx, rx);
                }

                // The totals are saved after reporting, so the next delta is measured against this
                // sample.
                lastRxB = rxB;
                lastTxB = txB;
            }
        }
    };

    public TrafficSpeed(SpeedCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (trafficTimer != null) {
            return;
        }
        // Totals are divided by 1024 here and in the task, so the deltas come out in kilobytes.
        lastRxB = TrafficStats.getTotalRxBytes() / 1024;
        lastTxB = TrafficStats.getTotalTxBytes() / 1024;
        trafficTimer = new Timer();
        // The first sample comes after one second, then one every second.
        trafficTimer.schedule(new TrafficTimeTask(), 1000, 1000);
    }

    public void stop() {
        if (trafficTimer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped and the next start
            // creates a new one.
            trafficTimer.cancel();
            trafficTimer = null;
        }
    }

    private class TrafficTimeTask extends TimerTask {
        @Override
        public void run() {
            long txBytes = TrafficStats.getTotalTxBytes() / 1024;
            long rxBytes = TrafficStats.getTotalRxBytes() / 1024;

            Bundle bundle = new Bundle();
            bundle.putLong(TXB, txBytes);
            bundle.putLong(RXB, rxBytes);

            Message msg = new Message();
            msg.what = MSG_TRAFFIC;
            msg.setData(bundle);

            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * Receives tx and rx as kilobyte deltas between consecutive samples.
     */
    interface SpeedCallback {
        void onSpeedChange(double tx, double rx);
    }
}
