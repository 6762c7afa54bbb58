/*
 * Keeps touch-screen input devices enabled or disabled to match a requested state, including
 * devices attached later. All work runs on one private HandlerThread: setTouchScreenDisabled posts
 * the request there, and the InputManager listener is registered with the same handler, so
 * mTouchScreenDisabled is read and written on that thread only. release unregisters the listener
 * and quits the thread, after which posted requests are not handled.
 */
package com.norrelio.console;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norrelio.compat.view.InputDeviceCompat;

class InputDeviceMonitor {
    private static final String TAG = "InputDeviceMonitor";

    private static final int EVENT_SET_TOUCH_SCREEN_DISABLED = 0x01;

    private InputManager mInputManager;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private InputManager.InputDeviceListener mInputDeviceListener;
    /**
     * Null means no request, so devices are left as they are.
     */
    private Boolean mTouchScreenDisabled;

    public InputDeviceMonitor(Context context) {
        mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_SET_TOUCH_SCREEN_DISABLED) {
                    onSetTouchScreenDisabled((Boolean) msg.obj);
                }
            }
        };
        mInputDeviceListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                InputDeviceMonitor.this.onInputDeviceAdded(deviceId);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                InputDeviceMonitor.this.onInputDeviceChanged(deviceId);
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                InputDeviceMonitor.this.onInputDeviceRemoved(deviceId);
            }
        };
        mInputManager.registerInputDeviceListener(mInputDeviceListener, mHandler);
    }

    public void release() {
        mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        mHandlerThread.quitSafely();
    }

    /**
     * Asynchronous: it returns before any device changes.
     */
    public void setTouchScreenDisabled(Boolean state) {
        mHandler.obtainMessage(EVENT_SET_TOUCH_SCREEN_DISABLED, state).sendToTarget();
    }

    private void updateInputDevice(int deviceId) {
        InputDeviceCompat device = InputDeviceCompat.getInputDevice(deviceId);
        if (device == null) return;

        if (mTouchScreenDisabled != null) {
            if (device.isTouchScreen()) {
                // !isEnabled() is the device's current disabled state, so it acts only on a
                // mismatch; with a request of true and an enabled touch screen, the device is
                // disabled.
                if (!device.isEnabled() != mTouchScreenDisabled) {
                    if (mTouchScreenDisabled) {
                        device.disable();
                    } else {
                        device.enable();
                    }
                }
            }
        }
    }

    private void onSetTouchScreenDisabled(Boolean disabled) {
        // A repeat of the same non-null value is skipped. A null request is stored, but the loop
        // then changes nothing because updateInputDevice ignores a null state, so clearing does
        // not re-enable devices.
        if (disabled == null || !disabled.equals(mTouchScreenDisabled)) {
            mTouchScreenDisabled = disabled;
            int[] deviceIds = mInputManager.getInputDeviceIds();
            for (int deviceId : deviceIds) {
                updateInputDevice(deviceId);
            }
        }
    }

    /**
     * A newly attached device gets the current request applied.
     */
    public void onInputDeviceAdded(int deviceId) {
        updateInputDevice(deviceId);
    }

    public void onInputDeviceRemoved(int deviceId) {
    }

    public void onInputDeviceChanged(int deviceId) {
    }
}
