/*
 * Renders the app's screen into virtual displays and serves those renders to ImageReader. start
 * tracks activities so the last one in sActivities is the one most recently created or resumed.
 * Whenever a VirtualDisplay is constructed or given a surface, compose posts a draw of that
 * activity's decor view, scaled to the display, into the surface and keeps the bitmap in sFrames
 * under that surface. The Image shadow then looks up the frame for its reader's surface and
 * returns it as a single RGBA plane.
 */
package com.norrelio.console;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Device stand-in: the compositor's part for virtual displays. When the app mirrors the screen
 * into a VirtualDisplay, the current top activity's window (or a blank screen when there is none)
 * is drawn, scaled to the virtual display's size, into the display's surface as one frame, and an
 * ImageReader behind that surface hands the frame's pixels out as an RGBA image.
 */
public class ScreenFrames {
	/**
	 * Ordered by recency: a resumed activity moves to the end, so the last element is the top one.
	 */
	private static final List<Activity> sActivities = new ArrayList<>();
	// the last frame drawn into each surface, for the ImageReader that owns it
	private static final Map<Surface, Bitmap> sFrames = new WeakHashMap<>();

	public static void start() {
		// Clears the list, then adds one more lifecycle callback on each call.
		sActivities.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// A newly created activity goes to the end, so it is on top before it is even
				// resumed.
				sActivities.add(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Removing and re-adding moves an already tracked activity to the end.
				sActivities.remove(activity);
				sActivities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// A destroyed activity leaves the list, so the one below it becomes the top.
				sActivities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** Draws one frame of the screen into the virtual display's surface, on the main thread. */
	private static void compose(VirtualDisplay virtualDisplay) {
		// Posted to the main looper, so the frame is drawn after the display's constructor or
		// setSurface has returned.
		new Handler(Looper.getMainLooper()).post(() -> {
			Surface surface = virtualDisplay.getSurface();
			// A display with no surface gets no frame.
			if (surface == null) return;
			Point size = new Point();
			// size is the virtual display's size and screen is the default display's size; their
			// ratio is the drawing scale.
			virtualDisplay.getDisplay().getRealSize(size);
			Point screen = new Point();
			RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)
					.getRealSize(screen);
			Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frame);
			// The black fill is all that remains when there is no top activity or it has no decor
			// view.
			canvas.drawColor(Color.BLACK);
			Activity top = sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
			View window = (top != null && top.getWindow() != null) ? top.getWindow().peekDecorView() : null;
			if (window != null) {
				// Scales per axis: a 1920x1080 screen drawn into a 960x540 display uses 0.5 and
				// 0.5.
				canvas.scale((float) size.x / screen.x, (float) size.y / screen.y);
				window.draw(canvas);
			}
			// sFrames is read under the same lock in Image.nativeCreatePlanes.
			synchronized (sFrames) {
				sFrames.put(surface, frame);
			}
			// The frame is also drawn onto the surface and posted, so the surface receives a new
			// frame.
			Canvas target = surface.lockCanvas(null);
			target.drawBitmap(frame, 0, 0, null);
			surface.unlockCanvasAndPost(target);
			System.out.println("Device: screen frame " + size.x + "x" + size.y + " of "
					+ (top != null ? top.getComponentName().getShortClassName() : "a blank screen") + " to " + virtualDisplay.getDisplay().getName());
		});
	}

	@Implements(VirtualDisplay.class)
	public static class Virtual {
		@RealObject
		private VirtualDisplay mRealObject;

		@Implementation
		protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
			// Runs the real constructor first, so the display and surface are in place before the
			// first frame is composed.
			Shadow.invokeConstructor(VirtualDisplay.class, mRealObject, ClassParameter.from(DisplayManagerGlobal.class, global),
					ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
					ClassParameter.from(Surface.class, surface));
			compose(mRealObject);
		}

		@Implementation
		protected void setSurface(Surface surface) {
			// Calls the real setSurface through the Direct reflector, avoiding this shadow method
			// again, then composes a frame for the new surface.
			reflector(Real.class, mRealObject).setSurface(surface);
			compose(mRealObject);
		}
	}

	@ForType(VirtualDisplay.class)
	interface Real {
		@Direct
		void setSurface(Surface surface);
	}

	/** The image of an ImageReader: one RGBA plane holding the last frame drawn into the reader's surface. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class Image extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		private Object mImage;

		@Implementation
		protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
			// this$0 is the enclosing ImageReader of the inner SurfaceImage class.
			ImageReader reader = ReflectionHelpers.getField(mImage, "this$0");
			Bitmap frame;
			synchronized (sFrames) {
				frame = sFrames.get(reader.getSurface());
			}
			int width = reader.getWidth();
			int height = reader.getHeight();
			// Four bytes per pixel: a 960x540 reader gets 2,073,600 bytes, left all zero unless a
			// frame matches.
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			// A missing frame, or one of a different size than the reader, leaves the plane all
			// zero.
			if (frame != null && frame.getWidth() == width && frame.getHeight() == height) {
				frame.copyPixelsToBuffer(pixels);
				// Rewinds because copyPixelsToBuffer advances the buffer's position to its end.
				pixels.rewind();
			}
			Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true, mImage.getClass().getClassLoader());
			Constructor<?> constructor = planeClass.getDeclaredConstructor(mImage.getClass(), int.class, int.class, ByteBuffer.class);
			constructor.setAccessible(true);
			Object planes = Array.newInstance(planeClass, 1);
			// The single plane has a row stride of width*4 and a pixel stride of 4, matching the
			// tightly packed ARGB_8888 bytes.
			Array.set(planes, 0, constructor.newInstance(mImage, width * 4, 4, pixels));
			return planes;
		}
	}
}
