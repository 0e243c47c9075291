package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that raises the rudder command by one per run, capped at 35, while rudderToS is held,
 * and refreshes the rudder labels each time. On release it cancels its timer.
 */
class SimulatorActivity$10 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$10(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (activity.rudderToS.isPressed()) {
            SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Command + 1;

            if (SimulatorActivity.Rudder_Command > 35.0)
                SimulatorActivity.Rudder_Command = 35.0;

            activity.updateRudderDisplay(activity.rudderStbd, activity.rudderPort);
        } else
            timer.cancel();
    }
}
