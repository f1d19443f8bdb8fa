/*
 * Draws a filled circle with an outer ring behind the TextView's text, sized to the larger side of
 * the view. The setters turn color strings and a dp width into paint values.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {
    int strokeColor;
    int solidColor;
    private float strokeWidth;

    public CircularTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    public void draw(Canvas canvas) {

        Paint circlePaintFill = new Paint();
        circlePaintFill.setColor(solidColor);
        circlePaintFill.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint circlePaintStroke = new Paint();
        circlePaintStroke.setColor(strokeColor);
        circlePaintStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        // Example: a 40 by 60 view gives diameter 60 and radius 30, so the circle is centred at
        // (30, 30).
        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        // Squares the view from inside draw so that later layouts match the circle.
        if (h != w) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }

        canvas.drawCircle(radius, radius, radius, circlePaintStroke);
        // Drawing the fill strokeWidth pixels smaller leaves a visible ring of strokeColor. With a
        // width of 0 the fill covers the ring entirely.
        canvas.drawCircle(radius, radius, radius - strokeWidth, circlePaintFill);

        super.draw(canvas);
    }

    public void setSolidColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.solidColor = Color.parseColor(color);
    }

    /**
     * Converts dp to pixels: 2 dp at density 3.0 gives 6 px.
     */
    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        this.strokeWidth = (float) dp * scale;
    }

    public void setStrokeColor(String color) {
        this.strokeColor = Color.parseColor(color);
    }
}
