/*
 * Renders the launched home screen to a PNG under Robolectric. It starts the app with Host, waits
 * for the Browse sections to load, lets more time pass on Host's clock, then draws the window's
 * decor view into a bitmap and writes it to target/start.png. NATIVE graphics mode makes the
 * drawing produce real pixels, and the qualifiers fix the screen at 360 by 640 dp.
 */
package com.lorderel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (not a test): launches it as a user does, lets the shown tab load from the
 * service stand-in and saves a picture of the screen as target/start.png. Run it by name, as the
 * README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        HomeActivity home = Host.start();
        final RecyclerView sections = (RecyclerView) home.findViewById(R.id.browse_rv);
        Host.waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 0);
        // Host.pass gives work started after the sections arrive another 2000 ms.
        Host.pass(2000);

        View screen = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target", "start.png");
        // mkdirs creates the target folder when it is missing, since FileOutputStream does not
        // create folders.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved as " + file.getAbsolutePath());
    }
}
