/*
 * Exercises Main's in-app purchase path with InAppBillingService bound as Google Play's billing
 * service. launch binds it, starts Main and waits for the first price to be filled in off the test
 * thread. It then drains the main looper. Purchases are fed straight into onActivityResult with
 * request code 1001 and a JSON body naming the product. The pro state lives in the static
 * HLib.hasProVersion and the "data" preferences.
 */
package com.quarebex.quadraticequationsolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    InAppBillingService billing = new InAppBillingService();

    ActivityController<Main> launch() throws InterruptedException {
        Start.bindBilling(billing);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // The loop runs up to 500 rounds of 10 ms. It stops as soon as prices[0] is non-empty, or
        // after about five seconds, and the asserts that follow catch a price that never came.
        for (int i = 0; i < 500 && controller.get().mLib.iapHandler.prices[0].isEmpty(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    Intent purchase(String sku) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    SharedPreferences data(Main main) {
        return main.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void upgradeToPro() throws Exception {
        billing.price("upgrade.pro", "1.99");
        ActivityController<Main> controller = launch();
        Main main = controller.get();
        // The bound service answers every buy request with billing unavailable, so the click shows
        // exactly one error toast.
        shadowOf(main).clickMenuItem(R.id.upgrade_to_pro);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // A result for another product and a cancelled result each add one toast, which makes
        // three, and neither grants pro.
        main.onActivityResult(1001, Activity.RESULT_OK, purchase("other.product"));
        main.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("upgrade.pro"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(HLib.hasProVersion);
        assertTrue(main.findViewById(R.id.adView).isShown());

        // Only an OK result for upgrade.pro stores hasPro and the price. It also recreates Main,
        // so the controller now holds a new activity that has no ad view.
        main.onActivityResult(1001, Activity.RESULT_OK, purchase("upgrade.pro"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(data(main).getBoolean("hasPro", false));
        assertEquals("1.99", data(main).getString("price", ""));
        assertNotSame(main, controller.get());
        assertNull(controller.get().findViewById(R.id.adView));

        shadowOf(controller.get()).clickMenuItem(R.id.upgrade_to_pro);
        // Once pro is granted, the menu item adds no toast, so the count stays at three.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void restoreAndPrices() throws Exception {
        billing.own("upgrade.pro");
        billing.price("upgrade.pro", "1.99");
        Main main = launch().get();
        assertEquals("1.99", main.mLib.iapHandler.prices[0]);
        assertTrue(data(main).getBoolean("hasPro", false));

        // With the static flag cleared, the next Main must set it again during setup, and that
        // Main has no ad view.
        HLib.hasProVersion = false;
        Main later = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(HLib.hasProVersion);
        assertNull(later.findViewById(R.id.adView));
    }
}
