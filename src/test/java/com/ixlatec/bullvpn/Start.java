/*
 * Unlike the other tests, this one asserts nothing beyond waitFor. It waits for the location to
 * read auto, prints the state, the location and each server row in the same format the servers
 * sheet uses, then draws the decor view into an ARGB bitmap and writes it as PNG. The native
 * graphics mode is what makes that drawing produce real pixels.
 */
package com.ixlatec.bullvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Model.Server;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start as its host runs it (mvn -q test -Dtest=Start): ApiServer up, the launcher,
 * then the main screen, printed and saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        serve();
        MainActivity main = launch();
        waitFor(() -> "auto".equals(location(main)));
        System.out.println("State: " + state(main) + "\nLocation: " + location(main));
        for (Server server : DataManager.getVPNServers())
            System.out.println("Server: " + server.getHostname() + " #" + (server.getPosition() + 1) + (server.isPro() ? " PRO" : ""));
        View screen = main.getWindow().getDecorView();
        // launch has already laid out the decor view, so its size is the screen's; a zero size
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target/ must already exist, as it does in a Maven build; try-with-resources closes the
        // stream.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
