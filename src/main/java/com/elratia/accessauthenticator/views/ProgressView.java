/*
 * Draws a bar kept in step with the wall clock's 30-second periods: in one period the bar grows
 * downward from the top, and in the next it shrinks from the top until empty. An ObjectAnimator
 * drives progress through setProgress, which redraws, and a handler callback starts a fresh
 * animation at each period boundary. Detaching cancels both, and attaching restarts them.
 */
package com.elratia.accessauthenticator.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elratia.accessauthenticator.R;

public class ProgressView extends View {

    private Paint paint;
    private float progress;
    /**
     * True when the current time lies in the first 30 seconds of a 60-second cycle; it selects
     * which edge of the bar onDraw keeps fixed.
     */
    private boolean firstHalf;
    private ObjectAnimator animator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            startAnimation();
        }
    };

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // Only this constructor sets the darker background behind the bar.
        int color = getContext().getResources().getColor(R.color.colorPrimaryDark);
        this.setBackgroundColor(color);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        int color = getContext().getResources().getColor(R.color.colorPrimary);
        paint.setColor(color);

        startAnimation();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void startAnimation() {
        long duration = 30000; // 30 seconds

        long current = System.currentTimeMillis();
        // At 65000 ms, 65000 % 30000 = 5000 ms have elapsed, so 25000 ms remain and progress
        // animates from about 0.167 to 1 over 25 s. 65000 % 60000 also equals 5000, so firstHalf
        // is true.
        long timeRemaining = duration - (current % duration);
        float percentage = (float) timeRemaining / duration;

        firstHalf = (current % duration) == (current % (duration * 2));

        // The animator finds setProgress through the property name "progress", so renaming that
        // method stops the animation.
        animator = ObjectAnimator.ofFloat(this, "progress", 1 - percentage, 1);
        animator.setDuration(timeRemaining);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        handler.postDelayed(restart, timeRemaining);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Started again after onDetachedFromWindow stopped it.
        if (animator == null) startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(restart);
        // Nulling the animator lets onAttachedToWindow tell a stopped view from one whose
        // constructor already started it.
        animator.cancel();
        animator = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        float height = getHeight();
        float progressPx = progress * height;
        int start, stop;

        if (firstHalf) {
            start = 0;
            stop = (int) progressPx;
        }
        else { // second half
            start = (int) progressPx;
            stop = (int) height;
        }

        canvas.drawRect(0, start, width, stop, paint);
    }
}
