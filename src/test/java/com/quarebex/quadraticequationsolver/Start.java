/*
 * Serves as a helper for the other tests and as a runnable test of its own. bindBilling registers
 * a billing service with Robolectric, so Main's bind to the Play billing intent connects to it in
 * process. serveOtherApps starts the apps server and gives the app its address through the
 * apps.server system property. The start test does both, sets Main up and draws its whole decor
 * view into a bitmap.
 */
package com.quarebex.quadraticequationsolver;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.android.vending.billing.InAppBillingService;
import com.quarebex.otherapps.OtherAppsServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

// The start: launches Main under Robolectric, the Android host here, with the billing stand-in bound
// for Google Play's billing service and the app pointed at the other apps stand-in serving
// stubs/otherapps/apps.txt, and writes its screen to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static void bindBilling(InAppBillingService billing) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
    }

    static void serveOtherApps(Path apps) throws IOException {
        // Port 0 lets the system choose a free port, and the port actually bound is read back from
        // the server.
        int port = OtherAppsServer.start(apps, 0).getAddress().getPort();
        System.setProperty("apps.server", "http://127.0.0.1:" + port);
    }

    @Test
    public void start() throws Exception {
        bindBilling(new InAppBillingService());
        serveOtherApps(Paths.get("stubs/otherapps/apps.txt"));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
