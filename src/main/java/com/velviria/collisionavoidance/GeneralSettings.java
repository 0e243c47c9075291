/*
 * Shows and edits the simulator's starting settings: own-ship position, heading, speed, telegraph
 * order, ARPA alarm distance, distance units, loading condition, screen orientation, progress
 * interval and swing-test completion. onCreate reads the default SharedPreferences into static
 * fields and widgets, converting decimal strings to the locale's separator. It also attaches text
 * watchers that keep a single space after the degrees group of latitude and longitude. Clicks
 * update the shared static fields, and orientation, progress interval and loading condition take
 * effect at once. OK copies the widget text into the statics and calls finish, which pads the
 * position strings, stores everything and returns it as intent extras; Cancel and Back return with
 * no extras.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Registered as the click listener of the buttons, radio buttons, toggles, checkbox and text boxes
 * set up in onCreate, so onClick tells them apart by view id.
 */
public class GeneralSettings extends Activity implements View.OnClickListener {
    /**
     * Static, so the values carry over between instances and are read by finish after onClick has
     * filled them; position strings are degrees, a space and minutes, with a space and hemisphere
     * letter added on OK.
     */
    private static String Latitude;
    private static String Longitude;
    /**
     * One of TelegraphStrings, set by the telegraph spinner listener and looked up among the
     * spinner entries in onCreate.
     */
    private static String TelegraphCommand;
    private static String ShipSpeed;
    private static String Heading;
    /**
     * Held with the locale separator while the screen is open and turned back to a dot when
     * stored.
     */
    private static String arpaAlarmLimit = "";
    /**
     * Decides in finish whether anything is stored and returned; OK clears it, Cancel and Back set
     * it.
     */
    private static Boolean CancelClicked;
    private EditText txtlatitude;
    private EditText txtlongitude;
    private EditText txtheading;
    private EditText txtspeed;
    /**
     * Digits in the degrees group, two for latitude and three for longitude; the watchers insert
     * the space after this many characters.
     */
    private static final int GROUPSIZELAT = 2;
    private static final int GROUPSIZELON = 3;
    private static final char SPACE_CHAR = ' ';
    private static final String SPACE_STRING = String.valueOf(SPACE_CHAR);
    /**
     * Re-entry guards: the watchers edit the Editable they receive, which calls afterTextChanged
     * again, and the flag makes those nested calls return at once.
     */
    private boolean isUpdatingLat = false;
    private boolean isUpdatingLon = false;
    private boolean isUpdatingDegrees = false;
    private ToggleButton ToggleLat;
    private ToggleButton ToggleLon;
    /**
     * Hemisphere letters, read from the stored strings by splitLatLonStrings and updated from the
     * toggle buttons.
     */
    private static String LatitudeSign = "N";
    private static String LongitudeSign = "E";
    private static boolean isPortrait = true;
    private RadioButton rbPortrait;
    private RadioButton rbLandscape;
    private RadioButton rbBallast;
    private RadioButton rbLoaded;
    private RadioButton rbMiles;
    private RadioButton rbMetres;
    private CheckBox ckbxSwingtest;
    private boolean swingtestFinishAuto;
    /**
     * Either 1000 or 500 ms as chosen by the radio buttons; stored at once on click and again in
     * finish.
     */
    private static long progressSleepTime = 1000L;
    private static boolean unitsMetresUsed = false;
    /**
     * Decimal separator of the default locale, set in onCreate and used by the key listeners,
     * watchers, hints and ARPA array choice.
     */
    char separator;
    /**
     * Chosen in onCreate by separator; text already matching it is left as typed by the latitude
     * watcher.
     */
    private String regexplatitude;
    private String regexplongitude;

    /**
     * Indexed by telegraph spinner position, so its order must match the entries of
     * R.array.telegraph_array; positions 0 to 3 get a negative speed in MyOnItemSelectedListener.
     */
    private final static String[] TelegraphStrings = {
            "FAST",
            "HAST",
            "SLAST",
            "DSLAST",
            "STOP",
            "DSLAHD",
            "SLAHD",
            "HAHD",
            "FAHD",
            "FSPD"
    };

    /**
     * Indexed by ARPA spinner position; dot-decimal even when the comma array is shown, so the
     * chosen limit is stored with a dot either way.
     */
    private final static String[] arpaLimitStrings = {
            "0.5",
            "1.0",
            "1.5",
            "2.0",
            "3.0"
    };

    /**
     * Exactly three digits; a heading in this form skips the space-stripping pass of the heading
     * watcher.
     */
    private final String regexDegrees = "^(\\d{3})$";

    /**
     * Loads every setting, normalises the stored strings, fills the widgets and wires the
     * listeners; the hemisphere letters must be read before they are stripped from the position
     * strings.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Hide the window title.
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the title is removed before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.generalsettings);
        // Only the presence of extras is checked; their contents are never read. Without extras
        // the widgets keep their layout defaults and no listeners are attached.
        if (getIntent().getExtras() == null) {
            return; // Don't bother going further, no extras to process
        }

        // Access preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Get decimal separator to use
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // For example ',' under many European locales and '.' under US English.
        separator = symbols.getDecimalSeparator();

        if (separator == ',') {
            regexplatitude = "^(\\d{2}\\s)*\\d(2),\\d(2)(?<!\\s)$";
            regexplongitude = "^(\\d{3}\\s)*\\d(2),\\d(2)(?<!\\s)$";
        } else {
            regexplatitude = "^(\\d{2}\\s)*\\d(2)\\.\\d(2)(?<!\\s)$";
            regexplongitude = "^(\\d{3}\\s)*\\d(2)\\.\\d(2)(?<!\\s)$";
        }

        progressSleepTime = 1000L;
        // Reset so that a Cancel on an earlier visit does not stop this visit's settings from
        // being saved.
        CancelClicked = false;

        // Stored form is, for example, "45 30.50 N"; the defaults carry no hemisphere letter.
        Latitude = sp.getString("Latitude", "00 00.00");
        Longitude = sp.getString("Longitude", "000 00.00");
        splitLatLonStrings(); // Read the hemisphere signs from the stored strings.

        // replace removes every occurrence of the letter, so "45 30.50 N" becomes "45 30.50 " and
        // the trailing space is trimmed further down.
        Latitude = Latitude.replace(LatitudeSign, ""); // Remove "S" from "XX XX.XX S" if southern hemisphere latitude in preferences xml.
        Longitude = Longitude.replace(LongitudeSign, ""); // Remove "W" from "XXX XX.XX W" if western hemisphere longitude in preferences xml.

        // Check Data
        arpaAlarmLimit = sp.getString("ARPALimit", "1.0");
        if (arpaAlarmLimit == null) {
            arpaAlarmLimit = "1.0";
        }

        if (arpaAlarmLimit.equals("")) {
            arpaAlarmLimit = "1.0";
        } else {
            // Only strings containing a digit are converted; "1.0" becomes "1,0" under a comma
            // locale so that it can match an entry of the comma array used by the ARPA spinner.
            if (arpaAlarmLimit.matches(".*\\d.*")) {
                if (separator == ',') {
                    arpaAlarmLimit = arpaAlarmLimit.replace(".", ",");
                } else {
                    arpaAlarmLimit = arpaAlarmLimit.replace(",", ".");
                }
            }
        }

        ShipSpeed = sp.getString("ShipSpeed", "0.0");
        if (ShipSpeed == null) {
            ShipSpeed = "0.0";
        }

        if (ShipSpeed.equals("")) {
            ShipSpeed = "0.0";
        } else {
            // Stored speeds use a dot because finish converts them, so "12.5" is shown as "12,5"
            // under a comma locale.
            if (ShipSpeed.matches(".*\\d.*") || ShipSpeed.matches(",*\\d,*")) {
                if (separator == ',') {
                    ShipSpeed = ShipSpeed.replace(".", ",");
                } else {
                    ShipSpeed = ShipSpeed.replace(",", ".");
                }
            }
        }
        String defaultUnits = sp.getString("UnitsUsed", "Miles");
        if (defaultUnits == null) {
            defaultUnits = "Miles";
        }

        // Any value other than "Metres", including an unexpected one, selects miles.
        if (defaultUnits.equals("Metres")) {
            unitsMetresUsed = true;
        } else {
            unitsMetresUsed = false;
        }

        // Only the last character is checked, but trim also removes any other leading or trailing
        // whitespace.
        if (Latitude.substring(Latitude.length() - 1).equals(" ")) {
            Latitude = Latitude.trim();
        }
        if (Longitude.substring(Longitude.length() - 1).equals(" ")) {
            Longitude = Longitude.trim();
        }

        // Must equal one of the telegraph spinner entries for the lookup further down to select
        // it.
        TelegraphCommand = sp.getString("TelegraphCommand", "STOP");
        Heading = sp.getString("Heading", "000");

        Button button1 = findViewById(R.id.btnok);
        button1.setOnClickListener(this);

        Button button2 = findViewById(R.id.btncancel);
        button2.setOnClickListener(this);

        // Get the latitude and longitude edit view box
        txtlatitude = findViewById(R.id.txtlatitude);
        txtlongitude = findViewById(R.id.txtlongitude);
        txtheading = findViewById(R.id.txtheading);
        txtspeed = findViewById(R.id.txtspeed);

        rbMetres = findViewById(R.id.rbMetres);
        rbMetres.setOnClickListener(this);

        rbMiles = findViewById(R.id.rbMiles);
        rbMiles.setOnClickListener(this);

        rbBallast = findViewById(R.id.rbBallast);
        rbBallast.setOnClickListener(this);

        rbLoaded = findViewById(R.id.rbLoaded);
        rbLoaded.setOnClickListener(this);

        RadioButton rb1000ms = findViewById(R.id.rb1000ms);
        rb1000ms.setOnClickListener(this);
        RadioButton rb500ms = findViewById(R.id.rb500ms);
        rb500ms.setOnClickListener(this);

        // Orientation of screen
        rbPortrait = findViewById(R.id.rbPortrait);
        rbPortrait.setOnClickListener(this);

        rbLandscape = findViewById(R.id.rbLandscape);
        rbLandscape.setOnClickListener(this);

        // Swingtest completion action

        ckbxSwingtest = findViewById(R.id.ckbxSwingtest);
        ckbxSwingtest.setOnClickListener(this);
        ckbxSwingtest.setEnabled(true);


        // Lock orientation if Simulator is running.
        if (SimulatorActivity.simulatorIsRunning) {
            // Orientation can only be changed while the simulator is not running.
            rbPortrait.setEnabled(false);
            rbLandscape.setEnabled(false);
        } else {
            rbPortrait.setEnabled(true);
            rbLandscape.setEnabled(true);
        }

        txtlatitude.setText(Latitude);
        txtlatitude.setOnClickListener(this);
        txtlongitude.setText(Longitude);
        txtlongitude.setOnClickListener(this);
        txtheading.setText(Heading);
        txtheading.setOnClickListener(this);
        txtspeed.setText(ShipSpeed);
        txtspeed.setOnClickListener(this);

        // Set the input types for the text fields
        // Device shows appropriate numeric keypad
        // Initially allow the decimal separator (changed at runtime once one is entered)

        txtheading.setKeyListener(DigitsKeyListener.getInstance("0123456789")); // Heading has no need for decimal, just want a whole number
        // Speed may contain a minus for astern and the locale separator. Latitude and longitude
        // also allow a space between the degrees and minutes groups.
        txtspeed.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + separator));
        // The space can be typed, but the watcher removes all spaces and reinserts one after the
        // degrees group anyway.
        txtlatitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" + separator + " "));
        txtlongitude.setKeyListener(DigitsKeyListener.getInstance("0123456789" + separator + " "));

        TextFilterWithRange filter1 = new TextFilterWithRange(0, 359.0);//Heading range 0 to 359
        txtheading.setFilters(new InputFilter[]{filter1});
        TextFilterWithRange filter2 = new TextFilterWithRange(-8, 16.5);//Speed range -8 to 16.5
        txtspeed.setFilters(new InputFilter[]{filter2});


        // Hints show the locale's decimal form. The replacements below change only the static
        // strings; the text boxes were filled before them.
        if (separator == ',') {
            txtlatitude.setHint(R.string.lathintnonus);
            txtlongitude.setHint(R.string.lonhintnonus);
            txtspeed.setHint(R.string.zerospeednonus);
            Latitude = Latitude.replace(".", ",");
            Longitude = Longitude.replace(".", ",");
        } else {
            txtlatitude.setHint(R.string.lathint);
            txtlongitude.setHint(R.string.lonhint);
            txtspeed.setHint(R.string.zerospeed);
            Latitude = Latitude.replace(",", ".");
            Longitude = Longitude.replace(",", ".");
        }

        // The watchers remove all spaces and put one back after the degrees group,
        // whichever symbol is used for the decimal point.

        TextWatcher twLat = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do before editing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // We'll want to do this changing after every entry
            }

            // Runs after every change, including the watcher's own deletes and inserts. The key
            // listener is swapped first, so no second separator can be typed once either ',' or
            // '.' is in the box; spacing is then normalised unless the text already matches the
            // latitude pattern.
            public void afterTextChanged(Editable s) {
                String currInput = s.toString();
                String teststr = Character.toString(separator);
                if (!s.toString().contains(",") && (!s.toString().contains("."))) {
                    txtlatitude.setKeyListener(DigitsKeyListener.getInstance("0123456789 " + teststr)); // Allow the decimal separator until one has been entered
                } else {
                    txtlatitude.setKeyListener(DigitsKeyListener.getInstance("0123456789 ")); // Separator already present, allow digits and space only
                }

                // The nested calls triggered by s.delete and s.insert below find isUpdatingLat set
                // and end here.
                if (isUpdatingLat || currInput.matches(regexplatitude)) {
                    return;
                }
                isUpdatingLat = true;

                // Positions are taken from currInput, a snapshot made before any edit.
                LinkedList<Integer> spacePositions = new LinkedList<>();
                int GroupSpaceOffset = SPACE_STRING.length();

                //find all space positions and remove them
                int spaceInd = currInput.indexOf(SPACE_CHAR);
                while (spaceInd >= 0) {
                    spacePositions.offerLast(spaceInd);
                    spaceInd = currInput.indexOf(SPACE_CHAR, spaceInd + GroupSpaceOffset);
                }
                // Deleting from the last position back keeps the earlier positions valid. For "4 5
                // 30" the spaces at 3 and then 1 are removed, giving "4530".
                while (!spacePositions.isEmpty()) {
                    spaceInd = spacePositions.removeLast();
                    s.delete(spaceInd, spaceInd + GroupSpaceOffset);
                }

                //insert the space after the degrees group
                int nextSpacePos = 0;
                int repeat = 0;
                // Only the first pass inserts, since repeat is 1 after its increment; later passes
                // only advance nextSpacePos by GROUPSIZELAT + 1 until it reaches the length. For
                // "453050" a space goes in at 2, giving "45 3050"; then 5 is passed and 8 >= 7
                // ends the loop. Text of two characters or fewer gets no space.
                do {
                    nextSpacePos = GROUPSIZELAT + (repeat++) * (GROUPSIZELAT + GroupSpaceOffset);
                    if (nextSpacePos >= s.length()) {
                        break;
                    }
                    if(repeat <= 1){
                        s.insert(nextSpacePos, SPACE_STRING);
                    }
                } while (true);

                // If the cursor ends just after a space, it is moved back to sit before it.
                int curPosition = txtlatitude.getSelectionStart();
                if (curPosition > 0 && s.charAt(curPosition - 1) == SPACE_CHAR) {
                    txtlatitude.setSelection(curPosition - 1);
                }
                // Cleared last so later user edits are processed again.
                isUpdatingLat = false;
            }
        };
        TextWatcher twLon = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do before editing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // We'll want to do this changing after every entry
            }

            // Same steps as the latitude watcher with a three-digit degrees group: "12330.5"
            // becomes "123 30.5".
            public void afterTextChanged(Editable s) {
                String currInput = s.toString();
                String teststr = Character.toString(separator);
                if (!s.toString().contains(",") && (!s.toString().contains("."))) {
                    txtlongitude.setKeyListener(DigitsKeyListener.getInstance("0123456789 " + teststr)); // Allow the decimal separator until one has been entered
                } else {
                    txtlongitude.setKeyListener(DigitsKeyListener.getInstance("0123456789 ")); // Separator already present, allow digits and space only
                }

                if (isUpdatingLon || currInput.matches(regexplongitude)) {
                    return;
                }
                isUpdatingLon = true;

                LinkedList<Integer> spacePositions = new LinkedList<>();
                int GroupSpaceOffsetLon = SPACE_STRING.length();

                //find all space positions and remove them
                int spaceIndLon = currInput.indexOf(SPACE_CHAR);
                while (spaceIndLon >= 0) {
                    spacePositions.offerLast(spaceIndLon);
                    spaceIndLon = currInput.indexOf(SPACE_CHAR, spaceIndLon + GroupSpaceOffsetLon);
                }
                while (!spacePositions.isEmpty()) {
                    spaceIndLon = spacePositions.removeLast();
                    s.delete(spaceIndLon, spaceIndLon + GroupSpaceOffsetLon);
                }

                //insert the space after the degrees group
                int nextSpacePosLon = 0;
                int repeatLon = 0;
                do {
                    nextSpacePosLon = GROUPSIZELON + (repeatLon++) * (GROUPSIZELON + GroupSpaceOffsetLon);
                    if (nextSpacePosLon >= s.length()) {
                        break;
                    }
                    if(repeatLon <= 1){
                        s.insert(nextSpacePosLon, SPACE_STRING);
                    }
                } while (true);

                int mposition = txtlongitude.getSelectionStart();
                if (mposition > 0 && s.charAt(mposition - 1) == SPACE_CHAR) {
                    txtlongitude.setSelection(mposition - 1);
                }
                isUpdatingLon = false;
            }
        };

        TextWatcher twDeg = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do before editing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // We'll want to do this changing after every entry
            }

            // Only strips spaces; no space is inserted into a heading. Text other than exactly
            // three digits, such as "45", runs the stripping pass, which changes nothing when the
            // box holds digits only.
            public void afterTextChanged(Editable s) {
                String currInput = s.toString();

                if (isUpdatingDegrees || currInput.matches(regexDegrees)) {
                    return;
                }

                isUpdatingDegrees = true;

                LinkedList<Integer> spacePositions = new LinkedList<>();
                int GroupSpaceOffsetLon = SPACE_STRING.length();

                //find all space positions and remove them
                int spaceIndLon = currInput.indexOf(SPACE_CHAR);
                while (spaceIndLon >= 0) {
                    spacePositions.offerLast(spaceIndLon);
                    spaceIndLon = currInput.indexOf(SPACE_CHAR, spaceIndLon + GroupSpaceOffsetLon);
                }
                while (!spacePositions.isEmpty()) {
                    spaceIndLon = spacePositions.removeLast();
                    s.delete(spaceIndLon, spaceIndLon + GroupSpaceOffsetLon);
                }
                isUpdatingDegrees = false;
            }
        };

        // Attached after the boxes were filled, so the stored values are not reformatted until the
        // user edits them.
        txtlatitude.addTextChangedListener(twLat);
        txtlongitude.addTextChangedListener(twLon);
        txtheading.addTextChangedListener(twDeg);

        // The stored orientation is applied on each onCreate, and the matching button is checked.
        isPortrait = sp.getBoolean("isPortrait", true);
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            rbPortrait.setChecked(true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rbLandscape.setChecked(true);
        }

        progressSleepTime = sp.getLong("progressSleepTime", 1000L);

        // Any stored value other than 1000, not only 500, checks the 500 ms button.
        if (progressSleepTime == 1000L) {
            rb1000ms.setChecked(true);
        } else {
            rb500ms.setChecked(true);
        }

        if (unitsMetresUsed) {
            rbMetres.setChecked(true);
        } else {
            rbMiles.setChecked(true);
        }
        // Condition lives in SimulatorActivity; 1 is shown as loaded and any other value as
        // ballast.
        if (SimulatorActivity.Condition == 1) {
            rbLoaded.setChecked(true);
        } else {
            rbBallast.setChecked(true);
        }

        // Swingtest preferences

        swingtestFinishAuto = sp.getBoolean("SwingtestAutoFinish", true);
        ckbxSwingtest.setChecked(swingtestFinishAuto);

        // Find the spinnertelegraph in the Activity.xml layout

        Spinner spinner1 = this.findViewById(R.id.spinnertelegraph);

        // Create an ArrayAdapter using the string array and a default spinner layout

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.telegraph_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears

        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner

        spinner1.setAdapter(adapter1);

        // The listener sets TelegraphCommand and replaces the speed text with a computed value
        // whenever an item is selected.
        spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());

        // getPosition looks the stored order up by its text among the resource entries.
        int getIndex = adapter1.getPosition(TelegraphCommand);
        spinner1.setSelection(getIndex);

        ToggleLat = findViewById(R.id.spinnerLat);
        ToggleLat.setOnClickListener(this);
        ToggleLon = findViewById(R.id.spinnerLon);
        ToggleLon.setOnClickListener(this);

        // A checked toggle means south or west, matching the letters set in onClick.
        if (LatitudeSign.equals("S")) {
            ToggleLat.setChecked(true);
        } else {
            ToggleLat.setChecked(false);
        }

        if (LongitudeSign.equals("W")) {
            ToggleLon.setChecked(true);
        } else {
            ToggleLon.setChecked(false);
        }

        // Store ARPA Alert Distance options into drop down List
        Spinner spinner3 = this.findViewById(R.id.spinnerARPAalarm);
        ArrayAdapter<CharSequence> adapter3;

        //use the comma-decimal string array when the separator is a comma

        if (separator == ',') {
            // The comma array is used under a comma locale, so arpaAlarmLimit, converted earlier
            // to the same separator, can be found by getPosition.
            adapter3 = ArrayAdapter.createFromResource(this, R.array.arpa_arraynonus, android.R.layout.simple_spinner_item);
        } else {
            adapter3 = ArrayAdapter.createFromResource(this, R.array.arpa_array, android.R.layout.simple_spinner_item);
        }
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        spinner3.setOnItemSelectedListener(new MyOnItemSelectedListenerARPA());
        int getIndex3 = adapter3.getPosition(arpaAlarmLimit);
        spinner3.setSelection(getIndex3);

    }

    /**
     * OK and Cancel finish the screen; the other controls update shared state, and only
     * orientation and progress interval are written to preferences here.
     */
    public void onClick(View view) {
        int id = view.getId();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();

        if (id == R.id.btnok) {
            CancelClicked = false;

            // The toggles are read again so the letters match what is shown even if they were
            // never clicked.
            if (ToggleLat.isChecked()) {
                LatitudeSign = "S";
            } else {
                LatitudeSign = "N";
            }
            if (ToggleLon.isChecked()) {
                LongitudeSign = "W";
            } else {
                LongitudeSign = "E";
            }

            // The letter is appended after a space, giving three parts such as "45 30.50 N" for
            // finish to split.
            Latitude = txtlatitude.getText().toString();
            Latitude = Latitude + " " + LatitudeSign;

            Longitude = txtlongitude.getText().toString();
            Longitude = Longitude + " " + LongitudeSign;

            // Speed and heading are taken as typed; finish turns any comma into a dot before
            // storing.
            ShipSpeed = txtspeed.getText().toString();
            Heading = txtheading.getText().toString();
            finish();

        } else if (id == R.id.btncancel) {

            CancelClicked = true;
            finish();

        } else if (id == R.id.rbMetres) {
            // unitsMetresUsed is only stored in finish, so a Cancel leaves the preference
            // unchanged.
            unitsMetresUsed = rbMetres.isChecked();
        } else if (id == R.id.rbMiles) {
            unitsMetresUsed = !rbMiles.isChecked();
        } else if (id == R.id.rbBallast) {
            // Condition is written straight into SimulatorActivity, so it takes effect at once and
            // stays set even if the screen is then cancelled; finish also stores it.
            if (rbBallast.isChecked()) {
                SimulatorActivity.Condition = 0;
            } else {
                SimulatorActivity.Condition = 1;
            }
        } else if (id == R.id.rbLoaded) {
            if (rbLoaded.isChecked()) {
                SimulatorActivity.Condition = 1;
            } else {
                SimulatorActivity.Condition = 0;
            }
        } else if (id == R.id.ckbxSwingtest) {
            swingtestFinishAuto = ckbxSwingtest.isChecked();
        } else if (id == R.id.txtlatitude) {
            // Selecting all text on a tap lets the next keystroke replace the whole value.
            txtlatitude.selectAll();
        } else if (id == R.id.txtlongitude) {
            txtlongitude.selectAll();
        } else if (id == R.id.txtheading) {
            txtheading.selectAll();
        } else if (id == R.id.txtspeed) {
            txtspeed.selectAll();
        } else if (id == R.id.spinnerLat) {
            if (ToggleLat.isChecked()) {
                LatitudeSign = "S";
            } else {
                LatitudeSign = "N";
            }
        } else if (id == R.id.spinnerLon) {
            if (ToggleLon.isChecked()) {
                LongitudeSign = "W";
            } else {
                LongitudeSign = "E";
            }
        } else if (id == R.id.rbPortrait) {
            // Applies the orientation at once and writes it to preferences immediately, so
            // onCreate, which reads isPortrait from there, sees the choice if it runs again; the
            // target ship data is saved as well.
            isPortrait = rbPortrait.isChecked();
            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // Save it immediately.
            spe.putBoolean("isPortrait", isPortrait);
            spe.apply();
            saveShipDataForTargets();
        } else if (id == R.id.rbLandscape) {
            // isPortrait is the inverse of the landscape button's state.
            isPortrait = !rbLandscape.isChecked();
            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // Save it immediately.
            spe.putBoolean("isPortrait", isPortrait);
            spe.apply();
            saveShipDataForTargets();
        } else if (id == R.id.rb1000ms) {
            // Stored at once, so a later Cancel does not undo the interval.
            progressSleepTime = 1000L;
            spe.putLong("progressSleepTime", progressSleepTime);
            spe.apply();
        } else if (id == R.id.rb500ms) {
            progressSleepTime = 500L;
            spe.putLong("progressSleepTime", progressSleepTime);
            spe.apply();
        }
    }

    /**
     * Copies six target entries, indices 0 to 5, from SimulatorActivity.myShip into preferences
     * under keys "range0" through "target5".
     */
    private void saveShipDataForTargets() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GeneralSettings.this);
        SharedPreferences.Editor spe = sp.edit();

        // Any exception, for example a null myShip or an array shorter than six, is swallowed and
        // ends the copy.
        try {
            for (int index = 0; index < 6; index++) {
                String keyword = "range" + String.format(Locale.US, "%d", index);
                // Locale.US gives a dot decimal with one place whatever the device locale; 2.46 is
                // stored as "2.5".
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipRange[index]));
                keyword = "bearing" + String.format(Locale.US, "%d", index);
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipBearing[index]));
                keyword = "course" + String.format(Locale.US, "%d", index);
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipCourse[index]));
                keyword = "speed" + String.format(Locale.US, "%d", index);
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipSpeed[index]));
                keyword = "length" + String.format(Locale.US, "%d", index);
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipLength[index]));
                keyword = "width" + String.format(Locale.US, "%d", index);
                spe.putString(keyword, String.format(Locale.US, "%1.1f", SimulatorActivity.myShip.ShipWidth[index]));
                keyword = "target" + String.format(Locale.US, "%d", index);
                spe.putBoolean(keyword, SimulatorActivity.myShip.Targets[index]);
                // apply runs once per index, so entries written before an exception stay stored.
                spe.apply();
            }
        } catch (Exception eSaveShipData) {
            // Just exit and continue.
        }
    }

    @Override
    public void onBackPressed() {
        // Do same as cancel
        CancelClicked = true;
        finish();
    }

    @Override
    public void finish() {

        // Runs for OK, Cancel and Back. setResult reports RESULT_OK in every case; a caller can
        // only tell a cancel by the missing extras.
        Intent theIntent = new Intent();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        char decimalSeparator = symbols.getDecimalSeparator();
        if (!CancelClicked) {
            // Split on single spaces. The "deg min sign" form built by OK gives three parts,
            // degrees only give two and an empty box gives the sign alone.
            String[] LatSplit = Latitude.trim().split(" ");
            String[] LonSplit = Longitude.trim().split(" ");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();

            // Missing minutes are filled with zeros in the locale's decimal form: "45 N" becomes
            // "45 00.00 N" under a dot locale, and an empty box gives "00 00.00 N". Four or more
            // parts leave Latitude as it was.
            if (LatSplit.length < 2) {
                Latitude = "00 00" + decimalSeparator + "00 " + LatitudeSign;
            } else if (LatSplit.length == 2) {
                Latitude = LatSplit[0] + " 00" + decimalSeparator + "00 " + LatitudeSign;
            } else if (LatSplit.length == 3) {
                Latitude = LatSplit[0] + " " + LatSplit[1] + " " + LatitudeSign;
            }

            // Same padding for longitude with a three-digit default, "000 00.00 E" for an empty
            // box under a dot locale.
            if (LonSplit.length < 2) {
                Longitude = "000 00" + decimalSeparator + "00 " + LongitudeSign;
            } else if (LonSplit.length == 2) {
                Longitude = LonSplit[0] + " 00" + decimalSeparator + "00 " + LongitudeSign;
            } else if (LonSplit.length == 3) {
                Longitude = LonSplit[0] + " " + LonSplit[1] + " " + LongitudeSign;
            }

            // Heading and speed are stored dot-decimal whatever the locale, while the position
            // strings keep the locale separator.
            Heading = Heading.replace(",", ".");
            ShipSpeed = ShipSpeed.replace(",", ".");

            spe.putString("Latitude", Latitude);
            spe.putString("Longitude", Longitude);
            spe.putString("TelegraphCommand", TelegraphCommand);
            spe.putString("ShipSpeed", ShipSpeed);
            spe.putString("Heading", Heading);
            spe.putBoolean("isPortrait", isPortrait);
            // Stored from the SimulatorActivity static, which onClick has already updated.
            spe.putInt("Condition", SimulatorActivity.Condition);
            // The ARPA limit is stored and returned with a dot, so "1,5" becomes "1.5".
            String temp = arpaAlarmLimit.replace(",", ".");
            spe.putString("ARPALimit", temp);

            String savedUnits;
            if (unitsMetresUsed) {
                savedUnits = "Metres";
            } else {
                savedUnits = "Miles";
            }
            spe.putString("UnitsUsed", savedUnits);

            // The checkbox state is read directly rather than from swingtestFinishAuto.
            spe.putBoolean("SwingtestAutoFinish", ckbxSwingtest.isChecked());
            spe.putLong("progressSleepTime", progressSleepTime);
            spe.apply();

            // Extras use the same key names as the preferences.
            theIntent.putExtra("ARPALimit", temp);
            theIntent.putExtra("Latitude", Latitude);
            theIntent.putExtra("Longitude", Longitude);
            theIntent.putExtra("TelegraphCommand", TelegraphCommand);
            theIntent.putExtra("ShipSpeed", ShipSpeed);
            theIntent.putExtra("Heading", Heading);
            theIntent.putExtra("UnitsUsed", savedUnits);
        }

        setResult(RESULT_OK, theIntent);
        super.finish();
    }

    // Longitude and Latitude can be stored with the ending sign, East or West for Longitude, North or South for Latitude.
    private void splitLatLonStrings() {
        // A string without the letter gets the other sign: the default "00 00.00" has no "N", so
        // LatitudeSign becomes "S" and onCreate checks the south toggle; likewise "000 00.00"
        // gives "W".
        LatitudeSign = Latitude.contains("N") ? "N" : "S";
        LongitudeSign = Longitude.contains("E") ? "E" : "W";
    }

    /**
     * An inner class, not static, because it writes txtspeed of the enclosing activity.
     */
    class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            TelegraphCommand = TelegraphStrings[pos];
            double targetKnots;

            // Speed is Revolutions[pos] times Pitch times 0.032397; revolutions 100 and pitch 5
            // give 16.1985.
            targetKnots = SimulatorActivity.Revolutions[pos] * SimulatorActivity.Pitch * 0.032397;

            // Positions 0 to 3 are made negative and scaled by 0.6, so 16.1985 becomes -9.7191.
            if (pos < 4) {
                targetKnots = -0.6 * Math.abs(targetKnots);
            }
            // Formatted with the default locale to two places, so -9.7191 shows as "-9.72", or
            // "-9,72" under a comma locale, matching the separator the speed key listener allows.
            txtspeed.setText(String.format(Locale.getDefault(), "%.2f", targetKnots));

        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Static, since it only writes the static arpaAlarmLimit.
     */
    static class MyOnItemSelectedListenerARPA implements AdapterView.OnItemSelectedListener {
        /**
         * The value is taken by position, so both ARPA resource arrays must list the limits in the
         * order of arpaLimitStrings.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            arpaAlarmLimit = arpaLimitStrings[pos];
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

}
