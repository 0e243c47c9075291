/*
 * Launches the main screen twice in the same process and checks that the tutorial is requested
 * only on the first launch. The first launch also checks the starting labels and the engine
 * telegraph spinner. The once-only behaviour rests on a static flag that is reset first, since
 * static fields outlive a test within one JVM.
 */
package com.velviria.collisionavoidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsMainScreenAndAsksForTutorialOnce() throws Exception {
        // Without this reset, an earlier test that already showed the tutorial would make this
        // test depend on test order.
        SimulatorHost.setStatic("demoShown", false);
        try (ActivityController<SimulatorActivity> controller = SimulatorHost.launch()) {
            SimulatorActivity activity = controller.get();

            assertEquals("Start", ((Button) activity.findViewById(R.id.simulate)).getText().toString());
            assertEquals("hdg:  0.0", ((TextView) activity.findViewById(R.id.heading)).getText().toString());
            assertEquals("crs: 0.0", ((TextView) activity.findViewById(R.id.course)).getText().toString());
            assertEquals("00 00.000 N", ((TextView) activity.findViewById(R.id.latitude)).getText().toString());
            assertEquals("STOP", ((Spinner) activity.findViewById(R.id.spinnertelegraph)).getSelectedItem().toString());

            // The intent was queued while the activity was created; reading it also removes it
            // from the queue.
            Intent tutorial = shadowOf(activity).getNextStartedActivity();
            assertEquals(DemoActivity.class.getName(), tutorial.getComponent().getClassName());
        }
        // the tutorial opens once per process
        try (ActivityController<SimulatorActivity> controller = SimulatorHost.launch()) {
            // A fresh activity in the same process finds the static flag still set, so it queues
            // no intent.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }
}
