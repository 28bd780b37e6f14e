/*
 * Starts the app once with a MediaServer on a fixed port. The server is stopped in a finally block
 * so the port is freed even when a step throws.
 */
package com.brabevia.coversongsofjflo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.MediaServer;

/**
 * The README's start: the stand-in server on the port the bundled playlist names, and the app
 * launched under Robolectric, which prints the rows of its screen and saves it as target/screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
   @Test
   public void start() throws Exception {
      MediaServer server = new MediaServer(new File("stubs/media"), 8765);
      try {
         Host host = new Host();
         Audio440064 activity = Robolectric.buildActivity(Audio440064.class).setup().get();
         host.run();
         System.out.println(activity.getTitle());
         for (String row : Host.rows(activity)) System.out.println("  " + row.replace("\n", " | "));
         View content = activity.getWindow().getDecorView();
         // The bitmap takes the laid-out size of the decor view. NATIVE graphics mode lets draw
         // produce real pixels.
         Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
         content.draw(new Canvas(bitmap));
         // The path is relative to the working directory, so the target folder must already exist,
         // or the stream throws.
         try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
      } finally {
         server.stop();
      }
   }
}
