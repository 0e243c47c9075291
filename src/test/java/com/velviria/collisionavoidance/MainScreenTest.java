/*
 * Robolectric tests that drive the simulator's main screen through its buttons, dialogs and
 * telegraph spinner. Each test lets the worker threads run for set spans of real time through
 * SimulatorHost and then checks the views and SimulatorActivity's static fields. Every test
 * presets shared preferences before launch, so the ship starts with a known speed, heading and
 * telegraph order and with the tutorial off. The simulator state sits in static fields shared by
 * all tests, so the After method stops the run, presses reset and closes the controller before the
 * next test.
 */
package com.velviria.collisionavoidance;

import static com.velviria.collisionavoidance.SimulatorHost.text;
import static com.velviria.collisionavoidance.SimulatorHost.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by every test when it launches the screen; stopSimulator reaches the activity through
     * it.
     */
    private ActivityController<SimulatorActivity> controller;

    /** Starts the main screen with a ship already making 12 knots on heading 090 under FAHD. */
    private SimulatorActivity launchUnderWay() {
        // commit, unlike apply, writes before returning, so launch reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ShipSpeed", "12").putString("Heading", "90").putString("TelegraphCommand", "FAHD")
                .putBoolean("ShowDemo", false).commit();
        controller = SimulatorHost.launch();
        return controller.get();
    }

    @After
    public void stopSimulator() throws Exception {
        // The workers are stopped before reset is pressed, so no worker step can write its values
        // back over the reset ones; idle then lets the posted UI work finish before the controller
        // closes.
        SimulatorActivity activity = controller.get();
        SimulatorHost.stop(activity);
        activity.findViewById(R.id.btnreset).performClick();
        SimulatorHost.idle();
        controller.close();
    }

    /**
     * Strips every character except digits, dot, comma and minus, then turns a decimal comma into
     * a dot. For example, "RPM: 50.0" gives 50.0 and "5,5S" gives 5.5. A text holding two separate
     * numbers would not parse.
     */
    private static double number(SimulatorActivity activity, int id) {
        return Double.parseDouble(text(activity, id).replaceAll("[^0-9.,-]", "").replace(",", "."));
    }

    @Test
    public void simulateStartsAndStopsTheWorkerThreads() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        Button simulate = activity.findViewById(R.id.simulate);

        simulate.performClick();
        // While the simulation runs the button reads Stop and reset is disabled; runFor(4500) then
        // gives the worker threads 4.5 s.
        assertEquals("Stop", simulate.getText().toString());
        assertFalse(activity.findViewById(R.id.btnreset).isEnabled());
        SimulatorHost.runFor(4500);

        assertNotEquals("00:00:00", text(activity, R.id.txtTime));
        assertEquals("RPM: 50.0", text(activity, R.id.txtRPM));
        assertTrue(text(activity, R.id.textSpeed).endsWith(" kts"));
        assertTrue(number(activity, R.id.textDist) > 0);
        // Heading 090 is due east, so longitude grows from 0 E while latitude must stay exactly 0.
        assertNotEquals("000 00.000 E", text(activity, R.id.longitude));
        assertTrue(SimulatorActivity.PosLon > 0);
        assertEquals(0, SimulatorActivity.PosLat, 1e-9);

        simulate.performClick();
        assertEquals("Start", simulate.getText().toString());
        // Stopping zeroes both rudder readouts and re-enables reset at once; the worker threads
        // themselves get a further 2.5 s to end.
        assertEquals("0.0S", text(activity, R.id.rudderStbd));
        assertEquals("0.0P", text(activity, R.id.rudderPort));
        assertFalse(SimulatorActivity.simulatorIsRunning);
        assertTrue(activity.findViewById(R.id.btnreset).isEnabled());
        // every worker, the rudder rate loops too, ends within a step
        SimulatorHost.runFor(2500);
        assertEquals(0, SimulatorHost.threadsIn(SimulatorActivity.class, ""));
    }

    @Test
    public void telegraphOrderSetsRpmAndTheSpeedFollows() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        select(activity.findViewById(R.id.spinnertelegraph), "STOP");
        SimulatorHost.runFor(4500);

        // STOP drops the RPM to 0 at once, but the speed only coasts down: about 4.5 s after
        // leaving 12 kts it is still above 11.8. The display agrees within 0.03, allowing for
        // two-decimal rounding and a step between the two reads.
        assertEquals("RPM: 0.0", text(activity, R.id.txtRPM));
        assertTrue(SimulatorActivity.Speed < 12.0 && SimulatorActivity.Speed > 11.8);
        assertEquals(SimulatorActivity.Speed, number(activity, R.id.textSpeed), 0.03);
        // the order is applied once: its timer counts on by 2 a step and does not start again
        SimulatorHost.runFor(1500);
        // getStatic reads the simulator's static counter by name; after the further 1.5 s it must
        // be at least 5.0.
        assertTrue((double) SimulatorHost.getStatic("Timer_STOP") >= 5.0);
    }

    @Test
    public void sailingNorthGainsAMinuteOfLatitudeAMileAndKeepsTheTrailOnWrapping() throws Exception {
        // Starting at 60 00.00 N on heading 000 keeps longitude fixed, so the whole run goes into
        // latitude.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ShipSpeed", "12").putString("Heading", "0").putString("TelegraphCommand", "FAHD")
                .putString("Latitude", "60 00.00 N").putBoolean("ShowDemo", false).commit();
        controller = SimulatorHost.launch();
        controller.get().findViewById(R.id.simulate).performClick();
        // eleven trail samples taken: the one at the clock's second 2 is the twelfth
        for (int i = 0; i < 11; i++) {
            // Slot i holds i, so after the shift a value of 9 in slot 10 shows that slot 10 took
            // slot 9's value.
            SimulatorActivity.Lat[i] = i;
            SimulatorActivity.myShip.TargetTrailsRange[i] = i;
        }
        SimulatorActivity.myShip.Target_Tracker = 11;
        SimulatorHost.runFor(4500);
        double run = (double) SimulatorHost.getStatic("distanceTravelled");
        assertTrue(run > 0);
        // One nautical mile is one minute of latitude, so the distance run must equal the degrees
        // gained times 60; for example, 0.05 nm means PosLat 60.000833.
        assertEquals(run, (SimulatorActivity.PosLat - 60.0) * 60.0, 1e-9);

        // the full trail moves up one slot and the tracker starts again at 0
        assertEquals(0, SimulatorActivity.myShip.Target_Tracker);
        assertEquals(9.0, SimulatorActivity.Lat[10], 0);
        assertEquals(9.0, SimulatorActivity.myShip.TargetTrailsRange[10], 0);
    }

    @Test
    public void loadedShipGathersWayAtSlowAhead() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ShipSpeed", "9").putString("TelegraphCommand", "SLAHD").putInt("Condition", 1)
                .putBoolean("ShowDemo", false).commit();
        controller = SimulatorHost.launch();
        controller.get().findViewById(R.id.simulate).performClick();
        SimulatorHost.runFor(4500);
        // slow ahead makes 9.56 kts loaded: from 9 the speed climbs along its curve toward it
        assertTrue("speed " + SimulatorActivity.Speed, SimulatorActivity.Speed > 9.0 && SimulatorActivity.Speed < 9.56);
    }

    @Test
    public void seaSpeedRunsTheLoadUpProgramAndBypassSpeedsItUp() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        // The first 2.5 s at FAHD gets the run going before the sea speed order is given.
        SimulatorHost.runFor(2500);
        select(activity.findViewById(R.id.spinnertelegraph), "FSPD");
        SimulatorHost.runFor(2500);

        // With the load-up program active the RPM climbs slowly: 2.5 s after the order it is still
        // below 50.5.
        assertEquals("loadup", text(activity, R.id.txtTelgraphWarnings));
        double loadingUp = number(activity, R.id.txtRPM);
        assertTrue(loadingUp >= 50.0 && loadingUp < 50.5);

        Button bypass = activity.findViewById(R.id.btnbypass);
        bypass.performClick();
        assertEquals("Normal", bypass.getText().toString());
        // Switching to FAHD and back gives a fresh FSPD order, now made with bypass on.
        select(activity.findViewById(R.id.spinnertelegraph), "FAHD");
        SimulatorHost.runFor(500);
        select(activity.findViewById(R.id.spinnertelegraph), "FSPD");
        SimulatorHost.runFor(500);
        // ordered bypassed, the RPM goes straight to 3 above what the present speed needs
        double rpm = (double) SimulatorHost.getStatic("RPM");
        // At 12 kts this gives 12 × 4.181909 + 3 = 53.18 RPM, and the max keeps 50 as the floor at
        // low speed. The display check below allows 0.15 for rounding and a step between reads.
        assertEquals(Math.max(50.0, SimulatorActivity.Speed * 4.181909 + 3.0), rpm, 0.05);
        assertTrue(rpm > loadingUp + 2.0);
        assertEquals(rpm, number(activity, R.id.txtRPM), 0.15);
        assertNotEquals("loadup", text(activity, R.id.txtTelgraphWarnings));

        bypass.performClick();
        assertEquals("Bypass Load Program", bypass.getText().toString());
    }

    @Test
    public void rudderButtonsMoveTheRudderAndTurnTheShip() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        Button starboard = activity.findViewById(R.id.rudderToS);
        // Each click adds one degree to the command, so ten clicks give 10 degrees to starboard.
        for (int i = 0; i < 10; i++)
            starboard.performClick();
        assertEquals(10.0, SimulatorActivity.Rudder_Command, 0);
        SimulatorHost.runFor(8000);

        // one steering motor moves the rudder 0.9 degrees a second
        double rudder = number(activity, R.id.rudderStbd);
        assertTrue(text(activity, R.id.rudderStbd).endsWith("S"));
        // In the 8 s run one motor can move the rudder at most 8 × 0.9 = 7.2 degrees; the lower
        // bound of 5 leaves room for the start of the run.
        assertTrue("rudder " + rudder, rudder > 5.0 && rudder <= 8.0);
        assertTrue(number(activity, R.id.txtROTS) > 0);
        assertTrue(SimulatorActivity.Rate_Of_Turn > 0);
        assertTrue(SimulatorActivity.ActualHeading > 90.0);
        // The expected text uses the screen's own format and the default locale, so the readout
        // must show the static heading to one decimal.
        assertEquals(String.format("hdg:  %03.1f", SimulatorActivity.ActualHeading), text(activity, R.id.heading));

        // held down, the port button steps one degree every 200 ms
        Button port = activity.findViewById(R.id.rudderToP);
        // setPressed plus performLongClick starts the repeat, which runs on real time, hence
        // Thread.sleep rather than runFor. 1050 ms at one degree per 200 ms is about five steps,
        // taking the command from 10 to about 5, inside 4 to 6.
        port.setPressed(true);
        port.performLongClick();
        Thread.sleep(1050);
        port.setPressed(false);
        Thread.sleep(300);
        assertTrue(SimulatorActivity.Rudder_Command <= 6.0 && SimulatorActivity.Rudder_Command >= 4.0);
    }

    /**
     * Opens the course dialog by clicking the course readout, then finds its text field by walking
     * the dialog's view tree. It types the entry, presses OK and lets the UI thread settle.
     */
    private static void enterCourse(SimulatorActivity activity, String entry) {
        activity.findViewById(R.id.course).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(entry);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimulatorHost.idle();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void autopilotTakesTheCourseFromButtonsAndDialogAndSteersToIt() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        Button automatic = activity.findViewById(R.id.automatic);
        // Switching to auto takes the present heading, 90, as the set course, enables the course
        // buttons and disables the rudder buttons.
        automatic.performClick();
        assertEquals("Manual steering", automatic.getText().toString());
        assertTrue(activity.findViewById(R.id.crsup).isEnabled());
        assertFalse(activity.findViewById(R.id.rudderToS).isEnabled());
        assertEquals(90.0, SimulatorActivity.Set_Course, 0);
        // switched on while running, only the autopilot loop is added to the running workers
        assertEquals(1, SimulatorHost.threadsIn(SimulatorActivity.class, "lambda$autoPilotTimer"));
        assertEquals(1, SimulatorHost.threadsIn(SimulatorActivity.class, "lambda$portRudderTimer"));
        assertEquals(1, SimulatorHost.threadsIn(SimulatorActivity.class, "lambda$actualHeadingTimer"));

        // Two ups and one down from 90 leave 91.
        activity.findViewById(R.id.crsup).performClick();
        activity.findViewById(R.id.crsup).performClick();
        activity.findViewById(R.id.crsdwn).performClick();
        assertEquals("crs: 91.0", text(activity, R.id.course));

        Button up = activity.findViewById(R.id.crsup);
        up.setPressed(true);
        up.performLongClick();
        Thread.sleep(1050);
        up.setPressed(false);
        Thread.sleep(300);
        SimulatorHost.idle();
        // About five repeat steps from 91 land the set course between 95 and 97.
        assertTrue(SimulatorActivity.Set_Course >= 95 && SimulatorActivity.Set_Course <= 97);

        // A non-numeric entry and an empty one are both refused, leaving the course where the long
        // press put it; only "100" is taken.
        enterCourse(activity, "abc");
        assertTrue(SimulatorActivity.Set_Course >= 95 && SimulatorActivity.Set_Course <= 97);
        enterCourse(activity, "");
        assertTrue(SimulatorActivity.Set_Course >= 95 && SimulatorActivity.Set_Course <= 97);
        enterCourse(activity, "100");
        assertEquals(100.0, SimulatorActivity.Set_Course, 0);
        assertEquals(String.format("crs: %03.1f", 100.0), text(activity, R.id.course));

        SimulatorHost.runFor(6000);
        // the PID puts the rudder to starboard, toward the new course
        assertTrue(SimulatorActivity.AutoPilotPID.MV > 50.0);
        assertTrue(SimulatorActivity.Rudder_Command > 0);
        assertTrue(SimulatorActivity.ActualHeading > 90.0);

        // Back on manual, the course readout shows manual instead of a number.
        automatic.performClick();
        assertEquals("Auto steering", automatic.getText().toString());
        assertEquals("crs: manual", text(activity, R.id.course));
    }

    @Test
    public void resetPutsEveryValueBackToItsStart() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        // One starboard degree and 2.5 s of running give the rudder, speed, clock and position
        // non-zero values for reset to clear.
        activity.findViewById(R.id.rudderToS).performClick();
        SimulatorHost.runFor(2500);
        SimulatorHost.stop(activity);

        // steering settings as the steering screen hands them over
        SimulatorHost.setStatic("Steering_Motors", 2);
        SimulatorHost.setStatic("Rudder_Limit_Settings", 5.0);
        activity.findViewById(R.id.btnreset).performClick();
        SimulatorHost.idle();

        // Reset puts the motor count back to 1 and the rudder limit back to 10, the same values
        // the steering screen shows by default.
        assertEquals(1, SimulatorHost.getStatic("Steering_Motors"));
        assertEquals(10.0, SimulatorHost.getStatic("Rudder_Limit_Settings"));
        assertEquals("0.00 kts", text(activity, R.id.textSpeed));
        assertEquals("0.00", text(activity, R.id.textDist));
        assertEquals("hdg:  0.0", text(activity, R.id.heading));
        assertEquals("RPM: 0.0", text(activity, R.id.txtRPM));
        assertEquals("00:00:00", text(activity, R.id.txtTime));
        assertEquals("crs: manual", text(activity, R.id.course));
        assertEquals("00 00.000 N", text(activity, R.id.latitude));
        assertEquals("000 00.000 E", text(activity, R.id.longitude));
        assertEquals("0.0P", text(activity, R.id.rudderPort));
        assertEquals("0.0S", text(activity, R.id.rudderStbd));
        assertEquals("0.0", text(activity, R.id.txtROTS));
        // Reset also returns the telegraph spinner to STOP and zeroes speed, heading and rudder
        // command.
        assertEquals("STOP", ((Spinner) activity.findViewById(R.id.spinnertelegraph)).getSelectedItem().toString());
        assertEquals(0.0, SimulatorActivity.Speed, 0);
        assertEquals(0.0, SimulatorActivity.ActualHeading, 0);
        assertEquals(0.0, SimulatorActivity.Rudder_Command, 0);
    }

    @Test
    public void rotationRebindsTheScreenAndKeepsTheRunningValues() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        activity.findViewById(R.id.automatic).performClick();
        SimulatorHost.runFor(2500);

        // Copying the current configuration and changing only its orientation gives a plain
        // rotation.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance must survive, so the screen rebinds its views in place, and the labels
        // must reflect the running, auto-steered state.
        assertTrue(controller.get() == activity);
        assertEquals("Stop", text(activity, R.id.simulate));
        assertEquals("Manual steering", text(activity, R.id.automatic));
        assertTrue(activity.findViewById(R.id.crsup).isEnabled());
        assertEquals("FAHD", ((Spinner) activity.findViewById(R.id.spinnertelegraph)).getSelectedItem().toString());

        // the worker threads write to the new views
        SimulatorHost.runFor(2500);
        assertNotEquals("00:00:00", text(activity, R.id.txtTime));
        assertEquals(SimulatorActivity.Speed, number(activity, R.id.textSpeed), 0.03);
    }

    @Test
    public void savedStateBringsTheRunBack() throws Exception {
        SimulatorActivity activity = launchUnderWay();
        activity.findViewById(R.id.simulate).performClick();
        activity.findViewById(R.id.automatic).performClick();
        SimulatorHost.runFor(2500);
        double heading = SimulatorActivity.ActualHeading;
        double speed = SimulatorActivity.Speed;

        // recreate destroys the activity and builds a new instance from saved state, which must
        // resume the run with the same button labels and values.
        controller.recreate();
        SimulatorHost.idle();
        SimulatorActivity restored = controller.get();
        assertTrue(restored != activity);
        assertEquals("Stop", text(restored, R.id.simulate));
        assertEquals("Manual steering", text(restored, R.id.automatic));
        assertEquals(heading, SimulatorActivity.ActualHeading, 0.1);
        assertEquals(speed, SimulatorActivity.Speed, 0.1);
        SimulatorHost.runFor(2500);
        assertEquals(SimulatorActivity.Speed, number(restored, R.id.textSpeed), 0.03);
    }
}
