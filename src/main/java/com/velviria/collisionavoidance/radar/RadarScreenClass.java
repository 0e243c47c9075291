/*
 * Runs a full-screen radar display. onCreate reads the display options from the launching intent's
 * extras, builds an OpenGL ES 2.0 surface drawn by RadarRenderer, and places the option controls
 * and overlay text over a square area sized to the shorter screen side. Two background threads
 * loop while their static flags stay true: one turns the renderer's cursor position into a
 * range/bearing readout and a clock line, and the other formats ARPA data for six target slots.
 * Both threads hand UI work to main-thread Handlers. finish() returns the options under the same
 * extra keys that onCreate reads, then clears the flags so both loops end.
 */
package com.velviria.collisionavoidance.radar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velviria.collisionavoidance.R;
import com.velviria.collisionavoidance.SimulatorActivity;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RadarScreenClass extends Activity implements View.OnClickListener {

	/**
	 * Index of the target slot whose ARPA data is shown. -1 means none is selected, and only then
	 * does the ARPA loop auto-pick a slot near the cursor.
	 */
	public static int shipSelectedToDisplay = -1;
	private Context myContext;

	private TextView txtRangeBearing, txtTCPAData, txtShowTime;

	private GLSurfaceView radarview;

	/**
	 * Both handlers are created in onCreate on the main thread, so the runnables the worker loops
	 * post to them run on the UI thread.
	 */
	private static Handler handlerCursor, handlerARPA;
	/**
	 * Loop flags for the two worker threads. They are set true just before the threads start and
	 * cleared in finish() to end them.
	 */
	private static boolean processARPA, processCursor;
	/**
	 * Cursor bearing in degrees. The cursor loop writes it, and the ARPA loop's auto-selection
	 * reads it.
	 */
	private static double Alpha;
	/**
	 * Degrees-to-radians factor. Dividing an atan result by it gives degrees.
	 */
	private static final double RADIANS = 0.017453292519444445;
	private static String strCursorRange = "", strCursorBearing = "";
	/**
	 * Range scale parsed from RadarRange, and the cursor's distance in the same units. Both are
	 * shared by the cursor loop, its posted UI update and the ARPA auto-selection.
	 */
	private static double myRadarRange, radius;

	// ############ Check Box Menu Variables ###########################

	private CheckBox chkARPAOn, chkRingsOn, cbTrailsOn, chkMenuOn, chkSweepOn;

	public static boolean plotVectorsAreTrue;

	private RadioButton TrueMotion, RelMotion;
	private RadioButton NorthUp, HeadsUp;

	private String rangebearingstring, arpavaluestring;

	/**
	 * Full display size in pixels. It sizes the square radar area and places the ARPA text.
	 */
	private static int width, height;

	/**
	 * Side of the square radar area. The clock text is right-aligned against it.
	 */
	private static int layoutSize;

	static boolean sweepOn = true, isRingsOn, ARPAIsOn, isTrailsOn;

	/**
	 * Current range as text. It uses the locale's decimal separator while the screen is open and a
	 * dot whenever it is saved or returned.
	 */
	static String RadarRange = "12";

	private String strPlotInterval = "6";

	/**
	 * Per-slot display strings, six entries indexed like the target arrays on
	 * SimulatorActivity.myShip. The ARPA thread fills them and the UI thread reads them.
	 */
	private final static String strCPA[] = { "", "", "", "", "", "" };
	private final static String strTCPA[] = { "", "", "", "", "", "" };
	private final static String strCrse[] = { "", "", "", "", "", "" };
	private final static String strSpd[] = { "", "", "", "", "", "" };
	private final static String strRng[] = { "", "", "", "", "", "" };
	private final static String strBrng[] = { "", "", "", "", "", "" };
	/**
	 * Ten labels indexed by SimulatorActivity.Telegraph_Command, which ChangeTelegraphSetting
	 * keeps within 0..9.
	 */
	private final static String TelegraphStrings[] = { "FAST", "HAST", "SLAST", "DSLAST", "STOP",
			"DSLAHD", "SLAHD", "HAHD", "FAHD", "FSPD" };
	private static String TelegraphCommand;
	private char separator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null) { // nothing to set up without extras
			return;
		}

		// Pixels divided by density times 160 approximate inches per side, and the diagonal later
		// picks the ARPA text size. For example, 1080x1920 at density 3 gives 2.25 and 4 inches, a
		// diagonal of about 4.6, so size 12.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double x = Math.pow((double) dm.widthPixels / (dm.density * 160), 2);
		double y = Math.pow((double) dm.heightPixels / (dm.density * 160), 2);
		double screenInches = Math.sqrt(x + y); // Screen Diagonal in Inches

		boolean supportsGLES20;
		final ActivityManager
				activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Requires a device-reported GLES version of at least 2.0, which is encoded as 0x20000
		// with the major number in the high half.
		supportsGLES20 = activityManager != null
				&& activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;

		myContext = this;

		separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		// The extra may carry either separator. It is rewritten to the locale's separator so
		// adapter.getPosition can match it against the locale-specific range array below.
		RadarRange = extras.getString("RadarRange");
		if (separator == ',')
			RadarRange = RadarRange.replace(".", ",");
		else
			RadarRange = RadarRange.replace(",", ".");

		// Orientation comes from the isPortrait preference and defaults to portrait.
		int orientation = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("isPortrait", true)
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setRequestedOrientation(orientation);

		// requestWindowFeature has to run before setContentView, which is called a few lines
		// below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		height = displayMetrics.heightPixels;
		width = displayMetrics.widthPixels;
		setContentView(R.layout.radarscrvert);
		arpavaluestring = getResources().getString(R.string.arpavaluestring);
		rangebearingstring = getResources().getString(R.string.rangebearingvaluestring);

		// The overlay text views are built in code and later added on top of the layout with
		// addContentView.
		txtRangeBearing = new TextView(myContext);
		txtShowTime = new TextView(myContext);
		txtTCPAData = new TextView(myContext);

		if (supportsGLES20) {
			// Create a new OpenGL ES 2.0 Surface.
			radarview = new GLSurfaceView(this);
			radarview.setEGLContextClientVersion(2);

			final RadarRenderer radarRenderer = new RadarRenderer(this);

			// Options from the extras go both into this class's statics, which drive the
			// checkboxes and are written back in finish(), and into RadarRenderer's own copies
			// used for drawing.
			RadarRenderer.Heading = extras.getString("Heading");
			isRingsOn = extras.getBoolean("Rings", false);
			sweepOn = extras.getBoolean("Sweep", false);
			ARPAIsOn = extras.getBoolean("ARPA", false);
			plotVectorsAreTrue = extras.getBoolean("TruePlotVectors", false);

			RadarRenderer.isRingsOn = extras.getBoolean("Rings", false);
			RadarRenderer.sweepOn = extras.getBoolean("Sweep", false);
			RadarRenderer.ARPAIsOn = extras.getBoolean("ARPA", false);
			RadarRenderer.plotVectorsAreTrue = extras.getBoolean("TruePlotVectors", false);

			// Forward touches to the renderer in normalized surface coordinates
			radarview.setOnTouchListener(((view, event) -> {
				if (event != null) {
					// Maps pixels to -1..1 with y pointing up. On a 480-pixel view, a touch at
					// (360, 120) gives (0.5, 0.5).
					float surfaceX = event.getX() / view.getWidth() * 2 - 1;
					float surfaceY = -(event.getY() / view.getHeight() * 2 - 1);
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Press and drag are queued to run on the GL thread, where the renderer
						// draws. Release only clears the pressed flag, directly on the UI thread.
						radarview.queueEvent( () -> RadarRenderer.handleTouchPress(surfaceX, surfaceY));
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						radarview.queueEvent( () ->	RadarRenderer.handleTouchDrag(surfaceX, surfaceY));
					} else if (event.getAction() == MotionEvent.ACTION_UP)
						RadarRenderer.screenPressed = false;

					return true;
				} else {
					// If no event, then delegate to accessibility
					view.performClick();
					return false;
				}
			}));
			radarview.setRenderer(radarRenderer);
		} else {
			Toast.makeText(this, "OpenGL ES 2.0 not supported", Toast.LENGTH_LONG).show();
			// Nothing is set up yet to hand back or stop, so the screen just closes.
			super.finish();
			return;
		}

		FrameLayout fl = findViewById(R.id.frameLayout1);
		ViewGroup.LayoutParams lp = fl.getLayoutParams();
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		{
			// The frame and the radar surface become a square as wide as the shorter screen side.
			// When width equals height, the size stays 480.
			layoutSize = 480;
			if (height > width)
				layoutSize = width;
			else if (width > height)
				layoutSize = height;

			lp.width = layoutSize;
			lp.height = layoutSize;
			fl.setLayoutParams(lp);
			lp1.height = layoutSize;
			lp1.width = layoutSize;
		}

		radarview.setLayoutParams(lp1);
		// The surface is added above the inflated layout, inside the square set by lp1.
		addContentView(radarview, radarview.getLayoutParams());

		TrueMotion = findViewById(R.id.TrueMotion);
		RelMotion = findViewById(R.id.RelMotion);
		chkARPAOn = findViewById(R.id.chkARPAOn);
		chkRingsOn = findViewById(R.id.chkRingsOn);
		chkSweepOn = findViewById(R.id.chkSweepOn);
		cbTrailsOn = findViewById(R.id.cbTrailsOn);
		chkMenuOn = findViewById(R.id.chkMenuOn);

		NorthUp = findViewById(R.id.NorthUp);
		HeadsUp = findViewById(R.id.HeadsUp);

		// Every option control routes to onClick, which tells them apart by view id.
		chkARPAOn.setOnClickListener(this);
		chkRingsOn.setOnClickListener(this);
		chkSweepOn.setOnClickListener(this);
		cbTrailsOn.setOnClickListener(this);
		TrueMotion.setOnClickListener(this);
		RelMotion.setOnClickListener(this);
		NorthUp.setOnClickListener(this);
		HeadsUp.setOnClickListener(this);
		chkMenuOn.setOnClickListener(this);

		handlerCursor = new Handler();
		handlerARPA = new Handler();

		// Controls start from the statics just read from the extras. The true/relative motion
		// choice is enabled only while ARPA is on.
		chkSweepOn.setChecked(sweepOn);
		chkRingsOn.setChecked(isRingsOn);

		if (!ARPAIsOn) {
			chkARPAOn.setChecked(false);
			TrueMotion.setEnabled(false);
			RelMotion.setEnabled(false);
		} else {
			chkARPAOn.setChecked(true);
			TrueMotion.setEnabled(true);
			RelMotion.setEnabled(true);
		}

		cbTrailsOn.setChecked(isTrailsOn);

		if (!plotVectorsAreTrue) {
			RelMotion.setChecked(true);
		} else {
			TrueMotion.setChecked(true);
		}

		// The radio pair mirrors SimulatorActivity.ShowHeadUp, and onClick writes it back there.
		if (!SimulatorActivity.ShowHeadUp) {
			NorthUp.setChecked(true);
			HeadsUp.setChecked(false);
		} else {
			NorthUp.setChecked(false);
			HeadsUp.setChecked(true);
		}

		Spinner spinnerPlotInterval = findViewById(R.id.spPlotInterval);
		ArrayAdapter<CharSequence> adapterPlotInterval = ArrayAdapter.createFromResource(
				this, R.array.plotinterval_array, android.R.layout.simple_spinner_item);
		adapterPlotInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPlotInterval.setAdapter(adapterPlotInterval);
		spinnerPlotInterval.setOnItemSelectedListener(new PIOnItemSelectedListener());

		final ArrayAdapter<CharSequence> adapterPlotVectorArray;
		adapterPlotVectorArray = separator == ','
				? ArrayAdapter.createFromResource( this, R.array.arpa_arraynonus,
						android.R.layout.simple_spinner_item)
				: ArrayAdapter.createFromResource( this, R.array.arpa_array,
						android.R.layout.simple_spinner_item);
		adapterPlotVectorArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Vector lengths 3, 6, 12 and 24 map to spinner positions 0 to 3. Any other value is
		// passed as the position itself.
		switch (SimulatorActivity.Vector_Length) {
			case 3:
				spinnerPlotInterval.setSelection(0);
				break;
			case 6:
				spinnerPlotInterval.setSelection(1);
				break;
			case 12:
				spinnerPlotInterval.setSelection(2);
				break;
			case 24:
				spinnerPlotInterval.setSelection(3);
				break;
			default:
				spinnerPlotInterval.setSelection(SimulatorActivity.Vector_Length);
				break;
		}

		Spinner s = findViewById(R.id.spinnerrange);
		ArrayAdapter<CharSequence> adapter;
		adapter = separator == ','
				? ArrayAdapter.createFromResource( this, R.array.range_arraynonus,
					android.R.layout.simple_spinner_item)
				: ArrayAdapter.createFromResource( this, R.array.range_array,
					android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Selecting the current range means the listener sees an unchanged value, so no toast
		// appears at start-up.
		int spinnerPosition = adapter.getPosition(RadarRange);
		s.setSelection(spinnerPosition);

		{
			ViewGroup.LayoutParams rb = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			txtRangeBearing.setLayoutParams(rb);
			txtTCPAData.setLayoutParams(rb);
			// The later lp1 calls replace rb, so both readouts take the square's full size.
			txtTCPAData.setLayoutParams(lp1);
			txtTCPAData.setTextColor(Color.rgb(0, 255, 0));
			txtRangeBearing.setLayoutParams(lp1);
			txtRangeBearing.setTextColor(Color.rgb(0, 255, 0));

			addContentView(txtRangeBearing, txtRangeBearing.getLayoutParams());
			txtRangeBearing.bringToFront();

			addContentView(txtTCPAData, txtTCPAData.getLayoutParams());
			txtTCPAData.bringToFront();

			// Text size steps with the diagonal: below 6 inches gives 12, below 8.5 gives 16, and
			// anything larger gives 20.
			if (screenInches < 6)
				txtTCPAData.setTextSize(12);
			else if (screenInches < 8.5)
				txtTCPAData.setTextSize(16);
			else
				txtTCPAData.setTextSize(20);

			rb = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			txtShowTime.setLayoutParams(rb);
			txtShowTime.setTextColor(Color.rgb(0, 255, 0));

			addContentView(txtShowTime, txtShowTime.getLayoutParams());
			txtShowTime.bringToFront();

			// The clock sits at the top. Its X is recomputed on every cursor update so it stays
			// right-aligned.
			txtShowTime.setGravity(Gravity.END);
			txtShowTime.setY(0);
		}

		// The flags must be true before the loops start, or each thread would exit at once.
		processCursor = true;
		processARPA = true;

		TelegraphCommand = SimulatorActivity.TelegraphCommand;

		arpaMonitor();
		cursorMonitor();
	}

	@Override
	public void onResume(){
		super.onResume();
		// GLSurfaceView has to be told about pause and resume so its render thread stops and
		// restarts.
		radarview.onResume();
		// Re-applied because onRestoreInstanceState runs after onCreate and may have changed
		// ARPAIsOn.
		TrueMotion.setEnabled(ARPAIsOn);
		RelMotion.setEnabled(ARPAIsOn);
	}

	@Override
	public void onPause(){
		super.onPause();
		radarview.onPause();
	}

	class PIOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
								   long id) {
			// Only the first four items are parsed, and only when the text changes. The first two
			// characters, with spaces removed, become the vector length: an item starting "12"
			// gives 12, and one starting "3 " gives 3.
			if (pos < 4) {
				if (!strPlotInterval.equals(parent.getItemAtPosition(pos)
						.toString())) {
					strPlotInterval = parent.getItemAtPosition(pos).toString();
					SimulatorActivity.Vector_Length = Integer
							.parseInt(strPlotInterval.substring(0, 2).replace(" ", ""));
				}

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	static class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
								   long id) {
			// The toast and the update happen only on a real change, so re-selecting the same
			// range is silent.
			if (!RadarRange.equals(parent.getItemAtPosition(pos).toString())) {
				Toast.makeText(parent.getContext(),
						"Range set to "
								+ parent.getItemAtPosition(pos).toString()
								+ " NM", Toast.LENGTH_SHORT).show();
				RadarRange = parent.getItemAtPosition(pos).toString();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.radarmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Steps the telegraph index and clamps it to 0..9, so 9 + 1 stays 9 and 0 - 1 stays 0. The
	 * matching label is what finish() returns.
	 */
	private static void ChangeTelegraphSetting(int change) {
		SimulatorActivity.Telegraph_Command += change;
		if (SimulatorActivity.Telegraph_Command < 0)
			SimulatorActivity.Telegraph_Command = 0;
		else if (SimulatorActivity.Telegraph_Command > 9)
			SimulatorActivity.Telegraph_Command = 9;

		TelegraphCommand = TelegraphStrings[SimulatorActivity.Telegraph_Command];
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ARPAIsOn = savedInstanceState.getBoolean("arpaOn");
		isRingsOn = savedInstanceState.getBoolean("ringsOn");
		plotVectorsAreTrue = savedInstanceState.getBoolean("arpaTrue");
		sweepOn = savedInstanceState.getBoolean("sweepOn");
		isTrailsOn = savedInstanceState.getBoolean("trailsOn");
		separator = DecimalFormatSymbols.getInstance()
				.getDecimalSeparator();
		// The range is stored with a dot and converted back to the locale's separator here, as in
		// onCreate.
		RadarRange = savedInstanceState.getString("radarrange");
		if (separator == ',')
			RadarRange = RadarRange.replace(".", ",");
		else
			RadarRange = RadarRange.replace(",", ".");
		strPlotInterval = savedInstanceState.getString("plotinterval");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("arpaOn", ARPAIsOn);
		outState.putBoolean("ringsOn", isRingsOn);
		outState.putBoolean("arpaTrue", plotVectorsAreTrue);
		outState.putBoolean("sweepOn", sweepOn);
		outState.putBoolean("trailsOn", isTrailsOn);
		// Saved with a dot so the text parses the same whatever the locale is on restore.
		outState.putString("radarrange", RadarRange.replace(",", "."));
		outState.putString("plotinterval", strPlotInterval);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.chkARPAOn) {
			// Turning ARPA off also disables the motion radios, so the vector mode cannot change
			// while no ARPA data is shown.
			if (chkARPAOn.isChecked()) {
				TrueMotion.setEnabled(true);
				RelMotion.setEnabled(true);
				ARPAIsOn = true;
			} else if (!chkARPAOn.isChecked()) {
				TrueMotion.setEnabled(false);
				RelMotion.setEnabled(false);
				ARPAIsOn = false;
			}
		} else if (id == R.id.chkRingsOn) {
			isRingsOn = chkRingsOn.isChecked();
		} else if (id == R.id.chkSweepOn) {
			sweepOn = chkSweepOn.isChecked();
		} else if (id == R.id.cbTrailsOn) {
			isTrailsOn = cbTrailsOn.isChecked();
		} else if (id == R.id.TrueMotion) {
			// Both motion radios write the same flag in this class and in the renderer. Checking
			// Rel gives false.
			RadarRenderer.plotVectorsAreTrue = plotVectorsAreTrue = TrueMotion.isChecked();
		} else if (id == R.id.RelMotion) {
			RadarRenderer.plotVectorsAreTrue = plotVectorsAreTrue = !RelMotion.isChecked();
		} else if (id == R.id.NorthUp) {
			SimulatorActivity.ShowHeadUp = !NorthUp.isChecked();
		} else if (id == R.id.HeadsUp) {
			SimulatorActivity.ShowHeadUp = HeadsUp
					.isChecked();
		} else if (id == R.id.chkMenuOn) {
			// The actions dialog opens only when the box is checked and the simulator is running.
			if (chkMenuOn.isChecked() && SimulatorActivity.simulatorIsRunning) {
				showActionsDialog(myContext);
			}
		}
	}

	/**
	 * Builds a one-shot dialog of course and telegraph buttons. Every button dismisses it and
	 * unchecks the menu box, and cancelling unchecks the box too.
	 */
	private void showActionsDialog(Context context) {

		// opening dialog to choose action

		Dialog dialog = new Dialog(context);
		dialog.setTitle("Please select an Action");

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		Button btnIncrOne = new Button(context);
		btnIncrOne.setText(R.string.increasebyOne);
		btnIncrOne.setOnClickListener(v -> {
			SimulatorActivity.Set_Course += 1;
			// Set_Course wraps within 0..359, so 359 + 1 becomes 0.
			if (SimulatorActivity.Set_Course > 359)
				SimulatorActivity.Set_Course = 0;
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnIncrOne);

		Button btnIncrTen = new Button(context);
		btnIncrTen.setText(R.string.increasebyTen);
		btnIncrTen.setOnClickListener(v -> {
			SimulatorActivity.Set_Course += 10;
			// For example, 355 + 10 = 365 wraps to 5.
			if (SimulatorActivity.Set_Course > 359)
				SimulatorActivity.Set_Course -= 360;
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnIncrTen);

		Button btnDecrOne = new Button(context);
		btnDecrOne.setText(R.string.decreasebyOne);
		btnDecrOne.setOnClickListener(v -> {
			SimulatorActivity.Set_Course -= 1;
			if (SimulatorActivity.Set_Course < 0)
				SimulatorActivity.Set_Course += 360;
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnDecrOne);

		Button btnDecrTen = new Button(context);
		btnDecrTen.setText(R.string.decreasebyTen);
		btnDecrTen.setOnClickListener(v -> {
			SimulatorActivity.Set_Course -= 10;
			// For example, 3 - 10 = -7 becomes 353.
			if (SimulatorActivity.Set_Course < 0)
				SimulatorActivity.Set_Course += 360;
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnDecrTen);

		Button btnIncrTele = new Button(context);
		btnIncrTele.setText(R.string.increasetelegraph);
		btnIncrTele.setOnClickListener(v -> {
			ChangeTelegraphSetting(1);
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnIncrTele);

		Button btnDecrTele = new Button(context);
		btnDecrTele.setText(R.string.decreasetelegraph);
		btnDecrTele.setOnClickListener(v -> {
			ChangeTelegraphSetting(-1);
			dialog.dismiss();
			chkMenuOn.setChecked(false);
		});
		layout.addView(btnDecrTele);

		dialog.setOnCancelListener(dialog1 -> chkMenuOn.setChecked(false));

		dialog.setContentView(layout);
		dialog.show();

	}

	@Override
	public void onBackPressed() {
		// Goes through the finish() override so the result intent is set and both loops stop.
		this.finish();
	}

	/**
	 * Starts a thread that turns the renderer's cursor offset into range and bearing text and
	 * keeps the clock line updated.
	 */
	private void cursorMonitor() {

		Runnable runnable = () -> {

			long time = System.currentTimeMillis();
			while (processCursor) {
				long currenttime = System.currentTimeMillis();

				// Values are recomputed at most once per 10 ms, then the thread sleeps 500 ms, so
				// they refresh about twice a second. The UI post below runs on every pass.
				if (currenttime - time >= 10) {
					time = currenttime;

					// Cursor distance from the centre is scaled by the range over 0.87. For
					// example, a cursor at (0.3, 0.4) is 0.5 away, which at range 12 gives 0.5 *
					// 12 / 0.87 ≈ 6.9.
					myRadarRange = Double.parseDouble(RadarRange.replace(",", "."));
					radius = Math.sqrt(RadarRenderer.cursorRangeX * RadarRenderer.cursorRangeX
							+ RadarRenderer.cursorRangeY * RadarRenderer.cursorRangeY)
							* myRadarRange / 0.87;

					strCursorRange = String.format(Locale.getDefault(),"%01.1f", radius);
					if (RadarRenderer.cursorRangeX != 0) {
						// atan only covers -90..90, so this gives 0..180 for the right half. A
						// cursor at (1, 0) gives 0 + 90 = 90. A zero x is handled separately so
						// the quotient is never formed with a zero divisor: cursorRangeY is the
						// negated screen y, so on the centre line a cursor above the centre reads
						// 0, one below it 180 and one at the centre 0.
						Alpha = (Math.atan(RadarRenderer.cursorRangeY / RadarRenderer.cursorRangeX)
								/ RADIANS) + 90.0;
					} else if (RadarRenderer.cursorRangeY <= 0)
						Alpha = 0.0;
					else if (RadarRenderer.cursorRangeY > 0)
						Alpha = 180.0;

					// The left half lands in 180..360. A cursor at (-1, 0) gets 90 from the atan
					// branch, plus 180, giving 270.
					if (RadarRenderer.cursorRangeX < 0) {
						Alpha += 180.0;
					}

					if (Alpha >= 360)
						Alpha = Alpha - 360;

					// In head-up mode the screen bearing is relative to the ship, so the heading
					// is added. A bearing of 350 with heading 20 becomes 370, then 10.
					if (SimulatorActivity.ShowHeadUp)
						Alpha += SimulatorActivity.ActualHeading;
					if (Alpha >= 360)
						Alpha = Alpha - 360;

					strCursorBearing = String.format(Locale.getDefault(),"%03.1f", Alpha);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handlerCursor.post(() -> {

					// The readout shows only inside the range scale and is blanked outside it. A
					// cursor outside the range with a bearing strictly between 130 and 145 also
					// clears the selected target.
					if (radius < myRadarRange)
						txtRangeBearing.setText(String.format(rangebearingstring,
								strCursorRange, strCursorBearing));

					else if (radius > myRadarRange) {
						txtRangeBearing.setText("");
						if (Alpha > 130 && Alpha < 145)
							shipSelectedToDisplay = -1;
					}

					// The clock turns red while SimulatorActivity reports it is updating.
					if (SimulatorActivity.isUpdating)
						txtShowTime.setTextColor(Color.RED);
					else
						txtShowTime.setTextColor(Color.rgb(0, 255, 0));


					Rect bounds = new Rect();
					Paint textPaint = txtShowTime.getPaint();
					// Formatted with Locale.US so the digits are always ASCII and zero-padded to
					// two places.
					String clockstring = String.format(Locale.US,"%02d", SimulatorActivity.intHours)
							+ ":" + String.format(Locale.US,"%02d", SimulatorActivity.intMinutes)
							+ ":" + String.format(Locale.US,"%02d", SimulatorActivity.intSeconds);
					txtShowTime.setText(clockstring);
					// The text's pixel width is measured so it can be right-aligned against the
					// square.
					textPaint.getTextBounds(clockstring, 0, txtShowTime.length(), bounds);
					int TextWidth = bounds.width();
					// outside seconds 11-20 and 41-50 show heading and speed instead of the clock
					if ((SimulatorActivity.intSeconds <= 10 || SimulatorActivity.intSeconds >= 21) &&
							(SimulatorActivity.intSeconds <= 40 || SimulatorActivity.intSeconds >= 51)) {
						String shipstring = SimulatorActivity.Heading + "\u00B0/ "
								+ SimulatorActivity.ShipSpeed;
						txtShowTime.setText(shipstring);
						textPaint.getTextBounds(shipstring, 0, txtShowTime.length(), bounds);
						TextWidth = bounds.width();
					}
					// For example, a 120-pixel-wide text in a 1080-pixel square is placed at x
					// 960.
					txtShowTime.setX(layoutSize - TextWidth);

				});

			}

		};
		Thread whilethread = new Thread(runnable);
		whilethread.setPriority(Thread.MAX_PRIORITY);
		whilethread.start();

	}

	/**
	 * Starts a thread that refreshes the per-slot ARPA strings and shows the selected slot's data.
	 */
	private void arpaMonitor() {
		Runnable runnable = () -> {
			long time = System.currentTimeMillis();
			while (processARPA) {
				long currenttime = System.currentTimeMillis();

				if (currenttime - time >= 10) {
					time = currenttime;

					// A slot is refreshed only while its Targets flag and ARPA are both on. Other
					// slots keep their last strings.
					if (SimulatorActivity.myShip != null) {
						for (int i = 0; i < 6; i++) {
							if ((SimulatorActivity.myShip.Targets[i]) && ARPAIsOn) {
								// The result is read as [CPA, TCPA].
								double[] cpa_tcpa_vals = RadarRenderer.returnCPAandTCPA(
										SimulatorActivity.Speed, SimulatorActivity.ActualHeading,
										SimulatorActivity.myShip.ShipSpeed[i],
										SimulatorActivity.myShip.ShipCourse[i],
										SimulatorActivity.myShip.ShipRange[i],
										SimulatorActivity.myShip.ShipBearing[i]);

								double crse = (float) (SimulatorActivity.myShip.ShipCourse[i]);
								double speed = (float) (SimulatorActivity.myShip.ShipSpeed[i]);
								double cpa = cpa_tcpa_vals[0];
								double tcpa = cpa_tcpa_vals[1];

								// A CPA above -1 is printed with one decimal, and one at or below
								// -1 shows "~". A negative TCPA shows "~".
								if (cpa > -1)
									strCPA[i] = "CPA: " + String.format(Locale.getDefault(),"%1.1f", cpa);
								else if (cpa < 0)
									strCPA[i] = "CPA: ~";

								if (tcpa < 0)
									strTCPA[i] = "TCPA: ~";
								else if (tcpa > -1)
									strTCPA[i] = "TCPA: " + String.format(Locale.US,"%1d",(int)tcpa);

								strCrse[i] = "Crse: " + String.format(Locale.US,"%1d", (int) crse);

								strSpd[i] = "Spd: " + String.format(Locale.US,"%1d", (int) speed);

								// Range is printed with two decimals and bearing with three
								// digits, so 7 prints as "007".
								strRng[i] = "Rng: "	+ String.format(Locale.US,"%1.2f",SimulatorActivity.myShip.ShipRange[i]);

								strBrng[i] = "Brng: " + String.format(Locale.US,"%03d",(int)SimulatorActivity.myShip.ShipBearing[i]);
							}
						}
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				handlerARPA.post(() -> {

					// Auto-selection runs only while nothing is selected. A null myShip throws
					// inside the comparison and ends the scan with no selection.
					if (shipSelectedToDisplay == -1) {
						for (int i = 0; i < 6; i++) {
							try {
								// Auto-selection takes the first slot whose range lies within 0.5
								// of the cursor radius, but not exactly on it, and whose bearing
								// is within 20 degrees, across north too. Cursor 5.8 at 92 against
								// a target at 6.1 / 80 differs by 0.3 and 12, so that target is
								// chosen.
								if (Math.abs(radius - SimulatorActivity.myShip.ShipRange[i]) > 0
										&& Math.abs(radius - SimulatorActivity.myShip.ShipRange[i]) <= 0.50) {
									if (Math.abs(Alpha - SimulatorActivity.myShip.ShipBearing[i]) <= 20
											|| Math.abs(Alpha - SimulatorActivity.myShip.ShipBearing[i]) >= 340) {
										shipSelectedToDisplay = i;
										break;
									}
								}
							}
							catch (NullPointerException e) {

								break;
							}
						}
					}

					// With no selection, the ARPA box is emptied and removed from the layout.
					if (shipSelectedToDisplay < 0) {
						txtTCPAData.setText("");
						txtTCPAData.setVisibility(View.GONE);
					}
					else
						txtTCPAData.setVisibility(View.VISIBLE);

					if (shipSelectedToDisplay > -1) {

						if (SimulatorActivity.myShip.Targets[shipSelectedToDisplay] && ARPAIsOn) {

							int loc_x, loc_y;

							// Portrait places the box at the left edge, just below the square: for
							// a 1080-pixel width, y is 928. Landscape places it at half the width
							// and three quarters of the height.
							loc_x = width < height ? 20 : (int) (width * 0.5);
							loc_y = width < height ? (int) (width * 0.86) : (int) (height * 0.75);

							try {
								txtTCPAData.setX(loc_x);
								txtTCPAData.setY(loc_y);
							} catch (Exception ignored) {}

							try {
								// If building or setting the text throws, the same call is tried
								// once more, and a second failure is ignored.
								txtTCPAData.setText(String.format(
										arpavaluestring,
										strCPA[shipSelectedToDisplay],
										strTCPA[shipSelectedToDisplay],
										strCrse[shipSelectedToDisplay],
										strSpd[shipSelectedToDisplay],
										strRng[shipSelectedToDisplay] + " "
												+ strBrng[shipSelectedToDisplay]));
							txtTCPAData.setVisibility(View.VISIBLE);
							} catch (Exception ignored) {
								try {
									txtTCPAData.setText(String.format(
											arpavaluestring,
											strCPA[shipSelectedToDisplay],
											strTCPA[shipSelectedToDisplay],
											strCrse[shipSelectedToDisplay],
											strSpd[shipSelectedToDisplay],
											strRng[shipSelectedToDisplay] + " "
													+ strBrng[shipSelectedToDisplay]));
									txtTCPAData.setVisibility(View.VISIBLE);
								} catch (Exception ignored2) {}
							}

						}

						else if (!SimulatorActivity.myShip.Targets[shipSelectedToDisplay] || !ARPAIsOn) {
							// The box is hidden once the selected slot stops being tracked or ARPA
							// is turned off. The selection itself is kept.
							try {
								txtTCPAData.setVisibility(View.GONE);
								txtTCPAData.setText("");
							} catch (Exception ignored) {
								try {
									txtTCPAData.setVisibility(View.GONE);
									txtTCPAData.setText("");
								} catch (Exception ignored2) {}
							}

						}

					}
				});
			}
		};

		Thread whilethread = new Thread(runnable);
		whilethread.setPriority(Thread.MAX_PRIORITY);
		whilethread.start();

	}

	@Override
	public void finish() {

        // The range goes back with a dot, matching the extra format onCreate accepts.
        RadarRange = RadarRange.replace(",", ".");
        // The keys match those read in onCreate, plus the telegraph label set by
        // ChangeTelegraphSetting.
        Intent KillIntent = new Intent();
		KillIntent.putExtra("RadarRange", RadarRange);
		KillIntent.putExtra("Sweep", sweepOn);
		KillIntent.putExtra("Rings", isRingsOn);
		KillIntent.putExtra("ARPA", ARPAIsOn);
		KillIntent.putExtra("TruePlotVectors",plotVectorsAreTrue);
		KillIntent.putExtra("TelegraphCommand", TelegraphCommand);
		setResult(RESULT_OK, KillIntent);
		// Clearing the flags lets both loops exit on their next check. Removing the callbacks
		// drops UI updates that are already queued.
		processCursor = false;
		processARPA = false;
		handlerCursor.removeCallbacksAndMessages(null);
		handlerARPA.removeCallbacksAndMessages(null);
		super.finish();
}

}
