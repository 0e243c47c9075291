/*
 * Tests the target editor, the scenario picker and a running simulation through the state they
 * share: the static own-ship arrays in SimulatorActivity, indexed from 0 for target 1, and the
 * default preferences under keys such as range0 and target0. Before each test the preferences are
 * committed and the main screen is launched. After each test the simulation is stopped, its
 * threads are waited out, reset is pressed and the screen is closed. Worker threads run in real
 * time while the main looper is idled by hand, so the checks that depend on time wait with runFor.
 */
package com.velviria.collisionavoidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

// the charts and the plan view draw on real bitmaps: the legacy canvas would keep every line drawn
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetsTest {

    /**
     * One test closes and relaunches the main screen, so this field always holds the latest
     * controller for the teardown to close.
     */
    private ActivityController<SimulatorActivity> main;
    private SharedPreferences prefs;

    @Before
    public void openMainScreen() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so launch already reads these values; heading 90 and speed
        // 12 are the own-ship values the scenario checks depend on.
        prefs.edit().putBoolean("ShowDemo", false).putString("Heading", "90").putString("ShipSpeed", "12").commit();
        main = SimulatorHost.launch();
    }

    @After
    public void stopSimulator() throws Exception {
        // The threads must have ended before reset and close, or a thread still running could
        // change the static ship during the next test.
        SimulatorHost.stop(main.get());
        main.get().findViewById(R.id.btnreset).performClick();
        SimulatorHost.idle();
        main.close();
    }

    private <T extends Activity> T open(int button, Class<T> screen) {
        return SimulatorHost.open(main.get(), button, screen);
    }

    private static void type(Activity activity, int id, String entry) {
        ((EditText) activity.findViewById(id)).setText(entry);
    }

    /**
     * Targets are numbered from 1 in the spinner's labels, so target 2 is position 1 and index 1
     * of the ship arrays; idling runs the selection callback that the spinner posts.
     */
    private static void selectTarget(ViewShipPlotClass editor, int number) {
        ((Spinner) editor.findViewById(R.id.spSelectShip)).setSelection(number - 1);
        SimulatorHost.idle();
    }

    @Test
    public void editorChangesTheSelectedTargetWithoutStoringOnAFirstOpening() throws Exception {
        ViewShipPlotClass editor = open(R.id.btnArpa, ViewShipPlotClass.class);
        // False because no target was in memory when the editor opened; the storing test below
        // sets one first and sees it true.
        assertFalse(SimulatorActivity.scenarioEditorIsActive);
        selectTarget(editor, 2);
        CheckBox included = editor.findViewById(R.id.cbIncluded);
        assertEquals("2", included.getText().toString());

        type(editor, R.id.txtRange, "4.5");
        type(editor, R.id.txtBearing, "30");
        type(editor, R.id.txtVCourse, "200");
        // The comma is read as a decimal separator, so 8,5 becomes 8.5 knots.
        type(editor, R.id.txtVSpeed, "8,5");
        // Checking the box copies the typed fields into index 1 and marks the target as included.
        included.performClick();
        assertEquals(4.5, SimulatorActivity.myShip.ShipRange[1], 0);
        assertEquals(30, SimulatorActivity.myShip.ShipBearing[1], 0);
        assertEquals(200, SimulatorActivity.myShip.ShipCourse[1], 0);
        assertEquals(8.5, SimulatorActivity.myShip.ShipSpeed[1], 0);
        assertTrue(SimulatorActivity.myShip.Targets[1]);
        // Unchecking clears only the included flag; the values copied before stay in the arrays.
        included.performClick();
        assertFalse(SimulatorActivity.myShip.Targets[1]);

        // Randomize draws a range of 3 to 11 NM and a speed of 5 to 14 knots, and it includes the
        // target and checks its box.
        editor.findViewById(R.id.btnRandomize).performClick();
        double range = SimulatorActivity.myShip.ShipRange[1];
        assertTrue(range >= 3 && range <= 11);
        assertTrue(SimulatorActivity.myShip.ShipSpeed[1] >= 5 && SimulatorActivity.myShip.ShipSpeed[1] <= 14);
        assertTrue(SimulatorActivity.myShip.Targets[1]);
        assertTrue(included.isChecked());
        // pressed again, even where the locale writes other digits, it draws in the one running loop
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            editor.findViewById(R.id.btnRandomize).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        range = SimulatorActivity.myShip.ShipRange[1];
        assertTrue(range >= 3 && range <= 11);
        SimulatorHost.runFor(300);
        // threadsIn counts threads whose stack shows the plotting lambda, so exactly 1 after two
        // presses means a press does not start a second drawing loop.
        assertEquals(1, SimulatorHost.threadsIn(ViewShipPlotClass.class, "lambda$plotDataInChart"));

        editor.findViewById(R.id.btnClearAll).performClick();
        assertEquals(0, SimulatorActivity.myShip.ShipRange[1], 0);
        assertEquals(0, SimulatorActivity.myShip.ShipSpeed[1], 0);
        assertFalse(SimulatorActivity.myShip.Targets[1]);
        assertEquals("", ((EditText) editor.findViewById(R.id.txtRange)).getText().toString());

        type(editor, R.id.txtRange, "6");
        // Finishing copies the typed 6 into memory, but on a first opening nothing reaches the
        // preferences, so range1 stays absent.
        editor.finish();
        assertEquals(6, SimulatorActivity.myShip.ShipRange[1], 0);
        assertFalse(prefs.contains("range1"));
    }

    @Test
    public void planViewStopsDrawingWhenTheEditorIsDestroyed() throws Exception {
        // The editor is built directly rather than through the main screen's button, so only its
        // own drawing loop is counted.
        ActivityController<ViewShipPlotClass> editor = Robolectric.buildActivity(ViewShipPlotClass.class).setup();
        SimulatorHost.runFor(300);
        assertEquals(1, SimulatorHost.threadsIn(ViewShipPlotClass.class, "lambda$plotDataInChart"));
        editor.pause().stop().destroy();
        // The 500 ms give the loop time to notice that the editor was destroyed and to leave.
        SimulatorHost.runFor(500);
        assertEquals(0, SimulatorHost.threadsIn(ViewShipPlotClass.class, "lambda$plotDataInChart"));
    }

    /** Whether the plan view has pixels of this colour within 10 px of the point. */
    private static boolean drawnNear(ViewShipPlotClass editor, int x, int y, int colour) {
        // getPixel throws for points outside the bitmap, so each point checked must lie at least
        // 10 px inside the plan.
        Bitmap plan = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imgShipPlot)).getDrawable()).getBitmap();
        for (int i = x - 10; i <= x + 10; i++)
            for (int j = y - 10; j <= y + 10; j++) {
                int pixel = plan.getPixel(i, j);
                // Each channel may differ by less than 64 and alpha must be above 128, which
                // tolerates anti-aliased edges while still rejecting the background.
                if (Math.abs(Color.red(pixel) - Color.red(colour)) < 64 && Math.abs(Color.green(pixel) - Color.green(colour)) < 64
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 64 && Color.alpha(pixel) > 128)
                    return true;
            }
        return false;
    }

    @Test
    public void planViewDrawsOwnShipAndTheIncludedTargetsAndZooms() throws Exception {
        ViewShipPlotClass editor = open(R.id.btnArpa, ViewShipPlotClass.class);
        type(editor, R.id.txtRange, "5");
        type(editor, R.id.txtBearing, "90");
        editor.findViewById(R.id.cbIncluded).performClick();
        SimulatorHost.runFor(600);

        // Half the bitmap's width serves as both x and y of the plan's middle, where own ship is
        // drawn.
        int centre = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imgShipPlot)).getDrawable()).getBitmap().getWidth() / 2;
        assertTrue(drawnNear(editor, centre, centre, Color.YELLOW));
        // 5 NM on a plan of 10 NM radius lies halfway to the edge; the selected target is green
        assertTrue(drawnNear(editor, centre * 3 / 2, centre, Color.GREEN));

        editor.findViewById(R.id.btnZoomIn).performClick();
        editor.findViewById(R.id.btnZoomIn).performClick();
        SimulatorHost.runFor(600);
        // now 6 NM radius
        assertTrue(drawnNear(editor, centre + centre * 5 / 6, centre, Color.GREEN));
        // The old spot must now be empty of green, which shows that the plan was redrawn rather
        // than drawn over.
        assertFalse(drawnNear(editor, centre * 3 / 2, centre, Color.GREEN));

        editor.findViewById(R.id.btnZoomOut).performClick();
        editor.findViewById(R.id.btnZoomOut).performClick();
        SimulatorHost.runFor(600);
        // Two zoom-outs undo the two zoom-ins, so the target is back at the 10 NM position.
        assertTrue(drawnNear(editor, centre * 3 / 2, centre, Color.GREEN));
        editor.findViewById(R.id.cbIncluded).performClick();
        editor.finish();
    }

    @Test
    public void editorStoresTheTargetsWhenTheyWereInMemoryAndTheMainScreenReadsThemBack() throws Exception {
        // With a target already in memory, the editor treats the session as one it stores, which
        // the next assertion checks.
        SimulatorActivity.myShip.Targets[0] = true;
        SimulatorActivity.myShip.ShipRange[0] = 3;
        SimulatorActivity.myShip.ShipBearing[0] = 10;
        SimulatorActivity.myShip.ShipSpeed[0] = 5;
        ViewShipPlotClass editor = open(R.id.btnArpa, ViewShipPlotClass.class);
        assertTrue(SimulatorActivity.scenarioEditorIsActive);
        // The range is shown as a double is formatted, hence 3.0 rather than 3.
        assertEquals("3.0", ((EditText) editor.findViewById(R.id.txtRange)).getText().toString());

        // switching target stores the one left, leaving stores the one selected
        selectTarget(editor, 2);
        // Leaving target 1 for target 2 stored target 1 under index 0.
        assertEquals("3.0", prefs.getString("range0", ""));
        assertTrue(prefs.getBoolean("target0", false));
        type(editor, R.id.txtRange, "7");
        type(editor, R.id.txtBearing, "270");
        editor.findViewById(R.id.cbIncluded).performClick();
        editor.finish();
        assertEquals("7", prefs.getString("range1", ""));
        assertTrue(prefs.getBoolean("target1", false));

        // while the simulation runs the editor stores nothing and says so
        editor = open(R.id.btnArpa, ViewShipPlotClass.class);
        // Only the flag is set, so no worker threads start, yet the editor behaves as it does
        // during a run.
        SimulatorActivity.simulatorIsRunning = true;
        type(editor, R.id.txtRange, "9");
        selectTarget(editor, 2);
        assertEquals("Please stop the simulation before making changes", ShadowToast.getTextOfLatestToast());
        // The 9 typed into the field was not stored; range0 keeps its earlier value.
        assertEquals("3.0", prefs.getString("range0", ""));
        SimulatorActivity.simulatorIsRunning = false;
        editor.finish();

        main.close();
        // Clearing the static ship makes the relaunch rebuild it, so the values below must come
        // from the preferences.
        SimulatorActivity.myShip = null;
        main = SimulatorHost.launch();
        assertEquals(3, SimulatorActivity.myShip.ShipRange[0], 0);
        assertEquals(7, SimulatorActivity.myShip.ShipRange[1], 0);
        assertEquals(270, SimulatorActivity.myShip.ShipBearing[1], 0);
        assertTrue(SimulatorActivity.myShip.Targets[1]);
    }

    @Test
    public void editorCreatesTheDefaultEntriesWhenNoneAreStored() {
        // With range0 at -1 the editor writes fresh entries for six targets: each field set to 0
        // and each target excluded.
        prefs.edit().putString("range0", "-1").commit();
        open(R.id.btnArpa, ViewShipPlotClass.class).finish();
        for (int i = 0; i < 6; i++) {
            for (String key : new String[]{"range", "bearing", "course", "speed", "length", "width"})
                assertEquals(key + i, "0", prefs.getString(key + i, null));
            assertTrue(prefs.contains("target" + i));
            assertFalse(prefs.getBoolean("target" + i, true));
        }
        open(R.id.btnArpa, ViewShipPlotClass.class).finish();
        // The second opening reads back the entries just created, so range0 of 0 reaches memory.
        assertEquals(0, SimulatorActivity.myShip.ShipRange[0], 0);
    }

    @Test
    public void scenariosLoadTheirPresetTargetsRelativeToOwnShip() {
        // Each row holds the expected ranges of targets 1 and 2, in the same order as the scenario
        // buttons.
        double[][] ranges = {{5, 5}, {1.5, 5}, {6, 5}, {6, 1.5}, {6, 4.5}, {6, 1.5}, {5, 1.5}};
        int[] buttons = {R.id.btnScen1, R.id.btnScen2, R.id.btnScen3, R.id.btnScen4, R.id.btnScen5, R.id.btnScen6, R.id.btnScen7};
        for (int n = 0; n < 7; n++) {
            ArpaScenarios scenarios = open(R.id.btnScenarios, ArpaScenarios.class);
            scenarios.findViewById(buttons[n]).performClick();
            // Choosing a scenario closes the picker at once.
            assertTrue(scenarios.isFinishing());
            assertEquals(ranges[n][0], SimulatorActivity.myShip.ShipRange[0], 0);
            assertEquals(ranges[n][1], SimulatorActivity.myShip.ShipRange[1], 0);
            assertTrue(SimulatorActivity.myShip.Targets[0] && SimulatorActivity.myShip.Targets[1]);
            // Only the seventh scenario, at n == 6, includes a third target; none includes a
            // fourth.
            assertEquals(n == 6, SimulatorActivity.myShip.Targets[2]);
            assertFalse(SimulatorActivity.myShip.Targets[3]);
        }

        // scenario 1 with own ship on 090 at 12 knots: 45 degrees either side of the bow, crossing
        open(R.id.btnScenarios, ArpaScenarios.class).findViewById(R.id.btnScen1).performClick();
        // Either side of the 090 heading by 45 degrees: 90 - 45 = 45 and 90 + 45 = 135, on
        // opposite courses 180 and 0.
        assertEquals(45, SimulatorActivity.myShip.ShipBearing[0], 0);
        assertEquals(180, SimulatorActivity.myShip.ShipCourse[0], 0);
        assertEquals(135, SimulatorActivity.myShip.ShipBearing[1], 0);
        assertEquals(0, SimulatorActivity.myShip.ShipCourse[1], 0);
        // Target 1 is given the 12 knots set as own ship's speed before the test.
        assertEquals(12, SimulatorActivity.myShip.ShipSpeed[0], 0);

        // Cancel closes and loads nothing: the stored targets, here none
        ArpaScenarios scenarios = open(R.id.btnScenarios, ArpaScenarios.class);
        scenarios.findViewById(R.id.btnCancel).performClick();
        assertTrue(scenarios.isFinishing());
        assertFalse(SimulatorActivity.myShip.Targets[0]);
    }

    @Test
    public void startedSimulationMovesTheTargets() throws Exception {
        open(R.id.btnScenarios, ArpaScenarios.class).findViewById(R.id.btnScen3).performClick();
        // Scenario 3 places target 2 at 6 NM; both its range and bearing are taken before the run
        // starts.
        double range = SimulatorActivity.myShip.ShipRange[1];
        double bearing = SimulatorActivity.myShip.ShipBearing[1];
        main.get().findViewById(R.id.simulate).performClick();
        // 3.5 s of real time covers at least one step of a worker that sleeps up to 2 s between
        // steps.
        SimulatorHost.runFor(3500);
        // Range and bearing must each change by more than 1e-4, yet the range stays within 0.1 NM,
        // since a few seconds of motion moves a target only a little.
        assertNotEquals(range, SimulatorActivity.myShip.ShipRange[1], 1e-4);
        assertNotEquals(bearing, SimulatorActivity.myShip.ShipBearing[1], 1e-4);
        assertEquals(range, SimulatorActivity.myShip.ShipRange[1], 0.1);
    }
}
