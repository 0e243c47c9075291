/*
 * Shows a full-screen tutorial screen with a done button and a checkbox, and stores the ShowDemo
 * preference as the opposite of the checkbox state. The checkbox starts checked only when ShowDemo
 * is false, which defaults to true. Both a checkbox click and the done button write the
 * preference, and the done button then closes the screen. Orientation follows the isPortrait
 * preference, which defaults to portrait.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

public class DemoActivity extends Activity implements View.OnClickListener{
	
	private CheckBox cbDontAgain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		setContentView(R.layout.demoactivity);
		
        Button buttonDone = findViewById(R.id.btnDone);
        buttonDone.setOnClickListener(this);
        
        cbDontAgain = findViewById(R.id.cbDontAgain);
        cbDontAgain.setOnClickListener(this);

        TextView tv = findViewById(R.id.txtTut);
        
        boolean showDemo = settings.getBoolean("ShowDemo", true);
        
        // Checked means do not show again, so the stored flag is inverted; with no stored value
        // the box starts unchecked.
        cbDontAgain.setChecked(!showDemo);
        
        tv.setText(R.string.demotext);

        if(settings.getBoolean("isPortrait", true)){
           this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
           this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       }
	}


	@Override
	public void onClick(View view) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
    	
       int id = view.getId();
       if (id == R.id.btnDone) {
        	 
        	 editor.putBoolean("ShowDemo", !cbDontAgain.isChecked());
	         
	         // Commit the edits
	         editor.apply();
        	 finish();
       } else if (id == R.id.cbDontAgain) {
        	 
        	 SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        	 SharedPreferences.Editor ed = pre.edit();
        	 // Saving on each toggle keeps the choice even if the screen is left without pressing
        	 // done.
        	 ed.putBoolean("ShowDemo", !cbDontAgain.isChecked());
	         
	         // Commit the edits
	         ed.apply();
       }
       
    }

   
}
