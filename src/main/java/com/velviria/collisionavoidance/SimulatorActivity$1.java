/*
 * Repeating timer task that raises the set course by one degree per run while the course-up button
 * is held, then swings the rudder command fully toward the new course. On the first run after
 * release it cancels its own timer, which ends the repeat.
 */
package com.velviria.collisionavoidance;

import java.util.Timer;
import java.util.TimerTask;

class SimulatorActivity$1 extends TimerTask {
    final Timer timer;
    final SimulatorActivity activity;

    SimulatorActivity$1(SimulatorActivity activity, Timer timer) {

        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (activity.crsup.isPressed()) {
            SimulatorActivity.Set_Course = SimulatorActivity.Set_Course + 1;
            // Wraps past north: 359 + 1 gives 360, which becomes 0.
            if (SimulatorActivity.Set_Course > 359)
                SimulatorActivity.Set_Course = 0;

            if (SimulatorActivity.Set_Course < 0)
                SimulatorActivity.Set_Course = 360 + SimulatorActivity.Set_Course;

            // The four checks pick the shorter way round. The command becomes +Rudder_Limit when
            // the course lies clockwise of the heading and -Rudder_Limit otherwise. Example:
            // heading 350 and course 10 differ by 340, which is above 180, so the command is
            // positive. When course and heading are equal, the command is left unchanged.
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
