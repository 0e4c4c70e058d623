/*
 * The start: Robolectric is CATAL's host here, so this launches MainActivity in it, prints the URL
 * that the WebView loaded and writes the screen to target/screen.png. Run it with
 * mvn -B test -Dtest=Launch; the plain test run leaves it out.
 */
package com.bravaza.engineering;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test public void launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View decor = activity.getWindow().getDecorView();
    System.out.println("CATAL loaded " + MainActivityTest.find(decor, WebView.class, null).getUrl());
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {screen.compress(Bitmap.CompressFormat.PNG, 100, out);}
    System.out.println("Screen written to target/screen.png");
  }
}
