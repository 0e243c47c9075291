/*
 * Timer task that raises the rudder command by one per run, capped at 35, while rudderToS is held,
 * and cancels its timer on release.
 */
package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

class SimulatorActivity$4 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$4(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {

        if (activity.rudderToS.isPressed()) {
            SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Command + 1;
            if (SimulatorActivity.Rudder_Command > 35)
                SimulatorActivity.Rudder_Command = 35.0;

            // The check is posted to the UI thread because this task runs on the timer's thread.
            // Both labels get their zero texts only if the command is exactly 0 when the check
            // runs.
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
