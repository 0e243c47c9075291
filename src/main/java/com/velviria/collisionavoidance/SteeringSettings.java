/*
 * Settings screen for the rudder rate limit, rudder limit and motor count. onCreate reads the
 * three values as strings from the launching intent, shows them, and hands every button to
 * onClick. The plus and minus buttons move integer copies within 1 to 35 and echo them to the text
 * views. OK copies the shown texts back, and finish returns all three values with RESULT_OK, while
 * Cancel finishes with no result. The fields are static, so they outlive each activity instance.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

public class SteeringSettings extends Activity implements View.OnClickListener {

    private static String RudderrateValue = "0";
    private static String RudderlimitValue = "0";
    private static String NumberofMotors = "1";
    private static int intRudderrateValue;
    private static int intRudderlimitValue;
    private TextView txtratelmt ;
    private TextView txtrdrlmt;
    private RadioButton radbtn1mo;
    private RadioButton radbtn2mo;
    /**
     * Static, so a finish caused by neither OK nor Cancel uses the choice from the last press of
     * either button; it is false before any press.
     */
    private static boolean returnWithCancel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(SteeringSettings.this);
        boolean Portrait = mainPrefs.getBoolean("isPortrait", true);
        if (Portrait)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.steeringsettingspanel);
        Bundle extras = getIntent().getExtras();
        // Without extras the layout is shown, but no view is bound and no listener is set.
        if (extras == null)
            return;
        RudderrateValue = extras.getString("RudderrateValue");
        RudderlimitValue = extras.getString("RudderLimitValue");
        NumberofMotors = extras.getString("NumberofMotors");
        // The extras must hold integer strings, or Integer.parseInt throws NumberFormatException.
        // The parsed values are not clamped: a 0 stays shown until a press moves it into 1 to 35.
        intRudderrateValue = Integer.parseInt(RudderrateValue);
        intRudderlimitValue = Integer.parseInt(RudderlimitValue);
        txtratelmt = findViewById(R.id.txtratelmt);
        txtrdrlmt = findViewById(R.id.txtrdrlmt);
        txtratelmt.setText(RudderrateValue);
        txtrdrlmt.setText(RudderlimitValue);
        radbtn1mo = findViewById(R.id.radbtn1mo);
        radbtn2mo = findViewById(R.id.radbtn2mo);

        // A count other than "1" or "2" leaves both radio buttons unchecked.
        if (NumberofMotors.equals("1"))
            radbtn1mo.setChecked(true);

        if (NumberofMotors.equals("2"))
            radbtn2mo.setChecked(true);

        radbtn1mo.setOnClickListener(this);
        radbtn2mo.setOnClickListener(this);
        Button ok = findViewById(R.id.btnok);
        ok.setOnClickListener(this);
        Button cancel = findViewById(R.id.btncancel);
        cancel.setOnClickListener(this);
        Button rdrlmtup = findViewById(R.id.rdrlmtup);
        rdrlmtup.setOnClickListener(this);
        Button rdrlmtdwn = findViewById(R.id.rdrlmtdwn);
        rdrlmtdwn.setOnClickListener(this);
        Button ratelmtup = findViewById(R.id.ratelmtup);
        ratelmtup.setOnClickListener(this);
        Button ratelmtdwn = findViewById(R.id.ratelmtdwn);
        ratelmtdwn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btnok) {
            // Only OK refreshes these two strings from the text views; the plus and minus buttons
            // change just the integers and the views.
            RudderrateValue = txtratelmt.getText().toString();
            RudderlimitValue = txtrdrlmt.getText().toString();
            returnWithCancel = false;
            this.finish();
        }
        if (view.getId() == R.id.btncancel) {
            returnWithCancel = true;
            this.finish();
        }
        if (view.getId() == R.id.rdrlmtup)
            IncreaseRudder();

        if (view.getId() == R.id.rdrlmtdwn)
            DecreaseRudder();

        if (view.getId() == R.id.ratelmtup)
            IncreaseRate();

        if (view.getId() == R.id.ratelmtdwn)
            DecreaseRate();

        if (view.getId() == R.id.radbtn1mo) {
            if (radbtn1mo.isChecked())
                NumberofMotors = "1";
        }

        if (view.getId() == R.id.radbtn2mo) {
            if (radbtn2mo.isChecked())
                NumberofMotors = "2";
        }
    }

    /**
     * Steps up one and clamps at 35: from 35 a press gives 36, which is reset to 35.
     */
    private void IncreaseRate() {
        intRudderrateValue++;

        if (intRudderrateValue > 35)
            intRudderrateValue = 35;

        txtratelmt.setText(String.valueOf(intRudderrateValue));
    }

    /**
     * Floors at 1: from 0 a press gives -1, which is reset to 1.
     */
    private void DecreaseRate() {
        intRudderrateValue--;

        if (intRudderrateValue < 1)
            intRudderrateValue = 1;

        txtratelmt.setText(String.valueOf(intRudderrateValue));
    }

    private void IncreaseRudder() {
        intRudderlimitValue++;

        if (intRudderlimitValue > 35)
            intRudderlimitValue = 35;

        txtrdrlmt.setText(String.valueOf(intRudderlimitValue));
    }

    private void DecreaseRudder() {
        intRudderlimitValue--;
        if (intRudderlimitValue < 1)
            intRudderlimitValue = 1;

        txtrdrlmt.setText(String.valueOf(intRudderlimitValue));
    }

    @Override
    public void finish() {
        // Prepare data intent
        Intent data = new Intent();
        // On cancel no result is set, so the caller gets the default RESULT_CANCELED with no data.
        if (!returnWithCancel) {
            // Activity finished ok, return the data
            data.putExtra("RudderrateValue", RudderrateValue);
            // This key has a capital L, unlike the field name, and matches the key onCreate reads.
            data.putExtra("RudderLimitValue", RudderlimitValue);
            data.putExtra("NumberofMotors", NumberofMotors);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }
}
