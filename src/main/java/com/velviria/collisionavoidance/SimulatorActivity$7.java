/*
 * Repeating timer task that steps the set course up one degree per run while the course-up button
 * stays pressed, then points the rudder command at full limit toward the shorter turn. When the
 * button is released, the task cancels the timer that drives it.
 */
package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

class SimulatorActivity$7 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$7(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (activity.crsup.isPressed()) {
            SimulatorActivity.Set_Course = SimulatorActivity.Set_Course + 1;
            // Wraps past north: 359 + 1 gives 360, which resets to 0.
            if (SimulatorActivity.Set_Course > 359)
                SimulatorActivity.Set_Course = 0;

            if (SimulatorActivity.Set_Course < 0)
                SimulatorActivity.Set_Course = 360 + SimulatorActivity.Set_Course;

            // Sign rule: +Rudder_Limit when the course is clockwise of the heading by at most 180
            // degrees, -Rudder_Limit otherwise. Example: heading 10 and course 200 differ by 190,
            // so the command is negative. An equal course and heading change nothing.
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
