/*
 * Wraps an InputDevice looked up by id and, when EX_VERSION is positive and the device implements
 * InputDeviceEx, an InputDeviceEx view used for the enabled state. The extension calls need
 * EX_VERSION of at least 20181029. Otherwise devices count as enabled, and enable or disable
 * report false.
 */
package com.norrelio.compat.view;

import android.view.InputDevice;
import android.view.InputDeviceEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class InputDeviceCompat {
	private static final String TAG = "InputDeviceCompat";
	private static final boolean DEBUG = false;
	
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.InputDeviceEx");
	
	public static InputDeviceCompat getInputDevice(int id) {
		InputDevice inputDevice = InputDevice.getDevice(id);
		if (inputDevice == null)
			return null;
		return new InputDeviceCompat(inputDevice);
	}
	
	private final InputDevice mInputDevice;
	private final InputDeviceEx mInputDeviceEx;
	
	private InputDeviceCompat(InputDevice inputDevice) {
		InputDeviceEx inputDeviceEx = null;
		try {
			if (EX_VERSION > 0)
				inputDeviceEx = (InputDeviceEx) ProxyUtil.wrap(inputDevice, InputDeviceEx.class);
		} catch (Exception e) {
		}
		mInputDevice = inputDevice;
		mInputDeviceEx = inputDeviceEx;
	}
	
	public InputDevice getInputDevice() {
		return mInputDevice;
	}
	
	public boolean isTouchScreen() {
		// SOURCE_TOUCHSCREEN already includes the pointer class bit, so the test needs every
		// touchscreen bit set; a mouse source of 0x2002 masks to 0x0002 and fails.
		return (mInputDevice.getSources() & (InputDevice.SOURCE_TOUCHSCREEN |
				InputDevice.SOURCE_CLASS_POINTER)) == InputDevice.SOURCE_TOUCHSCREEN;
	}
	
	public boolean isEnabled() {
		try {
			if (mInputDeviceEx != null && EX_VERSION >= 20181029)
				return mInputDeviceEx.isEnabledEx();
		} catch (Exception e) {
		}
		return true;
	}
	
	public boolean enable() {
		try {
			// True only when the extension call returned without throwing; the device state is not
			// read back.
			if (mInputDeviceEx != null && EX_VERSION >= 20181029) {
				mInputDeviceEx.enableEx();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean disable() {
		try {
			if (mInputDeviceEx != null && EX_VERSION >= 20181029) {
				mInputDeviceEx.disableEx();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
}
