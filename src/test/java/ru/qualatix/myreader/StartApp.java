/*
 * One test follows the app's chain of screens. Each launched activity is built and set up with
 * Robolectric, then polled until it starts another screen or finishes. It is then drawn by save
 * into a numbered PNG, and the started intent becomes the next screen. The server and system
 * properties are set before the first activity is built, so its setup already sees them. The chain
 * ends at the first screen that starts nothing, or after ten screens.
 */
package ru.qualatix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReaderServer;

/**
 * Starts the app as its host would, with Robolectric as the device: starts the stub Reader server
 * on stubs/sample and points the app's server setting at it, launches the manifest's LAUNCHER
 * activity, follows the screens it opens and saves a picture of each to target/screens/.
 * Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderServer server = new ReaderServer("--opml", "stubs/sample/subscriptions.opml",
                "--accounts", "reader@example.test:secret");
        server.start();
        System.setProperty("ru.qualatix.greader.server", server.getAddress());
        System.setProperty("ru.qualatix.myreader.mobilizer.instapaper", server.getBaseUrl() + "/text");
        System.setProperty("ru.qualatix.myreader.mobilizer.google", server.getBaseUrl() + "/gwt/x");
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The counter caps the chain at ten, so two screens that keep starting each other cannot
        // loop forever; it also numbers the files, as in 1-Name.png, 2-Name.png.
        for (int i = 1; intent != null && i <= 10; i++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            // Up to 300 rounds of 10 ms, about three seconds, each running queued main-thread work
            // so background results can arrive; the loop ends early once a next screen is started
            // or this one finishes.
            for (int wait = 0; wait < 300 && intent == null && !activity.isFinishing(); wait++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // One more idle after the wait catches a screen started in the last round or by a
            // finishing activity.
            ShadowLooper.idleMainLooper();
            if (intent == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            save(activity, new File(screens, i + "-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Every picture is 480 by 800 pixels, and the view is measured and laid out at that size
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen " + activity.getClass().getName() + " -> " + file);
    }
}
