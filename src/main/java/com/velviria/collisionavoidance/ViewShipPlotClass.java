/*
 * Lets the user set up to six target vessels for the simulator and shows them around the own
 * vessel on a square plan plot. A spinner picks the target whose range, bearing, course, speed,
 * length, width and inclusion flag fill the form, and typed range, bearing, course and speed go
 * straight into the shared SimulatorActivity.myShip arrays. Switching targets or finishing copies
 * the whole form back into the arrays and into the default SharedPreferences under keys such as
 * range0 or target5, but only while SimulatorActivity.scenarioEditorIsActive is set and the
 * simulator is stopped. A background thread posts a redraw to the main-thread Handler about every
 * 200 ms until runContinuously turns false. Static fields hold the selected target, zoom radius,
 * bitmap, canvas and paint that the static drawing methods share with the instance.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

/**
 * Serves as the click listener for the inclusion checkbox and the four buttons wired in onCreate;
 * the spinner and the text fields use their own listener objects.
 */
public class ViewShipPlotClass extends Activity implements View.OnClickListener {

    private EditText txtRange, txtBearing, txtVCourse, txtVSpeed, txtVLength, txtVWidth;
    private ImageView imgShipPlot;
    private CheckBox cbIncluded;
    private SharedPreferences preferences;
    /**
     * Set while Randomize fills the fields, so the text watchers skip their parsing and redraw;
     * Randomize writes the model itself.
     */
    private static boolean isRandomizing = false;
    /**
     * The drawing loop built in plotDataInChart; static, so a newer instance replaces it.
     */
    private static Runnable runnable;
    /**
     * Loop condition of the drawing thread: set true by the thread when it starts, cleared by
     * finish and onDestroy, and checked by Randomize to restart the loop.
     */
    private boolean runContinuously;
    /**
     * Created on the main thread in onCreate, so every redraw the drawing thread posts runs on the
     * main thread, where the views and the canvas are touched.
     */
    private static Handler handlerPlotData;
    /**
     * Index 0 to 5 of the target shown in the form, or -1 when none is; static, so it outlives the
     * instance, and finish sets it back to -1.
     */
    private static int SelectedTarget = -1;
    /**
     * Multiplier from the degree values of headings, bearings and courses to the radians Math.sin
     * and Math.cos take.
     */
    private static final double RADIANS = 0.017453292519444445;
    /**
     * The canvas draws into bitmapPlot, which the ImageView displays; each frame erases and
     * repaints the same bitmap.
     */
    private static Canvas canvasPlot;
    private static Bitmap bitmapPlot;
    private static Paint paint;
    /**
     * Side of the square plot in pixels; chartWidth and chartHeight are always set to the same
     * value, so the drawing code uses them interchangeably.
     */
    private static int chartWidth;
    private static int chartHeight;
    /**
     * Radius of the plot in nautical miles, the distance from the centre to the outer ring; the
     * zoom buttons keep it between 0.5 and 24.
     */
    private static double PlanRange = 10.0;
    private static float textScale;
    /**
     * Sum of the six target ranges found at start; zero means no target has a range yet.
     */
    private double totalOfRanges = 0.0;
    /**
     * Application context used for preferences and toasts; set in onCreate before getUserDefaults
     * needs it.
     */
    private Context myContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.arpaver);

        // Set up the widgets
        txtRange = findViewById(R.id.txtRange);
        txtBearing = findViewById(R.id.txtBearing);
        txtVCourse = findViewById(R.id.txtVCourse);
        txtVSpeed = findViewById(R.id.txtVSpeed);
        txtVLength = findViewById(R.id.txtVLength);
        txtVWidth = findViewById(R.id.txtVWidth);
        imgShipPlot = findViewById(R.id.imgShipPlot);

        // Each watcher acts only in onTextChanged, passing the text and the count of inserted
        // characters; length and width get no watcher, so those fields reach the model only
        // through updateTarget.
        TextWatcher twRange = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onMyTextChangedRange(s, count); //calls your method defined below
            }

        };
        TextWatcher twBearing = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onMyTextChangedBearing(s, count); //calls your method defined below
            }

        };

        TextWatcher twVCourse = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onMyTextChangedCourse(s, count); //calls your method defined below
            }

        };
        TextWatcher twVSpeed = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onMyTextChangedSpeed(s, count); //calls your method defined below
            }

        };

        txtRange.addTextChangedListener(twRange);
        txtBearing.addTextChangedListener(twBearing);
        txtVCourse.addTextChangedListener(twVCourse);
        txtVSpeed.addTextChangedListener(twVSpeed);

        // Only digits and the locale's decimal separator can be typed, so a comma locale allows
        // commas; every parser below turns commas into dots before matching.
        char decSymbol = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        String strLegal = "0123456789" + decSymbol;

        // The key listener limits typing only; text set from code, such as the Locale.US values of
        // updateTargetUI, is not filtered by it.
        txtRange.setKeyListener(DigitsKeyListener.getInstance(strLegal));
        txtBearing.setKeyListener(DigitsKeyListener.getInstance(strLegal));
        txtVCourse.setKeyListener(DigitsKeyListener.getInstance(strLegal));
        txtVSpeed.setKeyListener(DigitsKeyListener.getInstance(strLegal));

        // The spinner labels double as target numbers: onItemSelected copies the label onto the
        // checkbox, and onClick turns it back into an array index.
        Spinner spinner = findViewById(R.id.spSelectShip);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.fakeships_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // Selects the item labelled "1"; the listener set above then receives the selection and
        // sets SelectedTarget.
        spinner.setSelection(adapter.getPosition("1")); //sets up position in spinner
        int height;
        int width;
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        height = outMetrics.heightPixels;
        width = outMetrics.widthPixels;

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float hdp = metrics.heightPixels/metrics.density;
        float wdp = metrics.widthPixels/metrics.density;


        // Takes the shorter screen side in dp and uses that number as the pixel side of the square
        // bitmap; for example 1080 by 2340 pixels at density 3 in portrait gives 360 dp, so a 360
        // by 360 bitmap.
        if (width > height){
            chartHeight = chartWidth = (int)hdp;
        }
        else{
            chartHeight = chartWidth = (int)wdp;
        }

        bitmapPlot = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        canvasPlot = new Canvas(bitmapPlot);
        paint = new Paint();
        paint.setAntiAlias(true);
        imgShipPlot.setImageBitmap(bitmapPlot);
        // Density in pixels per dp; the range label is drawn at ten times this.
        textScale = getResources().getDisplayMetrics().density;

        cbIncluded = findViewById(R.id.cbIncluded);
        cbIncluded.setOnClickListener(this);

        Button buttonClearAll = findViewById(R.id.btnClearAll);
        buttonClearAll.setOnClickListener(this);
        Button buttonRandomize = findViewById(R.id.btnRandomize);
        buttonRandomize.setOnClickListener(this);
        Button buttonZoomIn = findViewById(R.id.btnZoomIn);
        buttonZoomIn.setOnClickListener(this);
        Button buttonZoomOut = findViewById(R.id.btnZoomOut);
        buttonZoomOut.setOnClickListener(this);

        // Must be set before getUserDefaults, which reads preferences through it.
        myContext = getApplicationContext();
        handlerPlotData = new Handler();

        // Sums the six ranges already in the shared model to see whether a scenario is loaded.
        for (int i = 0; i < 6; i++){
            totalOfRanges += SimulatorActivity.myShip.ShipRange[i];
        }

        // With no ranges the editor is marked inactive, so updateTarget stores neither model nor
        // preference changes in this session, and the stored values are loaded into the model;
        // otherwise the model is kept as it is and edits are saved.
        if (totalOfRanges == 0.0){
            SimulatorActivity.scenarioEditorIsActive = false;
            getUserDefaults();
        }
        else{
            SimulatorActivity.scenarioEditorIsActive = true;
        }

        // Fills the form with target 0's values, each formatted to one decimal.
        updateTargetUI(0);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Orientation comes from the stored isPortrait setting, portrait when it is missing.
        boolean isPortrait = preferences.getBoolean("isPortrait", true);

        // set the orientation according to what the user's preference was
        if (isPortrait) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        this.getWindow().setSoftInputMode
                (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Start the notification of new data points in the chart
        plotDataInChart();


    }// end of create method

    /**
     * Loads the six targets' stored strings into the shared model arrays and the first target's
     * values into the form, or writes the all-zero set through createUserDefaults. It also sets
     * the preferences field that createUserDefaults relies on.
     */
    private void getUserDefaults() {

        preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        String strTemp;
        String defaultValue = "0";

        String strTest = "range" + String.format(Locale.US, "%d", 0);
        strTemp = preferences.getString(strTest, defaultValue);

        String value;

        // getString returns the "0" default for a missing key, so only a stored "-1" or a null
        // result leads to createUserDefaults; without stored keys the loading loop runs and reads
        // zeros.
        if (strTemp != null) {
            value = strTemp.replace(",", ".");
        }
        else {
            value = "-1";
        }

        if (value.equals("-1")){
            //there are no user preferences, create defaults
            this.createUserDefaults();
        }
        else{
            // Each field follows the same steps: read with default "0", turn commas into dots,
            // treat an empty string as "0", then parse; a stored "7,5" becomes 7.5.
            for (int i = 0; i < 6; i++){
                // A string Double.parseDouble rejects ends this target's loading at that field,
                // leaving its later arrays as they were, and the loop goes on with the next
                // target.
                try {
                    String targetNumber = String.format(Locale.US, "%d", i);
                    String strPreference = "range" + targetNumber;
                    String defaultRange = "0";
                    String strNumber = preferences.getString(strPreference, defaultRange);
                    String strFinal1 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal1.equals("")){
                        strFinal1 = "0";
                    }
                    SimulatorActivity.myShip.ShipRange[i] = Double.parseDouble(strFinal1);

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "bearing" + targetNumber;
                    String defaultBearing = "0";
                    strNumber = preferences.getString(strPreference, defaultBearing);
                    String strFinal2 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal2.equals("")){
                        strFinal2 = "0";
                    }
                    SimulatorActivity.myShip.ShipBearing[i] = Double.parseDouble(strFinal2);
                    // Only target 0 reaches the form here; updateTargetUI(0) in onCreate later
                    // rewrites all of these fields in one-decimal form.
                    if (i == 0){
                        txtBearing.setText(strFinal2);
                    }

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "course" + targetNumber;
                    String defaultCourse = "0";
                    strNumber = preferences.getString(strPreference, defaultCourse);
                    String strFinal3 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal3.equals("")){
                        strFinal3 = "0";
                    }
                    SimulatorActivity.myShip.ShipCourse[i] = Double.parseDouble(strFinal3);
                    if (i == 0){
                        txtVCourse.setText(strFinal3);
                    }

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "speed" + targetNumber;
                    String defaultSpeed = "0";
                    strNumber = preferences.getString(strPreference, defaultSpeed);
                    String strFinal4 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal4.equals("")){
                        strFinal4 = "0";
                    }
                    SimulatorActivity.myShip.ShipSpeed[i] = Double.parseDouble(strFinal4);
                    if (i == 0){
                        txtVSpeed.setText(strFinal4);
                    }

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "length" + targetNumber;
                    String defaultLength = "0";
                    strNumber = preferences.getString(strPreference, defaultLength);
                    String strFinal5 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal5.equals("")){
                        strFinal5 = "0";
                    }
                    SimulatorActivity.myShip.ShipLength[i] = Double.parseDouble(strFinal5);
                    if (i == 0){
                        txtVLength.setText(strFinal5);
                    }

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "width" + targetNumber;
                    String defaultWidth = "0";
                    strNumber = preferences.getString(strPreference, defaultWidth);
                    String strFinal6 = strNumber != null ? strNumber.replace(",", ".") : "0";
                    if (strFinal6.equals("")){
                        strFinal6 = "0";
                    }
                    SimulatorActivity.myShip.ShipWidth[i] = Double.parseDouble(strFinal6);
                    if (i == 0){
                        txtVWidth.setText(strFinal6);
                    }

                    targetNumber = String.format(Locale.US, "%d", i);
                    strPreference = "target" + targetNumber;
                    // Inclusion defaults to false, so a target without a stored flag is not drawn.
                    SimulatorActivity.myShip.Targets[i] = preferences.getBoolean(strPreference, false);
                    if (i == 0){
                        cbIncluded.setChecked(preferences.getBoolean(strPreference, false));
                    }
                }catch(Exception ignore){

                }
            }
        }
    } // end of getUserDefaults method

    /**
     * Parses the range field into the selected target and redraws that target at once on the
     * current bitmap; the next loop frame erases and repaints everything.
     */
    private void onMyTextChangedRange(CharSequence s, int count) {

        // Skips when no target is selected, when the change only deleted characters (count 0), and
        // while Randomize is filling the fields.
        if ((!s.equals("")) && (SelectedTarget != -1) &&(count != 0) && (!isRandomizing)) {
            String strRange = txtRange.getText().toString().replace(",", ".");
            // Accepts digits with an optional dot and digits after it; anything else, such as
            // "12." while typing, stores 0 until the text becomes "12.5" or another full number.
            if (!strRange.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipRange[SelectedTarget] = 0;

            } else {
                SimulatorActivity.myShip.ShipRange[SelectedTarget] = Double.parseDouble(strRange);
            }
            DrawVessel_InPlan(SelectedTarget);
        }

    }

    /**
     * Same rule as the range watcher, applied to the bearing in degrees.
     */
    private void onMyTextChangedBearing(CharSequence s, int count) {

        if ((!s.equals("")) && (SelectedTarget != -1) &&(count != 0) && (!isRandomizing)) {

            String strBearing = txtBearing.getText().toString().replace(",", ".");
            if (!strBearing.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipBearing[SelectedTarget] = 0;

            } else {
                SimulatorActivity.myShip.ShipBearing[SelectedTarget] = Double.parseDouble(strBearing);
            }
            DrawVessel_InPlan(SelectedTarget);
        }

    }

    /**
     * Same rule, applied to the course in degrees.
     */
    private void onMyTextChangedCourse(CharSequence s, int count) {

        if ((!s.equals("")) && (SelectedTarget != -1) &&(count != 0) && (!isRandomizing)) {
            String strCourse = txtVCourse.getText().toString().replace(",", ".");
            if (!strCourse.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipCourse[SelectedTarget] = 0;

            } else {
                SimulatorActivity.myShip.ShipCourse[SelectedTarget] = Double.parseDouble(strCourse);
            }
            DrawVessel_InPlan(SelectedTarget);
        }

    }

    /**
     * Same rule for the speed; the drawing does not use speed, but the model gets the new value.
     */
    private void onMyTextChangedSpeed(CharSequence s, int count) {

        if ((!s.equals("")) && (SelectedTarget != -1) &&(count != 0) && (!isRandomizing)) {
            String strSpeed = txtVSpeed.getText().toString().replace(",", ".");
            if (!strSpeed.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipSpeed[SelectedTarget] = 0;

            } else {
                SimulatorActivity.myShip.ShipSpeed[SelectedTarget] = Double.parseDouble(strSpeed);
            }
            DrawVessel_InPlan(SelectedTarget);
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Drops any queued run of runnable. The drawing loop itself is stopped by finish or
        // onDestroy, through runContinuously.
        handlerPlotData.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the drawing thread's loop at its next check.
        runContinuously = false;
    }



    @Override
    public void onClick(View v) {
        String targetID;
        int positionInArray;
        int id = v.getId();

        if (id == R.id.cbIncluded) {

            if (cbIncluded.isChecked()){
                // The checkbox label is the spinner item copied in onItemSelected, so label "3"
                // gives array index 2; both branches write the checkbox state into Targets.
                targetID = cbIncluded.getText().toString();
                positionInArray = Integer.parseInt(targetID) - 1;
                SimulatorActivity.myShip.Targets[positionInArray] = true;
            }else if (!cbIncluded.isChecked()){
                targetID = cbIncluded.getText().toString();
                positionInArray = Integer.parseInt(targetID) - 1;
                SimulatorActivity.myShip.Targets[positionInArray] = false;
            }

        } else if (id == R.id.btnZoomIn) {
            // Zooming in steps 10, 8, 6, 4, 2, 1, 0.5 and then stays at 0.5, which the floor below
            // also enforces.
            if (PlanRange > 2.0){
                PlanRange -= 2.0;
            }
            else if (PlanRange == 2.0) {
                PlanRange -= 1.0;
            }
            else if (PlanRange == 1.0) {
                PlanRange -= 0.5;
            }
            if (PlanRange < 0.5){
                PlanRange = 0.5;
            }

        } else if (id == R.id.btnZoomOut) {
            // Zooming out steps 0.5, 1, 2, 4 and on by 2 up to 24; from 24 the step gives 26,
            // which the cap brings back to 24.
            if (PlanRange > 1.0){
                PlanRange += 2.0;
            }
            else if (PlanRange > 0.5) {
                PlanRange += 1.0;
            }
            else if (PlanRange == 0.5) {
                PlanRange += 0.5;
            }
            if (PlanRange > 24.0){
                PlanRange = 24.0;
            }

        } else if (id == R.id.btnClearAll) {

            // With no target selected (-1) only the form is cleared.
            clearDataOfSelected(SelectedTarget);

        } else if (id == R.id.btnRandomize) {
            // With no target selected Randomize fills target 0, and SelectedTarget becomes 0 so
            // later edits and saves go there too.
            if (SelectedTarget < 0){
                SelectedTarget = 0;
            }
            Randomize(SelectedTarget);
        }
    }

    /**
     * Copies one target's six values into the fields and its inclusion into the checkbox. The
     * setText calls trigger the watchers, which parse the text back into whichever target
     * SelectedTarget names; onItemSelected sets SelectedTarget to this same target before calling.
     */
    private void updateTargetUI(int whichTarget){

        String strValue;

        // Locale.US keeps a dot as decimal point, so 7.5 shows as "7.5" and 12 as "12.0", both of
        // which the watchers' pattern accepts.
        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipRange[whichTarget]);
        txtRange.setText(strValue);

        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipBearing[whichTarget]);
        txtBearing.setText(strValue);

        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipSpeed[whichTarget]);
        txtVSpeed.setText(strValue);

        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipCourse[whichTarget]);
        txtVCourse.setText(strValue);

        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipLength[whichTarget]);
        txtVLength.setText(strValue);

        strValue = String.format(Locale.US, "%1.1f",SimulatorActivity.myShip.ShipWidth[whichTarget]);
        txtVWidth.setText(strValue);

        cbIncluded.setChecked(SimulatorActivity.myShip.Targets[whichTarget]);

    }

    /**
     * Copies the whole form into target whichTarget of the model and into its preference keys,
     * then applies the edit.
     */
    private void updateTarget(int whichTarget){
        if (!SimulatorActivity.scenarioEditorIsActive){
            return;
        }

        // A running simulation blocks saving; the toast tells the user, and the form values reach
        // neither the model nor the preferences.
        if (SimulatorActivity.simulatorIsRunning){
            Toast.makeText(myContext, "Please stop the simulation before making changes", Toast.LENGTH_SHORT).show();
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        SharedPreferences.Editor editor = preferences.edit();

        try {

            // Each field goes into the model as its number, or 0 when it is not digits with an
            // optional dot part, and into preferences as the text itself after comma replacement,
            // valid or not.
            String strDouble = txtBearing.getText().toString().replace(",", ".");
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipBearing[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipBearing[whichTarget] = 0;
            }
            editor.putString("bearing" + String.format(Locale.US, "%d", whichTarget), strDouble);

            // Only the range turns an empty field into "0" before storing; the others store an
            // empty string, which getUserDefaults reads back as "0".
            strDouble = txtRange.getText().toString().replace(",", ".");
            if (strDouble.equals("")){
                strDouble = "0";
            }
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipRange[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipRange[whichTarget] = 0;
            }
            editor.putString("range" + String.format(Locale.US, "%d", whichTarget), strDouble);

            strDouble = txtVCourse.getText().toString().replace(",", ".");
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipCourse[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipCourse[whichTarget] = 0;
            }
            editor.putString("course" + String.format(Locale.US, "%d", whichTarget), strDouble);

            strDouble = txtVSpeed.getText().toString().replace(",", ".");
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipSpeed[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipSpeed[whichTarget] = 0;
            }
            editor.putString("speed" + String.format(Locale.US, "%d", whichTarget), strDouble);

            strDouble = txtVLength.getText().toString().replace(",", ".");
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipLength[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipLength[whichTarget] = 0;
            }
            editor.putString("length" + String.format(Locale.US, "%d", whichTarget), strDouble);

            strDouble = txtVWidth.getText().toString().replace(",", ".");
            if (strDouble.matches("\\d+(?:\\.\\d+)?")) {
                SimulatorActivity.myShip.ShipWidth[whichTarget] = Double.parseDouble(strDouble);

            } else {
                SimulatorActivity.myShip.ShipWidth[whichTarget] = 0;
            }
            editor.putString("width" + String.format(Locale.US, "%d", whichTarget), strDouble);

            // The inclusion flag follows the checkbox, which onClick and updateTargetUI keep in
            // step with Targets.
            SimulatorActivity.myShip.Targets[whichTarget] = cbIncluded.isChecked();
            editor.putBoolean("target" + String.format(Locale.US, "%d", whichTarget), cbIncluded.isChecked());

            // apply writes the batch to storage in the background; the model arrays are already
            // updated at this point.
            editor.apply();
        } catch (Exception exception) {
            //do nothing
        }
    }

    /**
     * Resets one target's inclusion and six values to zero in the model, then blanks the form.
     */
    private void clearDataOfSelected(int whichShip) {

        try {

            if (whichShip >= 0){
                SimulatorActivity.myShip.Targets[whichShip] = false;
                SimulatorActivity.myShip.ShipBearing[whichShip] = 0.0;
                SimulatorActivity.myShip.ShipRange[whichShip] = 0.0;
                SimulatorActivity.myShip.ShipCourse[whichShip]= 0.0;
                SimulatorActivity.myShip.ShipSpeed[whichShip] = 0.0;
                SimulatorActivity.myShip.ShipLength[whichShip] = 0.0;
                SimulatorActivity.myShip.ShipWidth[whichShip] = 0.0;
            }

            // Setting empty text inserts no characters, so the watchers' count check skips these
            // calls and the zeros written above stay.
            cbIncluded.setChecked(false);
            txtBearing.setText("");
            txtRange.setText("");
            txtVCourse.setText("");
            txtVSpeed.setText("");
            txtVLength.setText("");
            txtVWidth.setText("");
        } catch(Exception exception) {
            //do nothing
        }
    }



    @Override
    public void finish() {
        // Stop running the plot thread so that a message is not updated in the UI
        runContinuously = false;
        // Pending redraws are dropped before the selected target is saved, and SelectedTarget is
        // reset only after updateTarget has used it, so the next opening starts with no selection.
        cleanUpHandlersAndMessages();
        if (SelectedTarget > -1){
            updateTarget(SelectedTarget);
        }
        SelectedTarget = -1;
        super.finish();


    }

    private void cleanUpHandlersAndMessages() {
        // A null token removes every pending callback and message on this handler, including all
        // redraws the drawing thread has posted.
        handlerPlotData.removeCallbacksAndMessages(null);
    }



    /**
     * Switches the form between targets when the spinner selection changes.
     */
    class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The form still holds the previously selected target, so it is saved to that index
            // before SelectedTarget moves; reversing the order would store the old values under
            // the new target.
            if (SelectedTarget > -1){
                updateTarget(SelectedTarget);
            }
            String tag = parent.getItemAtPosition(pos).toString();

            SelectedTarget = pos;

            // The checkbox label carries the target number that onClick parses.
            cbIncluded.setText(tag);

            updateTargetUI(SelectedTarget);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }



    private void plotDataInChart() {
        // Builds the drawing loop and runs it on a new thread; the thread only times frames and
        // posts drawing work to handlerPlotData, so all canvas and view work happens on the main
        // thread.
        runnable = () -> {

            long cycleStartTime;
            double sleepInterval = 200.0;
            double interval;
            long cycle = System.currentTimeMillis();

            // Set by the thread itself; finish or onDestroy clearing it ends this loop at its next
            // check.
            runContinuously = true;
            while (runContinuously) {
                cycleStartTime = System.currentTimeMillis(); //Start at time 0
                // During the first 10 ms passes post without sleeping; after that each pass sleeps
                // 200 ms, and because cycle then holds the start time taken before the sleep,
                // every later pass finds at least 200 ms and sleeps again, giving about one redraw
                // per 200 ms.
                interval = cycleStartTime - cycle;
                if (interval >= 10){
                    try {
                        Thread.sleep((int) sleepInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cycle = cycleStartTime;
                }

                handlerPlotData.post(() -> {

                    // Each frame starts from a transparent bitmap, so targets drawn by the
                    // watchers between frames are replaced.
                    bitmapPlot.eraseColor(Color.TRANSPARENT);
                    imgShipPlot.invalidate();
                    int startX;
                    int stopX;
                    int startY;
                    int stopY;

                    paint.setColor(Color.WHITE);
                    // Two white lines cross at the centre; the horizontal one uses chartWidth for
                    // its y, which equals chartHeight on the square bitmap.
                    startX = chartWidth / 2;
                    stopX = chartWidth / 2;
                    startY = 0;
                    stopY = chartHeight;
                    canvasPlot.drawLine(startX, startY, stopX, stopY, paint);

                    startX = 0;
                    stopX = chartWidth;
                    startY = chartWidth / 2;
                    stopY = chartWidth / 2;
                    canvasPlot.drawLine(startX, startY, stopX, stopY, paint);

                    // Stroke style makes the rings outlines; it stays set on the shared paint for
                    // later frames and hull lines.
                    paint.setStyle(Paint.Style.STROKE);
                    // Draw the grid

                    int numberOfRings = (int) (PlanRange / 2.0);
                    // One ring per 2 NM of radius, at least 2: PlanRange 10 gives 5 rings, while 1
                    // and 3 both give 2.
                    if (numberOfRings < 2) {
                        numberOfRings = 2;
                    }

                    // Rings share the radius evenly: a 360-pixel plot with 5 rings draws them 36
                    // pixels apart, each standing for PlanRange / rings NM.
                    float distancePerRing = (chartWidth * 0.5f) / numberOfRings;

                    for (int i = 1; i < numberOfRings + 1; i++) {
                        canvasPlot.drawCircle(chartWidth / 2, chartWidth / 2, i * distancePerRing, paint);
                    }

                    paint.setColor(Color.GREEN);
                    paint.setTextSize(textScale * 10.0f);

                    // The current radius, for example "10.0 NM", sits at the left with its
                    // baseline on the bottom edge.
                    String strWhole = String.format(Locale.US, "%01.1f", PlanRange) + " NM";
                    canvasPlot.drawText(strWhole, 5f, chartWidth, paint);

                    // Own vessel first in yellow, then the included targets in white or green over
                    // it.
                    DrawOwnVesselInPlan();

                    // Draw the included targets

                    for (int i = 0; i < 6; i++) {
                        // A failure drawing one target is swallowed so the rest of the frame still
                        // draws.
                        try {
                            if (SimulatorActivity.myShip.Targets[i]){
                                DrawVessel_InPlan(i);

                            }
                        } catch (Exception ignored) {

                        }


                    }

                    imgShipPlot.invalidate();

                });
            } // end of runContinuously
        };
        // Start the plotting process (DrawVessel_InPlan)
        new Thread(runnable).start();
    } // end of PlotDataChart method


    /**
     * Draws the own vessel as a seven-line hull at the plot centre, pointing along
     * SimulatorActivity.ActualHeading, with a fixed size that doubles when the radius is 1 NM or
     * less.
     */
    private static void DrawOwnVesselInPlan(){

        double heading = SimulatorActivity.ActualHeading;
        double angle;
        // The bitmap height equals its width, so this is the plot side; the centre is shifted 1
        // pixel right, as in DrawVessel_InPlan.
        int planWidth = bitmapPlot.getHeight();
        double startX = (planWidth / 2f) + 1;
        double startY = planWidth / 2f;

        // Hull outline: bow tip, both sides, quarters and stern corners
        double bowLength = 0.0, starboardSide = 0.0, portSide = 0.0;
        double starboardQuarter = 0.0, portQuarter = 0.0;
        double starboardStern = 0.0, portStern = 0.0;

        // Each close-range value is exactly twice its counterpart below, 41.68 against 20.84 for
        // the bow, so zooming to 1 NM or less doubles the drawn hull.
        if (PlanRange <= 1.0){
            bowLength = 41.676923076923075;
            starboardSide = 37.47692307692308;
            portSide = 37.47692307692308;
            starboardQuarter = 6.865384615384615;
            portQuarter = 6.865384615384615;
            starboardStern = 8.015384615384615;
            portStern = 8.015384615384615;
        }

        if (PlanRange > 1.0){
            bowLength = 20.838461538461537;
            starboardSide = 18.73846153846154;
            portSide = 18.73846153846154;
            starboardQuarter = 3.4326923076923075;
            portQuarter = 3.4326923076923075;
            starboardStern = 4.007692307692308;
            portStern = 4.007692307692308;
        }

        // cos(h - 90°) equals sin h and sin(h - 90°) equals -cos h, so the bow tip lies along the
        // heading: 0° points up and angles turn clockwise, the same convention the other points
        // use with sin and -cos.
        angle = (heading - 90.0) * RADIANS;
        double ax = startX + (Math.cos(angle) * bowLength);
        double ay = startY + (bowLength * Math.sin(angle));

        // Side points sit 8° either side of the heading, slightly nearer than the bow tip, which
        // gives a pointed bow.
        angle = (heading + 8.0) * RADIANS;
        double bx = startX + (Math.sin(angle) * starboardSide);
        double by = startY - (starboardSide * Math.cos(angle));

        angle = (heading - 8.0) * RADIANS;
        double cx = startX + (Math.sin(angle) * portSide);
        double cy = startY - (portSide * Math.cos(angle));

        // Quarter points lie behind the centre at 130.6° and 229.4° from the heading, and the
        // stern corners at 159.2° and 200.2°.
        angle = (heading + 130.6) * RADIANS;
        double dx = startX + (Math.sin(angle) * starboardQuarter);
        double dy = startY - (starboardQuarter * Math.cos(angle));

        angle = (heading + 229.4) * RADIANS;
        double ex = startX + (Math.sin(angle) * portQuarter);
        double ey = startY - (portQuarter * Math.cos(angle));

        angle = (heading + 159.2) * RADIANS;
        double fx = startX + (Math.sin(angle) * starboardStern);
        double fy = startY - (starboardStern * Math.cos(angle));

        angle = (heading + 200.2) * RADIANS;
        double gx = startX + (Math.sin(angle) * portStern);
        double gy = startY - (portStern * Math.cos(angle));

        // Lines join the bow to both sides, sides to quarters, quarters to stern corners and the
        // two stern corners, closing the outline.
        paint.setColor(Color.YELLOW);
        canvasPlot.drawLine((float)ax, (float)ay, (float)bx, (float)by, paint);
        canvasPlot.drawLine((float)ax, (float)ay, (float)cx, (float)cy, paint);
        canvasPlot.drawLine((float)bx, (float)by, (float)dx, (float)dy, paint);
        canvasPlot.drawLine((float)cx, (float)cy, (float)ex, (float)ey, paint);
        canvasPlot.drawLine((float)dx, (float)dy, (float)fx, (float)fy, paint);
        canvasPlot.drawLine((float)ex, (float)ey, (float)gx, (float)gy, paint);
        canvasPlot.drawLine((float)fx, (float)fy, (float)gx, (float)gy, paint);
    }


    /**
     * Draws one target as the same seven-line hull, placed by its range and bearing from the
     * centre and turned to its course; the selected target is green, the others white. Called by
     * the frame loop for included targets and by the watchers for the selected one.
     */
    private static void DrawVessel_InPlan(int whichTarget) {
        double  range = SimulatorActivity.myShip.ShipRange[whichTarget];
        // Ranges below 0.02 NM, including the zero of an empty or cleared target, are not drawn.
        if (range < 0.02){

            return;
        }
        double bearing = SimulatorActivity.myShip.ShipBearing[whichTarget];
        double course = SimulatorActivity.myShip.ShipCourse[whichTarget];
        double actualNMDistance;
        int planWidth = chartHeight;
        double startX = (planWidth / 2f) + 1.0;
        double startY = planWidth / 2f;
        // Range in NM scales to pixels against PlanRange: with a 360-pixel plot, range 5 and
        // PlanRange 10 the target sits 180 * 5 / 10 = 90 pixels from the centre, and a range
        // beyond PlanRange lands outside the outer ring. Bearing 0 puts it straight up, 90 to the
        // right.
        actualNMDistance = (planWidth/2.0) * range / PlanRange;

        // Position of the target relative to the centre of the plot
        double centerX = startX + (actualNMDistance * Math.sin(bearing * RADIANS));
        double centerY = startY - (actualNMDistance * Math.cos(bearing * RADIANS));

        // Hull outline: bow tip, both sides, quarters and stern corners
        double bowLength = 0.0, starboardSide = 0.0, portSide = 0.0;
        double starboardQuarter = 0.0, portQuarter = 0.0;
        double starboardStern = 0.0, portStern = 0.0;

        // Within 1 NM the hull scales inversely with the radius: at PlanRange 1 the bow distance
        // is 1083.6 / 26 = 41.68, the own vessel's close-range size, and at 0.5 it doubles to
        // 83.35; above 1 NM the size is fixed.
        if (PlanRange <= 1.0){
            bowLength = 1083.6 / (PlanRange * 26.0);
            starboardSide = 974.4 / (PlanRange * 26.0);
            portSide = 974.4 / (PlanRange * 26.0);
            starboardQuarter = 178.5 / (PlanRange * 26.0);
            portQuarter = 178.5 / (PlanRange * 26.0);
            starboardStern = 208.4 / (PlanRange * 26.0);
            portStern = 208.4 / (PlanRange * 26.0);
        }
        if (PlanRange > 1.0){
            bowLength = 20.838461538461537;
            starboardSide = 18.73846153846154;
            portSide = 18.73846153846154;
            starboardQuarter = 3.4326923076923075;
            portQuarter = 3.4326923076923075;
            starboardStern = 4.007692307692308;
            portStern = 4.007692307692308;
        }

        // The hull turns to the target's course, not its bearing, so position and heading are set
        // independently.
        double angle = (course - 90.0) * RADIANS;
        double ax = centerX + (Math.cos(angle) * bowLength);
        double ay = centerY + (bowLength * Math.sin(angle));

        angle = (course + 8.0) * RADIANS;
        double bx = centerX + (Math.sin(angle) * starboardSide);
        double by = centerY - (starboardSide * Math.cos(angle));

        angle = (course - 8.0) * RADIANS;
        double cx = centerX + (Math.sin(angle) * portSide);
        double cy = centerY - (portSide * Math.cos(angle));

        angle = (course + 130.6) * RADIANS;
        double dx = centerX + (Math.sin(angle) * starboardQuarter);
        double dy = centerY - (starboardQuarter * Math.cos(angle));

        angle = (course + 229.4) * RADIANS;
        double ex = centerX + (Math.sin(angle) * portQuarter);
        double ey = centerY - (portQuarter * Math.cos(angle));

        angle = (course + 159.2) * RADIANS;
        double fx = centerX + (Math.sin(angle) * starboardStern);
        double fy = centerY - (Math.cos(angle) * starboardStern);

        angle = (course + 200.2) * RADIANS;
        double gx = centerX + (Math.sin(angle) * portStern);
        double gy = centerY - (portStern * Math.cos(angle));

        // The chosen colour stays on the shared paint for whatever draws next.
        if (whichTarget != SelectedTarget){
            paint.setColor(Color.WHITE);
        }
        if (whichTarget == SelectedTarget){
            paint.setColor(Color.GREEN);
        }

        canvasPlot.drawLine((float)ax, (float)ay, (float)bx, (float)by, paint);
        canvasPlot.drawLine((float)ax, (float)ay, (float)cx, (float)cy, paint);
        canvasPlot.drawLine((float)bx, (float)by, (float)dx, (float)dy, paint);
        canvasPlot.drawLine((float)cx, (float)cy, (float)ex, (float)ey, paint);
        canvasPlot.drawLine((float)dx, (float)dy, (float)fx, (float)fy, paint);
        canvasPlot.drawLine((float)ex, (float)ey, (float)gx, (float)gy, paint);
        canvasPlot.drawLine((float)fx, (float)fy, (float)gx, (float)gy, paint);

    }

    /**
     * Fills one target with random values, shows them in the form and marks the target included.
     * It writes the model directly; preferences get these values only when updateTarget later
     * copies the form.
     */
    private void Randomize(int whichTarget){
        // Stops the watchers from reparsing each setText below; cleared at the end.
        isRandomizing = true;
        Random randomNumber = new Random();
        double ownCourse = SimulatorActivity.ActualHeading;
        double degrees;
        double offset;

        // Range is a whole number from 3 to 11 NM. The field shows it in the default locale, and
        // the model takes the number itself, as the locale's digits may not parse.
        double range = randomNumber.nextInt(9) + 3;
        txtRange.setText(String.format(Locale.getDefault(), "%.1f", range));
        SimulatorActivity.myShip.ShipRange[whichTarget] = range;

        // Bearing lies within 40° either side of the own heading and is wrapped once into 0 to
        // 360: heading 20 with offset 10 gives -10, stored as 350. Field and model both get the
        // whole degree.
        offset = randomNumber.nextInt(81);
        degrees = ownCourse - 40.0 + offset;
        if (degrees < 0){
            degrees += 360.0;
        }
        else if (degrees > 360){
            degrees -= 360.0;
        }
        txtBearing.setText(String.format(Locale.getDefault(), "%d", (int) degrees));
        SimulatorActivity.myShip.ShipBearing[whichTarget] = (int) degrees;

        // Course lies 110° to 250° from the own heading, wrapped only past 360: heading 300 with
        // offset 100 gives 510, then 150. The model keeps any fraction of the heading while the
        // field shows the whole part.
        offset = randomNumber.nextInt(141);
        degrees = ownCourse + 110 + offset;
        if (degrees > 360){
            degrees -= 360.0;
        }
        SimulatorActivity.myShip.ShipCourse[whichTarget] = degrees;
        txtVCourse.setText(String.format(Locale.getDefault(), "%d", (int) degrees));

        // Speed is a whole number from 5 to 14, shown with one decimal.
        degrees = randomNumber.nextInt(10) + 5;
        SimulatorActivity.myShip.ShipSpeed[whichTarget] = degrees;
        txtVSpeed.setText(String.format(Locale.getDefault(), "%.1f", degrees));

        // Length between 50 and 329, width a fraction of the length
        degrees = randomNumber.nextInt(280) + 50;
        // Length is a whole number from 50 to 329.
        SimulatorActivity.myShip.ShipLength[whichTarget] = degrees;
        txtVLength.setText(String.format(Locale.getDefault(), "%d", (int) degrees));

        // Width divides the length by 5.5 to 6.5 in steps of 0.1: length 130 with a draw of 5
        // gives 130 / 6.0 = 21.67, shown as "21".
        degrees = SimulatorActivity.myShip.ShipLength[whichTarget] / ((randomNumber.nextInt(11) / 10.0f) + 5.5);
        SimulatorActivity.myShip.ShipWidth[whichTarget] = degrees;
        txtVWidth.setText(String.format(Locale.getDefault(), "%d", (int) degrees));

        SimulatorActivity.myShip.Targets[whichTarget] = true;
        cbIncluded.setChecked(true);
        // Restarts the drawing loop when it is not flagged as running, so the new target appears.
        if (!runContinuously) plotDataInChart();
        isRandomizing = false;
        imgShipPlot.invalidate();
    }

    /**
     * Stores the six targets' entries under the keys getUserDefaults reads: every value "0" and
     * no target included, so the next read finds them.
     */
    private void createUserDefaults() {
        // Uses the preferences field that getUserDefaults set just before calling this.
        SharedPreferences.Editor editor = preferences.edit();

        for (int i = 0; i < 6; i++){
            String targetNumber = String.format(Locale.US, "%d", i);
            editor.putString("range" + targetNumber, "0");
            editor.putString("bearing" + targetNumber, "0");
            editor.putString("course" + targetNumber, "0");
            editor.putString("speed" + targetNumber, "0");
            editor.putString("length" + targetNumber, "0");
            editor.putString("width" + targetNumber, "0");
            editor.putBoolean("target" + targetNumber, false);
        }
        editor.apply();
    }

}
