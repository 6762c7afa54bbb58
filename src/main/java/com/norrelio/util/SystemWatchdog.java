/*
 * Keeps a watchdog device alive from a background thread and acts when the application stops
 * renewing its deadline. keepAlive sets the deadline and starts or wakes the thread, which writes
 * a byte to the device and waits up to the keep-alive interval; once the deadline passes, the
 * thread calls fire. fire and close both mark the object closed and notify the thread so that it
 * exits, and the shared fields are guarded by this object's monitor.
 */
package com.norrelio.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class SystemWatchdog {
    public static final String TAG = "SystemWatchdog";

    public static final String DEFAULT_WATCHDOG_DEVICE = "/dev/watchdog";
    public static final long DEFAULT_KEEPALIVE_INTERVAL = 5000;
    public static final long KEEPALIVE_ONESHOT = 0;
    public static final long KEEPALIVE_INFINITE = Long.MAX_VALUE;

    /**
     * Under the Linux watchdog device convention, a V written just before the device is closed
     * disarms the timer; any other last byte, such as FIRE_ON_CLOSE, leaves the timer running, so
     * the system resets once pings stop.
     */
    public static final byte[] NOT_FIRE_ON_CLOSE = "V".getBytes();
    public static final byte[] FIRE_ON_CLOSE = {0};

    private final PowerManager m_PowerManager;
    private final FileOutputStream m_DeviceStream;
    private final long m_KeepAliveInterval;

    private final Thread m_KeepAliveThread;
    private long m_KeepAliveExpiry;
    private boolean m_Closed;
    private byte[] m_CloseFlag;

    private OnFireListener m_OnFireListener;

    public static class OnFireListener {
        public boolean onFire() {
            return false;
        }
    }

    public SystemWatchdog() {
        this(null);
    }

    public SystemWatchdog(Context context) {
        this(context, DEFAULT_WATCHDOG_DEVICE, DEFAULT_KEEPALIVE_INTERVAL);
    }

    public SystemWatchdog(Context context, String deviceFile, long keepAliveInterval) {
        this(context, new File(deviceFile), keepAliveInterval);
    }

    /**
     * If the device cannot be opened, the stream stays null and the interval is forced to
     * KEEPALIVE_INFINITE, so the loop writes nothing and its wait is bounded only by the deadline.
     */
    public SystemWatchdog(Context context, File deviceFile, long keepAliveInterval) {
        FileOutputStream deviceStream;
        try {
            deviceStream = new FileOutputStream(deviceFile);
        } catch (Exception ignored) {
            deviceStream = null;
            keepAliveInterval = KEEPALIVE_INFINITE;
        }

        m_PowerManager = context != null ? (PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;
        m_DeviceStream = deviceStream;
        m_KeepAliveInterval = keepAliveInterval;

        m_KeepAliveThread = new Thread() {
            @Override
            public void run() {
                SystemWatchdog.this.run();
            }
        };

        m_KeepAliveExpiry = KEEPALIVE_INFINITE;
        m_Closed = false;
        m_CloseFlag = FIRE_ON_CLOSE;
    }

    public void setOnFireListener(OnFireListener listener) {
        synchronized (this) {
            m_OnFireListener = listener;
        }
    }

    public void keepAlive() {
        keepAlive(KEEPALIVE_ONESHOT);
    }

    public void keepAlive(long oneShotDuration) {
        synchronized (this) {
            synchronized (this) {
                if (!m_Closed) {
                    long now = SystemClock.uptimeMillis();
                    // Clamping keeps now plus the duration from overflowing: with now = 1000 and a
                    // duration of Long.MAX_VALUE, the amount added is MAX_VALUE - 1000, giving an
                    // expiry of exactly MAX_VALUE; negative durations count as 0.
                    m_KeepAliveExpiry = now + Math.max(0, Math.min(oneShotDuration, KEEPALIVE_INFINITE - now));
                    if (m_KeepAliveThread.isAlive()) {
                        notify();
                    } else {
                        m_KeepAliveThread.start();
                    }
                }
            }
        }
    }

    /**
     * Chooses the byte the loop writes on each ping, taking effect on the next write; with false
     * the device last receives V, so if the process dies and the file closes, the timer is
     * disarmed.
     */
    public synchronized void fireOnProcessKilled(boolean fireOnProcessKilled) {
        if (fireOnProcessKilled) {
            m_CloseFlag = FIRE_ON_CLOSE;
        } else {
            m_CloseFlag = NOT_FIRE_ON_CLOSE;
        }
        Log.d(TAG, "fireOnProcessKilled: " + fireOnProcessKilled);
    }

    public void fire() {
        OnFireListener onFireListener;
        synchronized (this) {
            if (m_Closed) {
                return;
            }

            m_Closed = true;
            notify();

            onFireListener = m_OnFireListener;
        }

        Log.e(TAG, "fired");

        boolean hasHandled = false;
        if (onFireListener != null) {
            try {
                hasHandled = onFireListener.onFire();
            } catch (Exception ignored) {
            }
        }

        synchronized (this) {
            // With an open device, fire only closes it and returns without writing V. The hardware
            // outcome then depends on the last byte the loop wrote, and neither the listener's
            // result nor the reboot path is used.
            if (m_DeviceStream != null) {
                try {
                    m_DeviceStream.close();
                } catch (Exception ignored) {
                }
                return;
            }
        }

        if (hasHandled) {
            return;
        }

        if (m_PowerManager != null) {
            try {
                m_PowerManager.reboot(TAG);
                return;
            } catch (Exception e) {
                // ignore
            }
        }

        Log.e(TAG, "panic");
        System.exit(-1);
    }

    public void close() {
        synchronized (this) {
            if (!m_Closed) {
                if (m_DeviceStream != null) {
                    try {
                        m_DeviceStream.write(NOT_FIRE_ON_CLOSE);
                    } catch (Exception ignored) {
                    }

                    try {
                        m_DeviceStream.close();
                    } catch (Exception ignored) {
                    }
                }

                m_Closed = true;
                notify();
            }
        }
    }

    private void run() {
        boolean shouldFire = false;
        synchronized (this) {
            while (!m_Closed) {
                if (shouldFire) {
                    break;
                }

                if (m_DeviceStream != null) {
                    try {
                        m_DeviceStream.write(m_CloseFlag);
                    } catch (Exception ignored) {
                    }
                }

                long now = SystemClock.uptimeMillis();
                // The wait is the shorter of the ping interval and the time left before the
                // deadline; for example, an interval of 5000 with 2000 ms left waits 2000. A value
                // of zero or less means the deadline has passed.
                long timeout = Math.min(m_KeepAliveInterval, m_KeepAliveExpiry - now);
                if (timeout > 0) {
                    try {
                        wait(timeout);
                    } catch (Exception ignored) {
                    }
                } else {
                    shouldFire = true;
                }
            }
        }

        if (shouldFire) {
            fire();
        }
    }
}
