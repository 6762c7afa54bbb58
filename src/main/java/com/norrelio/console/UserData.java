/*
 * Holds a named user and its authentication settings. These are built from JSON, checked against
 * submitted passwords or one-time codes, and written back to JSON. UserData.update checks the old
 * or reset password against the current AuthColumns, then fills a fresh AuthColumns with the next
 * sequence id, so a rejected change leaves the old settings in place. AuthColumns keeps either a
 * salted password digest or an HOTP/TOTP key with its parameters. Its verifyPassword also advances
 * HOTP counter and expiry state on success. Static helpers at the end coerce loosely typed JSON
 * values and normalize type and algorithm names.
 */
package com.norrelio.console;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    private static final String TAG = "UserData";

    public static final String TABLE_NAME = "UserData";

    public final long id;
    public final String name;

    /**
     * Replaced as a whole by update rather than edited field by field. The constructors here
     * always set it, but toJson still checks it for null because the field is public and writable.
     */
    public AuthColumns auth;


    /**
     * A new user gets an AuthColumns with sequence 0 and a null type. verifyResetPassword then
     * accepts a null old password, so the first auth change needs no old password. Until then,
     * verifyPassword fails because switching on the null type throws.
     */
    public UserData(long id, String name) {
        this.id = id;
        this.name = name;
        auth = new AuthColumns();
    }

    public UserData(String name) {
        this(0L, name);
    }

    /**
     * The name is taken only if it is a JSON string, otherwise it is null. update can still throw
     * SecurityException or IllegalArgumentException, which are runtime exceptions and need no
     * declaration.
     */
    public UserData(JSONObject user)
            throws JSONException {
        this(0L, asString(user.opt("name")));
        update(user);
    }


    /**
     * Only one change path runs per call. An "auth" object wins over a bare "password", and with
     * neither key, or with a null argument, nothing changes. On any rejection the exception leaves
     * the existing auth untouched.
     */
    public UserData update(JSONObject user) {
        if (user != null) {
            final Date now = new Date();

            final JSONObject authJson = user.optJSONObject("auth");
            final String password = asString(user.opt("password"));
            // The "oldPassword" value is checked against resetSecret when one is set, and
            // otherwise against the regular password or code.
            final String resetPassword = asString(user.opt("oldPassword"));

            if (authJson != null) {
                if (!this.auth.verifyResetPassword(resetPassword, now))
                    throw new SecurityException();

                // Building into a separate object keeps this.auth intact if the new settings throw
                // during parsing or fail the check below. The sequence id grows by one per
                // accepted change, for example 0 to 1.
                final AuthColumns auth = new AuthColumns(this.auth.sequenceId + 1L);
                auth.update(authJson, now);
                // When both keys are present, the password must verify against the new settings at
                // the same instant. For HOTP this check can already move the counter forward.
                if (password != null && !auth.verifyPassword(password, now))
                    throw new IllegalArgumentException();

                this.auth = auth;
            } else if (password != null) {
                if (!this.auth.verifyResetPassword(resetPassword, now))
                    throw new SecurityException();

                final AuthColumns auth = new AuthColumns(this.auth.sequenceId + 1L);
                auth.update(password, now);
                this.auth = auth;
            }
        }
        return this;
    }

    public JSONObject toJson() {
        return toJson(null);
    }

    /**
     * Returns the name plus the nested auth JSON, or null if building the object throws. Callers
     * must handle a null result.
     */
    public JSONObject toJson(UserAccess access) {
        try {
            final JSONObject user = new JSONObject();
            user.put("name", name);
            final AuthColumns auth = this.auth;
            if (auth != null) {
                user.put("auth", auth.toJson());
            }
            return user;
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * One complete authentication configuration together with its mutable verification state (HOTP
     * counter, expiry, lockout fields).
     */
    public static class AuthColumns {
        public AuthType type;

        /**
         * For PASSWORD this is the salted digest of the password; for HOTP/TOTP it holds the
         * decoded key bytes. It is null for NONE.
         */
        public byte[] secret;

        /**
         * A digest of a separate reset secret, made with the same salt. While it is set, update
         * accepts only this secret as "oldPassword".
         */
        public byte[] resetSecret;

        public String label;

        /**
         * Stored only when non-empty. Label and issuer, by contrast, keep empty strings.
         */
        public String qrcode;

        public String issuer;


        /**
         * Stored without the "Hmac" prefix, for example "SHA1". generateOTP adds the prefix back
         * when it creates the Mac.
         */
        public String algorithm;

        /**
         * Between 4 and 10 once parsed from JSON. A submitted code must have exactly this many
         * characters.
         */
        public Integer digits;

        /**
         * Created lazily by generateOTP and reused for later codes. resetPassword drops it so a
         * new key or algorithm takes effect.
         */
        private Mac hmac;


        /**
         * The next HOTP counter expected. toJson writes it as a decimal string, and asLong accepts
         * both strings and numbers.
         */
        public Long counter;

        /**
         * How many counters beyond counter HOTP also tries: 0 to 99, default 9.
         */
        public Integer trials;

        // HOTP: seconds a used code stays valid; TOTP: accepted look-back window in seconds
        public Integer ttl;


        /**
         * TOTP step length in seconds, at least 30.
         */
        public Integer period;


        /**
         * For HOTP with ttl above zero: until this time, the code just accepted may be used again.
         */
        public Date expirationTime;


        /**
         * Eight random bytes, fed to the digest after the password bytes.
         */
        public byte[] salt;

        public int failedPasswordAttempts;

        /**
         * resetPassword clears both lockout fields. getLockoutMillis reads lockoutBefore together
         * with lastCheckTime.
         */
        public Date lockoutBefore;


        /**
         * In this class it only feeds the FLAG_NUMERIC test in resetPassword.
         */
        public String plainPassword;

        public Date lastModifyTime;

        public Date lastCheckTime;


        /**
         * Bits stored in flags. toJson writes each bit out as its own boolean.
         */
        public static final int FLAG_SYNCED = 1;
        public static final int FLAG_STRICT = 1 << 1;
        public static final int FLAG_MANAGED = 1 << 2;
        public static final int FLAG_NUMERIC = 1 << 3;

        public int flags;

        public long sequenceId;


        public AuthColumns(long sequenceId) {
            this.sequenceId = sequenceId;
        }

        public AuthColumns() {
            this(0L);
        }

        /**
         * Clears every field to a plain password or no-auth state. The OTP branches call it with
         * null first and then set their own fields, so nothing from an earlier configuration
         * carries over.
         */
        private void resetPassword(String newPassword, Date now) {
            if (newPassword == null || newPassword.isEmpty()) {
                this.type = AuthType.NONE;
                this.plainPassword = null;
                this.hmac = null;
                this.secret = this.resetSecret = null;
                this.salt = null;
            } else {
                this.type = AuthType.PASSWORD;
                this.plainPassword = newPassword;
                this.hmac = null;
                // A fresh salt on every change makes the same password give a different digest
                // each time.
                this.randomSalt();
                this.secret = this.hashPassword(newPassword);
                this.resetSecret = null;
            }

            this.label = "";
            this.qrcode = null;
            this.issuer = "";

            this.algorithm = null;
            this.digits = null;


            this.counter = null;
            this.period = null;
            this.ttl = null;
            this.trials = null;


            this.expirationTime = null;


            this.lastModifyTime = now;
            this.failedPasswordAttempts = 0;
            this.lockoutBefore = null;
            this.lastCheckTime = null;

            // The flags are assigned, not OR-ed, which clears any earlier bits. For example,
            // "1234" gives FLAG_NUMERIC and "12a4" gives 0.
            this.flags = this.plainPassword != null &&
            this.plainPassword.matches("[0-9]+") ? FLAG_NUMERIC : 0;
        }


        public AuthColumns update(String password, Date now) {
            resetPassword(password, now);
            return this;
        }

        /**
         * A missing or unrecognized "type" becomes "" and reaches the default case, which throws.
         */
        public AuthColumns update(JSONObject authJson, Date now)
                throws IllegalArgumentException {
            switch (normalizeAuthType(authJson.opt("type"), "")) {
                case "none":
                    resetPassword(null, now);

                    // A non-empty secret contradicts "none" and is rejected.
                    if (asNonEmptyString(authJson.opt("secret")) != null)
                        throw new IllegalArgumentException();

                    break;
                case "password":
                    // A missing or empty secret makes this NONE, in which case label, qrcode and
                    // issuer keep their reset values.
                    resetPassword(asString(authJson.opt("secret")), now);
                    if (this.type != AuthType.NONE) {
                        this.label = asString(authJson.opt("label"));
                        this.qrcode = asNonEmptyString(authJson.opt("qrcode"));
                        this.issuer = asString(authJson.opt("issuer"));
                    }
                    break;
                case "hotp":
                    resetPassword(null, now);

                    this.type = AuthType.HOTP;
                    // A missing secret decodes from "" to zero bytes, which the size check below
                    // rejects.
                    this.secret = Base64.decode(asString(authJson.opt("secret"), ""), Base64.DEFAULT);

                    // 128 bits means at least 16 key bytes. A 10-byte key, at 80 bits, throws.
                    if (this.secret.length * 8 < MIN_OTP_SECRET_BITS)
                        throw new IllegalArgumentException();

                    this.label = asString(authJson.opt("label"));
                    this.qrcode = asNonEmptyString(authJson.opt("qrcode"));
                    this.issuer = asString(authJson.opt("issuer"));

                    this.algorithm = normalizeOtpAuthAlgorithm(
                            authJson.opt("algorithm"), DEFAULT_OTP_ALGORITHM
                    );
                    this.digits = asInteger(
                            authJson.opt("digits"), DEFAULT_OTP_DIGITS, MIN_OTP_DIGITS, MAX_OTP_DIGITS
                    );

                    // No bounds apply, so any long (or decimal string) is accepted as the starting
                    // counter.
                    this.counter = asLong(
                            authJson.opt("counter"), DEFAULT_HOTP_COUNTER, null, null
                    );
                    // Defaults to 0, which makes every accepted code advance the counter at once
                    // (see verifyPassword).
                    this.ttl = asInteger(
                            authJson.opt("ttl"), DEFAULT_HOTP_TTL, MIN_HOTP_TTL, null
                    );
                    this.trials = asInteger(
                            authJson.opt("trials"), DEFAULT_HOTP_TRIALS, MIN_HOTP_TRIALS, MAX_HOTP_TRIALS
                    );
                    // resetPassword left flags at 0, so OTP auth ends up exactly strict and
                    // numeric.
                    this.flags |= (FLAG_STRICT | FLAG_NUMERIC);
                    break;

                case "totp":
                    resetPassword(null, now);

                    this.type = AuthType.TOTP;
                    this.secret = Base64.decode(asString(authJson.opt("secret"), ""), Base64.DEFAULT);

                    if (this.secret.length * 8 < MIN_OTP_SECRET_BITS)
                        throw new IllegalArgumentException();

                    this.label = asString(authJson.opt("label"));
                    this.qrcode = asNonEmptyString(authJson.opt("qrcode"));
                    this.issuer = asString(authJson.opt("issuer"));

                    this.algorithm = normalizeOtpAuthAlgorithm(
                            authJson.opt("algorithm"), DEFAULT_OTP_ALGORITHM
                    );
                    this.digits = asInteger(
                            authJson.opt("digits"), DEFAULT_OTP_DIGITS, MIN_OTP_DIGITS, MAX_OTP_DIGITS
                    );
                    // Defaults to 30, and a value below 30 throws.
                    this.period = asInteger(
                            authJson.opt("period"), DEFAULT_TOTP_PERIOD, MIN_TOTP_PERIOD, null
                    );

                    // The bounds scale with the period. With period 30, ttl defaults to 30 and
                    // must lie between 30 and 3000.
                    this.ttl = asInteger(
                            authJson.opt("ttl"), this.period * DEFAULT_TOTP_TTL_MULTIPLIER,
                            this.period * MIN_TOTP_TTL_MULTIPLIER,
                            this.period * MAX_TOTP_TTL_MULTIPLIER
                    );

                    this.flags |= (FLAG_STRICT | FLAG_NUMERIC);
                    break;

                default:
                    throw new IllegalArgumentException();
            }

            // OTP types have no salt yet, so one is created before hashing. This secret uses
            // RESET_PASSWORD_HASH_ALGORITHM rather than the password digest algorithm.
            String secret = asNonEmptyString(authJson.opt("resetSecret"));
            if (secret != null) {
                if (this.type == AuthType.NONE)
                    throw new IllegalArgumentException();

                if (this.salt == null) randomSalt();
                this.resetSecret = hashPassword(secret, RESET_PASSWORD_HASH_ALGORITHM);
                this.flags |= FLAG_MANAGED;
            }

            // Strict can be switched on but never off. OTP types already carry FLAG_STRICT, so
            // "strict": false throws for them, while for a password it is accepted and ignored.
            Boolean strict = asBoolean(authJson.opt("strict"));
            if (strict != null) {
                if (strict) {
                    if (this.type == AuthType.NONE)
                        throw new IllegalArgumentException();

                    this.flags |= FLAG_STRICT;
                } else if ((this.flags & FLAG_STRICT) != 0)
                    throw new IllegalArgumentException();
            }

            return this;
        }

        /**
         * Dates are written as UTC strings with second precision, for example
         * 2000-01-02T03:04:05Z.
         */
        public JSONObject toJson() {
            final Date now = new Date();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // putOpt skips null values, so unset OTP fields are left out. Secret, resetSecret
                // and salt are never written.
                JSONObject json = new JSONObject()
                        .putOpt("type", normalizeAuthType(this.type, null))
                        .putOpt("label", this.label)
                        .putOpt("qrcode", this.qrcode)
                        .putOpt("issuer", this.issuer)

                        .putOpt("algorithm", this.algorithm)
                        .putOpt("digits", this.digits)

                        .putOpt("counter", this.counter == null ? null : this.counter.toString())
                        .putOpt("period", this.period)

                        .putOpt("ttl", this.ttl)
                        .putOpt("trials", this.trials);

                if (this.expirationTime != null)
                    json.putOpt("expirationTime", sdf.format(this.expirationTime));
                if (this.lastModifyTime != null)
                    json.putOpt("lastModifyTime", sdf.format(this.lastModifyTime));


                json.putOpt("failedPasswordAttempts", this.failedPasswordAttempts);
                if (this.lockoutBefore != null) {
                    json.putOpt("lockoutBefore", sdf.format(this.lockoutBefore));
                    // The remaining lockout time, measured from the moment of this call.
                    json.putOpt("lockoutMillis", getLockoutMillis(now));
                }
                if (this.lastCheckTime != null)
                    json.putOpt("lastCheckTime", sdf.format(this.lastCheckTime));


                json.putOpt("synced", (this.flags & FLAG_SYNCED) != 0);
                json.putOpt("strict", (this.flags & FLAG_STRICT) != 0);
                json.putOpt("managed", (this.flags & FLAG_MANAGED) != 0);
                json.putOpt("numeric", (this.flags & FLAG_NUMERIC) != 0);

                return json;
            } catch (JSONException ignored) {
                return null;
            }
        }


        /**
         * The shared static SecureRandom is locked while filling the salt.
         */
        private void randomSalt() {
            this.salt = new byte[DEFAULT_SALT_SIZE];
            synchronized (RANDOM_GENERATOR) {
                RANDOM_GENERATOR.nextBytes(this.salt);
            }
        }

        /**
         * Each byte becomes unpadded upper-case hex, so byte 0x0A adds "A" and 0xAB adds "AB". The
         * resulting text is compared as UTF-8 bytes.
         */
        private byte[] legacyHashPassword(String password) {
            StringBuffer buf = new StringBuffer();
            for (byte b : this.hashPassword(password))
                buf.append(Integer.toHexString(b & 0xFF));
            return buf.toString().toUpperCase().getBytes(StandardCharsets.UTF_8);
        }

        private byte[] hashPassword(String password) {
            return hashPassword(password, DEFAULT_PASSWORD_HASH_ALGORITHM);
        }

        /**
         * Digests the password's UTF-8 bytes, then the salt if present. Returns null when the
         * algorithm is unavailable.
         */
        private byte[] hashPassword(String password, String algorithm) {
            try {
                final MessageDigest md = MessageDigest.getInstance(algorithm);

                if (password != null)
                    md.update(password.getBytes(StandardCharsets.UTF_8));
                if (this.salt != null)
                    md.update(this.salt);

                return md.digest();
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        /**
         * Encodes the counter as 8 big-endian bytes, applies HMAC with the stored key, truncates
         * the result and reduces it to the configured number of digits.
         */
        private int generateOTP(long counter) throws GeneralSecurityException {
            if (this.hmac == null) {
                this.hmac = Mac.getInstance(this.algorithm.startsWith("Hmac") ?
                this.algorithm : ("Hmac" + this.algorithm)
                );
                this.hmac.init(new SecretKeySpec(this.secret, "RAW"));
            }

            byte[] digest = this.hmac.doFinal(
                    ByteBuffer.allocate(8).putLong(counter).array()
            );

            // dynamic truncation: the low nibble of the last byte selects a 31-bit window
            int offset = digest[digest.length - 1] & 0xF;
            // Masking the top byte with 0x7F keeps the 31-bit result non-negative.
            int otp = ((digest[offset + 0] & 0x7F) << 24)
                    | ((digest[offset + 1] & 0xFF) << 16)
                    | ((digest[offset + 2] & 0xFF) << 8)
                    | ((digest[offset + 3] & 0xFF) << 0);

            // DIGITS_POWER has entries only up to 10^9, so with digits = 10 the raw value of up to
            // 2147483647 is returned unreduced.
            if (this.digits < DIGITS_POWER.length)
                otp %= DIGITS_POWER[this.digits];
            return otp;
        }


        /**
         * Returns 0 when there is no lockout, no recorded check, or the last check lies after now
         * (clock moved back). Otherwise it returns the remaining milliseconds, never below 0.
         */
        public long getLockoutMillis(Date now) {
            if (this.lockoutBefore == null ||
                this.lastCheckTime == null ||
                this.lastCheckTime.compareTo(now) > 0
            ) return 0L;
            return Math.max(0, this.lockoutBefore.getTime() - now.getTime());
        }

        /**
         * Without a reset secret, a null password passes and any other value must pass
         * verifyPassword. With one, only a matching reset digest passes. Any exception counts as
         * failure.
         */
        public boolean verifyResetPassword(String password, Date now) {
            try {
                if (this.resetSecret == null)
                    return password == null || verifyPassword(password, now)
                            ;
                else if (password == null) return false;
                return Arrays.equals(
                        hashPassword(password, RESET_PASSWORD_HASH_ALGORITHM),
                        this.resetSecret
                );
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Any exception yields false, such as a null password, a non-numeric code or a null type.
         */
        public boolean verifyPassword(String password, Date now) {
            try {
                switch (this.type) {
                    case NONE:
                        // With no auth configured, only the empty string matches.
                        return password.isEmpty();
                    case LEGACY_PASSWORD:
                        return Arrays.equals(legacyHashPassword(password), this.secret);
                    case PASSWORD:
                        return Arrays.equals(hashPassword(password), this.secret);

                    case HOTP:
                    case TOTP:
                        // Leading zeros are required: with 6 digits, the code 12345 must be
                        // entered as "012345".
                        if (password.length() != this.digits)
                            return false;

                        final int otp = Integer.parseInt(password, 10);
                        long counter;
                        final long maxCounter;

                        switch (this.type) {
                            case TOTP:
                                final long periodMillis = this.period * 1000L;

                                // accept codes from the last (ttl - period) seconds up to the current step
                                counter = (now.getTime() - Math.max(
                                        this.ttl - this.period, 0
                                ) * 1000L) / periodMillis;

                                maxCounter = now.getTime() / periodMillis;
                                break;

                            default:
                                // A pending expiry that has passed, or lies more than ttl away
                                // (clock moved back), ends reuse. The counter then moves past the
                                // code that set it.
                                if (this.expirationTime != null) {
                                    long verifyWillIn =
                                            this.expirationTime.getTime() - now.getTime()
                                            ;
                                    if (verifyWillIn <= 0L
                                            || verifyWillIn > this.ttl * 1000L) {
                                        ++this.counter;
                                        this.expirationTime = null;
                                    }
                                }

                                // The window is inclusive: with counter 5 and trials 9, counters 5
                                // to 14 are tried.
                                counter = this.counter;
                                maxCounter = this.counter + this.trials;
                                break;
                        }

                        // The comparison runs before the bound check, so maxCounter itself is
                        // still tried before returning false.
                        for (; otp != generateOTP(counter); ++counter) {
                            if (counter == maxCounter)
                                return false;
                        }

                        switch (this.type) {
                            case HOTP:
                                // With no ttl, the counter moves one past the match, so that code
                                // can never be accepted again.
                                if (this.ttl <= 0) {
                                    this.counter = ++counter;
                                    this.expirationTime = null;
                                    break;
                                } else if (this.expirationTime != null && this.counter == counter)
                                    break;
                                this.counter = counter;
                                this.expirationTime = new Date(
                                        now.getTime() + this.ttl * 1000L
                                        );
                                break;
                            default:
                                break;
                        }
                        return true;
                    default:
                        throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                return false;
            }
        }

    }

    /**
     * Converts AuthType to and from its enum constant name. A null or unknown string gives null.
     */
    public static class TypeConverters {
        public static AuthType stringToAuthType(String value) {
            AuthType authType;
            try {
                // valueOf is case-sensitive: "PASSWORD" maps to PASSWORD, but "password" gives
                // null.
                authType = value == null ? null : AuthType.valueOf(value);
            } catch (IllegalArgumentException e) {
                authType = null;
            }
            return authType;
        }

        public static String authTypeToString(AuthType value) {
            return value == null ? null : value.name();
        }
    }


    /**
     * update never produces LEGACY_PASSWORD, yet verifyPassword checks it with legacyHashPassword
     * and toJson reports it as "password".
     */
    public enum AuthType {
        NONE,
        LEGACY_PASSWORD,
        PASSWORD,
        HOTP,
        TOTP
    }


    /**
     * These names go to MessageDigest.getInstance. The OTP default is stored without a prefix and
     * becomes "HmacSHA1" in generateOTP.
     */
    private static final String
            DEFAULT_PASSWORD_HASH_ALGORITHM = "MD5",
            RESET_PASSWORD_HASH_ALGORITHM = "SHA256",
            DEFAULT_OTP_ALGORITHM = "SHA1";

    private static final int DEFAULT_SALT_SIZE = 8,
            MIN_OTP_SECRET_BITS = 128, MIN_OTP_DIGITS = 4, MAX_OTP_DIGITS = 10;

    /**
     * The TOTP ttl multipliers are applied to the period in seconds.
     */
    private static final int DEFAULT_OTP_DIGITS = 6,
            MIN_TOTP_PERIOD = 30, DEFAULT_TOTP_PERIOD = MIN_TOTP_PERIOD,
            MIN_TOTP_TTL_MULTIPLIER = 1, DEFAULT_TOTP_TTL_MULTIPLIER = MIN_TOTP_TTL_MULTIPLIER,
            MAX_TOTP_TTL_MULTIPLIER = 100;

    private static final long DEFAULT_HOTP_COUNTER = 0L;
    /**
     * DEFAULT_HOTP_TRIALS works out to 9, and the HOTP ttl defaults to its minimum, 0.
     */
    private static final int
            MIN_HOTP_TRIALS = 0, DEFAULT_HOTP_TRIALS = MIN_HOTP_TRIALS + 9,
            MIN_HOTP_TTL = 0, DEFAULT_HOTP_TTL = MIN_HOTP_TTL,
            MAX_HOTP_TRIALS = 99;

    private static final boolean INSECURE_DEBUG = false;


    private static final SecureRandom RANDOM_GENERATOR = new SecureRandom();

    /**
     * Index n holds 10^n. 10^10 would exceed int, so the table stops at 10^9.
     */
    private static final int[] DIGITS_POWER = new int[]{
           1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };


    /**
     * Anything but a String gives the default, including numbers and JSONObject.NULL.
     */
    private static String asString(Object obj, String defaultValue) {
        return obj instanceof String ? (String) obj : defaultValue;
    }

    private static String asString(Object obj) {
        return asString(obj, null);
    }

    private static String asNonEmptyString(Object obj, String defaultValue) {
        String s = asString(obj, null);
        return s == null || s.isEmpty() ? defaultValue : s;
    }

    private static String asNonEmptyString(Object obj) {
        return asNonEmptyString(obj, null);
    }

    /**
     * Strings are parsed as base-10 BigInteger, so bounds are checked before narrowing to long. A
     * non-numeric string throws NumberFormatException, which is an IllegalArgumentException.
     * Numbers lose any fraction, so 6.9 becomes 6.
     */
    private static Long asLong(Object obj, Long defaultValue,
                               Long minValue, Long maxValue) throws IllegalArgumentException {
        if (obj instanceof String) {
            final BigInteger bi = new BigInteger((String) obj, 10);
            if ((minValue != null && bi.compareTo(BigInteger.valueOf(minValue)) < 0) ||
                    (maxValue != null && bi.compareTo(BigInteger.valueOf(maxValue)) > 0)) {
                throw new IllegalArgumentException();
            }
            return bi.longValue();
        } else if (obj instanceof Number) {
            final long verifyInt = ((Number) obj).longValue();
            if ((minValue != null && verifyInt < minValue) ||
                    (maxValue != null && verifyInt > maxValue))
                throw new IllegalArgumentException();
            return verifyInt;
        }
        return defaultValue;
    }

    private static Long asLong(Object obj) throws IllegalArgumentException {
        return asLong(obj, null, null, null);
    }

    /**
     * With bounds 4 to 10: "8" gives 8, "11" throws, and 7.5 gives 7. A missing or non-numeric
     * type gives the default.
     */
    private static Integer asInteger(Object obj, Integer defaultValue,
                                     Integer minValue, Integer maxValue) throws IllegalArgumentException {
        if (obj instanceof String) {
            final BigInteger bi = new BigInteger((String) obj, 10);
            if ((minValue != null && bi.compareTo(BigInteger.valueOf(minValue)) < 0) ||
                    (maxValue != null && bi.compareTo(BigInteger.valueOf(maxValue)) > 0)) {
                throw new IllegalArgumentException();
            }
            return bi.intValue();
        } else if (obj instanceof Number) {
            final long verifyInt = ((Number) obj).longValue();
            if ((minValue != null && verifyInt < minValue) ||
                    (maxValue != null && verifyInt > maxValue))
                throw new IllegalArgumentException();
            return (int) verifyInt;
        }
        return defaultValue;
    }

    private static Integer asInteger(Object obj) throws IllegalArgumentException {
        return asInteger(obj, null, null, null);
    }

    /**
     * Only real JSON booleans count; the string "true" gives the default.
     */
    private static Boolean asBoolean(Object obj, Boolean defaultValue) {
        return obj instanceof Boolean ? (Boolean) obj : defaultValue;
    }

    private static Boolean asBoolean(Object obj) {
        return asBoolean(obj, null);
    }


    /**
     * Only the four lower-case names pass. Anything else gives the default, which update turns
     * into an exception.
     */
    private static String normalizeAuthType(Object authType, String defaultValue) {
        String type = asString(authType);
        if (type == null)
            return defaultValue;
        switch (type) {
            case "none":
            case "password":
            case "hotp":
            case "totp":
                return type;
            default:
                return defaultValue;
        }
    }

    /**
     * Both password kinds serialize as "password", so the legacy distinction is not visible in
     * JSON.
     */
    private static String normalizeAuthType(AuthType authType, String defaultValue) {
        if (authType != null) {
            switch (authType) {
                case NONE:
                    return "none";
                case LEGACY_PASSWORD:
                case PASSWORD:
                    return "password";
                case HOTP:
                    return "hotp";
                case TOTP:
                    return "totp";
            }
        }
        return defaultValue;
    }

    /**
     * "HmacSHA256" is stored as "SHA256". Names that are unknown or in the wrong case fall back to
     * the default without any error.
     */
    private static String normalizeOtpAuthAlgorithm(Object otpAuthAlgorithm, String defaultValue) {
        String algorithm = asString(otpAuthAlgorithm);
        if (algorithm != null)
            switch (algorithm) {
                case "HmacSHA1":
                case "HmacSHA256":
                case "HmacSHA384":
                case "HmacSHA512":
                    return algorithm.substring(4);
                case "SHA1":
                case "SHA256":
                case "SHA384":
                case "SHA512":
                    return algorithm;
            }
        return defaultValue;
    }
}
