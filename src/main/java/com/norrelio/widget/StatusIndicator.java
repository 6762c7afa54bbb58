/*
 * Draws a circular status light that pulses while the view is attached to a window. Two animators,
 * running in step, cycle the two stops of a radial gradient between a dark translucent background
 * and their own on colors. Each animation update invalidates the view, and onDraw reads the
 * current colors to rebuild the gradient and paint the circle with an outline.
 */
package com.norrelio.widget;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

public class StatusIndicator extends View {
	private static final String TAG = "StatusIndicator";
	private static final boolean DEBUG = false;
	private static final int LIGHT1_ON_COLOR = Color.argb(255, 255, 255, 255);
	private static final int LIGHT2_ON_COLOR = Color.argb(255, 192, 192, 32);
	private static final int BACKGROUND_COLOR = Color.argb(224, 0, 0, 0);
	/**
	 * Half-period of the pulse: each animator moves from off to on in 500 ms, then reverses,
	 * without end.
	 */
	private static final long ON_OFF_DURATION = 500;

	private AnimatorSet mAnimatorSet;
	private ValueAnimator mLight1Color;
	private ValueAnimator mLight2Color;

	public StatusIndicator(Context context) {
		super(context);
		init();
	}

	public StatusIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StatusIndicator(Context context, AttributeSet attrs,
												 @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// ValueAnimator.ofArgb exists only from Lollipop onward; older releases get the same color
		// interpolation through ArgbEvaluator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mLight1Color = ValueAnimator.ofArgb(BACKGROUND_COLOR, LIGHT1_ON_COLOR);
		} else {
			mLight1Color = ValueAnimator.ofObject(new ArgbEvaluator(),
					BACKGROUND_COLOR, LIGHT1_ON_COLOR);
		}
		mLight1Color.setDuration(ON_OFF_DURATION);
		mLight1Color.setRepeatCount(ValueAnimator.INFINITE);
		mLight1Color.setRepeatMode(ValueAnimator.REVERSE);
		mLight1Color.addUpdateListener(this::onAnimationUpdate);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mLight2Color = ValueAnimator.ofArgb(BACKGROUND_COLOR, LIGHT2_ON_COLOR);
		} else {
			mLight2Color = ValueAnimator.ofObject(new ArgbEvaluator(), BACKGROUND_COLOR,
					LIGHT2_ON_COLOR);
		}
		mLight2Color.setDuration(ON_OFF_DURATION);
		mLight2Color.setRepeatCount(ValueAnimator.INFINITE);
		mLight2Color.setRepeatMode(ValueAnimator.REVERSE);
		mLight2Color.addUpdateListener(this::onAnimationUpdate);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(
				mLight1Color,
				mLight2Color
		);
	}

	/**
	 * Every animated value change schedules a redraw so that onDraw picks up the new colors.
	 */
	protected void onAnimationUpdate(@NonNull ValueAnimator animation) {
		invalidate();
	}

	@CallSuper
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts on attach and cancels on detach, so the endless animation only runs while the
		// view is in a window.
		mAnimatorSet.start();
	}

	@CallSuper
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAnimatorSet.cancel();
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		float left = this.getPaddingLeft();
		float top = this.getPaddingTop();
		float right = this.getWidth() - this.getPaddingRight();
		float bottom = this.getHeight() + -this.getPaddingBottom();
		float centerX = (left + right) * 0.5f;
		float centerY = (top + bottom) * 0.5f;
		// The circle fits the smaller padded side; a 100x100 view without padding gives radius 50
		// and a stroke of max(3, 2.5)=3.
		float radius = Math.min(right - left, bottom - top) * 0.5f;
		float strokeWidth = Math.max(3f, radius * 0.05f);
		// The highlight sits half a radius from the centre along the up-left diagonal, 0.7071
		// being the cosine of 45 degrees. Beyond the gradient's half-radius reach, CLAMP extends
		// the second color to the edge.
		float light1CenterX = centerX - radius * 0.5f * 0.7071f;
		float light1CenterY = centerY - radius * 0.5f * 0.7071f;
		RadialGradient bezelShader = new RadialGradient(
				light1CenterX, light1CenterY,
				radius * 0.5f,
				(int) mLight1Color.getAnimatedValue(), (int) mLight2Color.getAnimatedValue(),
				Shader.TileMode.CLAMP
		);

		Paint paint = new android.graphics.Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(BACKGROUND_COLOR);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(bezelShader);
		canvas.drawCircle(centerX, centerY, radius, paint);
		// The outline reuses the paint with the shader removed, so it is drawn in the plain
		// background color.
		paint.setStyle(Paint.Style.STROKE);
		paint.setShader(null);
		canvas.drawCircle(centerX, centerY, radius, paint);
	}
}
