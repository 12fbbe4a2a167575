/*
 * Runs its own launch test through JUnit from main: the Robolectric runner builds the app's
 * launcher activity and lets the main looper run for a while. The test then walks the decor view,
 * printing the text of each visible TextView, and, when the screenshot property names a file,
 * draws the view into a bitmap and writes it as a PNG. main turns the JUnit result into the
 * process exit code.
 */
package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher activity under Robolectric, prints the text visible on screen and, with
 * -Dscreenshot=FILE.png, saves a picture of it. Run: mvn -q test-compile exec:java [-Dscreenshot=x.png]
 * (exec.mainClass and exec.classpathScope=test are set in the pom) or mvn -q test -Dtest=Launch.
 * Not a test: surefire's default includes do not match this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  public static void main(String[] args) {
    // This must be set before runClasses, which creates the Robolectric runner, so both ways of
    // running use the same Android jars.
    System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as surefire's argLine
    Result result = JUnitCore.runClasses(Launch.class);
    // An IllegalStateException carries the launch test's own not-built message, so only its text
    // is printed; any other failure prints its full stack trace.
    result.getFailures().forEach(f -> System.err.println(
        f.getException() instanceof IllegalStateException ? f.getMessage() : f.getTrace()));
    // The exit status is 0 only when the single test passed, so a script can check it; System.exit
    // also ends any threads still running.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The same MAIN and LAUNCHER intent a home screen would send, limited to this package, so it
    // resolves to the activity the manifest marks as the launcher.
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
    // Makes the intent explicit, so buildActivity hands it to the resolved class as its start
    // intent.
    intent.setClassName(context, launcher.activityInfo.name);
    Class<? extends Activity> type;
    try {
      // The manifest can name a class that is not on the classpath; loading it here turns that
      // case into a readable failure.
      type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("The launcher activity " + launcher.activityInfo.name
          + " is not built yet: its file is still excluded from the build (see README, Left out of the build).");
    }
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // 50 rounds of 20 ms of looper time, 1 s in all, with a short real sleep in each so work
    // posted from other threads can reach the looper.
    for (int i = 0; i < 50; i++) { // let loaders and layout settle
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(5);
    }
    View root = activity.getWindow().getDecorView();
    printText(root);
    String png = System.getProperty("screenshot");
    if (png != null) {
      // createBitmap needs both sizes above zero, which the layout done by setup and the idling
      // gives the decor view.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream(png)) {
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screenshot: " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
  }

  private static void printText(View view) {
    // A skipped view also skips its whole subtree, so text under a hidden parent is never printed.
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return; // hidden or off screen
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Depth first in child order, so text is printed in the order the layout holds it.
      for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
    }
  }
}
