/*
 * Draws a pannable plot of the quadratic a·s²+b·s+c over a labelled grid, reading the coefficients
 * from Main's static fields. onDraw picks up the canvas size after a resize, draws grid lines one
 * cell apart with value labels, colours the lines nearest the origin red, then joins one point per
 * pixel column into the curve. onTouchEvent moves the pan offsets sx and sy while a finger drags
 * and requests a redraw.
 */
package com.quarebex.quadraticequationsolver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class Graph extends View {
    Paint paint = new Paint();
    /**
     * Set by onSizeChanged so onDraw re-reads the clip bounds; nothing here clears it.
     */
    boolean mSizeChanged;
    Rect bounds = new Rect();

    int w = 1;
    int h = 1;
    /**
     * One grid cell is w*scale*gridStep pixels, e.g. 54 px on a 1080-px-wide view with the
     * defaults.
     */
    double scale = 1;
    double gridStep = 0.05;
    /**
     * sx and sy are the pan offset in pixels; oX and oY hold the last touch point, with 0 meaning
     * no drag is active.
     */
    double sx = 0, sy = 0;
    float oX = 0, oY = 0;

    public Graph(Context context) {
        super(context);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height is measured from the width
        // constraint.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if ((mSizeChanged)) {
            canvas.getClipBounds(bounds);
            w = bounds.right;
            h = bounds.bottom;
        }

        double l = scale * gridStep;
        // Starting at the offset modulo one cell makes the grid scroll with the curve, e.g. sx=130
        // with a 54-px cell gives startX=22.
        float startX = (float) (sx % (w * l));
        float startY = (float) (sy % (w * l));

        paint.setStrokeWidth(3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTextSize((float) (w * l / 2));
        canvas.drawColor(Color.WHITE);

        for (float i = startX; i < startX + w; i += w * l) {
            // The origin column sits at w/2+sx, so only a line within half a cell of it is drawn
            // red.
            if (Math.abs((i - w / 2) - sx) < w * l / 2) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.LTGRAY);
            }
            canvas.drawLine(i, 0, i, h, paint);

            paint.setColor(Color.BLACK);
            // Label is the cell count from the origin times scale, to one decimal, e.g. w=1080,
            // cell 54, sx=0, i=594 gives "1".
            canvas.drawText(rnd((i - w / 2 - sx) / (w * l) * scale), i, h * 0.98F, paint);
        }
        for (float i = startY; i < startY + h; i += h * l) {
            if (Math.abs((i - h / 2) - sy) < w * l / 2) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.LTGRAY);
            }
            canvas.drawLine(0, i, w, i, paint);

            paint.setColor(Color.BLACK);
            // Negated because screen y grows downward while plotted values grow upward.
            canvas.drawText(rnd(-(i - h / 2 - sy) / (h * l) * scale), w * 0.98F, i, paint);
        }

        paint.setStrokeWidth(4);
        double a = Main.a;
        double b = Main.b;
        double c = Main.c;

        if (!Double.isNaN(a) && !Double.isNaN(b) && !Double.isNaN(c)) {
            // -4535 marks that no previous point has been drawn yet
            float oldX = -4535, oldY = -4535;
            // x is the pixel offset from the origin column, so x+w/2+sx is the screen column.
            for (int x = -w / 2 - (int) sx; x < w / 2 - (int) sx; x++) {
                double s = x / (w * l);
                // Pixels become units via the cell size, then the value maps back and is negated,
                // e.g. a=1, b=c=0, x=54 gives curY=-54.
                double curY = -(a * s * s + b * s + c) * (w * l) / scale;
                // The first column seeds the previous point, so its segment has zero length.
                if ((oldX == -4535) && (oldY == -4535)) {
                    oldX = x + w / 2;
                    oldY = (float) (h / 2 + curY);
                }
                canvas.drawLine((float) (oldX + sx), (float) (oldY + sy), (float) (x + w / 2 + sx), (float) (h / 2 + curY + sy), paint);
                oldX = x + w / 2;
                oldY = (float) (h / 2 + curY);
            }
        }
    }

    String rnd(double val) {
        return HLib.simpleFormat(val, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                oX = x;
                oY = y;
                return true;
            case MotionEvent.ACTION_UP:
                oX = 0;
                oY = 0;
                return true;
            case MotionEvent.ACTION_MOVE:

                // A touch exactly on x=0 or y=0 looks the same as no active drag and does not pan.
                if (oX > 0 && oY > 0) {
                    // With the defaults the offset moves twice the finger travel: 10 px gives
                    // 10/0.05/10 = 20.
                    sx += (x - oX) / (scale * gridStep) / 10;
                    sy += (y - oY) / (scale * gridStep) / 10;
                    invalidate();
                }

                oX = x;
                oY = y;
                return true;
        }
        return false;
    }
}
