/*
 * Runs a bound Android service that keeps a device license token current and reports the resulting
 * license state over a binder interface. onCreate loads the server URL, client credential, local
 * signing keys and a CA-based certificate validator from resources, then starts a refresh thread
 * and blocks until that thread publishes a first state. The refresh thread verifies any stored or
 * newly fetched JWT, derives a LicenseState from its expiry and the platform key id, and posts
 * device-signature token requests to the license server when activation or renewal is due. Binder
 * calls and the thread share the state, token, claims and open connection under mLock, which also
 * carries the wake-up signals between them.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.LicenseState;
import com.norrelio.adapi.license.DeviceSignatureProto;
import com.norrelio.adapi.license.GrantTypeProto;
import com.norrelio.adapi.license.TokenRequestProto;
import com.norrelio.adapi.license.TokenResponseProto;
import com.norrelio.adapi.license.TokenTypeProto;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.JsonStringFunction;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManagerService extends android.app.Service {
    private static final String TAG = "LicenseManagerService";
    private static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 30000; // milliseconds
    private static final int DEFAULT_HTTP_READ_TIMEOUT = 30000; // milliseconds
    private static final long REFRESH_THREAD_INIT_TIMEOUT_MILLIS = 5000L; // milliseconds
    private static final long REFRESH_THREAD_JOIN_TIMEOUT_MILLIS = 30000L; // milliseconds
    /**
     * 60000 ms times 60 gives 3,600,000 ms, the longest the refresh thread sleeps between passes
     * unless notified.
     */
    private static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 60000L * 60; // 1 hour
    /**
     * Converted to 30 * 86,400,000 = 2,592,000,000 ms; a token with less time left than that is
     * put into RENEWING.
     */
    private static final int DEFAULT_RENEWAL_DAYS_BEFORE_EXPIRATION = 30; // days
    /**
     * SIM slot indices 0 to 3 are probed for IMEI or MEID values.
     */
    private static final int MAX_SIM_SLOTS = 4;
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = false;

    /**
     * Guards every mutable field below and doubles as the monitor for wait/notifyAll between
     * binder calls, onCreate, onDestroy and the refresh thread.
     */
    private final Object mLock = new Object();
    private SignageServiceApp mApp;
    private SharedPreferences mCommonSettings;
    private String mPlatformKeyId;
    private URL mLicenseServerURL;
    private String mLicenseClientCredential;
    /**
     * Key id mapped to decoded key bytes, read as an HMAC secret or as an X.509-encoded public key
     * depending on the token's algorithm.
     */
    private Map<String, byte[]> mLicenseSigningKeys;
    private CertPathValidator mLicenseValidator;
    private PKIXParameters mLicenseValidatorParameters;
    private CertificateFactory mCertificateFactory;
    private X509Certificate mLicenseCACertificate;
    /**
     * CN values of the CA subject, sent to the server as accepted keys alongside the local key
     * ids.
     */
    private Set<String> mLicenseCACommonNames;

    private Thread mRefreshThread;
    /**
     * Set by onDestroy; the refresh thread leaves its loop when it sees it.
     */
    private boolean mDestroyed;
    /**
     * Last token that passed verification; it is also persisted under "licenseToken" so the next
     * start can re-verify it.
     */
    private String mLicenseToken;
    private Claims mLicenseClaims;
    private LicenseState mLicenseState;
    /**
     * Kept in a field only while a request is being prepared or sent, so onDestroy can disconnect
     * it from another thread.
     */
    private HttpURLConnection mLicenseServerConnection;

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (SignageServiceApp) this.getApplication();
        mCommonSettings = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);

        mPlatformKeyId = mApp.getPlatformKeyId();

        // A malformed URL leaves the field null, so each later connection attempt throws during
        // setup and is logged as "cannot prepare server connection".
        try {
            mLicenseServerURL = new URL(getString(R.string.license_server_url));
        } catch (MalformedURLException e) {
            mLicenseServerURL = null;
        }

        mLicenseClientCredential = getString(R.string.license_client_credential);

        mLicenseSigningKeys = getLicenseSigningKeys();

        // Any failure here is only logged, and the fields after the failing step keep their
        // default null values.
        try {
            mCertificateFactory = CertificateFactory.getInstance("X.509");
            mLicenseCACertificate = (X509Certificate) mCertificateFactory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(getString(R.string.license_cacert), Base64.DEFAULT)));
            // Collects the CN values of the CA subject; they are later advertised in every token
            // request.
            mLicenseCACommonNames = new HashSet<>(new X509Principal(
                    mLicenseCACertificate.getSubjectX500Principal().getEncoded()).getValues(X509Name.CN));
            mLicenseValidator = CertPathValidator.getInstance("PKIX");
            // The CA certificate is the sole trust anchor, and revocation checks are off, so path
            // validation needs no network access.
            mLicenseValidatorParameters = new PKIXParameters(Collections.singleton(new TrustAnchor(mLicenseCACertificate, null)));
            mLicenseValidatorParameters.setRevocationEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "unable to build certifiate validator");
        }

        mDestroyed = false;
        mLicenseToken = null;
        mLicenseClaims = null;
        mLicenseState = LicenseState.UNKNOWN;
        // State is reset to UNKNOWN before the thread starts so the wait loop below can tell when
        // the thread has finished its first pass.
        mRefreshThread = new Thread(this::refreshThreadProc, TAG);
        mLicenseServerConnection = null;
        mRefreshThread.start();
        synchronized (mLock) {
            // Returns once the thread sets any state other than UNKNOWN or stops; each wait times
            // out after 5 s to recheck isAlive, and interrupts are ignored so the loop just
            // retries.
            while (mRefreshThread.isAlive() && mLicenseState == LicenseState.UNKNOWN) {
                try {
                    mLock.wait(REFRESH_THREAD_INIT_TIMEOUT_MILLIS);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnecting under the lock aborts a request in flight, and notifyAll wakes the thread
        // from its interval wait so it sees mDestroyed and exits.
        synchronized (mLock) {
            if (mLicenseServerConnection != null) {
                mLicenseServerConnection.disconnect();
            }
            mDestroyed = true;
            mLock.notifyAll();
        }
        try {
            // Waits at most 30 s for the thread; a thread still running afterwards is left to
            // finish on its own.
            mRefreshThread.join(REFRESH_THREAD_JOIN_TIMEOUT_MILLIS);
        } catch (Exception e) {
        }
    }

    /**
     * Routes each binder method to the matching private method; JSON-returning calls go through
     * JsonStringFunction, and getState returns the enum directly.
     */
    private final ILicenseManager.Stub mBinder = new ILicenseManager.Stub() {

        @Override
        public String getStatus() throws RemoteException {
            return JsonStringFunction.create(LicenseManagerService.this::getStatus).get();
        }

        @Override
        public String getDeviceSignature() throws RemoteException {
            return JsonStringFunction.create(LicenseManagerService.this::getDeviceSignature).get();
        }

        @Override
        public String activate(String arguments) throws RemoteException {
            // The cast picks the JSONObject-argument form of create so the incoming argument
            // string is passed to activate.
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) LicenseManagerService.this::activate).apply(arguments);
        }

        @Override
        public String renew(String arguments) throws RemoteException {
            return JsonStringFunction.create((JsonStringFunction.FunctionOfJsonObject) LicenseManagerService.this::renew).apply(arguments);
        }

        @Override
        public LicenseState getState() throws RemoteException {
            return LicenseManagerService.this.getState();
        }

        @Override
        public int getRemoteVersion() throws RemoteException {
            return 20210617;
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*
     * ILicenseManager interface implementation
     */

    private JSONObject getStatus() throws JSONException {
        // If no claims have been verified, the issuer value is null, and org.json's put removes a
        // key given a null value, so "x-issuer" is left out.
        synchronized (mLock) {
            return new JSONObject()
                    .put("x-platformKey", mPlatformKeyId)
                    .put("x-issuer", mLicenseClaims == null ? null : mLicenseClaims.getIssuer())
                    .put("state", mLicenseState.name());
        }
    }

    private JSONObject getDeviceSignature() throws JSONException, InvalidProtocolBufferException {
        // The protobuf message is printed as compact JSON and then parsed back into a JSONObject
        // for the binder reply.
        JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();
        return new JSONObject(printer.print(getDeviceSignatureProto()));
    }

    /**
     * Combines fixed build and player fields with network hardware addresses and IMEI numbers;
     * each optional source is read inside its own try so a failure leaves that part empty rather
     * than failing the whole signature.
     */
    private DeviceSignatureProto getDeviceSignatureProto() {
        DeviceSignatureProto.Builder deviceSignatureBuilder = DeviceSignatureProto.newBuilder()
                .setManufacturer(BuildCompat.ADAPI.MANUFACTURER)
                .setModelName(BuildCompat.ADAPI.MODEL_NAME)
                .setDevice(android.os.Build.DEVICE)
                .setSerialNumber(BuildCompat.ADAPI.getRealSerialNumber(this))
                .setPlatform(BuildCompat.ADAPI.PLATFORM)
                .setRelease(BuildCompat.ADAPI.RELEASE)
                .setArch(BuildCompat.ADAPI.ARCH)
                .setPlayerId(BuildCompat.ADAPI.getPlayerId(this))
                .setFirmwareVersion(BuildCompat.ADAPI.FIRMWARE_VERSION)
                .setSoftwareVersion(BuildCompat.ADAPI.getSoftwareVersion(this));
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                String networkInterfaceName = networkInterface.getName();
                byte[] networkInterfaceHardwareAddress = networkInterface.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped, as are
                // empty ones; bytes 0x0a, 0x1b become "0A:1B".
                if (networkInterfaceHardwareAddress != null) {
                    if (networkInterfaceHardwareAddress.length > 0) {
                        deviceSignatureBuilder.putHardwareAddresses(networkInterfaceName,
                                BaseEncoding.base16().upperCase().withSeparator(":", 2).encode(networkInterfaceHardwareAddress));
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            // Any exception here, such as a SecurityException when phone-state permission is
            // missing, leaves the IMEI list partial or empty.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Picks the call by SDK level: getImei(slot) from O, getDeviceId(slot) from M, and the
            // single-slot getDeviceId before that; null or empty values are not added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (int i = 0; i < MAX_SIM_SLOTS; i++) {
                    String deviceImeiOrMeid = telephonyManager.getImei(i);
                    if (!TextUtils.isEmpty(deviceImeiOrMeid))
                        deviceSignatureBuilder.addImeiNumbers(deviceImeiOrMeid);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < MAX_SIM_SLOTS; i++) {
                    String deviceImeiOrMeid = telephonyManager.getDeviceId(i);
                    if (!TextUtils.isEmpty(deviceImeiOrMeid))
                        deviceSignatureBuilder.addImeiNumbers(deviceImeiOrMeid);
                }
            } else {
                String deviceImeiOrMeid = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(deviceImeiOrMeid))
                    deviceSignatureBuilder.addImeiNumbers(deviceImeiOrMeid);
            }
        } catch (Exception e) {
        }
        return deviceSignatureBuilder.build();
    }

    private JSONObject activate(JSONObject arguments) throws JSONException {
        synchronized (mLock) {
            // Only a state that is not yet activated moves to ACTIVATING; notifyAll wakes the
            // refresh thread from its interval wait so it sends a request right away.
            if (!mLicenseState.activated) {
                mLicenseState = LicenseState.ACTIVATING;
                mLock.notifyAll();
            }
            return getStatus();
        }
    }

    private JSONObject renew(JSONObject arguments) throws JSONException {
        synchronized (mLock) {
            // The reverse of activate: only an activated state moves to RENEWING, which also makes
            // the thread send a request on waking.
            if (mLicenseState.activated) {
                mLicenseState = LicenseState.RENEWING;
                mLock.notifyAll();
            }
            return getStatus();
        }
    }

    private LicenseState getState() {
        synchronized (mLock) {
            return mLicenseState;
        }
    }

    private Map<String, byte[]> getLicenseSigningKeys() {
        // Ids and values are paired by index, so the values array must have at least as many
        // entries as the ids array or get throws; a repeated id keeps its last value.
        List<String> licenseSigningKeyIds = Arrays.asList(getResources().getStringArray(R.array.license_signing_key_ids));
        List<String> licenseSigningKeyValues = Arrays.asList(getResources().getStringArray(R.array.license_signing_key_values));
        Map<String, byte[]> licenseSigningKeyMap = new HashMap<>();
        for (int i = 0; i < licenseSigningKeyIds.size(); i++) {
            licenseSigningKeyMap.put(licenseSigningKeyIds.get(i), Base64.decode(licenseSigningKeyValues.get(i), Base64.DEFAULT));
        }
        return licenseSigningKeyMap;
    }

    /**
     * Gives JJWT the key to check a token signature and records in mSignerTitles which audiences
     * that signer may grant; the caller compares the token's audience against this set.
     */
    private class SigningKeyResolverImpl implements SigningKeyResolver {
        public final Set mSignerTitles = new HashSet();

        @Override
        public Key resolveSigningKey(JwsHeader header, Claims claims) {
            return resolvingSigningKey(header);
        }

        @Override
        public Key resolveSigningKey(JwsHeader header, String plaintext) {
            return resolvingSigningKey(header);
        }

        private Key resolvingSigningKey(JwsHeader header) {
            Key signingKey = null;
            // Cleared on every resolution so titles from a previous token cannot carry over.
            mSignerTitles.clear();
            try {
                // forName throws on an unknown algorithm name, which the outer catch turns into a
                // null key and so a rejected token.
                SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.forName(header.getAlgorithm());
                if (!signatureAlgorithm.isHmac()) {
                    try {
                        @SuppressWarnings("unchecked")
                        List<String> x5c = (List<String>) header.get(JwsHeader.X509_CERT_CHAIN);
                        // A non-HMAC token that carries an x5c chain is checked against the CA
                        // only; without a chain it falls through to the key-id lookup below.
                        if (x5c != null && x5c.size() > 0) {
                            List<X509Certificate> certChain = new ArrayList<>();
                            for (String certItem : x5c) {
                                certChain.add((X509Certificate) mCertificateFactory.generateCertificate(
                                        new ByteArrayInputStream(Base64.decode(certItem, Base64.DEFAULT))));
                            }
                            // validate at the CA expiry date at the latest
                            Date validationDate = new Date();
                            Date licenseCACertificateExpireDate = mLicenseCACertificate.getNotAfter();
                            // For example, if the CA expired yesterday, the chain is checked as of
                            // the CA's notAfter time instead of now.
                            mLicenseValidatorParameters.setDate(validationDate.after(licenseCACertificateExpireDate)
                                    ? licenseCACertificateExpireDate : validationDate);
                            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) mLicenseValidator
                                    .validate(mCertificateFactory.generateCertPath(certChain), mLicenseValidatorParameters);
                            X509Principal principal = new X509Principal(certChain.get(0).getSubjectX500Principal().getEncoded());
                            // Title (T) attributes from the leaf certificate's subject become the
                            // audiences this signer may grant.
                            mSignerTitles.addAll(principal.getValues(X509Name.T));
                            // The validated result's public key is the leaf certificate's key,
                            // used to check the token signature.
                            return result.getPublicKey();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "unable to validate signer certificate", e);
                        return null;
                    }
                }
                // Reached for HMAC tokens and for asymmetric tokens without a chain; a missing or
                // unknown kid yields null from the map and the token is rejected.
                String keyId = header.getKeyId();
                byte[] keyValue = mLicenseSigningKeys.get(keyId);
                if (keyValue == null) {
                    Log.e(TAG, "unable to resolve signing key, keyId = " + keyId);
                    return null;
                }
                // HMAC keys use the raw bytes as the secret; RSA and EC keys are parsed as X.509
                // SubjectPublicKeyInfo bytes, and any other family leaves signingKey null.
                if (signatureAlgorithm.isHmac()) {
                    signingKey = new SecretKeySpec(keyValue, signatureAlgorithm.getJcaName());
                } else if (signatureAlgorithm.isRsa()) {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    signingKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyValue));
                } else if (signatureAlgorithm.isEllipticCurve()) {
                    KeyFactory keyFactory = KeyFactory.getInstance("EC");
                    signingKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyValue));
                }
                if (signingKey == null) {
                    Log.e(TAG, "unable to resolve signing key, algorithm = " + signatureAlgorithm);
                    return null;
                }
                // A key from the local table permits only this app's own package name as audience.
                mSignerTitles.add(getPackageName());
            } catch (Exception e) {
                Log.e(TAG, "unable to resolve signing key", e);
                return null;
            }
            return signingKey;
        }
    }

    private void refreshThreadProc() {
        Log.d(TAG, "refresh thread started");

        JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();
        JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
        // Starts with the persisted token so the first pass re-verifies it before any state is
        // reported.
        String cachedLicenseToken = mCommonSettings.getString("licenseToken", null);

        // true until a token request has been attempted in the current renewal round
        boolean mustRenew = true;

        // Each pass verifies a pending token, recomputes the state, signals waiters, may wait, and
        // may then send one token request.
        while (true) {
            byte[] requestBody = null;
            synchronized (mLock) {
                if (cachedLicenseToken != null) {
                    try {
                        // A pending token identical to the accepted one is not parsed again.
                        if (!cachedLicenseToken.equals(mLicenseToken)) {
                            SigningKeyResolverImpl signingKeyResolver = new SigningKeyResolverImpl();
                            // Besides the signature, the parser requires the audience to equal the
                            // package name and the playerId claim to match this device; JJWT also
                            // rejects an expired token, which leaves the previous token in place.
                            Jws<Claims> claimsJws = Jwts.parserBuilder()
                                    .setSigningKeyResolver(signingKeyResolver)
                                    .requireAudience(getPackageName())
                                    .require("playerId", BuildCompat.ADAPI.getPlayerId(this)).build().parseClaimsJws(cachedLicenseToken);
                            Claims claims = claimsJws.getBody();
                            if (!signingKeyResolver.mSignerTitles.contains(claims.getAudience())) {
                                throw new IllegalArgumentException("invalid signer for audience: " + claims.getAudience());
                            }
                            if (DEBUG)
                                Log.d(TAG, "update license token");
                            // commit writes the token synchronously before it is adopted in
                            // memory.
                            mCommonSettings.edit().putString("licenseToken", cachedLicenseToken).commit();
                            mLicenseToken = cachedLicenseToken;
                            mLicenseClaims = claims;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "invalid license token", e);
                    }
                    // Cleared whether the token was accepted or rejected, so a bad token is tried
                    // only once.
                    cachedLicenseToken = null;
                }
                if (mLicenseToken != null) {
                    Date licenseExpiryTemp = mLicenseClaims.getExpiration();
                    // A token with no exp claim counts as never expiring and stays ACTIVATED.
                    long licenseTimeLeft = licenseExpiryTemp == null ? Long.MAX_VALUE : licenseExpiryTemp.getTime() - System.currentTimeMillis();
                    // For example, an expiry 10 days ahead leaves 864,000,000 ms, not above
                    // 2,592,000,000, so the state becomes RENEWING; an expiry already passed gives
                    // EXPIRED unless the platform key id is not "unknown".
                    if (licenseTimeLeft > DEFAULT_RENEWAL_DAYS_BEFORE_EXPIRATION * 86400000L) {
                        mLicenseState = LicenseState.ACTIVATED;
                    } else if (licenseTimeLeft > 0L) {
                        mLicenseState = LicenseState.RENEWING;
                    } else {
                        if (!mPlatformKeyId.equals("unknown")) {
                            mLicenseState = LicenseState.ACTIVATED;
                        } else {
                            mLicenseState = LicenseState.EXPIRED;
                        }
                    }
                } else {
                    // Without any verified token, a known platform key id still counts as
                    // ACTIVATED; otherwise the device is in TRIAL.
                    if (!mPlatformKeyId.equals("unknown")) {
                        mLicenseState = LicenseState.ACTIVATED;
                    } else {
                        mLicenseState = LicenseState.TRIAL;
                    }
                }
                // Wakes onCreate, which waits for the first state other than UNKNOWN.
                mLock.notifyAll();
                if (mDestroyed) {
                    break;
                }
                // Skips the wait only when RENEWING and no request has been tried this round, so a
                // failed renewal is retried after an interval rather than in a tight loop.
                if (mLicenseState != LicenseState.RENEWING || !mustRenew) {
                    try {
                        // Ends on timeout, on notify from activate, renew or onDestroy, or
                        // spuriously; the state check below decides what follows.
                        mLock.wait(DEFAULT_REFRESH_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                    }
                    if (mDestroyed) {
                        break;
                    }
                    // ACTIVATING or RENEWING goes on to send a request; any other state starts a
                    // new round and recomputes the state.
                    switch (mLicenseState) {
                        case ACTIVATING:
                        case RENEWING:
                            break;
                        default:
                            mustRenew = true;
                            continue;
                    }
                }
                try {
                    // The request lists the CA CNs and local key ids as accepted keys; the
                    // connection is configured here but not opened, so no network I/O happens
                    // under the lock.
                    requestBody = printer.print(TokenRequestProto.newBuilder()
                            .setGrantType(GrantTypeProto.device_signature)
                            .setDeviceSignature(getDeviceSignatureProto())
                            .setScope(getPackageName())
                            .addAllAcceptKeys(mLicenseCACommonNames)
                            .addAllAcceptKeys(mLicenseSigningKeys.keySet())
                            .build()).getBytes(StandardCharsets.UTF_8);
                    mLicenseServerConnection = (HttpURLConnection) mLicenseServerURL.openConnection();
                    mLicenseServerConnection.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
                    mLicenseServerConnection.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
                    mLicenseServerConnection.setUseCaches(false);
                    mLicenseServerConnection.setDoInput(true);
                    mLicenseServerConnection.setDoOutput(true);
                    mLicenseServerConnection.setRequestMethod("POST");
                    // The client credential string is sent as HTTP Basic authorization,
                    // Base64-encoded without line breaks.
                    mLicenseServerConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(mLicenseClientCredential.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    mLicenseServerConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    mLicenseServerConnection.setRequestProperty("Accept", "application/json; application/octet-stream");
                    // Fixed-length streaming needs the exact body size, which is why the body is
                    // built before the connection is set up.
                    mLicenseServerConnection.setFixedLengthStreamingMode(requestBody.length);
                } catch (Exception e) {
                    Log.e(TAG, "cannot prepare server connection", e);
                    mLicenseServerConnection = null;
                    // A setup failure counts as an attempt, so the next pass waits before trying
                    // again.
                    mustRenew = false;
                    continue;
                }
            }
            try {
                try {
                    // Runs outside the lock so binder calls stay responsive and onDestroy can
                    // disconnect this request while it is blocked.
                    mLicenseServerConnection.connect();
                    mLicenseServerConnection.getOutputStream().write(requestBody);
                    if (mLicenseServerConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception(mLicenseServerConnection.getResponseMessage());
                    }
                    TokenResponseProto tokenResponseProto;
                    String licenseServerResponseContentType = mLicenseServerConnection.getContentType();
                    // Only the exact content type "application/octet-stream" is read as binary
                    // protobuf; any other type is parsed as JSON with unknown fields ignored.
                    if ("application/octet-stream".equals(licenseServerResponseContentType)) {
                        tokenResponseProto = TokenResponseProto.parseFrom(mLicenseServerConnection.getInputStream());
                    } else {
                        TokenResponseProto.Builder tokenResponseProtoBuilder = TokenResponseProto.newBuilder();
                        try (InputStreamReader licenseServerResponseStreamReader = new InputStreamReader(mLicenseServerConnection.getInputStream(), StandardCharsets.UTF_8)) {
                            parser.merge(licenseServerResponseStreamReader, tokenResponseProtoBuilder);
                        }
                        tokenResponseProto = tokenResponseProtoBuilder.build();
                    }
                    if (tokenResponseProto.getTokenType() != TokenTypeProto.JWT) {
                        throw new IllegalArgumentException("invalid token type");
                    }
                    if (!tokenResponseProto.getScope().equals(getPackageName())) {
                        throw new IllegalArgumentException("invalid scope");
                    }
                    // The token is not adopted yet; the next pass verifies it like a stored token
                    // before replacing the current one.
                    cachedLicenseToken = tokenResponseProto.getAccessToken();
                } catch (Throwable e) {
                    // Catching Throwable means any failure, including a disconnect from onDestroy,
                    // is only logged and the loop goes on.
                    Log.e(TAG, "cannot get license token", e);
                }
            } finally {
                // Always releases and clears the connection so onDestroy never disconnects a
                // finished request.
                mLicenseServerConnection.disconnect();
                mLicenseServerConnection = null;
            }
            // Marks this round's attempt as made, whether it succeeded or not.
            mustRenew = false;
        }

        // Reached only through the breaks taken once mDestroyed is set.
        if (DEBUG)
            Log.d(TAG, "refresh thread stopped");
    }
}
