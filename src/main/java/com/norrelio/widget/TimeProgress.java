/*
 * Draws a circular progress indicator: a filled disc with a stroked arc whose start and sweep
 * angles are driven by animators through the two public Property objects. restart() builds a
 * two-step sequential AnimatorSet. The first step is a decelerating transition from the current
 * angles. The second is either an endlessly repeating spinner, or a linear fill to a full circle
 * timed to end at the reference time plus the timeout. Each frame invalidates the view so onDraw
 * repaints from mStartAngle and mSweepAngle, and a set that ends without being canceled calls the
 * OnTimeoutCallback. Setters only change state, so they take effect on the next start() or
 * restart().
 */
package com.norrelio.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * A circular progress view that can animate progress and time-out.
 */
public class TimeProgress extends View {

    /**
     * Interface definition for a function to be invoked when progress animation has timed-out.
     */
    public interface OnTimeoutCallback {
        void onTimeout(TimeProgress widget);
    }

    /**
     * setValue only stores the angle and does not invalidate; the repaint comes from the update
     * listener that restart() adds to each animator.
     */
    public static final
    Property<TimeProgress, Float> START_ANGLE = new FloatProperty<TimeProgress>("startAngle") {
        @Override
        public void setValue(TimeProgress object, float value) {
            object.mStartAngle = value;
        }

        @Override
        public Float get(TimeProgress object) {
            return object.mStartAngle;
        }
    };

    public static final
    Property<TimeProgress, Float> SWEEP_ANGLE = new FloatProperty<TimeProgress>("sweepAngle") {
        @Override
        public void setValue(TimeProgress object, float value) {
            object.mSweepAngle = value;
        }

        @Override
        public Float get(TimeProgress object) {
            return object.mSweepAngle;
        }
    };

    private static final boolean DEBUG = false;
    private static final String TAG = "TimeProgress";
    /**
     * Arc length in degrees of the spinning segment in indeterminate mode.
     */
    private static final float INDETERMINATE_SWEEP_ANGLE = 30;
    private static final long INDETERMINATE_DURATION = 2000;
    /**
     * Upper bound in milliseconds for the first, decelerating step of restart().
     */
    private static final long TRAINSITION_DURATION = 1000;

    private Paint mFill;
    private Paint mStroke;
    private AnimatorSet mAnimatorSet;
    private boolean mIndeterminate;
    private long mTimeout;
    /**
     * elapsedRealtime() at the last actual change of mIndeterminate; restart() counts the timeout
     * from this moment.
     */
    private long mReferenceTime;
    private Animator.AnimatorListener mAnimatorListener;
    private OnTimeoutCallback mOnTimeoutCallback;

    private float mStartAngle;
    private float mSweepAngle;
    /**
     * Set on detach if the animation was running, so onAttachedToWindow knows whether to restart
     * it.
     */
    private boolean mRunningBeforeDetach;

    public TimeProgress(Context context) {
        super(context);
        reset();
    }

    public TimeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public TimeProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reset();
    }

    /**
     * Restores indeterminate mode with no timeout, rebuilds both paints, cancels any animation and
     * zeroes the angles; the timeout callback is kept. From the constructors, stop() sees a null
     * mAnimatorSet and does nothing.
     */
    public void reset() {
        mIndeterminate = true;
        mTimeout = 0;
        mReferenceTime = 0;

        mStroke = new Paint();
        mStroke.setAntiAlias(true);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeCap(Paint.Cap.ROUND);
        mStroke.setColor(Color.argb(255, 255, 255, 255));

        mFill = new Paint();
        mFill.setAntiAlias(true);
        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(Color.argb(255, 64, 64, 64));

        stop();

        // AnimatorSet.cancel() also delivers onAnimationEnd after onAnimationCancel, so mCanceled
        // keeps stop() and detaching from reporting a timeout; only a natural end calls the
        // callback.
        mAnimatorListener = new Animator.AnimatorListener() {

            private boolean mCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                mCanceled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled && mOnTimeoutCallback != null) {
                    mOnTimeoutCallback.onTimeout(TimeProgress.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        mStartAngle = 0;
        mSweepAngle = 0;

        invalidate();
    }

    public void restart() {
        stop();
        ObjectAnimator banim;
        ObjectAnimator eanim;
        // The mTimeout <= 0 check also keeps the division by mTimeout below from seeing zero.
        // This branch's second animator repeats forever, so the set never ends on its own and the
        // timeout callback never fires here.
        if (mIndeterminate || mTimeout <= 0) {
            banim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(START_ANGLE, mStartAngle, 360),
                    PropertyValuesHolder.ofFloat(SWEEP_ANGLE, mSweepAngle,
                            INDETERMINATE_SWEEP_ANGLE, INDETERMINATE_SWEEP_ANGLE))
                    .setDuration(TRAINSITION_DURATION);
            eanim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(START_ANGLE, 0, 360),
                    PropertyValuesHolder.ofFloat(SWEEP_ANGLE,
                            INDETERMINATE_SWEEP_ANGLE, INDETERMINATE_SWEEP_ANGLE))
                    .setDuration(INDETERMINATE_DURATION);
            eanim.setRepeatCount(ValueAnimator.INFINITE);
            eanim.setRepeatMode(ValueAnimator.RESTART);
        } else {
            // Example: timeout 5000 ms set 1000 ms ago gives remaining 4000, duration 1000,
            // durationC 3000, sweepAngle (5000-3000)*360/5000 = 144. If the deadline has already
            // passed, both durations are 0, sweepAngle is 360, and the set ends at once, firing
            // the callback.
            long remaining = Math.max(0, (mReferenceTime + mTimeout) - SystemClock.elapsedRealtime());
            long duration = Math.min(remaining, TRAINSITION_DURATION);
            long durationC = remaining - duration;
            float sweepAngle = (mTimeout - durationC) * 360.0f / mTimeout;
            // The sweep passes through INDETERMINATE_SWEEP_ANGLE as a middle keyframe. The start
            // angle ends at 360, which draws the same as the 0 the second animator begins from.
            banim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(START_ANGLE, mStartAngle, 360),
                    PropertyValuesHolder.ofFloat(SWEEP_ANGLE, mSweepAngle,
                            INDETERMINATE_SWEEP_ANGLE, sweepAngle))
                    .setDuration(duration);
            // Holds the arc start at the top and grows the sweep linearly so it closes the circle
            // exactly when the remaining time runs out.
            eanim = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(START_ANGLE, 0, 0),
                    PropertyValuesHolder.ofFloat(SWEEP_ANGLE,
                            sweepAngle, 360))
                    .setDuration(durationC);
        }
        banim.setInterpolator(new DecelerateInterpolator());
        banim.addUpdateListener(this::onAnimationUpdate);
        eanim.setInterpolator(new LinearInterpolator());
        eanim.addUpdateListener(this::onAnimationUpdate);
        mAnimatorSet = new AnimatorSet();
        // The second animator starts only after the first ends, and the set's end, which triggers
        // the timeout, follows the second.
        mAnimatorSet.playSequentially(banim, eanim);
        mAnimatorSet.addListener(mAnimatorListener);
        mAnimatorSet.start();
    }

    public void start() {
        restart();
    }

    public void stop() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * The reference time is refreshed only on a real change, so repeating the same value does not
     * restart the countdown.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (mIndeterminate != indeterminate) {
            mIndeterminate = indeterminate;
            mReferenceTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Changing the timeout does not move mReferenceTime, so the new value is measured from the
     * last mode change.
     */
    public void setTimeout(long timeout) {
        if (mTimeout != timeout) {
            mTimeout = timeout;
        }
    }

    public void setOnTimeoutCallback(OnTimeoutCallback callback) {
        mOnTimeoutCallback = callback;
    }

    protected void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunningBeforeDetach) {
            mRunningBeforeDetach = false;
            restart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Read before stop() clears mAnimatorSet.
        mRunningBeforeDetach = mAnimatorSet != null && mAnimatorSet.isStarted();
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // Example: a 200×100 view gives radius 47.5 and stroke width 2.375, leaving a small margin
        // so the stroke stays inside the bounds.
        float radius = Math.min(w, h) * 0.475f;

        mStroke.setStrokeWidth(0.05f * radius);

        canvas.drawCircle(cx, cy, radius, mFill);
        // Canvas angles start at three o'clock and run clockwise; subtracting 90 puts angle 0 at
        // twelve o'clock.
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                mStartAngle - 90, mSweepAngle, false, mStroke);
    }
}
