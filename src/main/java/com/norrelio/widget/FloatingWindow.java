/*
 * Builds a floating panel whose size and position come from a list of CSS-like JSON style objects.
 * The result can be used as a standalone system window, as a bounds Rect, or as a child of a
 * FrameLayout. setStyles stores the candidate styles and appends a built-in default.
 * getLayoutParamsInner picks the first applicable style, converts its lengths to pixels against
 * the real display metrics, resolves width, height and edge offsets, and records the background
 * color. The private LayoutParams holder then turns that result into WindowManager, Rect or
 * FrameLayout form, and every layout computation also repaints the background.
 */
package com.norrelio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrelio.android.IntentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindow extends FrameLayout {
	private static final String TAG = "FloatingWindow";
	private static final boolean DEBUG = false;
	private static final int STYLE_FLAG_VERTICAL = 0;
	private static final int STYLE_FLAG_HORIZONTAL = 1;
	/**
	 * Fallback style that setStyles appends last: pinned to the bottom-right corner, a third of
	 * the shorter screen side wide, and square because its aspect ratio is 1.
	 */
	private static final JSONObject DEFAULT_STYLE = new JSONObject();
	private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;

	static {
		try {
			DEFAULT_STYLE.putOpt("right", 0);
			DEFAULT_STYLE.putOpt("bottom", 0);
			DEFAULT_STYLE.putOpt("width", "33.33vmin");
			DEFAULT_STYLE.putOpt("aspectRatio", 1);
		} catch (JSONException ignored) {
		}
	}

	private final Context mContext;
	/**
	 * Candidate styles in priority order; the first non-null entry whose screen constraint fits
	 * the available area is used. Entries may be null, since optJSONObject yields null for array
	 * items that are not objects.
	 */
	private final List<JSONObject> mStyleList = new ArrayList<>();

	/**
	 * Last color chosen by getLayoutParamsInner, kept so that getBackgroundColor reports the same
	 * value that was applied to the view.
	 */
	private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;

	public FloatingWindow(@NonNull Context context) {
		super(context);
		mContext = context;
	}

	public FloatingWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FloatingWindow(@NonNull Context context, @Nullable AttributeSet attrs,
										@AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
	}

	/**
	 * Replaces the candidate list. After this call the list ends with the unconstrained default
	 * style, so even a null array leaves a usable fallback.
	 */
	public void setStyles(JSONArray styles) {
		mStyleList.clear();
		if (styles != null) {
			for (int i = 0; i < styles.length(); i++) {
				mStyleList.add(styles.optJSONObject(i));
			}
		}
		mStyleList.add(DEFAULT_STYLE);
	}

	/**
	 * Converts a CSS-like length to whole pixels. Numbers are taken as pixels, strings must match
	 * IntentUtil.DIMENSION_PATTERN, and anything else or any parse failure gives null. The flag
	 * only matters for "%", which is relative to the screen width when horizontal and to the
	 * height otherwise; "50%" with the horizontal flag on a 1080-pixel-wide screen gives 540.
	 */
	@Nullable
	private Integer asDimensionInteger(@Nullable Object maybeDimension, int styleFlag,
																		 @NonNull DisplayMetrics displayMetrics) {
		boolean horizontal = (styleFlag & STYLE_FLAG_HORIZONTAL) != 0;
		int unit = TypedValue.COMPLEX_UNIT_PX;
		float value;
		try {
			if (maybeDimension instanceof String) {
				Matcher matcher = IntentUtil.DIMENSION_PATTERN.matcher((String) maybeDimension);
				if (!matcher.matches()) {
					return null;
				}
				value = Float.parseFloat(matcher.group(IntentUtil.DIMENSION_PATTERN_VALUE));
				switch (Objects.requireNonNull(matcher.group(IntentUtil.DIMENSION_PATTERN_UNIT))) {
					case "px":
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					case "dp":
					case "dip":
						unit = TypedValue.COMPLEX_UNIT_DIP;
						break;
					case "sp":
						unit = TypedValue.COMPLEX_UNIT_SP;
						break;
					case "pt":
						unit = TypedValue.COMPLEX_UNIT_PT;
						break;
					case "in":
						unit = TypedValue.COMPLEX_UNIT_IN;
						break;
					case "mm":
						unit = TypedValue.COMPLEX_UNIT_MM;
						break;
					// TypedValue has no centimetre unit, so centimetres become ten times as many
					// millimetres; picas likewise become twelve points each.
					case "cm":
						unit = TypedValue.COMPLEX_UNIT_MM;
						value *= 10;
						break;
					case "pc":
						value *= 12;
						unit = TypedValue.COMPLEX_UNIT_PT;
						break;
					// Relative units are resolved to pixels here, so applyDimension below passes
					// them through unchanged.
					case "%":
						value *= (horizontal ?
								displayMetrics.widthPixels : displayMetrics.heightPixels) / 100f;
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					case "vw":
						value *= displayMetrics.widthPixels / 100f;
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					case "vh":
						value *= displayMetrics.heightPixels / 100f;
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					case "vmin":
						value *= Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) /
								100f;
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					case "vmax":
						value *= Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) /
								100f;
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
					// Any other unit the pattern accepts is treated as pixels.
					default:
						unit = TypedValue.COMPLEX_UNIT_PX;
						break;
				}
			} else if (maybeDimension instanceof Number) {
				value = ((Number) maybeDimension).floatValue();
			} else {
				return null;
			}
			// Floors after conversion, so 33.33vmin on a 1080-pixel short side, which is 359.96
			// pixels, becomes 359.
			return (int) Math.floor(
					TypedValue.applyDimension(unit, value, displayMetrics));
		} catch (Throwable ignored1) {
		}
		return null;
	}

	@Nullable
	private Float asFloat(@Nullable Object maybeFloat) {
		try {
			if (maybeFloat instanceof String) {
				return Float.parseFloat((String) maybeFloat);
			} else if (maybeFloat instanceof Number) {
				return ((Number) maybeFloat).floatValue();
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * An out-of-range value is dropped as if it were absent, while a null input stays null.
	 */
	@Nullable
	private Float asFloat(@Nullable Object maybeFloat, float min, float max) {
		Float result = asFloat(maybeFloat);
		return result == null || (min <= result && result <= max) ? result : null;
	}

	/**
	 * Only strings are accepted. "transparent" is mapped explicitly, other text goes to
	 * Color.parseColor, and text it cannot parse yields null.
	 */
	@Nullable
	private Integer asColorInteger(@Nullable Object maybeColor) {
		try {
			if (maybeColor instanceof String) {
				String string = (String) maybeColor;
				if (string.equals("transparent")) {
					return Color.TRANSPARENT;
				}
				return Color.parseColor((String) maybeColor);
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	@NonNull
	public WindowManager.LayoutParams getWindowLayoutParams() {
		return getWindowLayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
	}

	/**
	 * Lays out against the full real display with gravity 0, which matches none of the gravity
	 * cases, so the offsets come straight from the chosen style.
	 */
	@NonNull
	public WindowManager.LayoutParams getWindowLayoutParams(int type) {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return getLayoutParamsInner(displayMetrics,
				displayMetrics.widthPixels, displayMetrics.heightPixels, 0).
				toWindowLayoutParams(type);
	}

	/**
	 * Forces left and top gravity so that both offsets become absolute values. With the default
	 * style on a 1080x1920 display, and an aspect ratio of 1 inside IntentUtil's range, left is
	 * 1080-359-0=721 and top is 1561, giving the Rect (721, 1561, 1080, 1920).
	 */
	@NonNull
	public android.graphics.Rect getLaunchBounds() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		return getLayoutParamsInner(displayMetrics,
				displayMetrics.widthPixels, displayMetrics.heightPixels, Gravity.TOP | Gravity.LEFT)
				.toLaunchBounds();
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * getRealMetrics covers the whole physical display, system bars included.
	 */
	@NonNull
	private DisplayMetrics getDisplayMetrics() {
		Display defaultDisplay =
				((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		defaultDisplay.getRealMetrics(displayMetrics);
		return displayMetrics;
	}

	/**
	 * Resolves the chosen style into a concrete size and offsets within availWidth by availHeight.
	 * As a side effect it stores and applies the background color, so every layout query also
	 * repaints this view.
	 */
	@NonNull
	private LayoutParams getLayoutParamsInner(@NonNull DisplayMetrics displayMetrics,
																						int availWidth, int availHeight,
																						int gravity) {
		Integer left = null, top = null, right = null, bottom = null;
		Integer width = null, height = null;
		Integer maxWidth = null, maxHeight = null;
		Float aspectRatio = null;

		Integer backgroundColor = null;

		// Scans in order and stops at the first usable style. Later styles, the default included,
		// are ignored even for properties the chosen style leaves out.
		for (JSONObject style : mStyleList) {
			if (style == null) {
				continue;
			}
			JSONObject constraint = style.optJSONObject("constraint");
			JSONObject screenConstraint =
					constraint == null ? null : constraint.optJSONObject("screen");
			// A screen constraint disqualifies its style when a key is unknown, when the
			// orientation value is unknown, or when the area's orientation does not match. A
			// square area satisfies both portrait and landscape.
			if (screenConstraint != null) {
				boolean invalidScreenConstraint = false;
				try {
					Iterator<String> iterator = screenConstraint.keys();
					while (iterator.hasNext() && !invalidScreenConstraint) {
						String key = iterator.next();
						switch (key) {
							case "orientation":
								switch (screenConstraint.optString(key)) {
									case "portrait":
										invalidScreenConstraint |= availHeight < availWidth;
										break;
									case "landscape":
										invalidScreenConstraint |= availWidth < availHeight;
										break;
									default:
										Log.e(TAG, "unknown orientation " + screenConstraint.optString(key));
										invalidScreenConstraint = true;
										break;
								}
								break;
							default:
								Log.e(TAG, "unknown screen constraint " + key + ": " +
										screenConstraint.opt(key));
								invalidScreenConstraint = true;
								break;
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "", e);
					invalidScreenConstraint = true;
				}
				if (invalidScreenConstraint) {
					continue;
				}
			}
			left = asDimensionInteger(style.opt("left"), STYLE_FLAG_HORIZONTAL, displayMetrics);
			top = asDimensionInteger(style.opt("top"), STYLE_FLAG_VERTICAL, displayMetrics);
			right = asDimensionInteger(style.opt("right"), STYLE_FLAG_HORIZONTAL, displayMetrics);
			bottom = asDimensionInteger(style.opt("bottom"), STYLE_FLAG_VERTICAL, displayMetrics);
			width = asDimensionInteger(style.opt("width"), STYLE_FLAG_HORIZONTAL, displayMetrics);
			height = asDimensionInteger(style.opt("height"), STYLE_FLAG_VERTICAL, displayMetrics);
			maxWidth =
					asDimensionInteger(style.opt("maxWidth"), STYLE_FLAG_HORIZONTAL, displayMetrics);
			maxHeight =
					asDimensionInteger(style.opt("maxHeight"), STYLE_FLAG_VERTICAL, displayMetrics);
			aspectRatio = asFloat(style.opt("aspectRatio"),
					IntentUtil.MIN_ASPECT_RATIO, IntentUtil.MAX_ASPECT_RATIO);
			backgroundColor = asColorInteger(style.opt("backgroundColor"));
			// If no style qualifies, every property stays null and the fallbacks below size the
			// panel to the whole area.
			break;
		}
		// Space left after the given margins, never negative; it caps maxWidth and maxHeight
		// below.
		int availWidthWithoutMargin =
				Math.max(0, availWidth - (left == null ? 0 : left) - (right == null ? 0 : right));
		int availHeightWithoutMargin = Math.max(0, availHeight - (top == null ? 0 : top) -
				(bottom == null ? 0 : bottom));

		// Each pass fills both width and height, so the body runs only once.
		while (width == null || height == null) {
			// When both opposite offsets are set, the size stretches between them, as in CSS.
			if (width == null && left != null && right != null) {
				width = Math.max(0, availWidth - left - right);
			}
			if (height == null && top != null && bottom != null) {
				height = Math.max(0, availHeight - top - bottom);
			}
			if (maxWidth == null || maxWidth > availWidthWithoutMargin) {
				maxWidth = availWidthWithoutMargin;
			}
			if (maxHeight == null || maxHeight > availHeightWithoutMargin) {
				maxHeight = availHeightWithoutMargin;
			}
			// When neither side is fixed, the ratio is fitted inside the max box. With a max of
			// 1080x1920 and ratio 1, 1080 is not above 1920, so width becomes 1080 and height
			// round(1080/1)=1080.
			if (aspectRatio != null) {
				if (width == null && height == null) {
					if (maxWidth > maxHeight * aspectRatio) {
						height = maxHeight;
					} else {
						width = maxWidth;
					}
				}
				if (width == null) {
					width = Math.round(height * aspectRatio);
				}
				if (height == null) {
					height = Math.round(width / aspectRatio);
				}
			} else {
				if (width == null) {
					width = maxWidth;
				}
				if (height == null) {
					height = maxHeight;
				}
			}
		}
		// Gravity collapses the two horizontal offsets into one anchor; gravity 0 matches no case
		// and leaves both as they are.
		int gravityForWidth = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		switch (gravityForWidth) {
			// Left anchoring derives a missing left from right, or centres the panel when both are
			// missing. Right is then dropped so the converters use left.
			case Gravity.LEFT:
				if (left == null) {
					left = availWidth - width;
					if (right == null) {
						left /= 2;
					} else {
						left -= right;
					}
				}
				right = null;
				break;
			case Gravity.CENTER_HORIZONTAL:
				left = right = null;
				break;
			// Right anchoring mirrors the left case, centring the panel when both offsets are
			// missing.
			case Gravity.RIGHT:
				if (right == null) {
					if (left == null) {
						right = (availWidth - width) / 2;
					} else {
						right = availWidth - width - left;
					}
				}
				left = null;
				break;
			// Fill ignores the offsets and spans the whole available width.
			case Gravity.FILL_HORIZONTAL:
				left = right = null;
				//noinspection SuspiciousNameCombination
				width = availWidth;
				break;
		}
		// The vertical offsets follow the same rules, using top and bottom.
		int gravityForHeight = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		switch (gravityForHeight) {
			case Gravity.TOP:
				if (top == null) {
					top = availHeight - height;
					if (bottom == null) {
						top /= 2;
					} else {
						top -= bottom;
					}
				}
				bottom = null;
				break;
			case Gravity.CENTER_VERTICAL:
				top = bottom = null;
				break;
			case Gravity.BOTTOM:
				if (bottom == null) {
					bottom = availHeight - height;
					if (top == null) {
						bottom /= 2;
					} else {
						bottom -= top;
					}
				}
				top = null;
				break;
			case Gravity.FILL_VERTICAL:
				top = bottom = null;
				//noinspection SuspiciousNameCombination
				height = availHeight;
				break;
		}

		// A missing or unparseable color falls back to white.
		if (backgroundColor == null) {
			backgroundColor = DEFAULT_BACKGROUND_COLOR;
		}
		mBackgroundColor = backgroundColor;
		setBackgroundColor(backgroundColor);

		LayoutParams layoutParams = new LayoutParams(width, height);
		layoutParams.left = left;
		layoutParams.top = top;
		layoutParams.right = right;
		layoutParams.bottom = bottom;

		return layoutParams;
	}

	/**
	 * Inside a FrameLayout parent, re-derives this view's layout params from the parent's measured
	 * size before each measure pass, so styles follow the parent rather than the display. Unit
	 * conversion still uses the display metrics.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewParent parent = getParent();
		if (parent instanceof FrameLayout) {
			DisplayMetrics displayMetrics = getDisplayMetrics();
			FrameLayout frameLayout = (FrameLayout) parent;
			setLayoutParams(
					getLayoutParamsInner(displayMetrics,
							frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight(), 0).toFrameLayoutParams()
			);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Resolved geometry in pixels. A null offset means that edge is not anchored; the converters
	 * prefer left over right and top over bottom, and centre the panel when both are null.
	 */
	private static class LayoutParams {
		@Nullable
		public Integer left;
		@Nullable
		public Integer top;
		@Nullable
		public Integer right;
		@Nullable
		public Integer bottom;
		public int width;
		public int height;

		public LayoutParams(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@NonNull
		public WindowManager.LayoutParams toWindowLayoutParams(int type) {
			WindowManager.LayoutParams windowLayoutParams =
					new WindowManager.LayoutParams(width, height, type,
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
									WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
									WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
									WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
			windowLayoutParams.gravity =
					Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
			if (left != null) {
				windowLayoutParams.gravity |= Gravity.LEFT;
				windowLayoutParams.x = left;
			} else if (right != null) {
				windowLayoutParams.gravity |= Gravity.RIGHT;
				windowLayoutParams.x = right;
			} else {
				windowLayoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
			}
			if (top != null) {
				windowLayoutParams.gravity |= Gravity.TOP;
				windowLayoutParams.y = top;
			} else if (bottom != null) {
				windowLayoutParams.gravity |= Gravity.BOTTOM;
				windowLayoutParams.y = bottom;
			} else {
				windowLayoutParams.gravity |= Gravity.CENTER_VERTICAL;
			}

			return windowLayoutParams;
		}

		/**
		 * Gives absolute screen coordinates. When called from getLaunchBounds, left and top are
		 * always set, so the first branches apply.
		 */
		@NonNull
		public android.graphics.Rect toLaunchBounds() {
			android.graphics.Rect rect = new android.graphics.Rect();
			if (left != null) {
				rect.left = left;
				rect.right = left + width;
			} else if (right != null) {
				rect.left = right - width;
				rect.right = right;
			} else {
				rect.left = 0;
				rect.right = width;
			}
			if (top != null) {
				rect.top = top;
				rect.bottom = top + height;
			} else if (bottom != null) {
				rect.top = bottom - height;
				rect.bottom = bottom;
			} else {
				rect.top = 0;
				rect.bottom = height;
			}
			return rect;
		}

		/**
		 * Uses the same anchoring as the window form, expressed as gravity plus margins within the
		 * parent FrameLayout.
		 */
		public FrameLayout.LayoutParams toFrameLayoutParams() {
			FrameLayout.LayoutParams frameLayoutParams =
					new FrameLayout.LayoutParams(width, height);
			frameLayoutParams.gravity =
					Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
			if (left != null) {
				frameLayoutParams.gravity |= Gravity.LEFT;
				frameLayoutParams.leftMargin = left;
			} else if (right != null) {
				frameLayoutParams.gravity |= Gravity.RIGHT;
				frameLayoutParams.rightMargin = right;
			} else {
				frameLayoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
			}
			if (top != null) {
				frameLayoutParams.gravity |= Gravity.TOP;
				frameLayoutParams.topMargin = top;
			} else if (bottom != null) {
				frameLayoutParams.gravity |= Gravity.BOTTOM;
				frameLayoutParams.bottomMargin = bottom;
			} else {
				frameLayoutParams.gravity |= Gravity.CENTER_VERTICAL;
			}

			return frameLayoutParams;
		}
	}
}
