/*
 * Builds a scale animation of a view through chained setters, then plays it on start. The view's X
 * and Y scale move together from 1 to 1.2. The duration, repeat count and repeat mode are read
 * only when start runs.
 */
package alrimex.com.bioscan.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Pulses a view: it grows a little and back, as often and as long as set.
 */
public class PulseAnimation {
    /**
     * Must be set through with() before start(), since the animator targets this view.
     */
    private View view;
    /**
     * Duration is in milliseconds (300 by default); repeatCount and repeatMode are 0 until set.
     */
    private int duration = 300, repeatCount, repeatMode;

    public static PulseAnimation create() {
        return new PulseAnimation();
    }

    public PulseAnimation with(View view) {
        this.view = view;
        return this;
    }

    public PulseAnimation setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PulseAnimation setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public PulseAnimation setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * With repeatCount 0 the view goes from 1 to 1.2 once and keeps the end scale. It returns to 1
     * only on a repeat in ValueAnimator.REVERSE mode.
     */
    public void start() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f));
        animator.setDuration(duration);
        animator.setRepeatCount(repeatCount);
        animator.setRepeatMode(repeatMode);
        animator.start();
    }
}
