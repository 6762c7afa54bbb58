/*
 * Decides what the signage device shows: it builds an ordered session list of content objects from
 * the stored start and fallback settings and the first active calendar event, expands solution
 * references in them through the solution manager, and launches the current entry through the
 * app's auto-recover intent. Binder calls, manager callbacks, preference changes and
 * default-network events all work on shared session state under mLock. That state is the content
 * list, the current index, a pending reload index and a fail-on-disconnect flag. Event-driven
 * rebuilds begin once all three manager services are bound, because onServiceConnected then
 * registers the change callbacks and seeds the event list. failSafe steps down the list when the
 * running content fails and reboots the device once it runs past the end.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.IProxyManager;
import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.android.IntentUtil;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.net.NetworkCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.proxy.ProxyManagerService;
import com.norrelio.util.AdapiEventLogger;
import com.norrelio.util.JsonStringFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManagerService extends Service {
    /**
     * When true, updateSessionContent logs every entry of a freshly built list and marks the
     * current one with an asterisk.
     */
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;
    private static final String TAG = "SessionManagerService";

    /**
     * Sent each time the default network becomes available, with the signage-service permission,
     * so only receivers holding that permission get it.
     */
    public static final String ACTION_DEFAULT_NETWORK_CONNECTED = "com.norrelio.console.action.DEFAULT_NETWORK_CONNECTED";

    /**
     * Upper bound on the entries one expansion may produce; extendContentListRecursively stops
     * adding at this size, which also ends long chains of nested references.
     */
    private static final int DEFAULT_CONTENT_LIST_LIMIT = 32;
    /**
     * Capture-group numbers in ADAPI_V2_SOLUTION_PATTERN: 1 is the host, 2 the solution name, 3
     * the query.
     */
    private static final int ADAPI_V2_SOLUTION_PATTERN_HOST = 1;
    private static final int ADAPI_V2_SOLUTION_PATTERN_NAME = 2;
    private static final int ADAPI_V2_SOLUTION_PATTERN_QUERY = 3;
    /**
     * Both halves are optional. "adapi:localhost:v2/app/solutions#demo?content=start" gives host
     * "localhost", name "demo", query "content=start"; "#demo" gives a null host, name "demo" and
     * a null query, which is a reference relative to a base solution.
     */
    private static final Pattern ADAPI_V2_SOLUTION_PATTERN = Pattern.compile(
        "^(?:adapi:([^:#]*):v2/app/solutions)?(?:#([^?]*)(?:[?](.*))?)?$"
    );

    /**
     * HOME and SETTINGS only launch an app intent, START and FALLBACK build and play a content
     * list, and NONE shows nothing.
     */
    private enum SessionMode {
        NONE, HOME, SETTINGS, START, FALLBACK,
    }

    private SignageServiceApp mApp;
    private ConnectivityManagerCompat mConnectivityManagerCompat;
    private DeviceAdmin mDeviceAdmin;

    private SharedPreferences mCommonSettings;
    private String mSolutionReferenceFormat;
    private String mAppStartReference;
    private String mAppFallbackReference;

    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
    private AdapiEventLogger mAdapiEventLogger;
    /**
     * Guards the session fields, the cached settings objects and the event list, which binder
     * threads, manager callbacks, network callbacks and preference changes all touch.
     */
    private final Object mLock = new Object();
    /**
     * Hosts counted as this device: a solution reference is queried locally, or yields a base
     * solution name, only when its host is in this set.
     */
    private Set<String> mMyHostNames;

    private ICalendarManager mCalendarManager;
    private ServiceConnection mCalendarManagerServiceConnection;

    private ISolutionManager mSolutionManager;
    private ServiceConnection mSolutionManagerServiceConnection;

    private IProxyManager mProxyManager;
    private ServiceConnection mProxyManagerServiceConnection;

    private boolean mNetworkConnected;

    /**
     * Active calendar events whose "content" is an object, in the order received; START mode plays
     * only the first one.
     */
    private List<JSONObject> mActiveEventContentList;

    private JSONObject mAppStart;
    private JSONObject mAppFallback;

    private SessionMode mSessionMode;
    /**
     * Expanded entries of the current session; rebuilt by updateSessionContent and indexed by
     * mSessionContentIndex.
     */
    private final List<JSONObject> mSessionContentList = new ArrayList<JSONObject>();
    /**
     * Names of every local solution referenced while the current list was built, so
     * onSolutionChange rebuilds only for changes that matter.
     */
    private final Set<String> mSessionSolutionList = new HashSet<String>();
    /**
     * Current entry, -1 for none; it can equal the list size after offline entries were skipped,
     * and reloadContent then launches an empty fallback.
     */
    private int mSessionContentIndex;
    /**
     * Index to return to when the network comes back, -1 when nothing is pending.
     */
    private int mReloadContentIndexOnNetworkConnect;
    /**
     * Whether the content launched last asked to be skipped while offline, so a lost network
     * re-runs reloadContent.
     */
    private boolean mFailOnNetworkDisconnect;
    private String mSessionToken;

    /**
     * Every string-valued method hands its JSON string through JsonStringFunction to the private
     * JSON-typed method with the matching role; removeToken, getToken and failSafe call straight
     * through.
     */
    private final ISessionManager.Stub mBinder = new ISessionManager.Stub() {
        @Override
        public String getAppStart() {
            return JsonStringFunction.create(() -> SessionManagerService.this.getAppStart()).get();
        }

        @Override
        public String setAppStart(String content) {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) content1 -> SessionManagerService.this.setAppStart(content1)).apply(content);
        }

        @Override
        public String getAppFallback() {
            return JsonStringFunction.create(() -> SessionManagerService.this.getAppFallback()).get();
        }

        @Override
        public String setAppFallback(String content) {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) content1 -> SessionManagerService.this.setAppFallback(content1)).apply(content);
        }

        @Override
        public String switchMode(String params) {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) params1 -> SessionManagerService.this.switchMode(params1)).apply(params);
        }

        @Override
        public String startActivity(String params) {
            // Maps to startActivityEx because the name startActivity is already taken by the
            // Service's own launch method used elsewhere.
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) params1 -> SessionManagerService.this.startActivityEx(params1)).apply(params);
        }

        @Override
        public void removeToken() {
            SessionManagerService.this.removeToken();
        }

        @Override
        public String getToken() {
            return SessionManagerService.this.getToken();
        }

        @Override
        public void failSafe() {
            SessionManagerService.this.failSafe();
        }

        @Override
        public String extendContent(String content) {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) content1 -> SessionManagerService.this.extendContentArray(content1)).apply(content);
        }

        @Override
        public int getRemoteVersion() {
            return 20191206;
        }
    };

    /**
     * Any exception is logged here, so a malformed payload from the calendar service is not thrown
     * back across the binder.
     */
    private final IGeneralCallback.Stub mActiveEventsChangeCallback = new IGeneralCallback.Stub() {
        @Override
        public void onCallback(String events) {
            try {
                JsonStringFunction.create((JsonStringFunction.ConsumerOfJsonArray) events1 -> SessionManagerService.this.onActiveEventsChange(events1)).accept(events);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    };

    /**
     * Receives the names of changed solutions; onSolutionChange decides whether the session
     * depends on any of them.
     */
    private final IGeneralCallback.Stub mSolutionChangeCallback = new IGeneralCallback.Stub() {
        @Override
        public void onCallback(String solutions) {
            try {
                JsonStringFunction.create((JsonStringFunction.ConsumerOfJsonArray) solutions1 -> SessionManagerService.this.onSolutionChange(solutions1)).accept(solutions);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    };

    private final ConnectivityManagerCompat.NetworkCallbackCompat mNetworkCallbackCompat = new ConnectivityManagerCompat.NetworkCallbackCompat() {
        @Override
        public void onAvailable(NetworkCompat network) {
            synchronized (mLock) {
                mNetworkConnected = true;
                Log.d(TAG, "network is connected");

                try {
                    if (mProxyManager != null) {
                        // Re-enables the proxy's default authenticator on every connect; a binder
                        // failure is swallowed so that the pending reload below still runs.
                        mProxyManager.getDefaultAuthenticator().enable(null);
                    }
                } catch (Exception e) {
                    // cannot communicate with ProxyManagerService
                }

                // reloadContent stores this index when content asked to reload on connect or was
                // skipped while offline. Example: entry 0 needs the network and was skipped to
                // entry 1 while offline, so the stored 0 makes this connect relaunch entry 0. The
                // index is then cleared so it fires once.
                if (mReloadContentIndexOnNetworkConnect >= 0) {
                    mSessionContentIndex = mReloadContentIndexOnNetworkConnect;
                    mReloadContentIndexOnNetworkConnect = -1;

                    reloadContent();
                }

                sendBroadcast(new Intent(ACTION_DEFAULT_NETWORK_CONNECTED), "norrelio.permission.SIGNAGE_SERVICE");
            }
        }

        @Override
        public void onLost(NetworkCompat network) {
            synchronized (mLock) {
                mNetworkConnected = false;
                Log.d(TAG, "network is disconnected");

                // Only content that asked to fail on disconnect is re-evaluated; reloadContent
                // then skips it to the next entry and remembers it for reconnect.
                if (mFailOnNetworkDisconnect) {
                    reloadContent();
                }
            }
        }

        @Override
        public void onUnavailable() {
            synchronized (mLock) {
                mNetworkConnected = false;
                Log.d(TAG, "network is unavailable");

                // Handled like a lost network: the flag drops, and running content that asked to
                // fail on disconnect is skipped.
                if (mFailOnNetworkDisconnect) {
                    reloadContent();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (SignageServiceApp) getApplication();
        mConnectivityManagerCompat = ConnectivityManagerCompat.getInstance(this);
        mDeviceAdmin = new DeviceAdmin(this);

        mCommonSettings = getSharedPreferences("adapi_servlet", MODE_PRIVATE);
        // The format's three %s take the encoded solution name, the query key and the raw value,
        // giving each expanded entry its own reference.
        mSolutionReferenceFormat = BuildCompat.ADAPI.getUriFor(this, "app/solutions#%s?%s=%s");
        // These references become the id of start or fallback content that is not itself expanded,
        // and serve as the base reference when that content is expanded.
        mAppStartReference = BuildCompat.ADAPI.getUriFor(this, "app/start");
        mAppFallbackReference = BuildCompat.ADAPI.getUriFor(this, "app/fallback");

        // Settings are parsed once here; the preference listener registered below keeps these
        // fields in step with later writes.
        mAppStart = ContentUtil.getContentFromJsonString(mCommonSettings.getString("app_start", "{}"));
        mAppFallback = ContentUtil.getContentFromJsonString(mCommonSettings.getString("app_fallback", "{}"));

        mActiveEventContentList = new ArrayList<JSONObject>();

        mNetworkConnected = false;
        // NONE only resets state and launches nothing, so it can run before mMyHostNames and the
        // manager connections exist; START or FALLBACK here would expand content without the host
        // set.
        startSession(SessionMode.NONE, null);

        mMyHostNames = new HashSet<String>();
        mMyHostNames.add("localhost");
        mMyHostNames.add(BuildCompat.ADAPI.getMulticastHostName(this));

        mCalendarManager = null;
        // Each of the three connections stores its interface and calls onServiceConnected, which
        // acts only when all three are present; a disconnect nulls the field, and a later
        // reconnect registers the callbacks again.
        mCalendarManagerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "CalendarManagerService connected");
                mCalendarManager = ICalendarManager.Stub.asInterface(service);
                SessionManagerService.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "CalendarManagerService disconnected");
                mCalendarManager = null;
            }
        };

        try {
            // If binding throws, the field stays null, readiness is never reached, and solution
            // queries during expansion fail and resolve nothing.
            bindService(new Intent(this, CalendarManagerService.class), mCalendarManagerServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } catch (Exception e1) {
            Log.e(TAG, "unable to bind CalendarManagerService", e1);
        }

        mSolutionManager = null;
        mSolutionManagerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "SolutionManagerService connected");
                mSolutionManager = ISolutionManager.Stub.asInterface(service);
                SessionManagerService.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "SolutionManagerService disconnected");
                mSolutionManager = null;
            }
        };

        try {
            bindService(new Intent(this, SolutionManagerService.class), mSolutionManagerServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } catch (Exception e2) {
            Log.e(TAG, "unable to bind SolutionManagerService", e2);
        }

        mProxyManager = null;
        mProxyManagerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "ProxyManagerService connected");
                mProxyManager = IProxyManager.Stub.asInterface(service);
                SessionManagerService.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "ProxyManagerService disconnected");
                mProxyManager = null;
            }
        };

        try {
            bindService(new Intent(this, ProxyManagerService.class), mProxyManagerServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } catch (Exception e1) {
            Log.e(TAG, "unable to bind ProxyManagerService", e1);
        }

        mAdapiEventLogger = new AdapiEventLogger(this, TAG);

        // The callback is registered first and the active network read afterwards; that read seeds
        // mNetworkConnected, and later callbacks keep it current.
        mConnectivityManagerCompat.registerDefaultNetworkCallback(mNetworkCallbackCompat);
        NetworkInfo networkInfo = mConnectivityManagerCompat.getActiveNetworkInfo();
        mNetworkConnected = networkInfo != null && networkInfo.isConnected() ? true : false;
        Log.d(TAG, "initial network is " + (mNetworkConnected ? "connected" : "disconnected"));

        // Keeps the cached settings in step with the preferences file, including writes made by
        // setAppStart and setAppFallback, but does not rebuild the session; the setters do that
        // themselves.
        mPrefListener = (sharedPreferences, key) -> {
            Log.d(TAG, "preference change adapi_servlet / " + key);
            switch (key) {
            case "app_start": {
                synchronized (mLock) {
                    mAppStart = ContentUtil.getContentFromJsonString(mCommonSettings.getString("app_start", "{}"));
                }
                break;
            }
            case "app_fallback": {
                synchronized (mLock) {
                    mAppFallback = ContentUtil.getContentFromJsonString(mCommonSettings.getString("app_fallback", "{}"));
                }
                break;
            }
            }
        };
        mCommonSettings.registerOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Not restarted after being killed unless started again; the service is driven mainly
        // through binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Network and preference callbacks stop first so no reload starts during teardown; manager
        // callbacks are then removed and the services unbound. A null manager throws inside each
        // try and is ignored.
        mConnectivityManagerCompat.unregisterNetworkCallback(mNetworkCallbackCompat);
        mCommonSettings.unregisterOnSharedPreferenceChangeListener(mPrefListener);

        try {
            mCalendarManager.removeActiveEventsChangeCallback(mActiveEventsChangeCallback);
        } catch (Exception e) {
            // ignored: the service may already be gone
        }

        try {
            mSolutionManager.removeSolutionChangeCallback(mSolutionChangeCallback);
        } catch (Exception e) {
            // ignored: the service may already be gone
        }

        try {
            unbindService(mCalendarManagerServiceConnection);
        } catch (Exception e1) {
            // ignored: the service may already be unbound
        }

        mCalendarManager = null;
        mCalendarManagerServiceConnection = null;

        try {
            unbindService(mSolutionManagerServiceConnection);
        } catch (Exception e1) {
            // ignored: the service may already be unbound
        }

        mSolutionManager = null;
        mSolutionManagerServiceConnection = null;

        try {
            unbindService(mProxyManagerServiceConnection);
        } catch (Exception e1) {
            // ignored: the service may already be unbound
        }

        mProxyManager = null;
        mProxyManagerServiceConnection = null;

        mAdapiEventLogger.destroy();
        mAdapiEventLogger = null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private boolean isServiceReady() {
        // True only when all three manager interfaces are held; a disconnect of any one makes it
        // false again.
        return mSolutionManager != null && mCalendarManager != null && mProxyManager != null;
    }

    /**
     * Runs on every connection and acts once all three are bound. If fetching or parsing the
     * active events fails, null is passed, which empties the event list and still rebuilds the
     * session.
     */
    private void onServiceConnected() {
        if (isServiceReady()) {
            try {
                mCalendarManager.addActiveEventsChangeCallback(mActiveEventsChangeCallback);
            } catch (Exception e) {
                // ignored
            }

            try {
                mSolutionManager.addSolutionChangeCallback(mSolutionChangeCallback);
            } catch (Exception e) {
                // ignored
            }

            try {
                onActiveEventsChange(new JSONArray(mCalendarManager.getActiveEvents()));
            } catch (Exception e) {
                onActiveEventsChange(null);
            }
        }
    }

    /**
     * Entries that are not objects or lack an object "content" are dropped. The session is rebuilt
     * on every call, even for an unchanged list; updateSessionContent avoids a relaunch when the
     * current entry stays the same.
     */
    private void onActiveEventsChange(JSONArray events) {
        synchronized (mLock) {
            mActiveEventContentList.clear();

            if (events != null) {
                for (int i = 0; i < events.length(); ++i) {
                    JSONObject event = events.optJSONObject(i);
                    if (event != null && event.optJSONObject("content") != null) {
                        mActiveEventContentList.add(event);
                    }
                }
            }

            updateSessionContent();
        }
    }

    /**
     * Rebuilds only when a changed name is in mSessionSolutionList; the break gives a single
     * rebuild however many names match, and a null or unrelated list does nothing.
     */
    private void onSolutionChange(JSONArray updateSolutions) {
        synchronized (mLock) {
            if (updateSolutions != null) {
                for (int i = 0; i < updateSolutions.length(); ++i) {
                    if (mSessionSolutionList.contains(updateSolutions.optString(i))) {
                        updateSessionContent();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets the list, index, pending reload and fail flag before storing the token. Because the
     * list is then empty with index -1, a START or FALLBACK rebuild that finds content always
     * launches entry 0. Installing a non-empty list in updateSessionContent also clears the token
     * just stored.
     */
    private void startSession(SessionMode mode, String token) {
        synchronized (mLock) {
            mSessionMode = mode;

            mSessionContentList.clear();
            mSessionContentIndex = -1;

            mReloadContentIndexOnNetworkConnect = -1;
            mFailOnNetworkDisconnect = false;

            mSessionToken = token;

            Intent launchIntent = null;
            switch (mSessionMode) {
            case HOME:
                launchIntent = mApp.getHomeIntent();
                break;
            case SETTINGS:
                launchIntent = mApp.getSettingsIntent();
                break;
            case START:
            case FALLBACK:
                updateSessionContent();
                break;
            case NONE:
            default:
                break;
            }

            if (launchIntent != null) {
                try {
                    // A launch failure is only logged; the mode has already been switched.
                    startActivity(launchIntent);
                } catch (Exception e1) {
                    Log.e(TAG, "", e1);
                }
            }
        }
    }

    /**
     * START takes the first active event's content, using its "ref" string as reference, or the
     * start setting when no event is active and it is not empty; the fallback setting is then
     * appended if not empty. FALLBACK expands only the fallback setting.
     */
    private void updateSessionContent() {
        synchronized (mLock) {
            List<JSONObject> contentList = new ArrayList<JSONObject>();
            HashSet<String> contentSolutionList = new HashSet<String>();

            switch (mSessionMode) {
            case START: {
                if (mActiveEventContentList.isEmpty()) {
                    if (!ContentUtil.isEmptyContent(mAppStart)) {
                        extendContentList(mAppStart, contentList, contentSolutionList, mAppStartReference);
                    }
                } else {
                    JSONObject activeEvent = mActiveEventContentList.get(0);
                    extendContentList(activeEvent.optJSONObject("content"), contentList, contentSolutionList, asString(activeEvent.opt("ref"), null));
                }

                if (!ContentUtil.isEmptyContent(mAppFallback)) {
                    extendContentList(mAppFallback, contentList, contentSolutionList, mAppFallbackReference);
                }
                break;
            }
            case FALLBACK: {
                extendContentList(mAppFallback, contentList, contentSolutionList, mAppFallbackReference);
                break;
            }
            case NONE:
            default:
                break;
            }

            Log.d(TAG, "UPDATE CONTENT: MODE = " + mSessionMode);

            // With nothing to play, the index and pending flags are reset, but no launch happens
            // and the running activity is left alone.
            if (contentList.isEmpty()) {
                mSessionContentList.clear();
                mSessionSolutionList.clear();
                mSessionContentIndex = -1;

                mReloadContentIndexOnNetworkConnect = -1;
                mFailOnNetworkDisconnect = false;
                return;
            }

            // walk the new list while it matches the old list up to the current index
            int i = -1, ioffset = -1, iresume = -1;
            boolean oldContentExists = true;
            // Each new entry is searched forward in the old list from just past the previous
            // match, never past the old current index; the walk ends at a new entry with no such
            // match or when the match is the old current entry. Example: old [A,B,C] at 1, new
            // [A,B,D]: A matches 0, B matches 1, so the index stays 1 and nothing relaunches. Old
            // [A,B,C] at 2, new [X,A,B,C]: X finds no match, so X is launched at 0.
            do {
                if (++i >= contentList.size()) {
                    break;
                }

                String newContentString = String.valueOf(contentList.get(i));

                for (;;) {
                    if (++ioffset > mSessionContentIndex || ioffset >= mSessionContentList.size()) {
                        oldContentExists = false;
                        break;
                    }

                    String oldContentCandidateString = String.valueOf(mSessionContentList.get(ioffset));

                    if (newContentString.equals(oldContentCandidateString)) {
                        oldContentExists = true;
                        break;
                    }
                }

                // Records the first new index whose matched old position reaches or passes the
                // pending reload index, carrying the pending reload over into the new list's
                // numbering.
                if (mReloadContentIndexOnNetworkConnect >= 0 && ioffset >= mReloadContentIndexOnNetworkConnect && iresume < 0) {
                    iresume = i;
                }
            } while (oldContentExists && ioffset != mSessionContentIndex);

            int reloadIndex = -1;
            // Running out of new entries before reaching the old current one restarts at 0 and
            // forces a launch, dropping the pending reload. Example: old [A,B] at 1, new [A].
            if (i >= contentList.size()) {
                i = 0;
                oldContentExists = false;
            } else {
                reloadIndex = iresume;
            }

            mSessionContentList.clear();
            mSessionContentList.addAll(contentList);

            mSessionSolutionList.clear();
            mSessionSolutionList.addAll(contentSolutionList);

            mSessionContentIndex = i;

            mReloadContentIndexOnNetworkConnect = reloadIndex;

            // Every non-empty rebuild clears the session token.
            mSessionToken = null;

            if (DEBUG) {
                for (i = 0; i < mSessionContentList.size(); ++i) {
                    Log.d(TAG, String.format("CONTENT[%d] = %s%s", i, mSessionContentList.get(i), i == mSessionContentIndex ? " *" : ""));
                }
            }

            // The current entry matched an old one up to the old current position, so the running
            // activity keeps playing.
            if (oldContentExists) {
                return;
            }

            reloadContent();
        }
    }

    /**
     * Launches the current entry through the auto-recover intent, with its JSON as the CONTENT
     * extra and the LAUNCH_MODE extra. The loop repeats only to skip entries that need the network
     * while offline; each skip raises the index, so at the latest an out-of-range index ends it
     * with an empty fallback launch.
     */
    private void reloadContent() {
        synchronized (mLock) {
            for (;;) {
                JSONObject content = null;
                boolean fallback = false;

                if (mSessionContentIndex >= 0 && mSessionContentIndex < mSessionContentList.size()) {
                    content = mSessionContentList.get(mSessionContentIndex);
                    // Identity, not equality: an entry launches in fallback mode only when it is
                    // the same object currently held in mAppFallback.
                    fallback = content == mAppFallback;
                } else {
                    // An index outside the list, whether none was ever set or every remaining
                    // entry was skipped, launches an empty object in fallback mode.
                    content = new JSONObject();
                    fallback = true;
                }

                boolean reload = false, fail;

                {
                    JSONObject contentExtras = content.optJSONObject("extras");
                    // Both flags come from the content's "extras" object and default to false when
                    // it or the key is missing.
                    boolean contentExtrasReload = contentExtras != null && contentExtras.optBoolean("adapi:reloadOnNetworkConnect", false);
                    boolean contentExtrasFail = contentExtras != null && contentExtras.optBoolean("adapi:failOnNetworkDisconnect", false);

                    // Offline with the fail flag, the entry is marked for reload on reconnect and
                    // skipped below. Online, a reload mark is set only on request, and the fail
                    // flag is kept so a later network loss can re-check it.
                    if (contentExtrasFail && !mNetworkConnected) {
                        reload = true;
                        fail = true;
                    } else {
                        if (contentExtrasReload) {
                            reload = true;
                        }

                        fail = contentExtrasFail;
                    }
                }

                // Only the first marked index is kept: if entries 0 and 1 are both skipped while
                // offline, reconnect resumes at 0.
                if (reload && mReloadContentIndexOnNetworkConnect < 0) {
                    Log.d(TAG, String.format("SET RELOAD CONTENT ON NETWORK CONNECT: index = %d", mSessionContentIndex));
                    mReloadContentIndexOnNetworkConnect = mSessionContentIndex;
                }

                mFailOnNetworkDisconnect = fail;

                // Moves to the next entry and re-evaluates it; the mark set above brings this one
                // back when the network returns.
                if (fail && !mNetworkConnected) {
                    Log.d(TAG, String.format("OMIT CONTENT ON NETWORK DISCONNECT: index = %d", mSessionContentIndex));
                    ++mSessionContentIndex;
                    continue;
                }


                String autoRecoverLaunchMode;
                if (fallback) {
                    autoRecoverLaunchMode = "fallback";
                } else {
                    autoRecoverLaunchMode = "start";
                }

                Log.d(TAG, String.format("RELOAD CONTENT: index = %d, mode = %s, content = %s", mSessionContentIndex, autoRecoverLaunchMode.toUpperCase(), content));

                try {
                    // A failed launch is only logged and the index kept, so failSafe or the next
                    // rebuild decides what plays next.
                    startActivity(mApp.getAutoRecoverIntent().putExtra("CONTENT", String.valueOf(content)).putExtra("LAUNCH_MODE", autoRecoverLaunchMode));
                } catch (Exception e1) {
                    Log.e(TAG, "", e1);
                }

                break;
            }
        }
    }

    private JSONObject getAppStart() {
        synchronized (mLock) {
            return mAppStart;
        }
    }

    /**
     * Null clears the setting and other input is normalized first. Comparing serialized strings
     * skips writes and rebuilds when nothing changed. An empty object removes the key, so later
     * reads fall back to "{}". The normalized object is returned to the caller.
     */
    private JSONObject setAppStart(JSONObject object) {
        if (object == null) {
            object = new JSONObject();
        } else {
            object = IntentUtil.normalizeIntentObject(object);
        }

        synchronized (mLock) {
            if (!String.valueOf(object).equals(String.valueOf(mAppStart))) {
                SharedPreferences.Editor editor = mCommonSettings.edit();

                if (object.length() > 0) {
                    editor.putString("app_start", object.toString());
                } else {
                    editor.remove("app_start");
                }
                editor.apply();
                // commit after apply writes the same edit synchronously, so the value is on disk
                // before the session rebuild.
                editor.commit();

                // Set directly under the lock so the rebuild below sees it; the preference
                // listener later replaces it with a freshly parsed copy.
                mAppStart = object;

                updateSessionContent();
            }

            return object;
        }

    }

    private JSONObject getAppFallback() {
        synchronized (mLock) {
            return mAppFallback;
        }
    }

    /**
     * Mirrors setAppStart for the fallback key: normalizes or empties the input, persists or
     * removes it only on change, then rebuilds the session.
     */
    private JSONObject setAppFallback(JSONObject object) {
        if (object == null) {
            object = new JSONObject();
        } else {
            object = IntentUtil.normalizeIntentObject(object);
        }

        synchronized (mLock) {
            if (!String.valueOf(object).equals(String.valueOf(mAppFallback))) {
                SharedPreferences.Editor editor = mCommonSettings.edit();

                if (object.length() > 0) {
                    editor.putString("app_fallback", object.toString());
                } else {
                    editor.remove("app_fallback");
                }
                editor.apply();
                editor.commit();

                mAppFallback = object;

                updateSessionContent();
            }

            return object;
        }
    }

    /**
     * Accepts only "home", "settings", "start" or "fallback", matched case-sensitively; "x-token"
     * is used only when it is a string. Returns the new session's first entry, or an empty object
     * for HOME, SETTINGS or an empty list; any other mode throws IllegalArgumentException.
     */
    private JSONObject switchMode(JSONObject object) {
        String mode = asString(object.opt("mode"), "");
        String token = asString(object.opt("x-token"), null);

        switch (mode) {
        case "home":
        case "settings":
        case "start":
        case "fallback": {
            SessionMode sessionMode;
            try {
                // A failed enum lookup breaks out to the invalid-mode exception.
                sessionMode = SessionMode.valueOf(mode.toUpperCase());
            } catch (Exception e) {
                break;
            }

            synchronized (mLock) {
                startSession(sessionMode, token);

                if (mSessionContentList.isEmpty()) {
                    return new JSONObject();
                } else {
                    return mSessionContentList.get(0);
                }
            }
        }
        }

        throw new IllegalArgumentException("invalid mode");
    }

    /**
     * Expands the "intent" object to its first entry, resolves it with ContentUtil and builds an
     * Intent that must match at least one activity. With "lockTaskPermitted", this package and
     * each resolved activity's package are added through the device admin before launch. The
     * session itself is untouched, and the normalized, unexpanded intent object is returned.
     */
    private JSONObject startActivityEx(JSONObject object) {

        JSONObject intentObject = IntentUtil.normalizeIntentObject(object.optJSONObject("intent"));
        Intent intent = IntentUtil.getIntentFromJSONObject(ContentUtil.resolveContent(extendContentFirst(intentObject), this), this);
        
        if (intent == null) {
            throw new RuntimeException("unable to create intent");
        }

        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoList.isEmpty()) {
            Log.e(TAG, "unable to resolve activity");
            throw new RuntimeException("unable to resolve activity");
        }

        if (object.optBoolean("lockTaskPermitted", false)) {
            Set<String> lockTaskPermittedPackages = new HashSet<String>();
            lockTaskPermittedPackages.add(getPackageName());
            for (ResolveInfo resolveInfo : resolveInfoList) {
                lockTaskPermittedPackages.add(resolveInfo.activityInfo.packageName);
            }

            mDeviceAdmin.ensureLockTaskPermitted(lockTaskPermittedPackages.toArray(new String[0]));
        }

        try {
            // NEW_TASK is required to start an activity from a Service context; failures are
            // rethrown as a plain RuntimeException after logging.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
            return intentObject;
        } catch (Exception e) {
            Log.e(TAG, "unable to start activity", e);
            throw new RuntimeException("unable to start activity");
        }
    }

    private Void removeToken() {
        synchronized (mLock) {
            mSessionToken = null;
            return null;
        }
    }

    private String getToken() {
        synchronized (mLock) {
            return mSessionToken;
        }
    }

    /**
     * Example with list [E,F] at 0: the first call moves to 1 and relaunches F; the second passes
     * the end and reboots through the device admin. An index of -1 or one already past the end
     * only logs.
     */
    private void failSafe() {
        synchronized (mLock) {
            if (mSessionContentIndex >= 0 && mSessionContentIndex < mSessionContentList.size()) {
                if (++mSessionContentIndex < mSessionContentList.size()) {
                    Log.e(TAG, String.format("fail-safe fallback %d/%d", mSessionContentIndex, mSessionContentList.size()));
                    reloadContent();
                } else {
                    Log.e(TAG, "fail-safe reboot");
                    mDeviceAdmin.reboot();
                }
            } else {
                Log.e(TAG, "fail-safe not handled");
            }
        }
    }

    /**
     * Backs the binder's extendContent: expands without a reference, base solution or session
     * tracking, so the result leaves the session unchanged.
     */
    private JSONArray extendContentArray(JSONObject content) {
        JSONArray contentArray = new JSONArray();
        for (JSONObject extendedContent : extendContentList(content, null, null, null, DEFAULT_CONTENT_LIST_LIMIT)) {
            contentArray.put(extendedContent);
        }

        return contentArray;
    }

    /**
     * A limit of 1 stops expansion after the first entry; null comes back when nothing could be
     * added.
     */
    private JSONObject extendContentFirst(JSONObject content) {
        List<JSONObject> contentList = extendContentList(content, null, null, null, 1);
        return contentList.isEmpty() ? null : contentList.get(0);
    }

    private List<JSONObject> extendContentList(JSONObject content, List<JSONObject> contentList, Set<String> contentSolutionList) {
        return extendContentList(content, contentList, contentSolutionList, null, DEFAULT_CONTENT_LIST_LIMIT);
    }

    private List<JSONObject> extendContentList(JSONObject content, List<JSONObject> contentList, Set<String> contentSolutionList, String contentReference) {
        return extendContentList(content, contentList, contentSolutionList, contentReference, DEFAULT_CONTENT_LIST_LIMIT);
    }

    /**
     * Creates the output list and solution set when null. A base solution name is taken from the
     * reference only when the reference matches the pattern with a local host;
     * "adapi:localhost:v2/app/solutions#demo?content=start" gives base "demo". A fresh
     * resolved-reference set is shared by the whole recursion.
     */
    private List<JSONObject> extendContentList(JSONObject content, List<JSONObject> contentList, Set<String> contentSolutionList, String contentReference, int listLimit) {
        if (contentList == null) {
            contentList = new ArrayList<JSONObject>();
        }
        if (contentSolutionList == null) {
            contentSolutionList = new HashSet<String>();
        }

        Set<String> contentResolvedSet = new HashSet<String>();
        String baseSolutionName = null;
        if (contentReference != null) {
            Matcher solutionContentPattern = ADAPI_V2_SOLUTION_PATTERN.matcher(contentReference);
            if (solutionContentPattern.matches()) {
                String solutionHost = decodeUriComponent(solutionContentPattern.group(ADAPI_V2_SOLUTION_PATTERN_HOST));
                if (mMyHostNames.contains(solutionHost)) {
                    baseSolutionName = decodeUriComponent(solutionContentPattern.group(ADAPI_V2_SOLUTION_PATTERN_NAME));
                }
            }

        }

        return extendContentListRecursively(content, contentList, contentSolutionList, contentReference, listLimit, contentResolvedSet, baseSolutionName);
    }

    /**
     * Normalizes the content, then fills in its side fields in place: "overlay", every
     * "bleAdvertising" beacon, every "nfcTag" record and "screensaver", each taking the first
     * expansion of its reference. The content itself is then expanded, with references recursing,
     * and anything left unexpanded is appended with an id.
     */
    private List<JSONObject> extendContentListRecursively(JSONObject content, List<JSONObject> contentList, Set<String> contentSolutionList, String contentReference, int listLimit, Set<String> contentResolvedSet, String baseSolutionName) {
        content = content == null ? null : IntentUtil.normalizeIntentObject(content);

        if (content == null) {
            return contentList;
        }

        if (contentList.size() >= listLimit) {
            Log.e(TAG, "exceed the content list limit");
            return contentList;
        }

        final JSONObject normalizedContent = content;

        // onExtendedContent receives each resolved entry with its reference and returns whether to
        // continue; onNonExtendedContent receives content that is not a solution reference, or an
        // empty object when a reference resolved nothing.
        abstract class SolutionContentConsumer {
            abstract boolean onExtendedContent(String solutionName, JSONObject content, String contentReference);

            abstract void onNonExtendedContent(JSONObject content);
        }

        class SolutionContentResolver {
            /**
             * With inline set, referenced data and type are merged into a copy of the content
             * rather than replacing it, and only data-only contents or MEDIA components qualify.
             * With checkRecursion set, references already in contentResolvedSet are skipped.
             */
            void run(JSONObject content, boolean inline, boolean checkRecursion, SolutionContentConsumer solutionContentConsumer) throws JSONException {
                Matcher solutionContentPattern = matchExtendableSolutionContent(content);
                if (solutionContentPattern == null || !solutionContentPattern.matches()) {
                    solutionContentConsumer.onNonExtendedContent(content);
                    return;
                }

                String solutionHost = decodeUriComponent(solutionContentPattern.group(ADAPI_V2_SOLUTION_PATTERN_HOST));
                String solutionName = decodeUriComponent(solutionContentPattern.group(ADAPI_V2_SOLUTION_PATTERN_NAME));
                String solutionQuery = solutionContentPattern.group(ADAPI_V2_SOLUTION_PATTERN_QUERY);
                // A reference without a host needs a base solution; without one the data is passed
                // on as ordinary content.
                if (solutionHost == null && baseSolutionName == null) {
                    solutionContentConsumer.onNonExtendedContent(content);
                    return;
                }

                // Example: data "#?content=fallback" inside base solution "demo" becomes host
                // "localhost", name "demo", query "content=fallback"; a missing query defaults to
                // both start and fallback.
                if (TextUtils.isEmpty(solutionHost)) {
                    solutionHost = "localhost";
                }
                if (TextUtils.isEmpty(solutionName)) {
                    solutionName = baseSolutionName;
                }
                if (TextUtils.isEmpty(solutionQuery)) {
                    solutionQuery = "content=start,fallback";
                }

                JSONObject solutionContents = null, solutionComponents = null, solutionComponentStatus = null;
                // Only local hosts are queried. The name is recorded before the query, so a
                // solution that is not yet READY still triggers a rebuild when it changes; a
                // remote host resolves nothing.
                if (mMyHostNames.contains(solutionHost) && solutionName != null) {
                    if (contentSolutionList != null) {
                        contentSolutionList.add(solutionName);
                    }

                    // A single-pass block: any break leaves contents and components null when the
                    // state is not READY or the query fails, including when mSolutionManager is
                    // null.
                    for (;;) {
                        try {
                            JSONObject solution = new JSONObject(mSolutionManager.query(new JSONObject().put("name", solutionName).toString()));
                            if (!"READY".equals(asString(solution.opt("state"), null))) {
                                break;
                            }

                            solutionContents = solution.optJSONObject("contents");
                            solutionComponents = solution.optJSONObject("components");
                            {
                                JSONObject solutionDetails = solution.optJSONObject("details");
                                if (solutionDetails != null) {
                                    solutionComponentStatus = solutionDetails.optJSONObject("componentStatus");
                                }
                            }
                        } catch (Exception e) {
                            break;
                        }

                        break;
                    }
                }

                // The query is split into "&" pairs at the first "="; pairs without "=" and
                // unknown keys are ignored, and order is kept. Example:
                // "content=start,fallback&component=logo" yields start, fallback, then component
                // logo.
                String[] solutionQuerySplitList = solutionQuery.split("&");
                boolean solutionQueryResolved = false;
                for (String solutionQuerySplit : solutionQuerySplitList) {
                    String[] section = solutionQuerySplit.split("=", 2);
                    if (section.length != 2) {
                        continue;
                    }

                    String sectionKey = section[0];
                    String sectionValue = section[1];

                    switch (sectionKey) {
                    case "content": {
                        if (solutionContents == null) {
                            break;
                        }

                        for (String sectionValueSplit : sectionValue.split(",")) {
                            // The value is decoded for the lookup, but the reference keeps the raw
                            // value as written.
                            JSONObject solutionContent = solutionContents.optJSONObject(decodeUriComponent(sectionValueSplit));
                            if (solutionContent == null) {
                                continue;
                            }

                            String reference = String.format(mSolutionReferenceFormat, Uri.encode(solutionName), sectionKey, sectionValueSplit);

                            // Inline merging copies only data and type, so referenced content with
                            // any other key is refused here.
                            if (inline && !isDataOnlyContent(solutionContent)) {
                                Log.e(TAG, "non-data-only reference: " + reference);
                                continue;
                            }

                            // a recursive reference still counts as resolved
                            solutionQueryResolved = true;

                            if (checkRecursion) {
                                if (contentResolvedSet.contains(reference)) {
                                    Log.e(TAG, "recursive reference: " + reference);
                                    continue;
                                }

                                contentResolvedSet.add(reference);
                            }

                            if (inline) {
                                // The toString round trip gives an independent copy, so the
                                // original content object is not changed by the merge.
                                JSONObject inlineContent = new JSONObject(content.toString());
                                inlineContent.put("data", solutionContent.opt("data"));
                                inlineContent.put("type", solutionContent.opt("type"));
                                solutionContent = inlineContent;
                            }

                            // A false return ends the whole run, which is how the inline side
                            // fields keep only the first expansion.
                            if (!solutionContentConsumer.onExtendedContent(solutionName, solutionContent, reference)) {
                                return;
                            }
                        }
                        break;
                    }
                    case "component": {
                        if (solutionComponents == null) {
                            break;
                        }

                        for (String sectionValueSplit : sectionValue.split(",")) {
                            String componentId = decodeUriComponent(sectionValueSplit);
                            JSONObject solutionComponent = solutionComponents.optJSONObject(componentId);
                            if (solutionComponent == null) {
                                continue;
                            }

                            String reference = String.format(mSolutionReferenceFormat, Uri.encode(solutionName), sectionKey, sectionValueSplit);

                            String componentType = solutionComponent.optString("type");
                            // Inline accepts only MEDIA, whose URI can fill data; standalone
                            // entries accept APK and MEDIA.
                            if (inline) {
                                switch (componentType) {
                                case "MEDIA": {
                                    break;
                                }
                                default: {
                                    Log.e(TAG, "non-data-only reference: " + reference);
                                    continue;
                                }
                                }
                            } else {
                                switch (componentType) {
                                case "APK":
                                case "MEDIA": {
                                    break;
                                }
                                default: {
                                    Log.e(TAG, "non-playable reference: " + reference);
                                    continue;
                                }
                                }
                            }

                            // a recursive reference still counts as resolved
                            solutionQueryResolved = true;

                            if (checkRecursion) {
                                if (contentResolvedSet.contains(reference)) {
                                    Log.e(TAG, "recursive reference: " + reference);
                                    continue;
                                }

                                contentResolvedSet.add(reference);
                            }

                            JSONObject solutionContent;
                            if (inline) {
                                // Putting null removes a key, so the inline copy loses data and
                                // type, and MEDIA below sets data only when the component status
                                // has a URI.
                                solutionContent = new JSONObject(content.toString());
                                solutionContent.put("data", null);
                                solutionContent.put("type", null);
                            } else {
                                solutionContent = new JSONObject();
                            }

                            switch (componentType) {
                            case "APK": {
                                // APK entries get only a non-empty "packageName".
                                String componentPackageName = solutionComponent.optString("packageName");
                                if (!TextUtils.isEmpty(componentPackageName)) {
                                    solutionContent.put("packageName", componentPackageName);
                                }
                                break;
                            }
                            case "MEDIA": {
                                if (solutionComponentStatus != null) {
                                    JSONObject solutionComponentStatusItem = solutionComponentStatus.optJSONObject(componentId);
                                    if (solutionComponentStatusItem != null) {
                                        String componentContentUri = solutionComponentStatusItem.optString("contentUri");
                                        if (!TextUtils.isEmpty(componentContentUri)) {
                                            solutionContent.put("data", componentContentUri);

                                            // Read access is granted in whatever form "flags"
                                            // already has: appended to an array, OR-ed into a
                                            // number, or a new array otherwise.
                                            if (componentContentUri.startsWith("content://")) {
                                                Object flags = solutionContent.opt("flags");
                                                if (flags instanceof JSONArray) {
                                                    ((JSONArray) flags).put("FLAG_GRANT_READ_URI_PERMISSION");
                                                } else if (flags instanceof Number) {
                                                    solutionContent.put("flags", ((Number) flags).longValue() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                } else {
                                                    solutionContent.put("flags", new JSONArray().put("FLAG_GRANT_READ_URI_PERMISSION"));
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            }

                            if (!solutionContentConsumer.onExtendedContent(solutionName, solutionContent, reference)) {
                                return;
                            }
                        }
                        break;
                    }
                    }
                }

                // Nothing matched, so an empty object goes to the consumer; for the main content
                // that adds an empty placeholder entry, while the side-field consumers ignore it.
                if (!solutionQueryResolved) {
                    solutionContentConsumer.onNonExtendedContent(new JSONObject());
                }
            }
        }

        SolutionContentResolver solutionContentResolver = new SolutionContentResolver();

        try {
            // The overlay is replaced in the normalized content by its first expansion and stays
            // as it was when nothing resolves.
            solutionContentResolver.run(content.optJSONObject("overlay"), true, false, new SolutionContentConsumer() {
                @Override
                void onNonExtendedContent(JSONObject content) {
                }

                @Override
                boolean onExtendedContent(String solutionName, JSONObject content, String contentReference) {
                    try {
                        normalizedContent.put("overlay", content);
                    } catch (JSONException e1) {
                        Log.e(TAG, "", e1);
                    }

                    return false;
                }
            });
        } catch (Exception e1) {
            Log.e(TAG, "", e1);
        }


        try {
            JSONObject bleAdvertising = content.optJSONObject("bleAdvertising");
            JSONArray beaconList = bleAdvertising == null ? null : bleAdvertising.optJSONArray("beacons");
            if (beaconList != null) {
                for (int i = 0; i < beaconList.length(); ++i) {
                    // Effectively-final copies for the anonymous consumer, which writes the
                    // expansion back at the beacon's own index.
                    JSONArray beaconsCopy = beaconList;
                    int currentIndex = i;
                    solutionContentResolver.run(beaconList.optJSONObject(i), true,false, new SolutionContentConsumer() {
                        @Override
                        void onNonExtendedContent(JSONObject content) {
                        }

                        @Override
                        boolean onExtendedContent(String solutionName, JSONObject content, String contentReference) {
                            try {
                                beaconsCopy.put(currentIndex, content);
                            } catch (JSONException e1) {
                                Log.e(TAG, "", e1);
                            }

                            return false;
                        }
                    });
                }
            }
        } catch (Exception e1) {
            Log.e(TAG, "", e1);
        }


        try {
            JSONObject nfcTag = content.optJSONObject("nfcTag");
            JSONArray recordList = nfcTag == null ? null : nfcTag.optJSONArray("records");
            if (recordList != null) {
                for (int i = 0; i < recordList.length(); ++i) {
                    // Same in-place replacement for NFC records, each written back at its own
                    // index.
                    JSONArray recordsCopy = recordList;
                    int currentIndex = i;
                    solutionContentResolver.run(recordList.optJSONObject(i), true, false, new SolutionContentConsumer() {
                        @Override
                        void onNonExtendedContent(JSONObject content) {
                        }

                        @Override
                        boolean onExtendedContent(String solutionName, JSONObject content, String contentReference) {
                            try {
                                recordsCopy.put(currentIndex, content);
                            } catch (JSONException e1) {
                                Log.e(TAG, "", e1);
                            }

                            return false;
                        }
                    });
                }
            }
        } catch (Exception e1) {
            Log.e(TAG, "", e1);
        }


        try {
            solutionContentResolver.run(content.optJSONObject("screensaver"), true, false, new SolutionContentConsumer() {
                @Override
                void onNonExtendedContent(JSONObject content) {
                }

                @Override
                boolean onExtendedContent(String solutionName, JSONObject content, String contentReference) {
                    try {
                        normalizedContent.put("screensaver", content);
                    } catch (JSONException e1) {
                        Log.e(TAG, "", e1);
                    }

                    return false;
                }
            });
        } catch (Exception e1) {
            Log.e(TAG, "", e1);
        }


        try {
            // Content with keys other than data and type is merged inline; data-only content is
            // replaced by what it references. Example: {"data":"#demo"} with contents start and
            // fallback in READY solution "demo" yields both, each expanded further with "demo" as
            // base.
            solutionContentResolver.run(content, !isDataOnlyContent(content), true, new SolutionContentConsumer() {
                @Override
                void onNonExtendedContent(JSONObject content) {
                    try {
                        // The id defaults to the reference this content was reached through; a
                        // null reference adds no id.
                        if (!content.has("id")) {
                            content.put("id", contentReference);
                        }
                    } catch (JSONException e1) {
                        Log.e(TAG, "", e1);
                    }

                    contentList.add(content);
                }

                @Override
                boolean onExtendedContent(String solutionName, JSONObject content, String contentReference) {
                    // The solution name becomes the new base, so relative references resolve
                    // against the solution that holds them; true continues with the remaining
                    // items.
                    extendContentListRecursively(content, contentList, contentSolutionList, contentReference, listLimit, contentResolvedSet, solutionName);
                    return true;
                }
            });
        } catch (Exception e1) {
            Log.e(TAG, "", e1);
        }


        return contentList;
    }

    /**
     * Only real String values are returned; numbers, objects and JSONObject.NULL give the default.
     */
    private static String asString(Object object, String defaultValue) {
        return object instanceof String ? (String) object : defaultValue;
    }

    private static String decodeUriComponent(String s) {
        return s == null ? null : Uri.decode(s);
    }

    /**
     * Null when there is no content or "data" is not a string; callers must still call matches().
     */
    private static Matcher matchExtendableSolutionContent(JSONObject content) {
        if (content == null) {
            return null;
        }

        String contentData = asString(content.opt("data"), null);
        if (contentData == null) {
            return null;
        }

        return ADAPI_V2_SOLUTION_PATTERN.matcher(contentData);

    }

    /**
     * Example: {"data":"#demo","type":"x"} is data-only; {"data":"#demo","extras":{}} is not, and
     * neither is content whose data is missing or empty.
     */
    private static boolean isDataOnlyContent(JSONObject content) {
        if (content == null) {
            return false;
        }

        String contentData = null;
        for (Iterator<String> iterator = content.keys(); iterator.hasNext(); ) {
            String contentKey = iterator.next();
            switch (contentKey) {
            case "data": {
                contentData = asString(content.opt(contentKey), null);
                break;
            }
            case "type": {
                break;
            }
            default: {
                return false;
            }
            }
        }

        return contentData != null && !contentData.isEmpty();
    }

    /**
     * True when "data" is a string matching the reference pattern, including relative references
     * that need a base solution to actually expand.
     */
    public static boolean isExtendableContent(JSONObject content) {
        Matcher solutionContentPattern = matchExtendableSolutionContent(content);
        return solutionContentPattern != null && solutionContentPattern.matches();
    }
}
