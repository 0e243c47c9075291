/*
 * Robolectric tests of the radar screen. Each test launches the main simulator screen with fixed
 * preferences and places two targets in the shared static ship arrays, then opens the radar
 * screen. The tests drive the radar's renderer, controls and action dialog directly. The
 * RecordingGLES20 shadow logs every texture made and every draw, so the tests can check which
 * sprites a frame drew and where. The state is static on the activities, the renderer and the
 * recorder, so tests clear the draw log before each frame, and teardown puts the shared flags
 * back.
 */
package com.velviria.collisionavoidance.radar;

import static org.junit.Assert.assertArrayEquals;
import static com.velviria.collisionavoidance.SimulatorHost.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.velviria.collisionavoidance.R;
import com.velviria.collisionavoidance.SimulatorActivity;
import com.velviria.collisionavoidance.SimulatorHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The shadow replaces GLES20 for every test here, so the helpers below read its static texture and
 * draw lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class RadarTest {

    // the renderer loads its drawables in this order
    private static final int PANEL = 0, HEADING = 1, SWEEP = 2, ECHO = 3, RINGS = 4, TRAIL = 5, CURSOR = 6,
            SQUARE_RED = 7, ARROW_RED = 8, COMPASS = 9, SQUARE_WHITE = 11, ARROW_WHITE = 12, SQUARE_RED_SELECTED = 13;

    /**
     * The main screen's controller is kept so teardown can stop the simulation, reset it and close
     * the screen.
     */
    private ActivityController<SimulatorActivity> main;
    /**
     * Tests that reopen the radar assign the new screen here, so teardown always finishes the
     * latest one.
     */
    private RadarScreenClass radar;

    @Before
    public void openRadar() {
        // Written before launch so the main screen starts with the demo off, heading 090 and a CPA
        // alarm limit of 1.0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit is synchronous, so the values are on disk before launch reads them.
        prefs.edit().putBoolean("ShowDemo", false).putString("Heading", "90").putString("ARPALimit", "1.0").commit();
        main = SimulatorHost.launch();
        // a target 6 NM on the beam closing to a CPA under the alarm limit, and one beyond the range
        SimulatorActivity.myShip.Targets[0] = true;
        // Target 0 is 6 NM on bearing 090 and steers 265 at 10 kn; target 1 at 20 NM stays outside
        // the displayed range.
        SimulatorActivity.myShip.ShipRange[0] = 6;
        SimulatorActivity.myShip.ShipBearing[0] = 90;
        SimulatorActivity.myShip.ShipCourse[0] = 265;
        SimulatorActivity.myShip.ShipSpeed[0] = 10;
        SimulatorActivity.myShip.Targets[1] = true;
        SimulatorActivity.myShip.ShipRange[1] = 20;
        SimulatorActivity.myShip.ShipCourse[1] = 180;
        SimulatorActivity.myShip.ShipSpeed[1] = 5;
        // The radar is opened only after the targets are set.
        radar = openRadarScreen();
    }

    private RadarScreenClass openRadarScreen() {
        // The radar screen is opened through the main screen's radar button.
        return SimulatorHost.open(main.get(), R.id.viewradar, RadarScreenClass.class);
    }

    @After
    public void closeRadar() throws Exception {
        // A test may already have finished the radar itself, so only a screen still open is
        // finished here.
        if (!radar.isFinishing())
            radar.finish();
        // The head-up flag is static and would otherwise carry into the next test.
        SimulatorActivity.ShowHeadUp = false;
        SimulatorHost.stop(main.get());
        // The simulation is stopped before the main screen's reset button is clicked, and queued
        // work runs before the controller closes.
        main.get().findViewById(R.id.btnreset).performClick();
        SimulatorHost.idle();
        main.close();
    }

    /**
     * Maps a load position to the GL id recorded when it was generated; texture(ECHO) is the
     * fourth id made.
     */
    private static int texture(int loadIndex) {
        return RecordingGLES20.textures.get(loadIndex);
    }

    /**
     * Lists the bound texture of each logged draw, in draw order.
     */
    private static List<Integer> drawnTextures() {
        List<Integer> drawn = new ArrayList<>();
        for (RecordingGLES20.Draw draw : RecordingGLES20.draws)
            drawn.add(draw.texture);
        return drawn;
    }

    /** Where the last sprite drawn with this texture was placed: the matrix's x and y translation. */
    private static float[] placeOf(int loadIndex) {
        // The result starts null, so a texture never drawn makes assertArrayEquals fail. Each
        // match overwrites it, so the last draw wins.
        float[] place = null;
        for (RecordingGLES20.Draw draw : RecordingGLES20.draws)
            if (draw.texture == texture(loadIndex))
                place = new float[]{draw.matrix[12], draw.matrix[13]};
        return place;
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose text starts with the
     * prefix, or null.
     */
    private static TextView textStartingWith(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textStartingWith(((ViewGroup) view).getChildAt(i), start);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void click(int id) {
        radar.findViewById(id).performClick();
    }

    /** Taps a check box when it is not already as wanted; the trails box keeps its state between openings. */
    private void check(int id, boolean wanted) {
        // The click happens only when the state differs, so the box ends as wanted whatever state
        // it started in.
        if (((CompoundButton) radar.findViewById(id)).isChecked() != wanted)
            click(id);
    }

    @Test
    public void frameDrawsEachSpriteInPlaceNorthUpAndHeadUp() {
        // These are set on explicitly because the trails box keeps its state from an earlier
        // opening.
        check(R.id.chkRingsOn, true);
        check(R.id.cbTrailsOn, true);
        check(R.id.chkARPAOn, true);
        // The renderer is built without a surface view, so each frame is drawn on the test thread
        // on demand.
        RadarRenderer renderer = new RadarRenderer(radar);
        // The texture log is cleared so the load positions index this renderer's 15 textures.
        // Positions 10 and 14 are unnamed.
        RecordingGLES20.textures.clear();
        renderer.onSurfaceCreated(null, null);
        assertEquals(15, RecordingGLES20.textures.size());
        renderer.onSurfaceChanged(null, 480, 480);
        // The cursor position is static, so it persists into every frame below.
        RadarRenderer.handleTouchPress(0.5f, -0.25f);

        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        List<Integer> expected = new ArrayList<>();
        expected.add(texture(RINGS));
        expected.add(texture(HEADING));
        expected.add(texture(ECHO));   // the target beyond the range shows no echo
        // There are 24 trail draws because each of the two targets gets 12 points, even though
        // only one shows an echo.
        for (int i = 0; i < 24; i++)   // 12 trail points for each included target
            expected.add(texture(TRAIL));
        expected.add(texture(ARROW_RED));
        expected.add(texture(SQUARE_RED));
        expected.add(texture(COMPASS));
        expected.add(texture(PANEL));
        expected.add(texture(SWEEP));
        expected.add(texture(CURSOR));
        assertEquals(expected, drawnTextures());
        // bearing 090 at half the range is to the right of the centre
        assertArrayEquals(new float[]{0.44f, 0f}, placeOf(ECHO), 1e-5f);
        assertArrayEquals(new float[]{0.5f, -0.25f}, placeOf(CURSOR), 1e-5f);

        // head up with heading 090 the same echo is dead ahead; rings, sweep and ARPA can be switched off
        click(R.id.HeadsUp);
        click(R.id.chkRingsOn);
        click(R.id.chkSweepOn);
        click(R.id.chkARPAOn);
        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        // Head up on 090, bearing 090 points straight up, so the x and y of the echo swap.
        assertArrayEquals(new float[]{0f, 0.44f}, placeOf(ECHO), 1e-5f);
        assertFalse(drawnTextures().contains(texture(RINGS)));
        assertFalse(drawnTextures().contains(texture(SWEEP)));
        assertFalse(drawnTextures().contains(texture(ARROW_RED)));
        // There are 29 draws: heading 1, echo 1, trails 24, compass and panel 2, and cursor 1.
        assertEquals(1 + 1 + 24 + 2 + 1, RecordingGLES20.draws.size());

        // the selected target's square, and a white vector once the CPA is outside the limit
        click(R.id.chkARPAOn);
        // Target 0 is selected through the static field, as a cursor press would do.
        RadarScreenClass.shipSelectedToDisplay = 0;
        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        assertTrue(drawnTextures().contains(texture(SQUARE_RED_SELECTED)));
        // On course 225 the CPA exceeds the 1.0 limit, so the vector turns white, while the
        // selected square stays the selected sprite.
        SimulatorActivity.myShip.ShipCourse[0] = 225;
        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        assertTrue(drawnTextures().contains(texture(ARROW_WHITE)));
        assertFalse(drawnTextures().contains(texture(SQUARE_WHITE)));
        // on a collision course the CPA is 0: red
        SimulatorActivity.myShip.ShipBearing[0] = 0;
        SimulatorActivity.myShip.ShipCourse[0] = 180;
        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        assertTrue(drawnTextures().contains(texture(ARROW_RED)));

        // own trail at 60 N, head up on 090: 0.05 degrees east is 3 NM ahead, 0.05 degrees south 3 NM to starboard
        SimulatorActivity.PosLat = 60;
        SimulatorActivity.PosLon = 0;
        SimulatorActivity.Lat[0] = 60;
        SimulatorActivity.Lon[0] = 0.05;
        SimulatorActivity.Lat[1] = 59.95;
        SimulatorActivity.Lon[1] = 0;
        // Set to 2 so the two own positions above are drawn; it is put back to 0 at the end
        // because it is static.
        SimulatorActivity.myShip.Target_Tracker = 2;
        RecordingGLES20.draws.clear();
        renderer.onDrawFrame(null);
        List<float[]> trail = new ArrayList<>();
        for (RecordingGLES20.Draw draw : RecordingGLES20.draws)
            if (draw.texture == texture(TRAIL))
                trail.add(new float[]{draw.matrix[12], draw.matrix[13]});
        // own trail dots are drawn after the targets' trails
        assertArrayEquals(new float[]{0f, 0.22f}, trail.get(trail.size() - 2), 1e-5f);
        assertArrayEquals(new float[]{0.22f, 0f}, trail.get(trail.size() - 1), 1e-5f);
        SimulatorActivity.myShip.Target_Tracker = 0;
    }

    @Test
    public void arpaGivesCpaAndTcpaAndShowsTheSelectedTarget() throws Exception {
        // the documented example: stationary target 5 NM dead ahead, own ship 10 kn on 000
        double[] ahead = RadarRenderer.returnCPAandTCPA(10, 0, 0, 0, 5, 0);
        assertEquals(0, ahead[0], 1e-9);
        assertEquals(30, ahead[1], 1e-9);
        // passing 3 NM off: 4 NM ahead and 3 NM to starboard
        double[] passing = RadarRenderer.returnCPAandTCPA(10, 0, 0, 0, 5, Math.toDegrees(Math.atan2(3, 4)));
        assertEquals(3, passing[0], 1e-9);
        assertEquals(24, passing[1], 1e-9);
        // opening: the same target astern
        double[] opening = RadarRenderer.returnCPAandTCPA(10, 0, 0, 0, 5, 180);
        // A target that is opening gives -1 for both values.
        assertEquals(-1, opening[0], 0);
        assertEquals(-1, opening[1], 0);

        // ARPA on, the cursor put on the target selects it and its readout shows
        click(R.id.chkARPAOn);
        RadarScreenClass.shipSelectedToDisplay = -1;
        // The press lands on target 0's echo position from the frame test.
        RadarRenderer.handleTouchPress(0.44f, 0f);
        // Simulated time advances so the screen's delayed selection and readout updates run.
        SimulatorHost.runFor(1500);
        assertEquals(0, RadarScreenClass.shipSelectedToDisplay);
        TextView readout = textStartingWith(radar.getWindow().getDecorView(), "CPA:");
        assertNotNull(readout);
        // The readout shows CPA to one decimal, TCPA in whole minutes, then course, speed, range
        // to two decimals and a three-digit bearing.
        assertEquals("CPA: 0.5\nTCPA: 35\nCrse: 265\nSpd: 10\nRng: 6.00 Brng: 090", readout.getText().toString());
        assertEquals(View.VISIBLE, readout.getVisibility());

        click(R.id.chkARPAOn);
        SimulatorHost.runFor(700);
        // Turning ARPA off hides the readout after the delayed update runs.
        assertEquals(View.GONE, readout.getVisibility());
    }

    /**
     * Presses, waits for the delayed update, then returns the text of the "Rng:" readout.
     */
    private String cursorReadoutAfterPress(float x, float y) throws Exception {
        RadarRenderer.handleTouchPress(x, y);
        SimulatorHost.runFor(1200);
        return textStartingWith(radar.getWindow().getDecorView(), "Rng:").getText().toString();
    }

    @Test
    public void cursorPressGivesRangeAndBearing() throws Exception {
        // 0.5 up reads 6.9 NM at 000 and 0.435 right reads 6.0 NM, about 13.8 NM per screen unit.
        // The diagonal (-0.435, -0.435) is about 0.615 units, so it reads 8.5 NM at 225.
        assertEquals("Rng: 6.9 NM, Brg: 0.0", cursorReadoutAfterPress(0f, 0.5f));
        assertEquals("Rng: 0.0 NM, Brg: 0.0", cursorReadoutAfterPress(0f, 0f));
        assertEquals("Rng: 6.0 NM, Brg: 90.0", cursorReadoutAfterPress(0.435f, 0f));
        assertEquals("Rng: 6.9 NM, Brg: 180.0", cursorReadoutAfterPress(0f, -0.5f));
        assertEquals("Rng: 8.5 NM, Brg: 225.0", cursorReadoutAfterPress(-0.435f, -0.435f));
        // head up, the screen bearing is turned by the heading
        click(R.id.HeadsUp);
        // Head up on 090, straight up on the screen is bearing 090.
        assertEquals("Rng: 6.9 NM, Brg: 90.0", cursorReadoutAfterPress(0f, 0.5f));
    }

    @Test
    public void withoutOpenGlEs2TheRadarSaysSoAndCloses() {
        // The radar button is clicked only to capture the intent the main screen would start.
        main.get().findViewById(R.id.viewradar).performClick();
        Intent opening = shadowOf(main.get()).getNextStartedActivity();
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty ConfigurationInfo reports no OpenGL ES version, so the radar's version check
        // fails.
        shadowOf(manager).setDeviceConfigurationInfo(new ConfigurationInfo());
        // finishing in onCreate, the screen goes straight to onDestroy
        RadarScreenClass noGles = Robolectric.buildActivity(RadarScreenClass.class, opening).create().get();
        assertEquals("OpenGL ES 2.0 not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(noGles.isFinishing());
    }

    private static void press(Dialog dialog, String action) {
        // The button row is taken as the parent of the view whose text starts with the action.
        // Every child is cast to Button, and the one with exactly that text is clicked.
        ViewGroup buttons = (ViewGroup) textStartingWith(dialog.getWindow().getDecorView(), action).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(action))
                buttons.getChildAt(i).performClick();
    }

    /** Range 6, rings on, sweep off, ARPA on with true vectors, vectors of 12 minutes, one telegraph step up. */
    private void changeEveryControl() {
        select(radar.findViewById(R.id.spinnerrange), "6");
        select(radar.findViewById(R.id.spPlotInterval), "12 min");
        check(R.id.chkRingsOn, true);
        check(R.id.chkSweepOn, false);
        check(R.id.cbTrailsOn, true);
        check(R.id.chkARPAOn, true);
        // True motion is enabled only once ARPA is on, so this click comes after the ARPA box is
        // set.
        click(R.id.TrueMotion);
        click(R.id.HeadsUp);

        // Each action needs the menu box clicked again because the dialog leaves it unchecked.
        click(R.id.chkMenuOn);
        press(ShadowDialog.getLatestDialog(), "Course +10");
        click(R.id.chkMenuOn);
        // From heading 090, +10 then -1 gives the 099 set course checked later.
        press(ShadowDialog.getLatestDialog(), "Course -1");
        click(R.id.chkMenuOn);
        press(ShadowDialog.getLatestDialog(), "Telegraph up");
    }

    @Test
    public void controlsSetTheRadarAndTheActionDialogStepsCourseAndTelegraph() {
        // The radar is reopened after the main screen's simulate button, so the first checks see
        // sweep on and true motion disabled at that opening.
        radar.finish();
        main.get().findViewById(R.id.simulate).performClick();
        radar = openRadarScreen();
        assertTrue(((CompoundButton) radar.findViewById(R.id.chkSweepOn)).isChecked());
        assertFalse(radar.findViewById(R.id.TrueMotion).isEnabled());

        changeEveryControl();
        assertEquals("Range set to 6 NM", ShadowToast.getTextOfLatestToast());
        assertEquals("6", RadarScreenClass.RadarRange);
        assertEquals(12, SimulatorActivity.Vector_Length);
        assertTrue(RadarScreenClass.isRingsOn);
        assertFalse(RadarScreenClass.sweepOn);
        assertTrue(RadarScreenClass.isTrailsOn);
        assertTrue(RadarScreenClass.ARPAIsOn);
        assertTrue(radar.findViewById(R.id.TrueMotion).isEnabled());
        assertTrue(RadarRenderer.plotVectorsAreTrue);
        assertTrue(SimulatorActivity.ShowHeadUp);
        assertEquals(99.0, SimulatorActivity.Set_Course, 0);
        assertEquals(5, SimulatorActivity.Telegraph_Command);
        assertFalse(((CompoundButton) radar.findViewById(R.id.chkMenuOn)).isChecked());
        // past north the course goes round: 355 and 10 is 005
        SimulatorActivity.Set_Course = 355;
        click(R.id.chkMenuOn);
        press(ShadowDialog.getLatestDialog(), "Course +10");
        assertEquals(5.0, SimulatorActivity.Set_Course, 0);
    }

    @Test
    public void backHandsTheSettingsToTheMainScreenForTheNextOpening() throws Exception {
        radar.finish();
        main.get().findViewById(R.id.simulate).performClick();
        radar = openRadarScreen();
        changeEveryControl();
        // Back sets RESULT_OK, and the result is then handed to the main screen as the platform
        // would.
        radar.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        SimulatorHost.returnResult(main.get(), radar);
        // The main screen's telegraph spinner shows the step taken in the dialog.
        assertEquals("DSLAHD", ((Spinner) main.get().findViewById(R.id.spinnertelegraph)).getSelectedItem().toString());

        // The next opening's intent carries the settings changed above as extras.
        main.get().findViewById(R.id.viewradar).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("6", next.getStringExtra("RadarRange"));
        assertTrue(next.getBooleanExtra("Rings", false));
        assertFalse(next.getBooleanExtra("Sweep", true));
        assertTrue(next.getBooleanExtra("ARPA", false));
        assertTrue(next.getBooleanExtra("TruePlotVectors", false));
    }
}
