/*
 * Repeating timer task that lowers the set course by one degree per run while the course-down
 * button is held. It then sets the rudder command to full limit toward the shorter turn and
 * refreshes the set-course display. Once the button is no longer pressed, it cancels its timer.
 */
package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

class SimulatorActivity$2 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$2(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {

        if (activity.crsdwn.isPressed()) {
            SimulatorActivity.Set_Course = SimulatorActivity.Set_Course - 1;
            // Wraps below north: 0 - 1 gives -1, and 360 + -1 gives 359.
            if (SimulatorActivity.Set_Course < 0)
                SimulatorActivity.Set_Course = 360 + SimulatorActivity.Set_Course;

            // Same direction rule as for course up. Example: course 20 and heading 200 differ by
            // exactly 180, which is not above 180, so the command is -Rudder_Limit.
            if (SimulatorActivity.Set_Course < SimulatorActivity.ActualHeading && ((SimulatorActivity.ActualHeading - SimulatorActivity.Set_Course) > 180))
                SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Limit;

            if (SimulatorActivity.Set_Course < SimulatorActivity.ActualHeading && ((SimulatorActivity.ActualHeading - SimulatorActivity.Set_Course) <= 180))
                SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Limit * -1.0;

            if (SimulatorActivity.Set_Course > SimulatorActivity.ActualHeading && ((SimulatorActivity.Set_Course - SimulatorActivity.ActualHeading) <= 180))
                SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Limit;

            if (SimulatorActivity.Set_Course > SimulatorActivity.ActualHeading && ((SimulatorActivity.Set_Course - SimulatorActivity.ActualHeading) > 180))
                SimulatorActivity.Rudder_Command = SimulatorActivity.Rudder_Limit * -1.0;

            activity.updateSetCourseDisplay(activity.course);

        } else
            timer.cancel();
    }
}
