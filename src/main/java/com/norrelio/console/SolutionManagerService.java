/*
 * Runs a bound Android service that answers JSON requests about solution records kept in a Room
 * database, and drives each record's components (APK packages, split APKs, media files and
 * calendar entries) through download, checksum and signature checks, and installation. Binder
 * calls pass the request to the database access object and then wake a single background refresh
 * thread through a ConditionVariable. Broadcasts and start intents are queued in a shared list and
 * wake the same thread. Each pass of that thread publishes changed names to registered callbacks,
 * handles queued intents, releases unlinked components, advances components still polling,
 * re-syncs data whose refresh time has passed, and then recomputes the state of every data record
 * it touched. The thread starts only once the calendar manager service connects, and each
 * component carries its progress in the database and in a JSON taskState object.
 */
package com.norrelio.console;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.JsonStringFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component work runs only on mRefreshThread; binder threads reach mSolutionAccess directly, and
 * the intent queue and callback set are each guarded by their own monitor.
 */
public class SolutionManagerService extends Service {
    private static final String TAG = "SolutionManagerService";
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG = true;

    /**
     * Action of the PendingIntents handed to the package installer; the installer's status reply
     * arrives through onStartCommand, is queued, and handleIntent routes it to
     * syncComponent(Intent).
     */
    private static final String ACTION_SYNC_SOLUTION_COMPONENT = "com.norrelio.console.action.SYNC_SOLUTION_COMPONENT";
    /**
     * Every component's sync PendingIntent uses this one request code; they stay distinct because
     * each Intent carries a different component URI, and PendingIntent matching compares the data
     * URI.
     */
    private static final int REQUEST_SYNC_SOLUTION_COMPONENT = 5000;
    /**
     * Action of the intent sent back after uninstalling a package that belonged to an unlinked
     * component; handleIntent only cancels its PendingIntent.
     */
    private static final String ACTION_UNLINK_PACKAGE = "com.norrelio.console.action.UNLINK_PACKAGE";
    private static final int REQUEST_UNLINK_PACKAGE = 5001;
    /**
     * Upper bound on how long onDestroy waits for the refresh loop to notice the quit flag and
     * return.
     */
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = 30000L;
    /**
     * Longest idle wait between passes: even when no data is due, the loop wakes every 30 seconds
     * to poll downloads and installs that are still running.
     */
    private static final long REFRESH_POLLING_COMPONENT_INTERVAL_MILLIS = 30000L;
    /**
     * READY and UNREADY data get a new refresh time one hour after each updateData call, which
     * schedules their components to be synced again.
     */
    private static final long REFRESH_READY_DATA_INTERVAL_MILLIS = 3600000L;
    /**
     * Batch size for polling components per pass; a full batch makes the loop wait only 1 ms so
     * the remaining rows are taken next pass.
     */
    private static final int LIST_POLLING_COMPONENT_LIMIT = 8;
    /**
     * Batch size for components whose data link is gone; a full batch also shortens the next wait
     * to 1 ms.
     */
    private static final int LIST_UNLINKED_COMPONENT_LIMIT = 128;
    /**
     * Only bounds how many of the earliest-due data records one pass examines.
     */
    private static final int LIST_ACTIVE_DATA_LIMIT = 8;
    /**
     * Highest revision suffix getDownloadFilePath tries, so revisions 0 through 9 give ten
     * candidate file names per component.
     */
    private static final int MAX_COMPONENT_REVISION = 9;
    /**
     * 64 KiB buffer used both for hashing files and for copying APKs into an installer session.
     */
    private static final int BUFFER_SIZE = 1 << 16;

    private final Object mLock = new Object();
    private SolutionDatabase mSolutionDatabase;
    private SolutionAccess mSolutionAccess;
    private PackageManager mPackageManager;
    private PackageManagerCompat mPackageManagerCompat;
    private PackageInstaller mPackageInstaller;
    private DownloadManager mDownloadManager;
    private ICalendarManager mCalendarManager;
    private ServiceConnection mCalendarManagerServiceConnection;
    private BroadcastReceiver mDownloadReceiver;
    private BroadcastReceiver mPackageReceiver;
    /**
     * Ids of data records whose components changed during the current pass; filled by the scan and
     * by finalizeComponent, drained by updateData at the end of each pass, and used only on the
     * refresh thread. It can hold null, which updateData ignores.
     */
    private Set<Long> mTouchedDataIds;
    private Thread mRefreshThread;
    /**
     * Read at the top of every loop pass; onDestroy sets it and then opens mForceRefresh so a
     * blocked wait returns and the loop sees the flag.
     */
    private boolean mRefreshThreadQuit;
    /**
     * Wake-up signal for the refresh loop: open() ends the current wait, and the loop closes it
     * again after a wait that ended because it was opened.
     */
    private ConditionVariable mForceRefresh;
    /**
     * Callbacks are matched by their binder in removeSolutionChangeCallback, so one remote
     * listener is removed no matter which proxy object carries it.
     */
    private Set<IGeneralCallback> mSolutionChangeCallbacks;
    /**
     * Intents from both broadcast receivers and onStartCommand wait here until the refresh thread
     * drains them with getReceivedIntents.
     */
    private List<Intent> mReceivedIntents;
    /**
     * URI prefix for a single component; getSolutionComponentUri appends the component id as its
     * fragment and syncComponent(Intent) checks incoming URIs against it.
     */
    private String mSolutionComponentInstancePrefix;
    /**
     * Format with two %s slots, filled with the encoded data name and the encoded component name
     * by getSolutionComponentReference.
     */
    private String mSolutionComponentReferenceFormat;

    /**
     * Each JSON method passes the request string and the unrestricted flag through
     * JsonStringFunction to the SolutionAccess method of the same name and returns its string
     * result.
     */
    private final ISolutionManager.Stub mBinder = new ISolutionManager.Stub() {
        @Override
        public String list(String requestJson) {
            // The one-argument forms all forward to their counterpart with unrestricted set to
            // false.
            return list2(requestJson, false);
        }

        @Override
        public String query(String requestJson) {
            return query2(requestJson, false);
        }

        @Override
        public String insert(String requestJson) {
            return insert2(requestJson, false);
        }

        @Override
        public String update(String requestJson) {
            return update2(requestJson, false);
        }

        @Override
        public String delete(String requestJson) {
            return delete2(requestJson, false);
        }

        @Override
        public String sync(String requestJson) {
            return sync2(requestJson, false);
        }

        @Override
        public String list2(String requestJson, boolean unrestricted) {
            // list is the only data call that does not wake the refresh thread, since it only
            // reads.
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::list)
                    .apply(requestJson, Boolean.valueOf(unrestricted));
        }

        @Override
        public String query2(String requestJson, boolean unrestricted) {
            try {
                // The mutating calls and query wake the refresh thread from a finally block, so
                // the loop runs a pass even when the call throws.
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::query)
                        .apply(requestJson, Boolean.valueOf(unrestricted));
            }
            finally {
                mForceRefresh.open();
            }
        }

        @Override
        public String insert2(String requestJson, boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::insert)
                        .apply(requestJson, Boolean.valueOf(unrestricted));
            }
            finally {
                mForceRefresh.open();
            }
        }

        @Override
        public String update2(String requestJson, boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::update)
                        .apply(requestJson, Boolean.valueOf(unrestricted));
            }
            finally {
                mForceRefresh.open();
            }
        }

        @Override
        public String delete2(String requestJson, boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::delete)
                        .apply(requestJson, Boolean.valueOf(unrestricted));
            }
            finally {
                mForceRefresh.open();
            }
        }

        @Override
        public String sync2(String requestJson, boolean unrestricted) {
            try {
                return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObjectEx<Boolean>) mSolutionAccess::sync)
                        .apply(requestJson, Boolean.valueOf(unrestricted));
            }
            finally {
                mForceRefresh.open();
            }
        }

        @Override
        public void addSolutionChangeCallback(IGeneralCallback callback) {
            // Forwards to the outer method, which holds the set's monitor while adding.
            SolutionManagerService.this.addSolutionChangeCallback(callback);
        }

        @Override
        public void removeSolutionChangeCallback(IGeneralCallback callback) {
            SolutionManagerService.this.removeSolutionChangeCallback(callback);
        }

        @Override
        public int getRemoteVersion() {
            // Fixed number reported to clients; nothing else in this class reads it.
            return 20200903;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the database cannot be built the error is only logged, and mSolutionDatabase and
            // mSolutionAccess stay null.
            mSolutionDatabase = Room.databaseBuilder(this, SolutionDatabase.class, "Solution").build();
            mSolutionAccess = mSolutionDatabase.getSolutionAccess();
        }
        catch (Exception e) {
            Log.e(TAG, "database open: " + e);
        }
        mPackageManager = getPackageManager();
        mPackageManagerCompat = PackageManagerCompat.getInstance(this);
        // PackageInstaller exists from API 21; on older systems the field is null.
        mPackageInstaller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                mPackageManager.getPackageInstaller() : null;
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mRefreshThreadQuit = false;
        // Created open so the first block() in the refresh loop returns at once and the first pass
        // begins without waiting.
        mForceRefresh = new ConditionVariable(true);
        mSolutionChangeCallbacks = new HashSet<>();
        mReceivedIntents = new ArrayList<>();
        // Both receivers only queue the intent through onReceive, so package and download
        // broadcasts are handled on the refresh thread and not on the main thread.
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SolutionManagerService.this.onReceive(intent);
            }
        };
        mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SolutionManagerService.this.onReceive(intent);
            }
        };
        mTouchedDataIds = new HashSet<>();
        // Anonymous IntentFilter subclasses with instance initializers build each filter in place.
        registerReceiver(mDownloadReceiver, new IntentFilter() {{
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }});
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        registerReceiver(mPackageReceiver, new IntentFilter() {{
            addAction(Intent.ACTION_PACKAGE_ADDED);
            addAction(Intent.ACTION_PACKAGE_REMOVED);
            addAction(Intent.ACTION_PACKAGE_REPLACED);
            addDataScheme("package");
        }});
        // Created here but started by onServiceConnected, once the calendar manager is bound.
        mRefreshThread = new Thread(this::refreshThreadProc, TAG);
        // Both strings come from BuildCompat.ADAPI.getUriFor for this context and are only used as
        // text templates afterwards.
        mSolutionComponentInstancePrefix = BuildCompat.ADAPI.getUriFor(this, "app/solutions/components#");
        mSolutionComponentReferenceFormat = BuildCompat.ADAPI.getUriFor(this, "app/solutions#%s?component=%s");
        mCalendarManager = null;
        mCalendarManagerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "CalendarManagerService connected");
                // Calendar components call this interface from the refresh thread, so it must be
                // set before the thread starts.
                mCalendarManager = ICalendarManager.Stub.asInterface(service);
                // The thread is started only while it is not alive, so a second connection does
                // not start it twice.
                SolutionManagerService.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "CalendarManagerService disconnected");
                // Clearing the field makes isServiceReady false; a running refresh thread keeps
                // running.
                mCalendarManager = null;
            }
        };
        try {
            // BIND_AUTO_CREATE creates the calendar service if it is not running; BIND_IMPORTANT
            // raises its priority while this service is bound.
            bindService(new Intent(this, CalendarManagerService.class), mCalendarManagerServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        catch (Exception e) {
            Log.e(TAG, "unable to bind CalendarManagerService", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Start intents, such as installer results sent through the sync PendingIntents, join the
        // same queue as broadcasts.
        if (intent != null) {
            onReceive(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding fails if the bind never succeeded; that failure is ignored.
            unbindService(mCalendarManagerServiceConnection);
        }
        catch (Exception ignored) {
            // do nothing
        }
        unregisterReceiver(mPackageReceiver);
        unregisterReceiver(mDownloadReceiver);
        try {
            // Order matters: the quit flag must be set before the wait is released, or the loop
            // could start another full pass; the join then waits at most 30 seconds.
            mRefreshThreadQuit = true;
            mForceRefresh.open();
            mRefreshThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        }
        catch (Exception e) {
            // do nothing
        }
        try {
            // The database is closed after the join, whether the thread ended or the join timed
            // out.
            mSolutionDatabase.close();
        }
        catch (Exception e) {
            Log.e(TAG, "database close: " + e);
        }
        mPackageReceiver = null;
        mDownloadReceiver = null;
        mRefreshThread = null;
        mSolutionAccess = null;
        mSolutionDatabase = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The service counts as ready once the calendar manager binder is available.
     */
    private boolean isServiceReady() {
        return mCalendarManager != null;
    }

    private void onServiceConnected() {
        if (isServiceReady() && !mRefreshThread.isAlive()) {
            mRefreshThread.start();
        }
    }

    /**
     * Replaces the prefix's fragment with the component id, so component 42 gets a URI whose
     * fragment is "42"; syncComponent(Intent) parses that fragment back into the id.
     */
    private Uri getSolutionComponentUri(@NonNull SolutionComponent component) {
        return Uri.parse(mSolutionComponentInstancePrefix).buildUpon()
                .fragment(String.valueOf(component.id)).build();
    }

    /**
     * Looks up the data name on every call and URI-encodes both names, so a name with spaces or
     * '#' does not break the reference format.
     */
    private String getSolutionComponentReference(@NonNull SolutionComponent component) {
        return String.format(mSolutionComponentReferenceFormat,
                Uri.encode(mSolutionAccess.queryDataNameById(component.dataId)),
                Uri.encode(component.name));
    }

    /**
     * With createIfNecessary the PendingIntent is created or reused; without it FLAG_NO_CREATE
     * returns null when none exists, which deletePendingSyncSolutionComponentIntent relies on.
     */
    private PendingIntent getPendingSyncSolutionComponentIntent(@NonNull SolutionComponent component, boolean createIfNecessary) {
        return PendingIntent.getService(this, REQUEST_SYNC_SOLUTION_COMPONENT,
                new Intent(ACTION_SYNC_SOLUTION_COMPONENT, getSolutionComponentUri(component), this, SolutionManagerService.class),
                createIfNecessary ? 0 : PendingIntent.FLAG_NO_CREATE);
    }

    private PendingIntent getPendingSyncSolutionComponentIntent(@NonNull SolutionComponent component) {
        return getPendingSyncSolutionComponentIntent(component, true);
    }

    /**
     * Cancelling makes the PendingIntent unusable, so a late installer reply for a finalized
     * component can no longer start the service; failures while cancelling are ignored.
     */
    private void deletePendingSyncSolutionComponentIntent(@NonNull SolutionComponent component) {
        PendingIntent pending = getPendingSyncSolutionComponentIntent(component, false);
        if (pending != null) {
            try {
                pending.cancel();
            }
            catch (Throwable ignored) {
                // do nothing
            }
        }
    }

    /**
     * A separate action and request code keep this PendingIntent apart from the same component's
     * sync PendingIntent, so cancelling one leaves the other.
     */
    private PendingIntent getPendingUnlinkPackageIntent(@NonNull SolutionComponent component) {
        return PendingIntent.getService(this, REQUEST_UNLINK_PACKAGE,
                new Intent(ACTION_UNLINK_PACKAGE, getSolutionComponentUri(component), this, SolutionManagerService.class),
                0);
    }

    /**
     * Looks up the PendingIntent by the received intent itself; matching ignores extras, so the
     * installer's reply finds the PendingIntent it was sent through, and cancelling it makes that
     * PendingIntent usable only once.
     */
    private void deletePendingUnlinkPackageIntent(@NonNull Intent intent) {
        PendingIntent pending = PendingIntent.getService(this, REQUEST_UNLINK_PACKAGE, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            try {
                pending.cancel();
            }
            catch (Throwable ignored) {
                // do nothing
            }
        }
    }

    /**
     * Queuing and opening the signal under the same lock means the refresh thread sees the intent
     * in the queue on the pass this wake-up starts or on an earlier one.
     */
    private void onReceive(@NonNull Intent intent) {
        synchronized (mReceivedIntents) {
            mReceivedIntents.add(intent);
            mForceRefresh.open();
        }
    }

    @NonNull
    private Intent[] getReceivedIntents() {
        synchronized (mReceivedIntents) {
            Intent[] intents = mReceivedIntents.toArray(new Intent[0]);
            mReceivedIntents.clear();
            return intents;
        }
    }

    private void addSolutionChangeCallback(IGeneralCallback callback) {
        synchronized (mSolutionChangeCallbacks) {
            mSolutionChangeCallbacks.add(callback);
        }
    }

    /**
     * Compares binders rather than proxy objects, and removes every entry that shares the binder.
     */
    private void removeSolutionChangeCallback(IGeneralCallback callback) {
        synchronized (mSolutionChangeCallbacks) {
            Iterator<IGeneralCallback> iter = mSolutionChangeCallbacks.iterator();
            while (iter.hasNext()) {
                // Binder identity stays the same for one remote object, while the proxy wrapping
                // it can differ from call to call.
                if (iter.next().asBinder() == callback.asBinder()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Takes a snapshot under the lock and calls listeners outside it, so a slow remote callback
     * does not block add or remove calls from binder threads.
     */
    private void notifySolutionChange(Collection<String> names) {
        IGeneralCallback[] callbacks;
        synchronized (mSolutionChangeCallbacks) {
            callbacks = mSolutionChangeCallbacks.toArray(new IGeneralCallback[0]);
        }
        // A collection such as ["a", "b"] becomes the JSON text ["a","b"], the single argument
        // every callback receives.
        String json = new JSONArray(names).toString();
        Log.d(TAG, "notify solution change: " + json);
        for (IGeneralCallback callback : callbacks) {
            try {
                callback.onCallback(json);
            }
            catch (Exception e) {
                // A callback that throws is dropped only when its binder has died; one that throws
                // while alive stays registered.
                if (!callback.asBinder().isBinderAlive()) {
                    synchronized (mSolutionChangeCallbacks) {
                        mSolutionChangeCallbacks.remove(callback);
                    }
                }
            }
        }
    }

    /**
     * Runs on the refresh thread for each queued intent and chooses the handler by action.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            // No work here: the broadcast has already woken the loop, and the polling scan that
            // follows queries DownloadManager for every downloading component.
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                // no-op here
                break;
            }
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_PACKAGE_REPLACED: {
                // Added, removed and replaced packages re-sync each component whose sessionId
                // matches the broadcast's package URI.
                syncApkComponent(intent);
                break;
            }
            case ACTION_SYNC_SOLUTION_COMPONENT: {
                syncComponent(intent);
                break;
            }
            case ACTION_UNLINK_PACKAGE: {
                // The uninstall reply only cancels its PendingIntent; the component was already
                // finalized when the uninstall was requested.
                deletePendingUnlinkPackageIntent(intent);
                break;
            }
            default: {
                Log.w(TAG, "intent not supported: action = " + action);
                break;
            }
        }
    }

    /**
     * Main loop of the refresh thread; runs until onDestroy sets mRefreshThreadQuit or an
     * exception escapes, and paces itself with mForceRefresh.
     */
    private void refreshThreadProc() {
        try {
            Log.d(TAG, "refresh thread started");
            // Passes the current elapsedRealtime, the same clock that data refresh times are
            // compared against below.
            mSolutionAccess.resetDataRefreshTime(SystemClock.elapsedRealtime());
            while (!mRefreshThreadQuit) {
                // retrieve new changes
                Set<String> names = mSolutionAccess.getChanges();
                if (names != null) {
                    notifySolutionChange(names);
                }

                // retrieve received intents
                for (Intent intent : getReceivedIntents()) {
                    // Handled before the component scans, so installer status intents update a
                    // component before the polling scan reads it.
                    handleIntent(intent);
                }

                // finalize components unlinked from data
                SolutionComponent[] unlinkedComponents = mSolutionAccess.listUnlinkedComponent(LIST_UNLINKED_COMPONENT_LIMIT);
                // Each unlinked component is finalized first, so its sessions, downloads, files,
                // calendar entry and package are released while its taskState is still known, and
                // only then is its row deleted.
                for (SolutionComponent unlinkedComponent : unlinkedComponents) {
                    finalizeComponent(unlinkedComponent);
                    mSolutionAccess.deleteComponentById(unlinkedComponent.id);
                }

                // scan for polling components
                SolutionComponent[] pollingComponents = mSolutionAccess.listComponentByResult(
                        SolutionComponent.RESULT_POLLING, LIST_POLLING_COMPONENT_LIMIT);
                // Advances up to eight components whose result is RESULT_POLLING by one or more
                // state steps.
                for (SolutionComponent pendingComponent : pollingComponents) {
                    syncComponent(pendingComponent);
                }

                // scan for data refresh
                long delayMillis = Long.MAX_VALUE;
                // Data come back ordered by refresh time, so the first one not yet due ends the
                // scan and its delay is the time until the next one is due; with no data
                // delayMillis stays Long.MAX_VALUE.
                for (SolutionData data : mSolutionAccess.listDataOrderByRefreshTime(LIST_ACTIVE_DATA_LIMIT)) {
                    delayMillis = data.refreshTime - SystemClock.elapsedRealtime();
                    if (delayMillis > 0L) {
                        break;
                    }
                    // Each due data record has all its components re-synced, and is then marked so
                    // updateData recomputes its state and sets a new refresh time.
                    SolutionComponent[] updatingComponents = mSolutionAccess.listComponentByDataId(data.id);
                    for (SolutionComponent updatingComponent : updatingComponents) {
                        syncComponent(updatingComponent);
                    }
                    mTouchedDataIds.add(data.id);
                }

                // update touched data
                for (Long dataId : mTouchedDataIds) {
                    // Includes the data ids added by finalizeComponent during this pass, so a
                    // finished component updates its data record in the same pass.
                    updateData(dataId);
                }
                mTouchedDataIds.clear();

                // condition wait or reschedule
                long waitMillis;
                // If both batches came back short, the wait is the time until the next data
                // refresh, clamped to 1..30000 ms; a data record due in 5000 ms gives 5000, and
                // one already overdue gives 1.
                if (unlinkedComponents.length < LIST_UNLINKED_COMPONENT_LIMIT &&
                        pollingComponents.length < LIST_POLLING_COMPONENT_LIMIT) {
                    waitMillis = Math.max(1L, Math.min(delayMillis, REFRESH_POLLING_COMPONENT_INTERVAL_MILLIS));
                }
                else {
                    waitMillis = 1L;
                }
                // block() returns true when the wait ended because the signal was opened; closing
                // it then makes the next pass wait again, while a timeout leaves it closed.
                if (mForceRefresh.block(waitMillis)) {
                    mForceRefresh.close();
                }
            }
        }
        catch (Exception e) {
            // Any exception that escapes a pass ends the loop and the thread, and is only logged.
            Log.e(TAG, "unhandled exception in refresh thread", e);
        }
    }

    /**
     * Derives a data record's state from its components' results: any POLLING or PENDING result
     * means SYNCING; otherwise all RESULT_OK means READY; otherwise ERROR if the record was
     * SYNCING and UNREADY if not. A record with no components counts as READY.
     */
    private void updateData(@Nullable Long dataId) {
        if (dataId == null) {
            return;
        }
        boolean needsUpdate = false;
        SolutionData data = mSolutionAccess.queryDataById(dataId);
        if (data == null) {
            return;
        }
        boolean allReady = true;
        boolean allFinished = true;
        int []results = mSolutionAccess.listComponentResultByDataId(dataId);
        // The early break on an in-progress result can leave allReady true, but allFinished false
        // already selects SYNCING.
        for (int result : results) {
            //all RESULT_OK means ready.
            if (result != SolutionComponent.RESULT_OK) {
                allReady = false;
            }
            //any RESULT_POLLING or RESULT_PENDING means syncing.
            if (result == SolutionComponent.RESULT_POLLING || result == SolutionComponent.RESULT_PENDING) {
                allFinished = false;
                break;
            }
        }
        boolean stateChanged = false;
        // Example: results [OK, FAILED] give ERROR when the previous state was SYNCING and UNREADY
        // when it was READY; results [OK, POLLING] give SYNCING.
        SolutionData.SolutionState nextState =
                (allFinished ? (allReady ? SolutionData.SolutionState.READY
                        : (data.state == SolutionData.SolutionState.SYNCING ?
                        SolutionData.SolutionState.ERROR : SolutionData.SolutionState.UNREADY))
                        : SolutionData.SolutionState.SYNCING);
        if (data.state != nextState) {
            // The last sync time is stamped only on the step that leaves SYNCING.
            if (data.state == SolutionData.SolutionState.SYNCING) {
                data.details.lastSyncTime = new Date();
            }
            data.state = nextState;
            stateChanged = true;
            needsUpdate = true;
        }
        // READY and UNREADY always get a new refresh time an hour ahead, so they are always
        // written back; SYNCING and ERROR have their refresh time cleared.
        if (data.state == SolutionData.SolutionState.READY || data.state == SolutionData.SolutionState.UNREADY) {
            data.refreshTime = SystemClock.elapsedRealtime() + REFRESH_READY_DATA_INTERVAL_MILLIS;
            needsUpdate = true;
        }
        else if (data.refreshTime != null) {
            data.refreshTime = null;
            needsUpdate = true;
        }

        // update data if necessary
        if (!needsUpdate) {
            return;
        }
        // Writes state, refresh time and last sync time together with the sequenceId read above;
        // count is the number of rows the database reports as updated.
        int count = mSolutionAccess.updateDataState(data.id, data.sequenceId, data.state, data.refreshTime,
                data.details.lastSyncTime);

        // notify solution change
        if (stateChanged && count > 0) {
            // Listeners hear of a record only when its state changed and the write reported at
            // least one row.
            notifySolutionChange(Arrays.asList(data.name));
        }
    }

    /**
     * Sets state and result on the object and persists them together with sessionId and taskState;
     * returns the row count.
     */
    private int updateComponent(@NonNull SolutionComponent component, SolutionComponent.ComponentState state, int result) {
        component.state = state;
        component.result = result;
        return updateComponent(component);
    }

    /**
     * params are not written; only state, result, sessionId and taskState reach the database.
     */
    private int updateComponent(@NonNull SolutionComponent component) {
        return mSolutionAccess.updateComponentState(component.id,
                component.state, component.result, component.sessionId, component.taskState);
    }

    private int finalizeComponent(@NonNull SolutionComponent component, SolutionComponent.ComponentState state, int result) {
        component.state = state;
        component.result = result;
        return finalizeComponent(component);
    }

    /**
     * Releases everything a component's taskState refers to and persists the result, moving the
     * keys in PERSISTABLE_TASK_STATE_GROUPS into a new taskState for components that still have
     * data. A component whose dataId is null keeps nothing, so its archive, calendar entry and,
     * under the conditions in unlinkPackage, its package are removed too.
     */
    private int finalizeComponent(@NonNull SolutionComponent component) {
        // Each release step has its own try, so a failed uninstall marker, install session,
        // download or file delete does not stop the steps after it.
        if (component.taskState != null) {
            if (component.taskState.has("apkUninstallId")) {
                try {
                    abandonApkUninstallSession(component);
                }
                catch (Throwable ignored) {
                    // do nothing;
                }
            }
            if (component.taskState.has("apkInstallId")) {
                try {
                    abandonApkInstallSession(component);
                }
                catch (Throwable ignored) {
                    // do nothing;
                }
            }
            if (component.taskState.has("downloadId")) {
                try {
                    abandonDownloadSession(component);
                }
                catch (Throwable ignored) {
                    // do nothing;
                }
            }
            // The file path is deleted directly for the case where the download is gone or was
            // never handed to DownloadManager.
            if (component.taskState.has("downloadFilePath")) {
                try {
                    new File(component.taskState.optString("downloadFilePath")).delete();
                }
                catch (Throwable ignored) {
                    // do nothing;
                }
            }
            // Cancelling the sync PendingIntent stops late installer replies for this component
            // from reaching syncComponent(Intent).
            deletePendingSyncSolutionComponentIntent(component);
            JSONObject newTaskState = null;
            // For a component still linked to data, persistable keys are copied out and removed
            // from the old taskState, so unlinkPersistable and unlinkPackage below, which work on
            // the old object, cannot find and delete them.
            if (component.dataId != null) {
                newTaskState = new JSONObject();
                for (SolutionComponent.PersistableTaskStateGroup group :
                        SolutionComponent.PERSISTABLE_TASK_STATE_GROUPS) {
                    for (String name : group.states) {
                        try {
                            // putOpt does nothing for a null value, so only keys present in the
                            // old taskState are copied.
                            newTaskState.putOpt(name, component.taskState.opt(name));
                        }
                        catch (JSONException ignored) {
                            // do nothing
                        }
                    }
                }
                if (newTaskState.length() > 0) {
                    Iterator<String> iter = newTaskState.keys();
                    while (iter.hasNext()) {
                        component.taskState.remove(iter.next());
                    }
                }
            }
            // On a linked component these find only keys that were not moved out; on an unlinked
            // component they release the archive, calendar entry and package.
            unlinkPersistable(component);
            unlinkPackage(component);
            // null for a component without dataId, so an unlinked component keeps no task state.
            component.taskState = newTaskState;
        }
        // A component finalized while still in progress is stored as ERROR with RESULT_FAILED, so
        // finalizing never leaves a polling or pending result behind.
        if (component.result == SolutionComponent.RESULT_POLLING || component.result == SolutionComponent.RESULT_PENDING) {
            component.state = SolutionComponent.ComponentState.ERROR;
            component.result = SolutionComponent.RESULT_FAILED;
        }
        // Adds null for an unlinked component; updateData returns at once for it.
        mTouchedDataIds.add(component.dataId);
        return updateComponent(component);
    }

    private void unlinkPersistable(@NonNull SolutionComponent component) {
        deleteArchive(component);
        deleteCalendar(component);
    }

    /**
     * Uninstalls the package only when the component allows uninstalling, recorded an install
     * time, this app is the package's installer, and the package's lastUpdateTime still equals the
     * recorded value, so a package changed by another installer since is left alone.
     */
    private void unlinkPackage(@NonNull SolutionComponent component) {
        if (component == null || component.taskState == null || !component.params.has("packageName") ||
                !component.params.optBoolean("allowUninstall", false) ||
                !component.taskState.has("lastPackageUpdateTime")) {
            return;
        }
        try {
            PackageInfo packageInfo = getPackageInfo(component.params.getString("packageName"));
            // A null installer name throws here; the catch below swallows it and nothing is
            // uninstalled.
            if (!mPackageManager.getInstallerPackageName(packageInfo.packageName).equals(getPackageName())) {
                return;
            }
            if (packageInfo.lastUpdateTime != component.taskState.getLong("lastPackageUpdateTime")) {
                return;
            }
            // The reply goes to the unlink PendingIntent, whose handler only cancels it.
            IntentSender intentSender = getPendingUnlinkPackageIntent(component).getIntentSender();
            mPackageInstaller.uninstall(packageInfo.packageName, intentSender);
        }
        catch (Throwable ignored) {
            // do nothing
        }
    }

    /**
     * Picks the first name of the form dataId-id.revision that does not yet exist in the
     * components directory; data 3 and component 17 give 3-17.0, then 3-17.1, and so on. If all
     * ten exist it throws, which the download branch turns into DOWNLOAD_FAILED.
     */
    @NonNull
    private String getDownloadFilePath(SolutionComponent component) throws FileNotFoundException  {
        File dir = getExternalFilesDir("components");
        for (int revision = 0; revision <= MAX_COMPONENT_REVISION; ++revision) {
            File f = new File(dir, String.format("%d-%d.%d", component.dataId, component.id, revision));
            if (!f.exists()) {
                return f.getPath();
            }
        }
        throw new FileNotFoundException();
    }

    /**
     * Chooses the state machine by params type; SPLIT_APK files are only downloaded, checked and
     * archived like media, and the APK component that lists them installs them.
     */
    private void syncComponent(@NonNull SolutionComponent component) {
        try {
            JSONObject params = component.params;
            String type = params.optString("type");
            switch (type) {
                case "APK": {
                    syncApkComponent(component);
                    break;
                }
                case "MEDIA":
                case "SPLIT_APK": {
                    syncMediaComponent(component);
                    break;
                }
                case "CALENDAR": {
                    syncCalendarComponent(component);
                    break;
                }
                default: {
                    // An unknown or missing type throws here and lands in the catch below.
                    throw new IllegalArgumentException("component type '" + type + "' not supported");
                }
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "syncComponent exception: dataId = " + component.dataId + ", componentName = " +
                    component.name, e);
            // finalizeComponent turns a POLLING or PENDING result into ERROR; any other state and
            // result are kept as they were.
            finalizeComponent(component);
        }
    }

    /**
     * Handles a status intent sent through a sync PendingIntent: the data URI must have the adapi
     * scheme and the component prefix, and its fragment names the component.
     */
    @AnyThread
    private void syncComponent(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri != null && "adapi".equals(uri.getScheme()) &&
                    uri.toString().startsWith(mSolutionComponentInstancePrefix)) {
                // A fragment that is not a number throws NumberFormatException, which the catch
                // below logs.
                long componentId = Long.parseLong(intent.getData().getFragment());
                SolutionComponent component = mSolutionAccess.queryComponentById(componentId);
                if (component != null && component.taskState != null) {
                    // Only a component still waiting in UNINSTALLING or INSTALLING with its marker
                    // set takes the status; a reply for any other state is dropped.
                    switch (component.state) {
                        case UNINSTALLING: {
                            if (component.taskState.has("apkUninstallId")) {
                                updateApkUninstallSession(component, intent);
                            }
                            break;
                        }
                        case INSTALLING: {
                            if (component.taskState.has("apkInstallId")) {
                                updateApkInstallSession(component, intent);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * State machine for an installed APK: PENDING compares the installed package with the wanted
     * version, name and signer; then DOWNLOADING, VERIFYING, an optional UNINSTALLING step,
     * INSTALLING, and a final re-check in every other state.
     */
    private void syncApkComponent(@NonNull SolutionComponent component) throws JSONException {
        JSONObject params = component.params;
        String packageName = params.getString("packageName");
        // getString also accepts a numeric JSON value, so versionCode may be given as a number or
        // as text.
        Long versionCode = (params.has("versionCode")) ? Long.parseLong(params.getString("versionCode")) : null;
        String versionName = params.optString("versionName", null);
        String fingerprint = params.optString("fingerprint", null);
        // The fingerprint and checksum algorithms default to MD5 and are passed to
        // MessageDigest.getInstance by name.
        String fingerprintAlgorithm = params.optString("fingerprintAlgorithm", "MD5");
        String checksum = params.optString("checksum", null);
        String checksumAlgorithm = params.optString("checksumAlgorithm", "MD5");
        String link = params.optString("link", null);
        String mimeType = params.optString("mimeType", null);
        String etag = params.optString("etag", null);
        boolean allowUninstall = params.optBoolean("allowUninstall", false);
        JSONArray splits = params.optJSONArray("splits");
        if (component.taskState == null) {
            component.taskState = new JSONObject();
        }
        SolutionComponent.ComponentState oldState;
        // The loop repeats while a step changed the state and left the result at POLLING, so one
        // call can run several steps; PENDING with no installed package moves to DOWNLOADING and
        // then enqueues the download in the same call.
        do {
            oldState = component.state;
            switch (oldState) {
                case PENDING: {
                    try {
                        boolean needsInstall = false;
                        boolean needsUninstall = false;
                        // Throws NameNotFoundException when the package is not installed, which
                        // sends the component straight to DOWNLOADING below.
                        PackageInfo info = getPackageInfo(packageName);
                        long versionCodeValue = getLongVersionCode(info);
                        component.taskState.put("existingPackageName", info.packageName);
                        component.taskState.put("existingVersionCode", versionCodeValue);
                        // A signer that does not match the fingerprint fails as a conflict unless
                        // uninstalling is allowed, in which case the package is removed and
                        // installed again.
                        if (fingerprint != null && !verifyPackageSigningInfo(info, fingerprint, fingerprintAlgorithm)) {
                            if (!allowUninstall) {
                                finalizeComponent(component,
                                        SolutionComponent.ComponentState.VERIFY_FAILED_CONFLICT,
                                        SolutionComponent.RESULT_FAILED);
                                // break only leaves the switch; the finalized result is
                                // RESULT_FAILED, so the do-while ends too.
                                break;
                            }
                            needsUninstall = true;
                            needsInstall = true;
                        }
                        // The Long parameter is unboxed here, so the comparison is numeric:
                        // wanting 12 with 10 installed means install, while 15 installed is a
                        // downgrade that needs an uninstall first.
                        if (versionCode != null && versionCode != versionCodeValue) {
                            if (versionCodeValue < versionCode) {
                                needsInstall = true;
                            }
                            else {
                                if (!allowUninstall) {
                                    finalizeComponent(component,
                                            SolutionComponent.ComponentState.VERIFY_FAILED_DOWNGRADE,
                                            SolutionComponent.RESULT_FAILED);
                                    break;
                                }
                                needsUninstall = true;
                                needsInstall = true;
                            }
                        }
                        // A different versionName only asks for an install over the existing
                        // package, never an uninstall.
                        if (versionName != null && !info.versionName.equals(versionName)) {
                            needsInstall = true;
                        }
                        if (needsUninstall) {
                            component.taskState.put("progress", 0);
                            updateComponent(component,
                                    SolutionComponent.ComponentState.UNINSTALLING,
                                    SolutionComponent.RESULT_POLLING);
                        }
                        else if (!needsInstall) {
                            // "package:" plus the name equals the data string of package
                            // broadcasts, which is how syncApkComponent(Intent) finds this
                            // component later.
                            component.sessionId = "package:" + info.packageName;
                            finalizeComponent(component,
                                    SolutionComponent.ComponentState.INSTALLED,
                                    SolutionComponent.RESULT_OK);
                        }
                        else {
                            component.taskState.put("progress", 0);
                            updateComponent(component,
                                    SolutionComponent.ComponentState.DOWNLOADING,
                                    SolutionComponent.RESULT_POLLING);
                        }
                    }
                    catch (PackageManager.NameNotFoundException ignored) {
                        // No installed package: download it.
                        try {
                            component.taskState.put("progress", 0);
                            updateComponent(component,
                                    SolutionComponent.ComponentState.DOWNLOADING,
                                    SolutionComponent.RESULT_POLLING);
                        }
                        catch (Throwable e) {
                            finalizeComponent(component, SolutionComponent.ComponentState.ERROR,
                                    SolutionComponent.RESULT_FAILED);
                        }
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case VERIFYING: {
                    try {
                        // verifyFinished lets a later pass through VERIFYING skip the hashing and
                        // archive checks.
                        boolean verifyFinished = component.taskState.optBoolean("verifyFinished");
                        if (!verifyFinished) {
                            // verify checksum
                            String filePath = component.taskState.getString("downloadFilePath");
                            // The downloaded file's checksum is checked before the package archive
                            // is parsed.
                            if (checksum != null &&
                                    !verifyFileChecksum(filePath, checksum, checksumAlgorithm)) {
                                finalizeComponent(component,
                                        SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM,
                                        SolutionComponent.RESULT_FAILED);
                                break;
                            }
                            // Progress is persisted halfway, between the checksum and the archive
                            // checks.
                            component.taskState.put("progress", 0.5);
                            updateComponent(component);

                            // verify package info
                            PackageInfo info = getPackageArchiveInfo(filePath);
                            // The archive must parse and match the wanted package name, and the
                            // version code, version name and signer when those are given; any
                            // mismatch fails as INVALID.
                            if (info == null ||
                                    !packageName.equals(info.packageName) ||
                                    versionCode != null && versionCode != getLongVersionCode(info) ||
                                    versionName != null && !versionName.equals(info.versionName) ||
                                    fingerprint != null && !verifyPackageSigningInfo(info, fingerprint, fingerprintAlgorithm)) {
                                finalizeComponent(component,
                                        SolutionComponent.ComponentState.VERIFY_FAILED_INVALID,
                                        SolutionComponent.RESULT_FAILED);
                                break;
                            }
                            component.taskState.put("verifyFinished", true);
                            // existingVersionCode is set in PENDING only when a package was
                            // already installed; an archive older than it cannot be installed over
                            // it, so it needs an uninstall unless one has already finished.
                            if (component.taskState.has("existingVersionCode") &&
                                    !component.taskState.optBoolean("uninstallFinished")) {
                                long versionCodeValue = component.taskState.getLong("existingVersionCode");
                                if (getLongVersionCode(info) < versionCodeValue) {
                                    if (!allowUninstall) {
                                        finalizeComponent(component,
                                                SolutionComponent.ComponentState.VERIFY_FAILED_DOWNGRADE,
                                                SolutionComponent.RESULT_FAILED);
                                        break;
                                    }
                                    component.taskState.put("progress", 0);
                                    updateComponent(component,
                                            SolutionComponent.ComponentState.UNINSTALLING,
                                            SolutionComponent.RESULT_POLLING);
                                    break;
                                }
                            }
                        }
                        component.taskState.put("progress", 0);
                        updateComponent(component,
                                SolutionComponent.ComponentState.INSTALLING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.VERIFY_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case DOWNLOADING:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_PENDING: {
                    try {
                        boolean downloadFinished = component.taskState.optBoolean("downloadFinished");
                        if (!downloadFinished) {
                            // Without a downloadId the download has not been started: a file name
                            // is chosen and the download is enqueued; otherwise DownloadManager is
                            // asked for its status.
                            if (!component.taskState.has("downloadId")) {
                                String filePath = getDownloadFilePath(component);
                                component.taskState.put("downloadFilePath", filePath);
                                openDownloadSession(component, link, filePath, mimeType, etag);
                            }
                            else {
                                updateDownloadSession(component);
                            }
                            downloadFinished = component.taskState.optBoolean("downloadFinished");
                        }
                        // Still running: the state stays as updateDownloadSession set it and the
                        // polling scan calls again on a later pass.
                        if (!downloadFinished) {
                            break;
                        }
                        // After an uninstall chosen in VERIFYING, downloadFinished and
                        // verifyFinished are already true, so the loop passes through here and
                        // VERIFYING straight to INSTALLING.
                        component.taskState.put("progress", 0);
                        updateComponent(component, SolutionComponent.ComponentState.VERIFYING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.DOWNLOAD_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case INSTALLING: {
                    try {
                        boolean installFinished = component.taskState.optBoolean("installFinished");
                        PackageInfo info;
                        if (!installFinished) {
                            if (!component.taskState.has("apkInstallId")) {
                                // The main APK goes first, followed by the archived file of each
                                // split named in params.
                                List<String> apkFilePaths = new ArrayList<>();
                                String filePath = component.taskState.getString("downloadFilePath");
                                apkFilePaths.add(filePath);
                                boolean installable = true;
                                if (splits != null) {
                                    for (int i = 0; i < splits.length() && installable; ++i) {
                                        String splitName = splits.getString(i);
                                        // Splits are looked up by component name within the same
                                        // data record.
                                        SolutionComponent splitComponent = mSolutionAccess.queryComponentByName(component.dataId, splitName);
                                        // do-while(false) lets a failed check break out of this
                                        // split's handling; the outer loop also stops once
                                        // installable is false.
                                        do {
                                            if (splitComponent == null || !splitComponent.params.optString("type").equals("SPLIT_APK")) {
                                                Log.d(TAG, "APK: dataId = " + component.dataId + ", componentName = " + component.name +
                                                        ", missing splitComponent = " + splitComponent);
                                                finalizeComponent(component, SolutionComponent.ComponentState.INSTALL_FAILED,
                                                        SolutionComponent.RESULT_FAILED);
                                                installable = false;
                                                break;
                                            }
                                            // A split still in progress postpones the install
                                            // without failing; the component stays INSTALLING and
                                            // POLLING and is retried on a later pass.
                                            switch (splitComponent.result) {
                                                case SolutionComponent.RESULT_POLLING:
                                                case SolutionComponent.RESULT_PENDING: {
                                                    installable = false;
                                                    break;
                                                }
                                                case SolutionComponent.RESULT_OK: {
                                                    // A finished split contributes the archiveFilePath
                                                    // set when its media-style install archived the
                                                    // download.
                                                    apkFilePaths.add(splitComponent.taskState.getString("archiveFilePath"));
                                                    break;
                                                }
                                                default: {
                                                    Log.d(TAG, "APK: dataId = " + component.dataId + ", componentName = " + component.name +
                                                            ", failed splitComponent = " + splitComponent);
                                                    finalizeComponent(component, SolutionComponent.ComponentState.INSTALL_FAILED,
                                                            SolutionComponent.RESULT_FAILED);
                                                    installable = false;
                                                    break;
                                                }
                                            }
                                        }
                                        while (false);
                                    }
                                }
                                // The install session is opened only after every split was found
                                // and finished.
                                if (installable) {
                                    openApkInstallSession(component, apkFilePaths);
                                }
                            }
                            else {
                                updateApkInstallSession(component);
                            }
                            installFinished = component.taskState.optBoolean("installFinished");
                        }
                        if (!installFinished) {
                            break;
                        }
                        // The package's lastUpdateTime is recorded so unlinkPackage can later tell
                        // whether the package changed since this install.
                        info = getPackageInfo(packageName);
                        component.taskState.put("lastPackageUpdateTime", info.lastUpdateTime);
                        // Prefers the package name from the installer's reply and falls back to
                        // the name in params.
                        component.sessionId = "package:" + component.taskState.optString("installedPackageName", packageName);
                        component.taskState.remove("progress");
                        finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                SolutionComponent.RESULT_OK);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.INSTALL_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case UNINSTALLING: {
                    try {
                        boolean uninstallFinished = component.taskState.optBoolean("uninstallFinished");
                        if (!uninstallFinished) {
                            if (!component.taskState.has("apkUninstallId")) {
                                // The package being removed is the one found in PENDING, stored
                                // under existingPackageName.
                                String installedPackageName = component.taskState.getString("existingPackageName");
                                openApkUninstallSession(component, installedPackageName);
                            }
                            else {
                                updateApkUninstallSession(component);
                            }
                            uninstallFinished = component.taskState.optBoolean("uninstallFinished");
                        }
                        if (!uninstallFinished) {
                            break;
                        }
                        // After the uninstall the machine returns to DOWNLOADING, which passes
                        // straight through when the download had already finished.
                        component.taskState.put("progress", 0);
                        updateComponent(component, SolutionComponent.ComponentState.DOWNLOADING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.UNINSTALL_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                default: {
                    try {
                        // Any other state is terminal: the installed package is checked again, and
                        // a write happens only when the outcome differs from the stored state and
                        // result, so repeated passes do not rewrite or re-finalize an unchanged
                        // component.
                        PackageInfo info = getPackageInfo(packageName);
                        if ((versionCode == null || versionCode == getLongVersionCode(info)) &&
                                (versionName == null || versionName.equals(info.versionName)) &&
                                (fingerprint == null || verifyPackageSigningInfo(info, fingerprint, fingerprintAlgorithm))) {
                            if (oldState != SolutionComponent.ComponentState.INSTALLED ||
                                    component.result != SolutionComponent.RESULT_OK) {
                                finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                        SolutionComponent.RESULT_OK);
                            }
                        }
                        else if (oldState != SolutionComponent.ComponentState.VERIFY_FAILED_INVALID ||
                                component.result != SolutionComponent.RESULT_FAILED) {
                            finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED_INVALID,
                                    SolutionComponent.RESULT_FAILED);
                        }
                    }
                    catch (PackageManager.NameNotFoundException ignored) {
                        try {
                            // A package that is missing is marked VERIFY_FAILED once; a component
                            // already failed is left as it is.
                            if (component.result != SolutionComponent.RESULT_FAILED) {
                                finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED,
                                        SolutionComponent.RESULT_FAILED);
                            }
                        }
                        catch (Throwable e) {
                            finalizeComponent(component, SolutionComponent.ComponentState.ERROR,
                                    SolutionComponent.RESULT_FAILED);
                        }
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
            }
        }
        while (oldState != component.state && component.result == SolutionComponent.RESULT_POLLING);
    }

    /**
     * A removal that belongs to a replace is skipped, because a replace broadcast for the same
     * package follows it.
     */
    private void syncApkComponent(@NonNull Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) &&
                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // The data string has the form package:<name>, the same text stored as sessionId when an
        // APK component reached INSTALLED.
        String sessionId = intent.getDataString();
        SolutionComponent[] components = mSolutionAccess.listComponentBySessionId(sessionId);
        for (SolutionComponent component : components) {
            syncComponent(component);
        }
    }

    /**
     * State machine for media and split files: PENDING keeps an intact archive, otherwise the file
     * is downloaded, checksum-checked, and moved into the archive keys in INSTALLING; other states
     * re-check the archive.
     */
    private void syncMediaComponent(@NonNull SolutionComponent component) throws JSONException {
        JSONObject params = component.params;
        String checksum = params.optString("checksum", null);
        String checksumAlgorithm = params.optString("checksumAlgorithm", "MD5");
        String link = params.optString("link", null);
        String mimeType = params.optString("mimeType", null);
        String etag = params.optString("etag", null);
        if (component.taskState == null) {
            component.taskState = new JSONObject();
        }
        SolutionComponent.ComponentState oldState;
        do {
            oldState = component.state;
            switch (oldState) {
                case PENDING: {
                    try {
                        // optString gives "" for a missing key, and a File for "" is not a regular
                        // file, so a component with no archive goes to download.
                        String filePath = component.taskState.optString("archiveFilePath");
                        File file = new File(filePath);
                        if (!file.isFile() ||
                                checksum != null &&
                                        !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
                            // The old archive and any calendar entry are released before a new
                            // download replaces them.
                            unlinkPersistable(component);
                            component.taskState.put("progress", 0);
                            updateComponent(component, SolutionComponent.ComponentState.DOWNLOADING,
                                    SolutionComponent.RESULT_POLLING);
                            break;
                        }
                        finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                SolutionComponent.RESULT_OK);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component, SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case DOWNLOADING:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_PENDING: {
                    try {
                        boolean downloadFinished = component.taskState.optBoolean("downloadFinished");
                        if (!downloadFinished) {
                            if (!component.taskState.has("downloadId")) {
                                String filePath = getDownloadFilePath(component);
                                component.taskState.put("downloadFilePath", filePath);
                                openDownloadSession(component, link, filePath, mimeType, etag);
                            }
                            else {
                                updateDownloadSession(component);
                            }
                            downloadFinished = component.taskState.optBoolean("downloadFinished");
                        }
                        if (!downloadFinished) {
                            break;
                        }
                        component.taskState.put("progress", 0);
                        updateComponent(component,
                                SolutionComponent.ComponentState.VERIFYING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.DOWNLOAD_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case VERIFYING: {
                    try {
                        boolean verifyFinished = component.taskState.optBoolean("verifyFinished");
                        if (!verifyFinished) {
                            String filePath = component.taskState.getString("downloadFilePath");
                            if (checksum != null &&
                                    !verifyFileChecksum(filePath, checksum, checksumAlgorithm)) {
                                finalizeComponent(component,
                                        SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM,
                                        SolutionComponent.RESULT_FAILED);
                                break;
                            }
                            component.taskState.put("verifyFinished", true);
                        }
                        component.taskState.put("progress", 0);
                        updateComponent(component,
                                SolutionComponent.ComponentState.INSTALLING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.VERIFY_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case INSTALLING: {
                    try {
                        boolean installFinished = component.taskState.optBoolean("installFinished");
                        if (!installFinished) {
                            // Any earlier archive is deleted before archiveDownload moves the new
                            // download's keys into its place.
                            deleteArchive(component);
                            archiveDownload(component);
                            component.taskState.put("installFinished", true);
                        }
                        component.taskState.remove("progress");
                        finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                SolutionComponent.RESULT_OK);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.INSTALL_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                default: {
                    try {
                        // Terminal states re-check the archive: a missing file means
                        // VERIFY_FAILED, a bad checksum means VERIFY_FAILED_CHECKSUM, and anything
                        // else means INSTALLED; each is written only when it differs from what is
                        // stored.
                        String filePath = component.taskState.optString("archiveFilePath");
                        File file = new File(filePath);
                        if (!file.isFile()) {
                            if (component.result != SolutionComponent.RESULT_FAILED) {
                                finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED,
                                        SolutionComponent.RESULT_FAILED);
                            }
                        }
                        else if (checksum != null &&
                                !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
                            if (oldState != SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM ||
                                    component.result != SolutionComponent.RESULT_FAILED) {
                                finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM,
                                        SolutionComponent.RESULT_FAILED);
                            }
                        }
                        else {
                            if (oldState != SolutionComponent.ComponentState.INSTALLED ||
                                    component.result != SolutionComponent.RESULT_OK) {
                                finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                        SolutionComponent.RESULT_OK);
                            }
                        }
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
            }
        }
        while (oldState != component.state && component.result == SolutionComponent.RESULT_POLLING);
    }

    /**
     * State machine for calendar components: like the media machine, but INSTALLING also replaces
     * the calendar entry through the calendar manager, and the intact-archive and re-check paths
     * also compare that entry with what is expected.
     */
    private void syncCalendarComponent(@NonNull SolutionComponent component) throws JSONException {
        JSONObject params = component.params;
        String checksum = params.optString("checksum", null);
        String checksumAlgorithm = params.optString("checksumAlgorithm", "MD5");
        String link = params.optString("link", null);
        String mimeType = params.optString("mimeType", null);
        String etag = params.optString("etag", null);
        if (component.taskState == null) {
            component.taskState = new JSONObject();
        }
        SolutionComponent.ComponentState oldState;
        do {
            oldState = component.state;
            switch (oldState) {
                case PENDING: {
                    try {
                        String filePath = component.taskState.optString("archiveFilePath");
                        File file = new File(filePath);
                        // do-while(false) lets either check break out and leave needsReinstall
                        // true: a missing archive file or a checksum mismatch means the file must
                        // be downloaded again.
                        boolean needsReinstall = true;
                        do {
                            if (!file.isFile()) {
                                break;
                            }
                            if (checksum != null &&
                                    !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
                                break;
                            }
                            needsReinstall = false;
                        }
                        while (false);
                        // downloadFinished is not set on this path, so the INSTALLING step skips
                        // archiving and only recreates the calendar entry.
                        if (!needsReinstall) {
                            // archive is intact; only the calendar entry has to be installed again
                            if (!verifyCalendar(component)) {
                                component.taskState.put("progress", 0);
                                updateComponent(component, SolutionComponent.ComponentState.INSTALLING,
                                        SolutionComponent.RESULT_POLLING);
                                break;
                            }
                            finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                    SolutionComponent.RESULT_OK);
                            break;
                        }
                        // A missing or damaged archive releases both the archive and the calendar
                        // entry before a new download.
                        unlinkPersistable(component);
                        component.taskState.put("progress", 0);
                        updateComponent(component, SolutionComponent.ComponentState.DOWNLOADING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case DOWNLOADING:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_PENDING: {
                    try {
                        boolean downloadFinished = component.taskState.optBoolean("downloadFinished");
                        if (!downloadFinished) {
                            if (!component.taskState.has("downloadId")) {
                                String filePath = getDownloadFilePath(component);
                                component.taskState.put("downloadFilePath", filePath);
                                openDownloadSession(component, link, filePath, mimeType, etag);
                            }
                            else {
                                updateDownloadSession(component);
                            }
                            downloadFinished = component.taskState.optBoolean("downloadFinished");
                        }
                        if (!downloadFinished) {
                            break;
                        }
                        component.taskState.put("progress", 0);
                        updateComponent(component,
                                SolutionComponent.ComponentState.VERIFYING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.DOWNLOAD_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case VERIFYING: {
                    try {
                        boolean verifyFinished = component.taskState.optBoolean("verifyFinished");
                        if (!verifyFinished) {
                            String filePath = component.taskState.getString("downloadFilePath");
                            if (checksum != null &&
                                    !verifyFileChecksum(filePath, checksum, checksumAlgorithm)) {
                                finalizeComponent(component,
                                        SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM,
                                        SolutionComponent.RESULT_FAILED);
                                break;
                            }
                            component.taskState.put("verifyFinished", true);
                        }
                        component.taskState.put("progress", 0);
                        updateComponent(component,
                                SolutionComponent.ComponentState.INSTALLING,
                                SolutionComponent.RESULT_POLLING);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.VERIFY_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                case INSTALLING: {
                    try {
                        boolean installFinished = component.taskState.optBoolean("installFinished");
                        if (!installFinished) {
                            // Only a download that just finished is moved into the archive keys;
                            // when only the calendar entry is rebuilt the existing archive is
                            // kept.
                            if (component.taskState.optBoolean("downloadFinished", false)) {
                                deleteArchive(component);
                                archiveDownload(component);
                            }
                            // The old entry is deleted before a new one is inserted, so each
                            // component has at most the one entry named in calendarName.
                            deleteCalendar(component);
                            installCalendar(component);
                            component.taskState.put("installFinished", true);
                        }
                        component.taskState.remove("progress");
                        finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                SolutionComponent.RESULT_OK);
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.INSTALL_FAILED,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
                default: {
                    try {
                        String filePath = component.taskState.optString("archiveFilePath");
                        File file = new File(filePath);
                        // A missing archive or a calendar entry that no longer matches means
                        // VERIFY_FAILED; verifyCalendar also returns false when the calendar
                        // manager is not bound.
                        if (!file.isFile() || !verifyCalendar(component)) {
                            if (component.result != SolutionComponent.RESULT_FAILED) {
                                finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED,
                                        SolutionComponent.RESULT_FAILED);
                            }
                        }
                        else if (checksum != null &&
                                !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
                            if (oldState != SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM ||
                                    component.result != SolutionComponent.RESULT_FAILED) {
                                finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM,
                                        SolutionComponent.RESULT_FAILED);
                            }
                        }
                        else {
                            if (oldState != SolutionComponent.ComponentState.INSTALLED ||
                                    component.result != SolutionComponent.RESULT_OK) {
                                finalizeComponent(component, SolutionComponent.ComponentState.INSTALLED,
                                        SolutionComponent.RESULT_OK);
                            }
                        }
                    }
                    catch (Throwable e) {
                        finalizeComponent(component,
                                SolutionComponent.ComponentState.ERROR,
                                SolutionComponent.RESULT_FAILED);
                    }
                    break;
                }
            }
        }
        while (oldState != component.state && component.result == SolutionComponent.RESULT_POLLING);
    }

    /**
     * Looks up an installed package with signing data included, since verifyPackageSigningInfo
     * needs it; throws NameNotFoundException when the package is not installed.
     */
    @NonNull
    private PackageInfo getPackageInfo(String packageName) throws PackageManager.NameNotFoundException {
        // The name is passed through canonicalToCurrentPackageNames before the lookup.
        packageName = mPackageManager.canonicalToCurrentPackageNames(new String[]{packageName})[0];
        int flags = PackageManager.GET_META_DATA;
        // From API 28 signing certificates are requested, which fills info.signingInfo; older
        // releases fill info.signatures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        }
        else {
            //noinspection deprecation
            flags |= PackageManager.GET_SIGNATURES;
        }
        return mPackageManager.getPackageInfo(packageName, flags);
    }

    /**
     * Parses an APK file with the same flags as getPackageInfo so the archive's signers can be
     * compared; returns null when the file cannot be parsed.
     */
    @Nullable
    private PackageInfo getPackageArchiveInfo(String archiveFilePath) {
        int flags = PackageManager.GET_META_DATA;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        }
        else {
            //noinspection deprecation
            flags |= PackageManager.GET_SIGNATURES;
        }
        return mPackageManager.getPackageArchiveInfo(archiveFilePath, flags);
    }

    /**
     * From API 28 the long version code is used; older releases only have the int versionCode.
     */
    private long getLongVersionCode(@NonNull PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        //noinspection deprecation
        return info.versionCode;
    }

    /**
     * Hashes the whole file with the named algorithm and compares it with the hex checksum; any
     * failure, such as an unknown algorithm, a missing file or odd-length hex, gives false.
     */
    private boolean verifyFileChecksum(String filePath, String checksum, String algorithm) throws IOException {
        boolean result = false;

        // any failure while hashing or decoding counts as a mismatch
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            try (InputStream is = new FileInputStream(filePath)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int size;
                // read returns -1 at end of file; the > 0 test also ends the loop then.
                while ((size = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, size);
                }
            }
            // Every character that is not a hex digit is stripped first, so a checksum written
            // with colons, spaces or dashes between byte pairs decodes to the same bytes.
            char[] hexSequence = checksum.replaceAll("[^0-9a-fA-F]", "").toCharArray();
            byte[] hash = Hex.decodeHex(hexSequence);
            // MessageDigest.isEqual compares the two arrays in full, and arrays of different
            // length never match.
            result = MessageDigest.isEqual(digest.digest(), hash);
        }
        catch (Throwable ignored) {
            // do nothing
        }

        return result;
    }

    /**
     * Hashes each signing certificate with the named algorithm and returns true as soon as one
     * matches the given fingerprint; any failure gives false.
     */
    private boolean verifyPackageSigningInfo(@NonNull PackageInfo info, String signingHash, String algorithm) {
        boolean result = false;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            List<Signature> signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = info.signingInfo;
                signatures = new ArrayList<>();
                signatures.addAll(Arrays.asList(signingInfo.getApkContentsSigners()));
                // Certificates from past signing keys are included, so a fingerprint of a
                // rotated-out key still matches.
                if (signingInfo.hasPastSigningCertificates()) {
                    signatures.addAll(Arrays.asList(signingInfo.getSigningCertificateHistory()));
                }
            }
            else {
                //noinspection deprecation,ConstantConditions
                signatures = Arrays.asList(info.signatures);
            }
            // The fingerprint text is stripped to hex digits the same way as in
            // verifyFileChecksum.
            char[] hexSequence = signingHash.replaceAll("[^0-9a-fA-F]", "").toCharArray();
            byte[] hash = Hex.decodeHex(hexSequence);
            for (Signature sig : signatures) {
                // digest() resets the MessageDigest, so the same instance can hash each
                // certificate in turn.
                if (MessageDigest.isEqual(messageDigest.digest(sig.toByteArray()), hash)) {
                    result = true;
                    break;
                }
            }
        }
        catch (Throwable ignored) {
            // do nothing
        }
        return result;
    }

    /**
     * Asks PackageInstaller to uninstall and marks the request with apkUninstallId -1, since an
     * uninstall has no session id.
     */
    private void openApkUninstallSession(@NonNull SolutionComponent component, String packageName) throws JSONException {
        IntentSender intentSender = getPendingSyncSolutionComponentIntent(component).getIntentSender();
        mPackageInstaller.uninstall(packageName, intentSender);
        component.taskState.put("apkUninstallId", -1);
        // RESULT_PENDING keeps the component out of the polling scan; it waits for the installer's
        // reply, and updateData counts it as SYNCING meanwhile.
        updateComponent(component, component.state, SolutionComponent.RESULT_PENDING);
    }

    private void abandonApkUninstallSession(@NonNull SolutionComponent component) throws JSONException {
        // an uninstall request has no session to abandon; only its marker is checked
        component.taskState.getInt("apkUninstallId");
    }

    /**
     * Polling has nothing to fetch for an uninstall; it only checks that the marker is present,
     * and getInt throws when it is not.
     */
    private void updateApkUninstallSession(@NonNull SolutionComponent component) throws JSONException {
        do {
            if (component == null || component.taskState == null) {
                break;
            }
            switch (component.state) {
                case UNINSTALLING: {
                    component.taskState.getInt("apkUninstallId");
                    return;
                }
                default: {
                    // unexpected update
                    break;
                }
            }
        }
        while (false);
        Log.e(TAG, "unexpected updateApkUninstallSession() call");
    }

    /**
     * Applies the installer's reply for an uninstall; a missing status extra counts as
     * STATUS_FAILURE.
     */
    private void updateApkUninstallSession(@NonNull SolutionComponent component, @NonNull Intent intent) throws JSONException {
        do {
            if (component == null || component.taskState == null || intent == null) {
                break;
            }
            switch (component.state) {
                case UNINSTALLING: {
                    component.taskState.getInt("apkUninstallId");
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        finalizeComponent(component, SolutionComponent.ComponentState.UNINSTALL_FAILED,
                                SolutionComponent.RESULT_FAILED);
                        return;
                    }
                    // Setting RESULT_POLLING puts the component back into the polling scan, where
                    // the UNINSTALLING branch sees uninstallFinished and moves on to DOWNLOADING.
                    component.taskState.put("uninstallFinished", true);
                    component.taskState.put("progress", 1);
                    updateComponent(component, component.state, SolutionComponent.RESULT_POLLING);
                    return;
                }
                default: {
                    // unexpected update
                    break;
                }
            }
        }
        while (false);
        Log.e(TAG, "unexpected onApkUninstallSession() call");
    }

    /**
     * Copies the main APK and its splits into one full-install session, commits it with the
     * component's sync PendingIntent as the receiver of the result, and records the session id.
     */
    private void openApkInstallSession(@NonNull SolutionComponent component, List<String> filePaths) throws IOException, JSONException {
        long size = 0L;
        for (String filePath : filePaths) {
            File file = new File(filePath);
            size += file.length();
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The size given to the session is the sum of the file lengths.
        params.setSize(size);
        int sessionId = mPackageInstaller.createSession(params);
        PackageInstaller.Session session = mPackageInstaller.openSession(sessionId);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            for (String filePath : filePaths) {
                File file = new File(filePath);
                // Each file is written under its own name, which carries its component's id and
                // revision, so the main APK and its splits do not collide within the session.
                try (InputStream is = new FileInputStream(file);
                     OutputStream os = session.openWrite(file.getName(), 0L, file.length())) {
                    int size2;
                    while ((size2 = is.read(buffer)) > 0) {
                        os.write(buffer, 0, size2);
                    }
                    // fsync makes sure the written bytes are stored before the session is
                    // committed.
                    session.fsync(os);
                }
            }
        }
        catch (IOException e) {
            // A copy failure abandons and closes the session before rethrowing, which the caller
            // turns into INSTALL_FAILED.
            session.abandon();
            session.close();
            throw e;
        }
        // The result arrives later as an intent with ACTION_SYNC_SOLUTION_COMPONENT and is handled
        // by updateApkInstallSession(component, intent).
        session.commit(getPendingSyncSolutionComponentIntent(component).getIntentSender());
        session.close();
        // The component stays INSTALLING with RESULT_POLLING, so later passes call
        // updateApkInstallSession to read progress.
        component.taskState.put("apkInstallId", sessionId);
        updateComponent(component, component.state, SolutionComponent.RESULT_POLLING);
    }

    /**
     * Abandons a session that has not finished; an IOException while opening it is ignored, and
     * other exceptions reach the catch in finalizeComponent.
     */
    private void abandonApkInstallSession(@NonNull SolutionComponent component) throws JSONException {
        int sessionId = component.taskState.getInt("apkInstallId");
        try {
            PackageInstaller.Session session = mPackageInstaller.openSession(sessionId);
            if (session != null) {
                session.abandon();
                session.close();
            }
        }
        catch (IOException ignored) {
            // do nothing
        }
    }

    /**
     * Polling step for an install: copies the session's progress into taskState while the session
     * still exists.
     */
    private void updateApkInstallSession(@NonNull SolutionComponent component) throws JSONException {
        do {
            if (component == null || component.taskState == null) {
                break;
            }
            int sessionId;
            PackageInstaller.SessionInfo sessionInfo;
            switch (component.state) {
                case INSTALLING: {
                    sessionId = component.taskState.optInt("apkInstallId", -1);
                    // Once the session is gone getSessionInfo returns null, and nothing is
                    // written.
                    sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
                    if (sessionInfo != null) {
                        component.taskState.put("progress", sessionInfo.getProgress());
                        updateComponent(component);
                    }
                    return;
                }
                default: {
                    // unexpected update
                    break;
                }
            }
        }
        while (false);
        Log.e(TAG, "unexpected updateApkInstallSession() call");
    }

    /**
     * Applies the installer's reply: a reply for any other session id is ignored, success leaves
     * the state INSTALLING with RESULT_POLLING for the next pass to finalize, and each failure
     * status maps to one failure state.
     */
    private void updateApkInstallSession(@NonNull SolutionComponent component, @NonNull Intent intent) throws JSONException {
        do {
            if (component == null || component.taskState == null || intent == null) {
                break;
            }
            switch (component.state) {
                case INSTALLING: {
                    int sessionId = component.taskState.getInt("apkInstallId");
                    int sessionId2 = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    // The component's PendingIntent outlives a single session, so a reply from an
                    // earlier session is told apart by its session id.
                    if (sessionId != sessionId2) {
                        break;
                    }
                    switch (status) {
                        case PackageInstaller.STATUS_SUCCESS: {
                            component.taskState.put("installFinished", true);
                            component.taskState.put("progress", 1);
                            component.taskState.putOpt("installedPackageName",
                                    intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
                            updateComponent(component, component.state, SolutionComponent.RESULT_POLLING);
                            break;
                        }
                        // Incompatible and invalid packages fail as VERIFY_FAILED_INVALID, a
                        // conflict fails as VERIFY_FAILED_CONFLICT, and any other status code as
                        // INSTALL_FAILED.
                        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                        case PackageInstaller.STATUS_FAILURE_INVALID: {
                            finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED_INVALID,
                                    SolutionComponent.RESULT_FAILED);
                            break;
                        }
                        case PackageInstaller.STATUS_FAILURE_CONFLICT: {
                            finalizeComponent(component, SolutionComponent.ComponentState.VERIFY_FAILED_CONFLICT,
                                    SolutionComponent.RESULT_FAILED);
                            break;
                        }
                        default: {
                            finalizeComponent(component, SolutionComponent.ComponentState.INSTALL_FAILED,
                                    SolutionComponent.RESULT_FAILED);
                            break;
                        }
                    }
                    return;
                }
                default: {
                    // unexpected update
                    break;
                }
            }
        }
        while (false);
        Log.e(TAG, "unexpected updateApkInstallSession() call");
    }

    /**
     * @noinspection ConstantConditions
     */
    private void openDownloadSession(@NonNull SolutionComponent component, String link, String filePath, String mimeType, String etag) throws JSONException {
        // Enqueues a DownloadManager request that writes the link's content to the given file and
        // stores the download id, with RESULT_POLLING so later passes poll it.
        Uri src = Uri.parse(link);
        Uri dst = Uri.fromFile(new File(filePath));
        DownloadManager.Request request = new DownloadManager.Request(src).setDestinationUri(dst);
        if (mimeType != null && !mimeType.isEmpty()) {
            request.setMimeType(mimeType);
        }
        // With an etag, the request sends If-Match with the quoted tag, so the server only serves
        // the version carrying that tag.
        if (etag != null && !etag.isEmpty()) {
            request.addRequestHeader("If-Match", String.format("\"%s\"", etag));
        }
        long downloadId = mDownloadManager.enqueue(request);
        component.taskState.put("downloadId", downloadId);
        updateComponent(component, component.state, SolutionComponent.RESULT_POLLING);
    }

    /**
     * DownloadManager.remove cancels the download and deletes the file it wrote.
     */
    private void abandonDownloadSession(@NonNull SolutionComponent component) throws JSONException {
        long downloadId = component.taskState.getLong("downloadId");
        mDownloadManager.remove(downloadId);
    }

    /**
     * Reads the download's row: it sets progress, then maps the status to a component state; a
     * missing row counts as failed.
     */
    private void updateDownloadSession(@NonNull SolutionComponent component) throws JSONException {
        do {
            if (component == null || component.taskState == null) {
                break;
            }
            int status;
            switch (component.state) {
                case DOWNLOADING:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_PENDING: {
                    long downloadId = component.taskState.getLong("downloadId");
                    try (Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        if (cursor.moveToFirst()) {
                            long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // A negative total means the size is not known yet, so progress stays
                            // 0; a zero-byte total counts as complete; otherwise 3 MiB of 12 MiB
                            // gives 0.25.
                            if (bytesTotal < 0L) {
                                component.taskState.put("progress", 0);
                            }
                            else if (bytesTotal == 0L) {
                                component.taskState.put("progress", 1);
                            }
                            else {
                                component.taskState.put("progress", (double) bytesSoFar / bytesTotal);
                            }
                            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        }
                        else {
                            status = DownloadManager.STATUS_FAILED;
                        }
                    }
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            do {
                                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                                    updateComponent(component, SolutionComponent.ComponentState.DOWNLOADING,
                                            SolutionComponent.RESULT_POLLING);
                                    break;
                                }
                                // On success the state stays DOWNLOADING with downloadFinished
                                // set; the caller then moves to VERIFYING.
                                component.taskState.put("downloadFinished", true);
                                updateComponent(component, SolutionComponent.ComponentState.DOWNLOADING,
                                        SolutionComponent.RESULT_POLLING);
                            }
                            while (false);
                            break;
                        }
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING: {
                            do {
                                // Pending and paused downloads each keep their own state, and the
                                // result stays POLLING so they are checked again.
                                if (status != DownloadManager.STATUS_PAUSED) {
                                    updateComponent(component, SolutionComponent.ComponentState.DOWNLOAD_PENDING,
                                            SolutionComponent.RESULT_POLLING);
                                    break;
                                }
                                updateComponent(component, SolutionComponent.ComponentState.DOWNLOAD_PAUSED,
                                        SolutionComponent.RESULT_POLLING);
                            }
                            while (false);
                            break;
                        }
                        default: {
                            finalizeComponent(component, SolutionComponent.ComponentState.DOWNLOAD_FAILED,
                                    SolutionComponent.RESULT_FAILED);
                            break;
                        }
                    }
                    return;
                }
                default: {
                    // unexpected update
                    break;
                }
            }
        }
        while (false);
        Log.e(TAG, "unexpected updateDownloadSession() call");
    }

    /**
     * Moves a finished download into the archive keys: the content URI from DownloadManager and
     * the file path become archiveContentUri and archiveFilePath.
     */
    private void archiveDownload(@NonNull SolutionComponent component) throws JSONException {
        long id = component.taskState.getLong("downloadId");
        String filePath = component.taskState.getString("downloadFilePath");
        Uri uri = mDownloadManager.getUriForDownloadedFile(id);
        String uriText = uri.toString();
        component.taskState.put("archiveContentUri", uriText);
        component.taskState.put("archiveFilePath", filePath);
        // Removing downloadId and downloadFilePath keeps finalizeComponent from removing the
        // download or deleting the file that now serves as the archive.
        component.taskState.remove("downloadId");
        component.taskState.remove("downloadFilePath");
    }

    /**
     * Removes the archive keys first and then deletes through the content resolver and the file
     * path, each at best effort; a second call finds no keys and does nothing.
     */
    private void deleteArchive(@NonNull SolutionComponent component) {
        if (component != null && component.taskState != null) {
            Object values = component.taskState.remove("archiveContentUri");
            if (values instanceof String) {
                try {
                    getContentResolver().delete(Uri.parse((String) values), null, null);
                }
                catch (Throwable ignored) {
                    // do nothing
                }
            }
            values = component.taskState.remove("archiveFilePath");
            if (values instanceof String) {
                try {
                    new File((String) values).delete();
                }
                catch (Throwable ignored) {
                    // do nothing
                }
            }
        }
    }

    /**
     * True only when the calendar manager holds an entry under calendarName whose ical, event and
     * syncData all equal what this component would install; any exception, including an unbound
     * calendar manager, gives false.
     */
    private boolean verifyCalendar(@NonNull SolutionComponent component) {
        boolean result = false;
        do {
            try {
                String name = component.taskState.optString("calendarName");
                if (name.isEmpty()) {
                    break;
                }
                String ical = component.taskState.optString("archiveContentUri");
                if (ical.isEmpty()) {
                    break;
                }
                JSONObject event = component.params.optJSONObject("event");
                // syncData holds the component's reference, built from the current data name and
                // component name, so a renamed data record no longer matches.
                JSONObject syncData = new JSONObject().put("ref", getSolutionComponentReference(component));
                JSONObject params = new JSONObject().put("name", name);
                JSONObject calendar = new JSONObject(mCalendarManager.query2(params.toString(), true));
                // Compares text through String.valueOf, so a component with no event matches an
                // entry with no event, since both become "null".
                if (!ical.equals(calendar.optString("ical")) ||
                        !String.valueOf(event).equals(String.valueOf(calendar.optJSONObject("event"))) ||
                        !String.valueOf(syncData).equals(String.valueOf(calendar.optJSONObject("syncData")))) {
                    break;
                }
                result = true;
            }
            catch (Exception ignored) {
                // do-nothing
            }
        }
        while (false);
        return result;
    }

    /**
     * Creates the calendar entry named by the component's URI from the archived content URI, the
     * optional event and the reference; a reply with an error key throws, which the INSTALLING
     * step turns into INSTALL_FAILED.
     */
    private void installCalendar(@NonNull SolutionComponent component) throws Exception {
        String name = getSolutionComponentUri(component).toString();
        String ical = component.taskState.optString("archiveContentUri");
        JSONObject event = component.params.optJSONObject("event");
        JSONObject syncData = new JSONObject().put("ref", getSolutionComponentReference(component));
        JSONObject params = new JSONObject().put("name", name).put("ical", ical).putOpt("event", event).put("syncData", syncData);
        JSONObject result = new JSONObject(mCalendarManager.insert2(params.toString(), true));
        if (result.has("error")) {
            throw new Exception(result.toString());
        }
        // calendarName is recorded only after the insert succeeded, so deleteCalendar and
        // verifyCalendar only see entries that exist.
        component.taskState.put("calendarName", name);
    }

    /**
     * Removes the calendarName key first and then deletes the entry at best effort; an unbound
     * calendar manager or a failed delete is ignored.
     */
    private void deleteCalendar(@NonNull SolutionComponent component) {
        if (component != null && component.taskState != null) {
            Object values = component.taskState.remove("calendarName");
            if (values instanceof String) {
                try {
                    JSONObject params = new JSONObject().put("name", values);
                    mCalendarManager.delete2(params.toString(), true);
                }
                catch (Throwable ignored) {
                    // do nothing
                }
            }
        }
    }
}
