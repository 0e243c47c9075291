/*
 * Tunes the simulator's autopilot PID controller and charts how it behaves. The gains come from
 * SimulatorActivity.AutoPilotPID, and edited gains are written back to it and to default shared
 * preferences. Three kinds of run, a plain monitor, a swing test and a step response, sample PV,
 * SV and MV on a background thread into fixed-length rolling arrays. A main-thread Handler redraws
 * two charts from those arrays. The runs are coordinated through the flags isRunning, swingRunning
 * and stepResponseRunning, which onClick, dialog callbacks and the worker threads all read and
 * write; when all three are clear, a second thread keeps the readouts current, and a finished run
 * offers a CSV export of the raw samples.
 */
package com.velviria.collisionavoidance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Registered as the click listener of each button it looks up, so onClick dispatches on the view
 * id. The start and stop state of each run is held in the button's label. The bitmaps, canvases,
 * sample arrays, handlers and isRunning are static, so each onCreate replaces them for the whole
 * class.
 */
public class AutoPilotSettings extends Activity implements View.OnClickListener {

    private Button btnStart, btnSwingtest, btnStepresponse, btnUpdate, btnSetAmplifier;
    private TextView txtPGain, txtDGain, txtTd, txtTi, txtSVSlave, txtMVSlave, txtPVSlave;
    /**
     * Both are created on the main thread in onCreate, so runnables that the worker threads post
     * to them run on the UI thread. finish() drops anything still queued on them.
     */
    private static Handler handlerAutopilot, silentMonitorHandler;
    /**
     * Chart images shown by imgSVPV and imgMV and drawn through canvasSVPV and canvasMV. A bitmap
     * and its canvas are always replaced together, so drawing never targets an image that is no
     * longer shown.
     */
    private static Bitmap bitmapSVPV, bitmapMV;
    private static Canvas canvasSVPV, canvasMV;
    private static Paint paint;
    /**
     * Set while the plain monitor runs. If this, swingRunning or stepResponseRunning is set, the
     * sampling loop keeps going and the idle readout loop stops.
     */
    private static boolean isRunning;
    private ImageView imgSVPV, imgMV;
    /**
     * lastElement is the index of the newest sample and is fixed to chartWidth as computed in
     * onCreate. Each array therefore holds one value per chart pixel column plus that extra newest
     * slot.
     */
    private static int width, height, chartWidth, chartHeight, lastElement, lightBlue, layoutSize;
    /**
     * Unscaled PV, MV and SV samples, kept in the same rolling order as the chart arrays; these
     * are the values the CSV export writes.
     */
    private static float[] mvRaw, pvRaw, svRaw;
    private String pvvalue, svvalue, mvvalue, btnSwingtestOn, btnSwingtestOff, btnSteptestOn, btnSteptestOff, btnStartMonitor, btnStopMonitor;
    /**
     * Pixel y coordinates for the SV/PV chart, computed when each sample is taken. A later change
     * of amplifierValue affects only new samples.
     */
    private static float[] pvGraph;
    private static float[] svGraph;
    private static float[] mvGraph;
    /**
     * Receives the latest PV, SV and MV copied from the simulator's controller. MV is clamped to
     * 0..100 in this copy only.
     */
    private static PIDControllerClass GenericController;
    /**
     * Vertical magnification of deviations on the SV/PV chart. The amplifier button sets 1 or 2,
     * and each test sets 3; stopping a test reads 1 or 2 back from the button label.
     */
    private static int amplifierValue = 1;
    /**
     * leftTurn and rightTurn mark the phase of a test. overshootReached and controllerSettled
     * drive the two check boxes, and askedToExport lets the redraw offer the export only once per
     * finished test.
     */
    private boolean swingRunning = false, stepResponseRunning = false, leftTurn = true, rightTurn = false, swingDone = false, overshootReached, swingtestFinishAuto, confirmedToReturn = false, confirmedAskingToReturn = false, disableBackButton = false, buttonsDisabled = false, askedToExport = false, stepResponseDone = false, controllerSettled = false;
    private double startHeading, currentHeading;
    /**
     * Pause after each sample in both worker loops. It is read from preferences with a default of
     * 1000 ms, so it sets the sampling period.
     */
    private static long progressSleepTime = 1000;
    private LinearLayout linearLayoutSVPV, LLOvershootdetection;
    /**
     * pathToCsv is the MediaStore entry for the exported CSV; pathToCsvQ is an extra file Uri used
     * only on API level 29.
     */
    private Uri pathToCsv, pathToCsvQ;
    private CheckBox chkboxOvershoot, chkboxSettled;
    /**
     * Stream for the current export. The export dialog opens it and closes it after a successful
     * write.
     */
    private OutputStream os;

    private File csvFile;
    private int screenTextSize;

    @SuppressLint({"InlinedApi", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The orientation follows the isPortrait preference and is portrait when the preference is
        // unset.
        if (settings.getBoolean("isPortrait", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // When this is true, swing tests detect overshoot and settling and finish by themselves;
        // otherwise a swing test runs until it is stopped.
        swingtestFinishAuto = settings.getBoolean("SwingtestAutoFinish", true);
        progressSleepTime = settings.getLong("progressSleepTime", 1000);
        Resources resources = AutoPilotSettings.this.getResources();
        // These are format patterns; the readouts fill them with the live values through
        // String.format.
        pvvalue = resources.getString(R.string.pvvalue);
        svvalue = resources.getString(R.string.svvalue);
        mvvalue = resources.getString(R.string.mvvalue);

        // Get the screen width in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        // The pixel size of the display gives the text size and a first estimate of the chart
        // size, which is used until layout has measured the chart area.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        lightBlue = Color.parseColor("#0099FF");

        // Text size for the "Please wait" message drawn on the chart: above 1600 px it is 48,
        // above 800 px it is 36, otherwise 24; a display 1080 px high gets 36.
        if (metrics.heightPixels > 1600) {
            screenTextSize = 48;
        } else {
            if (metrics.heightPixels > 800) {
                screenTextSize = 36;
            } else {
                screenTextSize = 24;
            }
        }

        setContentView(R.layout.autopilotsettingsvert);

        // Both charts are sized from the shorter side of the display. In portrait with a width of
        // 1080, chartWidth is 1070 and chartHeight is (int)(1080*3.5/11 - 4) = 339. In landscape
        // with a height of 1080, chartWidth is 1070 and chartHeight is 3*1080/7 - 4 = 458.
        if (width > height) {
            layoutSize = height;
            chartHeight = 3 * height / 7 - 4;
            chartWidth = height - 10;
        } else {
            layoutSize = width;
            chartWidth = width - 10;
            chartHeight = (int) (width * 3.5 / 11 - 4);
        }

        linearLayoutSVPV = findViewById(R.id.linearLayoutSVPV);
        LLOvershootdetection = findViewById(R.id.LLOvershootdetection);

        imgSVPV = findViewById(R.id.imgSVPV);
        imgMV = findViewById(R.id.imgMV);

        txtPGain = findViewById(R.id.txtPGain);
        txtDGain = findViewById(R.id.txtDGain);
        txtTi = findViewById(R.id.txtTi);
        txtTd = findViewById(R.id.txtTd);
        txtPVSlave = findViewById(R.id.txtPVSlave);
        txtSVSlave = findViewById(R.id.txtSVSlave);
        txtMVSlave = findViewById(R.id.txtMVSlave);

        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        char decimalSeparator = dfs.getDecimalSeparator();
        // Only digits and the locale's decimal separator can be typed into the four gain fields,
        // so no sign or exponent can be entered.
        txtPGain.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtDGain.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtTi.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtTd.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);

        btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        btnUpdate.setEnabled(true);

        btnSetAmplifier = findViewById(R.id.btnSetAmplifier);
        btnSetAmplifier.setOnClickListener(this);

        btnSwingtest = findViewById(R.id.btnSwingtest);
        btnSwingtest.setOnClickListener(this);
        btnSwingtest.setEnabled(true);

        btnStepresponse = findViewById(R.id.btnStepresponse);
        btnStepresponse.setOnClickListener(this);
        btnStepresponse.setEnabled(true);

        chkboxOvershoot = findViewById(R.id.chkbxOvershoot);
        chkboxSettled = findViewById(R.id.chkboxSettled);

        // Both check boxes start clear; the worker's redraw only ever sets them, and nothing there
        // clears them.
        chkboxOvershoot.setChecked(false);
        chkboxSettled.setChecked(false);

        // A no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread.
        handlerAutopilot = new Handler();
        GenericController = new PIDControllerClass();
        silentMonitorHandler = new Handler();

        // Provisional bitmaps at the estimated size, so the canvases exist and the views show
        // something before the layout listener replaces them.
        bitmapSVPV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        canvasSVPV = new Canvas(bitmapSVPV);
        bitmapMV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        canvasMV = new Canvas(bitmapMV);
        paint = new Paint();

        imgSVPV.setImageBitmap(bitmapSVPV);
        imgMV.setImageBitmap(bitmapMV);

        /*
         * load data arrays =======================================
         */
        lastElement = chartWidth;
        // Every array has lastElement + 1 slots: the newest sample is written at lastElement and
        // then shifted down, so index 0 always holds the oldest sample.
        pvGraph = new float[lastElement + 1];
        svGraph = new float[lastElement + 1];
        mvGraph = new float[lastElement + 1];
        pvRaw = new float[lastElement + 1];
        svRaw = new float[lastElement + 1];
        mvRaw = new float[lastElement + 1];

        // These loops clear only the indices below lastElement; the newest slot is already zero
        // because the array was just created.
        for (int i = 0; i < lastElement; i++) {
            pvGraph[i] = 0;
            pvRaw[i] = 0;
        }
        for (int i = 0; i < lastElement; i++) {
            svGraph[i] = 0;
            svRaw[i] = 0;
        }
        for (int i = 0; i < lastElement; i++) {
            mvGraph[i] = 0;
            mvRaw[i] = 0;
        }
        /* ======================================================= */
        resources = getResources();
        // onClick compares these labels with the current button text, so a button's label decides
        // whether a click starts or stops its run.
        btnStopMonitor = resources.getString(R.string.strstopmonitor);
        btnStartMonitor = resources.getString(R.string.strstartmonitor);

        btnSwingtestOn = resources.getString(R.string.strswingtest);
        btnSwingtestOff = resources.getString(R.string.strstopswing);
        btnSteptestOff = resources.getString(R.string.strstopstep);
        btnSteptestOn = resources.getString(R.string.strstepresponse);

        ViewTreeObserver vto = linearLayoutSVPV.getViewTreeObserver();
        // After the first layout pass, the chart size is taken from the measured linearLayoutSVPV
        // and both bitmaps are recreated at that size. The listener removes itself, so this runs
        // once. lastElement and the arrays keep the length set above.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                chartHeight = linearLayoutSVPV.getHeight();
                chartWidth = linearLayoutSVPV.getWidth();
                linearLayoutSVPV.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                bitmapSVPV = null;
                bitmapMV = null;
                canvasMV = null;
                paint = null;

                bitmapSVPV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
                canvasSVPV = new Canvas(bitmapSVPV);
                bitmapMV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
                canvasMV = new Canvas(bitmapMV);
                paint = new Paint();

                imgSVPV.setImageBitmap(bitmapSVPV);
                imgMV.setImageBitmap(bitmapMV);
            }
        });

        /* Get values from simulator ======================= */
        try {
            // Each gain field shows the simulator's gain to one decimal in the default locale, so
            // the separator may be a comma; updateParameters turns a comma back into a dot.
            if (SimulatorActivity.AutoPilotPID != null) {
                txtDGain.setText(String.format(Locale.getDefault(), "%.1f", SimulatorActivity.AutoPilotPID.DGain));
                txtPGain.setText(String.format(Locale.getDefault(), "%.1f", SimulatorActivity.AutoPilotPID.PGain));
                txtTd.setText(String.format(Locale.getDefault(), "%.1f", SimulatorActivity.AutoPilotPID.Td));
                txtTi.setText(String.format(Locale.getDefault(), "%.1f", SimulatorActivity.AutoPilotPID.Tpi));

                txtSVSlave.setText(String.format(svvalue, SimulatorActivity.AutoPilotPID.SV));
                txtMVSlave.setText(String.format(mvvalue, SimulatorActivity.AutoPilotPID.MV));
                txtPVSlave.setText(String.format(pvvalue, SimulatorActivity.AutoPilotPID.PV));
            }
        } catch (NullPointerException e) {
            // A NullPointerException while reading the simulator's values makes the screen leave
            // through onBackPressed.
            onBackPressed();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The readouts refresh in the background only if the simulator is already running when the
        // screen opens.
        if (SimulatorActivity.simulatorIsRunning) {
            monitorMSPWhenNotRunning();
        }
    }

    /**
     * The gain fields stay locked while a run is active, and enableEditTexts unlocks them when the
     * run stops.
     */
    private void disableEditTexts() {
        txtDGain.setEnabled(false);
        txtPGain.setEnabled(false);
        txtTi.setEnabled(false);
        txtTd.setEnabled(false);
    }

    private void enableEditTexts() {
        txtDGain.setEnabled(true);
        txtPGain.setEnabled(true);
        txtTi.setEnabled(true);
        txtTd.setEnabled(true);
    }

    /**
     * Called after a successful update, so no gain field keeps focus.
     */
    private void clearFocusEditTexts() {
        txtDGain.clearFocus();
        txtPGain.clearFocus();
        txtTi.clearFocus();
        txtTd.clearFocus();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the saved field texts replace the values just copied from
        // the simulator.
        super.onRestoreInstanceState(savedInstanceState);
        // Get values from saved instance state
        swingtestFinishAuto = savedInstanceState.getBoolean("swingtestautofinish");
        isRunning = savedInstanceState.getBoolean("isrunning");
        // Button states follow the restored run flag: while monitoring, the update and test
        // buttons are disabled and the start button carries the stop label.
        if (isRunning) {
            btnStart.setText(btnStopMonitor);
            btnUpdate.setEnabled(false);
            btnSwingtest.setEnabled(false);
            btnStepresponse.setEnabled(false);
        } else {
            btnStart.setText(btnStartMonitor);
            btnUpdate.setEnabled(true);
            btnSwingtest.setEnabled(true);
            btnStepresponse.setEnabled(true);
        }

        LLOvershootdetection.setVisibility(View.INVISIBLE);

        txtDGain.setText(savedInstanceState.getString("DGain"));
        txtPGain.setText(savedInstanceState.getString("PGain"));
        txtTi.setText(savedInstanceState.getString("Tpi"));
        txtTd.setText(savedInstanceState.getString("Td"));
        // A saved value of 3, taken during a test, matches neither branch below and leaves the
        // label as inflated; getInt gives 0 when the key is absent, which also leaves the label
        // unchanged.
        amplifierValue = savedInstanceState.getInt("amplifierValue");
        if (amplifierValue == 1) {
            btnSetAmplifier.setText(R.string.pvx1);
        } else {
            if (amplifierValue == 2) {
                btnSetAmplifier.setText(R.string.pvx2);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onRestoreInstanceState reads.
        outState.putBoolean("isrunning", isRunning);
        outState.putString("DGain", txtDGain.getText().toString());
        outState.putString("PGain", txtPGain.getText().toString());
        outState.putString("Tpi", txtTi.getText().toString());
        outState.putString("Td", txtTd.getText().toString());
        outState.putInt("amplifierValue", amplifierValue);
        outState.putBoolean("swingtestautofinish", swingtestFinishAuto);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Initialize locals
        isRunning = false;
        swingRunning = false;
        swingDone = false;
        stepResponseRunning = false;
        if (id == R.id.btnStart) {
            // Every run needs the simulator to be running. The monitor and both tests also need
            // auto steering.
            if (!SimulatorActivity.simulatorIsRunning) {
                Toast.makeText(this, "Please start the simulator first", Toast.LENGTH_SHORT).show();
            } else {
                if (!SimulatorActivity.steeringIsAuto) {
                    Toast.makeText(this, "Please change steering to auto!", Toast.LENGTH_SHORT).show();
                } else {
                    if (btnStart.getText().toString().equals(btnStartMonitor)) {
                        // Starting the monitor clears the samples and both charts and draws a
                        // placeholder message. The first redraw posted by the sampling thread
                        // erases that message.
                        clearArrays();
                        disableEditTexts();
                        bitmapSVPV.eraseColor(Color.TRANSPARENT);
                        bitmapMV.eraseColor(Color.TRANSPARENT);
                        imgSVPV.invalidate();
                        imgMV.invalidate();

                        // Back presses are ignored until the first redraw posted by the sampling
                        // thread clears this flag.
                        disableBackButton = true;
                        paint.setTextSize(screenTextSize);
                        paint.setColor(Color.GREEN);
                        canvasSVPV.drawText("Please wait, calculating ...", 50, (float) bitmapSVPV.getHeight() / 2, paint);

                        confirmedAskingToReturn = false;
                        isRunning = true;
                        btnStart.setText(btnStopMonitor);
                        btnUpdate.setEnabled(false);
                        btnSetAmplifier.setEnabled(false);
                        btnStepresponse.setEnabled(false);
                        btnSwingtest.setEnabled(false);

                        LLOvershootdetection.setVisibility(View.INVISIBLE);
                        startProgress();
                    } else if (btnStart.getText().toString().equals(btnStopMonitor)) {
                        btnStart.setText(btnStartMonitor);
                        isRunning = false;
                        swingRunning = false;
                        overshootReached = false;

                        btnUpdate.setEnabled(true);
                        btnSetAmplifier.setEnabled(true);
                        btnSwingtest.setText(btnSwingtestOn);
                        btnStepresponse.setEnabled(true);
                        btnSwingtest.setEnabled(true);
                        // When the stop comes from the leave confirmation in alertView, the export
                        // dialog is skipped because the screen is about to close.
                        if (!confirmedAskingToReturn) {
                            alertViewExportData();
                        }
                        enableEditTexts();
                    }
                }
            }
        } else if (id == R.id.btnSwingtest) {
            if (!SimulatorActivity.simulatorIsRunning) {
                Toast.makeText(this, "Please start the simulator first", Toast.LENGTH_SHORT).show();
            } else {
                if (btnSwingtest.getText().toString().equals(btnSwingtestOn)) {
                    if (!SimulatorActivity.steeringIsAuto) {
                        Toast.makeText(this, "Please change steering to auto!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A swing test starts only from a steady state: |ROT| must be at most 2
                        // and |PV - SV| at most 2. For example, PV 91.8 with SV 90 passes, while
                        // PV 92.5 fails.
                        if ((Math.abs(SimulatorActivity.Rate_Of_Turn) > 2) || (Math.abs(SimulatorActivity.AutoPilotPID.PV - SimulatorActivity.AutoPilotPID.SV) > 2)) {
                            Toast.makeText(this, "Cannot start test while ROT is more than 2 or difference between actual and set heading is more than 2", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Swingtest started", Toast.LENGTH_SHORT).show();
                            clearArrays();
                            disableEditTexts();
                            // startHeading is the course before the first step. It is the
                            // reference the sampling loop measures the first 10-degree move
                            // against.
                            startHeading = SimulatorActivity.Set_Course;
                            amplifierValue = 3;
                            askedToExport = false;
                            stepResponseDone = false;
                            controllerSettled = false;

                            leftTurn = true;
                            rightTurn = false;
                            overshootReached = false;
                            disableBackButton = true;
                            confirmedAskingToReturn = false;

                            // The overshoot and settled panel is shown only when the test finishes
                            // by itself.
                            if (swingtestFinishAuto) {
                                chkboxOvershoot.setChecked(false);
                                chkboxSettled.setChecked(false);
                                LLOvershootdetection.setVisibility(View.VISIBLE);
                            }
                            // All buttons are disabled here. buttonsDisabled tells the first
                            // redraw to enable again only the button that stops this run.
                            btnStart.setText(btnStartMonitor);
                            btnStart.setEnabled(false);

                            btnSetAmplifier.setEnabled(false);
                            btnUpdate.setEnabled(false);
                            btnSwingtest.setText(btnSwingtestOff);
                            btnSwingtest.setEnabled(false);
                            btnStepresponse.setEnabled(false);
                            buttonsDisabled = true;

                            bitmapSVPV.eraseColor(Color.TRANSPARENT);
                            bitmapMV.eraseColor(Color.TRANSPARENT);
                            imgSVPV.invalidate();
                            imgMV.invalidate();

                            paint.setTextSize(screenTextSize);
                            paint.setColor(Color.GREEN);
                            canvasSVPV.drawText("Please wait, calculating ...", 50, (float) bitmapSVPV.getHeight() / 2, paint);

                            swingRunning = true;
                            swingDone = false;
                            // The first step takes 10 degrees off the set course. The sampling
                            // loop adds the 10 degrees back once the heading has moved that far.
                            SimulatorActivity.Set_Course -= 10;
                            startProgress();
                        }
                    }
                } else {
                    // Stopping a swing test: the chart scale goes back to 1 or 2 according to the
                    // amplifier button label, the idle buttons return, and the export is offered.
                    btnSwingtest.setEnabled(false);
                    isRunning = false;
                    swingRunning = false;
                    if (btnSetAmplifier.getText().toString().equals("PV x 1")) {
                        amplifierValue = 1;
                    } else if (btnSetAmplifier.getText().toString().equals("PV x 2")) {
                        amplifierValue = 2;
                    }

                    btnSwingtest.setText(btnSwingtestOn);
                    btnStart.setText(btnStartMonitor);
                    btnStart.setEnabled(true);
                    btnSwingtest.setEnabled(true);
                    btnSetAmplifier.setEnabled(true);
                    btnStepresponse.setEnabled(true);

                    overshootReached = false;
                    btnUpdate.setEnabled(true);
                    if (!confirmedAskingToReturn) {
                        alertViewExportData();
                    }
                    enableEditTexts();
                }
            }
        } else if (id == R.id.btnStepresponse) {
            if (!SimulatorActivity.simulatorIsRunning) {
                Toast.makeText(this, "Please start the simulator first", Toast.LENGTH_SHORT).show();
            } else {
                // Starting a step response prepares the buttons and charts; the direction of the
                // step is chosen in portOrStarboardDialog.
                if (btnStepresponse.getText().toString().equals(btnSteptestOn)) {
                    if (!SimulatorActivity.steeringIsAuto) {
                        Toast.makeText(this, "Please change steering to auto!", Toast.LENGTH_SHORT).show();
                    } else {
                        clearArrays();
                        disableEditTexts();
                        startHeading = SimulatorActivity.Set_Course;
                        amplifierValue = 3;
                        askedToExport = false;
                        controllerSettled = false;

                        overshootReached = false;
                        leftTurn = true;
                        rightTurn = false;
                        confirmedAskingToReturn = false;

                        LLOvershootdetection.setVisibility(View.INVISIBLE);

                        btnStart.setText(btnStartMonitor);
                        btnStart.setEnabled(false);
                        btnSetAmplifier.setEnabled(false);
                        btnUpdate.setEnabled(false);
                        btnStepresponse.setText(btnSteptestOff);
                        btnSwingtest.setEnabled(false);
                        btnStepresponse.setEnabled(false);
                        buttonsDisabled = true;

                        bitmapSVPV.eraseColor(Color.TRANSPARENT);
                        bitmapMV.eraseColor(Color.TRANSPARENT);
                        imgSVPV.invalidate();
                        imgMV.invalidate();

                        paint.setTextSize(screenTextSize);
                        paint.setColor(Color.GREEN);
                        // All run flags stay clear here. stepResponseRunning is set only once a
                        // direction is chosen, and that choice also starts the sampling thread.
                        isRunning = false;
                        swingRunning = false;
                        stepResponseDone = false;
                        swingDone = false;

                        portOrStarboardDialog();
                    }
                } else {
                    // Stopping a step response: the chart scale returns to 1 or 2 as for the swing
                    // test.
                    btnStepresponse.setEnabled(false);

                    btnStepresponse.setText(btnSteptestOn);
                    isRunning = false;
                    swingRunning = false;
                    stepResponseRunning = false;
                    // Setting both stepResponseDone and askedToExport means the posted redraw does
                    // not offer a second export after the one offered here.
                    stepResponseDone = true;

                    if (btnSetAmplifier.getText().toString().equals("PV x 1")) {
                        amplifierValue = 1;
                    } else if (btnSetAmplifier.getText().toString().equals("PV x 2")) {
                        amplifierValue = 2;
                    }

                    btnSwingtest.setText(btnSwingtestOn);
                    btnStart.setText(btnStartMonitor);
                    btnStart.setEnabled(true);
                    btnSwingtest.setEnabled(true);
                    btnSetAmplifier.setEnabled(true);

                    overshootReached = false;
                    btnUpdate.setEnabled(true);
                    btnStepresponse.setEnabled(true);
                    askedToExport = true;
                    if (!confirmedAskingToReturn) {
                        alertViewExportData();
                    }
                    enableEditTexts();
                }
            }
        } else if (id == R.id.btnUpdate) {
            // Writes the edited gains to the simulator's controller and to preferences.
            updateParameters();
        } else if (id == R.id.btnSetAmplifier) {
            // Toggles the chart scale between 1 and 2. The label is both the display and the state
            // read when a test stops.
            if (btnSetAmplifier.getText().toString().equals("PV x 1")) {
                amplifierValue = 2;
                btnSetAmplifier.setText(R.string.pvx2);
            } else if (btnSetAmplifier.getText().toString().equals("PV x 2")) {
                amplifierValue = 1;
                btnSetAmplifier.setText(R.string.pvx1);
            }
        }
    }

    @Override
    public void finish() {
        // Pending posts are removed before finishing, so no queued readout or chart update runs
        // after the screen is gone.
        cleanUpHandlersAndMessages();
        super.finish();
    }

    private void cleanUpHandlersAndMessages() {
        handlerAutopilot.removeCallbacksAndMessages(null);
        silentMonitorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Zeroes the indices below lastElement in all six arrays, as onCreate does, so a new run
     * starts from a flat chart.
     */
    private void clearArrays() {
        for (int i = 0; i < lastElement; i++) {
            pvGraph[i] = 0;
            pvRaw[i] = 0;
        }
        for (int i = 0; i < lastElement; i++) {
            svGraph[i] = 0;
            svRaw[i] = 0;
        }
        for (int i = 0; i < lastElement; i++) {
            mvGraph[i] = 0;
            mvRaw[i] = 0;
        }
    }

    /**
     * All four fields are parsed before anything is applied, so one bad field leaves both the
     * controller and the preferences unchanged.
     */
    private void updateParameters() {
        try {
            // A comma is replaced by a dot first, so "1,5" parses as 1.5; an empty field throws
            // NumberFormatException, and its message is shown in the toast.
            double PGain = Double.parseDouble(txtPGain.getText().toString().replace(",", "."));
            double DGain = Double.parseDouble(txtDGain.getText().toString().replace(",", "."));
            double Tpi = Double.parseDouble(txtTi.getText().toString().replace(",", "."));
            double Td = Double.parseDouble(txtTd.getText().toString().replace(",", "."));
            clearFocusEditTexts();
            // The Ti field is stored as Tpi. The fields and the controller use the same four names
            // as the preference keys.
            SimulatorActivity.AutoPilotPID.PGain = PGain;
            SimulatorActivity.AutoPilotPID.DGain = DGain;
            SimulatorActivity.AutoPilotPID.Td = Td;
            SimulatorActivity.AutoPilotPID.Tpi = Tpi;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("PGain", (float) PGain);
            editor.putFloat("DGain", (float) DGain);
            editor.putFloat("Td", (float) Td);
            editor.putFloat("Tpi", (float) Tpi);
            // apply() writes the preferences asynchronously; the values are stored as floats.
            editor.apply();
            Toast.makeText(this, "Parameters updated", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void startProgress() {
        // This loop runs on its own thread while any run flag is set. Each sample copies the
        // simulator's values and shifts them into the arrays, and each pass posts a redraw to the
        // main thread.
        Runnable runnable = () -> {
            long lastTime = System.currentTimeMillis();
            long startTime, actualTime;
            // The set value at the moment the run starts is the centre line of the SV/PV chart. PV
            // and SV are plotted as deviations from it.
            double SetPoint_at_Start = SimulatorActivity.AutoPilotPID.SV;

            while (isRunning || swingRunning || stepResponseRunning) {
                actualTime = System.currentTimeMillis();
                double timeChange = actualTime - lastTime;

                // The very first pass must wait until 10 ms have passed since the thread started.
                // After that, lastTime is the previous sample's start, so when progressSleepTime
                // is at least 10 ms every pass samples.
                if (timeChange >= 10) { // More than 10 ms sinds last run
                    startTime = actualTime;

                    GenericController.PV = SimulatorActivity.AutoPilotPID.PV;
                    GenericController.SV = SimulatorActivity.AutoPilotPID.SV;
                    GenericController.MV = SimulatorActivity.AutoPilotPID.MV;
                    // Only the copy is clamped, so the chart and the CSV never show MV outside
                    // 0..100.
                    if (GenericController.MV > 100.0) {
                            GenericController.MV =  100.0;
                    } else {
                        if (GenericController.MV < 0) {GenericController.MV =  0.0;}
                    }

                    // y = chartHeight - (chartHeight/2 + deviation * chartHeight * 0.01 *
                    // amplifierValue), so a larger PV is drawn higher. With chartHeight 400, PV
                    // 92, start set value 90 and amplifier 1: 400 - (200 + 8) = 192, which is 8 px
                    // above centre; with amplifier 3 the result is 176.
                    pvGraph[lastElement] = (float) (chartHeight - (chartHeight / 2 + ((GenericController.PV - SetPoint_at_Start) * chartHeight * 0.01 * amplifierValue)));

                    pvRaw[lastElement] = (float) GenericController.PV;

                    // Shifting moves each sample one column left and drops the oldest. The newest
                    // value ends up at both lastElement - 1 and lastElement, and only indices
                    // below lastElement are drawn or exported.
                    for (int i = 0; i < lastElement; i++) {
                        pvGraph[i] = pvGraph[i + 1];
                        pvRaw[i] = pvRaw[i + 1];
                    }

                    // This is the same mapping as for PV, written the other way round. After a -10
                    // degree step, with chartHeight 400 and amplifier 3: 200 + 10 * 400 * 0.01 * 3
                    // = 320, well below centre. PV and SV are not clamped, so larger deviations
                    // fall outside the bitmap and are clipped.
                    svGraph[lastElement] = (float) ((double) chartHeight / 2 + (SetPoint_at_Start - GenericController.SV) * chartHeight * 0.01 * amplifierValue);
                    svRaw[lastElement] = (float) GenericController.SV;

                    for (int i = 0; i < lastElement; i++) {
                        svGraph[i] = svGraph[i + 1];
                        svRaw[i] = svRaw[i + 1];
                    }

                    // MV 0..100 maps to the bottom..top of the MV chart: with chartHeight 400, MV
                    // 50 gives 200 and MV 75 gives 100.
                    mvGraph[lastElement] = (float) (chartHeight - (GenericController.MV * chartHeight * 0.01));
                    mvRaw[lastElement] = (float) GenericController.MV;

                    if (mvGraph[lastElement] > chartHeight) {
                        mvGraph[lastElement] = chartHeight;
                    } else {
                        if (mvGraph[lastElement] < 0) {
                            mvGraph[lastElement] = 0;
                        }
                    }

                    for (int i = 0; i < lastElement; i++) {
                        mvGraph[i] = mvGraph[i + 1];
                        mvRaw[i] = mvRaw[i + 1];
                    }

                    /******************* Swingtest section ******************** */

                    if (swingRunning) {
                        if (timeChange >= 10) {
                            currentHeading = SimulatorActivity.ActualHeading;
                            // First phase: once the heading is 10 degrees from startHeading in
                            // either direction, the 10 degrees are put back on the set course, and
                            // the loop watches the return.
                            if (leftTurn && (Math.abs(currentHeading - startHeading) >= 10)) {
                                leftTurn = false;
                                rightTurn = true;
                                startHeading = currentHeading;
                                SimulatorActivity.Set_Course += 10;
                            } else {
                                if (rightTurn) {
                                    currentHeading = SimulatorActivity.ActualHeading;
                                    if (swingtestFinishAuto) {
                                        // Overshoot is flagged when MV is below 50, PV is above
                                        // SV, and the heading has passed SV. For example, SV 90
                                        // with PV and heading both at 90.4 and MV at 48 counts as
                                        // overshoot.
                                        if (!overshootReached && (SimulatorActivity.AutoPilotPID.MV < 50.0) && (SimulatorActivity.AutoPilotPID.PV > SimulatorActivity.AutoPilotPID.SV) && ((SimulatorActivity.AutoPilotPID.SV - SimulatorActivity.ActualHeading) < 0)) {
                                            overshootReached = true;
                                        } else {
                                            if (overshootReached) {
                                                // After an overshoot, the test is done when PV is
                                                // within 0.1 of SV and MV lies in (49.7, 50.3]. For
                                                // example, PV 90.05, SV 90 and MV 50.0 end the test.
                                                if ((Math.abs(SimulatorActivity.AutoPilotPID.SV - SimulatorActivity.AutoPilotPID.PV) <= 0.1) && (SimulatorActivity.AutoPilotPID.MV <= 50.3 && SimulatorActivity.AutoPilotPID.MV > 49.7)) {
                                                    swingDone = true;
                                                    rightTurn = false;
                                                    swingRunning = false;
                                                }
                                            } else {
                                                // Controller settled without overshoot
                                                if ((Math.abs(GenericController.PV - GenericController.SV) <= 0.1) && (GenericController.MV < 50.4 && GenericController.MV > 49.7) && (SimulatorActivity.Rate_Of_Turn < 1.0)) {
                                                    swingDone = true;
                                                    rightTurn = false;
                                                    swingRunning = false;
                                                    controllerSettled = true;
                                                }
                                            }
                                        }
                                    }
                                } else if (swingDone) {
                                    // Clearing both flags lets the loop exit; the posted redraw
                                    // then restores the idle buttons and offers the export.
                                    isRunning = false;
                                    swingRunning = false;
                                }
                            }
                        }
                    } else {
                        if (stepResponseRunning) {
                            if (timeChange >= 10) {
                                currentHeading = SimulatorActivity.ActualHeading;
                                // For a step response, leftTurn only records that the heading has
                                // moved 10 degrees. Nothing in this branch clears
                                // stepResponseRunning, so the run continues until a button click
                                // or the export dialog clears it.
                                if (leftTurn && (Math.abs(currentHeading - startHeading) >= 10)) {
                                    leftTurn = false;
                                } else {
                                    if (!leftTurn) {
                                        rightTurn = false;
                                        swingRunning = false;
                                    }
                                }
                            }
                        }
                    }
                    /******************* end SwingTest section ******************** */
                    try {
                        // The sleep sets the sampling period. An interrupt is logged and the loop
                        // carries on.
                        Thread.sleep(progressSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The time taken just before the sleep becomes the reference for the next 10
                    // ms gate.
                    lastTime = startTime;
                }

                // A redraw is posted on every pass, whether or not a new sample was taken. It
                // refreshes the readouts and redraws both charts from the arrays as they are when
                // it runs.
                handlerAutopilot.post(() -> {
                    txtSVSlave.setText(String.format(svvalue, SimulatorActivity.AutoPilotPID.SV));
                    txtMVSlave.setText(String.format(mvvalue, SimulatorActivity.AutoPilotPID.MV));
                    txtPVSlave.setText(String.format(pvvalue, SimulatorActivity.AutoPilotPID.PV));
                    bitmapSVPV.eraseColor(Color.TRANSPARENT);
                    bitmapMV.eraseColor(Color.TRANSPARENT);
                    imgSVPV.invalidate();
                    imgMV.invalidate();

                    // draw SV/PV chart

                    // draw axes
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(1);
                    // The axes run along the left and bottom edges; one column is kept inside the
                    // bitmap so the lines are visible.
                    canvasSVPV.drawLine(1, 0, 1, chartHeight, paint);
                    canvasSVPV.drawLine(1, chartHeight - 1, chartWidth, chartHeight - 1, paint);

                    paint.setColor(Color.GREEN);
                    // Line width is 2 on charts narrower than 500 px and 4 on wider ones.
                    if (chartWidth < 500) {
                        paint.setStrokeWidth(2);
                    } else {
                        paint.setStrokeWidth(4);
                    }

                    // draw PV value
                    for (int i = 1; i < lastElement; i++) {
                        // Each pixel column is one sample, so segment i joins sample i - 1 to
                        // sample i.
                        canvasSVPV.drawLine(i - 1, pvGraph[i - 1], i, pvGraph[i], paint);
                    }

                    // draw SV value
                    paint.setColor(lightBlue);
                    for (int i = 1; i < lastElement; i++) {
                        canvasSVPV.drawLine(i - 1, svGraph[i - 1], i, svGraph[i], paint);
                    }

                    imgSVPV.invalidate();

                    // draw MV chart
                    // draw axes and center line
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(1);

                    canvasMV.drawLine(1, 0, 1, chartHeight, paint);
                    canvasMV.drawLine(1, chartHeight - 1, chartWidth, chartHeight - 1, paint);
                    // The middle line marks MV 50, where the settle checks expect MV to end up.
                    canvasMV.drawLine(1, (float) chartHeight / 2 - 1, chartWidth, (float) chartHeight / 2 - 1, paint);

                    paint.setColor(Color.YELLOW);
                    // The MV line width depends on the display width in pixels.
                    if (width < 500) {
                        paint.setStrokeWidth(2);
                    } else {
                        paint.setStrokeWidth(4);
                    }

                    // draw MV value
                    for (int i = 1; i < lastElement; i++) {
                        canvasMV.drawLine(i - 1, mvGraph[i - 1], i, mvGraph[i], paint);
                    }
                    imgMV.invalidate();
                    // The first redraw means sampling has started, so the back button works again.
                    if (disableBackButton) {
                        disableBackButton = false;
                    }

                    // This runs once per run: it enables only the button that stops the active
                    // run, then clears the flag.
                    if (buttonsDisabled) {
                        if (swingRunning) { // keep running
                            btnSwingtest.setEnabled(true);
                        }
                        if (isRunning && !swingRunning && !stepResponseRunning) { // keep running
                            btnStart.setEnabled(true);
                        }
                        if (stepResponseRunning) { // keep running
                            btnStepresponse.setEnabled(true);
                        }

                        buttonsDisabled = false;
                    }
                    // The check boxes show whether overshoot was detected and whether the test
                    // settled, either after an overshoot or without one.
                    if (overshootReached) {
                        chkboxOvershoot.setChecked(true);
                    }
                    if ((swingDone && overshootReached) || controllerSettled) {
                        chkboxSettled.setChecked(true);
                    }
                    // askedToExport makes this run once per finished test: it restores the idle
                    // buttons and gain fields, clears the run flags so the sampling loop exits,
                    // and offers the export.
                    if ((swingDone || stepResponseDone) && !askedToExport) {
                        askedToExport = true;
                        btnSwingtest.setText(btnSwingtestOn);
                        btnStart.setText(btnStartMonitor);
                        btnStart.setEnabled(true);
                        btnSetAmplifier.setEnabled(true);
                        btnUpdate.setEnabled(true);
                        btnStepresponse.setText(btnSteptestOn);
                        btnStepresponse.setEnabled(true);
                        swingRunning = false;
                        isRunning = false;
                        stepResponseRunning = false;
                        enableEditTexts();

                        Toast.makeText(this, "Test completed.", Toast.LENGTH_SHORT).show();

                        alertViewExportData();
                    }

                    // When every run flag is clear at the time this redraw runs, the idle readout
                    // loop is started again.
                    if (!isRunning && !swingRunning && !stepResponseRunning) {
                        monitorMSPWhenNotRunning();
                    }
                });
            }
        };

        Thread myThread = new Thread(runnable);
        // The sampling thread runs at maximum priority, so its samples keep pace with
        // progressSleepTime.
        myThread.setPriority(Thread.MAX_PRIORITY);
        myThread.start();
    }

    /**
     * Keeps the three readouts current while no run is active. The loop exits after at most one
     * more pass once any run flag is set or the screen finishes.
     */
    private void monitorMSPWhenNotRunning() {
        Runnable silentRunnable = () -> {
            long lastTime = System.currentTimeMillis();
            long startTime, actualTime;

            // Besides the run flags, this loop also checks isFinishing, so it ends once the screen
            // closes.
            while (!isRunning && !swingRunning && !stepResponseRunning && !isFinishing()) {
                actualTime = System.currentTimeMillis();
                float timeChange = actualTime - lastTime;

                // Same 10 ms gate as the sampling loop; the sleep inside it sets the refresh
                // period.
                if (timeChange >= 10) { // More than 10 ms sinds last run
                    startTime = actualTime;
                    // The values are copied only into GenericController; the readouts below read
                    // the simulator directly.
                    GenericController.PV = SimulatorActivity.AutoPilotPID.PV;
                    GenericController.SV = SimulatorActivity.AutoPilotPID.SV;
                    GenericController.MV = SimulatorActivity.AutoPilotPID.MV;

                    try {
                        Thread.sleep(progressSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lastTime = startTime;
                }

                // A readout refresh is posted on every pass, on the same main-thread Handler that
                // finish() clears.
                silentMonitorHandler.post(() -> {
                    txtSVSlave.setText(String.format(svvalue, SimulatorActivity.AutoPilotPID.SV));
                    txtMVSlave.setText(String.format(mvvalue, SimulatorActivity.AutoPilotPID.MV));
                    txtPVSlave.setText(String.format(pvvalue, SimulatorActivity.AutoPilotPID.PV));
                });
            }
        };
        Thread silentThread = new Thread(silentRunnable);
        // Priority 3 is below the normal priority of 5, so this loop yields to the sampling
        // thread.
        silentThread.setPriority(3);
        silentThread.start();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a run is starting up, until its first redraw clears the
        // flag.
        if (disableBackButton) {
            return;
        }
        // While a run is active and leaving has not been confirmed, a confirmation dialog is
        // shown. The dialog does not block, so confirmedToReturn here only reflects an earlier
        // confirmation.
        if (!confirmedAskingToReturn && (isRunning || swingRunning || stepResponseRunning)) {
            alertView();
            if (confirmedToReturn) {
                if (swingtestFinishAuto) {
                    LLOvershootdetection.setVisibility(View.INVISIBLE);
                }
                super.onBackPressed();
            }
        } else {
            // With no run active, or after confirmation, the screen closes normally.
            super.onBackPressed();
        }
    }

    private void alertView() {
        // Answering Ok marks leaving as confirmed and stops the active run by clicking its own
        // stop button, which skips the export dialog. It then calls onBackPressed again, which now
        // closes the screen because the click cleared the run flags.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Are you sure?")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("If you go back now, the monitor will be stopped")
                .setNegativeButton("NO", (dialog1, which) -> dialog1.cancel())
                .setPositiveButton("Ok", (dialog12, which) -> {
                    confirmedAskingToReturn = true;
                    confirmedToReturn = true;

                    if (swingRunning) {
                        btnSwingtest.performClick();
                    } else if (isRunning) {
                        btnStart.performClick();
                    } else if (stepResponseRunning) {
                        btnStepresponse.performClick();
                    }
                    onBackPressed();
                });

        dialog.show();
    }

    private void portOrStarboardDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Do you want to turn to port or starboard?");
        // Passing -1 means no item is preselected. Picking PORT (item 0) takes 10 degrees off the
        // set course, and any other item adds 10; the choice also starts the sampling thread.
        alert.setSingleChoiceItems(new CharSequence[]{"PORT", "STARBOARD"}, -1, (dialog, item) -> {
            if (item == 0) {
                canvasSVPV.drawText("Please wait, calculating ...", 50, (float) bitmapSVPV.getHeight() / 2, paint);
                Toast.makeText(this, "Step test started", Toast.LENGTH_SHORT).show();
                SimulatorActivity.Set_Course -= 10;
                stepResponseRunning = true;
                disableBackButton = true;
                startProgress();
            } else {
                canvasSVPV.drawText("Please wait, calculating ...", 50, (float) bitmapSVPV.getHeight() / 2, paint);
                Toast.makeText(this, "Step test started", Toast.LENGTH_SHORT).show();
                SimulatorActivity.Set_Course += 10;
                stepResponseRunning = true;
                disableBackButton = true;
                startProgress();
            }
            // The back button is released again before the dialog closes.
            disableBackButton = false;
            dialog.dismiss();
        });
        alert.create().show();
    }

    private void alertViewExportData() {
        // No dialog is shown for a screen that is already finishing.
        if (this.isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Do you want to export the screen data?")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Screen data can be exported as a CSV file for import into Excel")
                .setNegativeButton("NO", (dialog1, which) -> dialog1.cancel())
                .setPositiveButton("Ok", (dialog12, which) -> {
                    // This absolute path is used in the success toasts, and on API level 29 it is
                    // also the name of the extra copy.
                    String csvExport = getExternalFilesDir(null).getAbsolutePath() + "/" + "AutoPilotData" + ".csv";
                    // From API level 29 the CSV goes through MediaStore into Downloads/Reports;
                    // older versions write directly to the app's external files directory.
                    if (Build.VERSION.SDK_INT > 28) {
                        Uri queryUri = MediaStore.Files.getContentUri("external");
                        String[] selectionArgs = new String[]{Environment.DIRECTORY_DOWNLOADS + "/Reports/"};
                        // Looks for an entry whose relative path is Download/Reports/ and whose
                        // display name is AutoPilotData.csv, so each export replaces the previous
                        // file.
                        Cursor data = getContentResolver().query(queryUri, null, MediaStore.Images.Media.RELATIVE_PATH + "=?", selectionArgs, null);
                        pathToCsv = null;
                        if ((data != null ? data.getCount() : 0) > 0) {
                            while (data.moveToNext()) {
                                if (data.getString(data.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)).equals("AutoPilotData.csv")) {
                                    pathToCsv = ContentUris.withAppendedId(queryUri, data.getLong(data.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                                    break;
                                }
                            }
                        }
                        if (data != null) {
                            data.close();
                        }
                        // When an entry is found it is reopened in "rwt" mode, which truncates it,
                        // so the old rows do not remain after the new, possibly shorter, content.
                        if (pathToCsv != null) {
                            try {
                                // API level 29 also writes a copy through a file Uri built from
                                // the app's external files directory.
                                if (Build.VERSION.SDK_INT == 29) {
                                    pathToCsvQ = Uri.fromFile(new File(getExternalFilesDir(null), csvExport));
                                    os = getContentResolver().openOutputStream(pathToCsvQ, "rwt");
                                    if (exportData(pathToCsvQ, os)) {
                                        Toast.makeText(this, "Export succeeded to " + csvExport, Toast.LENGTH_SHORT).show();
                                        if (os != null) {
                                            os.close();
                                        }
                                    } else {
                                        Toast.makeText(this, "Export failed!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                os = getContentResolver().openOutputStream(pathToCsv, "rwt");
                                if (exportData(pathToCsv, os)) {
                                    Toast.makeText(this, "Export succeeded to " + csvExport, Toast.LENGTH_SHORT).show();
                                    if (os != null) {
                                        os.close();
                                    }
                                }
                                else {
                                    Toast.makeText(this, "Export failed!", Toast.LENGTH_SHORT).show();
                                }

                            } catch (IOException e) {
                                Toast.makeText(this, "Failed to overwrite file", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT == 29) {
                                    pathToCsvQ = Uri.fromFile(new File(getExternalFilesDir(null), "AutoPilotData" + ".csv"));
                                }
                                ContentResolver resolver = getContentResolver();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "AutoPilotData.csv");
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "Reports");
                                Uri uri = MediaStore.Files.getContentUri("external");
                                pathToCsv = resolver.insert(uri, contentValues);
                                os = getContentResolver().openOutputStream(pathToCsv);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            try {
                                // If insert or open failed, pathToCsv or os is null here;
                                // exportData then falls back to a file path, and its failure is
                                // reported by a toast or caught below.
                                if (exportData(pathToCsv, os)) {
                                    Toast.makeText(this, "Export succeeded to " + csvExport, Toast.LENGTH_SHORT).show();
                                    if (os != null) {
                                        os.close();
                                    }
                                } else {
                                    Toast.makeText(this, "Export failed!", Toast.LENGTH_SHORT).show();
                                }
                                if (Build.VERSION.SDK_INT == 29) {
                                    os = getContentResolver().openOutputStream(pathToCsvQ, "rwt");
                                    if (this.exportData(pathToCsvQ, os)) {
                                        Toast.makeText(this, "Export succeeded to " + csvExport, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(this, "Export failed!", Toast.LENGTH_SHORT).show();
                                    }

                                    if (os != null) {
                                        os.close();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Before API level 29, csvFile must be set before exportData runs, because
                        // exportData takes its path from csvFile when it receives no Uri.
                        csvFile = new File(getExternalFilesDir(null), "AutoPilotData.csv");
                        try {
                            if (exportData(null, null)) {
                                Toast.makeText(this, "Screendata successfully exported to " + csvFile.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "Export failed!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Confirming the export also clears stepResponseRunning, which ends a step run
                    // whose sampling loop is still going.
                    stepResponseRunning = false;
                    dialog12.cancel();
                });
        dialog.show();
    }

    /**
     * Writes a header "id,MV,SV,PV" and one row per sample below lastElement, oldest first, with
     * the array index as the id. A sample with MV 50, SV 90 and PV 90.1 at index 0 becomes
     * "0,50.0,90.0,90.1".
     */
    private boolean exportData(Uri uri, OutputStream os) throws IOException {
        Export2CSV csv = null;
        boolean bresult;
        String path = "";
        // Without a Uri, the path comes from csvFile, which the caller must have set.
        if (uri == null) {
            path = csvFile.getPath();
        }
        String[] array = new String[4];
        String[] nextLine;
        array[0] = "id";
        array[1] = "MV";
        array[2] = "SV";
        array[3] = "PV";
        nextLine = new String[4];

        String imp = "";
        StringBuilder csvBufferString = null;

        // From API level 29 the rows are collected in memory and written to the stream in one
        // call.
        if (Build.VERSION.SDK_INT > 28) {
            imp = String.join(",", array);
            imp += "\n";
            csvBufferString = new StringBuilder();
        }

        // Without a stream the rows go through Export2CSV over a FileWriter. That constructor runs
        // outside the try, so its IOException reaches the caller instead of returning false.
        if (os == null) {
            csv = new Export2CSV(new FileWriter(path));
        }
        try {
            if (os == null) {
                csv.writeNext(array);
            }

            for (int i = 0; i < lastElement; i++) {
                nextLine[0] = String.valueOf(i);
                nextLine[1] = String.valueOf(mvRaw[i]);
                nextLine[2] = String.valueOf(svRaw[i]);
                nextLine[3] = String.valueOf(pvRaw[i]);
                if (os == null) {
                    csv.writeNext(nextLine);
                } else {
                    if (Build.VERSION.SDK_INT > 28) {
                        csvBufferString.append(String.join(",", nextLine)).append("\n");
                    }
                }
            }
            // The stream is not closed here; the caller closes it after a successful export.
            if (os != null) {
                if (Build.VERSION.SDK_INT > 28) {
                    os.write((imp + csvBufferString).getBytes());
                }
            }
            bresult = true;
        } catch (Exception e) {
            Log.e("SIM", "Error in exportdata", e);
            return false;
        } finally {
            if (csv != null) {
                csv.close();
            }
        }
        return bresult;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;

        setContentView(R.layout.autopilotsettingsvert);
        // Same sizing rule as in onCreate, applied to the new display size.
        if (width > height) {
            layoutSize = height;
            chartHeight = 3 * height / 7 - 4;
            chartWidth = height - 10;
        } else {
            layoutSize = width;
            chartWidth = width - 10;
            chartHeight = (int) (width * 3.5 / 11 - 4);
        }

        // Only the chart views, gain fields, readouts, buttons and check boxes are looked up
        // again; other view fields keep their earlier references.
        linearLayoutSVPV = findViewById(R.id.linearLayoutSVPV);

        imgSVPV = findViewById(R.id.imgSVPV);
        imgMV = findViewById(R.id.imgMV);

        // The new chart views get bitmaps of the new chart size, which the monitor draws into.
        bitmapSVPV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        canvasSVPV = new Canvas(bitmapSVPV);
        bitmapMV = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        canvasMV = new Canvas(bitmapMV);

        imgSVPV.setImageBitmap(bitmapSVPV);
        imgMV.setImageBitmap(bitmapMV);

        txtPGain = findViewById(R.id.txtPGain);
        txtDGain = findViewById(R.id.txtDGain);
        txtTi = findViewById(R.id.txtTi);
        txtTd = findViewById(R.id.txtTd);
        txtPVSlave = findViewById(R.id.txtPVSlave);
        txtSVSlave = findViewById(R.id.txtSVSlave);
        txtMVSlave = findViewById(R.id.txtMVSlave);

        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        char decimalSeparator = dfs.getDecimalSeparator();
        txtPGain.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtDGain.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtTi.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        txtTd.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);

        btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        // After a configuration change the update button stays disabled; it is enabled again when
        // a run stops or finishes.
        btnUpdate.setEnabled(false);

        btnSetAmplifier = findViewById(R.id.btnSetAmplifier);
        btnSetAmplifier.setOnClickListener(this);

        btnStepresponse = findViewById(R.id.btnStepresponse);
        btnStepresponse.setOnClickListener(this);
        btnStepresponse.setEnabled(true);

        btnSwingtest = findViewById(R.id.btnSwingtest);
        btnSwingtest.setOnClickListener(this);
        btnSwingtest.setEnabled(true);

        chkboxOvershoot = findViewById(R.id.chkbxOvershoot);
        chkboxSettled = findViewById(R.id.chkboxSettled);

        // Always formatted with a dot, which updateParameters accepts along with a comma. The
        // gains are the simulator's, as onCreate shows them.
        txtDGain.setText(String.format(Locale.US, "%.1f", SimulatorActivity.AutoPilotPID.DGain));
        txtPGain.setText(String.format(Locale.US, "%.1f", SimulatorActivity.AutoPilotPID.PGain));
        txtTi.setText(String.format(Locale.US, "%.1f", SimulatorActivity.AutoPilotPID.Tpi));
        txtTd.setText(String.format(Locale.US, "%.1f", SimulatorActivity.AutoPilotPID.Td));

        // The amplifier label is restored only for 1 or 2, so during a test it keeps its inflated
        // text.
        if (amplifierValue == 1) {
            btnSetAmplifier.setText(R.string.pvx1);
        } else if (amplifierValue == 2) {
            btnSetAmplifier.setText(R.string.pvx2);
        }

        // The stop label is restored only for the plain monitor; when no monitor is running, both
        // check boxes start clear.
        if (isRunning) {
            btnStart.setText(btnStopMonitor);
        } else {
            chkboxOvershoot.setChecked(false);
            chkboxSettled.setChecked(false);
        }

        this.btnUpdate.setEnabled(false);
    }
}
