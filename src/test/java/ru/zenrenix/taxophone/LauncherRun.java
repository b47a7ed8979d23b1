/*
 * launch starts the server before it builds the activity, then lets the main looper run for about
 * two seconds so work started during launch can finish. It then walks the decor view tree to print
 * its texts and draws the decor into a bitmap. The qualifiers set a screen of 360 by 640 dp at
 * xhdpi, which is 720 by 1280 pixels. main runs the class through JUnitCore and turns the result
 * into the exit code.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.SignedIn;
import server.TaxiServer;

/**
 * The start command: starts the taxi service stand-in, points the app's setting at it, starts the manifest's LAUNCHER
 * activity under Robolectric, prints its visible texts and writes target/launcher.png. Surefire's default includes
 * don't match the name, so `mvn test` skips it; README's start command runs it through main() (exec:java).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherRun {

    @Test
    public void launch() throws Exception {
        TaxiServer server = SignedIn.startServer();
        System.out.println("Taxi service stand-in at " + server.getAddress());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", intent);
        // asSubclass throws ClassCastException if the LAUNCHER component is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Closing the controller ends the activity, and the finally block stops the server even if
        // drawing or writing the file fails.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            // A single idle would not wait for work on other threads. Sleeping between idles gives
            // that work time to post its results, which each idle then runs.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View decor = controller.get().getWindow().getDecorView();
            System.out.println("Launched " + cls.getName() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
            dump(decor, "  ");
            // createBitmap throws if the decor was never laid out and has a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/launcher.png");
        } finally {
            server.stop();
        }
    }

    private static void dump(View view, String indent) {
        // Only views on screen with non-empty text are printed. Buttons and EditTexts are
        // TextViews, so they are listed too.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The indent passed down stays the same, so the output is one flat list in depth-first
            // order.
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent);
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherRun.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.out.println(result.wasSuccessful() ? "OK" : "FAILED");
        // The exit code is 0 on success and 1 on any failure, after each failure's trace has been
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
