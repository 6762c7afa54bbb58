/*
 * Stores one PKCS12 key store per row, linked by dataId to a CertificateData row, so one
 * certificate can have several key store rows. Entries use prefixed aliases: CA certificates sit
 * under CA_ plus the alias and the user key pair under USER_ plus the alias, and user lookups fall
 * back to the bare alias. Room persists the key store through the nested TypeConverters as
 * password-protected PKCS12 bytes. The embedded Info keeps a certificate's subject, issuer,
 * validity dates and serial number in separate columns for listing.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deleting a certificate row removes its key stores with it; the (dataId, id) index serves lookups
 * that filter by dataId and then use id.
 */
@Entity(tableName = CertificateKeyStore.TABLE_NAME,
        foreignKeys = {
                @ForeignKey(entity = CertificateData.class,
                        parentColumns = "id", childColumns = "dataId",
                        onUpdate = ForeignKey.CASCADE,
                        onDelete = ForeignKey.CASCADE)
        },
        indices = {
                @Index(value = {"dataId", "id"})
        })
public class CertificateKeyStore {
    public static final String TABLE_NAME = "CertificateKeyStore";

    private static final String CA_PREFIX = "CA_";
    private static final String USER_PREFIX = "USER_";
    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String KEYSTORE_PROVIDER = "BC";
    private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
    private static final String KEYENTRY_PASSWORD = "KEYENTRY_PASSWORD";

    // Returns null when the PKCS12 type or the provider named BC is not available.
    private static KeyStore createKeyStore() {
        try {
            return KeyStore.getInstance(KEYSTORE_TYPE, KEYSTORE_PROVIDER);
        } catch (Exception ignored) {}
        return null;
    }

    @PrimaryKey(autoGenerate = true)
    public final long id;

    public final long dataId;

    @ColumnInfo(name = "keystore")
    public final KeyStore keyStore;

    @Embedded
    public Info info;

    public CertificateKeyStore(long id, long dataId, KeyStore keyStore) {
        this.id = id;
        this.dataId = dataId;
        this.keyStore = keyStore;
    }

    @Ignore
    public CertificateKeyStore(long dataId) {
        this(0, dataId, createKeyStore());
        try {
            keyStore.load(null, null);
        } catch (Exception ignored) {}
    }

    public Certificate getCaCertificate(String alias)
            throws KeyStoreException {
        return keyStore.getCertificate(CA_PREFIX + alias);
    }

    // Tries the USER_ alias first and then the bare alias: for "device" it looks up "USER_device"
    // and then "device".
    public Certificate getUserCertificate(String alias)
            throws KeyStoreException {
        Certificate certificate = keyStore.getCertificate(USER_PREFIX + alias);
        return certificate != null ? certificate : keyStore.getCertificate(alias);
    }

    public Certificate[] getUserCertificateChain(String alias)
            throws KeyStoreException {
        Certificate[] chain = keyStore.getCertificateChain(USER_PREFIX + alias);
        return chain != null ? chain : keyStore.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Uses the same entry password that setKeyPair() stores keys with, and falls back to the
        // bare alias as the certificate getters do.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(USER_PREFIX + alias, KEYENTRY_PASSWORD.toCharArray());
        return privateKey != null ? privateKey : (PrivateKey) keyStore.getKey(alias, KEYENTRY_PASSWORD.toCharArray());
    }

    public PublicKey getPublicKey(String alias)
            throws KeyStoreException {
        Certificate certificate = getUserCertificate(alias);
        return certificate == null ? null : certificate.getPublicKey();
    }

    public void setCaCertificate(String alias, Certificate certificate)
            throws KeyStoreException {
        keyStore.setEntry(CA_PREFIX + alias,
                new KeyStore.TrustedCertificateEntry(certificate), null);
    }

    public void setKeyPair(String alias, PrivateKey privateKey, Certificate[] chain)
            throws KeyStoreException {
        // Writes only under the USER_ alias, so the getters' bare-alias fallback finds only
        // entries that were placed there some other way.
        keyStore.setKeyEntry(USER_PREFIX + alias,
                privateKey, KEYENTRY_PASSWORD.toCharArray(), chain);
    }

    public static class Info {
        /**
         * Column names of the embedded Info, in the order of the first constructor's parameters.
         */
        public static final String COLUMNS = "subject, issuer, notBefore, notAfter, serialNumber";

        public final String subject;
        public final String issuer;
        public final Date notBefore;
        public final Date notAfter;
        public final BigInteger serialNumber;

        public Info(String subject, String issuer, Date notBefore, Date notAfter, BigInteger serialNumber) {
            this.subject = subject;
            this.issuer = issuer;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            this.serialNumber = serialNumber;
        }

        @Ignore
        public Info(@NonNull X509Certificate certificate) {
            // X500Principal.getName() gives the RFC 2253 string form of the distinguished name.
            this.subject = certificate.getSubjectX500Principal().getName();
            this.issuer = certificate.getIssuerX500Principal().getName();
            this.notBefore = certificate.getNotBefore();
            this.notAfter = certificate.getNotAfter();
            this.serialNumber = certificate.getSerialNumber();
        }

        /**
         * A new formatter is built on each call because SimpleDateFormat holds mutable state;
         * dates print in UTC with a literal Z. The serial number prints in lowercase hexadecimal,
         * so 255 becomes "ff". Null fields are left out, and a JSONException gives null.
         */
        public JSONObject toJson() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                JSONObject json = new JSONObject();
                json.putOpt("subject", subject);
                json.putOpt("issuer", issuer);
                if (notBefore != null) {
                    json.putOpt("notBefore", dateFormat.format(notBefore));
                }
                if (notAfter != null) {
                    json.putOpt("notAfter", dateFormat.format(notAfter));
                }
                if (serialNumber != null) {
                    json.putOpt("serialNumber", serialNumber.toString(16));
                }
                return json;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public static class TypeConverters {

        @TypeConverter
        public static KeyStore byteArrayToKeyStore(byte[] value) {
            try {
                if (value != null) {
                    KeyStore keyStore = createKeyStore();
                    keyStore.load(new ByteArrayInputStream(value), KEYSTORE_PASSWORD.toCharArray());
                    return keyStore;
                }
            } catch (Exception ignored) {}
            return null;
        }

        @TypeConverter
        public static byte[] keyStoreToByteArray(KeyStore keyStore) {
            try {
                if (keyStore != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    keyStore.store(output, KEYSTORE_PASSWORD.toCharArray());
                    return output.toByteArray();
                }
            } catch (Exception ignored) {}
            return null;
        }
    }
}
