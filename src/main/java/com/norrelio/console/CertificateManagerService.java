/*
 * Keeps certificate records in a Room database, serves JSON list, query, insert, update, delete,
 * enroll, renew, sync and cancel calls over a binder, and runs one background thread that moves
 * each record through its states. Binder calls that change tasks wake that thread. The thread
 * waits on itself until the earliest refresh time comes due, capping each wait at ten minutes,
 * then dispatches on the record's state. SCEP enrollment and renewal build a PKCS#10 request with
 * jscep, save pending transactions as base64 in the task state and poll them, and on success store
 * a new key store and switch to SYNCING. Sync installs the key pair into the user keystore, Wi-Fi
 * networks and the Ethernet config, then re-derives the state from the certificate's expiry.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.room.Room;

import com.google.common.collect.HashMultimap;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.net.EthernetConfigCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.JsonStringFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNamesBuilder;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.inspect.CertStoreInspectorFactory;
import org.jscep.client.inspect.DefaultCertStoreInspectorFactory;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.MessageDigestCertificateVerifier;
import org.jscep.client.verification.OptimisticCertificateVerifier;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capabilities;
import org.json.JSONObject;

public class CertificateManagerService extends Service {

    private static final String TAG = "CertificateManagerService";

    /**
     * When true, SCEP connect, enrol, poll and result steps are logged at debug level.
     */
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;
    private static final boolean INSECURE = false;

    /**
     * Row limit passed to listDataOrderByRefreshTime, so each loop pass handles at most one due
     * record before it queries again.
     */
    private static final int REFRESH_THREAD_LIST_DATA_LIMIT = 1;

    /**
     * 5 minutes (300,000 ms). This is the delay before the next poll of a pending SCEP
     * transaction, and before a retry after a poll attempt throws.
     */
    private static final long SCEP_POLL_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * One hour. An ENROLLED record is re-checked this long after its last state refresh.
     */
    private static final long REFRESH_STATE_INTERVAL_MILLIS = 60 * 60 * 1000;

    /**
     * Four hours (14,400,000 ms). A RENEWING record waits this long when doRefreshState is called
     * with delay set, instead of being retried at once.
     */
    private static final long RENEWAL_INTERVAL_MILLIS = 4 * 60 * 60 * 1000;

    /**
     * Caps any single timed wait, so the loop re-reads the list at least every ten minutes even if
     * no notify arrives.
     */
    private static final long REFRESH_THREAD_MAX_DELAY_MILLIS = 10 * 60 * 1000;

    /**
     * onDestroy waits at most 30 seconds for the refresh thread to finish before it closes the
     * database.
     */
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Digest name used when a configured CA fingerprint has no algorithm of its own.
     */
    public static final String DEFAULT_FINGERPRINT_ALGORITHM = "MD5";

    /**
     * Digest used to fingerprint the stored CA certificate and the current identity on renewal,
     * and to compare the certificate the server returns.
     */
    public static final String STRONG_FINGERPRINT_ALGORITHM = "SHA-256";

    /**
     * Key pair algorithm used for a new enrollment when the task data names none; the key size
     * defaults to 2048.
     */
    public static final String DEFAULT_KEY_ALGORITHM = "RSA";

    /**
     * Renewal window in days before notAfter; checkValidity turns it into milliseconds.
     */
    public static final float DEFAULT_RENEWAL_DAYS_BEFORE_EXPIRATION = 30f;

    private static final boolean SCEP_RENEW_WITH_CHALLENGE_PASSWORD = true;

    private SignageServiceApp mApp;

    /**
     * Checked in doScepPoll; when "scepClient" is disabled, every SCEP attempt throws.
     */
    private ServicePolicy mServicePolicy;

    /**
     * Installs key pairs into the user keystore and the Wi-Fi keystore during sync.
     */
    private DeviceAdmin mDeviceAdmin;

    private CertificateDatabase mCertificateDatabase;

    /**
     * Data access object shared by the binder threads and the refresh thread. It stays null if the
     * database fails to open in onCreate.
     */
    private CertificateAccess mCertificateAccess;

    /**
     * Also used as the monitor for wait and notify between binder calls and the refresh loop.
     */
    private Thread mRefreshThread;

    private WifiManager mWifiManager;

    private EthernetManagerCompat mEthernetManagerCompat;

    /**
     * Player id from onCreate. It is the CN for requests and the fallback Wi-Fi/Ethernet identity.
     */
    private String mDefaultCommonName;

    /**
     * Prefix of the URI subject alternative name; the URL-encoded record name is appended to it.
     */
    private String mUriPrefix;

    /**
     * Put into each certificate request as the DNS subject alternative name.
     */
    private String mMulticastHostName;

    /**
     * Each one-argument method forwards to its "2" variant with unrestricted set to false. Each
     * variant wraps one data-access method in JsonStringFunction, logs any exception and returns
     * null to the caller.
     */
    private final ICertificateManager.Stub mBinder = new ICertificateManager.Stub() {

        @Override
        public String list(String jsonString) {
            return list2(jsonString, false);
        }

        @Override
        public String query(String jsonString) {
            return query2(jsonString, false);
        }

        @Override
        public String insert(String jsonString) {
            return insert2(jsonString, false);
        }

        @Override
        public String update(String jsonString) {
            return update2(jsonString, false);
        }

        @Override
        public String delete(String jsonString) {
            return delete2(jsonString, false);
        }

        @Override
        public String enroll(String jsonString) {
            return enroll2(jsonString, false);
        }

        @Override
        public String renew(String jsonString) {
            return renew2(jsonString, false);
        }

        @Override
        public String sync(String jsonString) {
            return sync2(jsonString, false);
        }

        @Override
        public String cancel(String jsonString) {
            return cancel2(jsonString, false);
        }

        @Override
        public String list2(String jsonString, boolean unrestricted) {
            try {
                // Read-only calls such as this one do not wake the refresh thread.
                return JsonStringFunction.create(mCertificateAccess::list).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            }
        }

        @Override
        public String query2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::query).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            }
        }

        @Override
        public String insert2(String jsonString, boolean unrestricted) {
            try {
                // Insert does not notify the refresh thread. A new record is picked up when the
                // loop next re-reads the list, at the latest after its ten-minute wait cap.
                return JsonStringFunction.create(mCertificateAccess::insert).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            }
        }

        @Override
        public String update2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::update).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            } finally {
                // Runs in finally, so the thread re-reads the list at once whether the update
                // succeeded or threw.
                notifyRefreshThread();
            }
        }

        @Override
        public String delete2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::delete).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            }
        }

        @Override
        public String enroll2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::enroll).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            } finally {
                // Wakes the thread so a newly scheduled enrollment is handled without waiting out
                // the current timeout.
                notifyRefreshThread();
            }
        }

        @Override
        public String renew2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::renew).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            } finally {
                notifyRefreshThread();
            }
        }

        @Override
        public String sync2(String jsonString, boolean unrestricted) {
            try {
                return JsonStringFunction.create(mCertificateAccess::sync).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            } finally {
                notifyRefreshThread();
            }
        }

        @Override
        public String cancel2(String jsonString, boolean unrestricted) {
            try {
                // Cancel also wakes the thread; refresh() then handles a CANCELING record through
                // doRefreshState with delay set.
                return JsonStringFunction.create(mCertificateAccess::cancel).apply(jsonString, unrestricted);
            } catch(Exception e) {
                Log.e(TAG, "", e);
                return null;
            } finally {
                notifyRefreshThread();
            }
        }

        @Override
        public int getRemoteVersion() {
            return 20200903;
        }
    };

    /**
     * Extracts the issuer certificate from the CA certificate store that the SCEP server returns.
     */
    private CertStoreInspectorFactory mCertStoreInspectorFactory = new DefaultCertStoreInspectorFactory();

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast assumes the application object is a SignageServiceApp; otherwise onCreate
        // throws ClassCastException.
        mApp = (SignageServiceApp)getApplication();

        mServicePolicy = mApp.getServicePolicy();

        mDeviceAdmin = new DeviceAdmin(this);

        // If opening fails, the error is only logged and mCertificateAccess stays null. Binder
        // calls then hit their catch and return null, and the refresh thread ends in its generic
        // catch.
        try {
            mCertificateDatabase = Room.databaseBuilder(this, CertificateDatabase.class, "Certificate").build();
            mCertificateAccess = mCertificateDatabase.getCertificateAccess();
        } catch (Exception e) {
            Log.e(TAG, "database open: " + e);
        }

        // Created before the other fields are set but started only after them, so
        // notifyRefreshThread always has a monitor to lock.
        mRefreshThread = new Thread(this::refreshThreadProc, "CertificateManagerService");

        mWifiManager = (WifiManager)getApplication().getSystemService(Context.WIFI_SERVICE);
        mEthernetManagerCompat = EthernetManagerCompat.getInstance(this);
        mDefaultCommonName = BuildCompat.ADAPI.getPlayerId(this);
        mUriPrefix = BuildCompat.ADAPI.getUriFor(this, "security/certs#");
        mMulticastHostName = BuildCompat.ADAPI.getMulticastHostName(this);

        // Started last, so every field the thread reads is already assigned.
        mRefreshThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to
        // redeliver a start. Clients reach it through onBind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The interrupt makes a pending wait throw InterruptedException, which ends the loop.
            // The join is bounded, and any failure here is ignored so teardown continues.
            mRefreshThread.interrupt();
            mRefreshThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (Exception e) {
        }
        try {
            // Closed after the join attempt, so the thread has normally stopped using the database
            // by now.
            mCertificateDatabase.close();
        } catch (Exception e) {
            Log.e(TAG, "database close: " + e);
        }
        mRefreshThread = null;
        mCertificateAccess = null;
        mCertificateDatabase = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void notifyRefreshThread() {
        // The caller must hold the monitor to call notify. The loop queries and waits while
        // holding the same lock, so a notify sent between the query and the wait blocks until wait
        // releases it and is not lost.
        synchronized (mRefreshThread) {
            mRefreshThread.notify();
        }
    }

    /**
     * Loop: query the earliest record, sleep until it is due, refresh it, and repeat until
     * interrupted.
     */
    private void refreshThreadProc() {
        try {
            Log.d(TAG, "refresh thread started");
            // Stored refresh times use SystemClock.elapsedRealtime, which counts from boot. The
            // current value is handed to resetRefreshTime before any comparison is made.
            mCertificateAccess.resetRefreshTime(SystemClock.elapsedRealtime());
            for (;;) {
                // Catches an interrupt that arrives while refresh() is running. An interrupt
                // during wait surfaces as InterruptedException instead.
                if (Thread.interrupted()) {
                    break;
                }
                Thread thread = Thread.currentThread();
                long timeNow = SystemClock.elapsedRealtime();
                CertificateData[] list;
                synchronized (thread) {
                    list = mCertificateAccess.listDataOrderByRefreshTime(REFRESH_THREAD_LIST_DATA_LIMIT);
                    // Nothing scheduled: wait with no timeout until a binder call notifies.
                    if (list == null || list.length <= 0 || list[0].refreshTime == null) {
                        thread.wait();
                        continue;
                    }
                    // Example: refreshTime is 3 hours ahead, so the delay is min(10,800,000,
                    // 600,000) = 600,000 ms. The loop then wakes after ten minutes and checks
                    // again. A past refreshTime gives a delay of zero or less and falls through to
                    // the refresh.
                    long delay = Math.min(list[0].refreshTime - timeNow, REFRESH_THREAD_MAX_DELAY_MILLIS);
                    if (delay > 0) {
                        thread.wait(delay);
                        continue;
                    }
                }
                for (CertificateData data : list) {
                    // Stops at the first record that is not yet due, so the list is handled in
                    // order and only up to that point.
                    if (data.refreshTime == null || data.refreshTime > timeNow) {
                        break;
                    }
                    refresh(data);
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "refresh thread stopped");
        } catch (Exception e) {
            Log.e(TAG, "unhandled exception in refresh thread", e);
        }
    }

    /**
     * Maps each state to its handler. ENROLLED and EXPIRED only re-check validity. CANCELING
     * re-derives the state with delay set and drops the task state. RESET, ERROR and unknown
     * states keep their state but get null task state and null refresh time.
     */
    private void refresh(CertificateData data) {
        switch (data.state) {
        case ENROLLING:
            doEnroll(data);
            break;
        case ENROLLED:
        case EXPIRED:
            doRefreshState(data);
            break;
        case RENEWING:
            doRenew(data);
            break;
        case SYNCING:
            doSync(data);
            break;
        case CANCELING:
            doRefreshState(data, true);
            break;
        case RESET:
        case ERROR:
        default:
            doResetState(data, data.state);
            break;
        }
    }

    /**
     * Prefers the provider type inside the task's "data" object and falls back to the record's own
     * provider. It returns "" instead of null so the string switch in the callers cannot throw.
     * Example: {"data":{"provider":{"type":"SCEP"}}} gives "SCEP". A provider object with no type
     * gives "" from optString and does not fall back.
     */
    private static String getProviderTypeForTask(CertificateData data) {
        JSONObject taskData = (data.taskState == null)
                ? null
                : data.taskState.optJSONObject("data");
        JSONObject provider = (taskData == null)
                ? null
                : taskData.optJSONObject("provider");
        String providerType = (provider == null)
                ? ((data.provider == null)
                        ? null
                        : data.provider.type)
                : provider.optString("type");
        if (providerType == null) {
            providerType = "";
        }
        return providerType;
    }

    /**
     * Derives the state from the preferred key store's notAfter. Example with the default 30 days:
     * the threshold is 2,592,000,000 ms. With 40 days left the result is ENROLLED, with 10 days
     * left it is RENEWING, and past notAfter it is EXPIRED. With no key store, ERROR stays ERROR
     * and anything else becomes RESET. A lookup exception gives ERROR.
     */
    private CertificateData.CertificateState checkValidity(CertificateData data) {
        try {
            CertificateKeyStore.Info keyInfo = mCertificateAccess.queryPreferredKeyStoreInfoByDataId(data.id);
            if (keyInfo != null) {
                long timeNow = System.currentTimeMillis();
                long expiredMillis = keyInfo.notAfter.getTime();
                long remainingMillis = expiredMillis - timeNow;
                float renewalDays = (data.renewalDaysBeforeExpiration == null)
                        ? DEFAULT_RENEWAL_DAYS_BEFORE_EXPIRATION
                        : data.renewalDaysBeforeExpiration;
                if (remainingMillis >= renewalDays * 24 * 60 * 60 * 1000) {
                    return CertificateData.CertificateState.ENROLLED;
                }
                if (remainingMillis >= 0) {
                    return CertificateData.CertificateState.RENEWING;
                } else {
                    return CertificateData.CertificateState.EXPIRED;
                }
            }
            switch (data.state) {
            case ERROR:
                return CertificateData.CertificateState.ERROR;
            }
        } catch (Exception e) {
            return CertificateData.CertificateState.ERROR;
        }
        return CertificateData.CertificateState.RESET;
    }

    /**
     * Writes the given state with null task state and null refresh time, so the refresh loop no
     * longer schedules the record. Failures are only logged.
     */
    private void doResetState(CertificateData data, CertificateData.CertificateState state) {
        try {
            mCertificateAccess.updateTask(data.id, data.taskId, null, state, null);
        } catch (Exception e) {
            Log.e(TAG, "reset state error", e);
        }
    }

    /**
     * Only SCEP is handled. Any other provider type, or any exception from the SCEP exchange, puts
     * the record into ERROR.
     */
    private void doEnroll(CertificateData data) {
        try {
            String providerType = getProviderTypeForTask(data);
            switch (providerType) {
            case "SCEP":
                doScepPoll(data);
                break;
            default:
                throw new UnsupportedOperationException();
            }
        } catch (Exception e) {
            Log.e(TAG, "enrollment error", e);
            doResetState(data, CertificateData.CertificateState.ERROR);
        }
    }

    private void doRefreshState(CertificateData data) {
        doRefreshState(data, false);
    }

    private void doRefreshState(CertificateData data, boolean delay) {
        doRefreshState(data, delay, false);
    }

    /**
     * Recomputes the state and its next refresh time. ENROLLED is due in one hour. RENEWING is due
     * now, or in four hours when delay is set. EXPIRED, RESET and ERROR get null and are not
     * rescheduled. The task state is cleared unless keepTaskState is set.
     */
    private void doRefreshState(CertificateData data, boolean delay, boolean keepTaskState) {
        try {
            CertificateData.CertificateState state = checkValidity(data);
            long timeNow = SystemClock.elapsedRealtime();
            JSONObject taskState = keepTaskState ? data.taskState : null;
            Long refreshTime = null;
            switch (state) {
            case ENROLLED:
                refreshTime = timeNow + REFRESH_STATE_INTERVAL_MILLIS;
                break;
            case RENEWING:
                refreshTime = timeNow + (delay ? RENEWAL_INTERVAL_MILLIS : 0L);
                break;
            }
            mCertificateAccess.updateTask(data.id, data.taskId, taskState, state, refreshTime);
        } catch (Exception e) {
            Log.e(TAG, "refresh state error", e);
            doResetState(data, CertificateData.CertificateState.ERROR);
        }
    }

    /**
     * Unlike enrollment, a failure here does not set ERROR. It refreshes with delay set, so a
     * certificate still inside its renewal window is retried after four hours.
     */
    private void doRenew(CertificateData data) {
        try {
            String providerType = getProviderTypeForTask(data);
            switch (providerType) {
            case "SCEP":
                doScepPoll(data);
                break;
            default:
                throw new UnsupportedOperationException();
            }
        } catch (Exception e) {
            Log.e(TAG, "renewal error", e);
            doRefreshState(data, true);
        }
    }

    /**
     * Installs the stored key pair wherever the task's usages ask for it, then re-derives the
     * state. The usages come from the task's "data" copy when there is one, otherwise from the
     * record itself.
     */
    private void doSync(CertificateData data) {
        try {
            CertificateData taskData = data;
            JSONObject taskState = (data.taskState == null) ? new JSONObject() : data.taskState;
            if (taskState.has("data")) {
                taskData = new CertificateData(taskState.getJSONObject("data"));
            }
            if (taskData.usages != null) {
                // The key, chain and certificate are all read under the record's name as alias
                // from the preferred key store for this record.
                CertificateKeyStore keyStore = mCertificateAccess.queryPreferredKeyStoreByDataId(data.id);
                PrivateKey key = keyStore.getPrivateKey(data.name);
                Certificate[] chain = keyStore.getUserCertificateChain(data.name);
                X509Certificate cert = (X509Certificate)keyStore.getUserCertificate(data.name);
                String commonName = mDefaultCommonName;
                try {
                    // Uses the first subject part that starts with "CN=" and has a value. If
                    // parsing fails, the player id is kept.
                    for (String s : GenericConverters.stringToStringList(cert.getSubjectX500Principal().getName())) {
                        if (s.startsWith("CN=") && s.length() > 3) {
                            commonName = s.substring(3);
                            break;
                        }
                    }
                } catch (Exception e) {
                }

                // APP and VPN usages both mean one install into the user keystore; a failure is
                // only logged.
                if (taskData.usages.contains("APP")
                        || taskData.usages.contains("VPN")) {
                    if (mDeviceAdmin.installKeyPair(key, chain, data.name)) {
                        Log.d(TAG, "install key pair to user keystore: alias = " + data.name);
                    } else {
                        Log.e(TAG, "cannot install key pair to user keystore: alias = " + data.name);
                    }
                }

                // Configured networks are listed once per sync. The Wi-Fi keystore install is
                // retried for each EAP usage until one attempt succeeds. The save runs only when
                // at least one network was updated.
                boolean wifiListRefreshed = false;
                boolean wifiKeyPairInstalled = false;
                boolean wifiConfigChanged = false;
                // A multimap, because several saved configurations can share an SSID. The keys are
                // config.SSID exactly as the platform returns it, usually wrapped in double
                // quotes, so the usage suffix must match that form.
                HashMultimap<String, WifiConfiguration> wifiConfigMap = HashMultimap.create();
                for (String usage : taskData.usages) {
                    if (usage.startsWith("EAP-WIFI-")) {
                        if (!wifiListRefreshed) {
                            for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
                                wifiConfigMap.put(config.SSID, config);
                            }
                            wifiListRefreshed = true;
                        }
                        if (!wifiKeyPairInstalled) {
                            wifiKeyPairInstalled = mDeviceAdmin.installWifiKeyPair(key, chain, data.name);
                            if (wifiKeyPairInstalled) {
                                Log.d(TAG, "install key pair to wifi keystore: alias = " + data.name);
                            } else {
                                Log.w(TAG, "cannot install key pair to wifi keystore: alias = " + data.name);
                            }
                        }
                        // the SSID follows the "EAP-WIFI-" prefix
                        for (WifiConfiguration config : wifiConfigMap.get(usage.substring(9))) {
                            try {
                                WifiEnterpriseConfigCompat wifiEnterpriseConfigCompat = new WifiEnterpriseConfigCompat(config.enterpriseConfig);
                                WifiEnterpriseConfig wifiEnterpriseConfig = wifiEnterpriseConfigCompat.getWifiEnterpriseConfig();
                                config.enterpriseConfig = wifiEnterpriseConfig;
                                switch (wifiEnterpriseConfig.getEapMethod()) {
                                case WifiEnterpriseConfig.Eap.TLS:
                                    // If the Wi-Fi keystore holds the pair and the alias can be
                                    // set, that is used. Otherwise the key is embedded directly:
                                    // with its chain on API 26 and above, or with the leaf
                                    // certificate only on older releases.
                                    if (wifiKeyPairInstalled
                                            && wifiEnterpriseConfigCompat.setClientCertificateAlias(data.name)) {
                                        break;
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // Copies into an X509Certificate[]. A non-X.509 element
                                        // would throw ArrayStoreException, which the per-network
                                        // catch turns into the error log below.
                                        X509Certificate[] chain509 = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                                        wifiEnterpriseConfig.setClientKeyEntryWithCertificateChain(key, chain509);
                                    } else {
                                        wifiEnterpriseConfig.setClientKeyEntry(key, cert);
                                    }
                                    break;
                                default:
                                    // Non-TLS EAP methods are not supported; the throw sends that
                                    // network to the error log.
                                    throw new UnsupportedOperationException();
                                }
                                // An identity the user already set is left as is; only an empty
                                // one is filled with the common name.
                                if (TextUtils.isEmpty(wifiEnterpriseConfig.getIdentity())) {
                                    wifiEnterpriseConfig.setIdentity(commonName);
                                }
                                // updateNetwork returns -1 on failure. A success skips the error
                                // log through continue.
                                if (mWifiManager.updateNetwork(config) >= 0) {
                                    wifiConfigChanged = true;
                                    Log.d(TAG, "install key pair to wifi config: alias = " + data.name + ", SSID = " + config.SSID);
                                    continue;
                                }
                            } catch (Exception e) {
                            }
                            Log.e(TAG, "cannot install key pair to wifi config: alias = " + data.name + ", SSID = " + config.SSID);
                        }
                    } else if ("EAP-ETHERNET".equals(usage)) {
                        if (!wifiKeyPairInstalled) {
                            wifiKeyPairInstalled = mDeviceAdmin.installWifiKeyPair(key, chain, data.name);
                            if (wifiKeyPairInstalled) {
                                Log.d(TAG, "install key pair to wifi keystore: alias = " + data.name);
                            } else {
                                Log.w(TAG, "cannot install key pair to wifi keystore: alias = " + data.name);
                            }
                        }
                        EthernetConfigCompat ethernetConfigCompat = mEthernetManagerCompat.getConfiguration();
                        WifiEnterpriseConfigCompat wifiEnterpriseConfigCompat = ethernetConfigCompat.enterpriseConfig;
                        WifiEnterpriseConfig wifiEnterpriseConfig = wifiEnterpriseConfigCompat.getWifiEnterpriseConfig();
                        try {
                            switch (wifiEnterpriseConfig.getEapMethod()) {
                            case WifiEnterpriseConfig.Eap.TLS:
                                if (!wifiKeyPairInstalled || !wifiEnterpriseConfigCompat.setClientCertificateAlias(data.name)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        X509Certificate[] chain509 = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                                        wifiEnterpriseConfig.setClientKeyEntryWithCertificateChain(key, chain509);
                                    } else {
                                        wifiEnterpriseConfig.setClientKeyEntry(key, cert);
                                    }
                                }
                                break;
                            default:
                                throw new UnsupportedOperationException();
                            }
                            if (TextUtils.isEmpty(wifiEnterpriseConfig.getIdentity())) {
                                wifiEnterpriseConfig.setIdentity(commonName);
                            }
                            mEthernetManagerCompat.setConfiguration(ethernetConfigCompat);
                            Log.d(TAG, "install key pair to ethernet config: alias = " + data.name);
                        } catch (Exception e) {
                            Log.e(TAG, "cannot install key pair to ethernet config: alias = " + data.name);
                        }
                    }
                }
                // Saved once after all Wi-Fi updates rather than once per network.
                if (wifiConfigChanged) {
                    mWifiManager.saveConfiguration();
                }
            }
            // doScepPoll sets delayRefresh after issuing a certificate. If the new certificate
            // already falls inside the renewal window, the next renewal then waits four hours
            // instead of starting at once.
            boolean delay = taskState.optBoolean("delayRefresh");
            doRefreshState(data, delay);
        } catch (Exception e) {
            // After a sync failure the state is re-derived without delay.
            Log.e(TAG, "sync error", e);
            doRefreshState(data);
        }
    }

    /**
     * Runs one SCEP step for an ENROLLING or RENEWING record. With no saved transaction it builds
     * and sends a new request; otherwise it polls the saved one. Pending results are saved and
     * polled again in five minutes. Failures go to ERROR. Success stores a new key store and moves
     * the record to SYNCING.
     */
    private void doScepPoll(CertificateData data) throws Exception {
        if (mServicePolicy.isDisabled("scepClient")) {
            throw new UnsupportedOperationException();
        }

        CertificateData taskData = data;
        JSONObject taskState = (data.taskState == null) ? new JSONObject() : data.taskState;
        if (taskState.has("data")) {
            taskData = new CertificateData(taskState.getJSONObject("data"));
        }

        // optString gives "" when the key is absent, which selects the new-request branch.
        String transactionData = taskState.optString("transactionData");

        // An absent password becomes "", which is still sent as the challenge password attribute.
        String password = taskState.optString("password");

        URL url;
        X509Certificate identity;
        PrivateKey privateKey;
        String profile;
        String fingerprintAlgorithm;
        String fingerprint;
        String lastCertFingerprint;
        X509Certificate issuer;
        EnrollmentResponse enrollmentResponse;

        if (TextUtils.isEmpty(transactionData)) {
            url = new URL(taskData.provider.url);
            profile = (taskData.provider != null && !TextUtils.isEmpty(taskData.provider.profile))
                    ? taskData.provider.profile
                    : "";

            PublicKey publicKey;
            // Enrollment generates a fresh key pair. Renewal reuses the stored private key and the
            // public key of the current certificate. Any other state throws.
            switch (data.state) {
            case ENROLLING: {
                String algorithm = (taskData.key != null && !TextUtils.isEmpty(taskData.key.algorithm))
                        ? taskData.key.algorithm
                        : DEFAULT_KEY_ALGORITHM;
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
                keyPairGenerator.initialize((taskData.key != null && taskData.key.size != null) ? taskData.key.size : 2048);
                KeyPair keyPair = keyPairGenerator.genKeyPair();
                privateKey = keyPair.getPrivate();
                publicKey = keyPair.getPublic();
                if (!TextUtils.isEmpty(taskData.provider.fingerprint)) {
                    fingerprintAlgorithm = taskData.provider.fingerprintAlgorithm;
                    // Keeps only hex digits, so formats such as "AA:BB:CC" or "aa bb cc" both
                    // become "aabbcc" before decoding.
                    fingerprint = taskData.provider.fingerprint.replaceAll("[^0-9a-fA-F]", "");
                } else {
                    fingerprintAlgorithm = null;
                    fingerprint = null;
                }
                identity = null;
                lastCertFingerprint = null;
                break;
            }
            case RENEWING: {
                CertificateKeyStore keyStore = mCertificateAccess.queryPreferredKeyStoreByDataId(data.id);
                privateKey = keyStore.getPrivateKey(data.name);

                // On renewal, the CA certificate stored with the key is pinned by its SHA-256
                // digest, taking precedence over any configured fingerprint.
                X509Certificate caCert = (X509Certificate)keyStore.getCaCertificate(data.name);
                identity = (X509Certificate)keyStore.getUserCertificate(data.name);
                publicKey = identity.getPublicKey();

                if (caCert != null) {
                    fingerprint = new String(Hex.encodeHex(MessageDigest.getInstance(STRONG_FINGERPRINT_ALGORITHM)
                            .digest(caCert.getEncoded())));
                    fingerprintAlgorithm = STRONG_FINGERPRINT_ALGORITHM;
                } else if (!TextUtils.isEmpty(taskData.provider.fingerprint)) {
                    fingerprintAlgorithm = taskData.provider.fingerprintAlgorithm;
                    fingerprint = taskData.provider.fingerprint.replaceAll("[^0-9a-fA-F]", "");
                } else {
                    fingerprintAlgorithm = null;
                    fingerprint = null;
                }
                // Digest of the current certificate, kept so that a response repeating the same
                // certificate can be recognised.
                lastCertFingerprint = (identity != null)
                        ? new String(Hex.encodeHex(MessageDigest.getInstance(STRONG_FINGERPRINT_ALGORITHM)
                                .digest(identity.getEncoded())))
                        : null;
                break;
            }
            default:
                throw new UnsupportedOperationException();
            }

            CertificateVerifier certificateVerifier;
            // With no fingerprint, jscep's optimistic verifier accepts whatever CA certificate the
            // server presents. Otherwise the CA certificate's digest must equal the decoded bytes.
            if (TextUtils.isEmpty(fingerprint)) {
                certificateVerifier = new OptimisticCertificateVerifier();
            } else {
                MessageDigest md = MessageDigest.getInstance(
                        !TextUtils.isEmpty(fingerprintAlgorithm) ? fingerprintAlgorithm : DEFAULT_FINGERPRINT_ALGORITHM);
                byte[] digest = Hex.decodeHex(fingerprint.toCharArray());
                certificateVerifier = new MessageDigestCertificateVerifier(md, digest);
            }

            if (DEBUG) Log.d(TAG, "SCEP connect: alias = " + data.name + ", url = " + url + ", fingerprint = " + fingerprintAlgorithm + ":" + fingerprint);

            Client client = new Client(url, certificateVerifier);
            // The capabilities are read here so the strongest supported digest can choose the
            // signature algorithm below.
            Capabilities capabilities = client.getCaCapabilities(profile);

            CertStore caCertStore = client.getCaCertificate(profile);
            // This issuer is later stored as the CA certificate of the new key store.
            issuer = mCertStoreInspectorFactory.getInstance(caCertStore).getIssuer();

            ContentSigner signer;
            // On renewal the request is signed with the existing key, using the current
            // certificate's own signature algorithm.
            if (identity != null) {
                signer = new JcaContentSignerBuilder(identity.getSigAlgName()).build(privateKey);
            } else {
                // Example: a strongest digest of "SHA-256" and an RSA key give "SHA256withRSA".
                String signatureAlgorithm = (taskData.request != null && !TextUtils.isEmpty(taskData.request.signatureAlgorithm))
                        ? taskData.request.signatureAlgorithm
                        : capabilities.getStrongestMessageDigest().getAlgorithm().replace("-", "")
                            + "with" + privateKey.getAlgorithm();
                signer = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
                X500Principal x500Principal;
                // A configured subject without a CN gets one appended. For example, "O=Example"
                // becomes "O=Example,CN=" followed by the player id.
                if (taskData.request != null && !TextUtils.isEmpty(taskData.request.subject)) {
                    boolean hasCN = false;
                    for (String s : GenericConverters.stringToStringList(taskData.request.subject)) {
                        if (s.startsWith("CN=")) {
                            hasCN = true;
                            break;
                        }
                    }
                    x500Principal = new X500Principal(hasCN
                            ? taskData.request.subject
                            : taskData.request.subject + ",CN=" + mDefaultCommonName);
                } else {
                    x500Principal = new X500Principal("CN=" + mDefaultCommonName);
                }
                // temporary self-signed identity used to sign the enrollment request
                long timeNow = System.currentTimeMillis();
                // Serial number 1, with issuer equal to subject. The validity starts and ends the
                // same fixed offset before and after now.
                JcaX509v3CertificateBuilder x509v3CertificateBuilder = new JcaX509v3CertificateBuilder(
                        x500Principal,
                        BigInteger.ONE,
                        new Date(timeNow - 50065408L),
                        new Date(timeNow + 50065408L),
                        x500Principal,
                        publicKey);
                // Unlike the extensions requested below, this certificate also carries
                // keyCertSign.
                x509v3CertificateBuilder.addExtension(
                        X509Extension.keyUsage,
                        false,
                        new KeyUsage(KeyUsage.digitalSignature
                                | KeyUsage.keyEncipherment
                                | KeyUsage.dataEncipherment
                                | KeyUsage.keyCertSign));
                X509CertificateHolder x509CertificateHolder = x509v3CertificateBuilder.build(signer);
                identity = new JcaX509CertificateConverter().getCertificate(x509CertificateHolder);
            }

            // The subject and key come from the identity: the temporary certificate on enrollment,
            // the current certificate on renewal. A renewal therefore requests the same subject
            // and key.
            PKCS10CertificationRequestBuilder pkcs10CertificationRequestBuilder = new JcaPKCS10CertificationRequestBuilder(
                    identity.getSubjectX500Principal(),
                    identity.getPublicKey());
            pkcs10CertificationRequestBuilder.addAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                    new DERPrintableString(password));

            // clientAuth is always requested. APP adds serverAuth and VPN adds ipsecUser. The
            // first usage starting with "EAP-" adds both EAP purposes once.
            Vector<KeyPurposeId> keyPurposeIds = new Vector<>(Arrays.asList(new KeyPurposeId[] {}));
            keyPurposeIds.add(KeyPurposeId.id_kp_clientAuth);
            if (taskData.usages != null) {
                if (taskData.usages.contains("APP")) {
                    keyPurposeIds.add(KeyPurposeId.id_kp_serverAuth);
                }
                if (taskData.usages.contains("VPN")) {
                    keyPurposeIds.add(KeyPurposeId.id_kp_ipsecUser);
                }
                for (String usage : taskData.usages) {
                    if (usage.startsWith("EAP-")) {
                        keyPurposeIds.add(KeyPurposeId.id_kp_eapOverPPP);
                        keyPurposeIds.add(KeyPurposeId.id_kp_eapOverLAN);
                        break;
                    }
                }
            }

            GeneralNamesBuilder generalNamesBuilder = new GeneralNamesBuilder();
            generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, mMulticastHostName));
            // Example: a record named "wifi cert" gets mUriPrefix followed by "wifi%20cert".
            generalNamesBuilder.addName(new GeneralName(
                    GeneralName.uniformResourceIdentifier,
                    mUriPrefix + Uri.encode(data.name)));

            X509ExtensionsGenerator x509ExtensionsGenerator = new X509ExtensionsGenerator();
            x509ExtensionsGenerator.addExtension(
                    X509Extension.keyUsage,
                    false,
                    new KeyUsage(KeyUsage.digitalSignature
                            | KeyUsage.keyEncipherment
                            | KeyUsage.dataEncipherment));
            x509ExtensionsGenerator.addExtension(
                    X509Extension.extendedKeyUsage,
                    false,
                    new ExtendedKeyUsage(keyPurposeIds));
            x509ExtensionsGenerator.addExtension(
                    X509Extension.subjectAlternativeName,
                    false,
                    generalNamesBuilder.build());
            pkcs10CertificationRequestBuilder.addAttribute(
                    PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    x509ExtensionsGenerator.generate());
            // Signed with the same signer as the identity, so the request's signature matches the
            // key it carries.
            PKCS10CertificationRequest pkcs10CertificationRequest = pkcs10CertificationRequestBuilder.build(signer);

            if (DEBUG) Log.d(TAG, "SCEP enrol: alias = " + data.name + ", state = " + data.state);

            // The response is pending, failure, or success with a certificate store, and each case
            // is handled below.
            enrollmentResponse = client.enrol(identity, privateKey, pkcs10CertificationRequest, profile);
        } else {
            // Restores every input of the original request, including the generated private key,
            // which is stored nowhere else before success.
            try {
                ScepTransactionData scepTransactionData = new ScepTransactionData(transactionData);
                url = scepTransactionData.url;
                identity = scepTransactionData.identity;
                privateKey = scepTransactionData.privateKey;
                profile = scepTransactionData.profile;
                fingerprintAlgorithm = scepTransactionData.fingerprintAlgorithm;
                fingerprint = scepTransactionData.fingerprint;
                lastCertFingerprint = scepTransactionData.lastCertFingerprint;

                CertificateVerifier certificateVerifier;
                if (TextUtils.isEmpty(fingerprint)) {
                    certificateVerifier = new OptimisticCertificateVerifier();
                } else {
                    MessageDigest md = MessageDigest.getInstance(
                            !TextUtils.isEmpty(fingerprintAlgorithm) ? fingerprintAlgorithm : DEFAULT_FINGERPRINT_ALGORITHM);
                    byte[] digest = Hex.decodeHex(fingerprint.toCharArray());
                    certificateVerifier = new MessageDigestCertificateVerifier(md, digest);
                }

                if (DEBUG) Log.d(TAG, "SCEP connect: alias = " + data.name + ", url = " + url + ", fingerprint = " + fingerprintAlgorithm + ":" + fingerprint);

                Client client = new Client(url, certificateVerifier);

                CertStore caCertStore = client.getCaCertificate(profile);
                issuer = mCertStoreInspectorFactory.getInstance(caCertStore).getIssuer();

                if (DEBUG) Log.d(TAG, "SCEP poll: alias = " + data.name + ", state = " + data.state);

                X500Principal x500Principal = identity.getSubjectX500Principal();
                // A poll must use the same identity and transaction id as the original request.
                enrollmentResponse = client.poll(identity, privateKey, x500Principal, scepTransactionData.transactionId, profile);
            } catch (Exception e) {
                Log.w(TAG, "SCEP: alias = " + data.name + ", transaction pending due to exception", e);
                mCertificateAccess.updateTask(data.id, data.taskId, taskState, data.state, SystemClock.elapsedRealtime() + SCEP_POLL_INTERVAL_MILLIS);
                return;
            }
        }

        if (enrollmentResponse.isPending()) {
            if (DEBUG) Log.d(TAG, "SCEP: alias = " + data.name + ", result = pending");

            // Serialized so the next poll, possibly after a restart, can finish the transaction
            // with the same key.
            transactionData = new ScepTransactionData(
                    enrollmentResponse.getTransactionId(),
                    url,
                    identity,
                    privateKey,
                    profile,
                    fingerprintAlgorithm,
                    fingerprint,
                    lastCertFingerprint
            ).toBase64String();

            taskState.put("transactionData", transactionData);

            // The transaction id is also stored as readable details for callers of the binder.
            taskState.put("details", new JSONObject()
                    .put("transactionId", enrollmentResponse.getTransactionId().toString()));

            mCertificateAccess.updateTask(data.id, data.taskId, taskState, data.state, SystemClock.elapsedRealtime() + SCEP_POLL_INTERVAL_MILLIS);
            return;
        } else if (enrollmentResponse.isFailure()) {
            String failInfo = enrollmentResponse.getFailInfo().toString();
            Log.e(TAG, "SCEP: alias = " + data.name + ", result = " + failInfo);

            // State is set before the refresh. If no key store exists, checkValidity then keeps
            // ERROR. If one exists, as in a renewal, the state is re-derived from its expiry.
            // keepTaskState keeps the failInfo details.
            data.state = CertificateData.CertificateState.ERROR;
            data.taskState = new JSONObject().put("details", new JSONObject().put("error", new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("failInfo", failInfo)));
            doRefreshState(data, true, true);
            return;
        }

        // Clears the task before any certificate is stored. If no row is updated, the issued
        // certificate is dropped.
        if (mCertificateAccess.updateTask(data.id, data.taskId, null, data.state, null) <= 0) {
            Log.e(TAG, "SCEP: alias = " + data.name + ", result = transaction aborted due to new task");
            return;
        }

        CertificateKeyStore newKeyStore = new CertificateKeyStore(data.id);
        CertStore certStore = enrollmentResponse.getCertStore();
        Certificate[] chain = certStore.getCertificates(null).toArray(new Certificate[0]);
        // The first certificate in the returned store is taken as the issued one.
        Certificate cert = chain[0];
        // Getting back the certificate being renewed counts as no renewal: the state is refreshed
        // with delay set and nothing is stored.
        if (!TextUtils.isEmpty(lastCertFingerprint) && lastCertFingerprint.equals(
                new String(Hex.encodeHex(MessageDigest.getInstance(STRONG_FINGERPRINT_ALGORITHM).digest(cert.getEncoded()))))) {
            Log.w(TAG, "SCEP: alias = " + data.name + ", result = duplicated certificate returned");
            doRefreshState(data, true);
            return;
        }
        newKeyStore.setCaCertificate(data.name, issuer);
        newKeyStore.setKeyPair(data.name, privateKey, chain);
        // The info's notAfter is what checkValidity reads later.
        newKeyStore.info = new CertificateKeyStore.Info((X509Certificate)cert);

        if (DEBUG) Log.d(TAG, "SCEP: alias = " + data.name + ", result = succeeded");

        // The insert returns row ids. A non-positive first id throws, which the caller handles:
        // doEnroll sets ERROR and doRenew refreshes with delay.
        if (mCertificateAccess.insertKeyStore(newKeyStore)[0] <= 0) {
            throw new Exception("database error");
        }
        taskState.put("delayRefresh", true);
        // Due now, so the next loop pass runs doSync, which reads delayRefresh.
        mCertificateAccess.updateTask(data.id, data.taskId, taskState, CertificateData.CertificateState.SYNCING, SystemClock.elapsedRealtime());
    }

    /**
     * Holds everything needed to poll a pending SCEP transaction, and converts it to and from a
     * base64 string of Java-serialized objects.
     */
    private static class ScepTransactionData {

        public final TransactionId transactionId;

        public final URL url;

        public final X509Certificate identity;

        public final PrivateKey privateKey;

        public final String profile;

        public final String fingerprintAlgorithm;

        public final String fingerprint;

        public final String lastCertFingerprint;

        public ScepTransactionData(TransactionId transactionId, URL url, X509Certificate identity, PrivateKey privateKey, String profile, String fingerprintAlgorithm, String fingerprint, String lastCertFingerprint) {
            this.transactionId = transactionId;
            this.url = url;
            this.identity = identity;
            this.privateKey = privateKey;
            this.profile = profile;
            this.fingerprintAlgorithm = fingerprintAlgorithm;
            this.fingerprint = fingerprint;
            this.lastCertFingerprint = lastCertFingerprint;
        }

        /**
         * Reads the fields in the exact order toBase64String writes them. Changing the order or a
         * type in either method breaks reading transactions that were already saved. The stream is
         * closed even when a read fails.
         */
        public ScepTransactionData(String base64String) throws ClassNotFoundException, IOException {
            byte[] byteArray = Base64.decode(base64String, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            try {
                transactionId = (TransactionId)objectInputStream.readObject();
                url = (URL)objectInputStream.readObject();
                identity = (X509Certificate)objectInputStream.readObject();
                privateKey = (PrivateKey)objectInputStream.readObject();
                profile = (String)objectInputStream.readObject();
                fingerprintAlgorithm = (String)objectInputStream.readObject();
                fingerprint = (String)objectInputStream.readObject();
                lastCertFingerprint = (String)objectInputStream.readObject();
            } finally {
                objectInputStream.close();
            }
        }

        public String toBase64String() throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(transactionId);
            objectOutputStream.writeObject(url);
            objectOutputStream.writeObject(identity);
            objectOutputStream.writeObject(privateKey);
            objectOutputStream.writeObject(profile);
            objectOutputStream.writeObject(fingerprintAlgorithm);
            objectOutputStream.writeObject(fingerprint);
            objectOutputStream.writeObject(lastCertFingerprint);
            // Flushed and closed before toByteArray, so every written byte is in the buffer before
            // encoding.
            objectOutputStream.flush();
            objectOutputStream.close();
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        }

    }

}
