/*
 * The start: does the host's part as Android would, with Robolectric as the host. It starts the
 * replacement servers of stubs/ on loopback (the Graph stand-in signs in this machine's user),
 * points the app at them, launches the manifest's launcher activity, prints the texts on its
 * screen and writes a PNG of it to target/start.png.
 * Run it with the README's start command; `mvn test` leaves it out (its name is no test's).
 */
package com.cyrifen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrifen.stubs.CountdownServer;
import com.cyrifen.stubs.GraphServer;
import com.cyrifen.stubs.PixabayServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    String user = System.getProperty("user.name");
    System.setProperty("countdown.api.url", new CountdownServer().start());
    System.setProperty("pixabay.api.url", new PixabayServer().start());
    System.setProperty("facebook.graph.url", new GraphServer(user, user + "@localhost").start());
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();

    View screen = activity.getWindow().getDecorView();
    System.out.println("Started " + launcher.getName() + ", on screen:");
    printTexts(screen);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to target/start.png");
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
