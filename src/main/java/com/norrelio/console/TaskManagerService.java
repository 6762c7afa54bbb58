/*
 * Bound service that clears the cache files of listed packages, or of every installed package, and
 * reports per-package results through a callback. A clearCache request arrives as a JSON string
 * through the binder. The private clearCache builds an ordered set of package names without
 * duplicates, posts a ClearCacheTask to a background thread and returns at once with the package
 * list. The task starts one cache deletion per package and, once every package has reported, sends
 * a JSON object mapping each name to its success flag to the callback.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.compat.pm.PackageDataObserverCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.JsonStringFunction;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManagerService extends Service {
    private static final String TAG = "TaskManagerService";
    private static final boolean DEBUG = true || BuildConfig.DEBUG;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private PackageManager mPackageManager;
    private PackageManagerCompat mPackageManagerCompat;

    /**
     * Tracks one cache-clearing request. mRemaining starts at the number of distinct packages, and
     * each completion decrements it; the callback fires when it reaches zero. Example: packages a
     * and b start the count at 2; if a succeeds and b fails to start, the callback gets
     * {"a":true,"b":false}.
     */
    private class ClearCacheTask implements PackageDataObserverCompat {
        private final Set<String> mPackages;
        private final IGeneralCallback mCallback;
        private int mRemaining;
        private final JSONObject mResult;

        public ClearCacheTask(Set<String> packages, IGeneralCallback callback) {
            mPackages = packages;
            mCallback = callback;
            mResult = new JSONObject();
            mRemaining = mPackages.size();
        }

        public void start() {
            if (DEBUG) {
                Log.d(TAG, "clearCacheTask: started");
            }

            // An empty set would never be counted down to zero by onRemoveCompleted, so the
            // callback gets an empty object right away.
            if (mRemaining == 0) {
                finish();
                return;
            }

            for (String packageName : mPackages) {
                boolean result = mPackageManagerCompat.deleteApplicationCacheFiles(packageName, this);
                // A deletion that could not be started is recorded as a failed completion, so the
                // countdown still reaches zero.
                if (!result) {
                    onRemoveCompleted(packageName, false);
                }
            }
        }

        @Override
        public synchronized void onRemoveCompleted(String packageName, boolean succeeded) {
            if (DEBUG) {
                Log.d(TAG, "clearCacheTask: onRemoveCompleted: packageName = " + packageName +
                        ", succeeded = " + succeeded);
            }

            try {
                mResult.put(packageName, succeeded);

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            --mRemaining;
            if (mRemaining == 0) {
                finish();
            }
        }

        private void finish() {
            if (DEBUG) {
                Log.d(TAG, "clearCacheTask: finished");
            }

            try {
                // The callback is optional; with null, nothing is sent. A failure while delivering
                // the result is logged and not retried.
                if (mCallback != null) {
                    mCallback.onCallback(mResult.toString());
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private final ITaskManager.Stub mBinder = new ITaskManager.Stub() {
        @Override
        public String clearCache(String requestJson, IGeneralCallback callback) {
            // Passes the raw request string and the callback to the private clearCache through
            // JsonStringFunction and returns its string result.
            return JsonStringFunction.create(
                    (JsonStringFunction.FunctionOfJsonObjectEx<IGeneralCallback>)
                            TaskManagerService.this::clearCache)
                    .apply(requestJson, callback);
        }

        @Override
        public int getRemoteVersion() { return 20200528; }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Cache deletion is started on this dedicated thread, so binder calls return without
        // waiting for it.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mPackageManager = getPackageManager();
        mPackageManagerCompat = PackageManagerCompat.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A started service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due, such as posted task starts, run before the looper
        // stops.
        mHandlerThread.quitSafely();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Without a request or a packages array, every installed package is targeted. Non-string array
     * entries are skipped, and names are mapped through canonicalToCurrentPackageName. The
     * LinkedHashSet drops duplicates while keeping request order, so ["a","a",5,"b"] becomes a
     * then b.
     */
    private JSONObject clearCache(JSONObject requestParams, IGeneralCallback callback)
            throws JSONException {
        Set<String> packages = new LinkedHashSet<>();
        JSONArray packagesParam = requestParams == null ? null :
                requestParams.optJSONArray("packages");
        if (packagesParam != null) {
            for (int i = 0; i < packagesParam.length(); ++i) {
                Object packageParam = packagesParam.opt(i);
                if (packageParam instanceof String) {
                    packages.add(mPackageManagerCompat.canonicalToCurrentPackageName(
                            (String)packageParam));
                }
            }

        } else {
            List<PackageInfo> packageInfos = mPackageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfos) {
                packages.add(packageInfo.packageName);
            }
        }

        ClearCacheTask clearCacheTask = new ClearCacheTask(packages, callback);
        // Posted rather than run here, so this call returns without waiting for deletions; the
        // reply lists the queued packages, not their results.
        mHandler.post(clearCacheTask::start);


        return new JSONObject()
                .put("packages", new JSONArray(packages));
    }
}
