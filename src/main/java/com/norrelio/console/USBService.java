/*
 * Watches removable-storage mount and unmount broadcasts and, when a new drive appears, logs in to
 * the local REST API, then imports a configuration from its config.xml or copies its SMIL folder
 * into device user data, and collects debug logs into a DEBUG folder on it. The receiver only
 * queues mounted paths in mMountedQueue. A scheduler thread polls that queue every 500 ms, but
 * only while the state machine is READY, and hands each path to the current IStateHandler as an
 * EVENT_MOUNTED. Countdown dialogs run in USBActivity, and their outcome comes back through
 * onStartCommand as EVENT_DIALOG_CLOSED. Handlers share mStateRegistry, which is cleared on each
 * return to READY, and initialize must finish before queued broadcasts are processed, since it
 * opens the condition the receiver waits on.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.adapi.android.AdapiService;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.client.AdapiContext.GrantType;
import com.norrelio.adapi.client.AdapiContext.GrantTypeNotResolvedException;
import com.norrelio.adapi.file.ConfigXml;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.android.IntentUtil;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;
import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests made through ia always set the grant type first, because loginRestAPI leaves it set to
 * PASSWORD.
 */
public class USBService extends AdapiService {
    /**
     * Idle state: the only state in which the scheduler dequeues mounted paths, and the only one
     * that reacts to EVENT_MOUNTED; unmounts and dialog results are ignored here.
     */
    class ReadyStateHandler implements IStateHandler {
        @Override
        public void switchInto(Map<String, Object> params) {
            mUSBState = EUSBServiceState.STATE_READY;

            // clear all
            mStateRegistry.clear();
        }

        @Override
        public void handleEvent(EUSBServiceEvent event) {
            final HashMap<String, Object> params = (HashMap<String, Object>)event.getParams();
            // EVENT_MOUNTED from the scheduler always carries a params map, so this guard only
            // drops malformed events.
            if(params == null) return;

            switch(event.getEventCode()) {
            case EVENT_MOUNTED:
                // Save current USB path in the registry
                mStateRegistry.put("usbpath", (String)params.get("usbpath"));

                // do handle mount
                doHandleMounted();

                break;

            default:
                break;
            }
        }
    }

    /**
     * Shows a countdown dialog and, when USBActivity reports it closed, acts on mCurrentMode: it
     * starts an update, goes home, starts playback or reboots.
     */
    class WaitingCountDownStateHandler implements IStateHandler {
        private EUSBServiceMode mCurrentMode;

        /**
         * Switching to READY first clears the registry and lets the scheduler resume before the
         * device goes down. The 5 s sleep blocks the calling thread, which for dialog-close events
         * is the one running onStartCommand, and an interrupt only shortens the wait.
         */
        private void doReboot() {
            // Go to Ready state before rebooting
            switchState(EUSBServiceState.STATE_READY, null);

            try {
                // Wait before rebooting
                Thread.sleep(5000);
            }
            catch(InterruptedException e) {
            }

            new DeviceAdmin(USBService.this).reboot();
        }

        private void doGoHomeAsync() {
            startActivity(mApp.getLaunchIntent());
        }

        @Override
        public void switchInto(Map<String, Object> params) {
            // A second request while a countdown is showing is dropped with its params, so the
            // first dialog and mode stay in force.
            if(mUSBState == EUSBServiceState.STATE_WAITING_COUNTDOWN) {
                // re-enterring is not allow
                Log.e(TAG, mUSBState.getName() + " is not re-enterable");
                return;
            }

            // switch state
            mUSBState = EUSBServiceState.STATE_WAITING_COUNTDOWN;

            // Callers must supply mode, an Integer timeoutinmillisec, title and message; a missing
            // timeout fails at the toString call below before the dialog starts.
            mCurrentMode = (EUSBServiceMode)params.get("mode");

            // start dialog
            HashMap<String, String> _params = new HashMap<String, String>();
            _params.put("type", "countdown");
            // Intent extras are strings here, so a timeout of 6000 is passed as "6000".
            _params.put("timeoutinmillisec", ((Integer)params.get("timeoutinmillisec")).toString());
            _params.put("title", (String)params.get("title"));
            _params.put("message", (String)params.get("message"));

            startDialog(_params);
        }

        @Override
        public void handleEvent(EUSBServiceEvent event) {
            switch(event.getEventCode()) {
            case EVENT_UNMOUNTED:
                // Only update and go-ready countdowns are cut short by an unplug; go-home and
                // reboot countdowns keep running.
                switch(mCurrentMode) {
                case MODE_UPDATE_SMIL:
                case MODE_UPDATE_CONFIG:
                case MODE_GO_READY:
                    String unmountedUSBPath = (String)((HashMap<String, Object>)event.getParams()).get("usbpath");
                    String usbPath = (String)mStateRegistry.get("usbpath");
                    // With no recorded path, any unmount closes the dialog; otherwise only the
                    // drive that started this run does, so pulling a second drive has no effect.
                    if(usbPath == null || usbPath.equals(unmountedUSBPath)) {
                        stopDialog();
                    }

                    break;
                }

                break;

            case EVENT_DIALOG_CLOSED:
                // onStartCommand sets result to either "completed" or "canceled".
                String closeResult = (String)event.getParams().get("result");

                switch(mCurrentMode) {
                case MODE_UPDATE_SMIL:
                case MODE_UPDATE_CONFIG:
                    if ("completed".equals(closeResult)) {

                        // The config branch also requires mConfigFile to still exist, which is
                        // false if the drive was removed during the countdown.
                        if (mCurrentMode == EUSBServiceMode.MODE_UPDATE_SMIL ||
                                (mCurrentMode == EUSBServiceMode.MODE_UPDATE_CONFIG && mConfigFile.exists())) {

                            // switch to updating state
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("mode", mCurrentMode);
                            switchState(EUSBServiceState.STATE_UPDATING, params);
                        } else {
                            // currentMode is EUSBServiceMode.MODE_UPDATE_CONFIG but no config.xml
                            doGoHomeAsync();
                            switchState(EUSBServiceState.STATE_READY, null);
                        }
                    }
                    else {
                        doGoHomeAsync();
                        switchState(EUSBServiceState.STATE_READY, null);
                    }

                    break;

                case MODE_GO_READY:
                    // getAppStartPackageName reads its value right after ia.start returns, so a
                    // null here routes to the home screen.
                    if ("com.norrelio.player".equals(getAppStartPackageName())) {
                        startPlayAsync();
                    } else {
                        doGoHomeAsync();
                    }
                    switchState(EUSBServiceState.STATE_READY, null);

                    break;

                case MODE_GO_HOME:
                    doGoHomeAsync();
                    switchState(EUSBServiceState.STATE_READY, null);

                    break;

                // doReboot switches to READY itself before the reboot, so no switchState follows.
                case MODE_DO_REBOOT:
                    doReboot();

                    break;
                }

                break;
            }
        }
    }

    /**
     * Runs the SMIL copy or the config commit on a new thread, so the thread that delivered the
     * dialog result is not blocked. That work then switches state itself, to READY or to a
     * follow-up countdown.
     */
    class UpdatingStateHandler implements IStateHandler {
        private EUSBServiceMode mRunningMode = null;
        private Thread mUpdateThread = null;

        @Override
        public void switchInto(Map<String, Object> params) {
            // Re-entry is refused, so only one update thread exists per run.
            if(mUSBState != EUSBServiceState.STATE_UPDATING) {
                // switch state
                mUSBState = EUSBServiceState.STATE_UPDATING;

                mRunningMode = (EUSBServiceMode)params.get("mode");
                mUpdateThread = null;
                // Only MODE_UPDATE_SMIL and MODE_UPDATE_CONFIG reach here from the countdown
                // handler; any other mode would start a thread that does nothing and leave the
                // state at UPDATING.
                mUpdateThread = new Thread() {
                    public void run() {
                        switch(mRunningMode) {
                        case MODE_UPDATE_SMIL:
                            doPlaylistFilesCopy();

                            break;

                        case MODE_UPDATE_CONFIG:
                            doConfigUpdate();

                            break;
                        }
                    }
                };

                mUpdateThread.start();
            }
            else {
                // re-enterring is not allow
                Log.e(TAG, mUSBState.getName() + " is not re-enterable");
            }
        }

        @Override
        public void handleEvent(EUSBServiceEvent event) {
            switch(event.getEventCode()) {
            case EVENT_UNMOUNTED:
                String unmountedUSBPath = (String)((HashMap<String, Object>)event.getParams()).get("usbpath");
                String usbPath = (String)mStateRegistry.get("usbpath");
                if(usbPath == null || usbPath.equals(unmountedUSBPath)) {
                    // copyAllFiles checks the interrupt flag before each entry and returns false,
                    // which takes doPlaylistFilesCopy into its failure path; doConfigUpdate does
                    // not check the flag.
                    mUpdateThread.interrupt();
                }

                break;
            }
        }
    }

    /**
     * switchState only calls switchInto; each implementation sets mUSBState itself, and each may
     * refuse to enter.
     */
    interface IStateHandler {
        /**
         * @brief   switch into this state
         */
        public void switchInto(Map<String, Object> params);

        /**
         * @brief   handle events of this state
         */
        public void handleEvent(EUSBServiceEvent event);
    }

    /**
     * Pairs an event code with an optional param map, which may be null; handlers read usbpath for
     * mount and unmount events and result for dialog-close events.
     */
    class EUSBServiceEvent {
        private EEventCode mCode = null;
        private Map<String, Object> mParams = null;

        public EUSBServiceEvent(EEventCode code, Map<String, Object> params) {
            mCode = code;
            mParams = params;
        }

        public EEventCode getEventCode() {
            return mCode;
        }

        public Map<String, Object> getParams() {
            return mParams;
        }
    }

    enum EEventCode {
        EVENT_MOUNTED("MOUNTED"),
        EVENT_UNMOUNTED("UNMOUNTED"),
        EVENT_DIALOG_CLOSED("DIALOG_CLOSED");

        private String mName = null;

        private EEventCode(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * getName is used only in log messages about states that cannot be re-entered or are missing a
     * handler.
     */
    enum EUSBServiceState {
        STATE_READY("READY"),
        STATE_WAITING_COUNTDOWN("WAITING_COUNTDOWN"),
        STATE_UPDATING("UPDATING");

        private String mName = null;

        private EUSBServiceState(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Decides what the countdown handler does once the dialog closes.
     */
    enum EUSBServiceMode {
        MODE_UPDATE_SMIL("SMIL"),
        MODE_UPDATE_CONFIG("CONFIG"),
        MODE_DO_REBOOT("REBOOT"),
        MODE_GO_HOME("HOME"),
        MODE_GO_READY("READY");

        private String mName = null;

        private EUSBServiceMode(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    private static final String TAG = "USBService";



    private static final boolean DEBUG = false;

    /**
     * Formats in GMT with millisecond precision, followed by the literal text 0000Z; used for the
     * created and modified columns and inside the file id hash.
     */
    private static final SimpleDateFormat ISO8601FORMAT;
    private static final SimpleDateFormat DEBUGTIMEFORMAT;
    static {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        ISO8601FORMAT = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
        ISO8601FORMAT.setTimeZone(tz);           // Quoted "Z" to indicate UTC, no timezone offset
        // Compact GMT timestamp used as the name of each run's log subfolder, so repeated
        // collections on one drive do not overwrite each other.
        DEBUGTIMEFORMAT = new SimpleDateFormat(
                "yyyyMMdd-HHmmss'Z'");
        DEBUGTIMEFORMAT.setTimeZone(tz);
    }

    /**
     * The mere existence of either flag file turns on the checkForTPVProductionTest properties for
     * any listable mounted path.
     */
    private final static String FilePath1 = "/mnt/external_sd/producttool.flag";
    private final static String FilePath2 = "/mnt/sdcard/producttool.flag";
    /**
     * Opened at the end of initialize and closed in uninitialize; block() lets callers wait for
     * the service to be ready.
     */
    private static ConditionVariable _serviceReadyCond = new ConditionVariable(false);
    /**
     * The broadcast receiver waits on this before handling anything, so no broadcast touches
     * fields that initialize has not yet set.
     */
    private static ConditionVariable _bootVolumeReadyCond = new ConditionVariable(false);

    private static final String PARAMETER_USB_PATH = "usbpath";
    private static final String CONFIG_XML = "config.xml";

    private static final String g_Family = BuildCompat.ADAPI.FAMILY;
    /**
     * Chooses between the format-sdcard init service (true) and StorageManagerCompat adoption
     * (false) in adoptMedia and isAdoptable.
     */
    private static boolean LEGACY_EXPANSION_MODE;
    static {
        // The format-sdcard service is used on KitKat RK3188/RK3288 players only
        LEGACY_EXPANSION_MODE = (g_Family.equals("RK3188-ADAPI") || g_Family.equals("RK3288-ADAPI"))
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    private static final String NORRELIO_PLAYER_PACKAGE = "com.norrelio.player";
    private static final long USB_WRITE_SYNC_DELAY_MILLIS = 5000;

    private ServicePolicy mServicePolicy;
    private SignageServiceApp mApp;
    private Handler mHandler;
    /**
     * Read by the delayed runnable in setBusy, so the value current when it fires decides which
     * indicator action is sent.
     */
    private AtomicBoolean mBusy;
    private BroadcastReceiver mReceiver = null;
    private Thread mMountedScheduler = null;
    /**
     * Filled by the receiver on ACTION_MEDIA_MOUNTED and drained one path per tick by
     * mMountedScheduler; an unmount removes a path that is still pending.
     */
    private ConcurrentLinkedQueue<String> mMountedQueue = null;
    /**
     * Written only inside switchInto implementations and read under the service lock by the
     * scheduler and receiver.
     */
    private EUSBServiceState mUSBState;
    private Map<EUSBServiceState, IStateHandler> mStateHandlers;
    private Map<String, Object> mStateRegistry;
    /**
     * Set on each mount even when config.xml is absent, so the countdown handler's exists() check
     * reflects the current drive.
     */
    private File mConfigFile;
    private StorageManagerCompat mStorageManagerCompat;
    /**
     * Paths already mounted when the service started are skipped for update and production checks
     * until they are unmounted and mounted again.
     */
    private Vector<String> mVolumesAppearedBefore;

    /**
     * NEW_TASK is required to start an activity from a Service context; SINGLE_TOP lets an
     * existing USBActivity on top receive the new intent instead of opening another one.
     */
    private void startDialog(Map<String, String> params) {
        Intent intent = new Intent(this, USBActivity.class)
                .setAction("com.norrelio.console.usbd.OPEN_DIALOG")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        for (Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        startActivity(intent);
    }

    /**
     * Sends CLOSE_DIALOG to the same activity with the same flags, so it reaches the instance
     * opened by startDialog.
     */
    private void stopDialog() {
        Intent intent = new Intent(this, USBActivity.class)
                .setAction("com.norrelio.console.usbd.CLOSE_DIALOG")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * @brief           switch to specific state
     * @param state     the state to switch
     */
    public void switchState(EUSBServiceState state, Map<String, Object> params) {
        // All three states are registered in initialize, so this branch is hit only if the method
        // is called before that.
        if(mStateHandlers.get(state) != null) {
            mStateHandlers.get(state).switchInto(params);
        }
        else {
            Log.e(TAG, "State handler missed: " + state.getName());
        }
    }

    private boolean isVolumeAttachedBefore(String usbPath) {
        return this.mVolumesAppearedBefore.contains(usbPath);
    }

    /**
     * Matches a top-level directory named DEBUG in any letter case. The loop does not break, so if
     * several match, the last one listed wins; an unreadable root gives null.
     */
    private File getDebugDir(String usbPath) {
        File f = new File(usbPath);
        File debugDir = null;
        File[] candidates = f.listFiles();

        if(candidates == null)
            return null;

        for(File g: candidates) {
            if(g.isDirectory()) {
                String d = g.getName().toUpperCase();

                if("DEBUG".equals(d)) {
                    debugDir = g;
                }
            }
        }

        return debugDir;
    }

    /**
     * Offers a playlist copy only when the drive has a SMIL directory (the first one listed, any
     * case), the usbSmilUpdate policy is enabled, and the start app is empty or the player.
     * Passing all checks stores smilDir and starts a 6 s countdown in MODE_UPDATE_SMIL.
     */
    private void doStartUpdatingPlaylist() {
        String usbPath = (String)mStateRegistry.get(PARAMETER_USB_PATH);

        File f = new File(usbPath);
        File smilDir = null;

        File[] rootDir = f.listFiles();
        if (rootDir == null) {
            Log.e(TAG, "Cannot read storage");
            return;
        }

        for (File dir: rootDir) {
            if (dir.isDirectory()) {
                String dirName = dir.getName();
                if ("SMIL".equalsIgnoreCase(dirName)) {
                    smilDir = dir;
                    break;
                }
            }
        }

        if(smilDir == null) {
            return;
        }

        if(mServicePolicy.isDisabled("usbSmilUpdate")) {
            return;
        }

        // Copy play list files only when application start is empty or the NorreLio player
        if (!isAppStartEmptyOrNorreLioPlayer()) {
            return;
        }

        // set busy flag
        setBusy(true);

        mStateRegistry.put("smilDir", smilDir);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mode", EUSBServiceMode.MODE_UPDATE_SMIL);
        params.put("timeoutinmillisec", 6000);
        params.put("title", getResources().getString(R.string.found_smil_folder));
        params.put("message", getResources().getString(R.string.prepare_copy_smil) + "\n\n" + getResources().getString(R.string.unplug_usb_to_cancel));

        // switch to countdown state
        switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
    }

    /**
     * Copies one file into getExternalFilesDir(null) under a hashed id and records it in FileDB as
     * fully downloaded under a /user-data/usbdata path. Returns false if the copy or the database
     * insert fails; a failed copy skips the insert.
     */
    private boolean copyToDevice(File src, String base) {

        boolean result = true;

        String createdDate = ISO8601FORMAT.format(new Date());

        String dstPath = src.getName();

        // Use a lower-case name for index.smil
        if (src.getName().toLowerCase().equals("index.smil")) {
            dstPath = "index.smil";
        }

        // A trailing slash on base is trimmed before a slash is added: base "/img/" or "/img" with
        // x.png both give /user-data/usbdata/img/x.png, and base "" gives
        // /user-data/usbdata/x.png.
        dstPath = "/user-data/usbdata" + (base.endsWith("/") ? base.substring(0, base.lastIndexOf("/")) : base) + "/" + dstPath;

        long size = src.length();

        String modifiedDate = ISO8601FORMAT.format(new Date(src.lastModified()));

        // Hashes the size, path and creation time joined as one string (a 1024-byte file yields
        // "1024/user-data/usbdata/..." plus the timestamp), so copying the same file again gives a
        // new id.
        String fileId = Hash.md5(String.valueOf(size) + dstPath + createdDate);

        InputStream in = null;
        OutputStream out = null;
        try {
            File dst = new File(getExternalFilesDir(null), fileId);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buff = new byte[1024];
            int len;
            while((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        }
        catch(IOException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            result = false;
        }
        catch(NullPointerException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }

        if(result) {
            // Update database
            SQLiteDatabase db = null;
            try {
                db = DatabaseWrapper.open(USBService.this, "FileDB");
                if(db != null) {
                    // fileSize and transferredSize are both the source length and completed is 1,
                    // so the row reads as a finished download. Single quotes in the path are
                    // doubled for the SQL literal, so it's.png becomes it''s.png.
                    DatabaseWrapper.update(db, "" +
                            "INSERT INTO files " +
                            "(id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) " +
                            "VALUES " +
                            "('" + fileId + "','','','" + createdDate + "','" + modifiedDate + "','" + dstPath.replace("'", "''") + "'," + size + "," + size + ",1);");
                }
                else {
                    result = false;
                }
            }
            catch(SQLiteException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                result = false;
            }
            finally {
                if(db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Collects the ids of rows whose downloadPath contains usbdata, deletes those rows in one
     * statement, then deletes the matching files from the external files directory. Callers wrap
     * it in a catch-all.
     */
    private void removeAllInstalledFiles() {
        // Loop for removing files
        SQLiteDatabase db = DatabaseWrapper.open(this, "FileDB");
        Cursor cur = DatabaseWrapper.query(db, "SELECT id FROM files WHERE downloadPath LIKE '%usbdata%'");
        String[] idx = new String[cur.getCount()];
        int i = 0;
        String condition = "(";
        while(cur.moveToNext()) {
            idx[i] = cur.getString(cur.getColumnIndex("id"));
            condition += "'" + idx[i] + "'";
            i++;
            // Commas go only between ids, so two rows give ('a','b').
            if(i < idx.length)
                condition += ",";
        }
        condition += ")";
        cur.close();


        // Remove from database
        DatabaseWrapper.update(db, "DELETE FROM files WHERE id IN " + condition);

        db.close();

        // Remove from file-system
        for(i = 0; i < idx.length; i++) {
            File f = new File(getExternalFilesDir(null), idx[i]);
            if(f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Recursively copies a tree, checking for interruption before each entry and stopping at the
     * first failed file. For a subdirectory img under base "", base first becomes "/" and the
     * subtree is copied with "/img". A null listing throws, and doPlaylistFilesCopy catches that
     * and treats it as a failure.
     */
    private boolean copyAllFiles(File src, String base) {
        String[] relation = src.list();

        for(String relative : relation) {
            if(Thread.currentThread().isInterrupted()) {
                return false;
            }

            File f = new File(src, relative);
            if(f.isFile()) {
                if(!copyToDevice(f, base)) {
                    return false;
                }
            }
            else if(f.isDirectory()) {
                if(!base.endsWith("/")) {
                    base += "/";
                }

                if(!copyAllFiles(f, base + f.getName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Check the SMIL folder for index.smil and copy the play list files
     */
    private void doPlaylistFilesCopy() {
        // Runs on the UpdatingStateHandler thread. Missing folder or index.smil leads to a 5 s
        // GO_READY notice. Otherwise it replaces every usbdata file with the drive's SMIL tree and
        // either points the start app at the copy or, on failure, shows a 10 s GO_HOME notice.
        File smilDir = (File) mStateRegistry.get("smilDir");
        Integer timeout = 5000;

        // Covers a drive removed or changed between the countdown and the update thread starting.
        if (smilDir == null || !smilDir.isDirectory()) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mode", EUSBServiceMode.MODE_GO_READY);
            params.put("timeoutinmillisec", timeout);
            params.put("title", getResources().getString(R.string.missing_smil_folder));
            params.put("message", "Please check your usb drive \nThis window will be closed in 5 seconds");
            switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);

            return;
        }

        boolean existIndexSMIL = false;
        String[] smilRelations = smilDir.list();
        if (smilRelations == null) {
            smilRelations = new String[0];
        }

        for (String smilRelation : smilRelations) {
            File smil = new File(smilDir.getAbsolutePath(), smilRelation);

            // The index file must be a regular file named index.smil in any case, directly inside
            // the SMIL folder.
            if (smil.isFile() && smilRelation.toLowerCase().equals("index.smil")) {
                existIndexSMIL = true;
            }
        }

        if (!existIndexSMIL) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mode", EUSBServiceMode.MODE_GO_READY);
            params.put("timeoutinmillisec", timeout);
            params.put("title", "index.smil missed");
            params.put("message", "Please check your SMIL folder \nThis window will be closed in 5 seconds");

            switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
            return;
        }

        boolean result = false;

        HashMap<String, String> _params = new HashMap<String, String>();
        _params.put("type", "standard");
        _params.put("title", getResources().getString(R.string.please_wait));
        _params.put("message", getResources().getString(R.string.coping_usb_smil) + "...");

        // A standard dialog with no countdown; it is closed by stopDialog on success or replaced
        // by the failure countdown.
        startDialog(_params);

        // The start app is cleared before old usbdata files are deleted, and it is set again only
        // after a complete copy.
        clearAppStart();

        try {
            // Remove all files under usbdata
            removeAllInstalledFiles();
        } catch (Exception e) {
        }

        // The deadline is taken before copying, so the success wait below lasts only up to 2 s
        // after this point; a copy that takes longer than that causes no wait at all.
        Calendar usbWriteSyncWaitTime = Calendar.getInstance();
        usbWriteSyncWaitTime.add(Calendar.SECOND, 2);

        // If already interrupted, result stays false and the failure path cleans up.
        if(!Thread.currentThread().isInterrupted()) {
            try {
                result = copyAllFiles(smilDir, "");
            } catch (Exception e) {
                result = false;
            }

            // Wait until the sync time has passed
            if (result) {
                // Polls every 100 ms; an interrupt ends the wait early but keeps the success
                // result.
                while (Calendar.getInstance().getTimeInMillis() < usbWriteSyncWaitTime.getTimeInMillis()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        // Partly copied files are removed and the start app stays cleared. The switch into
        // countdown works because the state is still UPDATING.
        if(!result) {
            clearAppStart();

            try {
                removeAllInstalledFiles();
            } catch (Exception e) {
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mode", EUSBServiceMode.MODE_GO_HOME);
            params.put("timeoutinmillisec", 10000);
            params.put("title", "Failed to copy play list files");
            params.put("message", "Errors happened while copying files \nPlease check the system log for more information\nThis window will be closed in 10 seconds");

            switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
        }
        else {
            setAppStartToNorreLioPlayer();
            startPlayAsync();

            // READY is entered before the dialog closes, which clears smilDir and the other keys
            // for this drive.
            switchState(EUSBServiceState.STATE_READY, null);
            stopDialog();
        }
    }

    /**
     * Asks the REST API to switch to the start app; errors are only logged, and success is
     * ignored.
     */
    private void startPlayAsync() {
        try {
            ia.setGrantType(GrantType.ACCESS_TOKEN);
            ia.startAsync("v2/app/switch", "{'mode':'start'}", "POST", new RESTApiCallbackInterface() {
                @Override
                public void onError(int errorcode, String msg) {
                    Log.e(TAG, "appStart: (" + errorcode + ") " + msg);
                }

                @Override
                public void onSuccess(int i, String s) {}
            });
        } catch (Exception e) {
            Log.e(TAG, "appStart: " + e.toString());
        }
    }

    /**
     * Posting an empty object to v2/app/start empties the start app; errors are only logged.
     */
    private void clearAppStart() {
        try {
            ia.setGrantType(GrantType.ACCESS_TOKEN);
            ia.start("v2/app/start", "{}", "POST", new RESTApiCallbackInterface() {
                @Override
                public void onError(int errorcode, String msg) {
                    Log.e(TAG, "unset appStart: (" + errorcode + ") " + msg);
                }

                @Override
                public void onSuccess(int i, String s) {}
            });
        } catch (Exception e) {
            Log.e(TAG, "unset appStart: " + e.toString());
        }
    }

    /**
     * Points the start app at the copied index.smil through the local web server, then sets
     * disableAutoStart to false. The second request relies on the grant type set before the first,
     * and each one fails on its own, only logging.
     */
    private void setAppStartToNorreLioPlayer() {
        try {
            ia.setGrantType(GrantType.ACCESS_TOKEN);
            ia.start("v2/app/start", "{"
                    + "'packageName':'com.norrelio.player',"
                    + "'className':'com.norrelio.player.SmilActivity',"
                    + "'action':'android.intent.action.VIEW', "
                    + "'uri':'http://localhost:8080/v2/user-data/usbdata/index.smil'"
                    + "}", "POST", new RESTApiCallbackInterface() {
                @Override
                public void onError(int errorcode, String msg) {
                    Log.e(TAG, "set appStart: (" + errorcode + ") " + msg);
                }

                @Override
                public void onSuccess(int i, String s) {
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "set appStart: " + e.toString());
        }

        // Clear the 'disableAutoStart' setting
        try {
            ia.start("v2/app/settings/com.norrelio.console/update", "{'settings':[{'name':'disableAutoStart','value':false}]}", "POST", new RESTApiCallbackInterface() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "unset disableAutoStart: (" + i + ") " + s);
                }

                @Override
                public void onSuccess(int i, String s) {
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "unset disableAutoStart: " + e.toString());
        }
    }

    /**
     * Posts the config.xml user preferences to importConfiguration. A response with a commitId and
     * no null values starts a 5 s MODE_UPDATE_CONFIG countdown. A null value, an error response or
     * an unresolved grant type shows a 5 s failure notice, and a missing commitId falls back to
     * the playlist check.
     */
    private void doStartUpdatingConfig() {
        if(mServicePolicy.isDisabled("usbConfig")) {
            return;
        }

        // doHandleMounted stores userprefs just before calling this, so the branch is skipped only
        // when a policy or caller leaves it unset.
        if(mStateRegistry.get("userprefs") != null) {
            setBusy(true);

            try {
                String json = (String) mStateRegistry.get("userprefs");
                ia.setGrantType(GrantType.ACCESS_TOKEN);
                ia.start("/v2/task/importConfiguration", json, "POST", new RESTApiCallbackInterface() {
                    @Override
                    public void onSuccess(int i, String s) {
                        boolean hasNull = false;
                        String commitId = "";

                        try {
                            JSONObject response = new JSONObject(s);
                            commitId = response.optString("commitId");
                            JSONArray userPrefs = response.optJSONArray("userPref");
                            if(userPrefs != null) {
                                for(int n = 0; n < userPrefs.length(); n++) {
                                    JSONObject userPref = userPrefs.optJSONObject(n);
                                    // Any entry whose value comes back as JSON null fails the
                                    // whole import; for example, two entries where the second has
                                    // value null set hasNull and stop the scan.
                                    if(userPref != null && JSONObject.NULL.equals(userPref.opt("value"))) {
                                        hasNull = true;
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                        }

                        // doConfigUpdate reads this after the countdown completes.
                        mStateRegistry.put("commitId", commitId);

                        if (!"".equals(commitId)) {
                            if (hasNull) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                params.put("timeoutinmillisec", 5000);
                                params.put("title", "Configuration process failed");
                                params.put("message", "Please check config.xml\nThis window will be closed in 5 second");

                                switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                            } else {
                                // start dialog
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("mode", EUSBServiceMode.MODE_UPDATE_CONFIG);
                                params.put("timeoutinmillisec", 5000);
                                params.put("title", "Configuration file found");
                                params.put("message", "Configuration task will be started in 5 seconds \nUnplug the USB to cancel copying");

                                switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                            }
                        } else {
                            // No 'commitId': treat as no valid userPrefs and continue with the play list
                            doStartUpdatingPlaylist();
                        }
                    }

                    @Override
                    public void onError(int errorcode, String msg) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("mode", EUSBServiceMode.MODE_GO_READY);
                        params.put("timeoutinmillisec", 5000);
                        params.put("title", "Configuration process failed");
                        params.put("message", "Service response error : " + errorcode + " " + msg + " \nThis window will be closed in 5 second");

                        switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                    }
                });
            } catch (GrantTypeNotResolvedException e) {
                Log.e(TAG, "GrantTypeNotResolvedException");

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mode", EUSBServiceMode.MODE_GO_READY);
                params.put("timeoutinmillisec", 5000);
                params.put("title", "Configuration process failed");
                params.put("message", "Internal error occured in system \nThis window will be closed in 5 second");

                switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
            }
        }
    }

    /**
     * Runs on the UpdatingStateHandler thread and commits the import identified by the stored
     * commitId. restartRequired, with true passed as the fallback, selects a 6 s reboot countdown
     * or a 6 s GO_READY notice.
     */
    private void doConfigUpdate() {
        try {
            String commitId = (String)mStateRegistry.get("commitId");
            // Builds single-quoted JSON, so commitId abc gives {'commitId': 'abc' }.
            String json = "{\'commitId\': \'" + commitId + "\' }";

            ia.setGrantType(GrantType.ACCESS_TOKEN);
            ia.start("/v2/task/commitConfiguration", json, "POST", new RESTApiCallbackInterface() {
                @Override
                public void onSuccess(int i, String s) {
                    boolean needReboot = JSONUtil.getBoolean(s, "restartRequired", true);

                    mStateRegistry.put("needReboot", needReboot);

                    HashMap<String, Object> params = new HashMap<String, Object>();

                    if(needReboot) {
                        params.put("mode", EUSBServiceMode.MODE_DO_REBOOT);
                        params.put("timeoutinmillisec", 6000);
                        params.put("title", "Configuration process completed");
                        params.put("message", "System will reboot in 5 seconds");

                        switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                    }
                    else {
                        params.put("mode", EUSBServiceMode.MODE_GO_READY);
                        params.put("timeoutinmillisec", 6000);
                        params.put("title", "Configuration process completed");
                        params.put("message", "This window will be closed in 5 seconds");

                        switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                    }
                }

                @Override
                public void onError(int errorcode, String msg) {
                    mStateRegistry.put("needReboot", false);

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("mode", EUSBServiceMode.MODE_GO_READY);
                    params.put("timeoutinmillisec", 6000);
                    params.put("title", "Configuration process failed");
                    params.put("message", "Service response error : " + errorcode + " " + msg + " \nThis window will be closed in 5 second");

                    switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                }
            });
        } catch (GrantTypeNotResolvedException e) {
            mStateRegistry.put("needReboot", false);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mode", EUSBServiceMode.MODE_GO_READY);
            params.put("timeoutinmillisec", 5000);
            params.put("title", "Configuration process failed");
            params.put("message", "Internal error \nThis window will be closed in 5 seconds");

            switchState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
        }
    }

    /**
     * Reads the path field from the JSON stored under the default key; malformed JSON is skipped
     * and yields null.
     */
    private String getDefaultMediaPath() {
        SharedPreferences sp = getSharedPreferences("adapi_media_list", MODE_PRIVATE);
        Map<String, ?> entries = sp.getAll();

        String path = null;

        for(Entry<String, ?> e: entries.entrySet()) {
            try {
                if(e.getKey().equals("default")) {
                    JSONObject media = new JSONObject((String)e.getValue());
                    path = media.getString("path");
                    break;
                }
            } catch (JSONException e1) {
            }
        }

        return path;
    }

    /**
     * Stores {"id":"default","path":...} with JSON null when no drive is the default, then
     * broadcasts defaultMediaChanged with the raw path, which is null when cleared. apply() writes
     * asynchronously, but getDefaultMediaPath reads the in-memory value.
     */
    private synchronized void updateDefaultMediaPath(String usbPath){
        try {
            SharedPreferences sp = getSharedPreferences("adapi_media_list", MODE_PRIVATE);
            JSONObject obj = new JSONObject();
            obj.put("id", "default");
            if(usbPath == null) {
                obj.put("path", JSONObject.NULL);
            }
            else {
                obj.put("path", usbPath);
            }

            SharedPreferences.Editor e = sp.edit();
            e.putString("default", obj.toString());
            e.apply();

            Intent intent = new Intent("com.norrelio.adapi.android.action.defaultMediaChanged");
            intent.putExtra("path", usbPath);
            sendBroadcast(intent);
        }
        catch (JSONException e) {
            Log.e(TAG, "update default media info failed");
            e.printStackTrace();
        }
    }

    /**
     * Tries three logins in order: admin with an empty password, the config's username and
     * password, then admin with the config's new admin password. Any success starts the config or
     * playlist flow. Log collection then runs whether or not a login worked.
     */
    public void doHandleMounted(){
        String usbPath = (String)mStateRegistry.get("usbpath");

        ConfigXml cfg = null;
        mConfigFile = new File(usbPath, CONFIG_XML);

        // A config.xml that is a directory or absent leaves cfg null, so only the empty-password
        // admin login is tried.
        if(mConfigFile.isFile()) {
            /**
             * create ConfigXml instance
             */
            try {
                cfg = ConfigXml.parse(mConfigFile.toURI().toURL());
            } catch (MalformedURLException e) {
                Log.e(TAG, "parse config xml '" + mConfigFile.getAbsolutePath() + "': " + e.toString());
            }
        }

        // The || chain stops at the first success; loginRestAPI returns false for null
        // credentials, so missing config fields skip their attempt.
        if(loginRestAPI("admin", "") ||
                (cfg != null && loginRestAPI(cfg.getUsername(), cfg.getPassword())) ||
                (cfg != null && loginRestAPI("admin", cfg.getNewAdminPassword()))) {

            // Config takes precedence: a drive with both config.xml user prefs and a SMIL folder
            // reaches the playlist only if the import response lacks a commitId.
            if(cfg != null && cfg.getUserPrefJSON() != null) {
                mStateRegistry.put("userprefs", cfg.getUserPrefJSON().toString());

                /**
                 * doStartUpdatingConfig may or may not set the system to update-state
                 * The detail logic is implemented inside doStartUpdatingConfig
                 */
                doStartUpdatingConfig();
            }
            else {
                /**
                 * doStartUpdatingPlaylist may not set the system to update-state
                 * The detail logic is implemented inside doStartUpdatingPlaylist
                 */
                doStartUpdatingPlaylist();
            }
        }

        // Collect logs
        File targetDir = null;

        {
            File f = getDebugDir(usbPath);

            if(f != null) {
                // The usbDebug policy disables collection even when a DEBUG folder exists.
                if (!mServicePolicy.isDisabled("usbDebug")) {
                    targetDir = f;
                }
            }
            // DEBUG folder is not writable: try its internal path instead
            if(targetDir != null && !targetDir.canWrite() ) {
                File writableDir = null;
                try {
                    StorageVolumeCompat sdcard = mStorageManagerCompat.getStorageVolume(usbPath);
                    String externalPath = sdcard.getPath();
                    String internalPath = sdcard.getInternalPath();
                    String absDebugFolder = targetDir.getAbsolutePath();
                    // The separator check keeps /ext2/DEBUG from matching external path /ext.
                    if(externalPath != null && internalPath != null && absDebugFolder.startsWith(externalPath + File.separator)) {
                        // replace the external path with the internal path
                        File dir3 = new File(absDebugFolder.replace(externalPath, internalPath));
                        if(dir3.canWrite()) {
                            writableDir = dir3;
                        }
                    }
                } catch (Exception e) {
                }

                if(writableDir == null) {
                    File[] dirs2 = this.getExternalFilesDirs("DEBUG");
                    if(dirs2 != null) {
                        for (File dir : dirs2) {
                            String path = dir.getAbsolutePath();
                            // getExternalFilesDirs returns one directory per storage volume; the
                            // prefix test picks the one on this drive.
                            if(path.startsWith(usbPath + File.separator) && dir.canWrite()) {
                                writableDir = dir;
                                break;
                            }
                        }
                    }
                }

                targetDir = writableDir;
            }
        }

        // The indicator stays on for 5 s after collection; with no target it is hidden at once.
        if(targetDir != null) {
            setBusy(true);

            collectDebugLog(targetDir);

            setBusy(false, 5000);
        }
        else {
            setBusy(false);
        }
    }

    /**
     * Chooses one of three paths by build: KitKat RK3188/RK3288 start the usb-debug init service
     * writing into targetDir itself; N_MR1 RK3188 starts it with a per-run folder; everything else
     * writes dumps and a bugreport into targetDir/playerId/timestamp. The two service paths block,
     * polling every second, until it stops running.
     */
    private void collectDebugLog(File targetDir) {

        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            String family = g_Family;

            if("RK3188-ADAPI".equals(family) || "RK3288-ADAPI".equals(family)) {
                File norrelioHacksDir = new File("/norrelio_hack");
                String pid = BuildCompat.ADAPI.getPlayerId(this);

                DebugUtil.dumpSignageService(new File(norrelioHacksDir, "xmp.conf"));
                DebugUtil.dumpNorreLioCare(this, new File(targetDir, pid));

                // The directory property is set before ctl.start, so the service starts with its
                // output location.
                SystemPropertiesCompat.set("service.usbdebug.dir", targetDir.getAbsolutePath());
                SystemPropertiesCompat.set("ctl.start", "usb-debug");

                // Wait while the usb-debug service is running
                do {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }
                } while("running".equals(SystemPropertiesCompat.get("init.svc.usb-debug")));

                return;
            }
        }

        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && "RK3188-ADAPI".equals(g_Family)) {
            // Use the usb-debug script to catch logs
            String pid = BuildCompat.ADAPI.getPlayerId(this);
            String date = DEBUGTIMEFORMAT.format(new Date());

            File logDir = new File(new File(targetDir, pid), date);
            DebugUtil.dumpSignageService(new File(logDir, "ADAPI.txt"));
            DebugUtil.dumpNorreLioCare(this, logDir);

            SystemPropertiesCompat.set("service.usbdebug.dir", logDir.getAbsolutePath());
            SystemPropertiesCompat.set("ctl.start", "usb-debug");

            // Wait while the usb-debug service is running
            do {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                }
            } while("running".equals(SystemPropertiesCompat.get("init.svc.usb-debug")));
        }
        else {
            String pid = BuildCompat.ADAPI.getPlayerId(this);
            String date = DEBUGTIMEFORMAT.format(new Date());

            File logDir = new File(new File(targetDir, pid), date);

            DebugUtil.dumpSignageService(new File(logDir, "ADAPI.txt"));
            DebugUtil.dumpSignagePlayer(this, logDir);
            DebugUtil.dumpNorreLioCare(this, logDir);
            DebugUtil.requestBugreport(this, new File(logDir, "bugreport.zip"));
        }
    }

    /**
     * The one-element array lets the callback store a result. Returns null on any error, or if no
     * callback has set a value by the time ia.start returns. Content that is not extendable is
     * resolved through ContentUtil before it is returned.
     */
    private JSONObject getAppStart() {
        final JSONObject[] startApp = { null };

        try {
            ia.setGrantType(GrantType.ACCESS_TOKEN);
            ia.start("v2/app/start", "{}", "GET", new RESTApiCallbackInterface() {
                @Override
                public void onError(int errorcode, String msg) {
                    Log.e(TAG, "get appStart: (" + errorcode + ") " + msg);
                }

                @Override
                public void onSuccess(int i, String s) {
                    try {
                        JSONObject startApp0 = IntentUtil.normalizeIntentObject(new JSONObject(s));
                        if (!SessionManagerService.isExtendableContent(startApp0)) {
                            startApp[0] = ContentUtil.resolveContent(startApp0, USBService.this);
                        } else {
                            startApp[0] = startApp0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "get appStart: " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "get appStart: " + e.toString());
        }

        return startApp[0];
    }

    private String getAppStartPackageName() {
        JSONObject startApp = getAppStart();
        if (startApp == null) return null;

        // Null when there is no start app or it has no packageName.
        return startApp.optString("packageName", null);
    }

    /**
     * @return true if application start is empty or the NorreLio player
     */
    private boolean isAppStartEmptyOrNorreLioPlayer() {
        JSONObject startApp = getAppStart();
        if (ContentUtil.isEmptyContent(startApp)) return true;

        String packageName = startApp.optString("packageName", null);
        if (NORRELIO_PLAYER_PACKAGE.equals(packageName)) return true;

        return false;
    }

    /**
     * @return success
     */
    private boolean loginRestAPI(String user, String pass) {
        if(user == null || pass == null)
            return false;

        ia.setGrantType(GrantType.PASSWORD);
        ia.setUserCredentials(user, pass);

        try {
            ia.login();

            if(ia.getAccessToken() == null && ia.getLastError() != null) {
                AdapiContext.ServerErrorException err = ia.getLastError();
                if(err.getErrorCode() == -1) {
                    loge("Login error, error code: " + err.getErrorCode() + "message: " + err.getMessage());
                }
            }
        } catch (GrantTypeNotResolvedException e) {
            Log.e(TAG, "login: " + e.toString());
        }

        return ia.getAccessToken() != null;
    }

    /**
     * Waits up to millis for initialize to finish; returns true once it has, false on timeout.
     */
    public static boolean block(long millis) {
        return _serviceReadyCond.block(millis);
    }

    /**
     * For in-process binding only: the caller receives the service object itself.
     */
    public class LocalBinder extends Binder {
        USBService getService() {
            return USBService.this;
        }
    }

    /**
     * Requires a top-level directory named exactly _norrelio.prodtest.$$$ (case-sensitive). It
     * then sets the production_test property and enables the package named in the call. A failure
     * to set the property is only printed, so the enable still runs.
     */
    private void checkForProductionTest(String usbPath) {
        File topDir = new File(usbPath);

        // Exclude nonexistent paths
        if(!topDir.exists()) {
            return;
        }

        // Exclude non-directories
        if(!topDir.isDirectory()) {
            return;
        }

        String[] relation = topDir.list();

        // Ensure list files
        if(relation == null) {
            return;
        }

        // Search at relation folders and check for _norrelio.prodtest.$$$
        boolean found = false;
        for(String item: relation) {
            if(item.equals("_norrelio.prodtest.$$$")) {
                File f = new File(usbPath + "/_norrelio.prodtest.$$$");
                if(f.exists()) {
                    if(f.isDirectory()) {
                        found = true;
                        break;
                    }
                }
            }
        }

        if(!found) {
            return;
        }

        /**
         * prodtest
         */
        try {
            SystemPropertiesCompat.set("sys.factory.production_test", "1");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        getApplicationContext().getPackageManager().setApplicationEnabledSetting("com.example.macwifi", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    }

    /**
     * Unlike checkForProductionTest, either flag file alone is enough once usbPath exists and can
     * be listed; a _tpv_production_test directory on the drive also works. Both properties are
     * then set.
     */
    private void checkForTPVProductionTest(String usbPath) {
        File topDir = new File(usbPath);
        File TPV_SDCARD1 = new File(FilePath1);
        File TPV_SDCARD2 = new File(FilePath2);

        // Exclude nonexistent paths
        if (!topDir.exists()) {
            return;
        }

        // Exclude non-directories
        if (!topDir.isDirectory()) {
            return;
        }

        String[] relation = topDir.list();

        // Ensure list files
        if (relation == null) {
            return;
        }

        // Search at relation folders and check for _tpv_production_test
        boolean found = false;
        for (String item : relation) {
            if (item.equals("_tpv_production_test")) {
                File f = new File(usbPath + "/_tpv_production_test");
                if (f.exists()) {
                    if (f.isDirectory()) {
                        found = true;
                        break;
                    }
                }
            }
        }

        if (!TPV_SDCARD1.exists() && !TPV_SDCARD2.exists() && !found) {
            return;
        }

        /**
         * prodtest
         */
        try {
            SystemPropertiesCompat.set("sys.usb.config", "adb");
            SystemPropertiesCompat.set("sys.factory.production_test_tpv", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only for the RK3188 family and only in the first 5 minutes after boot. Opens each top-level
     * .pkg file as a zip and opens the system update settings for the first one holding a
     * magic_remodel entry.
     */
    private void checkForRemodel(String usbPath) {
        boolean magicRemodelFound = false;

        if(!"RK3188-ADAPI".equals(g_Family)) {
            return;
        }

        if(SystemClock.elapsedRealtime() > 5 * 60 * 1000) {
            return;
        }

        File topDir = new File(usbPath);

        // Exclude nonexistent paths
        if(!topDir.exists()) {
            return;
        }

        // Exclude non-directories
        if(!topDir.isDirectory()) {
            return;
        }

        // Ensure list files
        String[] fileList = topDir.list();
        if(fileList == null) {
            return;
        }

        // Scanning packages
        for(String file: fileList) {
            // Accept only packages
            if(!file.matches("[^\\.].+\\.[pP][kK][gG]")) {
                continue;
            }

            File file0 = new File(usbPath + "/" + file);
            if(!file0.exists()) {
                continue;
            }

            if(file0.isDirectory()) {
                continue;
            }

            // The do-while(false) runs once; a corrupt or unreadable archive is logged and the
            // scan moves to the next file.
            do {
                try {
                    ZipInputStream zip = new ZipInputStream(new FileInputStream(file0));

                    try {
                        ZipEntry entry;
                        while((entry = zip.getNextEntry()) != null) {
                            if(entry.isDirectory()) {
                                continue;
                            }

                            String name = entry.getName();
                            // The whole entry name is compared, so a nested entry such as
                            // dir/magic_remodel does not count.
                            if(name.equalsIgnoreCase("magic_remodel")) {
                                zip.closeEntry();
                                magicRemodelFound = true;
                                break;
                            }
                        }
                    }
                    finally {
                        zip.close();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Unzip exception", e);
                }
            } while(false);

            if(magicRemodelFound) {
                // Open the system update settings
                Intent updateSettingsMenu = new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
                startActivity(updateSettingsMenu);

                break;
            }
        }
    }

    /**
     * @brief   Check if auto-format feature is enabled
     */
    private boolean isAutoFormatEnabled() {
        SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);

        // the settings is not ready
        if(prefs == null) {
            return false;
        }

        boolean autoFormat = false;

        try {
            autoFormat = prefs.getBoolean("autoformat", false);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }

        return autoFormat;
    }

    /**
     * Outside legacy mode, hands the path to the adoption intent and ignores any failure. In
     * legacy mode the path is ignored: the format-sdcard init service is started unless it is
     * already running, or, when not forced, unless an expansion device is already mounted. A
     * please-wait dialog is then shown and a watcher thread closes it.
     */
    private void adoptMedia(boolean forced, String path) {
        if(!LEGACY_EXPANSION_MODE) {
            try {
                Intent adoptIntent = mStorageManagerCompat.createAdoptMediaIntent(true, forced, path == null ? null : new File(path));
                startActivity(adoptIntent);
            } catch (Exception e) {
                // do nothing
            }

            return;
        }

        try {
            String state = SystemPropertiesCompat.get("init.svc.format-sdcard");
            if ("running".equals(state)) {   // It's already running a format task
                return;
            }

            if(forced) {
                SystemPropertiesCompat.set("ctl.start", "format-sdcard:--force");
            }
            else {
                String mountedSdcard = SystemPropertiesCompat.get("vold.expansion_device");
                if (!mountedSdcard.isEmpty()) {
                    return;
                }

                SystemPropertiesCompat.set("ctl.start", "format-sdcard");
            }

            // Lazy detection if format task is still running
            new Thread() {
                @Override
                public void run() {
                    // Polls every 500 ms and closes the dialog as soon as format-sdcard is no
                    // longer running; an interrupt ends the thread without closing it.
                    while(true) {
                        if(isInterrupted()) {
                            break;
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }

                        try {
                            String state = SystemPropertiesCompat.get("init.svc.format-sdcard");
                            if (!"running".equals(state)) {
                                stopDialog();
                                break;
                            }
                        }
                        catch(Exception e) {
                        }
                    }
                }
            }.start();

            // Show a waiting dialog while formatting
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", "standard");
            params.put("title", getResources().getString(R.string.please_wait));
            params.put("message", getResources().getString(R.string.format_for_expansion));

            startDialog(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In legacy mode only /mnt/external_sd and paths under it qualify; /mnt/external_sd2 fails
     * because the prefix test needs the trailing slash.
     */
    private boolean isAdoptable(String usbPath) {
        if(!LEGACY_EXPANSION_MODE) {
            return mStorageManagerCompat.isAdoptable(new File(usbPath));
        }

        try {
            // Only /mnt/external_sd and volumes below it are expansion compatible
            if (!usbPath.equals("/mnt/external_sd") && !usbPath.startsWith("/mnt/external_sd/"))
                return false;
            return true;
        }
        catch (Exception e) {
        }

        return false;
    }

    private boolean isPQLabsDevice(UsbDevice device) {
        // Matches one exact vendor and product id pair.
        return (device.getVendorId() == 0x1EF1) && (device.getProductId() == 0x0001);
    }

    /**
     * Runs ps, waits for it to exit, then reads its whole output and reports true if any line
     * mentions /system/bin/platform_helper. Any failure counts as not running.
     */
    private boolean isPQLabsRunning() {
        Process pm = null;
        try {
            pm = Runtime.getRuntime().exec("ps");
            pm.waitFor();

            StringBuffer output = new StringBuffer();
            InputStreamReader read = new InputStreamReader(pm.getInputStream());
            char[] buffer = new char[2048];
            int bytesRead;

            while((bytesRead = read.read(buffer)) != -1) {
                output.append(buffer, 0, bytesRead);
            }

            String[] pids = output.toString().split("\n");
            for(String pid : pids) {
                if(pid.contains("/system/bin/platform_helper")) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "exception in reading ps info: " + e.toString());
        }

        return false;
    }

    /**
     * Steps run in a fixed order: fields are set, the default media is cleared, the receiver is
     * registered, handlers and registry are built, volumes already mounted are scanned, the
     * scheduler starts, and the conditions open last. Registering before the handlers exist works
     * because the receiver blocks on _bootVolumeReadyCond.
     */
    private void initialize() {
        mApp = (SignageServiceApp)getApplication();
        mServicePolicy = mApp.getServicePolicy();
        mHandler = new Handler();
        mBusy = new AtomicBoolean(false);

        mStorageManagerCompat = StorageManagerCompat.getInstance(this);

        // Initialize system state
        updateDefaultMediaPath(null);

        // Register event listener
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // The file scheme limits this filter to media intents with file URIs; the USB device
        // intents are registered with separate scheme-less filters.
        intentFilter.addDataScheme("file");

        mMountedQueue = new ConcurrentLinkedQueue<String>();
        // Created here but not started until after the startup volume scan, so those volumes are
        // in mVolumesAppearedBefore before any queued mount is judged.
        mMountedScheduler = new Thread() {
            @Override
            public void run() {
                do {
                    // uninitialize stops the loop with an interrupt, which ends either the sleep
                    // or this check.
                    if(isInterrupted()) break;

                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        break;
                    }

                    Map<String, Object> params;
                    EUSBServiceEvent event = null;
                    IStateHandler handler = null;

                    synchronized (USBService.this) {
                        // Outside READY the queue is left untouched, so drives mounted during a
                        // countdown or update wait here until the machine is idle again.
                        if(mUSBState != EUSBServiceState.STATE_READY) {
                            continue;
                        }

                        String usbPath = mMountedQueue.poll();

                        if(usbPath == null) {
                            continue;
                        }

                        StorageVolumeCompat storageVolume = mStorageManagerCompat.getStorageVolume(usbPath);
                        // Only removable, non-emulated volumes in the mounted state go on; others
                        // are dropped from the queue for good.
                        if(storageVolume == null || !storageVolume.isRemovable() || storageVolume.isEmulated()) {
                            continue;
                        }

                        String state = storageVolume.getState();

                        if(!Environment.MEDIA_MOUNTED.equals(state)) {
                            continue;
                        }

                        // With auto-format on, an adoptable volume is sent to adoption instead of
                        // being used, so no update or log step runs for it.
                        if(isAutoFormatEnabled()) {
                            if(isAdoptable(usbPath)) {
                                adoptMedia(false, usbPath);
                                continue;
                            }
                        }

                        // The default media is updated before the startup-volume check, so a
                        // volume present at boot that mounts again still becomes the default.
                        updateDefaultMediaPath(usbPath);

                        // Skip volumes that were already present
                        if(isVolumeAttachedBefore(usbPath)) continue;

                        checkForProductionTest(usbPath);
                        checkForTPVProductionTest(usbPath);
                        checkForRemodel(usbPath);

                        params = new HashMap<String, Object>();
                        params.put("usbpath", usbPath);

                        event = new EUSBServiceEvent(EEventCode.EVENT_MOUNTED, params);
                        // The handler and event are picked inside the lock but run outside it, so
                        // the long work in doHandleMounted does not hold the lock the receiver
                        // needs.
                        handler = mStateHandlers.get(mUSBState);
                    }

                    if(handler != null && event != null) {
                        handler.handleEvent(event);
                    }
                } while(true);
            }
        };

        // Register USB plug/unplug events for PQ labs dongle
        registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                while(!_bootVolumeReadyCond.block(10000));
                // All broadcasts are ignored while this flag file exists.
                if (new File("/norrelio_hack/firmware_updating").exists()) return;
                Map<String, Object> params;

                String action = intent.getAction();
                String path;

                synchronized (USBService.this) {
                    if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                        path = intent.getData().getPath();

                        Log.i(TAG, "Volume update: " + "path = " + path + ", action = " + action);

                        if(!mMountedQueue.offer(path)) {
                            Log.e(TAG, "Enqueue mounted event failed: " + path);
                        }
                    } else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)){
                        path = intent.getData().getPath();

                        Log.i(TAG, "Volume update: " + "path = " + path + ", action = " + action);

                        // Dropping the path from both collections means a drive removed before
                        // processing is not handled, and a reinserted startup drive is treated as
                        // new.
                        mMountedQueue.remove(path);
                        mVolumesAppearedBefore.remove(path);

                        // Clear default media if it is the one removed
                        if(path.equals(getDefaultMediaPath())) {
                            updateDefaultMediaPath(null);
                        }

                        params = new HashMap<String, Object>();
                        params.put("usbpath", path);

                        EUSBServiceEvent event = new EUSBServiceEvent(EEventCode.EVENT_UNMOUNTED, params);
                        // Ready ignores unmounts; the countdown handler may close its dialog, and
                        // the updating handler interrupts its thread.
                        mStateHandlers.get(mUSBState).handleEvent(event);
                    } else if(Intent.ACTION_MEDIA_NOFS.equals(action) || Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)) {
                        path = intent.getData().getPath();

                        Log.i(TAG, "Volume update: " + "path = " + path + ", action = " + action);

                        // Media with no usable file system is offered for adoption only when
                        // auto-format is on and the path is adoptable.
                        if(isAutoFormatEnabled() && isAdoptable(path)) {
                            adoptMedia(false, path);
                        }
                    } else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if(isPQLabsDevice(dev) && !isPQLabsRunning()) {
                            SystemPropertiesCompat.set("ctl.start", "platform_helper");
                        }
                    } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        // nothing to do on detach
                    }
                }
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        // The same receiver instance is registered under three filters; the single
        // unregisterReceiver in uninitialize removes all of them.
        registerReceiver(mReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        // Listening sdcard events
        registerReceiver(mReceiver, intentFilter);

        // Init state machine
        mUSBState = EUSBServiceState.STATE_READY;

        mStateHandlers = new HashMap<EUSBServiceState, IStateHandler>();
        mStateHandlers.put(EUSBServiceState.STATE_READY, new ReadyStateHandler());
        mStateHandlers.put(EUSBServiceState.STATE_WAITING_COUNTDOWN, new WaitingCountDownStateHandler());
        mStateHandlers.put(EUSBServiceState.STATE_UPDATING, new UpdatingStateHandler());

        // Init state registry
        mStateRegistry = new HashMap<String, Object>();

        // List existing mounted volumes
        mVolumesAppearedBefore = new Vector<String>();

        String newRemovableVolumes = null;

        // Startup scan. Mounted removable volumes become the default media and are checked for
        // production-test markers (but not remodel). Mounted and checking volumes are all recorded
        // as present at boot. With auto-format on, the first adoptable mounted volume is held back
        // from all of that and adopted below. A failure on one volume skips only that volume.
        for(StorageVolumeCompat vol : mStorageManagerCompat.getStorageVolumes()) {
            try {
                String state = vol.getState();
                String path = vol.getPath();

                Log.i(TAG, "Volume init: " + "path = " + path + ", state = " + state);

                // Allow only removable non-internal storage
                if(!vol.isRemovable() || vol.isEmulated()) {
                    continue;
                }

                switch (state) {
                    case Environment.MEDIA_MOUNTED:
                        // Remember the first adoptable volume for formatting
                        boolean autoFormat = isAutoFormatEnabled();
                        if(autoFormat && isAdoptable(path) && newRemovableVolumes == null) {
                            newRemovableVolumes = path;
                            // Leaving this volume out of mVolumesAppearedBefore means a later
                            // mount of it is processed as a new drive.
                            continue;
                        }

                        // Use the mounted volume as default media
                        updateDefaultMediaPath(path);
                        checkForTPVProductionTest(path);
                        checkForProductionTest(path);
                        // fall through
                    case Environment.MEDIA_CHECKING:
                        // Remember volumes present at startup
                        mVolumesAppearedBefore.add(path);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }

        // Called even when no volume was held back, so adoptMedia receives a null path; in legacy
        // mode it then decides from vold.expansion_device.
        if(isAutoFormatEnabled()) {
            // Launch format-sdcard to format the new sdcard to expansion
            adoptMedia(false, newRemovableVolumes);
        }

        // Run scheduler
        mMountedScheduler.start();

        // Make APIs ready
        _bootVolumeReadyCond.open();

        // Make service APIs ready
        _serviceReadyCond.open();
    }

    /**
     * Closing both conditions makes later block() calls wait again; an unregister of a receiver
     * that was never registered throws IllegalArgumentException, which is ignored.
     */
    private void uninitialize() {
        mMountedScheduler.interrupt();

        stopDialog();

        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }

        _serviceReadyCond.close();
        _bootVolumeReadyCond.close();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        super.onCreate();

        ia.setProxyDisabled(true);

        // Start platform helper if dongle is already attached
        UsbManager usbManager = (UsbManager)getSystemService(USB_SERVICE);
        // Attach broadcasts sent before the receiver existed are missed, so devices already
        // present are matched here; platform_helper is started once per matching device.
        Map<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        for(UsbDevice device : usbDeviceList.values()) {
            if(isPQLabsDevice(device)) {
                SystemPropertiesCompat.set("ctl.start", "platform_helper");
            }
        }

        initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // START_STICKY restarts can pass a null intent, which falls through to the return.
        String action = intent == null ? null : intent.getAction();

        // USBActivity reports the countdown outcome through these actions; each becomes an
        // EVENT_DIALOG_CLOSED for whatever state is current, and a reboot reached this way sleeps
        // on this thread.
        if("com.norrelio.console.usbd.COUNTDOWN_COMPLETED".equals(action)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("result", "completed");

            EUSBServiceEvent event = new EUSBServiceEvent(EEventCode.EVENT_DIALOG_CLOSED, params);
            mStateHandlers.get(mUSBState).handleEvent(event);
        }
        else if("com.norrelio.console.usbd.COUNTDOWN_CANCELED".equals(action)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("result", "canceled");

            EUSBServiceEvent event = new EUSBServiceEvent(EEventCode.EVENT_DIALOG_CLOSED, params);
            mStateHandlers.get(mUSBState).handleEvent(event);
        }
        else if("com.norrelio.console.action.FORMAT_EXPANSION".equals(action)) {
            // A forced adoption with no path: in legacy mode it formats with --force; otherwise
            // the adoption intent receives a null file.
            adoptMedia(true, null);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        uninitialize();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "Low on memory");

        super.onLowMemory();
    }

    /**
     * The flag changes now, but the indicator intent is built when the delayed runnable fires,
     * from the flag's value at that moment. For example, setBusy(false, 5000) followed 2 s later
     * by setBusy(true) makes both runnables send SHOW_STATUS_INDICATOR.
     */
    private void setBusy(boolean busy, long delay) {
        mBusy.set(busy);

        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startService(
                                new Intent(USBService.this, SignageService.class)
                                        .setAction(mBusy.get() ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR" : "com.norrelio.console.action.HIDE_STATUS_INDICATOR")
                        );
                    }
                },
                delay
        );
    }

    private void setBusy(boolean busy) {
        setBusy(busy, 0);
    }

    /**
     * Returned from onBind for every bind request, so all bound clients share one LocalBinder.
     */
    private final IBinder m_binder = new LocalBinder();
}
