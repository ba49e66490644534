/*
 * Runs as a JUnit test so that Robolectric can host the activity. It asserts nothing and passes
 * unless starting, drawing or writing fails.
 */
package eu.brarerex.android.taxonomfab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host, Robolectric: MainActivity with the shipped database. Prints what
 * the screen shows and writes it to target/screen.png. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    MainActivity activity = Host.start();
    View screen = activity.getWindow().getDecorView();
    System.out.println("Screen: " + Host.texts(screen));

    // createBitmap throws on a zero width or height, so this relies on the decor view having been
    // laid out by setup.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The target directory must already exist, or the stream fails to open.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
