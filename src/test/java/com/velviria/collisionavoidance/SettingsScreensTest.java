/*
 * Robolectric tests that open each settings screen from the main simulator screen through
 * SimulatorHost and work its controls. They check what the screen shows, what it stores in the
 * default shared preferences and what result it hands back. They then check how the simulator's
 * static state reacts once that result is delivered. The Before method stores ShowDemo false, and
 * each test launches the main screen itself. Cleanup runs only when a screen was launched: it
 * stops the workers, turns auto steering off, presses reset and closes the controller, because the
 * simulator state sits in static fields shared by all tests.
 */
package com.velviria.collisionavoidance;

import static com.velviria.collisionavoidance.SimulatorHost.text;
import static com.velviria.collisionavoidance.SimulatorHost.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

// the charts and the plan view draw on real bitmaps: the legacy canvas would keep every line drawn
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * Null until a test launches the main screen; stopSimulator skips cleanup while it is null.
     */
    private ActivityController<SimulatorActivity> main;
    private SharedPreferences prefs;

    @Before
    public void openMainScreen() {
        // commit writes before returning, so the main screen reads ShowDemo false when a test
        // launches it.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("ShowDemo", false).commit();
    }

    @After
    public void stopSimulator() throws Exception {
        if (main == null)
            return;
        SimulatorHost.stop(main.get());
        // holdingCourse sets steeringIsAuto directly, without the automatic button, so it is
        // cleared here before reset.
        SimulatorActivity.steeringIsAuto = false;
        main.get().findViewById(R.id.btnreset).performClick();
        SimulatorHost.idle();
        main.close();
    }

    /**
     * Uses SimulatorHost to open the screen that the given main-screen button starts, and returns
     * it as the expected class.
     */
    private <T extends Activity> T open(int button, Class<T> screen) {
        return SimulatorHost.open(main.get(), button, screen);
    }

    /**
     * Delivers the finished screen's result to the main screen through SimulatorHost; tests then
     * read its effect from the main screen's views and statics.
     */
    private void returnResult(Activity screen) {
        SimulatorHost.returnResult(main.get(), screen);
    }

    @Test
    public void tutorialShowsItsTextAndStoresDontShowAgain() {
        main = SimulatorHost.launch();
        DemoActivity demo = open(R.id.btnnetwork, DemoActivity.class);
        assertEquals(demo.getString(R.string.demotext), text(demo, R.id.txtTut));
        CheckBox dontAgain = demo.findViewById(R.id.cbDontAgain);
        // The box starts checked because ShowDemo is false. The first click already stores true,
        // so the preference follows each click, and after the second click and Done it reads false
        // while the screen finishes.
        assertTrue(dontAgain.isChecked());

        dontAgain.performClick();
        assertTrue(prefs.getBoolean("ShowDemo", false));
        dontAgain.performClick();
        demo.findViewById(R.id.btnDone).performClick();
        assertFalse(prefs.getBoolean("ShowDemo", true));
        assertTrue(demo.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        main = SimulatorHost.launch();
        AboutClass about = open(R.id.btnAbout, AboutClass.class);
        // The TextView is the content view itself, so it is the first child of
        // android.R.id.content.
        TextView shown = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        // The expected text is the app name over the version line that AboutClass builds from
        // BuildConfig.
        assertEquals("Collision Avoidance\nVersion 1.2.5 (26)", shown.getText().toString());
    }

    @Test
    public void steeringSettingsStepWithinLimitsAndOkHandsThemToTheSimulator() throws Exception {
        prefs.edit().putString("ShipSpeed", "12").putString("Heading", "90").putString("TelegraphCommand", "FAHD").commit();
        main = SimulatorHost.launch();
        SteeringSettings steering = open(R.id.btnruddersettings, SteeringSettings.class);
        // Defaults are a rate limit of 10, a rudder limit of 10 and one motor.
        assertEquals("10", text(steering, R.id.txtratelmt));
        assertEquals("10", text(steering, R.id.txtrdrlmt));
        assertTrue(((CompoundButton) steering.findViewById(R.id.radbtn1mo)).isChecked());

        // Thirty ups from 10 stop at 35 rather than 40, and twelve downs from 10 stop at 1 rather
        // than -2, so both values are clamped.
        for (int i = 0; i < 30; i++)
            steering.findViewById(R.id.ratelmtup).performClick();
        assertEquals("35", text(steering, R.id.txtratelmt));
        for (int i = 0; i < 12; i++)
            steering.findViewById(R.id.rdrlmtdwn).performClick();
        assertEquals("1", text(steering, R.id.txtrdrlmt));
        // Four ups from 1 give 5, and one down from 35 gives 34; OK hands all three values back as
        // strings in the result intent.
        for (int i = 0; i < 4; i++)
            steering.findViewById(R.id.rdrlmtup).performClick();
        steering.findViewById(R.id.ratelmtdwn).performClick();
        steering.findViewById(R.id.radbtn2mo).performClick();
        steering.findViewById(R.id.btnok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(steering).getResultCode());
        Intent result = shadowOf(steering).getResultIntent();
        assertEquals("34", result.getStringExtra("RudderrateValue"));
        assertEquals("5", result.getStringExtra("RudderLimitValue"));
        assertEquals("2", result.getStringExtra("NumberofMotors"));
        returnResult(steering);

        // ten degrees ordered: the turn brings in the 5 degree limit, and two motors reach it in 3 s
        SimulatorActivity simulator = main.get();
        simulator.findViewById(R.id.simulate).performClick();
        for (int i = 0; i < 10; i++)
            simulator.findViewById(R.id.rudderToS).performClick();
        SimulatorHost.runFor(4500);
        // The command stops at 5 although ten clicks were made, and the readout shows 5.0S.
        assertEquals(5.0, SimulatorActivity.Rudder_Command, 0);
        assertEquals("5.0S", text(simulator, R.id.rudderStbd));
    }

    @Test
    public void steeringSettingsCancelHandsBackNothing() {
        main = SimulatorHost.launch();
        SteeringSettings steering = open(R.id.btnruddersettings, SteeringSettings.class);
        // Even after a change, cancel returns RESULT_CANCELED with no intent at all.
        steering.findViewById(R.id.rdrlmtup).performClick();
        steering.findViewById(R.id.btncancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(steering).getResultCode());
        assertNull(shadowOf(steering).getResultIntent());
    }

    @Test
    public void autopilotSettingsShowUpdateAndStoreThePidValues() {
        main = SimulatorHost.launch();
        AutoPilotSettings settings = open(R.id.btnAutoPilot, AutoPilotSettings.class);
        // Default gains are shown with one decimal, and MV reads 50.0.
        assertEquals("23.0", text(settings, R.id.txtPGain));
        assertEquals("0.0", text(settings, R.id.txtDGain));
        assertEquals("2.0", text(settings, R.id.txtTi));
        assertEquals("0.3", text(settings, R.id.txtTd));
        assertEquals("MV: 50.0", text(settings, R.id.txtMVSlave));

        ((EditText) settings.findViewById(R.id.txtPGain)).setText("30,5");
        ((EditText) settings.findViewById(R.id.txtDGain)).setText("1.5");
        settings.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Parameters updated", ShadowToast.getTextOfLatestToast());
        assertEquals(30.5, SimulatorActivity.AutoPilotPID.PGain, 0);
        assertEquals(1.5, SimulatorActivity.AutoPilotPID.DGain, 0);
        assertEquals(30.5f, prefs.getFloat("PGain", 0), 0);

        // one bad field changes nothing and says why
        ((EditText) settings.findViewById(R.id.txtPGain)).setText("40");
        ((EditText) settings.findViewById(R.id.txtTi)).setText("1.2.3");
        settings.findViewById(R.id.btnUpdate).performClick();
        assertEquals("multiple points", ShadowToast.getTextOfLatestToast());
        assertEquals(30.5, SimulatorActivity.AutoPilotPID.PGain, 0);
        assertEquals(2.0, SimulatorActivity.AutoPilotPID.Tpi, 0);

        // PV x 1 and PV x 2 take turns
        Button amplifier = settings.findViewById(R.id.btnSetAmplifier);
        amplifier.performClick();
        assertEquals("PV x 2", amplifier.getText().toString());
        amplifier.performClick();
        assertEquals("PV x 1", amplifier.getText().toString());

        // the monitor needs a running simulator
        settings.findViewById(R.id.btnStart).performClick();
        assertEquals("Please start the simulator first", ShadowToast.getTextOfLatestToast());
        assertEquals("Start monitor", text(settings, R.id.btnStart));
        settings.finish();
    }

    /**
     * Scans every second column and every row; any pixel with a non-zero ARGB value means
     * something was painted, so a fully transparent chart reads as empty.
     */
    private static boolean hasDrawing(ImageView chart) {
        Bitmap bitmap = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x += 2)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0)
                    return true;
        return false;
    }

    @Test
    public void autopilotMonitorChartsTheRunningControllerAndExportsCsv() throws Exception {
        prefs.edit().putString("ShipSpeed", "12").putString("Heading", "90").putString("TelegraphCommand", "FAHD").commit();
        main = SimulatorHost.launch();
        // The simulator is started with auto steering and given 1.5 s before the screen opens,
        // since the monitor will not start without a running simulator.
        main.get().findViewById(R.id.simulate).performClick();
        main.get().findViewById(R.id.automatic).performClick();
        SimulatorHost.runFor(1500);
        AutoPilotSettings settings = open(R.id.btnAutoPilot, AutoPilotSettings.class);

        Button start = settings.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals("Stop monitor", start.getText().toString());
        // While monitoring, the update button is disabled; stopping enables it again and offers
        // the export dialog.
        assertFalse(settings.findViewById(R.id.btnUpdate).isEnabled());
        SimulatorHost.runFor(2500);
        assertTrue(hasDrawing(settings.findViewById(R.id.imgSVPV)));
        assertTrue(hasDrawing(settings.findViewById(R.id.imgMV)));
        // The SV readout shows the controller's SV to one decimal in the default locale.
        assertEquals(String.format("SV: %.1f", SimulatorActivity.AutoPilotPID.SV), text(settings, R.id.txtSVSlave));

        start.performClick();
        assertEquals("Start monitor", start.getText().toString());
        assertTrue(settings.findViewById(R.id.btnUpdate).isEnabled());

        // the stop offers the export: the samples go to Download/Reports through MediaStore
        AlertDialog export = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimulatorHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export succeeded"));
        ContentResolver resolver = settings.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        String[] rows;
        // The first row of the external Files collection is taken as the export, since the test
        // writes no other file; its content is read whole and split into lines.
        try (Cursor found = resolver.query(files, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            Uri exported = ContentUris.withAppendedId(files, found.getLong(found.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(exported)) {
                rows = new String(in.readAllBytes()).split("\\n");
            }
        }
        // A CSV header is followed by more than 100 samples, the first being id 0 with all zeros.
        // Ids start at 0 under one header row, so the last id is rows.length - 2; for example, 150
        // lines end at id 148. The newest SV must be non-zero.
        assertEquals("id,MV,SV,PV", rows[0]);
        assertTrue(rows.length > 100);
        assertEquals("0,0.0,0.0,0.0", rows[1]);
        String[] newest = rows[rows.length - 1].split(",");
        assertEquals(String.valueOf(rows.length - 2), newest[0]);
        assertNotEquals("0.0", newest[2]);
        settings.finish();
    }

    @Test
    public void autopilotTurnKeepsTheGainsAndTheRunningCharts() throws Exception {
        main = SimulatorHost.launch();
        main.get().findViewById(R.id.simulate).performClick();
        main.get().findViewById(R.id.automatic).performClick();
        AutoPilotSettings settings = open(R.id.btnAutoPilot, AutoPilotSettings.class);
        settings.findViewById(R.id.btnStart).performClick();
        SimulatorHost.runFor(1500);

        // setQualifiers switches the resources to landscape, and onConfigurationChanged is called
        // on the same instance. That instance must rebind its fields with the same gains and keep
        // drawing both charts.
        RuntimeEnvironment.setQualifiers("+land");
        settings.onConfigurationChanged(settings.getResources().getConfiguration());
        assertEquals("23.0", text(settings, R.id.txtPGain));
        assertEquals("0.0", text(settings, R.id.txtDGain));
        assertEquals("2.0", text(settings, R.id.txtTi));
        assertEquals("0.3", text(settings, R.id.txtTd));
        SimulatorHost.runFor(2500);
        assertTrue(hasDrawing(settings.findViewById(R.id.imgSVPV)));
        assertTrue(hasDrawing(settings.findViewById(R.id.imgMV)));
        // The monitor is stopped before the screen finishes.
        settings.findViewById(R.id.btnStart).performClick();
        settings.finish();
    }

    /** A ship holding 090 on auto steering, as the simulator reports it to the settings screen. */
    private static void holdingCourse() {
        SimulatorActivity.simulatorIsRunning = true;
        SimulatorActivity.steeringIsAuto = true;
        SimulatorActivity.Set_Course = 90;
        SimulatorActivity.ActualHeading = 90;
        SimulatorActivity.Rate_Of_Turn = 0;
        SimulatorActivity.AutoPilotPID.SV = 90;
        SimulatorActivity.AutoPilotPID.PV = 90;
        SimulatorActivity.AutoPilotPID.MV = 50;
    }

    @Test
    public void swingTestStepsTheCourseAndFinishesWhenSettled() throws Exception {
        // 500 is the value the general settings store for their 500 ms option.
        prefs.edit().putLong("progressSleepTime", 500L).commit();
        main = SimulatorHost.launch();
        AutoPilotSettings settings = open(R.id.btnAutoPilot, AutoPilotSettings.class);
        holdingCourse();
        // With the ship turning at 3 the swing test does not start and the course stays 090. At
        // rate 0 it starts and puts the course 10 degrees to port, 080.
        SimulatorActivity.Rate_Of_Turn = 3;
        Button swing = settings.findViewById(R.id.btnSwingtest);
        swing.performClick();
        assertEquals(90.0, SimulatorActivity.Set_Course, 0);

        SimulatorActivity.Rate_Of_Turn = 0;
        swing.performClick();
        assertEquals("Swingtest started", ShadowToast.getTextOfLatestToast());
        assertEquals(80.0, SimulatorActivity.Set_Course, 0);
        assertEquals("Stop swing test", swing.getText().toString());
        // The button stays enabled during the run, so the test can be stopped from it.
        SimulatorHost.runFor(1200);
        assertTrue(swing.isEnabled());

        // the ship has turned 10 degrees to port: the course goes back to 090
        SimulatorActivity.ActualHeading = 80;
        SimulatorHost.runFor(1200);
        assertEquals(90.0, SimulatorActivity.Set_Course, 0);

        // settled on 090 without overshoot
        SimulatorActivity.ActualHeading = 90;
        SimulatorHost.runFor(1500);
        // On completion the toast, the restored button label, the re-enabled gain field and a
        // showing dialog are checked as well.
        assertEquals("Test completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) settings.findViewById(R.id.chkboxSettled)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.chkbxOvershoot)).isChecked());
        assertEquals("Swing test", swing.getText().toString());
        assertTrue(settings.findViewById(R.id.txtPGain).isEnabled());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After finish the test runs 600 ms more before cleanup, so the screen's loop has time to
        // see the finish.
        settings.finish();
        SimulatorHost.runFor(600);
    }

    @Test
    public void stepResponseStepsTheCourseToTheChosenSideUntilStopped() throws Exception {
        main = SimulatorHost.launch();
        AutoPilotSettings settings = open(R.id.btnAutoPilot, AutoPilotSettings.class);
        holdingCourse();
        Button step = settings.findViewById(R.id.btnStepresponse);
        step.performClick();
        // Item 1 of the side dialog steps the course 10 degrees to starboard, from 090 to 100;
        // item 0, used further down, gives 080.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(100.0, SimulatorActivity.Set_Course, 0);
        assertEquals("Stop step test", step.getText().toString());
        SimulatorHost.runFor(1500);
        assertTrue(step.isEnabled());

        // Stopping restores the label and re-enables the monitor's start button.
        step.performClick();
        assertEquals("Step response", step.getText().toString());
        assertTrue(settings.findViewById(R.id.btnStart).isEnabled());
        SimulatorHost.runFor(1200);
        // the stop has offered the export itself: the last redraw does not finish the test again
        assertEquals("Step test started", ShadowToast.getTextOfLatestToast());

        // a swing test after a stopped step test keeps running
        holdingCourse();
        Button swing = settings.findViewById(R.id.btnSwingtest);
        swing.performClick();
        SimulatorHost.runFor(1500);
        assertEquals("Stop swing test", swing.getText().toString());
        swing.performClick();
        SimulatorHost.runFor(1200);

        // the port step lowers the course
        holdingCourse();
        step.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(80.0, SimulatorActivity.Set_Course, 0);
        step.performClick();
        settings.finish();
        SimulatorHost.runFor(600);
    }

    @Test
    public void generalSettingsOkStoresTheValuesAndTheMainScreenShowsThem() {
        main = SimulatorHost.launch();
        GeneralSettings settings = open(R.id.setvalues, GeneralSettings.class);
        EditText latitude = settings.findViewById(R.id.txtlatitude);
        EditText longitude = settings.findViewById(R.id.txtlongitude);
        // The latitude field starts with the default 00 00.00.
        assertEquals("00 00.00", latitude.getText().toString());

        // the telegraph order fills in its speed
        select(settings.findViewById(R.id.spinnertelegraph), "HAHD");
        assertEquals("10.76", text(settings, R.id.txtspeed));
        // The field inserts the space after the degree digits itself: two for latitude, so
        // "5130.50" becomes "51 30.50", and three for longitude, so "00145.00" becomes "001
        // 45.00".
        latitude.setText("5130.50");
        assertEquals("51 30.50", latitude.getText().toString());
        ((ToggleButton) settings.findViewById(R.id.spinnerLat)).setChecked(false);
        longitude.setText("00145.00");
        assertEquals("001 45.00", longitude.getText().toString());
        ((ToggleButton) settings.findViewById(R.id.spinnerLon)).setChecked(true);
        ((EditText) settings.findViewById(R.id.txtheading)).setText("45");
        ((EditText) settings.findViewById(R.id.txtspeed)).setText("10");
        // Each option chosen here maps to a stored preference checked below: Metres, Condition 1
        // for loaded, 500 for the 500 ms option, isPortrait false for landscape, and
        // SwingtestAutoFinish false after the checkbox click.
        select(settings.findViewById(R.id.spinnerARPAalarm), "2.0");
        settings.findViewById(R.id.rbMetres).performClick();
        settings.findViewById(R.id.rbLoaded).performClick();
        settings.findViewById(R.id.rb500ms).performClick();
        settings.findViewById(R.id.rbLandscape).performClick();
        settings.findViewById(R.id.ckbxSwingtest).performClick();
        settings.findViewById(R.id.btnok).performClick();

        assertEquals("51 30.50 N", prefs.getString("Latitude", ""));
        assertEquals("001 45.00 W", prefs.getString("Longitude", ""));
        assertEquals("45", prefs.getString("Heading", ""));
        assertEquals("10", prefs.getString("ShipSpeed", ""));
        assertEquals("HAHD", prefs.getString("TelegraphCommand", ""));
        assertEquals("2.0", prefs.getString("ARPALimit", ""));
        assertEquals("Metres", prefs.getString("UnitsUsed", ""));
        assertEquals(1, prefs.getInt("Condition", 0));
        assertEquals(500L, prefs.getLong("progressSleepTime", 0));
        assertFalse(prefs.getBoolean("isPortrait", true));
        assertFalse(prefs.getBoolean("SwingtestAutoFinish", true));

        returnResult(settings);
        SimulatorActivity simulator = main.get();
        assertEquals("51 30.50 N", text(simulator, R.id.latitude));
        assertEquals("001 45.00 W", text(simulator, R.id.longitude));
        assertEquals("45", text(simulator, R.id.heading));
        assertEquals("10", text(simulator, R.id.textSpeed));
        // 51 30.50 N becomes 51 + 30.5/60 = 51.508 degrees, and 001 45.00 W becomes -(1 + 45/60) =
        // -1.75, with west negative.
        assertEquals(51.508, SimulatorActivity.PosLat, 0.001);
        assertEquals(-1.75, SimulatorActivity.PosLon, 0.001);
        assertEquals(45.0, SimulatorActivity.ActualHeading, 0);
        assertEquals(10.0, SimulatorActivity.Speed, 0);
        assertEquals("2.0", SimulatorActivity.arpaAlarmLimit);
        assertEquals("HAHD", ((Spinner) simulator.findViewById(R.id.spinnertelegraph)).getSelectedItem().toString());
    }

    @Test
    public void generalSettingsOkFillsInTheMinutesOfAPositionGivenInDegrees() {
        main = SimulatorHost.launch();
        GeneralSettings settings = open(R.id.setvalues, GeneralSettings.class);
        ((EditText) settings.findViewById(R.id.txtlatitude)).setText("");
        ((ToggleButton) settings.findViewById(R.id.spinnerLat)).setChecked(false);
        ((EditText) settings.findViewById(R.id.txtlongitude)).setText("4");
        ((ToggleButton) settings.findViewById(R.id.spinnerLon)).setChecked(true);
        settings.findViewById(R.id.btnok).performClick();
        // An empty latitude is saved as 00 00.00 N. Longitude "4" gets its minutes filled in as 4
        // 00.00 W, with the degrees left unpadded, and the main screen reads it back as -4.0.
        assertEquals("00 00.00 N", prefs.getString("Latitude", ""));
        assertEquals("4 00.00 W", prefs.getString("Longitude", ""));

        returnResult(settings);
        assertEquals(0.0, SimulatorActivity.PosLat, 0);
        assertEquals(-4.0, SimulatorActivity.PosLon, 0);
        settings = open(R.id.setvalues, GeneralSettings.class);
        // When the screen is reopened, the field shows the stored text without its hemisphere
        // letter.
        assertEquals("4 00.00", text(settings, R.id.txtlongitude));
    }

    @Test
    public void generalSettingsCancelAndBackStoreNothing() {
        main = SimulatorHost.launch();
        GeneralSettings settings = open(R.id.setvalues, GeneralSettings.class);
        ((EditText) settings.findViewById(R.id.txtheading)).setText("45");
        // Cancel stores nothing, yet it still leaves a result intent, one without a Heading extra.
        // Back leaves an intent with no extras, and in both cases the heading stays 0.
        settings.findViewById(R.id.btncancel).performClick();
        assertFalse(prefs.contains("Heading"));
        assertFalse(shadowOf(settings).getResultIntent().hasExtra("Heading"));
        returnResult(settings);
        assertEquals(0.0, SimulatorActivity.ActualHeading, 0);

        settings = open(R.id.setvalues, GeneralSettings.class);
        ((EditText) settings.findViewById(R.id.txtheading)).setText("45");
        settings.onBackPressed();
        assertFalse(prefs.contains("Heading"));
        assertNull(shadowOf(settings).getResultIntent().getExtras());
    }

    @Test
    public void headingAndSpeedFieldsRefuseOutOfRangeKeystrokes() {
        main = SimulatorHost.launch();
        GeneralSettings settings = open(R.id.setvalues, GeneralSettings.class);
        EditText heading = settings.findViewById(R.id.txtheading);
        // Each keystroke is checked against the whole text that results: 359 passes, 3590 is
        // refused, and a set text of 400 is refused entirely, leaving the field empty.
        heading.setText("35");
        heading.append("9");
        assertEquals("359", heading.getText().toString());
        heading.append("0");
        assertEquals("359", heading.getText().toString());
        heading.setText("400");
        assertEquals("", heading.getText().toString());
        // typing over selected text checks the text that results
        heading.setText("359");
        heading.getText().replace(0, 3, "12");
        assertEquals("12", heading.getText().toString());

        EditText speed = settings.findViewById(R.id.txtspeed);
        // A lone minus is let through. -9 is refused but -8 is accepted, and 16,5 with a decimal
        // comma passes while 17 is refused.
        speed.setText("-");
        assertEquals("-", speed.getText().toString());
        speed.append("9");
        assertEquals("-", speed.getText().toString());
        speed.append("8");
        assertEquals("-8", speed.getText().toString());
        speed.setText("16,5");
        assertEquals("16,5", speed.getText().toString());
        speed.setText("17");
        assertEquals("", speed.getText().toString());
        speed.setText("1");
        // Appending 2.345 to 1 would give 12.345, which is refused although it lies between the
        // accepted -8 and 16.5.
        speed.append("2.345");
        assertEquals("1", speed.getText().toString());
    }
}
