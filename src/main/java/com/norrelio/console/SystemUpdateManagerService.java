/*
 * Runs an Android bound service that looks for newer firmware on a remote collection, gets the
 * package through DownloadManager or from a local path, verifies it and passes it to the
 * device-admin installer. A background refresh thread decides the timing. It waits on mLock until
 * the update status or stored info changes or a timeout expires, then runs checks, installs and
 * download polls. Binder calls and broadcast receivers change the status and policy under mLock
 * and call notifyAll so the thread reacts. Status, policy, download id and collection ETag are
 * saved to SharedPreferences, and onCreate reloads them, using the boot count and build
 * fingerprint to detect a finished install attempt.
 */
package com.norrelio.console;

import android.app.DownloadManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.update.FirmwareCollectionProto;
import com.norrelio.adapi.update.FirmwareInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto.SecurityPatchState;
import com.norrelio.adapi.update.SystemUpdateInfoProto.UpdateStatus;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.RecoverySystemCompat;
import com.norrelio.compat.semver.SemanticVersion;
import com.norrelio.util.JsonStringFunction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONObject;

public class SystemUpdateManagerService extends Service {

    private static final String TAG = SystemUpdateManagerService.class.getSimpleName();

    private static final boolean VERBOSE = false;

    /**
     * VERBOSE || true is always true, so every DEBUG-guarded log line is emitted.
     */
    private static final boolean DEBUG = VERBOSE || true;

    private static final int MINIMUM_INSTALL_TIMES = 1;

    private static final int MAXIMUM_INSTALL_TIMES = 5;

    /**
     * onDestroy waits at most this long for the refresh thread to exit, then saves preferences
     * whether or not the thread has stopped.
     */
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Longest the refresh thread sleeps between re-evaluations when no check or download poll is
     * due sooner.
     */
    private static final long MINIMUM_REFRESH_THREAD_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Serves as the spread of the random delay before the first check and as the retry interval
     * after a failed check or a policy change during a check.
     */
    private static final long MINIMUM_CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * Caps the delay returned by refreshDownloadLocked, so its Long.MAX_VALUE meaning nothing to
     * poll still leads to a re-poll after four hours.
     */
    private static final long MAXIMUM_REFRESH_DOWNLOAD_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4);

    /**
     * Poll interval while DownloadManager reports a download as pending, running or paused.
     */
    private static final long DEFAULT_REFRESH_DOWNLOAD_INTERVAL_MILLIS =
            TimeUnit.MINUTES.toMillis(10);

    private static final int DEFAULT_HTTP_CONNECT_TIMEOUT_MILLIS = (int)
            TimeUnit.SECONDS.toMillis(30);

    private static final int DEFAULT_HTTP_READ_TIMEOUT_MILLIS = (int)
            TimeUnit.SECONDS.toMillis(30);

    /**
     * Used when the policy gives zero or a negative number of hours between checks.
     */
    private static final int DEFAULT_CHECK_INTERVAL_HOURS = 24;

    /**
     * Capture group indexes into ADAPI_V2_FILES_PATTERN: group 1 is the host between the scheme
     * and ":v2", and group 2 is the file id after "files/".
     */
    private static final int ADAPI_V2_FILES_PATTERN_HOST = 1;

    private static final int ADAPI_V2_FILES_PATTERN_ID = 2;

    /**
     * Name of the private SharedPreferences file that holds every PREF_ key below.
     */
    private static final String SYSTEM_UPDATE_PREFERENCES = "system-update";

    private static final String PREF_FIRMWARE_COLLECTION_URL = "firmware_collection_url";

    private static final String PREF_FIRMWARE_COLLECTION_ETAG = "firmware_collection_etag";

    private static final String PREF_SYSTEM_UPDATE_POLICY = "system_update_policy";

    private static final String PREF_SYSTEM_UPDATE_INFO = "system_update_info";

    /**
     * Stored as -1 when no download is tracked.
     */
    private static final String PREF_DOWNLOAD_ID = "download_id";

    private static final String PREF_DOWNLOAD_LOCAL_URI = "download_local_uri";

    private static final String PREF_INSTALL_TIMES = "install_times";

    /**
     * Fingerprint and boot count are saved on every write so that loadPreferencesLocked can tell
     * that a new boot or a new build happened since the last run.
     */
    private static final String PREF_FINGERPRINT = "fingerprint";

    private static final String PREF_BOOT_COUNT = "boot_count";

    /**
     * Keys looked up in a firmware's metadata map by compatible and upgradable; an absent key
     * skips the check that uses it.
     */
    private static final String METADATA_PRE_DEVICE = "pre-device";

    private static final String METADATA_PRE_BUILD_INCREMENTAL = "pre-build-incremental";

    private static final String METADATA_PRE_BUILD_FINGERPRINT = "pre-build";

    private static final String METADATA_POST_BUILD_FINGERPRINT = "post-build";

    private static final String METADATA_POST_BUILD_INCREMENTAL = "post-build-incremental";

    private static final String METADATA_POST_SECURITY_PATCH_LEVEL = "post-security-patch-level";

    private static final String METADATA_POST_TIMESTAMP = "post-timestamp";

    private static final String METADATA_OTA_DOWNGRADE = "ota-downgrade";

    /**
     * Only this exact value of the ota-downgrade metadata lets a firmware whose post-timestamp is
     * not newer than the running build pass compatible.
     */
    private static final String METADATA_YES = "yes";

    /**
     * Downloads go to the external files subdirectory named here, under names built from the
     * prefix, eight hex digits of the URI hash and the suffix.
     */
    private static final String DOWNLOAD_DIR = "system-update";

    private static final String DOWNLOAD_PREFIX = "ota-";

    private static final String DOWNLOAD_SUFFIX = ".zip";

    /**
     * Matches for example "adapi::v2/files/fw.zip" with an empty host and id "fw.zip". The host
     * may not contain ":" or "#", the id may not contain "/", ":", "?" or "#", and a trailing
     * query or fragment is accepted and dropped.
     */
    private static final Pattern ADAPI_V2_FILES_PATTERN =
            Pattern.compile("^adapi:([^:#]*):v2/files/([^/:?#]+)(?:[?#].*)?$");

    private DeviceAdmin mDeviceAdmin;

    private SignageServiceApp mApp;

    /**
     * Guards all the mutable update state below. Methods ending in Locked expect the caller to
     * hold it, and the refresh thread waits on it for notifyAll from setUpdateInfoChangedLocked
     * and onDestroy.
     */
    private final Object mLock = new Object();

    private DownloadManager mDownloadManager;

    private SharedPreferences mPreferences;

    private File mDownloadDir;

    private Thread mRefreshThread;

    /**
     * Guarded by its own monitor rather than mLock, so callbacks are added, removed and invoked
     * without holding mLock.
     */
    private Set<IGeneralCallbackProto> mUpdateCallbacks;

    private ServicePolicy mServicePolicy;

    /**
     * Set by onStartCommand; onBind uses it to start the service once, so the service keeps
     * running after binder clients unbind.
     */
    private boolean mStarted;

    /**
     * Set under mLock by onDestroy; the refresh thread checks it each time it wakes and returns
     * when it is true.
     */
    private boolean mDestroyed;

    /**
     * Mutable record of status, firmware, times and install count; callers and callbacks receive
     * snapshots built from it.
     */
    private SystemUpdateInfoProto.Builder mUpdateInfoBuilder;

    /**
     * URL and ETag of the last collection fetch. The URL resolves relative firmware links, and the
     * ETag is sent as If-None-Match only when the next automatic check goes to the same URL.
     */
    private URL mFirmwareCollectionURL;

    private String mFirmwareCollectionETag;

    private SystemUpdatePolicyCompat mUpdatePolicyCompat;

    /**
     * DownloadManager id of the current download, or -1 when there is none.
     */
    private long mDownloadId;

    /**
     * Remote URI of the current download. It is compared with the resolved firmware link to detect
     * that a different package is needed. It is not persisted, so refreshDownloadLocked reads it
     * back from the DownloadManager row.
     */
    private Uri mDownloadUri = Uri.EMPTY;

    /**
     * Destination file of the current download; it is persisted so removeRedundantDownloadsLocked
     * keeps this file and deletes the others.
     */
    private Uri mDownloadLocalUri = Uri.EMPTY;

    /**
     * File handed to the installer; set once a download succeeds or a readable local or adapi file
     * is found.
     */
    private Uri mInstallLocalUri = Uri.EMPTY;

    /**
     * Host names under which an adapi link is served from this app's own external files directory.
     */
    private Set<String> mMyHostNames;

    private int mBootCount;

    /**
     * Dirty flag. When it is set, the refresh thread saves preferences and notifies callbacks;
     * savePreferencesLocked clears it.
     */
    private boolean mUpdateInfoChanged;

    /**
     * A download-complete broadcast is applied only when its id matches the tracked download; a
     * policy-change broadcast reloads the policy from DevicePolicyManager.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    refreshDownload(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                    break;
                case DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED:
                    loadSystemUpdatePolicyFromDevicePolicyManager();
                    break;
            }
        }
    };

    /**
     * Each JSON entry point converts through JsonStringFunction, and a non-null result from it is
     * returned in place of the fresh policy or info as JSON. The Proto variants exchange
     * serialized protobuf bytes and turn parse errors into IllegalArgumentException.
     */
    private final ISystemUpdateManager.Stub mBinder = new ISystemUpdateManager.Stub() {

        @Override
        public String setSystemUpdatePolicy(String json) {
            String err = JsonStringFunction.create(
                    SystemUpdateManagerService.this::setSystemUpdatePolicy,
                    SystemUpdatePolicyProto::newBuilder)
                    .accept(json);
            return err != null ? err : getSystemUpdatePolicy();
        }

        @Override
        public String getSystemUpdatePolicy() {
            return JsonStringFunction.create(SystemUpdateManagerService.this::getSystemUpdatePolicy).get();
        }

        @Override
        public String getSystemUpdateInfo() {
            return JsonStringFunction.create(SystemUpdateManagerService.this::getSystemUpdateInfo).get();
        }

        @Override
        public String checkForSystemUpdate(String json) {
            // The json argument is ignored because a check takes no options.
            String err = JsonStringFunction.create(SystemUpdateManagerService.this::checkForSystemUpdate).run();
            return err != null ? err : getSystemUpdateInfo();
        }

        @Override
        public String installSystemUpdate(String json) {
            // The JSON path passes true, so file links are refused there, whereas
            // installSystemUpdateProto passes false and accepts them.
            String err = JsonStringFunction.create(
                    (SystemUpdateOptionsProto options, Object rejectLocalFile) -> SystemUpdateManagerService.this
                            .installSystemUpdate(options, (boolean) rejectLocalFile),
                    SystemUpdateOptionsProto::newBuilder)
                    .accept(json, true);
            return err != null ? err : getSystemUpdateInfo();
        }

        @Override
        public void setSystemUpdatePolicyProto(byte[] value) {
            try {
                SystemUpdateManagerService.this.setSystemUpdatePolicy(SystemUpdatePolicyProto.parseFrom(value));
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public byte[] getSystemUpdatePolicyProto() {
            return SystemUpdateManagerService.this.getSystemUpdatePolicy().toByteArray();
        }

        @Override
        public byte[] getSystemUpdateInfoProto() {
            return SystemUpdateManagerService.this.getSystemUpdateInfo().toByteArray();
        }

        @Override
        public void checkForSystemUpdateProto(byte[] value) {
            // The value argument is ignored; the call only moves the status to CHECKING.
            SystemUpdateManagerService.this.checkForSystemUpdate();
        }

        @Override
        public void installSystemUpdateProto(byte[] value) {
            try {
                SystemUpdateManagerService.this.installSystemUpdate(
                        SystemUpdateOptionsProto.parseFrom(value), false);
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void addSystemUpdateCallback(IGeneralCallbackProto callback) {
            SystemUpdateManagerService.this.addSystemUpdateCallback(callback);
        }

        @Override
        public void removeSystemUpdateCallback(IGeneralCallbackProto callback) {
            SystemUpdateManagerService.this.removeSystemUpdateCallback(callback);
        }

        @Override
        public int getRemoteVersion() {
            return 20210730;
        }
    };

    /**
     * The order matters. Preferences are loaded and the persisted download reconciled under mLock,
     * files other than the tracked one are removed, and the device policy is applied; only then is
     * the refresh thread started, so it sees the loaded state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mApp = (SignageServiceApp) getApplication();
        mServicePolicy = mApp.getServicePolicy();
        mDeviceAdmin = new DeviceAdmin(this);
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mPreferences = getSharedPreferences(SYSTEM_UPDATE_PREFERENCES, MODE_PRIVATE);
        mDownloadDir = getExternalFilesDir(DOWNLOAD_DIR);
        mUpdateCallbacks = new HashSet<>();
        mRefreshThread = new Thread(this::refreshThreadProc, "SystemUpdateManagerService");
        // This second assignment replaces the DeviceAdmin created a few lines above.
        mDeviceAdmin = new DeviceAdmin(this);
        mStarted = false;
        mDestroyed = false;
        mMyHostNames = new HashSet<>();
        // The empty host allows links such as "adapi::v2/files/x" to count as local.
        mMyHostNames.add("");
        mMyHostNames.add("localhost");
        mMyHostNames.add(BuildCompat.ADAPI.getMulticastHostName(this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);
        mDeviceAdmin.removeSystemUpdateTempFiles();
        synchronized (mLock) {
            loadPreferencesLocked();
            // Re-queries the persisted download id, which restores mDownloadUri and
            // mInstallLocalUri. Under an automatic policy with no earlier install attempt, this
            // call may also start a download.
            refreshDownloadLocked(false);
            // Runs after the refresh so that the file being kept matches the current
            // mDownloadLocalUri.
            removeRedundantDownloadsLocked();
        }
        loadSystemUpdatePolicyFromDevicePolicyManager();
        mRefreshThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent is null when the system restarts a sticky service.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED:
                        loadSystemUpdatePolicyFromDevicePolicyManager();
                        break;
                }
            }
        }
        mStarted = true;
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

    /**
     * Stops the refresh thread first and then saves with commit, so the final state is written
     * before the call returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        synchronized (mLock) {
            mDestroyed = true;
            mLock.notifyAll();
        }
        try {
            mRefreshThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (Exception e) {
        }
        synchronized (mLock) {
            savePreferencesLocked(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting itself the first time keeps the service alive independently of bound clients.
        if (!mStarted) {
            startService(new Intent(this, getClass()));
        }
        return mBinder;
    }

    /**
     * Restores the fields from preferences and reconciles the status with the current boot. For
     * example, status WAITING_REBOOT with install times 0, read after the new build has booted,
     * gives install times 1, clears the collection URL and ETag, and ends in WAITING_CHECK.
     */
    private void loadPreferencesLocked() {
        boolean installFirmware = false;
        boolean clearFirmwareCollectionETag = false;
        // Forces the refresh thread's first pass to save and notify.
        mUpdateInfoChanged = true;
        try {
            mFirmwareCollectionURL =
                    new URL(mPreferences.getString(PREF_FIRMWARE_COLLECTION_URL, null));
        } catch (Exception e) {
            mFirmwareCollectionURL = null;
        }
        mFirmwareCollectionETag = mPreferences.getString(PREF_FIRMWARE_COLLECTION_ETAG, null);
        try {
            mUpdatePolicyCompat = SystemUpdatePolicyCompat.parseFrom(
                    mPreferences.getString(PREF_SYSTEM_UPDATE_POLICY, "{}"));
        } catch (Exception e) {
            mUpdatePolicyCompat = null;
        }
        // A missing or unparsable stored policy falls back to the default install policy.
        if (mUpdatePolicyCompat == null) {
            mUpdatePolicyCompat = SystemUpdatePolicyCompat.createDefaultInstallPolicyCompat();
        }
        mUpdateInfoBuilder = SystemUpdateInfoProto.newBuilder();
        try {
            JsonFormat.parser()
                    .ignoringUnknownFields()
                    .merge(mPreferences.getString(PREF_SYSTEM_UPDATE_INFO, "{}"), mUpdateInfoBuilder);
        } catch (Exception e) {
        }
        mDownloadId = mPreferences.getLong(PREF_DOWNLOAD_ID, -1);
        mDownloadLocalUri = Uri.parse(mPreferences.getString(PREF_DOWNLOAD_LOCAL_URI, ""));
        mBootCount = mPreferences.getInt(PREF_BOOT_COUNT, 0);
        // Settings.Global.BOOT_COUNT exists only from Android N, so below that every service start
        // is treated as a new boot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            installFirmware = true;
        }
        // A different fingerprint means another build is running, so the cached ETag from a check
        // made on the old build is dropped.
        if (!mPreferences.getString(PREF_FINGERPRINT, "").equals(Build.FINGERPRINT)) {
            installFirmware = true;
            clearFirmwareCollectionETag = true;
        }
        int bootCount = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (mBootCount != bootCount) {
            mBootCount = bootCount;
            installFirmware = true;
        }
        if (installFirmware) {
            switch (getUpdateStatusLocked()) {
                case INSTALLING:
                case WAITING_REBOOT:
                    // Counts the finished attempt. setUpdateFirmwareLocked resets the count only
                    // for different firmware, and automatic download and install refuse to start
                    // while it is above zero, so the same image is not installed again after the
                    // reboot.
                    mUpdateInfoBuilder.setInstallTimes(mUpdateInfoBuilder.getInstallTimes() + 1);
                    clearFirmwareCollectionETag = true;
                    break;
            }
        }
        if (clearFirmwareCollectionETag) {
            mFirmwareCollectionURL = null;
            mFirmwareCollectionETag = null;
        }
        // Failure statuses stay visible while updates are possible; every other status restarts
        // from WAITING_CHECK. When shallWeUpdate is false, the status becomes
        // UPDATE_STATUS_UNKNOWN.
        switch (getUpdateStatusLocked()) {
            case DOWNLOAD_FAILED:
            case INSTALL_FAILED:
                if (!shallWeUpdate(mUpdatePolicyCompat)) {
                    setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                }
                break;
            default:
                if (!shallWeUpdate(mUpdatePolicyCompat)) {
                    setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                } else {
                    setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.WAITING_CHECK);
                }
                break;
        }
    }

    /**
     * sync selects commit, which blocks and is used at destroy time, over apply, which is
     * asynchronous and is used by the refresh thread. If the policy or info fails to serialize,
     * that key keeps its earlier stored value.
     */
    private void savePreferencesLocked(boolean sync) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Putting a null string removes the key, so a cleared URL or ETag reads back as null.
        editor.putString(PREF_FIRMWARE_COLLECTION_URL,
                mFirmwareCollectionURL == null ? null : mFirmwareCollectionURL.toString());
        editor.putString(PREF_FIRMWARE_COLLECTION_ETAG, mFirmwareCollectionETag);
        try {
            editor.putString(PREF_SYSTEM_UPDATE_POLICY, mUpdatePolicyCompat.toString());
        } catch (Exception e) {
        }
        try {
            editor.putString(PREF_SYSTEM_UPDATE_INFO, JsonFormat.printer()
                    .omittingInsignificantWhitespace()
                    .print(mUpdateInfoBuilder));
        } catch (Exception e) {
        }
        editor.putLong(PREF_DOWNLOAD_ID, mDownloadId);
        editor.putString(PREF_DOWNLOAD_LOCAL_URI, mDownloadLocalUri.toString());
        editor.putString(PREF_FINGERPRINT, Build.FINGERPRINT);
        editor.putInt(PREF_BOOT_COUNT, mBootCount);
        if (sync) {
            editor.commit();
        } else {
            editor.apply();
        }
        mUpdateInfoChanged = false;
    }

    /**
     * The set is copied under its monitor so that callbacks run without any lock held. A callback
     * that throws is removed only when its binder is dead, so a transient failure keeps the
     * registration.
     */
    private void notifySystemUpdateCallbacks(SystemUpdateInfoProto update) {
        IGeneralCallbackProto[] callbacks;
        synchronized (mUpdateCallbacks) {
            if (mUpdateCallbacks.isEmpty()) {
                return;
            }
            callbacks = mUpdateCallbacks.toArray(new IGeneralCallbackProto[0]);
        }
        byte[] data = update.toByteArray();
        for (IGeneralCallbackProto callback : callbacks) {
            try {
                callback.onCallback(data);
            } catch (Exception e) {
                if (!callback.asBinder().isBinderAlive()) {
                    removeSystemUpdateCallback(callback);
                }
            }
        }
    }

    private boolean setUpdateFirmwareLocked(FirmwareInfoProto firmware) {
        return setUpdateFirmwareLocked(firmware, null, null);
    }

    /**
     * Always stores the given collection URL and ETag. The firmware counts as new when there is no
     * collection URL (a direct install), when firmware disappears, or when it differs from the
     * stored one. New firmware resets the received time, patch state and install count and returns
     * true; otherwise only the last check time changes.
     */
    private boolean setUpdateFirmwareLocked(FirmwareInfoProto firmware,
                                            URL firmwareCollectionURL, String firmwareCollectionETag) {
        Timestamp now = Timestamps.fromMillis(System.currentTimeMillis());
        mFirmwareCollectionURL = firmwareCollectionURL;
        mFirmwareCollectionETag = firmwareCollectionETag;
        if (firmwareCollectionURL == null || (firmware == null && mUpdateInfoBuilder.hasFirmware())
                || (firmware != null && !firmware.equals(mUpdateInfoBuilder.getFirmware()))) {
            if (firmware == null) {
                mUpdateInfoBuilder.clearReceivedTime();
                mUpdateInfoBuilder.clearSecurityPatchState();
                mUpdateInfoBuilder.clearFirmware();
            } else {
                mUpdateInfoBuilder.setReceivedTime(now);
                // The state is unknown below Android M or without post-security-patch-level
                // metadata. It is FALSE when the firmware's level equals the running
                // SECURITY_PATCH and TRUE otherwise.
                mUpdateInfoBuilder.setSecurityPatchState(
                        firmware == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                !firmware.containsMetadata(METADATA_POST_SECURITY_PATCH_LEVEL) ?
                                SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN :
                                Build.VERSION.SECURITY_PATCH.equals(firmware.getMetadataOrDefault(
                                        METADATA_POST_SECURITY_PATCH_LEVEL, null)) ?
                                        SecurityPatchState.SECURITY_PATCH_STATE_FALSE :
                                        SecurityPatchState.SECURITY_PATCH_STATE_TRUE);
                mUpdateInfoBuilder.setFirmware(firmware);
            }
            mUpdateInfoBuilder.setLastCheckTime(now);
            mUpdateInfoBuilder.setInstallTimes(0);
            setUpdateInfoChangedLocked();
            return true;
        } else {
            mUpdateInfoBuilder.setLastCheckTime(now);
            setUpdateInfoChangedLocked();
            return false;
        }
    }

    private UpdateStatus getUpdateStatusLocked() {
        return mUpdateInfoBuilder.getUpdateStatus();
    }

    private void setUpdateStatusLocked(UpdateStatus status) {
        mUpdateInfoBuilder.setUpdateStatus(status);
        setUpdateInfoChangedLocked();
    }

    private void setUpdateInfoChangedLocked() {
        mUpdateInfoChanged = true;
        // Wakes the refresh thread so it re-evaluates the new status at once.
        mLock.notifyAll();
    }

    private void removeRedundantDownloadsLocked() {
        try {
            // If listFiles returns null, the loop throws and the catch leaves every file in place.
            for (File file : mDownloadDir.listFiles()) {
                if (file.isFile() && !(Uri.fromFile(file).equals(mDownloadLocalUri))) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forgets the current download and its file.
     */
    private void removeDownloadLocked() {
        // DownloadManager and the file are touched only when an id is tracked. The URIs are reset
        // in any case, including mInstallLocalUri, so a local install target is forgotten as well.
        if (mDownloadId >= 0) {
            try {
                mDownloadManager.remove(mDownloadId);
            } catch (Exception e) {
            }
            try {
                new File(URI.create(mDownloadLocalUri.toString())).delete();
            } catch (Exception e) {
            }
        }
        mDownloadId = -1;
        mDownloadUri = Uri.EMPTY;
        mDownloadLocalUri = Uri.EMPTY;
        mInstallLocalUri = Uri.EMPTY;
    }

    private void refreshDownload(long downloadId) {
        synchronized (mLock) {
            if (downloadId == mDownloadId) {
                refreshDownloadLocked(false);
            }
        }
    }

    /**
     * Returns the milliseconds until the next poll, or Long.MAX_VALUE when nothing needs polling.
     * It reads the tracked download's state, resolves the firmware link, and starts a download or
     * picks a local file when policy or forceRestart allows. On success it can move the status on
     * to INSTALLING.
     */
    private long refreshDownloadLocked(boolean forceRestart) {
        Integer state = null;
        if (mDownloadId >= 0) {
            try (Cursor cursor = mDownloadManager.query(
                    new DownloadManager.Query().setFilterById(mDownloadId))) {
                if (cursor.moveToFirst()) {
                    if (mDownloadUri == null || mDownloadUri.equals(Uri.EMPTY)) {
                        mDownloadUri = Uri.parse(cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                    }
                    state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } catch (Exception e) {
                Log.e(TAG, "query exception", e);
            }
            // A missing row or a failed query is treated as a failed download.
            if (state == null) {
                state = DownloadManager.STATUS_FAILED;
            } else if (state == DownloadManager.STATUS_SUCCESSFUL) {
                mInstallLocalUri = mDownloadLocalUri;
            }
        }
        // Without firmware, any download is dropped and nothing is scheduled.
        if (!mUpdateInfoBuilder.hasFirmware()) {
            if (mDownloadId >= 0) {
                removeDownloadLocked();
            }
            return Long.MAX_VALUE;
        }
        String link = mUpdateInfoBuilder.getFirmware().getLink();
        Uri uri;
        try {
            URI uriRef = URI.create(link);
            if (mFirmwareCollectionURL != null) {
                uriRef = URI.create(mFirmwareCollectionURL.toString()).resolve(uriRef);
            }
            uri = Uri.parse(uriRef.normalize().toString()).normalizeScheme();
        } catch (Exception e) {
            // If the link is not a valid java.net.URI, it is used unresolved.
            uri = Uri.parse(link).normalizeScheme();
        }
        // The tracked download is for another package; state null means a new one must be started.
        if (mDownloadId >= 0 && !uri.equals(mDownloadUri)) {
            removeDownloadLocked();
            state = null;
        }
        long now = System.currentTimeMillis();
        SystemUpdatePolicyCompat.InstallationOption installationOption =
                mUpdatePolicyCompat.getInstallationOptionAt(now);
        // The loop repeats only when forceRestart turns a failed existing download into one fresh
        // attempt; after that start, forceRestart is false, so a second failure returns.
        download:
        for (;;) {
            if (state == null) {
                if (!forceRestart) {
                    // only the automatic installation option may start a download right away
                    switch (installationOption.getType()) {
                        case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                            // A count above zero means this firmware was already tried, so it is
                            // not fetched automatically again.
                            if (mUpdateInfoBuilder.getInstallTimes() > 0) {
                                return Long.MAX_VALUE;
                            }
                            break;
                        // This case is handled like postpone: the option's effective time is
                        // returned as the delay, and the refresh thread caps it at four hours.
                        case -2:
                        case SystemUpdatePolicy.TYPE_POSTPONE:
                            return installationOption.getEffectiveTime();
                        default:
                            return Long.MAX_VALUE;
                    }
                } else {
                    forceRestart = false;
                }
                boolean downloadRestarted = false;
                File installLocalFile = null;
                try {
                    switch (uri.getScheme()) {
                        case "http":
                        case "https":
                            // The same URI always maps to the same name, for example hash 0x1a2b
                            // gives "ota-00001a2b.zip". Any file left under that name is deleted
                            // first, so the destination starts empty.
                            File downloadFile = new File(mDownloadDir, String.format("%s%08x%s",
                                    DOWNLOAD_PREFIX, uri.toString().hashCode(), DOWNLOAD_SUFFIX));
                            downloadFile.delete();
                            Uri downloadLocalUri = Uri.fromFile(downloadFile);
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setDestinationUri(downloadLocalUri);
                            long downloadId = mDownloadManager.enqueue(request);
                            mDownloadId = downloadId;
                            if (downloadId >= 0) {
                                mDownloadUri = uri;
                                mDownloadLocalUri = downloadLocalUri;
                                downloadRestarted = true;
                            }
                            break;
                        case "file":
                            // A file link is installed in place without being copied.
                            installLocalFile = new File(URI.create(uri.toString()));
                            break;
                        case "adapi":
                            Matcher matcher = ADAPI_V2_FILES_PATTERN.matcher(
                                    uri.toString());
                            if (matcher.matches()) {
                                String host = Uri.decode(
                                        matcher.group(ADAPI_V2_FILES_PATTERN_HOST));
                                String id = Uri.decode(
                                        matcher.group(ADAPI_V2_FILES_PATTERN_ID));
                                // The host must be one of this device's names, and the decoded id
                                // may not contain "/"; "adapi::v2/files/a%2Fb" decodes to "a/b"
                                // and is refused, which keeps the file directly inside the
                                // external files directory.
                                if (mMyHostNames.contains(host) && !id.contains("/")) {
                                    installLocalFile = new File(getExternalFilesDir(null), id);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                }
                if (downloadRestarted) {
                    state = DownloadManager.STATUS_PENDING;
                } else if (installLocalFile != null && installLocalFile.isFile() &&
                        installLocalFile.canRead()) {
                    state = DownloadManager.STATUS_SUCCESSFUL;
                    mInstallLocalUri = Uri.fromFile(installLocalFile);
                } else {
                    Log.e(TAG, "unable to start download for " + uri);
                    state = DownloadManager.STATUS_FAILED;
                }
            }
            switch (state) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    // Still in progress, so poll again in ten minutes.
                    return DEFAULT_REFRESH_DOWNLOAD_INTERVAL_MILLIS;
                case DownloadManager.STATUS_SUCCESSFUL:
                    break download;
                default:
                    if (forceRestart) {
                        removeDownloadLocked();
                        state = null;
                    } else {
                        // Only an explicit DOWNLOADING request is marked as failed; a failure of
                        // an automatic fetch leaves the status unchanged.
                        switch (getUpdateStatusLocked()) {
                            case DOWNLOADING:
                                setUpdateStatusLocked(UpdateStatus.DOWNLOAD_FAILED);
                                break;
                        }
                        return Long.MAX_VALUE;
                    }
            }
        }
        // An explicit download goes straight to INSTALLING. Firmware found by a check
        // (WAITING_INSTALL) installs only under the same policy rules that gate starting the
        // download.
        switch (getUpdateStatusLocked()) {
            case DOWNLOADING:
                setUpdateStatusLocked(UpdateStatus.INSTALLING);
                return Long.MAX_VALUE;
            case WAITING_INSTALL:
                switch (installationOption.getType()) {
                    case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                        if (mUpdateInfoBuilder.getInstallTimes() > 0) {
                            return Long.MAX_VALUE;
                        }
                        break;
                    case -2:
                    case SystemUpdatePolicy.TYPE_POSTPONE:
                        return installationOption.getEffectiveTime();
                    default:
                        return Long.MAX_VALUE;
                }
                setUpdateStatusLocked(UpdateStatus.INSTALLING);
                return Long.MAX_VALUE;
            default:
                break;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Installer error callback. It takes mLock itself and marks a failure only while an install is
     * in progress or awaiting reboot, so late reports in other states are ignored.
     */
    private void onInstallUpdateError(int errorCode, String message) {
        synchronized (mLock) {
            switch (getUpdateStatusLocked()) {
                case INSTALLING:
                case WAITING_REBOOT:
                    if (DEBUG) {
                        Log.e(TAG, String.format("install failed: (%d) %s", errorCode, message));
                    }
                    setUpdateStatusLocked(UpdateStatus.INSTALL_FAILED);
                    break;
            }
        }
    }

    /**
     * Updates are possible when the platform key id is anything but "unknown" or the policy names
     * its own OTA server. The result chooses between the WAITING_CHECK and UPDATE_STATUS_UNKNOWN
     * statuses.
     */
    private boolean shallWeUpdate(SystemUpdatePolicyCompat policyCompat) {
        return !mApp.getPlatformKeyId().equals("unknown") ||
                !TextUtils.isEmpty(policyCompat.getOtaServer());
    }

    private HttpURLConnection openConnection(SystemUpdatePolicyCompat policyCompat) throws IOException {
        String otaServer = policyCompat.getOtaServer();
        // The built-in server resource is used only with a known platform key; a policy server
        // always takes precedence.
        if (TextUtils.isEmpty(otaServer) &&
                !mApp.getPlatformKeyId().equals("unknown")) {
            otaServer = getString(R.string.default_ota_server);
        }
        otaServer = ContentUtil.resolveURL(otaServer, this);
        return (HttpURLConnection) new URL(otaServer).openConnection();
    }

    private static long getCheckIntervalMillis(SystemUpdatePolicyCompat policyCompat) {
        // For example, 0 hours falls back to 24, giving 86,400,000 ms, and 6 hours gives
        // 21,600,000 ms.
        int hours = policyCompat.getCheckIntervalHours();
        if (hours <= 0) {
            hours = DEFAULT_CHECK_INTERVAL_HOURS;
        }
        return TimeUnit.HOURS.toMillis(hours);
    }

    /**
     * Wraps the body according to Content-Encoding; with no encoding header the raw stream is
     * returned. An unlisted coding throws IOException, which makes the check fail.
     */
    private static InputStream decodeInputStream(URLConnection urlConnection) throws IOException {
        InputStream inputStream = urlConnection.getInputStream();
        String contentEncoding = urlConnection.getContentEncoding();
        if (inputStream != null && contentEncoding != null) {
            switch (contentEncoding) {
                case "gzip":
                    return new GZIPInputStream(inputStream);
                case "deflate":
                    return new InflaterInputStream(inputStream);
                case "br":
                    return new BrotliInputStream(inputStream);
                default:
                    throw new IOException(contentEncoding + " encoding is not supported");
            }
        }
        return inputStream;
    }

    /**
     * Every constraint that is present must match the running device. Empty model fields match any
     * model. The compatible block must pass verification without throwing, and the pre-device and
     * pre-build metadata must equal the running values. A post-timestamp in seconds, for example
     * 1600000000, becomes 1600000000000 ms and must be later than Build.TIME unless downgrade is
     * allowed.
     */
    private boolean compatible(FirmwareInfoProto firmware) {
        String modelName = firmware.getModelName();
        if (!modelName.isEmpty() && !modelName.equals(BuildCompat.ADAPI.MODEL_NAME)) {
            return false;
        }
        String modelDescription = firmware.getModelDescription();
        if (!modelDescription.isEmpty() && !modelDescription.equals(BuildCompat.ADAPI.MODEL_DESCRIPTION)) {
            return false;
        }
        if (firmware.hasCompatible()) {
            try {
                String json = JsonFormat.printer().omittingInsignificantWhitespace()
                        .print(firmware.getCompatible());
                RecoverySystemCompat.verifyNorreLioPackageCompatibility(new JSONObject(json));
            } catch (Exception e) {
                return false;
            }
        }
        String device = firmware.getMetadataOrDefault(METADATA_PRE_DEVICE, null);
        if (device != null && !device.equals(Build.DEVICE)) {
            return false;
        }
        String preBuildIncremental =
                firmware.getMetadataOrDefault(METADATA_PRE_BUILD_INCREMENTAL, null);
        if (preBuildIncremental != null &&
                !preBuildIncremental.equals(Build.VERSION.INCREMENTAL)) {
            return false;
        }
        String preBuild =
                firmware.getMetadataOrDefault(METADATA_PRE_BUILD_FINGERPRINT, null);
        if (preBuild != null && !preBuild.equals(Build.FINGERPRINT)) {
            return false;
        }
        long postTimestamp = Long.MAX_VALUE;
        try {
            // Long.parseLong(null) throws NumberFormatException, so a missing or non-numeric
            // timestamp stays at Long.MAX_VALUE and passes.
            postTimestamp = TimeUnit.SECONDS.toMillis(Long.parseLong(
                    firmware.getMetadataOrDefault(METADATA_POST_TIMESTAMP, null)));
        } catch (NumberFormatException e) {
        }
        if (postTimestamp <= Build.TIME &&
                !METADATA_YES.equals(firmware.getMetadataOrDefault(METADATA_OTA_DOWNGRADE, null))) {
            return false;
        }
        return true;
    }

    /**
     * Adds to compatible the rule that the firmware must not be the running image. When every
     * post-build fingerprint or incremental that is present equals the running value, it is
     * refused. For example, a matching post-build with no post-build-incremental gives false.
     */
    private boolean upgradable(FirmwareInfoProto firmware) {
        if (!compatible(firmware)) {
            return false;
        }
        String postBuild =
                firmware.getMetadataOrDefault(METADATA_POST_BUILD_FINGERPRINT, null);
        String postBuildIncremental =
                firmware.getMetadataOrDefault(METADATA_POST_BUILD_INCREMENTAL, null);
        if ((postBuild != null || postBuildIncremental != null) &&
                ((postBuild == null || postBuild.equals(Build.FINGERPRINT)) &&
                        (postBuildIncremental == null ||
                                postBuildIncremental.equals(Build.VERSION.INCREMENTAL)))) {
            return false;
        }
        String version = firmware.getFirmwareVersion();
        if (!TextUtils.isEmpty(version)) {
            SemanticVersion currentVersion = new SemanticVersion(BuildCompat.ADAPI.FIRMWARE_VERSION);
            SemanticVersion requestedVersion = new SemanticVersion(version);
            if (currentVersion.equals(requestedVersion)) {
                return false;
            }
            // When both versions have numbers, the requested one must come after the current one;
            // versions without numbers that merely differ are accepted.
            if (currentVersion.hasNumbers() && requestedVersion.hasNumbers() &&
                    !requestedVersion.after(currentVersion)) {
                return false;
            }
        }
        return true;
    }

    private void loadSystemUpdatePolicyFromDevicePolicyManager() {
        // As device owner, this service writes the DevicePolicyManager policy itself, so reading
        // it back is skipped.
        if (mDeviceAdmin.isDeviceOwnerApp()) {
            return;
        }
        SystemUpdatePolicyCompat policyCompat = mDeviceAdmin.getSystemUpdatePolicyCompat();
        synchronized (mLock) {
            // The DPM policy is adopted when its type is non-zero or when the current policy
            // cannot update anyway. Passing true bypasses the provisioned-by-device-owner check in
            // setSystemUpdatePolicyLocked.
            if (policyCompat.getPolicyType() != 0 ||
                    !shallWeUpdate(mUpdatePolicyCompat)) {
                setSystemUpdatePolicyLocked(policyCompat, true);
            }
        }
    }

    private void setSystemUpdatePolicy(SystemUpdatePolicyProto policy) {
        SystemUpdatePolicyCompat policyCompat = SystemUpdatePolicyCompat.parseFrom(policy);
        // Device-owner status is read before mLock is taken.
        boolean deviceOwnerApp = mDeviceAdmin.isDeviceOwnerApp();
        synchronized (mLock) {
            setSystemUpdatePolicyLocked(policyCompat, deviceOwnerApp);
        }
    }

    /**
     * An identical policy, compared as protos, is a no-op. A non-owner caller is refused when DPM
     * already holds a non-zero policy type. A policy that can update then needs the systemUpdate
     * service policy to be enabled, while a non-updating policy is refused for non-owner callers.
     * In-flight statuses are only marked changed; any other status restarts at WAITING_CHECK or
     * UPDATE_STATUS_UNKNOWN.
     */
    private void setSystemUpdatePolicyLocked(SystemUpdatePolicyCompat policyCompat,
                                             boolean deviceOwnerApp) {
        if (mUpdatePolicyCompat.toProto().equals(policyCompat.toProto())) {
            return;
        }
        if (!deviceOwnerApp &&
                mDeviceAdmin.getSystemUpdatePolicyCompat().getPolicyType() != 0) {
            throw new SecurityException("System update policy has been provisioned by device owner");
        }
        if (shallWeUpdate(policyCompat)) {
            if (mServicePolicy.isDisabled("systemUpdate")) {
                throw new SecurityException("This app is unable to perform system update for this policy");
            }
            if (mDeviceAdmin.isDeviceOwnerApp()) {
                // With an unknown platform key, the system's own update policy is set to postpone
                // rather than to the policy given by the caller.
                if (mApp.getPlatformKeyId().equals("unknown")) {
                    mDeviceAdmin.setSystemUpdatePolicyCompat(SystemUpdatePolicyCompat
                            .createPostponeInstallPolicyCompat());
                } else {
                    mDeviceAdmin.setSystemUpdatePolicyCompat(policyCompat);
                }
            }
            mUpdatePolicyCompat = policyCompat;
            switch (getUpdateStatusLocked()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case DOWNLOADING:
                    setUpdateInfoChangedLocked();
                    break;
                default:
                    setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.WAITING_CHECK);
                    break;
            }
        } else {
            if (mDeviceAdmin.isDeviceOwnerApp()) {
                mDeviceAdmin.setSystemUpdatePolicyCompat(policyCompat);
            } else if (!deviceOwnerApp) {
                throw new SecurityException("This app is unable to provision system update policy");
            }
            mUpdatePolicyCompat = policyCompat;
            switch (getUpdateStatusLocked()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case DOWNLOADING:
                    setUpdateInfoChangedLocked();
                    break;
                default:
                    setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    break;
            }
        }
    }

    private SystemUpdatePolicyProto getSystemUpdatePolicy() {
        synchronized (mLock) {
            return mUpdatePolicyCompat.toProto();
        }
    }

    /**
     * While this service is not managing updates (status unknown), a device owner sees
     * DevicePolicyManager's pending update, and other callers see an empty default message.
     */
    private SystemUpdateInfoProto getSystemUpdateInfo() {
        synchronized (mLock) {
            if (getUpdateStatusLocked() != SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN) {
                return mUpdateInfoBuilder.build();
            } else {
                if (mDeviceAdmin.isDeviceOwnerApp()) {
                    return mDeviceAdmin.getPendingSystemUpdateCompat().toProto();
                }
                return SystemUpdateInfoProto.getDefaultInstance();
            }
        }
    }

    private void checkForSystemUpdate() {
        synchronized (mLock) {
            switch (getUpdateStatusLocked()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case CHECKING:
                case DOWNLOADING:
                    throw new IllegalStateException("This operation is illegal for the " +
                            "current state of system update service");
                default:
                    // CHECKING makes the refresh thread run a forced check at once, ignoring the
                    // check schedule and the cached ETag.
                    if (shallWeUpdate(mUpdatePolicyCompat)) {
                        setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.CHECKING);
                    } else {
                        setUpdateStatusLocked(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    }
                    break;
            }
        }
    }

    /**
     * Without firmware in the options, this confirms installation of the firmware a check left in
     * WAITING_INSTALL. With a package link or a firmware entry, it validates the link scheme and
     * compatibility, stores the firmware as a direct install and starts downloading at once.
     */
    private void installSystemUpdate(SystemUpdateOptionsProto options, boolean rejectLocalFile) {
        FirmwareInfoProto firmware = null;
        switch (options.getSourceCase()) {
            case UPDATE_PACKAGE:
                firmware = FirmwareInfoProto.newBuilder()
                        .setLink(options.getUpdatePackage())
                        .build();
                break;
            case FIRMWARE:
                firmware = options.getFirmware();
                break;
        }
        synchronized (mLock) {
            if (firmware == null) {
                switch (getUpdateStatusLocked()) {
                    case WAITING_INSTALL:
                        setUpdateStatusLocked(UpdateStatus.DOWNLOADING);
                        // forceRestart bypasses the installation option and retries a failed
                        // download once.
                        refreshDownloadLocked(true);
                        break;
                    default:
                        throw new IllegalStateException("This operation is illegal for the " +
                                "current state of system update service");
                }
            } else {
                switch (getUpdateStatusLocked()) {
                    case INSTALLING:
                    case WAITING_REBOOT:
                    case CHECKING:
                    case DOWNLOADING:
                        throw new IllegalStateException("This operation is illegal " +
                                "for the current state of system update service");
                    default:
                        if (mServicePolicy.isDisabled("systemUpdate")) {
                            throw new SecurityException("This app is unable to perform system update");
                        }
                        boolean validLink;
                        // String.valueOf turns a missing scheme into "null", which falls to the
                        // invalid default.
                        switch (String.valueOf(Uri.parse(firmware.getLink()).getScheme())) {
                            case "http":
                            case "https":
                            case "adapi":
                                validLink = true;
                                break;
                            case "file":
                                validLink = !rejectLocalFile;
                                break;
                            default:
                                validLink = false;
                                break;
                        }
                        if (!validLink) {
                            throw new IllegalArgumentException("The firmware link is invalid");
                        }
                        // Only compatibility is required here, not upgradable, so reinstalling the
                        // running build is accepted.
                        if (!compatible(firmware)) {
                            throw new IllegalArgumentException("This firmware is not compatible");
                        }
                        // With no collection URL, the firmware always counts as new, its install
                        // count resets and its link is not resolved against an earlier collection.
                        setUpdateFirmwareLocked(firmware);
                        setUpdateStatusLocked(UpdateStatus.DOWNLOADING);
                        refreshDownloadLocked(true);
                        break;
                }
            }
        }
    }

    private void addSystemUpdateCallback(IGeneralCallbackProto callback) {
        synchronized (mUpdateCallbacks) {
            mUpdateCallbacks.add(callback);
        }
    }

    private void removeSystemUpdateCallback(IGeneralCallbackProto callback) {
        synchronized (mUpdateCallbacks) {
            mUpdateCallbacks.remove(callback);
        }
    }

    /**
     * Scheduling uses elapsedRealtime, so wall-clock changes do not move checks. Each cycle waits
     * under mLock until work is due and snapshots the state; callbacks and the HTTP check then run
     * without mLock, while install and download refresh run under it.
     */
    private void refreshThreadProc() {
        if (DEBUG) {
            Log.d(TAG, "refresh thread started");
        }
        long now = SystemClock.elapsedRealtime();
        // Spreads the first check over the first hour, for example random 0.25 gives 15 minutes
        // after start.
        long nextCheckTime = now + (long) (MINIMUM_CHECK_INTERVAL_MILLIS * Math.random());
        // Zero makes the first download poll due immediately.
        long refreshDownloadTime = 0;
        for (; ; ) {
            SystemUpdateInfoProto update;
            SystemUpdatePolicyCompat policyCompat;
            URL firmwareCollectionURL;
            String firmwareCollectionETag;
            boolean check = false;
            boolean forceCheck = false;
            boolean install = false;
            boolean refreshDownload = false;
            boolean updateInfoChanged;
            /**
             * Decide which operations are due, otherwise wait for a change or a timeout.
             */
            synchronized (mLock) {
                for (; ; ) {
                    if (mDestroyed) {
                        if (DEBUG) {
                            Log.d(TAG, "refresh thread stopped");
                        }
                        return;
                    }
                    UpdateStatus status = getUpdateStatusLocked();
                    now = SystemClock.elapsedRealtime();
                    long timeout = MINIMUM_REFRESH_THREAD_INTERVAL_MILLIS;
                    long newTime;
                    updateInfoChanged = mUpdateInfoChanged;
                    check = false;
                    forceCheck = false;
                    install = false;
                    refreshDownload = false;
                    // INSTALLING installs, CHECKING forces a check, and WAITING_REBOOT does
                    // nothing. WAITING_INSTALL checks and polls, DOWNLOADING polls, and every
                    // other status checks periodically only when updates are possible.
                    switch (status) {
                        case INSTALLING:
                            install = true;
                            break;
                        case WAITING_REBOOT:
                            break;
                        case CHECKING:
                            forceCheck = true;
                            break;
                        case WAITING_INSTALL:
                            check = true;
                            refreshDownload = true;
                            break;
                        case DOWNLOADING:
                            refreshDownload = true;
                            break;
                        default:
                            check = shallWeUpdate(mUpdatePolicyCompat);
                            break;
                    }
                    // Any change makes the download poll due now, so a new status or firmware is
                    // acted on without waiting for the ten-minute interval.
                    if (updateInfoChanged) {
                        refreshDownloadTime = now;
                    }
                    // A check that is not due shortens the wait instead; for example,
                    // nextCheckTime 40 minutes ahead gives a timeout of min(60, 40) = 40 minutes.
                    if (check && nextCheckTime > now) {
                        timeout = Math.min(timeout, (newTime = nextCheckTime - now));
                        if (DEBUG) {
                            Log.d(TAG, "automatic check timeout millis = " + newTime);
                        }
                        check = false;
                    }
                    if (refreshDownload) {
                        if (refreshDownloadTime > now) {
                            timeout = Math.min(timeout, (newTime = refreshDownloadTime - now));
                            if (DEBUG) {
                                Log.d(TAG, "refresh download timeout millis = " + newTime);
                            }
                            refreshDownload = false;
                        }
                    }
                    // A change alone ends the wait, so preferences are saved and callbacks
                    // notified even when no other work is due.
                    if (updateInfoChanged || check || forceCheck || refreshDownload || install) {
                        break;
                    }
                    try {
                        // The wait is woken by setUpdateInfoChangedLocked or onDestroy;
                        // interruptions just re-evaluate.
                        mLock.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                }
                if (mUpdateInfoChanged) {
                    savePreferencesLocked(false);
                }
                // The snapshot lets the network work below run without holding mLock.
                update = mUpdateInfoBuilder.build();
                policyCompat = mUpdatePolicyCompat;
                firmwareCollectionURL = mFirmwareCollectionURL;
                firmwareCollectionETag = mFirmwareCollectionETag;
            }
            /**
             * Notify system update info updated.
             */
            if (updateInfoChanged) {
                notifySystemUpdateCallbacks(update);
            }
            /**
             * Check for system update, either requested or automatic.
             */
            if (forceCheck || check) {
                long checkIntervalMillis = getCheckIntervalMillis(policyCompat);
                HttpURLConnection httpURLConnection = null;
                try {
                    try {
                        httpURLConnection = openConnection(policyCompat);
                        URL url = httpURLConnection.getURL();
                        if (DEBUG) {
                            Log.d(TAG, "checking " + url);
                        }
                        httpURLConnection.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT_MILLIS);
                        httpURLConnection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT_MILLIS);
                        httpURLConnection.setUseCaches(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(false);
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setRequestProperty("Accept",
                                "application/json; application/octet-stream");
                        httpURLConnection.setRequestProperty("Accept-Encoding",
                                "gzip, deflate, br");
                        // Conditional requests are made only by automatic checks to the URL the
                        // ETag came from; a forced check always fetches the full list.
                        if (!forceCheck && firmwareCollectionETag != null &&
                                url.equals(firmwareCollectionURL)) {
                            httpURLConnection.setRequestProperty("If-None-Match", firmwareCollectionETag);
                        }
                        httpURLConnection.connect();
                        FirmwareInfoProto pendingFirmware = null;
                        switch (httpURLConnection.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                try (InputStream inputStream = decodeInputStream(httpURLConnection)) {
                                    FirmwareCollectionProto firmwares;
                                    // Every type other than exactly application/octet-stream,
                                    // including a missing type, is parsed as JSON with unknown
                                    // fields ignored.
                                    switch (String.valueOf(httpURLConnection.getContentType())) {
                                        case "application/octet-stream":
                                            firmwares = FirmwareCollectionProto.parseFrom(inputStream);
                                            break;
                                        default:
                                            FirmwareCollectionProto.Builder builder =
                                                    FirmwareCollectionProto.newBuilder();
                                            try (Reader reader = new InputStreamReader(
                                                    inputStream, StandardCharsets.UTF_8)) {
                                                JsonFormat.parser()
                                                        .ignoringUnknownFields()
                                                        .merge(reader, builder);
                                            }
                                            firmwares = builder.build();
                                            break;
                                    }
                                    // The first upgradable entry in list order is chosen.
                                    for (FirmwareInfoProto item : firmwares.getFirmwaresList()) {
                                        if (upgradable(item)) {
                                            pendingFirmware = item;
                                            break;
                                        }
                                    }
                                } catch (InvalidProtocolBufferException e) {
                                    Log.w(TAG, "invalid firmware list from " + url);
                                }
                                // Only a quoted strong ETag is kept; a weak or malformed one
                                // becomes null, so the next request is unconditional.
                                firmwareCollectionETag = httpURLConnection.getHeaderField("ETag");
                                if (firmwareCollectionETag != null &&
                                        !firmwareCollectionETag.matches("\"[^\"]*\"")) {
                                    firmwareCollectionETag = null;
                                }
                                break;
                            // Not found means an empty collection, so any stored firmware is
                            // cleared below.
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                firmwareCollectionETag = null;
                                break;
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                // Not modified reuses the snapshot's firmware while it is still
                                // upgradable, and the ETag is kept.
                                if (update.hasFirmware() &&
                                        upgradable(update.getFirmware())) {
                                    pendingFirmware = update.getFirmware();
                                }
                                break;
                            default:
                                throw new IOException("HTTP status " + httpURLConnection.getResponseCode());
                        }
                        synchronized (mLock) {
                            // Results from a fetch made under an old policy are discarded, and a
                            // new check is scheduled in one hour.
                            if (!mUpdatePolicyCompat.toProto()
                                    .equals(policyCompat.toProto())) {
                                Log.w(TAG, "policy changed during checking");
                                checkIntervalMillis = MINIMUM_CHECK_INTERVAL_MILLIS;
                            } else {
                                UpdateStatus status = getUpdateStatusLocked();
                                boolean newUpdateFirmware = false;
                                switch (status) {
                                    case INSTALLING:
                                    case WAITING_REBOOT:
                                    case DOWNLOADING:
                                        break;
                                    default:
                                        // A forced check always moves the status on, even for
                                        // unchanged firmware. An automatic check changes the
                                        // status only when the firmware is new, so an unchanged
                                        // result leaves, for example, DOWNLOAD_FAILED in place.
                                        if (setUpdateFirmwareLocked(pendingFirmware, url,
                                                firmwareCollectionETag) ||
                                                status == UpdateStatus.CHECKING) {
                                            newUpdateFirmware = true;
                                        }
                                }
                                if (newUpdateFirmware) {
                                    if (pendingFirmware != null) {
                                        setUpdateStatusLocked(UpdateStatus.WAITING_INSTALL);
                                    } else {
                                        setUpdateStatusLocked(UpdateStatus.WAITING_CHECK);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "checking failed", e);
                        synchronized (mLock) {
                            if (getUpdateStatusLocked() == UpdateStatus.CHECKING) {
                                setUpdateStatusLocked(UpdateStatus.CHECK_FAILED);
                            }
                            // Any failure schedules a retry in one hour instead of the policy
                            // interval.
                            checkIntervalMillis = MINIMUM_CHECK_INTERVAL_MILLIS;
                        }
                    }
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // The next check is measured from the end of this one.
                nextCheckTime = SystemClock.elapsedRealtime() + checkIntervalMillis;
            }
            /**
             * Try to install system update.
             */
            if (install) {
                synchronized (mLock) {
                    SystemUpdateInfoProto.UpdateStatus status = SystemUpdateInfoProto.UpdateStatus.
                            INSTALL_FAILED;
                    try {
                        if (DEBUG) {
                            Log.d(TAG, "install system update: " + mInstallLocalUri);
                        }
                        // RecoverySystem.verifyPackage checks the package signature and throws on
                        // failure, and a missing or non-file URI also throws; in both cases the
                        // status becomes INSTALL_FAILED.
                        File file = new File(URI.create(mInstallLocalUri.toString()));
                        RecoverySystem.verifyPackage(file, null, null);
                        // A true return moves the status to WAITING_REBOOT; errors reported later
                        // arrive through onInstallUpdateError.
                        if (mDeviceAdmin.installSystemUpdate(mInstallLocalUri,
                                (errorCode, message) -> onInstallUpdateError(errorCode, message))) {
                            status = SystemUpdateInfoProto.UpdateStatus.WAITING_REBOOT;
                        } else {
                            Log.e(TAG, "install failed: not executed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "install failed", e);
                    }
                    // The result is applied only while the status is still INSTALLING; if the
                    // error callback already set INSTALL_FAILED, that is kept.
                    switch (getUpdateStatusLocked()) {
                        case INSTALLING:
                            setUpdateStatusLocked(status);
                            break;
                        case INSTALL_FAILED:
                            break;
                        default:
                            Log.e(TAG, "exepect status INSTALLING but it is " +
                                    getUpdateStatusLocked());
                            break;
                    }
                }
            }
            /**
             * Try to refresh system update download.
             */
            if (refreshDownload) {
                synchronized (mLock) {
                    long refreshDelay = refreshDownloadLocked(false);
                    // Long.MAX_VALUE and long postpone delays are capped at four hours, while the
                    // ten-minute in-progress poll passes through unchanged.
                    refreshDownloadTime = SystemClock.elapsedRealtime() + Math.min(
                            refreshDelay,
                            MAXIMUM_REFRESH_DOWNLOAD_INTERVAL_MILLIS);
                }
            }
        }
    }

}
