/*
 * Paints a filled circle in the given color with the text centered on it in bold white, as a round
 * letter icon. The circle is sized from the drawable's bounds, while text size and position come
 * from the canvas size, so they line up only when the bounds cover the canvas.
 */
package app.bible.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;

public class LetterIconDrawable extends ColorDrawable {
    private final String text;
    private final Paint textPaint;
    private final Paint circlePaint;
    private final Paint fillPaint;

    public LetterIconDrawable( String text, int backgroundColor) {
        // Color 0 is fully transparent, so ColorDrawable's own draw in draw() leaves nothing
        // visible under the circle.
        super(0);
        this.text = text;
        this.textPaint = new Paint();
        this.circlePaint = new Paint();
        fillPaint = new Paint();


        // -1 is 0xFFFFFFFF, opaque white.
        this.textPaint.setColor(-1);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setStyle(Style.FILL);
        this.textPaint.setTextAlign(Align.CENTER);

        this.circlePaint.setColor(backgroundColor);
        this.circlePaint.setStyle(Style.FILL);
        this.circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);


        this.fillPaint.setColor(-1);
        this.fillPaint.setStyle(Style.FILL);

    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The radius is half the bounds width, so in wide, non-square bounds the circle touches
        // the left and right edges and is centered vertically.
        canvas.drawCircle(this.getBounds().width() / 2, this.getBounds().height() / 2, this.getBounds().width() / 2, this.circlePaint);

        int xPos = canvas.getWidth() / 2;
        // Text height is 40% of the canvas height; a 100-pixel canvas gives size 40.
        this.textPaint.setTextSize((float) canvas.getHeight() / 2.5F);
        // ascent is negative, so subtracting half of descent + ascent lowers the baseline to
        // center the glyphs. With ascent -37 and descent 9: 50 - (-28 / 2) = 64.
        float yPos = (float) (canvas.getHeight() / 2) - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F;

        canvas.drawText(text, (float) xPos, yPos, this.textPaint);
    }

    /**
     * Only the text fades; the circle keeps its full alpha.
     */
    public void setAlpha(int alpha) {
        this.textPaint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        this.textPaint.setColorFilter(cf);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
