/*
 * Builds a title-less screen whose only view is a centred TextView showing the app name over a
 * line with the BuildConfig version name and code.
 */
package com.velviria.collisionavoidance;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the program's name and the version BuildConfig holds. Back closes it.
 */
public class AboutClass extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		String about = getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME
				+ " (" + BuildConfig.VERSION_CODE + ")";
		tv.setText(about);
		setContentView(tv);
	}
}
