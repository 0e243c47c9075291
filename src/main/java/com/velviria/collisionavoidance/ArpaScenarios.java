package com.velviria.collisionavoidance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Lets the user load one of seven preset traffic situations into SimulatorActivity.myShip, then
 * closes. On opening it also copies the six user-defined targets from preferences into slots 0 to
 * 5.
 */
public class ArpaScenarios extends Activity implements View.OnClickListener {

	@Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         setContentView(R.layout.scenarioselector);

         // Get the ID of the Cancel button
         Button cancelbutton = findViewById(R.id.btnCancel);
         
         // Get the ID's of the Scenarios
         Button Scen1Button = findViewById(R.id.btnScen1);
         Button Scen2Button = findViewById(R.id.btnScen2);
         Button Scen3Button = findViewById(R.id.btnScen3);
         Button Scen4Button = findViewById(R.id.btnScen4);
         Button Scen5Button = findViewById(R.id.btnScen5);
         Button Scen6Button = findViewById(R.id.btnScen6);
         Button Scen7Button = findViewById(R.id.btnScen7);

         // Define a listener
         cancelbutton.setOnClickListener(v -> {
             finish();
         });

         // Define listeners for the scenario buttons
         Scen1Button.setOnClickListener(v -> chooseScenario(1));
         Scen2Button.setOnClickListener(v -> chooseScenario(2));
         Scen3Button.setOnClickListener(v -> chooseScenario(3));
         Scen4Button.setOnClickListener(v -> chooseScenario(4));
         Scen5Button.setOnClickListener(v -> chooseScenario(5));
         Scen6Button.setOnClickListener(v -> chooseScenario(6));
         Scen7Button.setOnClickListener(v -> chooseScenario(7));


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Orientation follows the shared "isPortrait" setting; a missing setting means portrait.
        if(settings.getBoolean("isPortrait", true)){
           this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
           this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Keys carry the slot index, e.g. "range0" to "range5" and "target0" to "target5". Only
        // slots 0 to 5 are read; slots 6 to 11 keep whatever they held.
        for(int i = 0; i < 6; i++){
	        // Missing values are treated as empty so they fall back to 0
	        String range = preferences.getString("range" + String.format(Locale.US, "%d", i), "0");
	        // Commas become dots so a decimal-comma entry such as "1,5" parses as 1.5.
	        range = range != null ? range.replace(",", ".") : "";
	        String bearing = preferences.getString("bearing" + String.format(Locale.US, "%d", i), "0");
	        bearing = bearing != null ? bearing.replace(",", ".") : "";
	        String course = preferences.getString("course" + String.format(Locale.US, "%d", i), "0");
	        course = course != null ? course.replace(",", ".") : "";
	        String speed = preferences.getString("speed" + String.format(Locale.US, "%d", i), "0");
	        speed = speed != null ? speed.replace(",", ".") : "";
	        String length = preferences.getString("length" + String.format(Locale.US, "%d", i), "0");
	        length = length != null ? length.replace(",", ".") : "";
	        String width = preferences.getString("width" + String.format(Locale.US, "%d", i), "0");
	        width = width != null ? width.replace(",", ".") : "";
	        // A value is parsed only if it contains a digit. Text without one, or text that still
	        // fails to parse such as "1.2.3", stores 0. The same rule applies to every field
	        // below.
	        if(range.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipRange[i] = Double.parseDouble(range);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipRange[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipRange[i] = 0;
	        
	        if(bearing.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipBearing[i] = Double.parseDouble(bearing);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipBearing[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipBearing[i] = 0;
	        
	        if(course.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipCourse[i] = Double.parseDouble(course);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipCourse[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipCourse[i] = 0;
	        
	        if(speed.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipSpeed[i] = Double.parseDouble(speed);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipSpeed[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipSpeed[i] = 0;
	        
	        if(length.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipLength[i] = Double.parseDouble(length);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipLength[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipLength[i] = 0;
	        
	        if(width.matches(".*\\d.*"))
	        	try{
	        		SimulatorActivity.myShip.ShipWidth[i] = Double.parseDouble(width);
	        	} catch(Exception ignored){
	        		SimulatorActivity.myShip.ShipWidth[i] = 0;
	        	}
	        else
	        	SimulatorActivity.myShip.ShipWidth[i] = 0;
	        String ts = "target" + String.format(Locale.US, "%d", i);
	        // A slot is shown only when its "target" flag is stored as true; a missing flag means
	        // off.
	        SimulatorActivity.myShip.Targets[i] = preferences.getBoolean(ts, false); 
        }
     }

    /**
     * Maps a clicked view to scenario 1 to 7. A case number of 0 means no scenario matched, so
     * nothing is loaded.
     */
    @Override
    public void onClick(View view) {
        
    	// Create a case variable to determine which option was chosen
    	int caseNo = 0;
    	
        int id = view.getId();
        
        if (id == R.id.btncancel) {
        	finish();
        } else if (id == R.id.btnScen1) {
        	caseNo = 1;
        } else if (id == R.id.btnScen2) {
        	caseNo = 2;
        } else if (id == R.id.btnScen3) {
        	caseNo = 3;
        } else if (id == R.id.btnScen4) {
        	caseNo = 4;
        } else if (id == R.id.btnScen5) {
        	caseNo = 5;
        } else if (id == R.id.btnScen6) {
        	caseNo = 6;
        } else if (id == R.id.btnScen7) {
        	caseNo = 7;
        }
        
        // Determine the scenario you are doing
        if (caseNo != 0)
            chooseScenario(caseNo);

     }
    
    /**
     * Zeroes and disables every target slot, then clears the trail history, so a scenario starts
     * from an empty state.
     */
    private static void initializeFakeTargets(){
    	// Now reset external Fake Targets
	    try{    
    	  // Covers all twelve slots, more than the six a scenario sets, so stale user targets in
    	  // any slot are cleared.
    	  for(int i = 0; i < SimulatorActivity.myShip.ShipRange.length; i++){
	    	  SimulatorActivity.myShip.ShipRange[i] = 0;
		      SimulatorActivity.myShip.ShipBearing[i] = 0;
		      SimulatorActivity.myShip.ShipCourse[i] = 0;
		      SimulatorActivity.myShip.ShipSpeed[i] = 0;
		      SimulatorActivity.myShip.ShipLength[i] = 0;
		      SimulatorActivity.myShip.ShipWidth[i] = 0;
		      SimulatorActivity.myShip.Targets[i] = false;
		  }
	     } catch (ArrayIndexOutOfBoundsException ignored){}
	  
	  // Now reset external Target Trails
	  try{
		  // Clears trail entries 0 to 143; the catch keeps a shorter trail array from aborting the
		  // method.
		  for(int i = 0; i < 144; i++){
		      SimulatorActivity.myShip.TargetTrailsBearing[i] = 0;
		      SimulatorActivity.myShip.TargetTrailsRange[i] = 0;
		  }
	  } catch (ArrayIndexOutOfBoundsException ignored){
	  }
	  
    }
    
    /**
     * Places up to three targets relative to own ship's heading h and gives each one own speed s
     * and a fixed size of 170 by 48. Bearings and courses are in degrees and are wrapped after
     * passing 360 or going below 0; a value of exactly 360 is not wrapped.
     */
    private void chooseScenario(int caseNo){
 	   // First, Reset Fake Targets
	   String speed = SimulatorActivity.ShipSpeed.replace(",", ".");
	   String heading = SimulatorActivity.Heading.replace(",", ".");
	   
	   // The reset must come before the switch, because every slot a scenario does not write stays
	   // zeroed and disabled.
	   initializeFakeTargets();
	   
	   double s = 0;
	   // An unparsable speed or heading falls back to 0, giving stationary targets or a layout
	   // based on a heading of 0.
	   try{
		   s = Double.parseDouble(speed);
	   } catch(NumberFormatException ignored){
	   }
	   
	   double h = 0;
	   try{
		   h = Double.parseDouble(heading);
	   } catch(NumberFormatException ignored){
	   }
        
       // s = speed, h = heading
       double NewHeading = h + 90;
		if(NewHeading > 360) 
			NewHeading -= 360;

		// Only slots below this limit are switched off again by the scenarios; the reset has
		// already disabled the rest.
		int MaxShips = 6;
		
		int degree = 45;
		
        switch(caseNo) {
        
        // Two targets at 5 NM, 45 degrees either side of the bow, steering courses h + 90 and h -
        // 90. Example: h = 0 puts slot 0 at bearing 315 on course 90 and slot 1 at bearing 45 on
        // course 270.
        case 1:
        	// Ship 1 is placed 45 degrees off the bow
			
			// Put the range of the First target at 5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 5;
			
			// bearing of a fake Ship is h - degree deg
			double fakeBearing = h - degree;
			// Example: h = 20 gives -25, stored as 335.
			if(fakeBearing < 0) 
				fakeBearing = 360 + fakeBearing;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			double fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// Ship 2
			double newcourse2 = h - 90;
			if (newcourse2 < 0)
				newcourse2 += 360;
			degree = 45;
			// Put the range of the second target at 5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 5;
			
			// bearing of a fake Ship is h + degree deg
			fakeBearing = h + degree;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = newcourse2;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			
			// disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
		
			break;
		// Slot 1 is placed as in scenario 1, at 5 NM bearing h + 45 on course h - 90. Slot 0 is
		// 1.5 NM abeam to starboard on course h.
		case 2:
			
			double newcourse = h - 90;
			if (newcourse < 0)
				newcourse += 360;
			degree = 45;
			// Put the range of this target at 5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 5;
			// bearing of fake Ship is h + 45 deg
			
			fakeBearing = h + degree;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = newcourse;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			

			
			// Ship 2
			// Put the range of this target at 1.5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 1.5;
			
			// bearing of a fake Ship is h + 90 deg
			fakeBearing = NewHeading;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			fakeCourse = h;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
		// Slot 1 is placed as in scenario 2. Slot 0 is dead ahead at 6 NM on the reciprocal course
		// h + 180. NewHeading is overwritten here with h - 90.
		case 3:
			//2) Take action and notice collision risk clear
			
			NewHeading = h - 90;
			if (NewHeading < 0)
				NewHeading += 360;
			degree = 45;
			// Put the range of this target at 5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 5;
			
			// bearing of a fake Ship is h + degree deg
			fakeBearing = h + degree;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			
			// Ship 2
			// Put the range of this target at 6 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 6;
			
			// bearing of a fake Ship is h deg
			fakeBearing = h;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			// Example: h = 200 gives 380, stored as 20.
			fakeCourse = 180 + h;
			if(fakeCourse > 360) 
				fakeCourse = fakeCourse - 360;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// Disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
		// Slot 1 is abeam to starboard at 1.5 NM on course h. Slot 0 is dead ahead at 6 NM on the
		// reciprocal course.
		case 4:
						

			NewHeading = h + 90;
			if (NewHeading > 360)
				NewHeading -= 360;
			// Put the range of the First Target at 1.5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 1.5;
			
			// bearing of fake Ship is h + 90 deg
			fakeBearing = NewHeading;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = h;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;

			
			// Ship 2
			// Put the range of this target at 6 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 6;
			
			// bearing of a fake Ship is h deg
			fakeBearing = h;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			fakeCourse = 180 + h;
			if(fakeCourse > 360) 
				fakeCourse = fakeCourse - 360;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// Disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
		// Both targets steer the reciprocal course h + 180. Slot 1 is at 4.5 NM, 15 degrees to
		// starboard; slot 0 is dead ahead at 6 NM. Example: h = 350 puts slot 1 at bearing 5 on
		// course 170.
		case 5:
					
			NewHeading = h + 180;
			if (NewHeading > 360)
				NewHeading -= 360;
            // 15 deg starboard of heading
            fakeBearing = h + 15;
            if (fakeBearing > 360){
                fakeBearing -= 360;
            }
			
			// Put the range of the First target at 4.5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 4.5;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
            SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			
			
			// Ship 2
			// Put the range of this target at 6 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 6;
			// bearing of fake Ship is h deg
			fakeBearing = h;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// Disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
			
		// Slot 1 is abeam to starboard at 1.5 NM on course h. Slot 0 is at 6 NM, bearing h - 20,
		// on course h + 90.
		case 6:

			NewHeading = h + 90;
			if (NewHeading > 360)
				NewHeading -= 360;
			// Put the range of the First Target at 1.5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 1.5;
			
			// bearing of fake Ship is h + 90 deg
			fakeBearing = NewHeading;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = h;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			
			// This value is used as slot 0's bearing, not as a course.
			double Newcourse = h - 20;
			if (Newcourse < 0)
				Newcourse += 360;

			
			fakeCourse = NewHeading;
			
         	
			// Ship 2
			// Put the range of this target at 6 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 6;
			
			// bearing of a fake Ship is h - 20 deg
			fakeBearing = Newcourse;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			// Disable rest of targets
			for(int i = 2 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
		// Three targets. Slot 1 is placed as in scenario 6. Slot 0 is at 5 NM, bearing h - 30, on
		// course h + 90. Slot 2 is at 5.9 NM, bearing h + 5, on course h + 188.
		case 7:
			
			NewHeading = h + 90;
			if (NewHeading > 360)
				NewHeading -= 360;
			// Put the range of the First Target at 1.5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[1] = 1.5;
			
			// bearing of fake Ship is h + 90 deg
			fakeBearing = NewHeading;
				
			SimulatorActivity.myShip.ShipBearing[1] = fakeBearing;
			fakeCourse = h;
			SimulatorActivity.myShip.ShipCourse[1] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[1] = s;
			SimulatorActivity.myShip.ShipLength[1] = 170;
			SimulatorActivity.myShip.ShipWidth[1] = 48;
			SimulatorActivity.myShip.Targets[1] = true;
			
			Newcourse = h - 30;
			if (Newcourse < 0)
				Newcourse += 360;

         	
			// Ship 2
			// Put the range of this target at 5 Nautical Miles
			SimulatorActivity.myShip.ShipRange[0] = 5;
			
			// bearing of a fake Ship is h - 30 deg
			fakeBearing = Newcourse;
				
			SimulatorActivity.myShip.ShipBearing[0] = fakeBearing;
			fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[0] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[0] = s;
			SimulatorActivity.myShip.ShipLength[0] = 170;
			SimulatorActivity.myShip.ShipWidth[0] = 48;
			SimulatorActivity.myShip.Targets[0] = true;
			
			
			
			// Slot 0 has already taken its course from NewHeading as h + 90, so this reuse for
			// slot 2 must stay after that assignment.
			NewHeading = h + 188;
			if(NewHeading > 360) 
				NewHeading -= 360;
			
			// bearing of a fake Ship is h + 5 deg
			fakeBearing = h + 5;
			if(fakeBearing > 360) 
				fakeBearing = fakeBearing - 360;
				
			SimulatorActivity.myShip.ShipBearing[2] = fakeBearing;
			fakeCourse = NewHeading;
			SimulatorActivity.myShip.ShipCourse[2] = fakeCourse;
			SimulatorActivity.myShip.ShipSpeed[2] = s;
			SimulatorActivity.myShip.ShipLength[2] = 170;
			SimulatorActivity.myShip.ShipWidth[2] = 48;
			SimulatorActivity.myShip.Targets[2] = true;

			// Put the range at 5.9 Nautical Miles
			SimulatorActivity.myShip.ShipRange[2] = 5.9;
			
			// Slot 2 is in use here, so disabling starts at slot 3.
			for(int i = 3 ; i < MaxShips; i++)
	        	SimulatorActivity.myShip.Targets[i] = false;
			
			break;
			

        // Any other number loads nothing, and all targets stay cleared by the reset.
        default:
          
        }
        
        // The activity closes after every scenario, returning to the caller with the new targets
        // in place.
        finish();
        }

}
