/*
 * Collects log events from binder clients into per-type in-memory buffers and persists them to a
 * Room database on a background writer thread, while also answering list and query requests over
 * binder. Clients fetch an IDeviceLogger for a log type, and each of its log calls serializes an
 * event and passes it to putBuffer, which appends it under mLock and wakes a waiter. The writer
 * thread moves buffered events out while holding the lock and inserts them after releasing it, so
 * producers never wait on database writes. onDestroy sets mDestroyed and notifies all waiters,
 * which stops both the writer and any producer blocked on a full buffer, then joins the writer
 * before closing the database.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.room.Room;

import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.IDeviceLogger;
import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.logging.DeviceLogCollectionProto;
import com.norrelio.adapi.logging.DeviceLogProto;
import com.norrelio.util.JsonStringFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogManagerService extends Service {
    private static final String TAG = "LogManagerService";

    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;

    /**
     * Cap on events held per log type; putBuffer blocks callers while a buffer is at this size.
     */
    private static final int MAX_BUFFER_SIZE = 100;
    /**
     * Total wait budget for one putBuffer call, measured from the first time it finds the buffer
     * full and spread over any number of wakeups.
     */
    private static final long INSERT_TIMEOUT_MILLIS = 5000;
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = 30000;

    /**
     * Guards every logger's buffer and mDestroyed, and is the monitor that producers and the
     * writer wait and notify on.
     */
    private final Object mLock = new Object();
    private DeviceLogDatabase mDeviceLogDatabase;
    private DeviceLogAccess mDeviceLogAccess;
    private Thread mWriterThread;
    private boolean mDestroyed;
    private Map<DeviceLogProto.LogType, DeviceLoggerImpl> mDeviceLoggers;
    private IDeviceLogger mAdapiEventLogger;

    /**
     * Binder interface returned from onBind; every method runs on a binder thread, not the writer
     * thread.
     */
    private final ILogManager.Stub mBinder = new ILogManager.Stub() {
        @Override
        public String list(String json) throws RemoteException {
            // Wraps mDeviceLogAccess::list as a function of a JSON object and applies it to the
            // raw request string.
            return JsonStringFunction.create(
                    (JsonStringFunction.FunctionOfJsonObject) mDeviceLogAccess::list).apply(json);
        }

        @Override
        public String query(String json) throws RemoteException {
            return JsonStringFunction.create(
                    (JsonStringFunction.FunctionOfJsonObject) mDeviceLogAccess::query).apply(json);
        }

        @Override
        public byte[] listDeviceLog() {
            // Stays null when the access layer returns no collection or throws; exceptions are
            // logged here rather than sent back across binder.
            byte[] result = null;
            try {
                final DeviceLogCollectionProto proto = mDeviceLogAccess.listDeviceLog();
                if (proto != null) {
                    result = proto.toByteArray();
                }
            } catch (Exception e) {
                Log.e(TAG, "listDeviceLog: " + e, e);
            }
            return result;
        }

        @Override
        public byte[] queryDeviceLog(int type, String key, long lastId, boolean unseenOnly,
                int limit) {
            byte[] result = null;
            try {
                // forNumber gives null for a number with no matching LogType, and that null is
                // passed on as the type.
                final DeviceLogProto proto = mDeviceLogAccess.queryDeviceLog(
                        DeviceLogProto.LogType.forNumber(type),
                        key,
                        lastId,
                        unseenOnly,
                        limit);
                if (proto != null) {
                    result = proto.toByteArray();
                }
            } catch (Exception e) {
                Log.e(TAG, "queryDeviceLog: " + e, e);
            }
            return result;
        }

        @Override
        public IDeviceLogger getDeviceLogger(int type) {
            try {
                // An unknown type maps to a null key, so get returns null; after onDestroy the map
                // itself is null, and the resulting exception is also turned into a null result.
                return mDeviceLoggers.get(DeviceLogProto.LogType.forNumber(type));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getRemoteVersion() {
            // Fixed value, identical to the one DeviceLoggerImpl reports.
            return 20210203;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A failure to open the database is only logged, and onCreate carries on to start the
        // logger and the writer.
        try {
            mDeviceLogDatabase = Room.databaseBuilder(this, DeviceLogDatabase.class, "DeviceLog")
                    .build();
            mDeviceLogAccess = mDeviceLogDatabase.getDeviceLogAccess();
        } catch (Exception e) {
            Log.e(TAG, "database open: " + e);
        }
        mDestroyed = false;
        // The logger map is filled before the writer starts, because the writer iterates it on
        // every pass.
        mDeviceLoggers = new HashMap<>();
        mDeviceLoggers.put(DeviceLogProto.LogType.ADAPI_EVENT_LOG,
                new DeviceLoggerImpl(DeviceLogProto.LogType.ADAPI_EVENT_LOG));
        mWriterThread = new Thread(this::writerThreadProc, TAG);
        mWriterThread.start();
        mAdapiEventLogger = mDeviceLoggers.get(DeviceLogProto.LogType.ADAPI_EVENT_LOG);
        try {
            // Records event id 1 with no extra fields when the service starts; it passes through
            // putBuffer like any client event.
            mAdapiEventLogger.log(1, null);
        } catch (RemoteException e) {
            // ignore
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Stops the system from recreating the service after it is killed, unless a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the flag under the lock and calling notifyAll wakes the writer and every
        // producer waiting in putBuffer, so each of them sees mDestroyed.
        synchronized (mLock) {
            mDestroyed = true;
            mLock.notifyAll();
        }
        try {
            // Waits at most 30 seconds for the writer to leave its loop; join simply returns when
            // the time runs out.
            mWriterThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (Exception e) {
        }
        try {
            mDeviceLogDatabase.close();
        } catch (Exception e) {
            Log.e(TAG, "database close: " + e);
        }
        mWriterThread = null;
        mDeviceLoggers = null;
        mDeviceLogAccess = null;
        mDeviceLogDatabase = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Waits up to INSERT_TIMEOUT_MILLIS for buffer space before dropping the event.
    private boolean putBuffer(final DeviceLoggerImpl deviceLoggerImpl,
            final byte[] event) {
        boolean consumed = false;
        synchronized (mLock) {
            List<byte[]> buffer = deviceLoggerImpl.getBuffer();
            // Zero means this call has not yet seen a full buffer. For example, if the buffer is
            // first full at uptime 10000 and still full after a wakeup at 12000, the remaining
            // wait is 5000 - 2000 = 3000.
            long startUptime = 0;
            while (!mDestroyed) {
                if (buffer.size() >= MAX_BUFFER_SIZE) {
                    final long uptime = SystemClock.uptimeMillis();
                    if (startUptime == 0) {
                        startUptime = uptime;
                    }
                    long timeoutMillis = INSERT_TIMEOUT_MILLIS - (uptime - startUptime);
                    if (timeoutMillis <= 0) {
                        if (DEBUG) Log.d(TAG, "drop due to timeout");
                        break;
                    }
                    try {
                        mLock.wait(timeoutMillis);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                } else {
                    // notify wakes a single thread waiting on mLock, such as a writer idling on
                    // empty buffers.
                    buffer.add(event);
                    mLock.notify();
                    consumed = true;
                    break;
                }
            }
            // Reached after a timeout or shutdown; consumed is true only when the event was added,
            // and mDestroyed is always false at that point.
            if (mDestroyed) {
                if (DEBUG) Log.d(TAG, "drop due to service stopped");
            }
        }
        return consumed;
    }

    private void writerThreadProc() {
        if (DEBUG) Log.d(TAG, "writer thread started");
        // Runs on the writer thread, before any batch is taken or inserted.
        mDeviceLogAccess.prepare(this);
        // Reused across passes: it holds one array of drained events per log type and is cleared
        // after each batch.
        final Map<DeviceLogProto.LogType, byte[][]> map = new HashMap<>();
        // Passing a zero-length array makes toArray allocate a new array of exactly the buffer's
        // size.
        final byte[][] emptyArray = new byte[0][];
        while (true) {
            synchronized (mLock) {
                if (mDestroyed) {
                    break;
                }
                for (DeviceLoggerImpl logger : mDeviceLoggers.values()) {
                    final List<byte[]> buffer = logger.getBuffer();
                    if (!buffer.isEmpty()) {
                        // The snapshot is copied before the buffer is cleared, which frees room
                        // for blocked producers while the database insert runs outside the lock.
                        map.put(logger.getType(), buffer.toArray(emptyArray));
                        buffer.clear();
                    }
                }
                if (map.isEmpty()) {
                    try {
                        // Waits without a timeout; only a notify from putBuffer or the notifyAll
                        // in onDestroy wakes it, and continue then re-checks mDestroyed and the
                        // buffers.
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    continue;
                }
                // Buffers were just emptied, so this wakes one thread that may be waiting for
                // space in putBuffer.
                mLock.notify();
            }
            for (Map.Entry<DeviceLogProto.LogType, byte[][]> entry : map.entrySet()) {
                final DeviceLogProto.LogType type = entry.getKey();
                final byte[][] eventArray = entry.getValue();
                // Inserts run outside mLock so that log calls keep buffering during slow writes; a
                // shortfall in the count is only logged.
                final long inserted = mDeviceLogAccess.insertDeviceLog(type, eventArray);
                if (inserted != eventArray.length) {
                    Log.d(TAG, String.format("%d of %d event(s) inserted to %s", inserted,
                            eventArray.length, type));
                }
            }
            map.clear();
        }
        if (DEBUG) Log.d(TAG, "writer thread stopped");
    }

    /**
     * Binder logger for one LogType whose buffer is shared with the writer and only read or
     * changed while holding the outer mLock.
     */
    private class DeviceLoggerImpl extends IDeviceLogger.Stub {
        private final DeviceLogProto.LogType mType;
        private final List<byte[]> mBuffer;

        public DeviceLoggerImpl(DeviceLogProto.LogType type) {
            mType = type;
            mBuffer = new ArrayList<>(MAX_BUFFER_SIZE);
        }

        @Override
        public void logEvent(byte[] serialized) throws RemoteException {
            // Stores the caller's bytes exactly as given, without parsing them.
            putBuffer(this, serialized);
        }

        @Override
        public void log(int id, String jsonAdditionalFields) throws RemoteException {
            // Each typed variant differs only in the value passed to createEvent; serializing
            // before buffering lets every buffer hold plain bytes.
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, null,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        @Override
        public void logBool(int id, boolean value, String jsonAdditionalFields)
                throws RemoteException {
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, value,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        @Override
        public void logInt(int id, int value, String jsonAdditionalFields) throws RemoteException {
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, value,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        @Override
        public void logLong(int id, long value, String jsonAdditionalFields) throws RemoteException {
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, value,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        @Override
        public void logDouble(int id, double value, String jsonAdditionalFields)
                throws RemoteException {
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, value,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        @Override
        public void logString(int id, String value, String jsonAdditionalFields)
                throws RemoteException {
            final DeviceLogProto.Event event = DeviceLogData.createEvent(null, id, value,
                    jsonToStruct(jsonAdditionalFields));
            putBuffer(this, event.toByteArray());
        }

        /**
         * Returns null for null input and for JSON that fails to parse, so bad additional fields
         * are dropped while the event itself is still built and buffered.
         */
        private Struct jsonToStruct(String json) {
            if (json != null) {
                try {
                    final Struct.Builder builder = Struct.newBuilder();
                    final JsonFormat.Parser parser = JsonFormat.parser();
                    parser.merge(json, builder);
                    return builder.build();
                } catch (Exception e) {
                    // ignore
                }
            }
            return null;
        }

        public DeviceLogProto.LogType getType() {
            return mType;
        }

        /**
         * Returns the live list rather than a copy, so callers must hold mLock while they use it.
         */
        public List<byte[]> getBuffer() {
            return mBuffer;
        }

        @Override
        public int getRemoteVersion() {
            return 20210203;
        }
    }
}
