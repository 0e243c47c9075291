/*
 * Runs an interactive ship-handling and radar-target simulator on one screen. Pressing Start
 * launches worker threads for engine speed and position, rudder servo, heading, port and starboard
 * rate of turn, autopilot, telegraph and target motion, and each thread loops while its static
 * flag holds. The threads share state only through static fields such as Speed, RPM,
 * Rudder_Command, Rudder_Angle, ROT_Port, ROT_Stbd, ActualHeading, PosLat, PosLon and myShip, and
 * they post view updates through Handlers made on the UI thread. onCreate must run first, since it
 * builds myShip, AutoPilotPID and those Handlers. Settings and radar screens return values through
 * onActivityResult, and the target tables are kept in default SharedPreferences.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velviria.collisionavoidance.radar.RadarRenderer;
import com.velviria.collisionavoidance.radar.RadarScreenClass;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Silences an IDE inspection about static fields written from instance code. Nearly all simulator
 * state below is static, so the worker threads, the UI thread and any later instance of this
 * activity read and write the same values.
 */
@SuppressWarnings("AccessToStaticFieldLockedOnInstance")

public class SimulatorActivity extends Activity implements View.OnClickListener, OnTouchListener, OnLongClickListener {

    /**
     * Telegraph orders from full astern to sea speed. An index into this array is shared by
     * Telegraph_Command, TelegraphCommandId, spinnerPosition and the Revolutions table, so index 4
     * is STOP, indices below 4 are astern and 9 is FSPD. The spinner listener uses its item
     * position directly as this index, so the spinner's items are taken to be in this same order.
     */
    private static final String[] TelegraphStrings = {"FAST", "HAST", "SLAST", "DSLAST", "STOP", "DSLAHD", "SLAHD", "HAHD", "FAHD", "FSPD"};
    private static final double Timer_Interval = 2000.0;
    /**
     * Priority given to the speed, rudder, heading, port, starboard and autopilot threads. The
     * telegraph and target threads are started without setting one, so they keep the priority they
     * inherit from the UI thread.
     */
    private final int intPriority = 5;
    public static int Vector_Length = 6;
    /**
     * Own-ship track history in decimal degrees. The UI post in startProgress writes slots 0 to 11
     * through myShip.Target_Tracker, and ResetPlotArray zeroes all fifteen.
     */
    public static final double[] Lat = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final double[] Lon = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Shared holder of the six target slots (range, bearing, course, speed, size, enabled flag,
     * plotted trails) and of the trail sample index. It is created in onCreate before anything
     * reads it.
     */
    public static BuoysTargetsWaypointsClass myShip;
    /**
     * Raised by the target thread while it writes trail samples in clock seconds 1 and 2, and
     * lowered again from second 3 to 59.
     */
    public static boolean isUpdating;
    /**
     * Current telegraph index, written by the spinner listener. The speed and telegraph threads
     * switch on it, and values below 4 mean astern.
     */
    public static int Telegraph_Command = 4;
    public static String arpaAlarmLimit = "1.0";
    public static String TelegraphCommand = "STOP";
    public static String ShipSpeed = "0";
    public static boolean ShowHeadUp;
    /**
     * Own heading in degrees. The heading thread advances it from Rate_Of_Turn and wraps it into
     * 0..359.9.
     */
    public static double ActualHeading;
    /**
     * Elapsed time since Start, split into parts by the speed thread's UI post. The target thread
     * reads intSeconds to time its trail samples.
     */
    public static int intSeconds = 0;
    public static int intHours = 0;
    public static int intMinutes = 0;
    /**
     * Signed rate of turn in degrees per minute, starboard positive. The heading thread adds
     * Rate_Of_Turn / 60 about once a second, so a rate of 30 turns the ship 0.5 degrees each
     * second.
     */
    public static double Rate_Of_Turn = 0.0;
    /**
     * Engine RPM for each telegraph index. Multiplied by Pitch and 0.032397 they give the target
     * speed: 50 RPM gives about 11.96 knots, the sea-speed 69 RPM about 16.50 knots, and STOP
     * gives 0.
     */
    static final double[] Revolutions = {50.0, 45.0, 40.0, 25.0, 0.0, 25.0, 40.0, 45.0, 50.0, 69.0};
    /**
     * Heading the autopilot steers for. The course buttons and the dialog move it in whole degrees
     * and wrap it into 0..359.
     */
    public static double Set_Course = 0.0;
    /**
     * Ship speed in knots, negative when going astern. While running, the speed thread owns it and
     * keeps it at or above -10.
     */
    public static double Speed = 0.0;
    /**
     * Own position in decimal degrees, north and east positive. The speed thread moves it, and
     * ConvertPosn sets it from text.
     */
    public static double PosLat;
    public static double PosLon;
    private static String RudderrateValue;
    private static String RudderLimitValue = "10";
    private static String NumberofMotors = "1";
    public static String Heading = "000";
    private static String ShipCourse = "000.0";
    private static String RadarRange;
    private static String Longitude;
    private static String Latitude;
    private static boolean isRingsOn;
    /**
     * Starts true. Each heading pass sets it to whether Speed and Rate_Of_Turn are both zero with
     * the telegraph on STOP, and while it is true the port and starboard threads stop building
     * turn rate and zero it.
     */
    private static boolean vesselIsNotMoving = true;
    private static double groundCourse;
    private static boolean sweepOn = true;
    private static double distanceTravelled;
    private static String strHours = "0";
    private static String strMinutes = "0";
    private static String strSeconds = "0";
    /**
     * Seconds since the current telegraph order was given, copied from that order's timer on each
     * speed step. The slowing-down curves use it to tell the first steps after a change (below 5)
     * from later ones.
     */
    private static double Measure_Time1 = 0.0;
    /**
     * Advanced by 2 in each speed step and then overwritten with wall-clock milliseconds in the UI
     * post, where it feeds the elapsed-time display.
     */
    private static long Measure_Time2 = 0L;
    private static boolean unitsIsMiles = true;
    /**
     * Load condition, BALLAST or LOADED. It picks the speed curves, the overload margin factor,
     * the turn factors and Tau.
     */
    static int Condition;

    private static final int BALLAST = 0;
    private static final int LOADED = 1;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning screens apart
     * by these values.
     */
    private static final int REQUEST_CODE_STEERING = 10;
    private static final int REQUEST_CODE_RADAR = 20;
    private static final int REQUEST_CODE_GENERALSETTINGS = 30;

    /**
     * Largest rate of turn, in degrees per minute, that the heading thread allows before it cuts
     * Rudder_Limit to Max_Allowed_ROT / Rudder_K. The value 10 gives a limit of about 6.67
     * degrees.
     */
    private static double Max_Allowed_ROT = 10.0;
    /**
     * Actual rudder angle in degrees, starboard positive. The rudder thread moves it toward
     * Rudder_Command at the servo rate.
     */
    private static double Rudder_Angle = 0.0;
    /**
     * Ordered rudder in degrees, starboard positive. The buttons hold it within plus or minus 35,
     * and the rudder thread holds it within Rudder_Limit.
     */
    static double Rudder_Command = 0.0;
    /**
     * Working rudder limit. The rudder thread flips its sign to match Rudder_Command, so it may be
     * negative, and the heading thread swaps it between Rudder_Limit_Settings and the turn-rate
     * cap.
     */
    static double Rudder_Limit = 10.0;
    /**
     * Unsigned rudder limit from the steering settings. The autopilot scales its output to it, and
     * the heading thread copies it back into Rudder_Limit.
     */
    private static double Rudder_Limit_Settings = 10.0;
    /**
     * Turn rate the heading thread expects for the present rudder, speed and telegraph. The rudder
     * thread falls back to Max_ROT / Rudder_K when Rudder_Limit is zero.
     */
    private static double Max_ROT;
    private static double Proportionate_Factor = 0.0;
    /**
     * Propeller pitch used to turn RPM into speed. Pitch * 0.032397 is about 0.2391 knots per RPM,
     * and the constant 4.181909 used elsewhere is close to its inverse, so Speed * 4.181909 is the
     * RPM that matches the current speed.
     */
    static final double Pitch = 7.381;
    private static double Max_Speed;
    /**
     * Time constant in seconds of the exponential turn-rate build-up in the rudder threads. The
     * heading thread sets 30 for ballast and 50 for loaded.
     */
    private static double Tau = 30.0;
    /**
     * Seconds each telegraph order has been held. The telegraph thread zeroes the new order's
     * timer and then sets it to 1, and the speed thread adds 2 per step to the active order's
     * timer only.
     */
    private static double Timer_FullAst = 0.0;
    private static double Timer_HalfAst = 0.0;
    private static double Timer_SlowAst = 0.0;
    private static double Timer_DSLAst = 0.0;
    private static double Timer_STOP = 0.0;
    private static double Timer_DSLAhd = 0.0;
    private static double Timer_SlowAhd = 0.0;
    private static double Timer_HalfAhd = 0.0;
    private static double Timer_FullAhd = 0.0;
    private static double Timer_SeaSpeed = 0.0;
    /**
     * These are not rates but candidate next speeds in knots: the speed step sets Speed to
     * Acceleration when below Max_Speed and to Deceleration when above it. Deceleration_Constant
     * is the point, in minutes, on a slowing-down curve that matched the speed when the order was
     * given.
     */
    private static double Acceleration;
    private static double Deceleration;
    private static double Deceleration_Constant;
    /**
     * Starboard and port parts of the turn rate in degrees per minute. The starboard thread keeps
     * ROT_Stbd at or above zero, the port thread keeps ROT_Port at or below zero, and the heading
     * thread sums them.
     */
    private static double ROT_Stbd = 0.0;
    private static double ROT_Port = 0.0;
    private static double RPM = 0.0;
    /**
     * Seconds the rudder has been held to each side, which feeds the exponential build-up. The
     * autopilot post and the near-zero rudder cases reset them.
     */
    private static double StarboardRudderTime;
    private static double PortRudderTime;
    private static double CounterStarboardRudderTime;
    private static double CounterPortRudderTime;
    /**
     * Loop flags for the worker threads. Each thread runs only while its flag is true, so clearing
     * one ends that thread after its current pass.
     */
    private static boolean StarboardRudderEnabled;
    private static boolean PortRudderEnabled;
    private static boolean AutoPilotEnabled;
    /**
     * Set when RPM runs more than 6 above the RPM that matches the speed. It is cleared when speed
     * comes within 1 knot of Max_Speed, or when load-up completes within the margin.
     */
    private static boolean Engine_Overload;
    /**
     * Load program state for sea speed. Start_Loadup ramps RPM toward 69 and Start_Loaddown ramps
     * it back to 50, slowly unless Bypass_LoadProgram is set.
     */
    private static boolean Start_Loadup = false;
    private static boolean Start_Loaddown = false;
    private static boolean Bypass_LoadProgram;
    /**
     * Number of steering motors running. Each one adds 0.45 degrees per rudder step, so two motors
     * swing the rudder twice as fast.
     */
    private static int Steering_Motors = 1;
    /**
     * Handlers built on the UI thread in onCreate. The worker threads post view updates through
     * them because views may only be changed on that thread.
     */
    private static Handler handlerAutopilot;
    private static Handler handlerFakeTargets;
    private static Handler handlerHeading;
    private static Handler handlerRudder;
    private static Handler handlerSpeed;
    /**
     * Autopilot working values: SV is the set course, PV the heading, Yp and Yd the proportional
     * and derivative terms, and MV the output on a 0..100 scale where 50 means zero rudder.
     */
    private static double PV;
    private static double SV;
    private static double sampleTime;
    private static double Yp;
    private static double Yd;
    private static double MV;
    /**
     * Bodies of the worker threads, kept so onPause can pass them to removeCallbacks.
     */
    private static Runnable runnableFakeTargets;
    private static Runnable runnableAutopilot;
    private static Runnable runnableHeading;
    private static Runnable runnableRudder;
    private static Runnable runnableTelegraph;
    private static Runnable runnableSpeed;
    private ProgressBar pgBRotS;
    private ProgressBar pgBRotP;
    private TextView txtRPM;
    private TextView txtTelgraphWarnings;
    private TextView txtTime;
    private TextView txtROTP;
    private TextView txtROTS;
    private static Handler spinbuttonHandler;
    private TextView txtDistUnits;
    /**
     * One-shot flags from the spinner listener: Up for a move toward ahead, Down for a move toward
     * astern. The telegraph thread applies the change once and then clears the flag.
     */
    private static boolean ButtonTelegraphDown;
    private static boolean ButtonTelegraphUp;
    /**
     * Run flag for the speed, rudder and heading threads. It is set before they start and cleared
     * by Stop or by reset.
     */
    public static boolean simulatorIsRunning;
    public static boolean scenarioEditorIsActive;
    /**
     * Loop flag for the telegraph thread, set on Start and cleared on Stop.
     */
    private static boolean spinButtonsEnabled;
    /**
     * Wall-clock milliseconds at Start; the elapsed-time display counts from it.
     */
    private static long startTime = 0L;
    private static final double StarboardRudderInterval = 200.0;
    private static final double PortRudderInterval = 200.0;
    private static final long simulatorTimerConstant = 2000L;
    /**
     * Autopilot pass gap: 1000 / 100 = 10 ms minimum between passes, and each pass is followed by
     * a 1 s sleep.
     */
    private static final long autoPilotTimerConstant = 1000L;
    /**
     * Rudder servo timing: passes are at least 500 / 50 = 10 ms apart, each followed by a 500 ms
     * sleep, so the rudder steps twice a second.
     */
    private static final long rudderControllerTimerConstant = 500L;
    /**
     * Heading timing: 1000 / 100 = 10 ms minimum gap, while the loop itself sleeps a literal 1000
     * ms.
     */
    private static final long headingTimerConstant = 1000L;
    /**
     * Starboard and port turn-rate timing: 200 / 20 = 10 ms gap and a 200 ms sleep, and 0.2 s is
     * added to the rudder hold time on each pass.
     */
    private static final long rudderStbdTimerConstant = 200L;
    private static final long rudderPortTimerConstant = 200L;
    /**
     * Engine message shared by the speed and telegraph threads: empty, overload, loadup, loaddown
     * or bypass. The UI posts choose the text colour from this value.
     */
    private static String telegraphWarnings = "";
    private static boolean plotVectorsAreTrue;
    /**
     * Telegraph index set by the spinner listener alongside Telegraph_Command. The heading thread
     * reads this one for its turn factors and for the stopped-vessel test.
     */
    private static int TelegraphCommandId = 4;
    /**
     * Degrees-to-radians factor, close to pi / 180.
     */
    private static final double RADIANS = 0.017453292519444445;
    /**
     * Turn rate per degree of rudder. A rudder angle times 1.5 is the steady turn rate the rudder
     * threads build toward, so 10 degrees of rudder aims at 15 degrees per minute.
     */
    private static final double Rudder_K = 1.5;
    private static String strLatitude = "00 00.000 N";
    private static String strLongitude = "000 00.000 E";
    private static boolean ARPAIsOn;
    /**
     * Spinner index of TelegraphCommand, selected again when the views are rebuilt or the order
     * changes.
     */
    private static int spinnerPosition;
    /**
     * Static, so the demo screen opens at most once while the process lives, even if the activity
     * is recreated.
     */
    private static boolean demoShown = false;
    TextView course;
    private TextView heading;
    private TextView latitude;
    private TextView longitude;
    private TextView textSpeed;
    private TextView textDist;
    TextView rudderPort;
    TextView rudderStbd;
    private Button btnruddersettings;
    private Button btnAutoPilot;
    private Button btnAbout;
    private Button btnnetwork;
    private Button btnScenarios;
    private Button viewradar;
    private Button setvalues;
    private Button simulate;
    Button crsup;
    Button crsdwn;
    Button rudderToS;
    Button rudderToP;
    private Button automatic;
    private Button btnbypass;
    private Button btnreset;
    private Button btnArpa;
    private String btnAutopilotSetManual;
    private String btnAutopilotSetAuto;
    private Context myContext;
    private boolean isPortrait;
    private String inputTextResult1 = "";
    /**
     * Decimal separator of the default locale. When it is a comma, the zero-speed text uses the
     * non-US resource.
     */
    char separator;
    /**
     * True while the autopilot steers. The automatic button toggles it, and Stop turns it back off
     * through that button.
     */
    static boolean steeringIsAuto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title and fullscreen settings are made before setContentView, because window
        // features cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Orientation comes from the isPortrait preference, defaulting to portrait.
        // onActivityResult applies it again after the settings screens.
        isPortrait = SP.getBoolean("isPortrait", true);
        if (isPortrait){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        setContentView(R.layout.mainvertical);

        myContext = this;

        // Each view is looked up and given this activity as its click listener, and onClick
        // dispatches on the view id. onConfigurationChanged repeats this binding after it replaces
        // the layout.
        course = findViewById(R.id.course);
        course.setOnClickListener(this);

        heading = findViewById(R.id.heading);
        heading.setOnClickListener(this);

        txtRPM = findViewById(R.id.txtRPM);
        txtTelgraphWarnings = findViewById(R.id.txtTelgraphWarnings);
        txtTime = findViewById(R.id.txtTime);
        txtDistUnits = findViewById(R.id.txtDistUnits);

        rudderPort = findViewById(R.id.rudderPort);
        rudderStbd = findViewById(R.id.rudderStbd);

        txtROTP = findViewById(R.id.txtROTP);
        txtROTS = findViewById(R.id.txtROTS);

        textSpeed = findViewById(R.id.textSpeed);
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        textDist = findViewById(R.id.textDist);

        viewradar = findViewById(R.id.viewradar);
        viewradar.setOnClickListener(this);

        btnAbout = findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(this);

        btnruddersettings = findViewById(R.id.btnruddersettings);
        btnruddersettings.setOnClickListener(this);

        setvalues = findViewById(R.id.setvalues);
        setvalues.setOnClickListener(this);

        simulate = findViewById(R.id.simulate);
        simulate.setOnClickListener(this);

        crsup = findViewById(R.id.crsup);
        crsup.setOnClickListener(this);

        crsdwn = findViewById(R.id.crsdwn);
        crsdwn.setOnClickListener(this);

        rudderToS = findViewById(R.id.rudderToS);
        rudderToS.setOnClickListener(this);

        rudderToP = findViewById(R.id.rudderToP);
        rudderToP.setOnClickListener(this);

        automatic = findViewById(R.id.automatic);
        automatic.setOnClickListener(this);

        btnAutoPilot = findViewById(R.id.btnAutoPilot);
        btnAutoPilot.setOnClickListener(this);

        btnScenarios = findViewById(R.id.btnScenarios);
        btnScenarios.setOnClickListener(this);

        btnnetwork = findViewById(R.id.btnnetwork);
        btnnetwork.setOnClickListener(this);

        btnbypass = findViewById(R.id.btnbypass);
        btnbypass.setOnClickListener(this);

        btnreset = findViewById(R.id.btnreset);
        btnreset.setOnClickListener(this);
        btnreset.setEnabled(true);

        btnArpa = findViewById(R.id.btnArpa);
        btnArpa.setOnClickListener(this);

        pgBRotP = findViewById(R.id.pgBRotP);
        // The port turn-rate bar is rotated 180 degrees so that it fills away from the starboard
        // bar.
        pgBRotP.setRotation(180f);

        pgBRotS = findViewById(R.id.pgBRotS);

        // Steering starts in manual: the rudder buttons are live and the course buttons stay off
        // until the automatic button is pressed.
        rudderToS.setEnabled(true);
        rudderToP.setEnabled(true);
        crsup.setEnabled(false);
        crsdwn.setEnabled(false);

        Resources resources = getResources();

        // Labels for the automatic button. The "manual" text is shown while the autopilot steers,
        // and the "auto" text while steering is manual.
        btnAutopilotSetManual = resources.getString(R.string.strmansteering);
        btnAutopilotSetAuto = resources.getString(R.string.strautosteering);

        // myShip must exist before initializeFakeTargets clears its arrays, and AutoPilotPID must
        // exist before Initialise_Controllers fills its gains. Both are static and are replaced on
        // every onCreate.
        myShip = new BuoysTargetsWaypointsClass();
        initializeFakeTargets();

        AutoPilotPID = new PIDControllerClass();

        Initialise_Controllers();

        // Holding course-up starts a java.util.Timer that, after 100 ms and then every 200 ms,
        // adds one degree while the button is held and enabled. The timer cancels itself once the
        // button is released. Returning true consumes the long press, so no extra click is
        // delivered on release.
        crsup.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                Timer incheading = new Timer();
                incheading.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's own thread, so the view change goes through
                        // updateSetCourseDisplay, which posts it to the main looper.
                        if (crsup.isPressed() && (crsup.isEnabled())) {
                            Set_Course += 1;

                            // Keeps Set_Course in 0..359: 359 plus 1 becomes 0.
                            if (Set_Course > 359) {
                                Set_Course = 0;
                            }
                            if (Set_Course < 0) {
                                Set_Course += 360;
                            }

                            // Picks the rudder side for the shorter turn. With heading 350 and
                            // course 10, the course is 340 below the heading, more than 180, so
                            // the rudder goes to starboard (+Rudder_Limit) through north. With
                            // heading 90 and course 80, the gap is 10, giving port
                            // (-Rudder_Limit). Equal values leave Rudder_Command unchanged.
                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)
                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)
                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)
                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)
                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));
                            }

                            updateSetCourseDisplay(course);
                        }

                        // Once the button is up the timer stops for good; a new long press creates
                        // a new timer.
                        if (crsup.isPressed() == false) {
                            incheading.cancel();
                            incheading.purge();
                        }

                    }
                }, 100, 200);
                return true;
            }
        });

        // Same as course-up but one degree less per 200 ms. Only the lower wrap is needed here, so
        // -1 becomes 359.
        crsdwn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                Timer decheading = new Timer();
                decheading.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (crsdwn.isPressed() && (crsdwn.isEnabled())) {
                            Set_Course -= 1;

                            if (Set_Course < 0.0) {
                                Set_Course += 360;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)
                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)
                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));

                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)

                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)

                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));
                            }

                            updateSetCourseDisplay(course);
                        }

                        if (crsdwn.isPressed() == false) {
                            decheading.cancel();
                            decheading.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });

        // Holding port rudder steps Rudder_Command down by one degree per 200 ms, stopping at -35.
        // In manual steering the (int) cast drops any fraction toward zero, so -2.6 becomes -3.6
        // and then -3.
        rudderToP.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                Timer rudderPortTimer = new Timer();
                rudderPortTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (rudderToP.isPressed() && (rudderToP.isEnabled())) {
                            Rudder_Command -= 1.0;
                            if (Rudder_Command < -35.0) Rudder_Command = -35.0;
                            if (!AutoPilotEnabled) Rudder_Command = (int) Rudder_Command;
                            // updateRudderDisplay writes only the zero marks; any other angle is
                            // drawn by the rudder thread's own posts.
                            updateRudderDisplay(rudderStbd, rudderPort);
                        }

                        if (rudderToP.isPressed() == false) {
                            rudderPortTimer.cancel();
                            rudderPortTimer.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });

        // Starboard counterpart of the port long press: one degree up per 200 ms, capped at +35.
        rudderToS.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                Timer rudderStbdTimer = new Timer();
                rudderStbdTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (rudderToS.isPressed() && (rudderToS.isEnabled())) {
                            Rudder_Command += 1.0;
                            if (Rudder_Command > 35.0) Rudder_Command = 35.0;
                            if (!AutoPilotEnabled) Rudder_Command = (int) Rudder_Command;
                            updateRudderDisplay(rudderStbd, rudderPort);
                        }

                        if (rudderToS.isPressed() == false) {
                            rudderStbdTimer.cancel();
                            rudderStbdTimer.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });

        // Fresh defaults for a new activity; most of them are overwritten from preferences below.
        RudderrateValue = "10";
        RudderLimitValue = "10";
        NumberofMotors = "1";
        Heading = "000";
        ShipCourse = "000";
        Set_Course = 0.0;
        ActualHeading = 0.0;
        groundCourse = 0.0;
        ShipSpeed = "0";
        RadarRange = "12";
        isRingsOn = false;
        sweepOn = true;
        distanceTravelled = 0;
        TelegraphCommand = "STOP";
        strLatitude = "00 00.00 N";
        strLongitude = "000 00.00 E";
        PosLat = 0;
        PosLon = 0;
        NumberofMotors = "1";
        simulatorIsRunning = false;

        // The spinner lists the telegraph orders. Its listener turns a change of selection into
        // the Up or Down flag for the telegraph thread.
        final Spinner spinner = findViewById(R.id.spinnertelegraph);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.telegraph_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        // getPosition finds the adapter item equal to TelegraphCommand, and the result is also
        // kept in spinnerPosition.
        spinner.setSelection(spinnerPosition = adapter.getPosition(TelegraphCommand));

        // Created here on the UI thread, so each Handler posts to the main looper. They must exist
        // before Start, because the worker threads post through them from their first pass.
        handlerSpeed = new Handler();
        handlerAutopilot = new Handler();
        handlerRudder = new Handler();
        StarboardRudder = new Handler();
        PortRudder = new Handler();
        handlerHeading = new Handler();
        spinbuttonHandler = new Handler();
        handlerFakeTargets = new Handler();

        // Loads the six target slots from keys range0 to width5 and target0 to target5. A comma
        // becomes a point before parsing, so "1,5" reads as 1.5. Text with no digit, or text that
        // fails to parse, stores 0.
        for (int i = 0; i < 6; i++) {
            String string = SP.getString("range" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipRange[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipRange[i] = 0;
                }
            } else {
                myShip.ShipRange[i] = 0;
            }

            string = SP.getString("bearing" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipBearing[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipBearing[i] = 0;
                }
            } else {
                myShip.ShipBearing[i] = 0;
            }

            string = SP.getString("course" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipCourse[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipCourse[i] = 0;
                }
            } else {
                myShip.ShipCourse[i] = 0;
            }

            string = SP.getString("speed" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipSpeed[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipSpeed[i] = 0;
                }
            } else {
                myShip.ShipSpeed[i] = 0;
            }

            string = SP.getString("length" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipLength[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipLength[i] = 0;
                }
            } else {
                myShip.ShipLength[i] = 0;
            }

            string = SP.getString("width" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipWidth[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipWidth[i] = 0;
                }
            } else {
                myShip.ShipWidth[i] = 0;
            }

            string = "target" + String.format(Locale.US, "%d", i);
            myShip.Targets[i] = SP.getBoolean(string, false);
        }


        // Stored position strings in "degrees minutes hemisphere" form. Commas become points so
        // that ConvertPosn can parse the minutes.
        strLatitude = SP.getString("Latitude", "00 00.000 N");
        if (strLatitude != null) strLatitude = strLatitude.replace(",", ".");
        else strLatitude = "00 00.000 N";

        strLongitude = SP.getString("Longitude", "000 00.000 E");
        if (strLongitude != null) strLongitude = strLongitude.replace(",", ".");
        else strLongitude = "000 00.000 E";


        boolean showDemo = SP.getBoolean("ShowDemo", true);

        // Load condition is saved as an int; BALLAST is the default.
        Condition = SP.getInt("Condition", BALLAST);

        arpaAlarmLimit = SP.getString("ARPALimit", "0");

        latitude.setText(strLatitude);
        longitude.setText(strLongitude);
        // ConvertPosn looks at the last letter of its string, so one call sets PosLat and the
        // other sets PosLon.
        ConvertPosn(strLatitude);
        ConvertPosn(strLongitude);

        // RPM starts at the table value for the stored order. The lookup needs the stored text to
        // be one of TelegraphStrings.
        TelegraphCommand = SP.getString("TelegraphCommand", "STOP");
        int Index = Arrays.asList(TelegraphStrings).indexOf(TelegraphCommand);
        RPM = Revolutions[Index];

        // Speed comes from the stored text. If the parse fails, Speed becomes zero and the zero
        // text matching the decimal separator is shown; text without any digit leaves Speed and
        // the display untouched.
        ShipSpeed = SP.getString("ShipSpeed", "0");
        if (ShipSpeed != null) ShipSpeed = ShipSpeed.replace(",", ".");
        else ShipSpeed = "0";

        if (ShipSpeed.matches(".*\\d.*")) {
            try {
                Speed = Double.parseDouble(ShipSpeed);
                String str = String.format(Locale.getDefault(), "%.2f", Speed) + " kts";
                textSpeed.setText(str);
            } catch (Exception e) {
                Speed = 0.0;
                if (separator == ',')
                    textSpeed.setText(R.string.zerospeednonus);
                else
                    textSpeed.setText(R.string.zerospeed);
            }
        }

        // Heading text is parsed as a float; no digit, or a failed parse, gives 0.
        Heading = SP.getString("Heading", "0");
        if (Heading != null) Heading = Heading.replace(",", ".");
        else Heading = "0";
        if (Heading.matches(".*\\d.*")) {
            try {
                ActualHeading = Float.parseFloat(Heading);
            } catch (Exception e) {
                ActualHeading = 0.0;
            }
        } else {
            Heading = "0";
            ActualHeading = 0.0;
        }

        // The set course starts equal to the heading, and both labels show one decimal, so 45
        // reads "crs: 45.0".
        Set_Course = ActualHeading;
        String courseString = "crs: " + String.format(Locale.getDefault(), "%03.1f", Set_Course);
        course.setText(courseString);

        String headingString = "hdg:  " + String.format(Locale.getDefault(), "%03.1f", ActualHeading);
        heading.setText(headingString);

        // The radar renderer gets the heading truncated to a three-digit integer, so 45.7 becomes
        // "045".
        RadarRenderer.Heading = String.format(Locale.getDefault(), "%03d", (int) ActualHeading);

        // Any stored value other than Miles selects metres.
        String str = SP.getString("UnitsUsed", "Miles");
        if (str == null)
            str = "Miles";
        unitsIsMiles = str.equals("Miles");


        // Selects the spinner item whose index matches TelegraphCommand in TelegraphStrings,
        // replacing the adapter lookup above.
        for (int i = 0; i < 10; i++) {
            if (TelegraphCommand.equals(TelegraphStrings[i])) {
                spinnerPosition = i;
                spinner.setSelection(i);
                break;
            }
        }

        // Opens the demo once per process when the ShowDemo preference allows it.
        if (showDemo && !demoShown) {
            demoShown = true;
            Intent SimulatorDemo = new Intent(getApplicationContext(), DemoActivity.class);
            startActivityForResult(SimulatorDemo, 0);
        }

    }

    /**
     * Callable from the Timer threads: it builds a main-looper Handler and posts the text change,
     * because views may only change on the UI thread.
     */
    final void updateSetCourseDisplay(final TextView courseView) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            String courseStr = "crs: " + String.format(Locale.US, "%03.1f", Set_Course);
            courseView.setText(courseStr);
        });

    }

    /**
     * Posts to the main looper. It writes the zero marks only when Rudder_Command is exactly 0 and
     * leaves other angles to the rudder thread.
     */
    final void updateRudderDisplay(final TextView rudderStbd, final TextView rudderPort) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (Rudder_Command == 0) {
                rudderStbd.setText(R.string.zerostbd);
                rudderPort.setText(R.string.zeroport);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the stored thread bodies from their handlers when the activity pauses. The
        // worker loops themselves end only when their flags are cleared.
        cleanUpHandlers();
    }

    @Override
    public void finish() {

        // If the simulator is running, a programmatic Stop clears the loop flags first so the
        // threads end. Then every queued post is dropped before the activity closes.
        if (simulate.getText().equals("Stop"))
            simulate.performClick();
        cleanUpHandlersAndMessages();

        // moveTaskToBack(true) sends the whole task to the background as the activity finishes.
        moveTaskToBack(true);
        super.finish();
    }

    private void cleanUpHandlers() {
        handlerAutopilot.removeCallbacks(runnableAutopilot);
        handlerSpeed.removeCallbacks(runnableSpeed);
        handlerRudder.removeCallbacks(runnableRudder);
        PortRudder.removeCallbacks(runnablePortRudder);
        StarboardRudder.removeCallbacks(runnableStbdRudder);
        handlerHeading.removeCallbacks(runnableHeading);
        spinbuttonHandler.removeCallbacks(runnableTelegraph);
        handlerFakeTargets.removeCallbacks(runnableFakeTargets);

    }

    /**
     * A null token makes removeCallbacksAndMessages drop everything queued on each handler,
     * including the lambdas the threads posted.
     */
    private void cleanUpHandlersAndMessages() {
        handlerAutopilot.removeCallbacksAndMessages(null);
        handlerSpeed.removeCallbacksAndMessages(null);
        handlerRudder.removeCallbacksAndMessages(null);
        PortRudder.removeCallbacksAndMessages(null);
        StarboardRudder.removeCallbacksAndMessages(null);
        handlerHeading.removeCallbacksAndMessages(null);
        spinbuttonHandler.removeCallbacksAndMessages(null);
        handlerFakeTargets.removeCallbacksAndMessages(null);
    }

    /**
     * Starts the engine-and-speed thread. In each step, about 2 s apart, it ramps RPM for the load
     * program, checks for overload, advances the active order's timer, works out the target
     * Max_Speed, moves Speed one step along the curve for the order and load condition, subtracts
     * speed lost in turning and moves the position. It then posts the display of speed, distance,
     * position, warnings, RPM and elapsed time, and samples the own-ship track.
     */
    private void startProgress() {

        runnableSpeed = () -> {
            long oldTime = System.currentTimeMillis();
            double dt;

            try {
                // Starts from the speed text, so a speed entered on the settings screen takes
                // effect. A bad number keeps the current Speed.
                Speed = Float.parseFloat(ShipSpeed.replace(",", "."));
            } catch (NumberFormatException ignored) {
            }

            groundCourse = ActualHeading;
            double RevCoeff = 0.0;
            dt = 0.0;
            // time on the speed curve one step (2 s) ahead of the current speed
            double dtNext = 0.0;
            double MeasTime_sec;
            double b;

            // oldTime is taken before the 2 s sleep, so after the first step every pass finds far
            // more than 10 ms gone and runs a step. timeDiff is therefore about 2000 ms, and it
            // drives the distance below.
            while (simulatorIsRunning) {
                long time = System.currentTimeMillis();
                double timeDiff = time - oldTime;

                if (timeDiff >= 10) {

                    // Load-up adds 0.011111 RPM per step, so going from 50 to 69 RPM takes about
                    // 1710 steps, close to an hour at 2 s a step. With bypass it adds 1/30 per
                    // step, about 19 minutes in total. Reaching 69 ends the ramp.
                    if (Start_Loadup) {
                        if (Bypass_LoadProgram) {
                            RPM += 1.0 / 30.0;
                        } else
                            RPM += 0.011111;
                        if (RPM > 69.0) {
                            RPM = 69.0;
                            if (!Bypass_LoadProgram) {
                                telegraphWarnings = "";
                            } else {
                                telegraphWarnings = "bypass";
                            }

                            Start_Loadup = false;
                        }

                    }

                    // Load-down ramps the other way at the same rates. It snaps to 50 once RPM is
                    // within 0.1 of it and clears the warning.
                    if (Start_Loaddown) {
                        if (Bypass_LoadProgram) {
                            RPM -= 1.0 / 30.0;
                        } else
                            RPM -= 0.011111;
                        if (RPM <= 50.1) {
                            RPM = 50.0;
                            telegraphWarnings = "";
                            Start_Loaddown = false;
                        } else if (!Bypass_LoadProgram) {
                            telegraphWarnings = "loaddown";
                        } else {
                            telegraphWarnings = "bypass";
                        }
                    }

                    // Above 50.1 RPM the engine is checked against speed. RPM - 4.181909 * Speed *
                    // RevCoeff is the RPM margin over what the present speed needs, with a factor
                    // of 1.1 when loaded. In ballast, 60 RPM at 13 knots leaves 60 - 54.36 = 5.64,
                    // under 6, so no overload. At 12 knots it leaves 9.82, so the warning is set
                    // and RPM drops by 0.1.
                    if (RPM > 50.1) {
                        if (Condition == LOADED) {
                            RevCoeff = 1.1;
                        }
                        if (Condition == BALLAST) {
                            RevCoeff = 1.0;
                        }

                        if (RPM - 4.181909 * Speed * RevCoeff < 6.0) {
                            // Within the margin, a sea-speed order still below 69 RPM starts
                            // load-up again.
                            if ((Telegraph_Command == 9) && (RPM < 69.0)) {
                                Start_Loadup = true;
                            }

                            if (Start_Loadup && (RPM >= 69.0)) {
                                Start_Loadup = false;
                                telegraphWarnings = "";
                                Engine_Overload = false;
                            }

                            if (Start_Loaddown && (RPM > 50.0)) {
                                telegraphWarnings = "loaddown";
                            }

                        }

                        if (!(RPM - Speed * 4.181909 * RevCoeff < 6.0)) {
                            if (RPM > 50.0) {
                                telegraphWarnings = "overload";
                                Engine_Overload = true;
                                RPM -= 0.1;
                            }
                        }

                        // Chooses the message. During load-up it is loadup unless overload or
                        // bypass applies; during load-down it is loaddown unless overloaded. With
                        // neither ramp running and no overload, the message clears.
                        if (Start_Loadup && (RPM < 69.0)) {
                            if (!Engine_Overload && !Bypass_LoadProgram) {
                                telegraphWarnings = "loadup";
                            } else {
                                if (Engine_Overload) {
                                    telegraphWarnings = "overload";
                                } else {
                                    telegraphWarnings = "bypass";
                                }
                            }
                        } else if (Start_Loaddown && (RPM > 50.0) && (!Engine_Overload)) {
                            telegraphWarnings = "loaddown";
                        } else if (!Start_Loaddown && !Start_Loadup && !Engine_Overload) {
                            telegraphWarnings = "";
                        }

                    }
                    else if (!Start_Loadup && !Start_Loaddown) {
                        // At or below 50.1 RPM nothing is checked for overload. With no ramp
                        // running, the message is empty, or bypass when the load program is
                        // bypassed.
                        if (!Bypass_LoadProgram) {
                            telegraphWarnings = "";
                        } else {
                            telegraphWarnings = "bypass";
                        }
                    }

                    Measure_Time2 = (int) (Measure_Time2 + 2.0);
                    // Adds the 2 s step to the active order's timer and copies it to
                    // Measure_Time1. The telegraph thread set that timer to 1 on the change, so
                    // the first step after a change sees 3 and the second sees 5.
                    switch (Telegraph_Command) {
                        case 0:
                            Timer_FullAst += 2.0;
                            Measure_Time1 = Timer_FullAst;
                            break;

                        case 1:
                            Timer_HalfAst += 2.0;
                            Measure_Time1 = Timer_HalfAst;
                            break;

                        case 2:
                            Timer_SlowAst += 2.0;
                            Measure_Time1 = Timer_SlowAst;
                            break;

                        case 3:
                            Timer_DSLAst += 2.0;
                            Measure_Time1 = Timer_DSLAst;
                            break;

                        case 4:
                            Timer_STOP += 2.0;
                            Measure_Time1 = Timer_STOP;
                            break;

                        case 5:
                            Timer_DSLAhd += 2.0;
                            Measure_Time1 = Timer_DSLAhd;
                            break;

                        case 6:
                            Timer_SlowAhd += 2.0;
                            Measure_Time1 = Timer_SlowAhd;
                            break;

                        case 7:
                            Timer_HalfAhd += 2.0;
                            Measure_Time1 = Timer_HalfAhd;
                            break;

                        case 8:
                            Timer_FullAhd += 2.0;
                            Measure_Time1 = Timer_FullAhd;
                            break;

                        case 9:
                            Timer_SeaSpeed += 2.0;
                            Measure_Time1 = Timer_SeaSpeed;
                            break;
                    }

                    // astern commands give a negative target speed
                    if (Telegraph_Command >= 4) b = 1.0;
                    else b = -1.0;

                    // Target speed from RPM, rounded to 2 places and negative astern. HAHD at 45
                    // RPM gives 10.76, SLAHD at 40 gives 9.56, DSLAHD at 25 gives 5.98, FAHD at 50
                    // gives 11.96, FSPD at 69 gives 16.50 and FAST at 50 gives -11.96. These are
                    // close to the acceleration caps used below.
                    Max_Speed = Round(b * RPM * Pitch * 0.032397, 2);
                    // When loaded, the target is capped at 15, and a target between 12.05 and 15
                    // is divided by 1.1. So 14 becomes 12.73, while 16.50 is cut to 15 and then
                    // left as is.
                    if (Condition == LOADED && (Max_Speed > 15.0))
                        Max_Speed = 15.0;
                    if (Condition == LOADED && (Max_Speed > 12.05) && (Max_Speed < 15.0))
                        Max_Speed = Max_Speed / 1.1;

                    // Ballast curves. Acceleration and Deceleration here are candidate next
                    // speeds; the choice between them is made after both load conditions.
                    if (Condition == BALLAST) {

                        // At sea speed, during load-up Acceleration is the speed the present RPM
                        // gives. Afterwards speed creeps up 1/150 knot per step while RPM rises
                        // 0.022222 per step toward 69.
                        if (Telegraph_Command == 9) {

                            if (Start_Loadup && (RPM > 50.0)) {
                                Acceleration = RPM * Pitch * 0.032397;
                            }

                            if (!Start_Loadup) {
                                Acceleration = Speed + (1.0 / 150.0);
                                RPM += 0.022222;
                                if (RPM > 69.0) {
                                    RPM = 69.0;
                                    if (!Engine_Overload)
                                        telegraphWarnings = "";
                                }

                            }

                            // Finds the present speed on the ballast acceleration curve, with dt
                            // in minutes stepped one second at a time (x / 60). Below 6.86 knots
                            // the cubic is used, which reaches 6.86 at dt = 15, the end of the
                            // 901-step search; above that, the quadratic starting at 6.86 is used.
                            // dtNext is 2 s further along the curve. From rest, dt is 0 and the
                            // curve at dtNext gives about 0.005 knots.
                            if (Speed < 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -0.0037 * dt * dt + dt * 0.076 * dt + dt * 0.1501;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }
                            if (Speed >= 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * 0.0143 * dt + dt * 0.2029 + 6.86;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }

                            // Within half a knot of the target, the slowing candidate is the
                            // steady speed for this RPM. Further above the target, speed falls
                            // 0.01 per step.
                            if (Math.abs(Speed - Max_Speed) <= 0.5) {
                                Deceleration = RPM * Pitch * 0.032397;

                            }
                            if ((Math.abs(Speed - Max_Speed) > 0.5) && (Speed > Max_Speed)) {
                                Deceleration = Speed - 0.01;

                            }
                            // Below 6.86 knots the curve value at dtNext wins, and above 6.86 it
                            // also wins while RPM is under 51. Otherwise speed rises 0.01 per
                            // step. Acceleration is held at 16.5 near full RPM.
                            if ((Speed < Max_Speed) && (RPM >= 51.0)) {
                                Acceleration = Speed + 0.01;
                            }
                            if (Speed < 6.86) {
                                Acceleration = dtNext * -0.0037 * dtNext * dtNext + dtNext * 0.076 * dtNext + dtNext * 0.1501;
                            }
                            if ((Speed >= 6.86) && RPM < 51.0) {
                                Acceleration = dtNext * 0.0143 * dtNext + dtNext * 0.2029 + 6.86;
                            }

                            if ((Acceleration >= 16.49) && (RPM >= 69.0)) {
                                Acceleration = 16.5;
                            }

                        }
                        // Full ahead follows the same curves, but the curve above 6.86 knots
                        // applies only at exactly 50 RPM, where Acceleration is also capped at
                        // 11.95.
                        if (Telegraph_Command == 8) {
                            if (Speed < 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -0.0037 * dt * dt + dt * 0.076 * dt + dt * 0.1501;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }
                            if (Speed >= 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * 0.0143 * dt + dt * 0.2029 + 6.86;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }

                            if (Math.abs(Speed - Max_Speed) <= 0.5) {
                                Deceleration = RPM * Pitch * 0.032397;

                            }

                            if ((Math.abs(Speed - Max_Speed) > 0.5) && (Speed > Max_Speed)) {
                                Deceleration = Speed - 0.01;

                            }

                            if (Speed < Max_Speed) {
                                Acceleration = Speed + 0.01;
                            }
                            if (Speed < 6.86) {
                                Acceleration = dtNext * -0.0037 * dtNext * dtNext + dtNext * 0.076 * dtNext + dtNext * 0.1501;
                            }
                            if ((Speed >= 6.86) && (RPM == 50.0)) {
                                Acceleration = dtNext * 0.0143 * dtNext + dtNext * 0.2029 + 6.86;
                            }

                            if ((Acceleration >= 11.95) && (RPM == 50.0)) {
                                Acceleration = 11.95;
                            }

                        }

                        // Half ahead. On the first step after the order (Measure_Time1 below 5),
                        // the search finds where the present speed lies on the slowing curve that
                        // starts at 12 knots and stores that point in Deceleration_Constant.
                        if (Telegraph_Command == 7) {
                            if (Measure_Time1 < 5.0) {
                                for (int x = 0; x < 661; x++) {
                                    dt = x / 60.0;
                                    b = 0.009 * dt * dt - 0.1946 * dt + 12.0;
                                    if (b <= Speed) {
                                        break;
                                    }
                                }
                                Deceleration_Constant = dt;
                            }

                            if (Speed < 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -0.0037 * dt * dt + dt * 0.076 * dt + dt * 0.1501;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }
                            if (Speed >= 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * 0.0143 * dt + dt * 0.2029 + 6.86;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }

                            // MeasTime_sec is the position on that curve in minutes: the stored
                            // offset plus the seconds since the order divided by 60. With a speed
                            // of 11.5 matched at offset 3.0, 60 s into the order gives 4.0, and
                            // the curve gives 0.009 * 16 - 0.1946 * 4 + 12 = 11.37 knots.
                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            // Above 12 knots the curve does not apply, and speed drops 0.01 per
                            // step instead.
                            if (Speed <= 12.0) {
                                Deceleration = 0.009 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.1946 + 12.0;
                            }
                            if (Speed > 12.0) {
                                Deceleration = Speed - 0.01;
                            }

                            if (Speed < 6.86) {
                                Acceleration = dtNext * -0.0037 * dtNext * dtNext + dtNext * 0.076 * dtNext + dtNext * 0.1501;
                            }
                            if (Speed >= 6.86) {
                                Acceleration = dtNext * 0.0143 * dtNext + dtNext * 0.2029 + 6.86;
                            }

                            // Acceleration is capped at 10.76, the half-ahead target from 45 RPM.
                            if (Acceleration > 10.76) {
                                Acceleration = 10.76;
                            }

                        }

                        // Slow ahead uses a slowing curve starting at 10.74 knots and a search of
                        // up to 23 minutes for the offset. Acceleration is capped at 9.56, the
                        // slow-ahead target.
                        if (Telegraph_Command == 6) {
                            if (Measure_Time1 < 5.0) {
                                for (int x = 0; x < 1381; x++) {
                                    dt = x / 60.0;
                                    b = 0.0064 * dt * dt - 0.2986 * dt + 10.74;
                                    if (b <= Speed) {
                                        break;
                                    }
                                }
                                Deceleration_Constant = dt;
                            }


                            if (Speed < 6.86) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -0.0037 * dt * dt + dt * 0.076 * dt + dt * 0.1501;

                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }
                            if (Speed >= 6.86) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = dt * 0.0143 * dt + dt * 0.2029 + 6.86;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }


                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            if (Speed <= 12.0) {
                                Deceleration = 0.0064 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.2986 + 10.74;
                            }
                            // Above 12 knots, the previous Deceleration value is lowered by 0.01.
                            if (Speed > 12.0) Deceleration = Deceleration - 0.01;

                            if (Speed < 6.86) {
                                Acceleration = dtNext * -0.0037 * dtNext * dtNext + dtNext * 0.076 * dtNext + dtNext * 0.1501;
                            }
                            if (Speed >= 6.86) {
                                Acceleration = 0.0143 * dtNext * dtNext + 0.2029 * dtNext + 6.86;
                            }
                            if (Acceleration >= 9.56) {
                                Acceleration = 9.56;
                            }

                        }
                        // Dead slow ahead: the slowing curve from 10.5 knots is matched on the
                        // first step only for speeds above 7 and up to 10.5. Above 10.5 knots
                        // speed falls 0.011 per step, and at or below 7.9 knots by 1/150 per step.
                        // Speed rises 1/120 per step, up to 5.97.
                        if (Telegraph_Command == 5) {
                            if ((Measure_Time1 < 5.0)) {
                                if ((Speed > 7.0) && (Speed <= 10.5)) {
                                    for (int x = 0; x < 1381; x++) {
                                        dt = x / 60.0;
                                        b = 0.0064 * dt * dt - 0.2986 * dt + 10.5;
                                        if (b <= Speed) {
                                            break;
                                        }
                                    }
                                    Deceleration_Constant = dt;
                                }
                            }

                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            if ((Speed > 7.9) && (Speed <= 10.5)) {
                                Deceleration = 0.0064 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.2986 + 10.5;
                            }
                            if (Speed > 10.5) Deceleration = Speed - 0.011;
                            if (Speed <= 7.9) Deceleration = Speed - (1.0 / 150.0);

                            Acceleration = Speed + (1.0 / 120.0);

                            if (Acceleration >= 5.97) {
                                Acceleration = 5.97;
                            }

                        }
                        // Stop in ballast. Speeds within 0.05 of zero snap to 0. The first step
                        // finds the present speed on the coasting curve that starts at 11.6 knots,
                        // with a search of up to 49.5 minutes, and later steps read that curve at
                        // the offset plus the elapsed time.
                        if (Telegraph_Command == 4) {
                            if ((Speed <= 0.05) && (Speed > -0.05)) {
                                Speed = 0.0;
                            }
                            if (Measure_Time1 < 5.0) {
                                for (int x = 0; x < 2971; x++) {
                                    dt = x / 60.0;
                                    b = -5.4e-05 * dt * dt * dt + 0.0067 * dt * dt - 0.4325 * dt + 11.6;
                                    if (b <= Speed) {
                                        break;
                                    }
                                }
                                Deceleration_Constant = dt;
                            }

                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            if (Deceleration_Constant <= 80.0) {
                                Deceleration = -5.4e-05 * MeasTime_sec * MeasTime_sec * MeasTime_sec
                                        + 0.0067 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.4325 + 11.6;
                            }
                            // When the speed is above 11.6 knots, or the matched offset exceeds 80
                            // minutes, Speed itself is lowered in bands: 1/300 knot per step at or
                            // below 5, rising to 1/60 above 8.3. Deceleration then carries the new
                            // value.
                            if ((Deceleration_Constant > 80.0) || (Speed > 11.6)) {
                                if (Speed <= 5.0) Speed = Speed - (1.0 / 300.0);
                                if ((Speed <= 6.6) && (Speed > 5.0)) Speed = Speed - (1.0 / 150.0);
                                if ((Speed <= 8.3) && (Speed > 6.6)) Speed = Speed - 0.01;
                                if (Speed > 8.3) Speed = Speed - (1.0 / 60.0);
                                Deceleration = Speed;
                            }


                        }
                        // Astern orders in ballast move speed by a fixed step either way: 1/150
                        // knot for DSLAST, 0.0133 for SLAST, 0.015 for HAST and 1/60 for FAST.
                        if (Telegraph_Command == 3) {
                            Deceleration = Speed - (1.0 / 150.0);
                            Acceleration = Speed + (1.0 / 150.0);
                        }
                        if (Telegraph_Command == 2) {
                            Deceleration = Speed - 0.013333333333333334;
                            Acceleration = Speed + 0.013333333333333334;
                        }

                        if (Telegraph_Command == 1) {
                            Deceleration = Speed - 0.015;
                            Acceleration = Speed + 0.015;
                        }

                        if (Telegraph_Command == 0) {
                            Deceleration = Speed - (1.0 / 60.0);
                            Acceleration = Speed + (1.0 / 60.0);
                        }

                    }
                    // Loaded curves follow the same pattern with slower, lower curves. The
                    // accelerating speed is found on a quadratic from 5.2306 knots that reaches
                    // 8.79 at 29 minutes, then on a flatter one starting at 8.79.
                    if (Condition == LOADED) {

                        if (Telegraph_Command == 9) {


                            // During load-up Acceleration is the speed matching the RPM.
                            // Afterwards speed creeps up 1/300 knot per step while RPM climbs
                            // 0.022222 per step toward 69.
                            if (Start_Loadup) {
                                Acceleration = RPM * Pitch * 0.032397;
                            }

                            if (!Start_Loadup) {
                                Acceleration = Speed + (1.0 / 300.0);
                                RPM += 0.022222;
                                if (RPM > 69.0) {
                                    RPM = 69.0;
                                    if (!Engine_Overload) {
                                        telegraphWarnings = "";
                                    }
                                }
                            }
                            // The low-speed curve is matched only in the first steps after the
                            // order, while Measure_Time1 is under 5.
                            if ((Speed < 8.79) && (Measure_Time1 < 5.0)) {
                                for (int x = 0; x < 1741; x++) {
                                    dt = x / 60.0;
                                    b = -0.0045 * dt * dt + 0.2534 * dt + 5.2306;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }

                                dtNext = dt + (1.0 / 30.0);
                            }

                            if (Speed >= 8.79) {

                                for (int x = 0; x < 3901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -9e-05 * dt + 0.1024 * dt + 8.79;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }
                            if (Speed < 8.79) {

                                Acceleration = -0.0045 * dtNext * dtNext + 0.2534 * dtNext + 5.2306;
                            }
                            if (Speed >= 8.79) {

                                Acceleration = dtNext * -9e-05 * dtNext + 0.1024 * dtNext + 8.79;
                            }

                            // Loaded sea-speed Acceleration is capped at 15, the loaded target
                            // ceiling.
                            if (Acceleration >= 15.0) {
                                Acceleration = 15.0;
                            }

                        }
                        // Full ahead loaded: the curves apply from 5.23 knots, and below that
                        // speed rises 1/120 per step. Near the target, the steady value is the RPM
                        // speed divided by 1.1.
                        if (Telegraph_Command == 8) {

                            if ((Speed < 8.79) && (Speed >= 5.23)) {
                                for (int x = 0; x < 1801; x++) {

                                    dt = x / 60.0;
                                    b = -0.0045 * dt * dt + 0.2534 * dt + 5.2306;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }

                                dtNext = dt + (1.0 / 30.0);
                            }

                            if (Speed >= 8.79) {
                                for (int x = 0; x < 3601; x++) {
                                    dt = x / 60.0;
                                    b = dt * -9e-05 * dt + 0.1024 * dt + 8.79;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }

                                dtNext = dt + (1.0 / 30.0);
                            }


                            if (Math.abs(Speed - Max_Speed) <= 0.5) {
                                Deceleration = RPM * Pitch * 0.032397 / 1.1;
                            }

                            if ((Math.abs(Speed - Max_Speed) > 0.5) && (Speed > Max_Speed)) {
                                Deceleration = Speed - 0.01;
                            }

                            if ((Speed < 8.79) && (Speed >= 5.23)) {
                                Acceleration = -0.0045 * dtNext * dtNext + 0.2534 * dtNext + 5.2306;
                            }

                            if (Speed < 5.23) {
                                Acceleration = Speed + (1.0 / 120.0);
                            }
                            if ((Speed >= 8.79) && (RPM == 50.0)) {
                                Acceleration = dtNext * -9e-05 * dtNext + 0.1024 * dtNext + 8.79;
                            }

                            if ((Acceleration >= 11.95) && (RPM == 50.0)) {
                                Acceleration = 11.95;
                            }
                        }
                        // Half ahead loaded: the slowing curve from 12 knots is the same as in
                        // ballast, acceleration follows the loaded curves, speeds below 5.23 knots
                        // rise by 1/150 per step, and the cap is 10.75.
                        if (Telegraph_Command == 7) {
                            if (Measure_Time1 < 5.0) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = 0.009 * dt * dt - 0.1946 * dt + 12.0;
                                    if (b <= Speed) {
                                        break;
                                    }
                                }
                                Deceleration_Constant = dt;
                            }


                            if ((Speed < 8.79) && (Speed >= 5.23)) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = -0.0045 * dt * dt + 0.2534 * dt + 5.2306;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }

                                dtNext = dt + (1.0 / 30.0);
                            }


                            if (Speed >= 8.79) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = dt * -9e-05 * dt + 0.1024 * dt + 8.79;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }


                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            // The default is a 1/300 drop, replaced by the curve at or below 12
                            // knots; above 12, a further 1/300 is taken.
                            Deceleration = Speed - (1.0 / 300.0);
                            if (Speed <= 12.0)
                                Deceleration = 0.009 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.1946 + 12.0;

                            if (Speed > 12.0) Deceleration = Deceleration - (1.0 / 300.0);


                            if ((Speed < 8.79) && (Speed >= 5.23)) {
                                Acceleration = -0.0045 * dtNext * dtNext + 0.2534 * dtNext + 5.2306;
                            }

                            if (Speed < 5.23) {
                                Acceleration = Speed + (1.0 / 150.0);
                            }

                            if (Speed >= 8.79) {

                                Acceleration = dtNext * -9e-05 * dtNext + 0.1024 * dtNext + 8.79;
                            }

                            if (Acceleration >= 10.75) {
                                Acceleration = 10.75;
                            }

                        }
                        // Slow ahead loaded: a slowing curve from 11.8 knots is matched only above
                        // 11.8, and below 8.5 knots speed changes by 1/150 per step. Both
                        // candidates are then pinned, with Acceleration at most 9.56 and
                        // Deceleration at least 9.56.
                        if (Telegraph_Command == 6) {


                            if (Speed > 11.8 && (Measure_Time1 < 5.0)) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = 0.009 * dt * dt - 0.1946 * dt + 11.8;
                                    if (b <= Speed) {
                                        break;
                                    }
                                }
                                Deceleration_Constant = dt;
                            }

                            if ((Speed < 8.45) && (Speed >= 1.5865)) {
                                for (int x = 0; x < 901; x++) {
                                    dt = x / 60.0;
                                    b = dt * -0.0037 * dt * dt + dt * 0.076 * dt + dt * 0.1501 + 1.5865;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }

                            if (Speed >= 8.45) {
                                for (int x = 0; x < 1801; x++) {
                                    dt = x / 60.0;
                                    b = dt * -9e-05 * dt + 0.1024 * dt + 8.45;
                                    if (b >= Speed) {
                                        break;
                                    }
                                }
                                dtNext = dt + (1.0 / 30.0);
                            }

                            if (Speed <= 11.8) Deceleration = Speed - (1.0 / 150.0);
                            if (Speed > 11.8) Deceleration = Speed - 0.01;

                            if (Speed < 8.5) Acceleration = Speed + (1.0 / 150.0);
                            if (Speed >= 8.5) Acceleration = -9e-05 * dtNext * dtNext + 0.1024 * dtNext + 8.45;

                            if (Acceleration >= 9.56) {
                                Acceleration = 9.56;
                            }

                            if (Deceleration < 9.56) {
                                Deceleration = 9.56;
                            }
                        }

                        // Dead slow ahead loaded: the slowing curve from 11.6 knots applies for
                        // speeds above 6.4 up to 11.6. Above 11.6 speed falls 0.011667 per step,
                        // and at or below 6.4 by 1/300 per step. Speed rises 1/300 per step, up to
                        // 5.97.
                        if (Telegraph_Command == 5) {
                            if ((Measure_Time1 < 5.0)) {
                                if ((Speed > 6.4) && (Speed <= 11.6)) {
                                    for (int x = 0; x < 1561; x++) {
                                        dt = x / 60.0;
                                        b = 0.0071 * dt * dt - 0.3847 * dt + 11.6;
                                        if (b <= Speed) {
                                            break;
                                        }
                                    }
                                    Deceleration_Constant = dt;
                                }
                            }

                            MeasTime_sec = Deceleration_Constant + Measure_Time1 / 60.0;

                            if ((Speed > 6.4) && (Speed <= 11.6)) {
                                Deceleration = 0.0071 * MeasTime_sec * MeasTime_sec - MeasTime_sec * 0.3847 + 11.6;
                            }
                            if (Speed > 11.6) Deceleration = Speed - 0.011666666666666667;
                            if (Speed <= 6.4) Deceleration = Speed - (1.0 / 300.0);

                            Acceleration = Speed + (1.0 / 300.0);
                            if (Acceleration > 5.97) {
                                Acceleration = 5.97;
                            }

                        }


                        // Stop loaded uses no curve. A nonzero speed is lowered in bands, from
                        // 1/300 knot per step at or below 5.8 to 0.01333 above 8.3.
                        if (Telegraph_Command == 4) {

                            if ((Speed <= 0.05) && (Speed > -0.05)) {
                                Speed = 0.0;
                            }
                            if (Speed != 0.0) {
                                if (Speed <= 5.8) Speed = Speed - (1.0 / 300.0);
                                if ((Speed <= 7.0) && (Speed > 5.8)) Speed = Speed - (1.0 / 150.0);
                                if ((Speed <= 8.3) && (Speed > 7.0)) Speed = Speed - 0.01;
                                if (Speed > 8.3) Speed = Speed - 0.013333333333333334;
                                Deceleration = Speed;
                            }
                        }
                        // Astern orders when loaded use fixed steps of 0.005, 0.01, 0.01333 and
                        // 1/60 knot.
                        if (Telegraph_Command == 3) {
                            Deceleration = Speed - 0.005;
                            Acceleration = Speed + 0.005;
                        }
                        if (Telegraph_Command == 2) {
                            Deceleration = Speed - 0.01;
                            Acceleration = Speed + 0.01;
                        }

                        if (Telegraph_Command == 1) {
                            Deceleration = Speed - 0.013333333333333334;
                            Acceleration = Speed + 0.013333333333333334;
                        }

                        if (Telegraph_Command == 0) {
                            Deceleration = Speed - (1.0 / 60.0);
                            Acceleration = Speed + (1.0 / 60.0);
                        }
                    }
                    // Applies the step. Below a positive target Speed takes Acceleration, above
                    // the target it takes Deceleration, and below a zero or negative target it
                    // takes Acceleration again. A result of exactly 0 jumps to Max_Speed. Overload
                    // clears once speed is within 1 knot of the target. From rest, Speed takes
                    // Acceleration directly.
                    if (Speed != 0) {
                        if ((Speed < Max_Speed) && (Max_Speed > 0)) {
                            Speed = Acceleration;
                        } else if (Speed > Max_Speed) {
                            Speed = Deceleration;
                        } else if ((Speed < Max_Speed) && (Max_Speed <= 0)) {
                            Speed = Acceleration;
                        }
                        if (Speed == 0) {
                            Speed = Max_Speed;
                        }
                        if (telegraphWarnings.equals("overload") && (Max_Speed - Speed) < 1) {
                            Engine_Overload = false;
                            telegraphWarnings = "";
                        }
                    } else {
                        Speed = Acceleration;
                    }
                    // speed lost while turning
                    if (Telegraph_Command == 4 && (Speed > 0.3)) {
                        // Speed lost per step is |ROT| / 17 * 2000 / 60000, scaled by speed band.
                        // A turn of 17 degrees per minute at 10 knots loses 1/30 knot per step, at
                        // 6 knots 0.02 and at 4 knots 0.0067. Ahead orders add 10 percent.
                        dt = Math.abs(Rate_Of_Turn) / 17.0 * 2000.0 / 60000.0;

                        if (Speed > 8.0) dt *= (1.0);
                        if (Speed <= 8.0 && Speed > 5.0) dt *= (0.6);
                        if (Speed <= 5.0) dt *= 0.2;

                        if (Speed < 0) Speed = 0.0;
                        Speed -= dt;


                    }

                    if (Telegraph_Command > 4 && (Speed > 0.3)) {

                        dt = Math.abs(Rate_Of_Turn) / 17.0 * 1.1 * 2000.0 / 60000.0;
                        if (Speed > 8.0) dt *= (1.0);
                        if (Speed <= 8.0 && Speed > 5.0) dt *= (0.6);
                        if (Speed <= 5.0) dt *= 0.2;

                        Speed -= dt;
                        if (Speed < 0.0) Speed = 0.0;

                    }

                    // Astern speed is held to no more than 10 knots.
                    if (Speed < -10.0) Speed = -10;
                    // Keeps the heading within 0..360 for the position update.
                    if (ActualHeading < 0) {
                        ActualHeading += 360;
                    }

                    if (ActualHeading > 360) {
                        ActualHeading -= 360;
                    }
                    // Keeps ShipSpeed current. The UI post rewrites it in the locale's format, and
                    // a restart of this thread reads it back with commas turned into points.
                    ShipSpeed = String.format(Locale.US, "%2.1f", Speed);

                    // Distance in nautical miles over timeDiff milliseconds: at 12 knots and 2000
                    // ms, 12 * 2000 / 3600000 = 0.00667 nm.
                    double distanceForced = timeDiff * Speed / 3600000.0;

                    distanceTravelled += distanceForced;
                    double shipX, shipY;

                    // shipX is the north component (it moves PosLat) and shipY the east one (it
                    // moves PosLon). Dividing nautical miles by 60 gives degrees, since one minute
                    // of latitude is one nautical mile; longitude takes the same 60 nm a degree
                    // as the targets' positions and ranges do.
                    shipX = Math.cos((ActualHeading * Math.PI) / 180) * distanceForced;
                    shipY = distanceForced * Math.sin((ActualHeading * Math.PI) / 180);

                    PosLat = PosLat + (shipX / 60.0);
                    PosLon = PosLon + (shipY / 60.0);
                    // The 2 s sleep paces the speed model; the per-step increments above assume
                    // it.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;
                }

                // Runs on the UI thread through handlerSpeed: display updates, elapsed time and
                // the once-a-minute track sample.
                handlerSpeed.post(() -> {
                    ShipSpeed = String.format(Locale.getDefault(), "%.2f", Speed);
                    String str = ShipSpeed + " kts";
                    textSpeed.setText(str);

                    if (unitsIsMiles) {
                        textDist.setText(String.format(Locale.getDefault(), "%.2f", distanceTravelled));
                        txtDistUnits.setText(R.string.distancemiles);

                    } else {
                        // Metres at 1852 per nautical mile.
                        double d = distanceTravelled * 1852;
                        textDist.setText(String.format(Locale.getDefault(), "%.1f", d));
                        txtDistUnits.setText(R.string.distancemetres);

                    }

                    // Splits whole degrees from minutes. The degree string is formatted with
                    // Locale.US so the split on "." always finds the point. PosLat -12.5 gives
                    // "12", a remainder of 0.5 degrees, 30.000 minutes and the letter S.
                    String strDegrees = String.format(Locale.US, "%02.6f", Math.abs(PosLat));
                    String[] strings = strDegrees.split("\\.");
                    double temp = Math.abs(PosLat) - Double.parseDouble(strings[0]);
                    String result = strings[0] + "\u00b0" + String.format(Locale.getDefault(), "%02.3f", temp * 60.0) + ' ' + (((PosLat < 0.0) ? "S" : "N"));

                    latitude.setText(result);
                    strLatitude = latitude.getText().toString();

                    strDegrees = String.format(Locale.US, "%03.6f", Math.abs(PosLon));
                    strings = strDegrees.split("\\.");
                    temp = Math.abs(PosLon) - Double.parseDouble(strings[0]);
                    result = strings[0] + "\u00b0" + String.format(Locale.getDefault(), "%02.3f", temp * 60.0) + ' ' + (((PosLon < 0.0) ? "W" : "E"));

                    longitude.setText(result);
                    strLongitude = longitude.getText().toString();

                    // Colours the engine message: red for overload and green for the load ramps.
                    // Bypass matches no case here, so the last text and colour remain.
                    switch (telegraphWarnings) {
                        case "":
                            txtTelgraphWarnings.setTextColor(Color.GRAY);
                            txtTelgraphWarnings.setText("");
                            break;

                        case "overload":
                            txtTelgraphWarnings.setTextColor(Color.RED);
                            txtTelgraphWarnings.setText(telegraphWarnings);
                            break;

                        case "loadup":
                        case "loaddown":
                            txtTelgraphWarnings.setTextColor(Color.GREEN);
                            txtTelgraphWarnings.setText(telegraphWarnings);
                            break;

                        default:
                            break;
                    }

                    try {

                        String sRPM = "RPM: " +
                                String.format(Locale.getDefault(), "%1.1f", RPM);
                        txtRPM.setText(sRPM);
                    } catch (Exception e) {
                    }

                    // Elapsed time from startTime. 3725 s gives 1 h, 2 min and 5 s, shown as
                    // 01:02:05; beyond 24 hours the zero time is shown.
                    Measure_Time2 = System.currentTimeMillis();
                    double ldtSeconds;
                    ldtSeconds = Measure_Time2 - startTime;
                    ldtSeconds *= 0.001;

                    long ldtTime = (long) ldtSeconds;
                    intHours = (int) (ldtTime / 3600);
                    ldtTime -= intHours * 3600;
                    intMinutes = (int) (ldtTime / 60);
                    ldtTime -= intMinutes * 60;
                    intSeconds = (int) ldtTime;


                    strHours = String.format(Locale.US, "%02d", intHours);
                    strMinutes = String.format(Locale.US, "%02d", intMinutes);
                    strSeconds = String.format(Locale.US,"%02d", intSeconds);

                    String strTime = strHours + ":" + strMinutes + ":" + strSeconds;
                    txtTime.setText(strTime);

                    if (Math.abs(intHours) > 24) txtTime.setText(R.string.zerotime);

                    // Own position is sampled into Lat/Lon about once a minute, while the clock's
                    // seconds read 2 or 3. Target_Tracker runs 0..11 and goes back to 0 after the
                    // twelfth sample, when the stored trails move up one slot. Trail slots for
                    // target k are k*12 to k*12+11.
                    if ((intSeconds >= 2) && (intSeconds < 4)) {
                        Lat[(int) myShip.Target_Tracker] = PosLat;
                        Lon[(int) myShip.Target_Tracker] = PosLon;
                        myShip.Target_Tracker += 1;

                        if (myShip.Target_Tracker > 11) {

                            // Slots 11 down to 1 each take the slot below, dropping the oldest.
                            // Slot 0 keeps its value until the next sample overwrites it, because
                            // the tracker restarts at 0.
                            for (int i = 11; i > 0; i--) {
                                Lat[i] = Lat[i - 1];
                                Lon[i] = Lon[i - 1];

                            }
                            for (int k = 0; k < 6; k++) {
                                for (int i = 11; i > 0; i--) {
                                    myShip.TargetTrailsRange[i + (k * 12)] = myShip.TargetTrailsRange[(i + (k * 12)) - 1];
                                    myShip.TargetTrailsBearing[i + (k * 12)] = myShip.TargetTrailsBearing[(i + (k * 12)) - 1];
                                }
                            }
                            myShip.Target_Tracker = 0;
                        }
                    }
                });

            }
        };

        // The loop runs on its own thread and ends on the pass after simulatorIsRunning turns
        // false.
        Thread threadS;
        threadS = new Thread(runnableSpeed);
        threadS.setPriority(intPriority);
        threadS.start();
    }

    /**
     * Starts the rudder servo thread. About twice a second it gives Rudder_Limit the sign of the
     * command, clamps the command to that limit and swings Rudder_Angle toward it. Every pass also
     * posts the rudder display.
     */
    private void rudderControllerTimer() {

        runnableRudder = () -> {
            long oldTime = System.currentTimeMillis();


            while (simulatorIsRunning) {
                long time = System.currentTimeMillis();

                if (time - oldTime >= (rudderControllerTimerConstant / 50)) {


                    // A zero limit is rebuilt from the expected turn rate as Max_ROT / 1.5.
                    if (Rudder_Limit == 0.0) {
                        Rudder_Limit = Max_ROT / Rudder_K;
                    }

                    // Gives the limit the command's sign so that one comparison per side clamps
                    // it: a command of -12 with limit 10 makes the limit -10 and the command -10.
                    if (Rudder_Command >= 0 && Rudder_Limit < 0) {
                        Rudder_Limit *= (-1.0);
                    } else if (Rudder_Command < 0 && Rudder_Limit > 0) {
                        Rudder_Limit *= (-1.0);
                    }

                    if (Rudder_Command > 0) {
                        if (Rudder_Command > Rudder_Limit) {
                            Rudder_Command = Rudder_Limit;
                        }
                    } else if (Rudder_Command < 0) {
                        if (Rudder_Command < Rudder_Limit) {
                            Rudder_Command = Rudder_Limit;
                        }
                    }


                    // Moves the rudder 0.45 degrees per motor on each 500 ms pass and stops
                    // exactly on the command. With one motor, going from 0 to 10 degrees takes 23
                    // passes, about 11.5 s.
                    if ((Rudder_Command >= 0.0) && (Rudder_Angle < Rudder_Command)) {
                        Rudder_Angle += Steering_Motors * 0.9 / 2.0;
                        if (Rudder_Angle > Rudder_Command) Rudder_Angle = Rudder_Command;
                    } else if ((Rudder_Command >= 0.0) && (Rudder_Angle > Rudder_Command)) {
                        Rudder_Angle -= Steering_Motors * 0.9 / 2.0;
                        if (Rudder_Angle < Rudder_Command) Rudder_Angle = Rudder_Command;
                    }
                    else if ((Rudder_Command < 0.0) && (Rudder_Angle < Rudder_Command)) {
                        Rudder_Angle += Steering_Motors * 0.9 / 2.0;
                        if (Rudder_Angle > Rudder_Command) Rudder_Angle = Rudder_Command;
                    } else if ((Rudder_Command < 0.0) && (Rudder_Angle > Rudder_Command)) {
                        Rudder_Angle -= Steering_Motors * 0.9 / 2.0;
                        if (Rudder_Angle < Rudder_Command) Rudder_Angle = Rudder_Command;
                    }

                    try {
                        Thread.sleep(rudderControllerTimerConstant);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    oldTime = time;
                }

                // Shows the angle on one side and blanks the other; an angle of zero is shown on
                // the port side.
                handlerRudder.post(() -> {
                    if (Rudder_Angle > 0.0) {
                        String str = String.format(Locale.getDefault(), "%1.1f", Rudder_Angle) + "S";
                        rudderStbd.setText(str);
                        rudderPort.setText("");
                    } else if (Rudder_Angle <= 0.0) {
                        String str = String.format(Locale.getDefault(), "%1.1f", Math.abs(Rudder_Angle)) + "P";
                        rudderStbd.setText("");
                        rudderPort.setText(str);
                    } else if (Rudder_Command == 0.0) {
                        rudderStbd.setText(R.string.zerostbd);
                        rudderPort.setText(R.string.zeroport);
                    }
                });

            }


        };

        Thread threadRudder = new Thread(runnableRudder);
        threadRudder.setPriority(intPriority);
        threadRudder.start();

    }

    /**
     * Starts the heading thread. About once a second it estimates the turn rate the rudder can
     * give (Max_ROT), adjusts Rudder_Limit to keep the turn within Max_Allowed_ROT, sums the port
     * and starboard rates into Rate_Of_Turn and advances ActualHeading. The port and starboard
     * threads build those rates using the Tau set here.
     */
    private void actualHeadingTimer() {

        runnableHeading = () -> {

            long oldTime = System.currentTimeMillis();

            while (simulatorIsRunning) {

                long time = System.currentTimeMillis();
                if (time - oldTime >= (headingTimerConstant / 100)) {
                    // The rudder threads zero their rates while this flag is true.
                    vesselIsNotMoving = false;
                    if (Speed == 0.0 && Rate_Of_Turn == 0 && TelegraphCommandId == 4)
                        vesselIsNotMoving = true;

                    // With rate, command and angle all zero, the block is skipped and the heading
                    // stays where it is.
                    if (Rate_Of_Turn != 0.0 || Rudder_Command != 0.0 || Rudder_Angle != 0.0) {
                        double bb = 0;
                        // Base factor: lower for rudder angles of 15 degrees or more, and higher
                        // when loaded.
                        if (Condition == BALLAST) {
                            if (Math.abs(Rudder_Angle) < 15.0) {
                                Proportionate_Factor = 1.5;
                            } else {
                                Proportionate_Factor = 1.35;
                            }
                        }


                        if (Condition == LOADED) {
                            if (Math.abs(Rudder_Angle) < 15.0) {
                                Proportionate_Factor = 2.1;
                            } else {
                                Proportionate_Factor = 1.5;
                            }
                        }


                        // Speed factor bb: below 5 knots it comes from the order alone, scaling
                        // with speed on STOP. From 5 knots it is (Speed + 6) / 22 times an order
                        // factor, doubled when loaded.
                        if ((Speed < 5.0) && (TelegraphCommandId == 4)) {
                            bb = (Speed / 10.0);
                        }
                        if ((Speed < 5.0) && (TelegraphCommandId == 5)) bb = 0.9;
                        if ((Speed < 5.0) && (TelegraphCommandId == 6)) bb = 1.1;
                        if ((Speed < 5.0) && (TelegraphCommandId == 7)) bb = 1.3;
                        if ((Speed < 5.0) && (TelegraphCommandId == 8)) bb = 1.6;

                        if (Speed >= 5.0) {
                            bb = (Speed + 6.0) / 22.0;
                            switch (TelegraphCommandId) {
                                case 5:
                                    bb *= (1.0);
                                    break;

                                case 6:
                                    bb *= (1.4);
                                    break;
                                case 7:
                                    bb *= (1.7);
                                    break;
                                case 8:
                                    bb *= (2.0);
                                    break;

                                default:
                                    break;
                            }

                        }

                        if (Condition == LOADED && (Speed >= 5.0)) bb *= 2.0;
                        Proportionate_Factor *= bb;
                        // In ballast at 12 knots on HAHD with 10 degrees of rudder: 1.5 * ((12 +
                        // 6) / 22 * 1.7) * 10 gives about 20.9 degrees per minute.
                        Max_ROT = Proportionate_Factor * Rudder_Angle;


                        // Resets the factor for a second pass and sets Tau, which the port and
                        // starboard threads read: 30 s in ballast, 50 s loaded.
                        if (Condition == BALLAST) {
                            Proportionate_Factor = 1.5;
                            Tau = 30.0;
                        }
                        if (Condition == LOADED) {
                            Proportionate_Factor = 1.8;
                            Tau = 50.0;
                        }

                        if ((Speed < 5.0)) {
                            switch (TelegraphCommandId) {
                                case 4:
                                    bb = (Speed / 10.0);
                                    break;
                                case 5:
                                    bb = 0.9;
                                    break;
                                case 6:
                                    bb = 1.1;
                                    break;
                                case 7:
                                    bb = 1.3;
                                    break;
                                case 8:
                                    bb = 1.6;
                                    break;

                                default:
                                    break;
                            }
                        }
                        if (Speed >= 5.0) {
                            bb = (Speed + 6.0) / 22.0;
                            switch (TelegraphCommandId) {
                                case 5:
                                    bb *= 0.9;
                                    bb *= 1.0;
                                    bb *= 1.1;
                                    bb *= 1.3;
                                    break;
                                case 6:
                                    bb *= 1.0;
                                    bb *= 1.1;
                                    bb *= 1.3;
                                    break;
                                case 7:
                                    bb *= 1.1;
                                    bb *= 1.3;
                                    break;
                                case 8:
                                    bb *= (1.3);
                                    break;

                                default:
                                    break;
                            }

                        }
                        if ((Condition == LOADED) && (Speed >= 5.0)) bb *= 1.3;
                        Proportionate_Factor *= bb;

                        // In a starboard turn, once the rate passes Max_Allowed_ROT with the
                        // rudder at its command, the limit drops to Max_Allowed_ROT / 1.5, so 10
                        // gives 6.67 degrees. When the rate is back below the maximum, the
                        // settings limit returns with the command's sign.
                        if (Rate_Of_Turn > 0.0 && Rudder_Angle > 0.0) {
                            if (Rate_Of_Turn > (Max_Allowed_ROT) && Rudder_Command == Rudder_Angle && Max_ROT > 0) {
                                Rudder_Limit = Max_Allowed_ROT / Rudder_K;
                            }
                            else if ((Max_Allowed_ROT) > Rate_Of_Turn) {

                                if (Rudder_Command >= 0) Rudder_Limit = Rudder_Limit_Settings;
                                else Rudder_Limit = Rudder_Limit_Settings * -1.0;

                            }


                        }

                        // Port turn, mirrored, with the limit made negative for a port command.
                        if (Rate_Of_Turn < 0.0 && Rudder_Angle < 0.0) {
                            if (Math.abs(Rate_Of_Turn) < (Max_Allowed_ROT) && Rudder_Command == Rudder_Angle && Max_ROT < 0) {
                                if (Rudder_Command < 0) Rudder_Limit = Rudder_Limit_Settings * -1.0;
                                else Rudder_Limit = Rudder_Limit_Settings;

                            } else if ((Max_Allowed_ROT) < Math.abs(Rate_Of_Turn)) {
                                Rudder_Limit = (Max_Allowed_ROT) / Rudder_K;
                                if (Rudder_Command < 0.0) {
                                    Rudder_Limit *= (-1);
                                }
                            }
                        }

                        // Rate in degrees per minute; one sixtieth of it is added on each pass,
                        // about once a second.
                        Rate_Of_Turn = ROT_Stbd + ROT_Port;

                        ActualHeading += Rate_Of_Turn / 60.0;

                        if (ActualHeading < 0) {
                            ActualHeading = ActualHeading + 360;
                        }

                        // Any heading above 359.9 wraps to 0, so 359.95 reads as 0.0.
                        if (ActualHeading > 359.9) {
                            ActualHeading = 0.0;
                        }
                        ShipCourse = String.format(Locale.getDefault(), "%03.1f", Set_Course);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;
                }
                // UI side: heading texts, the rounded Heading string, the radar's truncated
                // heading and the turn-rate bars.
                handlerHeading.post(() -> {


                    String str = "hdg:  " +
                            String.format(Locale.getDefault(), "%03.1f", ActualHeading);
                    heading.setText(str);

                    Heading = String.format(Locale.getDefault(), "%03d", (int) Math.round(ActualHeading));

                    RadarRenderer.Heading = String.format(Locale.US, "%03d", (int) ActualHeading);
                    // Bar value is 100 * rate / 40, so 40 degrees per minute gives 100 and a rate
                    // of 10 gives 25 on the starboard bar.
                    int pgbar = (int) (Rate_Of_Turn * 100.0 / 40.0);

                    pgbar = Math.abs(pgbar);
                    if (Rate_Of_Turn > 0.0) {
                        txtROTS.setText((String.format(Locale.getDefault(), "%1.1f", Rate_Of_Turn)));
                        txtROTP.setText("");
                        pgBRotS.setProgress(pgbar);
                        pgBRotP.setProgress(0);
                    }
                    if (Rate_Of_Turn <= 0.0) {
                        txtROTP.setText((String.format(Locale.getDefault(), "%1.1f", Math.abs(Rate_Of_Turn))));
                        txtROTS.setText("");
                        pgBRotP.setProgress(pgbar);
                        pgBRotS.setProgress(0);

                    }


                });


            }

        };

        Thread threadHeading = new Thread(runnableHeading);
        threadHeading.setPriority(intPriority);
        threadHeading.start();


    }


    private static Runnable runnablePortRudder;
    private static Handler PortRudder;

    /**
     * Starts the port turn-rate thread. Every 200 ms it builds ROT_Port toward 1.5 times the port
     * rudder angle along an exponential with time constant Tau, or unwinds it toward zero while
     * the rudder is to starboard. It runs while PortRudderEnabled is true.
     */
    private void portRudderTimer() {
        runnablePortRudder = () -> {

            long oldTime = System.currentTimeMillis();

            while (PortRudderEnabled) {
                long time = System.currentTimeMillis();

                if (time - oldTime >= (rudderPortTimerConstant / 20)) {
                    double Rudder_Swing = Rudder_K * Rudder_Angle;

                    if ((Rudder_Angle < 0.0) && (!vesselIsNotMoving)) {
                        CounterPortRudderTime = 0.0;
                        PortRudderTime += (rudderPortTimerConstant / 1000.0);
                        double ROT_PortTmp;
                        // The target at this moment is swing * (1 - e^(-t / Tau)). Ten degrees of
                        // port rudder (swing -15) held for 30 s in ballast gives -15 * (1 - e^-1)
                        // = -9.48 degrees per minute. When the target is weaker than the present
                        // rate, the rate eases back 0.1 per pass; when stronger, the rate takes
                        // the target, never going beyond the swing.
                        ROT_PortTmp = Rudder_Swing * (1.0 - Math.exp(-(PortRudderTime) / Tau));

                        if (ROT_PortTmp > ROT_Port) {
                            ROT_Port += 0.1;
                        } else if (ROT_PortTmp < ROT_Port) {
                            ROT_Port = ROT_PortTmp;
                            if (ROT_Port < Rudder_Swing) ROT_Port = Rudder_Swing;
                        }
                    }

                    // A rudder barely to port, within 0.05 degrees, restarts the hold time when
                    // the command is not further to port. At the command, a tenth of the swing in
                    // ballast or a twentieth when loaded is taken off the rate, and the rate never
                    // goes above 0.
                    if ((Rudder_Angle < 0.0) && (Rudder_Angle >= -0.05) && (!vesselIsNotMoving)) {
                        CounterPortRudderTime = 0.0;
                        if (Rudder_Command >= Rudder_Angle) {
                            PortRudderTime = 0.0;
                        }

                        if (Rudder_Command == Rudder_Angle) {
                            if (Condition == BALLAST) ROT_Port -= Rudder_Swing * (0.1);
                            else if (Condition == LOADED) {
                                ROT_Port -= Rudder_Swing * (0.05);
                            }

                            if (ROT_Port > 0.0) {
                                ROT_Port = 0.0;
                                PortRudderTime = 0;
                            }
                        }
                    }

                    // With starboard rudder, ROT_Port unwinds by a tenth of the swing each pass in
                    // ballast, or a twentieth loaded, stopping at 0. At 10 degrees starboard in
                    // ballast that is 1.5 per pass, so -9 returns to 0 in 6 passes, 1.2 s.
                    if ((Rudder_Angle > 0.0) && (!vesselIsNotMoving)) {

                        CounterPortRudderTime += (rudderPortTimerConstant / 1000.0);
                        if (Condition == BALLAST) ROT_Port += (0.1) * Rudder_Swing;
                        if (Condition == LOADED) ROT_Port += Rudder_Swing * (0.05);

                        if (ROT_Port > 0.0) {
                            ROT_Port = 0.0;
                            CounterPortRudderTime = 0;
                        }
                    }


                    try {
                        Thread.sleep(rudderPortTimerConstant);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;
                }

                // Runs on the UI thread and zeroes the rate while the vessel is stopped.
                PortRudder.post(() -> {
                    if (vesselIsNotMoving)
                        ROT_Port = 0.0;
                });

            }


        };

        Thread threadPortRudder;
        threadPortRudder = new Thread(runnablePortRudder);
        threadPortRudder.setPriority(intPriority);
        threadPortRudder.start();


    }

    private static Runnable runnableStbdRudder;
    private static Handler StarboardRudder;

    /**
     * Mirror of the port thread for ROT_Stbd, which stays at or above zero and is capped at the
     * starboard swing.
     */
    private void starboardRudderTimer() {
        runnableStbdRudder = () -> {

            long oldTime = System.currentTimeMillis();

            while (StarboardRudderEnabled) {
                long time = System.currentTimeMillis();

                if (time - oldTime >= (rudderStbdTimerConstant / 20)) {
                    double Rudder_Swing = Rudder_K * Rudder_Angle;

                    if ((Rudder_Angle > 0.0) && (!vesselIsNotMoving)) {

                        CounterStarboardRudderTime = 0.0;
                        StarboardRudderTime += (rudderStbdTimerConstant / 1000.0);

                        double ROT_StbdTmp = Rudder_Swing * (1.0 - Math.exp(-(StarboardRudderTime) / Tau));

                        if (ROT_StbdTmp < ROT_Stbd) {
                            ROT_Stbd -= 0.1;
                        } else if (ROT_StbdTmp > ROT_Stbd) {
                            ROT_Stbd = ROT_StbdTmp;
                            if (ROT_Stbd > Rudder_Swing) ROT_Stbd = Rudder_Swing;
                        }
                    }

                    if ((Rudder_Angle <= 0.05) && (Rudder_Angle > 0.0) && (!vesselIsNotMoving)) {
                        CounterStarboardRudderTime = 0.0;
                        if (Rudder_Command <= Rudder_Angle) {
                            StarboardRudderTime = 0.0;
                        }

                        // Near zero, with the command back toward port, a tenth (ballast) or
                        // twentieth (loaded) of the small swing is added, and the rate is floored
                        // at 0.
                        if (Rudder_Command < Rudder_Angle) {
                            if (Condition == BALLAST)
                                ROT_Stbd += (Rudder_K * Rudder_Angle) * (0.1);
                            else if (Condition == LOADED)
                                ROT_Stbd += (Rudder_K * Rudder_Angle * (0.05));

                            if (ROT_Stbd < 0.0) {
                                ROT_Stbd = 0.0;
                                StarboardRudderTime = 0;
                            }
                        }
                    }


                    // Port rudder unwinds ROT_Stbd by a tenth of the negative swing per pass in
                    // ballast, or a twentieth loaded, down to 0.
                    if ((Rudder_Angle < 0.0) && (!vesselIsNotMoving)) {
                        CounterStarboardRudderTime += (rudderStbdTimerConstant / 1000.0);

                        if (Condition == BALLAST)
                            ROT_Stbd += (Rudder_K * Rudder_Angle) * (0.1);
                        if (Condition == LOADED) ROT_Stbd += (Rudder_K * Rudder_Angle) * (0.05);

                        if (ROT_Stbd < 0.0) {
                            ROT_Stbd = 0.0;
                            CounterStarboardRudderTime = 0;
                        }
                    }


                    try {
                        Thread.sleep(rudderStbdTimerConstant);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;
                }
                StarboardRudder.post(() -> {

                    if (vesselIsNotMoving)
                        ROT_Stbd = 0.0;
                });

            }


        };

        Thread threadStarboardRudder;
        threadStarboardRudder = new Thread(runnableStbdRudder);
        threadStarboardRudder.setPriority(intPriority);
        threadStarboardRudder.start();

    }


    /**
     * Gains and memory of the heading controller, built in onCreate and filled in by
     * Initialise_Controllers.
     */
    static PIDControllerClass AutoPilotPID;

    /**
     * Starts the autopilot thread. About once a second it runs a PID step on set course against
     * heading, giving MV on a 0..100 scale, and posts the conversion of MV into Rudder_Command. It
     * exits at once unless AutoPilotEnabled is set, and runs while it stays set.
     */
    private void autoPilotTimer() {
        runnableAutopilot = () -> {
            long oldTime = System.currentTimeMillis();

            while (AutoPilotEnabled) {
                long time = System.currentTimeMillis();

                if (time - oldTime >= (autoPilotTimerConstant / 100)) {

                    SV = Set_Course;
                    PV = ActualHeading;
                    // take the short way round through north
                    if ((Math.abs(SV - PV) > 180.0) && (SV > 180.0)) SV = (Set_Course - 360.0);

                    // Together with the line above: course 350 with heading 10 makes SV -10, an
                    // error of -20 and a port turn; course 10 with heading 350 makes SV 370, an
                    // error of +20.
                    if ((Math.abs(SV - PV) > 180.0) && (SV < 180.0)) SV = (Set_Course + 360.0);

                    sampleTime = 1.0;
                    // On course and not turning, the controller is reset to MV 50, which maps to
                    // zero rudder. On course but still turning, nothing is updated and MV keeps
                    // its last value.
                    if (SV == PV) {
                        if (Rate_Of_Turn == 0.0) {
                            AutoPilotPID.MVOld = 50;
                            AutoPilotPID.OldError = SV - PV;
                            AutoPilotPID.MV = 50;
                            AutoPilotPID.SV = SV;
                            AutoPilotPID.PV = PV;
                        }
                    } else if (!((SV == PV) && (Rate_Of_Turn != 0.0))) {

                        // PID with a 1 s sample: Yp = PGain * e, Yi adds e / Tpi, and Yd = Td /
                        // (Td + 1) * (DGain * change in error + MVOld). With the defaults (PGain
                        // 23, Tpi 2, Td 0.3, DGain 0), MVOld 50 and an error of 5, the sum is 115
                        // + 2.5 + 11.54 = 129.0.
                        Yp = AutoPilotPID.PGain * (SV - PV);
                        AutoPilotPID.Yi += (sampleTime / AutoPilotPID.Tpi) * (SV - PV);
                        Yd = (AutoPilotPID.Td / (AutoPilotPID.Td + sampleTime)) * (AutoPilotPID.DGain * (SV - PV - AutoPilotPID.OldError) + AutoPilotPID.MVOld);
                        MV = Yp + AutoPilotPID.Yi + Yd;
                        // Outside -50..150 the integral and history reset, and MV is pinned to 100
                        // or 0, full starboard or full port once mapped.
                        if ((MV > 150.0) || (MV < -50.0)) {
                            AutoPilotPID.Yi = 0.0;
                            AutoPilotPID.OldError = 0.0;
                            AutoPilotPID.MVOld = 0.0;
                            if (MV > 0.0) MV = 100.0;
                            else if (MV < 0.0) MV = 0.0;
                        }
                        AutoPilotPID.MVOld = MV;
                        AutoPilotPID.OldError = SV - PV;
                        AutoPilotPID.MV = MV;
                        AutoPilotPID.SV = SV;
                        AutoPilotPID.PV = PV;

                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;

                }
                // On the UI thread MV becomes a rudder order: 50 is midships, 100 the starboard
                // settings limit and 0 the port limit. With a limit of 10, MV 75 gives (75 - 50) *
                // 10 / 50 = 5 degrees starboard, and anything above 100 holds 10. Crossing sides
                // also zeroes the hold time of the side being taken up.
                handlerAutopilot.post(() -> {

                    if (MV > 50.0) {
                        StarboardRudderEnabled = true;
                        if (Rudder_Command <= 0.0) {
                            StarboardRudderTime = 0.0;
                        }
                    }

                    if (MV == 50.0) {
                        StarboardRudderTime = 0.0;
                        PortRudderTime = 0.0;
                    }

                    if (MV < 50) {
                        PortRudderEnabled = true;
                        if (Rudder_Command >= 0.0) {
                            PortRudderTime = 0.0;
                        }
                    }

                    if (MV <= 0.0) {
                        Rudder_Command = Rudder_Limit_Settings * (-1.0);
                    }

                    if (MV > 100.0) {
                        Rudder_Command = Rudder_Limit_Settings;
                    } else if ((MV > 0.0) && (MV <= 100.0)) {
                        Rudder_Command = ((MV - (100.0 / 2.0)) * Rudder_Limit_Settings) / (100.0 / 2.0);
                    }

                });
            }

        };

        Thread threadAutopilot;
        threadAutopilot = new Thread(runnableAutopilot);
        threadAutopilot.setPriority(intPriority);
        threadAutopilot.start();

    }


    /**
     * Dispatches every button press by view id.
     */
    @Override
    public void onClick(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.btnAbout:
                Intent AboutActivity = new Intent(getApplicationContext(), AboutClass.class);
                startActivityForResult(AboutActivity, 0);
                break;

            case R.id.btnnetwork:
                Intent SimulatorDemo = new Intent(this, DemoActivity.class);
                startActivityForResult(SimulatorDemo, 0);
                break;

            case R.id.course:
                enterNewCourseDialog(myContext);
                break;

            case R.id.viewradar:
                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is
                // OpenGL ES 2.0. The radar screen opens only when the device reports at least that
                // version.
                final boolean supportsEs2 = activityManager != null
                        && activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;


                if (supportsEs2) {
                    Intent RadarScreen = new Intent(getApplicationContext(), RadarScreenClass.class);
                    RadarScreen.putExtra("Heading", String.format(Locale.US, "%.1f", ActualHeading));
                    // Commas become points so the radar screen receives point-decimal numbers.
                    RadarRange = RadarRange.replace(",",".");
                    arpaAlarmLimit = arpaAlarmLimit.replace(",",".");
                    RadarScreen.putExtra("RadarRange", RadarRange);
                    RadarScreen.putExtra("Rings", isRingsOn);
                    RadarScreen.putExtra("Sweep", sweepOn);
                    RadarScreen.putExtra("ARPA", ARPAIsOn);
                    RadarScreen.putExtra("ARPALimit", arpaAlarmLimit);
                    RadarScreen.putExtra("TruePlotVectors", plotVectorsAreTrue);

                    // onActivityResult uses its result to restore the radar settings.
                    startActivityForResult(RadarScreen, REQUEST_CODE_RADAR);
                } else {
                    Toast.makeText(this, "OpenGL ES 2.0 not supported on this device", Toast.LENGTH_SHORT).show();
                }
                break;

            // Toggles on the button's displayed text, so the two string resources set here must
            // read exactly "Normal" and "Bypass Load Program".
            case R.id.btnbypass:
                if (btnbypass.getText().toString().equals("Bypass Load Program")) {
                    Bypass_LoadProgram = true;
                    btnbypass.setText(R.string.loadupnormal);
                } else if (btnbypass.getText().toString().equals("Normal")) {
                    Bypass_LoadProgram = false;
                    btnbypass.setText(R.string.loadupbypass);
                }
                break;
            case R.id.simulate:
                // Start. The flags are set before the threads start because each loop tests its
                // flag first and would otherwise end at once. The label must read Stop before
                // updateFakeTargetsTimer runs, because that loop lasts only while it does. Targets
                // are placed from their ranges and bearings around the present position, and the
                // trails are cleared.
                if (simulate.getText().equals("Start")) {
                    btnreset.setEnabled(false);
                    btnArpa.setEnabled(false);
                    btnScenarios.setEnabled(false);

                    startTime = System.currentTimeMillis();
                    initializeFakeTargetPositions();
                    ResetPlotArray();

                    simulate.setText(R.string.simulatorstop);
                    simulatorIsRunning = true;
                    spinButtonsEnabled = true;
                    PortRudderEnabled = true;
                    StarboardRudderEnabled = true;
                    if(steeringIsAuto){
                        AutoPilotEnabled = true;
                    }

                    startProgress();

                    // autoPilotTimer exits at once unless AutoPilotEnabled is set; the others run
                    // until Stop.
                    autoPilotTimer();
                    rudderControllerTimer();
                    portRudderTimer();
                    starboardRudderTimer();
                    actualHeadingTimer();
                    spinbuttonsTimer();
                    updateFakeTargetsTimer();

                    textDist.setTextColor(Color.GREEN);
                    textSpeed.setTextColor(Color.GREEN);
                    txtRPM.setTextColor(Color.GREEN);

                } else if (simulate.getText().equals("Stop")) {

                    // Stop. Clearing the flags and the label ends every worker loop after its
                    // current pass, and the rudder and turn displays go back to zero.
                    simulate.setText(R.string.simulatorstart);
                    btnreset.setEnabled(true);
                    btnArpa.setEnabled(true);
                    btnScenarios.setEnabled(true);
                    simulatorIsRunning = false;
                    spinButtonsEnabled = false;

                    // Stopping returns steering to manual if it was automatic, which clears
                    // AutoPilotEnabled and ends the autopilot loop. The rudder rate loops end
                    // with their flags.
                    if(steeringIsAuto) automatic.performClick();
                    PortRudderEnabled = false;
                    StarboardRudderEnabled = false;
                    Rudder_Angle = 0;
                    rudderStbd.setText(R.string.zerostbd);
                    rudderPort.setText(R.string.zeroport);

                    txtROTS.setText("");
                    txtROTP.setText("");
                    Rudder_Command = 0;
                    Rate_Of_Turn = 0.0;

                    textDist.setTextColor(Color.WHITE);
                    textSpeed.setTextColor(Color.WHITE);
                    txtRPM.setTextColor(Color.WHITE);
                    txtTime.setTextColor(Color.WHITE);

                    ResetPlotArray();

                }

                break;
            case R.id.btnAutoPilot:
                Intent AutoPilotActivity = new Intent(getApplicationContext(), AutoPilotSettings.class);
                startActivityForResult(AutoPilotActivity, REQUEST_CODE_STEERING);
                break;

            // Sends the current steering values as extras; the result returns under
            // REQUEST_CODE_STEERING.
            case R.id.btnruddersettings:
                Intent ruddersettings = new Intent(getApplicationContext(), SteeringSettings.class);
                ruddersettings.putExtra("RudderrateValue", RudderrateValue);
                ruddersettings.putExtra("RudderLimitValue", RudderLimitValue);
                ruddersettings.putExtra("NumberofMotors", NumberofMotors);
                startActivityForResult(ruddersettings, REQUEST_CODE_STEERING);
                break;

            case R.id.btnreset:
                resetAllValues();
                break;

            case R.id.setvalues:

                // The degree sign is replaced by a space before sending, because ConvertPosn
                // splits on spaces. "12°30.000 S" would not parse, but "12 30.000 S" gives 12.5
                // degrees south.
                Intent generalsettings = new Intent(getApplicationContext(), GeneralSettings.class);
                generalsettings.putExtra("TelegraphCommand", TelegraphCommand);
                // The (int) cast truncates, so a heading of 45.7 is sent as 45.
                generalsettings.putExtra("Heading", String.format(Locale.US, "%d", (int) ActualHeading));
                String strLat = strLatitude.replace("\u00B0", " ");
                String strLong = strLongitude.replace("\u00B0", " ");

                generalsettings.putExtra("Latitude", strLat);
                generalsettings.putExtra("Longitude", strLong);
                generalsettings.putExtra("ShipSpeed", ShipSpeed);
                generalsettings.putExtra("ARPALimit", arpaAlarmLimit);
                generalsettings.putExtra("UnitsUsed", unitsIsMiles ? "Miles" : "Metres");
                startActivityForResult(generalsettings, REQUEST_CODE_GENERALSETTINGS);
                break;

            // Course-up by one degree, using the same shorter-side rudder rule as the long press.
            case R.id.crsup:
                Set_Course += 1.0;

                if (Set_Course > 359) {
                    Set_Course = 0.0;
                }

                if (Set_Course < 0) {
                    Set_Course += 360;
                }

                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)
                        ) {
                    Rudder_Command = Rudder_Limit;
                }

                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)
                        ) {
                    Rudder_Command = (Rudder_Limit * (-1.0));
                }

                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)
                        ) {
                    Rudder_Command = Rudder_Limit;
                }

                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)
                        ) {
                    Rudder_Command = (Rudder_Limit * (-1.0));
                }

                String str1 = "crs: " + String.format(Locale.US, "%03.1f", Set_Course);
                course.setText(str1);
                break;

            case R.id.crsdwn:
                Set_Course -= 1.0;

                if (Set_Course < 0.0) {
                    Set_Course += 360.0;
                }

                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)

                        ) {
                    Rudder_Command = Rudder_Limit;
                }

                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)

                        ) {
                    Rudder_Command = (Rudder_Limit * (-1.0));
                }

                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)

                        ) {
                    Rudder_Command = Rudder_Limit;
                }

                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)

                        ) {
                    Rudder_Command = (Rudder_Limit * (-1.0));
                }

                str1 = "crs: " + String.format(Locale.US, "%03.1f", Set_Course);
                course.setText(str1);
                break;

            // Engages the autopilot only while the turn rate is under 10 degrees per minute either
            // way; otherwise the press does nothing.
            case R.id.automatic:
                if (!steeringIsAuto && (Math.abs(Rate_Of_Turn) < 10.0)) {
                    steeringIsAuto = true;
                    automatic.setText(btnAutopilotSetManual);
                    AutoPilotEnabled = true;
                    PortRudderEnabled = true;
                    StarboardRudderEnabled = true;

                    // The other worker threads already run since Start.
                    if(simulatorIsRunning){
                        autoPilotTimer();
                    }
                    crsup.setEnabled(true);
                    crsdwn.setEnabled(true);
                    rudderToS.setEnabled(false);
                    rudderToP.setEnabled(false);

                    // The set course is the whole-degree heading, stepped one degree back against
                    // any turn in progress. At heading 123.7 this gives 124 when turning to port,
                    // 122 when turning to starboard and 123 when steady.
                    if (Rate_Of_Turn < 0.0) {Set_Course = (int) ActualHeading + 1;}
                    if (Rate_Of_Turn > 0.0) Set_Course = (int) ActualHeading - 1;
                    if (Rate_Of_Turn == 0.0){Set_Course = (int) ActualHeading;}
                    // The course label shows the heading, not the rounded Set_Course.
                    str1 = "crs: " + String.format(Locale.US, "%03.1f", ActualHeading);

                    course.setText(str1);
                    str1 = "hdg: " + String.format(Locale.US, "%03.1f", ActualHeading);

                    heading.setText(str1);

                    if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)) {
                        Rudder_Command = Rudder_Limit;
                    }

                    if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)) {
                        Rudder_Command = (Rudder_Limit * (-1.0));
                    }

                    if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)  ) {
                        Rudder_Command = Rudder_Limit;
                    }

                    if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)) {
                        Rudder_Command = (Rudder_Limit * (-1.0));
                    }

                }
                else if (steeringIsAuto) {
                    // Back to manual: the rudder order goes to midships, the course buttons turn
                    // off and the rudder buttons on, while the turn-rate threads stay enabled.
                    steeringIsAuto = false;
                    automatic.setText(btnAutopilotSetAuto);
                    AutoPilotEnabled = false;
                    PortRudderEnabled = true;
                    StarboardRudderEnabled = true;
                    crsup.setEnabled(false);
                    crsdwn.setEnabled(false);
                    rudderToS.setEnabled(true);
                    rudderToP.setEnabled(true);
                    Rudder_Command = 0;
                    rudderPort.setText("");
                    rudderStbd.setText("");
                    course.setText(R.string.manualcourse);


                }
                break;

            case R.id.rudderToP:

                BtnRudderSetPORT();

                break;

            case R.id.rudderToS:

                BtnRudderSetSTBD();

                break;

            case R.id.btnArpa:
                Intent ViewArpaTargets = new Intent(getApplicationContext(), ViewShipPlotClass.class);
                startActivityForResult(ViewArpaTargets, 0);
                break;

            case R.id.btnScenarios:
                Intent ArpaScenarios = new Intent(getApplicationContext(), com.velviria.collisionavoidance.ArpaScenarios.class);
                startActivityForResult(ArpaScenarios, 0);
                break;
        }

    }

    /**
     * Returns everything to the start state. The simulation flag is off and steering is manual,
     * with settings of 10 degrees per minute, 10 degrees and one motor. The ship is at 0,0 heading
     * 0, stopped on STOP in ballast, with the clock and order timers zeroed. Radar settings go to
     * their defaults, texts to their zero form for the locale, and all targets are cleared.
     */
    private void resetAllValues(){
        simulatorIsRunning = false;
        rudderToS.setEnabled(true);
        rudderToP.setEnabled(true);
        crsup.setEnabled(false);
        crsdwn.setEnabled(false);
        steeringIsAuto = false;
        automatic.setText(btnAutopilotSetAuto);
        AutoPilotEnabled = false;
        PortRudderEnabled = true;
        StarboardRudderEnabled = true;

        RudderrateValue = "10";
        RudderLimitValue = "10";
        NumberofMotors = "1";
        // the steering values the simulator runs on, read from the three settings above
        Max_Allowed_ROT = 10.0;
        Rudder_Limit = Rudder_Limit_Settings = 10.0;
        Steering_Motors = 1;
        Rudder_Command = 0;
        Rudder_Angle = 0;
        Rate_Of_Turn = 0.0;
        ROT_Port = 0.0;
        ROT_Stbd = 0.0;

        Heading = "000.0";
        ShipCourse = "000.0";
        Set_Course = 0.0;
        ActualHeading = 0.0;
        groundCourse = 0.0;
        Speed = 0.0;
        ShipSpeed = "0";
        Speed = 0.0;
        RPM = 0.0;

        TelegraphCommand = "STOP";
        TelegraphCommandId = 4;
        // spinnerPosition falls back to 0 and is then set to STOP's index 4, and the spinner
        // selection follows.
        Spinner spinner = findViewById(R.id.spinnertelegraph);
        spinnerPosition = 0;
        for (int i=0;i<10;i++ ) {
            if (TelegraphCommand.equals(TelegraphStrings[i])) {
                spinnerPosition = i;
                spinner.setSelection(i);
                break;
            }
        }

        txtTime.setText(R.string.zerotime);
        intHours = 0;
        intMinutes = 0;
        intSeconds = 0;
        startTime = 0L;
        Measure_Time1 = 0.0;
        Measure_Time2 = 0;
        Condition = BALLAST;

        Timer_FullAst = 0.0;
        Timer_HalfAst = 0.0;
        Timer_SlowAst = 0.0;
        Timer_DSLAst = 0.0;
        Timer_STOP = 0.0;
        Timer_DSLAhd = 0.0;
        Timer_SlowAhd = 0.0;
        Timer_HalfAhd = 0.0;
        Timer_FullAhd = 0.0;
        Timer_SeaSpeed = 0.0;

        RadarRange = "12";
        isRingsOn = false;
        sweepOn = true;

        distanceTravelled = 0;
        strLatitude = "00 00.000 N";
        strLongitude = "000 00.000 E";
        PosLat = 0;
        PosLon = 0;
        NumberofMotors = "1";

        // The zero texts come in two resource forms, chosen by the locale's decimal separator.
        if(DecimalFormatSymbols.getInstance().getDecimalSeparator() == ','){
            textDist.setText(R.string.zerodistancenonus);
            textSpeed.setText(R.string.zerospeednonus);
            heading.setText(R.string.zeroheadingnonus);
            txtRPM.setText(R.string.zerorpmnonus);
        }
        else{
            textDist.setText(R.string.zerodistance);
            textSpeed.setText(R.string.zerospeed);
            heading.setText(R.string.zeroheading);
            txtRPM.setText(R.string.zerorpm);
        }
        course.setText(R.string.manualcourse);
        latitude.setText(strLatitude);
        longitude.setText(strLongitude);

        txtTelgraphWarnings.setText("");
        txtTelgraphWarnings.setTextColor(Color.GRAY);
        txtTime.setText(R.string.zerotime);
        txtROTP.setText(R.string.rot);
        txtROTS.setText(R.string.rot);
        rudderPort.setText(R.string.zeroport);
        rudderStbd.setText(R.string.zerostbd);
        pgBRotP.setProgress(0);
        pgBRotS.setProgress(0);
        // The target arrays are cleared first, so the positions computed next all equal own
        // position (range 0); the trails and track are cleared last.
        initializeFakeTargets();
        initializeFakeTargetPositions();
        ResetPlotArray();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The course label is refreshed after any returning screen, with or without a result.
        String str1 = "crs: " + String.format(Locale.getDefault(), "%03.1f", Set_Course);
        course.setText(str1);
        // REQUEST_CODE_STEERING serves both the steering and autopilot settings screens; only
        // the steering result carries RudderrateValue.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_STEERING && intent.hasExtra("RudderrateValue")) {

            RudderrateValue = Objects.requireNonNull(intent.getExtras()).getString("RudderrateValue");
            if (RudderrateValue == null) RudderrateValue = "0";
            // Turn-rate limit in degrees per minute; the heading thread uses it on its next pass.
            Max_Allowed_ROT = Double.parseDouble(RudderrateValue);

            RudderLimitValue = intent.getExtras().getString("RudderLimitValue");
            if (RudderLimitValue == null) RudderLimitValue = "0";
            // Only Rudder_Limit_Settings changes here. Rudder_Limit takes it up when the heading
            // thread next restores the limit, and the autopilot uses it directly.
            Rudder_Limit_Settings = Float.parseFloat(RudderLimitValue);

            NumberofMotors = intent.getExtras().getString("NumberofMotors");
            if (NumberofMotors == null) NumberofMotors = "1";
            // The motor count multiplies the servo rate in the rudder thread.
            Steering_Motors = Integer.parseInt(NumberofMotors);

        }

        // Radar settings come back one extra at a time, and an absent extra leaves the current
        // value.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_RADAR) {

            if (intent.hasExtra("RadarRange")) {
                RadarRange = intent.getStringExtra("RadarRange");
            }

            if (intent.hasExtra("Rings")) {
                isRingsOn = intent.getBooleanExtra("Rings", false);
            }

            if (intent.hasExtra("Sweep")) {
                sweepOn = intent.getBooleanExtra("Sweep", false);
            }
            if (intent.hasExtra("ARPA")) {
                ARPAIsOn = intent.getBooleanExtra("ARPA", false);
            }
            if (intent.hasExtra("TruePlotVectors")) {
                plotVectorsAreTrue = intent.getBooleanExtra("TruePlotVectors", false);
            }


            // An order chosen on the radar screen sets RPM from the table and selects the spinner
            // item, whose listener then raises the Up or Down flag.
            if (intent.hasExtra("TelegraphCommand")) {
                TelegraphCommand = intent.getStringExtra("TelegraphCommand");

                int Index = Arrays.asList(TelegraphStrings).indexOf(TelegraphCommand);
                RPM = Revolutions[Index];
                Spinner spinner = findViewById(R.id.spinnertelegraph);
                spinnerPosition = 0;
                for (int i=0;i<10;i++ ) {
                    if (TelegraphCommand.equals(TelegraphStrings[i])) {
                        spinnerPosition = i;
                        spinner.setSelection(i);
                        break;
                    }
                }
            }

        }

        // Both general settings and REQUEST_CODE_STEERING results re-read orientation and the
        // target preferences.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_CODE_GENERALSETTINGS||requestCode == REQUEST_CODE_STEERING)) {

            str1 = "crs: " + String.format(Locale.getDefault(), "%03.1f", Set_Course);
            course.setText(str1);
            if (intent.hasExtra("ARPALimit")) {
                arpaAlarmLimit = intent.getStringExtra("ARPALimit");
            }
            // Orientation and the six target slots are read again from preferences, parsed as in
            // onCreate, with unset keys read as 0.
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            isPortrait = SP.getBoolean("isPortrait", true);
            if (isPortrait){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            for (int i = 0; i < 6; i++) {
                String string = SP.getString("range" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipRange[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipRange[i] = 0;
                    }
                } else {
                    myShip.ShipRange[i] = 0;
                }

                string = SP.getString("bearing" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipBearing[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipBearing[i] = 0;
                    }
                } else {
                    myShip.ShipBearing[i] = 0;
                }

                string = SP.getString("course" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipCourse[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipCourse[i] = 0;
                    }
                } else {
                    myShip.ShipCourse[i] = 0;
                }

                string = SP.getString("speed" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipSpeed[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipSpeed[i] = 0;
                    }
                } else {
                    myShip.ShipSpeed[i] = 0;
                }

                string = SP.getString("length" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipLength[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipLength[i] = 0;
                    }
                } else {
                    myShip.ShipLength[i] = 0;
                }

                string = SP.getString("width" + String.format(Locale.US, "%d", i), "0");
                if (string != null) string = string.replace(",", ".");
                else string = "0";
                if (string.matches(".*\\d.*")) {
                    try {
                        myShip.ShipWidth[i] = Double.parseDouble(string);
                    } catch (Exception exception) {
                        myShip.ShipWidth[i] = 0;
                    }
                } else {
                    myShip.ShipWidth[i] = 0;
                }

                string = "target" + String.format(Locale.US, "%d", i);
                myShip.Targets[i] = SP.getBoolean(string, false);
            }
            if (intent.hasExtra("TelegraphCommand")) {
                TelegraphCommand = intent.getStringExtra("TelegraphCommand");

                int Index = Arrays.asList(TelegraphStrings).indexOf(TelegraphCommand);
                Spinner spinner = findViewById(R.id.spinnertelegraph);

                spinner.setSelection(Index);

                // Choosing FSPD in the settings jumps straight to 69 RPM with the load program
                // off.
                if (TelegraphCommand.equals("FSPD")) {
                    RPM = 69.0;
                    Start_Loadup = false;
                    Start_Loaddown = false;
                    Bypass_LoadProgram = false;
                }

            }


            // Position strings from the settings screen are shown as given and converted into
            // PosLat or PosLon.
            if (intent.hasExtra("Latitude")) {
                Latitude = intent.getStringExtra("Latitude");
                latitude.setText(Latitude);
                strLatitude = Latitude;
                ConvertPosn(strLatitude);
            }

            if (intent.hasExtra("Longitude")) {
                Longitude = intent.getStringExtra("Longitude");
                longitude.setText(Longitude);
                strLongitude = Longitude;
                ConvertPosn(strLongitude);
            }

            // Empty speed text counts as 0, and a comma decimal is accepted.
            if (intent.hasExtra("ShipSpeed")) {
                ShipSpeed = intent.getStringExtra("ShipSpeed");
                Objects.requireNonNull(ShipSpeed);
                if (ShipSpeed.equals("")) ShipSpeed = "0";
                textSpeed.setText(ShipSpeed);
                if (ShipSpeed.matches(".*\\d.*")) {
                    try {
                        Speed = Double.parseDouble(ShipSpeed.replace(",", "."));
                    } catch (Exception e) {
                        Speed = 0.0;
                    }
                } else {
                    Speed = 0.0;
                }
            }

            // Heading text is shown as given, without the "hdg:" prefix, and parsed as a float.
            if (intent.hasExtra("Heading")) {
                Heading = intent.getStringExtra("Heading");
                Objects.requireNonNull(Heading);
                if (Heading.equals("")) Heading = "0";
                ActualHeading = Float.parseFloat(Heading.replace(",", "."));
                heading.setText(Heading);
            }

            if (intent.hasExtra("UnitsUsed")){
                String str = intent.getStringExtra("UnitsUsed");
                Objects.requireNonNull(str);
                unitsIsMiles = str.equals("Miles");
            }

        }

    }

    /**
     * Asks for a whole-degree course. The text watcher keeps the latest entry in inputTextResult1
     * and drops a last character that is not a word character. OK parses the entry as an integer,
     * wraps it into 0..359 and picks the rudder side as the course buttons do.
     */
    private void enterNewCourseDialog(Context context){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setTitle("Please enter a title for the entry");
        FrameLayout container = new FrameLayout(context);
        EditText editInput = new EditText(context);
        editInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        editInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String Entry = s.toString();
                int length = s.length();

                if (!Pattern.matches("\\w*", Entry)) {
                    s.delete(length - 1, length);
                }
                inputTextResult1 = Entry;

            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.addView(editInput, params);

        alertDialogBuilder.setView(container).setTitle("Please enter new course in whole degrees")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            if (!Double.isNaN(Integer.parseInt(inputTextResult1))) {

                                Set_Course = Integer.parseInt(inputTextResult1);

                                // A value above 359 becomes 0, so 400 reads as 000. An empty or
                                // non-numeric entry throws, and the exception is only logged.
                                if (Set_Course > 359) {
                                    Set_Course = 0.0;
                                }

                                if (Set_Course < 0) {
                                    Set_Course += 360;
                                }

                                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)
                                        ) {
                                    Rudder_Command = Rudder_Limit;
                                }

                                if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)
                                        ) {
                                    Rudder_Command = (Rudder_Limit * (-1.0));
                                }

                                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)
                                        ) {
                                    Rudder_Command = Rudder_Limit;
                                }

                                if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)
                                        ) {
                                    Rudder_Command = (Rudder_Limit * (-1.0));
                                }

                                String str = "crs: " + String.format(Locale.getDefault(), "%03.1f", Set_Course);
                                course.setText(str);
                            }
                        } catch (Exception e) {
                            Log.e(this.getClass().getSimpleName(),"Could not enter new heading");
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();

    }
    /**
     * Sets PosLat or PosLon from a "degrees minutes hemisphere" string, chosen by its last letter:
     * N or S for latitude, E or W for longitude. "12 30.500 S" splits into three parts, giving 12
     * + 30.5 / 60 = 12.5083 and then -12.5083. Exactly two parts read degrees only, and fewer
     * parts give 0. Any parse failure is swallowed and leaves the old value, which also happens
     * when a degree sign is joined to the minutes.
     */
    private void ConvertPosn(String strPosnTemp) {

        try {
            float dLatTemp = 0.0f;
            float dLongTemp = 0.0f;
            float dMins;
            float dDegs;

            // An empty string makes substring throw, and the catch swallows it.
            String strPosn = strPosnTemp.substring(strPosnTemp.length() - 1, strPosnTemp.length());
            if (strPosn.equals("N") || strPosn.equals("S")) {
                String arrayLat[] = strPosnTemp.split(" ");

                if (arrayLat.length < 2) {
                    dDegs = 0.0f;
                    dMins = 0.0f;
                } else if (arrayLat.length != 2) {
                    dDegs = Float.parseFloat(arrayLat[0]);
                    dMins = Float.parseFloat(arrayLat[1].replace(",", "."));
                } else {
                    dDegs = Float.parseFloat(arrayLat[0]);
                    dMins = 0.0f;
                }

                // The sum is worked in float, so about seven significant digits survive, close to
                // a millionth of a degree at 12 degrees.
                dLatTemp = dDegs;
                dLatTemp += dMins / 60.0f;

                if (strPosn.equals("S")) {
                    dLatTemp *= -1;
                }
                PosLat = dLatTemp;
            }

            if (strPosn.equals("E") || strPosn.equals("W")) {

                String arrayLong[] = strPosnTemp.split(" ");
                if (arrayLong.length < 2) {
                    dDegs = 0.0f;
                    dMins = 0.0f;
                } else if (arrayLong.length != 2) {
                    dDegs = Float.parseFloat(arrayLong[0]);
                    dMins = Float.parseFloat(arrayLong[1].replace(",", "."));
                } else {
                    dDegs = Float.parseFloat(arrayLong[0]);
                    dMins = 0.0f;
                }

                dLongTemp = dDegs;
                dLongTemp += dMins / 60.0f;
                if (strPosn.equals("W")) {
                    dLongTemp *= -1;
                }
                PosLon = dLongTemp;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Restores the static state saved below. A running simulator is restarted by a click on the
     * Start/Stop button, which acts on the label the button shows at that moment. Target slots are
     * read again from preferences, and the steering buttons are set to match steeringIsAuto.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Bundle getters return null for a missing string key, and 0 or false for a missing number
        // or flag.
        arpaAlarmLimit = state.getString("ARPALimit");
        Latitude = state.getString("latitude");
        Longitude = state.getString("longitude");
        PosLat = state.getDouble("poslat");
        PosLon = state.getDouble("poslon");
        isRingsOn = state.getBoolean("rangerings");
        sweepOn = state.getBoolean("sweep");
        RadarRange = state.getString("radarrange");

        RudderrateValue = state.getString("rudderrate");
        RudderLimitValue = state.getString("rudderlimit");
        NumberofMotors = state.getString("ruddermotors");
        ShipSpeed = state.getString("shipspeed");
        ShipCourse = state.getString("shipcourse");
        Heading = state.getString("heading");
        TelegraphCommand = state.getString("telegraphcommand");
        TelegraphCommandId = state.getInt("telegraphId");
        RPM = state.getDouble("RPM");
        spinnerPosition = state.getInt("spinnerpos");

        distanceTravelled = state.getDouble("distancetravelled");
        startTime = state.getLong("starttime");
        Speed = state.getDouble("floatspeed");

        Set_Course = state.getDouble("Set_Course");
        ActualHeading = state.getDouble("ActHeading");

        groundCourse = state.getDouble("groundcourse");
        simulatorIsRunning = state.getBoolean("simrunning");

        steeringIsAuto = state.getBoolean("steeringisauto");

        if (simulatorIsRunning) {
            simulate.performClick();
        }
        if(steeringIsAuto) {
            automatic.setText(btnAutopilotSetManual);
        }
        else {
            automatic.setText(btnAutopilotSetAuto);
        }

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        for (int i = 0; i < 6; i++) {
            String string = SP.getString("range" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipRange[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipRange[i] = 0;
                }
            } else {
                myShip.ShipRange[i] = 0;
            }

            string = SP.getString("bearing" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipBearing[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipBearing[i] = 0;
                }
            } else {
                myShip.ShipBearing[i] = 0;
            }

            string = SP.getString("course" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipCourse[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipCourse[i] = 0;
                }
            } else {
                myShip.ShipCourse[i] = 0;
            }

            string = SP.getString("speed" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipSpeed[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipSpeed[i] = 0;
                }
            } else {
                myShip.ShipSpeed[i] = 0;
            }

            string = SP.getString("length" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipLength[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipLength[i] = 0;
                }
            } else {
                myShip.ShipLength[i] = 0;
            }

            string = SP.getString("width" + String.format(Locale.US, "%d", i), "0");
            if (string != null) string = string.replace(",", ".");
            else string = "0";
            if (string.matches(".*\\d.*")) {
                try {
                    myShip.ShipWidth[i] = Double.parseDouble(string);
                } catch (Exception exception) {
                    myShip.ShipWidth[i] = 0;
                }
            } else {
                myShip.ShipWidth[i] = 0;
            }

            string = "target" + String.format(Locale.US, "%d", i);
            myShip.Targets[i] = SP.getBoolean(string, false);
        }

        if (!steeringIsAuto) {
            automatic.setText(btnAutopilotSetAuto);
            AutoPilotEnabled = false;
            PortRudderEnabled = true;
            StarboardRudderEnabled = true;
            crsup.setEnabled(false);
            crsdwn.setEnabled(false);
            rudderToS.setEnabled(true);
            rudderToP.setEnabled(true);
            course.setText(R.string.manualcourse);

        } else {
            automatic.setText(btnAutopilotSetManual);
            AutoPilotEnabled = true;
            PortRudderEnabled = true;
            StarboardRudderEnabled = true;
            crsup.setEnabled(true);
            crsdwn.setEnabled(true);
            rudderToS.setEnabled(false);
            rudderToP.setEnabled(false);
            // Auto steering resumes with the set course at the whole-degree heading.
            Set_Course = (int) ActualHeading;
            String str1 = "crs: " + String.format(Locale.getDefault(), "%03.1f", ActualHeading);
            course.setText(str1);
            str1 = "hdg: " + String.format(Locale.getDefault(), "%03.1f", ActualHeading);
            heading.setText(str1);
        }
    }

    /**
     * Saves the static state into the bundle and also writes the six target slots to preferences,
     * with numbers stored as one-decimal US text, so 3.14 is stored as "3.1".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("ARPALimit", arpaAlarmLimit);
        outState.putString("latitude", Latitude);
        outState.putString("longitude", Longitude);
        outState.putDouble("poslat", PosLat);
        outState.putDouble("poslon", PosLon);
        outState.putBoolean("rangerings", isRingsOn);
        outState.putBoolean("sweep", sweepOn);
        outState.putString("radarrange", RadarRange);

        outState.putString("rudderrate", RudderrateValue);
        outState.putString("rudderlimit", RudderLimitValue);
        outState.putString("ruddermotors", NumberofMotors);
        outState.putString("shipspeed", ShipSpeed);
        outState.putString("shipcourse", ShipCourse);
        outState.putString("heading", Heading);

        outState.putString("telegraphcommand", TelegraphCommand);
        outState.putInt("telegraphId", TelegraphCommandId);
        outState.putInt("telegraphId", TelegraphCommandId);
        outState.putDouble("RPM", RPM);

        outState.putDouble("distancetravelled", distanceTravelled);
        outState.putLong("starttime", startTime);
        outState.putDouble("floatspeed", Speed);

        outState.putDouble("Set_Course", Set_Course);
        outState.putDouble("ActHeading", ActualHeading);

        outState.putDouble("groundcourse", groundCourse);

        outState.putBoolean("simrunning", simulatorIsRunning);
        outState.putBoolean("steeringisauto", steeringIsAuto);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(myContext);
        SharedPreferences.Editor edtr = SP.edit();

        for (int i = 0; i < 6; i++) {
            edtr.putString("range" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipRange[i]));

            edtr.putString("bearing" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipBearing[i]));

            edtr.putString("course" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipCourse[i]));

            edtr.putString("speed" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipSpeed[i]));

            edtr.putString("length" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipLength[i]));

            edtr.putString("width" + String.format(Locale.US, "%d", i), String.format(Locale.US, "%1.1f", myShip.ShipWidth[i]));

            edtr.putBoolean("target" + String.format(Locale.US, "%d", i), myShip.Targets[i]);
            // apply() queues the write without waiting, and it is called once per slot.
            edtr.apply();

        }

    }

    /**
     * Loads the PID gains from preferences, with defaults PGain 23, DGain 0, Td 0.3 and Tpi 2. The
     * controller starts at MV 50, which the autopilot maps to zero rudder.
     */
    private void Initialise_Controllers() {


        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        double kp = SP.getFloat("PGain", 23.0f);
        double kd = SP.getFloat("DGain", 0.0f);
        double td = SP.getFloat("Td", 0.3f);
        double tpi = SP.getFloat("Tpi", 2.00f);

        AutoPilotPID.DGain = kd;
        AutoPilotPID.PGain = kp;
        AutoPilotPID.OldError = 0.0;
        AutoPilotPID.MVOld = 50.0;
        AutoPilotPID.PV = 0.0;
        AutoPilotPID.MV = 50.0;
        AutoPilotPID.SV = 0.0;
        AutoPilotPID.Td = td;
        AutoPilotPID.Tpi = tpi;
        AutoPilotPID.Yi = 0.0;

    }

    /**
     * One press of port rudder moves the command one degree further to port, no further than -35.
     * Manual steering truncates toward zero, so -2.5 becomes -3.5 and then -3. Only a zero command
     * is drawn here; the rudder thread draws the rest.
     */
    private void BtnRudderSetPORT() {
        Rudder_Command -= 1.0;

        if (Rudder_Command < -35.0) {
            Rudder_Command = -35.0;
        }

        if (!AutoPilotEnabled) {
            Rudder_Command = (int) Rudder_Command;
        }

        if (Rudder_Command == 0.0) {
            rudderStbd.setText(R.string.zerostbd);
            rudderPort.setText(R.string.zeroport);
        }

    }

    /**
     * Starboard counterpart of the port press, capped at +35.
     */
    private void BtnRudderSetSTBD() {
        Rudder_Command += 1.0;

        if (Rudder_Command > 35.0) {
            Rudder_Command = 35.0;
        }

        if (!AutoPilotEnabled) {
            Rudder_Command = (int) Rudder_Command;
        }

        if (Rudder_Command == 0.0) {
            rudderStbd.setText(R.string.zerostbd);
            rudderPort.setText(R.string.zeroport);
        }
    }

    /**
     * Starts the telegraph thread. Every 200 ms it applies a new spinner change, once, to RPM, the
     * per-command timers and the load program.
     */
    private void spinbuttonsTimer() {

        runnableTelegraph = () -> {
            long oldTimeThread = System.currentTimeMillis();

            while (spinButtonsEnabled)
            {
                long timeThread = System.currentTimeMillis();

                if (timeThread - oldTimeThread >= 10) {
                    // Moving toward ahead: the new order's timer is zeroed and RPM takes the table
                    // value for orders up to FAHD. Sea speed starts load-up, or with bypass jumps
                    // RPM to the speed-equivalent plus 3, at least 50, or 69 from 14.3 knots. The
                    // timer is then set to 1, so the speed thread matches its curves on the next
                    // steps.
                    if (ButtonTelegraphUp) {
                        // Max_Speed gets a one-place value here, and the speed thread recomputes
                        // it on its next step.
                        Max_Speed = Round((RPM * Pitch * 0.032397), 1);

                        switch (Telegraph_Command) {
                            case 0:
                                Timer_FullAst = 0.0;
                                break;

                            case 1:
                                Timer_HalfAst = 0.0;
                                break;

                            case 2:
                                Timer_SlowAst = 0.0;
                                break;

                            case 3:
                                Timer_DSLAst = 0.0;
                                break;

                            case 4:
                                Timer_STOP = 0.0;
                                break;

                            case 5:
                                Timer_DSLAhd = 0.0;
                                break;

                            case 6:
                                Timer_SlowAhd = 0.0;
                                break;

                            case 7:
                                Timer_HalfAhd = 0.0;
                                break;

                            case 8:
                                Timer_FullAhd = 0.0;
                                break;

                            case 9:
                                Timer_SeaSpeed = 0.0;
                                break;
                        }
                        if (Telegraph_Command <= 8) RPM = Revolutions[Telegraph_Command];

                        if ((Telegraph_Command == 9) && (!Bypass_LoadProgram) && (Speed < 16.4)) {
                            Start_Loadup = true;
                            Start_Loaddown = false;


                            if (!telegraphWarnings.equals("overload") && !telegraphWarnings.equals("bypass")) {
                                telegraphWarnings = "loadup";
                            }

                        }

                        if ((Telegraph_Command == 9) && (Bypass_LoadProgram) && (Speed < 16.4)) {
                            Start_Loaddown = false;
                            Start_Loadup = true;
                            telegraphWarnings = "bypass";

                            if (Speed < 14.3) {
                                // At 12 knots this gives 12 * 4.181909 + 3 = 53.18 RPM; 10 knots
                                // gives 44.8, which is raised to 50.
                                RPM = (Speed * 4.181909) + 3.0;
                                if (RPM < 50.0) {
                                    RPM = 50.0;
                                }
                            }

                            if (Speed >= 14.3) {
                                RPM = 69.0;
                            }

                            if (RPM - (Speed * 4.181909) > 3.0) telegraphWarnings = "overload";
                            else if (RPM - (Speed * 4.181909) <= 3.0) telegraphWarnings = "bypass";

                        }

                        switch (Telegraph_Command) {
                            case 0:
                                Timer_FullAst = 1.0;
                                break;

                            case 1:
                                Timer_HalfAst = 1.0;
                                break;

                            case 2:
                                Timer_SlowAst = 1.0;
                                break;

                            case 3:
                                Timer_DSLAst = 1.0;
                                break;

                            case 4:
                                Timer_STOP = 1.0;
                                break;

                            case 5:
                                Timer_DSLAhd = 1.0;
                                break;

                            case 6:
                                Timer_SlowAhd = 1.0;
                                break;

                            case 7:
                                Timer_HalfAhd = 1.0;
                                break;

                            case 8:
                                Timer_FullAhd = 1.0;
                                break;

                            case 9:
                                Timer_SeaSpeed = 1.0;
                                break;
                        }
                        ButtonTelegraphUp = false;
                    } else if (ButtonTelegraphDown) {
                        switch (Telegraph_Command) {
                            case 0:
                                Timer_FullAst = 0.0;
                                break;

                            case 1:
                                Timer_HalfAst = 0.0;
                                break;

                            case 2:
                                Timer_SlowAst = 0.0;
                                break;

                            case 3:
                                Timer_DSLAst = 0.0;
                                break;

                            case 4:
                                Timer_STOP = 0.0;
                                break;

                            case 5:
                                Timer_DSLAhd = 0.0;
                                break;

                            case 6:
                                Timer_SlowAhd = 0.0;
                                break;

                            case 7:
                                Timer_HalfAhd = 0.0;
                                break;

                            case 8:
                                Timer_FullAhd = 0.0;
                                break;

                            case 9:
                                Timer_SeaSpeed = 0.0;
                                break;


                        }

                        // Guards the table lookup against a negative index.
                        if (Telegraph_Command < 1) Telegraph_Command = 0;
                        if (Telegraph_Command < 8) RPM = Revolutions[Telegraph_Command];

                        if ((Telegraph_Command == 8) && (!Bypass_LoadProgram) && (RPM > 50.1)) {
                            Start_Loaddown = true;
                            Start_Loadup = false;
                            telegraphWarnings = "loaddown";
                        }

                        // RPM is capped at 69 while the sea-speed timer is nonzero.
                        if ((Timer_SeaSpeed > 0.0) && (RPM > 69.0)) RPM = 69.0;

                        if ((Telegraph_Command == 8) && (Bypass_LoadProgram)) {
                            Start_Loaddown = false;
                            Start_Loadup = false;
                            telegraphWarnings = "bypass";
                            RPM = 50.0;

                        }

                        switch (Telegraph_Command) {
                            case 0:
                                Timer_FullAst = 1.0;
                                break;

                            case 1:
                                Timer_HalfAst = 1.0;
                                break;

                            case 2:
                                Timer_SlowAst = 1.0;
                                break;

                            case 3:
                                Timer_DSLAst = 1.0;
                                break;

                            case 4:
                                Timer_STOP = 1.0;
                                break;

                            case 5:
                                Timer_DSLAhd = 1.0;
                                break;

                            case 6:
                                Timer_SlowAhd = 1.0;
                                break;

                            case 7:
                                Timer_HalfAhd = 1.0;
                                break;

                            case 8:
                                Timer_FullAhd = 1.0;
                                break;

                            case 9:
                                Timer_SeaSpeed = 1.0;
                                break;


                        }
                        ButtonTelegraphDown = false;
                    }

                    // Each change is applied once, and the 200 ms sleep spaces the passes.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTimeThread = timeThread;

                }
                // Each pass posts the RPM text and the coloured message to the UI thread; the last
                // setText writes the message text in every case.
                spinbuttonHandler.post(() -> {

                    String sRPM = "RPM: " + String.format(Locale.getDefault(), "%1.1f", RPM);
                    txtRPM.setText(sRPM);

                    switch (telegraphWarnings) {
                        case " ":
                            txtTelgraphWarnings.setTextColor(Color.GRAY);
                            txtTelgraphWarnings.setText("");
                            break;

                        case "bypass":
                        case "overload":
                            txtTelgraphWarnings.setTextColor(Color.RED);
                            txtTelgraphWarnings.setText(telegraphWarnings);
                            break;

                        case "loadup":
                        case "loaddown":
                            txtTelgraphWarnings.setTextColor(Color.GREEN);
                            txtTelgraphWarnings.setText(telegraphWarnings);
                            break;

                    }

                    txtTelgraphWarnings.setText(telegraphWarnings);

                });

            }

        };

        // Runs at the priority it inherits, without a setPriority call.
        Thread TelegraphThread = new Thread(runnableTelegraph);
        TelegraphThread.start();

    }

    /**
     * Passes a touch on as a click on the same view, and returns false so the view still handles
     * the event itself.
     */
    @Override
    public boolean onTouch(View bOnTouch, MotionEvent event) {
        bOnTouch.performClick();
        return false;
    }



    /**
     * Rounds through text: Round(16.4994, 2) formats "16.50" and returns 16.5. Locale.US keeps a
     * decimal point, which parseDouble needs.
     */
    private static double Round(double value, int places) {

        String str = "%." + places + "f";
        str = String.format(Locale.US, str, value);
        return Double.parseDouble(str);


    }

    /**
     * Starts the target thread. About once a second it moves each enabled target one second along
     * its course, works out its range and bearing from own position on a flat grid of 60 nm per
     * degree, and stores them, writing trail samples near the top of each minute. It runs while
     * the start button shows Stop.
     */
    private void updateFakeTargetsTimer() {

        runnableFakeTargets = () -> {
            long oldTime = System.currentTimeMillis();

            double gndSpeedX = 0.0;
            double gndSpeedY = 0.0;
            double targetRange = 0.0;
            double targetBearing = 0.0;

            while (simulate.getText().equals("Stop")) {
                long time = System.currentTimeMillis();

                if (time - oldTime >= 10) {

                    for (int x = 0; x < 6; x++) {

                        if (myShip.Targets[x]) {

                            myShip.TGnd_Speed[x] = myShip.ShipSpeed[x];
                            myShip.TGnd_Course[x] = myShip.ShipCourse[x];

                            if (myShip.TGnd_Course[x] < 0) myShip.TGnd_Course[x] += 360;
                            if (myShip.TGnd_Course[x] > 360) myShip.TGnd_Course[x] -= 360;


                            // a speed of 99 marks a stationary target
                            if (myShip.ShipSpeed[x] != 99.0) {
                                // North component in nautical miles per 1000 ms: 18 knots due
                                // north gives 18 * 1000 / 3600000 = 0.005 nm, or 0.0000833 degrees
                                // after dividing by 60.
                                gndSpeedX = 1000L * myShip.TGnd_Speed[x] * (Math.cos(myShip.TGnd_Course[x] * RADIANS)) / 3600000.0;
                            }

                            if (myShip.ShipSpeed[x] == 99.0) {
                                myShip.TGnd_Speed[x] = 0.0;
                                gndSpeedX = 0.0;
                            }

                            myShip.Target_Latitude = myShip.Latitude_Of_Target[x] + gndSpeedX / 60.0;


                            if (myShip.ShipSpeed[x] != 99.0) {
                                gndSpeedY = 1000L * myShip.TGnd_Speed[x] * (Math.sin(myShip.TGnd_Course[x] * RADIANS)) / 3600000.0;
                            }

                            if (myShip.ShipSpeed[x] == 99.0) {
                                gndSpeedY = 0.0;
                            }

                            if (myShip.ShipSpeed[x] != 99.0) {
                                myShip.Target_Longitude = myShip.Longitude_Of_Target[x] + gndSpeedY / 60.0;

                                // Range in nautical miles is 60 times the straight-line difference
                                // in degrees, so 0.1 degree of latitude is 6 nm.
                                targetRange = (Math.sqrt(
                                        (myShip.Target_Latitude - PosLat) * (myShip.Target_Latitude - PosLat) * 3600
                                                + (myShip.Target_Longitude - PosLon) * (myShip.Target_Longitude - PosLon) * 3600));

                                // Bearing comes from the arctangent of the longitude difference
                                // over the latitude difference. With equal latitudes the target is
                                // due east (90) or due west (270) of own ship.
                                if (PosLat != myShip.Target_Latitude) {
                                    targetBearing = Math.atan(((PosLon - myShip.Target_Longitude) / (PosLat - myShip.Target_Latitude)))
                                            / RADIANS;
                                }

                                if (PosLat == myShip.Target_Latitude) {
                                    if (PosLon > myShip.Target_Longitude) targetBearing = 270.0;
                                    if (PosLon <= myShip.Target_Longitude) targetBearing = 90.0;
                                }

                            }


                            if (myShip.ShipSpeed[x] == 99.0) {
                                myShip.Target_Longitude = myShip.Longitude_Of_Target[x];

                                targetRange = (Math.sqrt(
                                        (myShip.Target_Latitude - PosLat) * (myShip.Target_Latitude - PosLat) * 3600
                                                + (myShip.Target_Longitude - PosLon) * (myShip.Target_Longitude - PosLon) * 3600));

                                if (PosLat != myShip.Target_Latitude) {
                                    targetBearing = Math.atan(((PosLon - myShip.Target_Longitude) / (PosLat - myShip.Target_Latitude)))
                                            / RADIANS;
                                }

                                if (PosLat == myShip.Target_Latitude) {
                                    if (PosLon > myShip.Target_Longitude) targetBearing = 270.0;
                                    if (PosLon <= myShip.Target_Longitude) targetBearing = 90.0;

                                }
                            }
                            // Quadrant fix for the arctangent's -90..90 result. A target
                            // south-east of own ship gives atan(negative / positive) = -45, and
                            // the east test adds 180 to give 135. South-west gives 45 plus 180 =
                            // 225, and north-west gives -45 plus 360 = 315.
                            if ((PosLon < myShip.Target_Longitude) && (targetBearing < 0.0))
                                targetBearing += 180;
                            if ((PosLon > myShip.Target_Longitude) && (targetBearing < 0.0))
                                targetBearing += 360.0;
                            if ((myShip.Target_Latitude < PosLat) && (myShip.Target_Longitude <= PosLon))
                                targetBearing += 180.0;

                            // The computed range and bearing overwrite the slot's set-up values,
                            // and the moved position becomes the start of the next pass.
                            myShip.ShipRange[x] = targetRange;
                            myShip.ShipBearing[x] = targetBearing;

                            myShip.Latitude_Of_Target[x] = myShip.Target_Latitude;
                            myShip.Longitude_Of_Target[x] = myShip.Target_Longitude;


                            // In clock seconds 1 and 2 the sample goes to trail slot
                            // Target_Tracker + 12 * target index, beside the own-ship sample taken
                            // in seconds 2 and 3.
                            if ((intSeconds > 0) && (intSeconds < 3)) {
                                isUpdating = true;
                                myShip.TargetTrailsRange[(int) (myShip.Target_Tracker + (x * 12))] = targetRange;
                                myShip.TargetTrailsBearing[(int) (myShip.Target_Tracker + (x * 12))] = targetBearing;
                            }

                            if ((intSeconds > 2) && (intSeconds < 60))
                                isUpdating = false;

                        }

                    }

                    // The 1 s sleep matches the one-second movement assumed above.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    oldTime = time;

                }
                handlerFakeTargets.post(() -> {

                });

            }

        };

        Thread ThreadFakeTargets = new Thread(runnableFakeTargets);
        ThreadFakeTargets.start();

    }

    /**
     * Places each target from its range and bearing around own position. A range of 6 nm on
     * bearing 090 puts the latitude at about PosLat and the longitude at PosLon + 0.1 degrees.
     */
    private static void initializeFakeTargetPositions() {
        for (int i = 0; i < 6; i++) {
            myShip.Latitude_Of_Target[i] = PosLat + (myShip.ShipRange[i] * Math.cos((myShip.ShipBearing[i] * RADIANS))) / 60.0;
            myShip.Longitude_Of_Target[i] = PosLon + (myShip.ShipRange[i] * Math.sin((myShip.ShipBearing[i] * RADIANS))) / 60.0;
        }
    }

    /**
     * Clears every target slot and all 144 trail entries. If an array is shorter than its loop
     * expects, the catch ends that loop where the array ends.
     */
    private static void initializeFakeTargets() {
        try {

            for (int n = 0; n < myShip.ShipRange.length; n++) {
                myShip.ShipRange[n] = 0;
                myShip.ShipBearing[n] = 0;
                myShip.ShipCourse[n] = 0;
                myShip.ShipSpeed[n] = 0;
                myShip.ShipLength[n] = 0;
                myShip.ShipWidth[n] = 0;

                myShip.Targets[n] = false;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        try {

            for (int s = 0; s < 144; s++) {
                myShip.TargetTrailsBearing[s] = 0;
                myShip.TargetTrailsRange[s] = 0;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Clears the own-ship track (15 slots) and the 72 trail entries used by six targets of 12
     * samples each.
     */
    private static void ResetPlotArray() {

        for (int i = 0; i < Lat.length; i++) {
            Lat[i] = 0;
            Lon[i] = 0;

        }

        for (int k = 0; k < 72; k++) {
            myShip.TargetTrailsRange[k] = 0;
            myShip.TargetTrailsBearing[k] = 0;
        }

    }


    /**
     * Rebuilds the screen after a configuration change. The layout is inflated anew, so every view
     * reference, click listener and long-press timer has to be bound again. The texts are then
     * restored from the static strings, and the steering and telegraph controls are set to match
     * the running state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.mainvertical);
        course = findViewById(R.id.course);
        course.setOnClickListener(this);

        heading = findViewById(R.id.heading);
        heading.setOnClickListener(this);

        txtRPM = findViewById(R.id.txtRPM);
        txtTelgraphWarnings = findViewById(R.id.txtTelgraphWarnings);
        txtTime = findViewById(R.id.txtTime);
        txtDistUnits = findViewById(R.id.txtDistUnits);
        rudderPort = findViewById(R.id.rudderPort);
        rudderStbd = findViewById(R.id.rudderStbd);
        txtROTP = findViewById(R.id.txtROTP);
        txtROTS = findViewById(R.id.txtROTS);
        textSpeed = findViewById(R.id.textSpeed);
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        textDist = findViewById(R.id.textDist);

        viewradar = findViewById(R.id.viewradar);
        viewradar.setOnClickListener(this);

        btnruddersettings = findViewById(R.id.btnruddersettings);
        btnruddersettings.setOnClickListener(this);

        btnAbout = findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(this);

        setvalues = findViewById(R.id.setvalues);
        setvalues.setOnClickListener(this);

        simulate = findViewById(R.id.simulate);
        simulate.setOnClickListener(this);

        crsup = findViewById(R.id.crsup);
        crsup.setOnClickListener(this);

        crsdwn = findViewById(R.id.crsdwn);
        crsdwn.setOnClickListener(this);

        rudderToS = findViewById(R.id.rudderToS);
        rudderToS.setOnClickListener(this);

        rudderToP = findViewById(R.id.rudderToP);
        rudderToP.setOnClickListener(this);

        automatic = findViewById(R.id.automatic);
        automatic.setOnClickListener(this);

        btnAutoPilot = findViewById(R.id.btnAutoPilot);
        btnAutoPilot.setOnClickListener(this);

        btnScenarios = findViewById(R.id.btnScenarios);
        btnScenarios.setOnClickListener(this);

        btnnetwork = findViewById(R.id.btnnetwork);
        btnnetwork.setOnClickListener(this);

        btnbypass = findViewById(R.id.btnbypass);
        btnbypass.setOnClickListener(this);

        btnreset = findViewById(R.id.btnreset);
        btnreset.setOnClickListener(this);
        btnreset.setEnabled(true);

        btnArpa = findViewById(R.id.btnArpa);
        btnArpa.setOnClickListener(this);

        pgBRotP = findViewById(R.id.pgBRotP);
        pgBRotP.setRotation(180f);

        pgBRotS = findViewById(R.id.pgBRotS);

        rudderToS.setEnabled(true);
        rudderToP.setEnabled(true);
        crsup.setEnabled(false);
        crsdwn.setEnabled(false);


        // The same long-press timers as in onCreate, bound to the new buttons.
        crsup.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                final Timer incheading = new Timer();
                incheading.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (crsup.isPressed() && (crsup.isEnabled())) {
                            Set_Course += 1;

                            if (Set_Course > 359) {
                                Set_Course = 0;
                            }
                            if (Set_Course < 0) {
                                Set_Course += 360;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)

                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)

                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)

                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)

                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));
                            }

                            updateSetCourseDisplay(course);
                        }

                        if (crsup.isPressed() == false) {
                            incheading.cancel();
                            incheading.purge();
                        }

                    }
                }, 100, 200);
                return true;
            }
        });


        crsdwn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                final Timer decheading = new Timer();
                decheading.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (crsdwn.isPressed() && (crsdwn.isEnabled())) {
                            Set_Course -= 1;

                            if (Set_Course < 0.0) {
                                Set_Course += 360;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) > 180)

                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course < ActualHeading) && ((ActualHeading - Set_Course) <= 180)

                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));


                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) <= 180)

                                    ) {
                                Rudder_Command = Rudder_Limit;
                            }

                            if ((Set_Course > ActualHeading) && ((Set_Course - ActualHeading) > 180)

                                    ) {
                                Rudder_Command = (Rudder_Limit * (-1.0));

                            }

                            updateSetCourseDisplay(course);
                        }

                        if (crsdwn.isPressed() == false) {
                            decheading.cancel();
                            decheading.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });


        rudderToP.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                final Timer rudderPortTimer = new Timer();
                rudderPortTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (rudderToP.isPressed() && (rudderToP.isEnabled())) {
                            Rudder_Command -= 1.0;
                            if (Rudder_Command < -35.0) Rudder_Command = -35.0;
                            if (!AutoPilotEnabled) Rudder_Command = (int) Rudder_Command;
                            updateRudderDisplay(rudderStbd, rudderPort);
                        }

                        if (rudderToP.isPressed() == false) {
                            rudderPortTimer.cancel();
                            rudderPortTimer.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });


        rudderToS.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                final Timer rudderStbdTimer = new Timer();
                rudderStbdTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (rudderToS.isPressed() && (rudderToS.isEnabled())) {
                            Rudder_Command += 1.0;
                            if (Rudder_Command > 35.0) Rudder_Command = 35.0;
                            if (!AutoPilotEnabled) Rudder_Command = (int) Rudder_Command;
                            updateRudderDisplay(rudderStbd, rudderPort);
                        }

                        if (rudderToS.isPressed() == false) {
                            rudderStbdTimer.cancel();
                            rudderStbdTimer.purge();
                        }

                    }
                }, 100, 200);
                return true;

            }
        });

        // Texts come from the last formatted strings, so the labels read as the worker threads
        // last wrote them.
        latitude.setText(strLatitude);
        longitude.setText(strLongitude);
        String str = String.format(Locale.getDefault(), "%.2f", distanceTravelled);
        textDist.setText(str);

        String sRPM = "RPM: " + String.format(Locale.getDefault(), "%.1f", RPM);
        txtRPM.setText(sRPM);

        String strTime = strHours + ":" + strMinutes + ":" + strSeconds;

        txtTime.setText(strTime);

        textSpeed.setText(ShipSpeed);
        // course shows ShipCourse without the "crs:" prefix until the next update.
        course.setText(ShipCourse);
        heading.setText(Heading);

        if (simulatorIsRunning) {
            btnreset.setEnabled(false);
            simulate.setText(R.string.simulatorstop);
        }

        if (Bypass_LoadProgram) btnbypass.setText(R.string.loadupnormal);
        else btnbypass.setText(R.string.loadupbypass);


        // The autopilot state decides which steering buttons are live and what the automatic
        // button says.
        if (AutoPilotEnabled) {
            automatic.setText(btnAutopilotSetManual);
            crsup.setEnabled(true);
            crsdwn.setEnabled(true);
            rudderToS.setEnabled(false);
            rudderToP.setEnabled(false);
        } else {
            automatic.setText(btnAutopilotSetAuto);
        }


        final Spinner spinner = findViewById(R.id.spinnertelegraph);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.telegraph_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Selecting the same item again leaves the Up and Down flags unset, because the listener
        // compares the old and new index.
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        spinner.setSelection(spinnerPosition = adapter.getPosition(TelegraphCommand));
        for (int i=0;i<10;i++ ) {
            if (TelegraphCommand.equals(TelegraphStrings[i])) {
                spinnerPosition = i;
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * A long click on the activity itself does nothing; the buttons have their own listeners.
     */
    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Turns a spinner choice into the shared telegraph state. Being static, it holds no reference
     * to the activity.
     */
    static class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            // Compares old and new index: a lower index, toward astern, raises Down, a higher one
            // raises Up, and the same index raises neither, so the telegraph thread acts only on a
            // real change.
            int PrevCommandId = TelegraphCommandId;
            TelegraphCommand = parent.getItemAtPosition(pos).toString();
            TelegraphCommandId = parent.getSelectedItemPosition();
            Telegraph_Command = TelegraphCommandId;
            if (PrevCommandId > TelegraphCommandId) {
                ButtonTelegraphDown = true;
                ButtonTelegraphUp = false;
            } else if (PrevCommandId < TelegraphCommandId) {
                ButtonTelegraphDown = false;
                ButtonTelegraphUp = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
