/*
 * A view, normally hidden, that fades in a dark rounded panel while pressed and fires a long click
 * if the press is held long enough. Touch events in dispatchTouchEvent drive setHighlighted, which
 * animates mAlpha; onDraw reads mAlpha to set the panel's opacity. When the view's params are
 * WindowManager.LayoutParams, setHighlighted also sets the window's own alpha through
 * mWindowManager: 1 while a fade runs, 0 once a fade-out completes. onMeasure sizes the view from
 * the real display size and mSizeFactor, and attach or detach resets everything to the hidden
 * state.
 */
package com.norrelio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

public class AppUnlock extends View
{
    private static final String TAG = "AppUnlock";
    private static final boolean DEBUG = false;

    /**
     * While true, AT_MOST limits from the parent are skipped, so only the screen-derived caps in
     * onMeasure bound the size.
     */
    static private boolean IGNORE_MEASURE_SPEC_AT_MOST = true;

    static private final float DEFAULT_STROKE_WIDTH_DIP = 2;
    static private final float MAX_STROKE_WIDTH_RATIO = 0.2f;

    /**
     * Milliseconds the press must last before the posted callback calls performLongClick.
     */
    static private final long LONG_TOUCH_THRESHOLD = 5000;

    static private final float DEFAULT_RADIUS_BASE_DIP = 16;
    static private final float MAX_RADIUS_BASE_RATIO = 0.125f;

    private WindowManager mWindowManager;

    private Runnable mLongTouchCallback;
    private boolean mTouched;
    private float mClickX;
    private float mClickY;

    /**
     * Durations for a full 0-to-1 change; setHighlighted scales them by the distance left, e.g.
     * fading in from 0.4 takes (1 - 0.4) * 5000 = 3000 ms.
     */
    static private final long TRANSITION_IN_DURATION = 5000;
    static private final long TRANSITION_OUT_DURATION = 500;

    private Animator mAnimator;
    private float mAlpha;

    static private final float DEFAULT_SIZE_FACTOR = 1.0f / 15.0f;

    private Display mDisplay;
    private Resources mResources;

    private float mSizeFactor;

    /**
     * Values above 1 are clamped to 1 and values of 0 or less fall back to DEFAULT_SIZE_FACTOR in
     * onMeasure; requestLayout makes the new factor take effect.
     */
    public void setSizeFactor(float factor)
    {
        mSizeFactor = factor;
        requestLayout();
    }

    /**
     * Null unless the view was added to a window with WindowManager params, e.g. before attachment
     * or when placed in an ordinary layout.
     */
    private WindowManager.LayoutParams getWindowLayoutParams()
    {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) lp
                : null;
    }

    /**
     * Returns to the idle state: no animation, not touched, nothing drawn, window fully
     * transparent. A long-touch callback already posted does nothing while mTouched stays false.
     */
    private void reset()
    {
        cancelAnimator();

        mTouched = false;
        mAlpha = 0;

        WindowManager.LayoutParams params = getWindowLayoutParams();
        // Skipped before attachment (no params) and when already transparent, which avoids a
        // needless window update.
        if (params != null && params.alpha != 0)
        {
            params.alpha = 0;
            mWindowManager.updateViewLayout(this, params);
        }
    }

    private void cancelAnimator()
    {
        if (mAnimator != null)
        {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    /**
     * The fade starts from the current mAlpha, so reversing mid-fade continues from where it is.
     * Without window params there is no window to show or hide, so the value jumps at once.
     */
    private void setHighlighted(boolean highlighted)
    {
        final float toAlpha = highlighted ? 1 : 0;
        final WindowManager.LayoutParams params = getWindowLayoutParams();

        cancelAnimator();
        float fromAlpha = mAlpha;
        if (fromAlpha != toAlpha)
        {
            if (params == null)
            {
                mAlpha = toAlpha;
                invalidate();
                return;
            }

            ValueAnimator animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);

            animator.addUpdateListener(animation ->
            {
                // onDraw reads mAlpha, so every step redraws with the new opacity.
                mAlpha = (float) animator.getAnimatedValue();
                invalidate();
            });

            animator.addListener(new Animator.AnimatorListener()
            {
                // ValueAnimator.cancel reports onAnimationCancel and then onAnimationEnd; this
                // flag keeps an interrupted fade-out from hiding the window after a new fade-in
                // has taken over.
                private boolean canceled = false;
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // The window is made fully opaque for either direction, so the visible fade
                    // comes only from mAlpha in onDraw.
                    if (params.alpha != 1)
                    {
                        params.alpha = 1;
                        mWindowManager.updateViewLayout(AppUnlock.this, params);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The window is hidden only when a fade-out runs to its end.
                    if (!canceled && toAlpha == 0)
                    {
                        params.alpha = 0;
                        mWindowManager.updateViewLayout(AppUnlock.this, params);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    canceled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });

            if (fromAlpha < toAlpha)
            {
                animator.setDuration((long)((toAlpha - fromAlpha) * TRANSITION_IN_DURATION));
            }
            else
            {
                animator.setDuration((long) ((fromAlpha - toAlpha) * TRANSITION_OUT_DURATION));
            }
            animator.setInterpolator(new LinearInterpolator());
            mAnimator = animator;
            animator.start();
        }
    }

    /**
     * The overload with coordinates exists from Android N; older versions fall back to the plain
     * long click.
     */
    @Override
    public boolean performLongClick(float x, float y)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return super.performLongClick(x, y);
        }
        else
        {
            return super.performLongClick();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Starting hidden on each attach keeps a fresh window from showing a stale highlight.
        reset();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Cancels a running animation so its listener does not update a window the view has left.
        reset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // -1 marks a dimension not fixed by an EXACTLY spec.
        int width = -1;
        int height = -1;
        Point screenSize = new Point();

        float factor = Math.min(mSizeFactor, 1);
        int suggestedMinimumWidth = getSuggestedMinimumWidth();
        int suggestedMinimumHeight = getSuggestedMinimumHeight();

        // The real size includes system decorations, so the view scales with the whole physical
        // screen.
        mDisplay.getRealSize(screenSize);
        if (factor <= 0)
        {
            factor = DEFAULT_SIZE_FACTOR;
        }

        int suggestedWidth = screenSize.x;
        int suggestedHeight = screenSize.y;

        int desiredWidth = (int)Math.ceil(screenSize.x * factor);
        int desiredHeight= (int)Math.ceil(screenSize.y * factor);

        switch (MeasureSpec.getMode(widthMeasureSpec))
        {
            case MeasureSpec.UNSPECIFIED:
            {
                break;
            }

            case MeasureSpec.AT_MOST:
            {
                if (!IGNORE_MEASURE_SPEC_AT_MOST)
                {
                    suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
                }
                break;
            }

            case MeasureSpec.EXACTLY:
            {
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            }
        }
        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
            case MeasureSpec.UNSPECIFIED:
            {
                break;
            }

            case MeasureSpec.AT_MOST:
            {
                if (!IGNORE_MEASURE_SPEC_AT_MOST)
                {
                    suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
                }
                break;
            }

            case MeasureSpec.EXACTLY:
            {
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            }
        }

        // With neither side fixed, the view is square on the larger desired side and capped at
        // half the screen per axis. Example: 1080x2400 screen, factor 1/15 gives 72x160, squared
        // to 160x160, under caps 540x1200.
        if (width < 0 && height < 0)
        {
            suggestedWidth = Math.min(suggestedWidth, screenSize.x / 2);
            suggestedHeight = Math.min(suggestedHeight, screenSize.y / 2);

            desiredWidth = Math.max(desiredWidth, desiredHeight);
            desiredHeight = desiredWidth;
        }

        // A fixed side is used as given; a free side is at least the suggested minimum, then
        // capped. With width EXACTLY 200 on the screen above, the height becomes min(max(minH,
        // 160), 2400) = 160, assuming minH is below 160.
        width = width < 0 ? Math.min(Math.max(suggestedMinimumWidth, desiredWidth), suggestedWidth) : width;
        height = height < 0 ? Math.min(Math.max(suggestedMinimumHeight, desiredHeight), suggestedHeight) : height;

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    public AppUnlock(Context context)
    {
        super(context);
        init(context);
    }

    public AppUnlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AppUnlock(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors; mDisplay is what onMeasure reads the screen size from.
     */
    private void init(Context context)
    {
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        mResources = context.getResources();
        mDisplay = mWindowManager.getDefaultDisplay();

        mLongTouchCallback = new Runnable() {
            @Override
            public void run()
            {
                // Skips the long click if the press ended before the delay expired.
                if (mTouched)
                {
                    performLongClick(mClickX, mClickY);
                }
            }
        };

        // Zero selects DEFAULT_SIZE_FACTOR in onMeasure.
        mSizeFactor = 0;

        reset();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A second ACTION_DOWN while pressed neither restarts the fade nor reposts the
                // callback.
                if (!mTouched)
                {
                    setHighlighted(true);
                    mTouched = true;

                    mClickX = event.getX();
                    mClickY = event.getY();
                    // The press position is kept so the long click reports where the finger went
                    // down.
                    postDelayed(mLongTouchCallback, LONG_TOUCH_THRESHOLD);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                setHighlighted(false);
                mTouched = false;
                // Removing the callback stops a released press from later counting as a long
                // click.
                removeCallbacks(mLongTouchCallback);
                break;
            }
        }

        // Every event is consumed and super is never called, so this view's own touch listeners
        // and onTouchEvent get no events.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The corner base is the smaller of 1/8 of the shorter side and 16dp, and the stroke is at
        // most 20% of it. At density 2 on a 160x160 view: base min(20, 32) = 20, stroke min(4, 4)
        // = 4, radius 16, offset 1.5.
        float desiredRadius = Math.min(Math.min(getWidth(), getHeight()) * MAX_RADIUS_BASE_RATIO, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS_BASE_DIP, mResources.getDisplayMetrics()));
        float desiredWidth = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DIP, mResources.getDisplayMetrics()), desiredRadius * MAX_STROKE_WIDTH_RATIO);
        float radius = desiredRadius - desiredWidth;
        // Insets the rect by about half the stroke so the outline stays inside the view bounds.
        float offset = Math.max(0, desiredWidth - 1) * 0.5f;

        RectF rect = new RectF(offset, offset, getWidth() - offset, getHeight() - offset);

        // At full highlight the panel reaches alpha 0xe0, not fully opaque.
        int alpha = (int) (mAlpha * 0xe0);
        int strokeColor = Color.argb(
                alpha, 0x40, 0x40, 0x40);
        int backgroundColor = Color.argb(
                alpha, 0x20, 0x20, 0x20);
        // The gradient spans the top half and MIRROR reflects it, so the lighter stroke tone
        // shades both the top and bottom edges.
        Shader shader = new LinearGradient(
                0, 0, 0, getHeight() * 0.5f,
                new int[] { strokeColor, backgroundColor, backgroundColor }, new float[] { 0, 0.25f, 1 },
                Shader.TileMode.MIRROR);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(desiredWidth);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        // The first pass fills with the gradient shader.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        // The shader must be cleared, or the outline would be painted with the gradient instead of
        // the stroke color.
        paint.setShader(null);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
