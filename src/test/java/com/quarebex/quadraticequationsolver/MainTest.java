/*
 * Drives Main's solver screen. solve types the three coefficients and presses calculate. formulas
 * joins the TeX of each MathView in a result container, one per line, so tests can match the shown
 * steps by text. The graph test draws with native graphics and reads pixels back. solve is static
 * so that ActionsTest can reuse it.
 */
package com.quarebex.quadraticequationsolver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.github.kexanie.library.MathView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Main main;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    static void solve(Main main, String a, String b, String c) {
        ((EditText) main.findViewById(R.id.input1)).setText(a);
        ((EditText) main.findViewById(R.id.input2)).setText(b);
        ((EditText) main.findViewById(R.id.input3)).setText(c);
        main.findViewById(R.id.calculateButton).performClick();
    }

    String formulas(int id) {
        // Both result containers are looked up inside containerA.
        LinearLayout container = main.containerA.findViewById(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            text.append(((MathView) container.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void start() {
        for (int id : new int[]{R.id.input1, R.id.input2, R.id.input3, R.id.calculateButton, R.id.result}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertNotNull(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue(main.findViewById(R.id.adView).isShown());
    }

    @Test
    public void solve() {
        // For 1, -3, 2: D = 9 - 8 = 1 and the roots are (3 ± 1) / 2 = 1 and 2. The vertex is x =
        // 3/2 = 1.5, y = 2.25 - 4.5 + 2 = -0.25.
        solve(main, "1", "-3", "2");
        assertTrue(formulas(R.id.container1).contains("D = 1\\)\n"));
        assertTrue(formulas(R.id.container1).endsWith("\\(x_1: 1, x_2: 2\\)\n"));
        assertTrue(formulas(R.id.container2).endsWith("\\((1.5;-0.25)\\)\n"));

        // 1, 2, 1 gives D = 0 and the single root -2/2 = -1.
        solve(main, "1", "2", "1");
        assertTrue(formulas(R.id.container1).endsWith("\\(x: -1\\)\n"));

        // 1, 2, 5 gives D = 4 - 20 = -16, so there is no root, but the vertex (-1; 4) is still
        // shown.
        solve(main, "1", "2", "5");
        assertTrue(formulas(R.id.container1).endsWith("\\(D < 0, no solution\\)\n"));
        assertTrue(formulas(R.id.container2).endsWith("\\((-1;4)\\)\n"));

        // A coefficient that is not a number leaves both containers empty and sets the static a to
        // NaN.
        solve(main, "1", "x", "1");
        assertEquals("", formulas(R.id.container1) + formulas(R.id.container2));
        assertTrue(Double.isNaN(Main.a));
    }

    int pixel(Graph graph, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(x, y);
        // Each channel is cut to 0 or 255 at 128, so anti-aliased edges compare as plain colours.
        // For example, 200 / 128 = 1 gives 255, and 100 / 128 = 0 gives 0.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graph() {
        solve(main, "1", "-3", "2");
        main.findViewById(R.id.graph).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Graph graph = main.graph;
        LinearLayout result = main.findViewById(R.id.result);
        assertSame(graph, ((LinearLayout) result.getChildAt(0)).getChildAt(0));
        // The view is 20 units wide, with the origin at its centre. Screen y grows downward, so a
        // vertex y of -0.25 lies unit / 4 below y0.
        int unit = graph.getWidth() / 20, x0 = graph.getWidth() / 2, y0 = graph.getHeight() / 2;
        // the vertex (1.5; -0.25) and the red y axis
        assertEquals(Color.BLACK, pixel(graph, x0 + unit * 3 / 2, y0 + unit / 4));
        assertEquals(Color.RED, pixel(graph, x0, unit * 3 / 2));

        long now = SystemClock.uptimeMillis();
        // The test expects a drag of one unit to the right to shift the drawing two units. The old
        // vertex spot turns white, and the curve appears 2 units further right.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + unit, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + unit, 100, 0));
        assertEquals(Color.WHITE, pixel(graph, x0 + unit * 3 / 2, y0 + unit / 4));
        assertEquals(Color.BLACK, pixel(graph, x0 + unit * 3 / 2 + 2 * unit, y0 + unit / 4));
        // -1 is a coefficient like any other: the vertex (1.5; -3.25)
        solve(main, "1", "-3", "-1");
        assertEquals(Color.BLACK, pixel(graph, x0 + unit * 3 / 2 + 2 * unit, y0 + unit * 13 / 4));

        // Calculate swaps the graph out and puts containerA back as the first child of result.
        main.findViewById(R.id.calculate).performClick();
        assertSame(main.containerA, result.getChildAt(0));
    }
}
