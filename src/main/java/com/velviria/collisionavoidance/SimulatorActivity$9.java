package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Steps the rudder one degree to port per run, floored at -35. It cancels its timer once rudderToP
 * is released.
 */
class SimulatorActivity$9 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$9(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (activity.rudderToP.isPressed()) {
            SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Command - 1;
            if (SimulatorActivity.Rudder_Command < -35.0)
                SimulatorActivity.Rudder_Command = -35.0;

            // At exactly zero the display refresh puts the zero texts on both labels, on the UI
            // thread, because this task runs on the timer's thread.
            activity.updateRudderDisplay(activity.rudderStbd, activity.rudderPort);
        } else
            timer.cancel();
    }


}
