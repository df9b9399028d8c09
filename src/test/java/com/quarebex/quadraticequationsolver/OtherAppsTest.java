/*
 * Checks Main's other-apps page against OtherAppsServer, started once for the class through
 * Start.serveOtherApps. The server reads the apps file on every request, so openOtherApps can
 * rewrite the file per test. openOtherApps then opens the page from the drawer and polls until
 * enough rows arrive.
 */
package com.quarebex.quadraticequationsolver;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    static Path apps;

    @BeforeClass
    public static void startServer() throws Exception {
        // The icon is a blank 8×8 PNG, placed beside the apps file because the server serves icons
        // from that folder.
        Path folder = Files.createTempDirectory("otherapps");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("icon.png").toFile());
        apps = folder.resolve("apps.txt");
        Start.serveOtherApps(apps);
    }

    Main main = Robolectric.buildActivity(Main.class).setup().get();

    LinearLayout openOtherApps(String file, int rows) throws Exception {
        Files.write(apps, file.getBytes("UTF-8"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.other_apps, 0);
        // Each of up to 500 rounds of 10 ms runs pending main-thread work and then counts rows.
        // After about five seconds it returns whatever container is there.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LinearLayout container = main.findViewById(R.id.otherappscontainer);
            if (container != null && container.getChildCount() >= rows) {
                return container;
            }
            Thread.sleep(10);
        }
        return main.findViewById(R.id.otherappscontainer);
    }

    @Test
    public void otherApps() throws Exception {
        // Showing the graph first lets the test check that back from the list restores the
        // calculator and the graph.
        main.findViewById(R.id.graph).performClick();
        LinearLayout container = openOtherApps("First##icon.png##com.example.first\nSecond##icon.png##com.example.second\n", 2);
        assertEquals(2, container.getChildCount());
        assertEquals("Second", ((TextView) container.getChildAt(1).findViewById(R.id.mText)).getText().toString());
        assertNotNull(((ImageView) container.getChildAt(1).findViewById(R.id.mImage)).getDrawable());

        container.getChildAt(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.example.second", started.getDataString());

        main.onBackPressed();
        assertNull(main.findViewById(R.id.otherappscontainer));
        assertNotNull(main.findViewById(R.id.calculateButton));
        main.findViewById(R.id.graph).performClick();
        assertSame(main.graph, ((LinearLayout) ((LinearLayout) main.findViewById(R.id.result)).getChildAt(0)).getChildAt(0));
    }

    @Test
    public void answerNotInFormat() throws Exception {
        // The first line has only two fields, so the server passes it on unchanged and Main has to
        // skip it, which leaves one row.
        LinearLayout container = openOtherApps("Broken##com.example.broken\nFirst##icon.png##com.example.first\n", 1);
        assertEquals("First", ((TextView) container.getChildAt(0).findViewById(R.id.mText)).getText().toString());
        assertEquals(1, container.getChildCount());

        main.onBackPressed();
        // An empty file makes the server send an empty body. The single row never arrives, so this
        // waits out the full five seconds before counting zero.
        assertEquals(0, openOtherApps("", 1).getChildCount());
    }
}
