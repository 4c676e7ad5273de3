/*
 * Opens the app's launcher activity under Robolectric and dumps what it shows: its visible texts
 * go to standard output and a PNG of the window goes to disk. The launcher is looked up through
 * the package manager rather than named, so it follows whichever activity the manifest marks as
 * launcher.
 */
package ralnovio.shadowsong.sb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: the host's part. It opens the launcher activity as a user would, with the
 * overlay permission granted, prints the texts on the screen and writes a screenshot to
 * target/screen.png. The normal test run leaves it out; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Takes the first match; if the manifest declares no launcher activity for this package,
        // get(0) throws.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Naming the class makes the intent explicit, as the launcher would deliver it.
        launcher.setClassName(context, info.activityInfo.name);
        ShadowSettings.setCanDrawOverlays(true);

        // setup drives create, start, resume and visible. The class is loaded by name, so no
        // activity type is hard-coded here.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Half a second lets the work the activity posts after resume run before the screen is
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // NATIVE graphics mode is what makes draw produce real pixels; the decor view must already
        // have a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must exist, or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Only text views that are shown and partly on screen are printed, so hidden views and
        // off-screen pages are left out.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child order, so the texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
