/*
 * Animates a ProgressBar between two values by linear interpolation over the animation's
 * interpolated time.
 */
package app.bible.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;

    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // E.g. from 20 to 80 at interpolatedTime 0.5 gives 20 + 60 * 0.5 = 50.
        float value = from + (to - from) * interpolatedTime;
        // The cast truncates, so 49.9 becomes 49.
        progressBar.setProgress((int) value);
    }

}
