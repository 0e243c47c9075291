/*
 * Takes the launcher activity from the package manager's launch intent rather than naming a class,
 * so it follows whatever the manifest declares. The device is set up before the activity is built,
 * and the main looper is then advanced three seconds of virtual time. After that it reads results
 * from the running activity: the texts of visible views, any activity it asked to start, and a
 * drawing of the whole window. The controller is closed when the try block ends, so the activity
 * is torn down even when printing or writing the image fails.
 */
package com.velviria.collisionavoidance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone's launcher does, with Robolectric as the device: the manifest's
 * MAIN/LAUNCHER activity on a device that reports OpenGL ES 2.0. It lets the app run a few
 * seconds, prints the texts the screen shows and writes the screen to target/screen.png.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The version is set on the activity manager's shadow before setup, so any check the
        // activity makes while it is created already sees OpenGL ES 2.0.
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name in the launch intent is loaded by reflection and narrowed to Activity, so
        // the same intent can then be handed to buildActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
            // idleFor moves the looper's virtual clock forward and runs every post due within
            // those three seconds; no real time passes here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Activity activity = controller.get();
            View screen = activity.getWindow().getDecorView();

            System.out.println("Started " + launcher.getName());
            printTexts(screen);
            // Reads and consumes the intent the activity queued while starting; it is null when
            // nothing was started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                System.out.println("It asks for " + next.getComponent().getClassName());

            // The bitmap takes the size of the laid-out decor view; the w411dp-h891dp-xhdpi
            // qualifiers at xhdpi's scale of 2 give a screen of 822 by 1782 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // texts are never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        // Children are visited depth first in child order, so the texts print in the order the
        // views appear in the layout tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
