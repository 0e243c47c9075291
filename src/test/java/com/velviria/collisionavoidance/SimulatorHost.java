package com.velviria.collisionavoidance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: starts the main screen on a device that reports OpenGL ES 2.0, lets the worker
 * threads run in real time while the main looper runs what they post, and stops what a test
 * started, since the simulator's static flags and threads outlive a test.
 */
public final class SimulatorHost {

    private SimulatorHost() {
    }

    public static ActivityController<SimulatorActivity> launch() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        ActivityController<SimulatorActivity> controller = Robolectric.buildActivity(SimulatorActivity.class).setup();
        idle();
        return controller;
    }

    /** Taps a button of the main screen and builds the screen it starts. */
    public static <T extends Activity> T open(SimulatorActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished screen's result back to the main screen that started it, as Android does. */
    public static void returnResult(SimulatorActivity main, Activity screen) {
        shadowOf(main).receiveResult(new Intent(main, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(entry))
                spinner.setSelection(i);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker threads run for the given real time, idling the main looper meanwhile. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Stops a running simulation through its button and waits until its worker threads have ended. */
    public static void stop(SimulatorActivity activity) throws Exception {
        Button simulate = activity.findViewById(R.id.simulate);
        if (simulate.getText().toString().equals("Stop"))
            simulate.performClick();
        setStatic("AutoPilotEnabled", false);
        SimulatorActivity.simulatorIsRunning = false;
        // a worker asleep in its step sees the flags only when it wakes, up to 2 s later
        long end = System.currentTimeMillis() + 5000;
        while (simulatorThreadAlive() && System.currentTimeMillis() < end)
            runFor(100);
    }

    private static boolean simulatorThreadAlive() {
        return liveThreadsIn(SimulatorActivity.class, "") > 0;
    }

    /**
     * Counts the live threads running a method of the screen whose name starts so. A thread just
     * started shows no frame until it is first scheduled, so a count of none is taken again for
     * up to a second.
     */
    public static int threadsIn(Class<? extends Activity> screen, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        int count;
        while ((count = liveThreadsIn(screen, method)) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return count;
    }

    private static int liveThreadsIn(Class<? extends Activity> screen, String method) {
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith(screen.getName()) && frame.getMethodName().startsWith(method)) {
                        count++;
                        break;
                    }
        return count;
    }

    public static void setStatic(String name, Object value) throws Exception {
        Field field = SimulatorActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(String name) throws Exception {
        Field field = SimulatorActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
