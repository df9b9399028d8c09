/*
 * Checks, under Robolectric, which intent each menu and drawer action of Main starts and how the
 * screen changes. Robolectric records started intents instead of launching them, and
 * getNextStartedActivity takes them in order. Drawer actions go through fromDrawer. It opens the
 * drawer, fires the item, lets the close animation run out, checks that the drawer shut and
 * returns the intent.
 */
package com.quarebex.quadraticequationsolver;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own Main. setup takes that
     * Main through create, start and resume before the drawer is looked up.
     */
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

    // the drawer slides closed as it is drawn; Robolectric does not draw, so the test moves it on
    void settle() {
        // A hundred steps of 10 ms give the close animation one second of looper time to finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawer.computeScroll();
        }
    }

    Intent fromDrawer(int id) {
        // Opening without animation leaves the drawer open at once, so only the closing needs
        // settle.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateApp() {
        shadowOf(main).clickMenuItem(R.id.rate_app);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.quarebex.quadraticequationsolver", started.getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.quarebex.quadraticequationsolver";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves. Only the web address has a resolver now, so the second click has
        // to fall back to it.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.rate_app);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void emailWebsiteShare() {
        // Email and share are started wrapped in a chooser, so the inner intent is read from
        // EXTRA_INTENT. The website intent is started directly.
        Intent email = fromDrawer(R.id.email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"contact@developer.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent website = fromDrawer(R.id.website);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.developer.example", website.getDataString());

        Intent share = fromDrawer(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Let me recommend you this application"));
    }

    @Test
    public void home() {
        // Solving 1, 2, 1 fills input1 and the first result container, so finding both empty shows
        // that home reset the screen.
        MainTest.solve(main, "1", "2", "1");
        shadowOf(main).clickMenuItem(R.id.home);
        assertEquals("", ((EditText) main.findViewById(R.id.input1)).getText().toString());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.container1)).getChildCount());
    }

    @Test
    public void back() {
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer; the second finishes Main.
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
