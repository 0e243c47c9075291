/*
 * Timer task that lowers the rudder command by one per run, floored at -35, while rudderToP is
 * held, and cancels its timer on release.
 */
package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

class SimulatorActivity$3 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$3(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {

        if (activity.rudderToP.isPressed()) {
            SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Command - 1;
            if (SimulatorActivity.Rudder_Command < -35)
                SimulatorActivity.Rudder_Command = -35.0;

            // The labels are changed through runOnUiThread because this task runs on the timer's
            // thread. The posted check reads Rudder_Command when it executes, not when it is
            // posted.
            activity.runOnUiThread(() -> {
                if (SimulatorActivity.Rudder_Command == 0) {
                    activity.rudderStbd.setText(R.string.zerostbd);
                    activity.rudderPort.setText(R.string.zeroport);
                }
            });
        } else
            timer.cancel();
    }
}
