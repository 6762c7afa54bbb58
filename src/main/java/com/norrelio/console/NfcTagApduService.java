/*
 * Emulates an NFC Forum Type 4 tag through host card emulation and serves an NDEF message built
 * from JSON that arrives through an internal binder. The binder call posts updateNdefMessage to
 * the handler made in onCreate. That method turns each JSON record into an NdefRecord and stores
 * the serialized message, with a two-byte length prefix, as the NDEF file. It then registers or
 * removes the service's AIDs and sets or clears the lock-task NFC background-reading flag,
 * depending on whether a message was produced. A reader drives processCommandApdu: SELECT by name
 * picks the application, SELECT by file id picks the capability container or the NDEF file, and
 * READ BINARY returns slices of the selected file; onDeactivated clears the selection, so each
 * session must select again.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.admin.DevicePolicyManagerCompat;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class NfcTagApduService extends HostApduService {

    public static final String ACTION_SET_NFC_TAG = "com.norrelio.console.action.SET_NFC_TAG";

    public static final String EXTRA_NFC_TAG = "NFC_TAG";

    /**
     * Values accepted in a record's "type" field. The two well-known names and the Android
     * application name are matched exactly in createNdefRecord, while the mime and ext prefixes
     * are matched with startsWith and the rest of the string supplies the MIME type or the domain
     * and type.
     */
    public static final String URN_NFC_WKT_TEXT = "urn:nfc:wkt:T";
    public static final String URN_NFC_WKT_URI = "urn:nfc:wkt:U";
    public static final String URN_NFC_MIME_PREFIX = "urn:nfc:mime:";
    public static final String URN_NFC_EXT_PREFIX = "urn:nfc:ext:";
    public static final String URN_NFC_EXT_ANDROID_APP = "urn:nfc:ext:android.com:pkg";

    private static final String TAG = "NfcTagApduService";

    private static final boolean DEBUG = true;

    private static final boolean ALLOW_READ_BINARY_ZERO_LENGTH = true;

    // class 00h
    private static final int DEFAULT_COMMAND_CLASS = 0x00;

    /**
     * P1 and P2 are read together as one 16-bit parameter, so 0x0400 means P1 04h (select by name)
     * with P2 00h, and 0x000C means P1 00h with P2 0Ch.
     */
    private static final int COMMAND_SELECT = 0xA4;
    private static final int PARAMETER_SELECT_BY_NAME = 0x0400;
    private static final int PARAMETER_SELECT_BY_FILE_ID = 0x000C;

    private static final int COMMAND_READ_BINARY = 0xB0;

    // application id of NDEF tag
    private static final String APPLICATION_ID_NDEF_TAG = "D2760000850101";
    /**
     * Seven bytes, because the AID is stored as 14 uppercase hex characters and each pair is one
     * byte of the SELECT data field.
     */
    private static final int APPLICATION_ID_LENGTH = APPLICATION_ID_NDEF_TAG.length() / 2;

    // file id
    private static final int FILE_ID_CAPABILITY_CONTAINER = 0xE103;
    /**
     * The NDEF file control TLV in CAPABILITY_CONTAINER names E104h, so a reader finds the message
     * file by this id after reading the container.
     */
    private static final int FILE_ID_NDEF_MESSAGE = 0xE104;

    // maximum NDEF file size
    private static final int MAX_FILE_SIZE = 0xFFFE;

    // minimum and maximum command apdu size
    private static final int MIN_COMMAND_APDU_SIZE = 4;
    /**
     * Bounds on the whole command APDU, checked in processCommandApdu before any field is read;
     * four bytes cover CLA, INS, P1 and P2.
     */
    private static final int MAX_COMMAND_APDU_SIZE = 255;

    // maximum response apdu size
    private static final int MAX_RESPONSE_APDU_SIZE = 258;

    // status words (SW1, SW2)
    private static final int STATUS_COMMAND_SUCCESSFULLY_EXECUTED = 0x9000;
    /**
     * Each status is written as one big-endian short, so its high byte goes out as SW1 and its low
     * byte as SW2; for example 0x6A82 is sent as 6Ah 82h.
     */
    private static final int STATUS_FILE_NOT_FOUND = 0x6A82;
    private static final int STATUS_COMMAND_NOT_ALLOWED = 0x6900;
    private static final int STATUS_WRONG_PARAMETER_IN_DATA_FIELD = 0x6A80;
    private static final int STATUS_WRONG_PARAMETER = 0x6A00;
    private static final int STATUS_WRONG_EXPECTED_RESPONSE_LENGTH = 0x6C00;
    private static final int STATUS_WRONG_LENGTH = 0x6700;
    private static final int STATUS_CLASS_NOT_SUPPORTED = 0x6E00;
    private static final int STATUS_INSTRUCTION_NOT_SUPPORTED = 0x6D00;
    private static final int STATUS_NO_EF_SELECTED = 0x9400;
    private static final int STATUS_COMMAND_ABORTED = 0x6F00;

    // the file NDEF capability container, see NFC Forum Type 4 Tag Technical Specification
    private static final byte[] CAPABILITY_CONTAINER = {
            (byte) 0x00,    // CCLEN
            (byte) 0x0F,    //

            (byte) 0x20,    // mapping version 2.0

            (byte) (MAX_RESPONSE_APDU_SIZE >> 8),   // MLe
            (byte) (MAX_RESPONSE_APDU_SIZE & 0xFF), //

            (byte) (MAX_COMMAND_APDU_SIZE >> 8),   // MLc
            (byte) (MAX_COMMAND_APDU_SIZE & 0xFF), //

            // NDEF file control TLV
            (byte) 0x04,    // T
            (byte) 0x06,    // L
            (byte) 0xE1,    // file id
            (byte) 0x04,    //
            (byte) 0xFF,    // maximum file size
            (byte) 0xFE,    //
            (byte) 0x00,    // read access
            (byte) 0xFF,    // write access
    };

    // the file NDEF message, an empty NDEF message
    private static final byte[] EMPTY_NDEF_MESSAGE = {
            (byte) 0x00,    // NLEN
            (byte) 0x00,    //
    };

    /**
     * Maps an AID, as uppercase hex, to its files keyed by file id. processCommandSelect matches
     * the hex-encoded SELECT data against these keys, and registerService registers the same keys
     * as AIDs.
     */
    private final HashMap<String, SparseArray<byte[]>> mApplications = new HashMap<>();
    /**
     * Files of the single NDEF application. updateNdefMessage replaces the NDEF message entry,
     * while the container entry keeps its value.
     */
    private final SparseArray<byte[]> mNdefTagApplication = new SparseArray<>();
    /**
     * Session state set by SELECT and cleared in onDeactivated. mSelectedFile holds the array that
     * was selected, so a message replaced mid-session is only seen after the file is selected
     * again.
     */
    private SparseArray<byte[]> mSelectedApplication = null;
    private byte[] mSelectedFile = null;

    /**
     * True after registerAidsForService reports success; updateNdefMessage reads it so it
     * registers only once and unregisters only when needed.
     */
    private boolean mServiceRegistered = false;

    private Handler mHandler;
    private IBinder mInternalBinder;
    private DeviceAdmin mDeviceAdmin;
    private NfcManager mNfcManager;
    private NfcAdapter mNfcAdapter;
    private CardEmulation mCardEmulation;

    /**
     * Fills the file table at construction, so SELECT and READ BINARY answer with the container
     * and an empty message (NLEN 0) before any tag is set.
     */
    public NfcTagApduService() {
        mApplications.put(APPLICATION_ID_NDEF_TAG, mNdefTagApplication);
        mNdefTagApplication.put(FILE_ID_CAPABILITY_CONTAINER, CAPABILITY_CONTAINER);
        mNdefTagApplication.put(FILE_ID_NDEF_MESSAGE, EMPTY_NDEF_MESSAGE);
    }

    /**
     * Binder passed out through onStartCommand. Its setNfcTag forwards to the service, which
     * queues the update on mHandler instead of changing the file table on the caller's thread.
     */
    private class NfcTagManagerInternal extends Binder implements INfcTagManagerInternal {

        @Override
        public void setNfcTag(final String tag) {
            NfcTagApduService.this.setNfcTag(tag);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    };

    /**
     * Posting moves the JSON parsing and the file replacement onto mHandler's thread, where they
     * run in order with the other work queued on that thread.
     */
    private void setNfcTag(final String json) {
        mHandler.post(() -> updateNdefMessage(json));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it binds to the looper of the thread running onCreate; setNfcTag posts
        // to that thread.
        mHandler = new Handler();
        mInternalBinder = new NfcTagManagerInternal();
        mDeviceAdmin = new DeviceAdmin(this);

        try {
            final PackageManager manager = getPackageManager();
            mNfcManager = (NfcManager) getSystemService(NFC_SERVICE);
            // The adapter is taken only when the device reports host card emulation. Without it
            // mCardEmulation stays null, and registerService and unregisterService do nothing.
            mNfcAdapter = (mNfcManager != null && manager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
                    ? mNfcManager.getDefaultAdapter()
                    : null;
            mCardEmulation = (mNfcAdapter != null) ? CardEmulation.getInstance(mNfcAdapter) : null;

            // unregister old configuration (if exists)
            unregisterService();

        } catch (Exception ignored) {
            Log.e(TAG, "", ignored);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only the INTERNAL_SERVICE_CONNECTED action has an effect: it passes mInternalBinder to
        // SignageService under the name NFC_TAG_MANAGER. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless intents are pending.
        if (intent != null) {
            if ("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED".equals(intent.getAction())) {
                SignageService.notifyInternalServiceConnected(this, "NFC_TAG_MANAGER", mInternalBinder);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the reader link is lost or another AID is selected. Clearing both selections
     * means the next session must SELECT the application and a file again; a READ BINARY before
     * that gets 9400h.
     */
    @Override
    public void onDeactivated(int reason) {
        Log.d(TAG, "onDeactivated: reason = " + reason);
        mSelectedApplication = null;
        mSelectedFile = null;
    }

    /**
     * Registers every AID in mApplications, in the "other" category, for this component.
     * mServiceRegistered becomes true only when the call reports success, so a failed call is
     * tried again on the next update.
     */
    private void registerService() {
        try {
            if (mCardEmulation != null) {
                final ComponentName service = new ComponentName(this, getClass());
                final ArrayList<String> aids = new ArrayList<>(mApplications.keySet());

                if (mCardEmulation.registerAidsForService(service, CardEmulation.CATEGORY_OTHER, aids)) {
                    mServiceRegistered = true;
                }
            }
        } catch (Exception ignored) {
            Log.e(TAG, "", ignored);
        }
    }

    /**
     * Removes this component's dynamic AIDs in the "other" category. It is called on create and
     * whenever the message is cleared, so these dynamic AIDs exist only while a message is set.
     */
    private void unregisterService() {
        try {
            if (mCardEmulation != null) {
                final ComponentName service = new ComponentName(this, getClass());

                if (mCardEmulation.removeAidsForService(service, CardEmulation.CATEGORY_OTHER)) {
                    mServiceRegistered = false;
                }
            }
        } catch (Exception ignored) {
            Log.e(TAG, "", ignored);
        }
    }

    /**
     * Writes only when the disable-background-reading bit is clear, so the XOR adds exactly that
     * bit and keeps the other lock-task flags as read. For example, flags of 0 become just that
     * bit, and flags that already hold it are not written.
     */
    private void disableNfcBackgroundReadingInLockTaskMode() {
        final int lockTaskExFeatures = mDeviceAdmin.getLockTaskExFeatures();

        if ((lockTaskExFeatures & DevicePolicyManagerCompat.LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING) == 0) {
            mDeviceAdmin.setLockTaskExFeatures(
                    lockTaskExFeatures ^ DevicePolicyManagerCompat.LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING);
        }
    }

    /**
     * Mirror of the method above: the XOR runs only when the bit is set, so it removes just that
     * bit and keeps the rest.
     */
    private void enableNfcBackgroundReadingInLockTaskMode() {
        final int lockTaskExFeatures = mDeviceAdmin.getLockTaskExFeatures();

        if ((lockTaskExFeatures & DevicePolicyManagerCompat.LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING) != 0) {
            mDeviceAdmin.setLockTaskExFeatures(
                    lockTaskExFeatures ^ DevicePolicyManagerCompat.LOCK_TASK_EX_FEATURE_DISABLE_NFC_BACKGROUND_READING);
        }
    }

    /**
     * Expects JSON such as {"records":[{"data":...,"type":...}]}. Entries that are not objects, or
     * that createNdefRecord rejects, are skipped. The message is published, with an early return,
     * only when at least one record remains and the serialized bytes are at most MAX_FILE_SIZE.
     * Null input, a missing records array, an empty list, an oversized message or an exception all
     * fall through to clearing the file.
     */
    private void updateNdefMessage(String tag) {
        try {
            final JSONObject json = (tag == null) ? null : new JSONObject(tag);
            final JSONArray records = (json == null) ? null : json.optJSONArray("records");

            if (records != null) {

                final ArrayList<NdefRecord> list = new ArrayList<>();

                for (int i = 0; i < records.length(); i++) {
                    final JSONObject record = records.optJSONObject(i);

                    if (record != null) {
                        final NdefRecord ndefRecord = createNdefRecord(record);

                        if (ndefRecord != null) {
                            list.add(ndefRecord);
                        }
                    }
                }

                if (!list.isEmpty()) {

                    final NdefMessage message = new NdefMessage(list.toArray(new NdefRecord[0]));
                    final byte[] data = message.toByteArray();

                    if (data.length <= MAX_FILE_SIZE) {
                        // The NDEF file is a two-byte big-endian NLEN followed by the message; a
                        // 300-byte message gives a 302-byte buffer that starts 01h 2Ch. The size
                        // check keeps the length within 0xFFFE, so the short cast still writes the
                        // right two bytes, FFh FEh at the limit.
                        final ByteBuffer buffer = ByteBuffer.allocate(2 + data.length).order(ByteOrder.BIG_ENDIAN);

                        buffer.putShort((short) data.length);
                        buffer.put(data);

                        mNdefTagApplication.put(FILE_ID_NDEF_MESSAGE, buffer.array());

                        if (DEBUG) Log.d(TAG, "update NDEF message: NLEN = " + data.length);

                        // Registration and the lock-task flag change come after the file update,
                        // so the new content is in place before the AIDs are offered.
                        final boolean registered = mServiceRegistered;

                        if (!registered) {
                            registerService();
                        }

                        disableNfcBackgroundReadingInLockTaskMode();

                        return;
                    } else {
                        Log.e(TAG, "message too large: length = " + data.length);
                    }
                }
            }
        } catch (Exception ignored) {
            Log.e(TAG, "", ignored);
        }

        // Clearing path: the NDEF file goes back to NLEN 0, the AIDs are removed if they were
        // registered, and background reading in lock task mode is allowed again.
        mNdefTagApplication.put(FILE_ID_NDEF_MESSAGE, EMPTY_NDEF_MESSAGE);
        Log.d(TAG, "clear NDEF message");

        final boolean registered = mServiceRegistered;

        if (registered) {
            unregisterService();
        }

        enableNfcBackgroundReadingInLockTaskMode();
    }

    /**
     * Builds one record from a JSON object whose "data" is a data URI, a content URI or plain
     * text, and whose optional "type" chooses the record kind. A missing or non-string data or
     * type throws inside the try, so the method returns null and the caller skips the record.
     */
    private NdefRecord createNdefRecord(JSONObject json) {
        try {
            if (json == null) {
                return null;
            }

            final String data = (String) json.opt("data");
            String type = (String) json.opt("type");

            byte[] content = null;
            String mime = null;

            if (data.startsWith("data:")) {
                // The comma is searched from index 5, just after "data:". The header before it is
                // split on ';', and its first part is the MIME type. For example
                // "data:text/plain,hello%20world" gives header "text/plain", no base64 flag, and
                // content "hello world" after Uri.decode. For "data:,abc" the header is empty, so
                // mime is "" and the type is later guessed from the content.
                final int offset = data.indexOf(",", 5);

                if (offset >= 0) {
                    final String[] components = data.substring(5, offset).split(";");

                    boolean base64 = false;

                    // Starts at 1 because component 0 is the media type; a later "base64"
                    // component turns on decoding, and other parameters are ignored.
                    for (int i = 1; i < components.length; i++) {
                        if (components[i].equals("base64")) {
                            base64 = true;

                            break;
                        }
                    }

                    mime = (components.length < 1) ? null : components[0];

                    // data URI scheme: data:[<mediatype>][;base64],<data>
                    if (base64) {
                        // decode base-64 to binary
                        content = Base64.decode(Uri.decode(data.substring(offset + 1)), Base64.DEFAULT);
                    } else {
                        content = Uri.decode(data.substring(offset + 1)).getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    Log.e(TAG, "invalid data URI: " + data);

                    return null;
                }
            } else if (data.startsWith("content://")) {
                final Uri uri = Uri.parse(data);
                final ContentResolver resolver = getContentResolver();
                // The resolver may give no MIME type; the type is then guessed from the content,
                // as for raw text.
                mime = resolver.getType(uri);

                // Reads at most MAX_FILE_SIZE bytes. When the loop stops, one extra read tells a
                // stream that ended within the limit from one with more data. For example, 65534
                // bytes are kept, while 65535 bytes make the extra read return a byte, and the
                // content is rejected.
                try (InputStream stream = resolver.openInputStream(uri)) {
                    final byte[] buffer = new byte[MAX_FILE_SIZE];
                    int length = 0;
                    int count;

                    while (length < buffer.length
                            && (count = stream.read(buffer, length, buffer.length - length)) >= 0) {
                        length += count;
                    }

                    content = (stream.read() < 0)
                            ? Arrays.copyOfRange(buffer, 0, length)
                            : null;
                }

                if (content == null) {
                    Log.e(TAG, "content too large: " + data);

                    return null;
                }
            } else {
                // raw text
                content = data.getBytes(StandardCharsets.UTF_8);
            }

            // Guessing applies only when "type" is missing or empty. "text/plain" and "text" give
            // a text record, and any other MIME type gives a MIME record. With no MIME type, the
            // content is parsed as a URI and becomes a URI record only if it has a scheme, so
            // "hello" stays text.
            if (type == null || type.isEmpty()) {
                // guess message type if not specified

                if (mime != null && !mime.isEmpty()) {
                    switch (mime) {
                        case "text/plain":
                        case "text": {
                            type = URN_NFC_WKT_TEXT;

                            break;
                        }

                        default: {
                            type = URN_NFC_MIME_PREFIX + mime;

                            break;
                        }
                    }
                } else {
                    final Uri uri;
                    boolean absolute;

                    try {
                        uri = Uri.parse(new String(content, StandardCharsets.UTF_8));
                        absolute = uri.isAbsolute();
                    } catch (Exception ignored) {
                        absolute = false;
                    }

                    type = (absolute) ? URN_NFC_WKT_URI : URN_NFC_WKT_TEXT;
                }
            }

            if (DEBUG) Log.d(TAG, "create NDEF record: type = " + type + ", data = " + data);

            // Exact names match their own cases. The default branch handles the mime and ext
            // prefixes and returns null for anything else. The text case placed after default is
            // still reached by an exact match, because switch labels do not depend on their order.
            switch (type) {
                case URN_NFC_WKT_URI: {
                    final String uriString = new String(content, StandardCharsets.UTF_8);

                    return NdefRecord.createUri(uriString);
                }

                case URN_NFC_EXT_ANDROID_APP: {
                    final String packageName = new String(content, StandardCharsets.UTF_8);

                    return NdefRecord.createApplicationRecord(packageName);
                }

                default: {
                    // The part after the prefix is the MIME type; "urn:nfc:mime:image/png" gives
                    // "image/png".
                    if (type.startsWith(URN_NFC_MIME_PREFIX)) {
                        final String mimeType = type.substring(URN_NFC_MIME_PREFIX.length());

                        return NdefRecord.createMime(mimeType, content);
                    } else if (type.startsWith(URN_NFC_EXT_PREFIX)) {
                        // The domain ends at the first colon after the prefix:
                        // "urn:nfc:ext:dom:kind" gives domain "dom" and type "kind", while
                        // "urn:nfc:ext:dom" gives domain "dom" and an empty type. The Android
                        // application name matched its exact case earlier and does not reach this
                        // branch.
                        final int domainEnd = type.indexOf(":", URN_NFC_EXT_PREFIX.length());
                        final String domain = (domainEnd < 0) ? type.substring(URN_NFC_EXT_PREFIX.length()) : type.substring(URN_NFC_EXT_PREFIX.length(), domainEnd);
                        final String extType = (domainEnd < 0) ? "" : type.substring(domainEnd + 1);

                        return NdefRecord.createExternal(domain, extType, content);
                    } else {
                        if (DEBUG) Log.e(TAG, "unknown NDEF record type: " + type);

                        return null;
                    }
                }

                case URN_NFC_WKT_TEXT: {
                    final String text = new String(content, StandardCharsets.UTF_8);

                    return NdefRecord.createTextRecord(null, text);
                }
            }
        } catch (Exception ignored) {
            Log.e(TAG, "", ignored);
        }

        return null;
    }

    /**
     * Checks the total length (4 to 255 bytes) and CLA 00h, hands SELECT and READ BINARY to their
     * handlers, and answers anything else with a single status word. The handlers write data and
     * status into response; if the position is still 0 afterwards, 6F00h is sent. The 258-byte
     * buffer holds the largest read, 255 data bytes, plus the two status bytes.
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        final ByteBuffer response = ByteBuffer.allocate(MAX_RESPONSE_APDU_SIZE).order(ByteOrder.BIG_ENDIAN);

        if (commandApdu.length >= MIN_COMMAND_APDU_SIZE && commandApdu.length <= MAX_COMMAND_APDU_SIZE) {
            final int commandClass = commandApdu[0] & 0xFF;
            final int instruction = commandApdu[1] & 0xFF;

            if (commandClass == DEFAULT_COMMAND_CLASS) {
                if (instruction == COMMAND_SELECT) {
                    processCommandSelect(response, commandApdu);
                } else if (instruction == COMMAND_READ_BINARY) {
                    processCommandReadBinary(response, commandApdu);
                } else {
                    Log.e(TAG, "malformed C-APDU: instruction = " + instruction); // INS

                    response.putShort((short) STATUS_INSTRUCTION_NOT_SUPPORTED); // INS is not supported (6D00)
                }
            } else {
                Log.e(TAG, "malformed C-APDU: command class = " + commandClass); // CLA

                response.putShort((short) STATUS_CLASS_NOT_SUPPORTED); // CLA is not supported (6E00)
            }

            if (response.position() == 0) {
                Log.e(TAG, "internal error: no response");

                response.putShort((short) STATUS_COMMAND_ABORTED); // Command aborted (6F00)
            }
        } else {
            Log.e(TAG, "malformed C-APDU: total length = " + commandApdu.length);

            response.putShort((short) STATUS_WRONG_LENGTH); // Wrong length (6700)
        }

        ((Buffer) response).flip();

        // After flip, the remaining bytes are exactly those written, so the returned array has no
        // unused buffer tail.
        final byte[] data = new byte[response.remaining()];
        response.get(data);

        return data;
    }

    /**
     * Lc is byte 4 and an optional Le follows the data. With 5 + Lc bytes there is no Le; with one
     * byte more, that byte is Le; any other length, or a zero Lc, gives 6700h. Example: 00 A4 04
     * 00 07 D2 76 00 00 85 01 01 00 is 13 bytes with Lc 7 and one byte left, so Le is 0. A 4-byte
     * SELECT has no data and gets 6A80h in both selection modes.
     */
    private void processCommandSelect(ByteBuffer response, byte[] commandApdu) {
        final int parameter = ((commandApdu[2] & 0xFF) << 8) | (commandApdu[3] & 0xFF);
        final int dataLength;
        final int expectedLength;

        if (commandApdu.length >= 5) {
            dataLength = (commandApdu[4] & 0xFF);

            if (dataLength != 0) {
                final int remainder = commandApdu.length - 5 - dataLength; // header 5 bytes, data

                if (remainder == 0) {
                    expectedLength = -1; // no Le
                } else if (remainder == 1) {
                    expectedLength = (commandApdu[5 + dataLength] & 0xFF);
                } else {
                    Log.e(TAG, "malformed C-APDU: total length = " + commandApdu.length + ", data length = " + dataLength); // Lc

                    response.putShort((short) STATUS_WRONG_LENGTH); // Wrong length (6700)

                    return;
                }
            } else {
                Log.e(TAG, "malformed C-APDU: data length = " + dataLength); // Lc

                response.putShort((short) STATUS_WRONG_LENGTH); // Wrong length (6700)

                return;
            }
        } else {
            dataLength = 0;
            expectedLength = -1; // no Le
        }

        if (parameter == PARAMETER_SELECT_BY_NAME) {
            if (dataLength == APPLICATION_ID_LENGTH) {
                // Le must be absent or zero; a positive Le gets 6C00h because SELECT returns no
                // data here.
                if (expectedLength <= 0) {
                    // Hex encoding gives lowercase digits, so upper-casing is needed to match the
                    // keys of mApplications. The lookup result is stored even when null, so an
                    // unknown AID also drops the current application.
                    final String applicationId = (new String(Hex.encodeHex(Arrays.copyOfRange(commandApdu, 5, 5 + dataLength)))).toUpperCase();

                    mSelectedApplication = mApplications.get(applicationId);

                    if (mSelectedApplication != null) {
                        Log.i(TAG, "application selected: aid = " + applicationId);

                        response.putShort((short) STATUS_COMMAND_SUCCESSFULLY_EXECUTED); // 9000h
                    } else {
                        Log.w(TAG, "application not found: aid = " + applicationId);

                        response.putShort((short) STATUS_FILE_NOT_FOUND); // '6A82h' - File or application not found
                    }
                } else {
                    if (DEBUG)
                        Log.e(TAG, "malformed C-APDU: command = SELECT, parameter = BY_NAME, expected response length = " + expectedLength); // Le

                    response.putShort((short) STATUS_WRONG_EXPECTED_RESPONSE_LENGTH); // Wrong Le (6C00)
                }
            } else {
                if (DEBUG)
                    Log.e(TAG, "malformed C-APDU: command = SELECT, parameter = BY_NAME, data length = " + dataLength);

                response.putShort((short) STATUS_WRONG_PARAMETER_IN_DATA_FIELD); // Incorrect parameters in the data field (6A80)
            }
        } else if (parameter == PARAMETER_SELECT_BY_FILE_ID) {
            if (dataLength == 2) {
                if (expectedLength <= 0) {

                    // A file can only be chosen inside a selected application; without one the
                    // answer is 6A82h, the same as for an unknown file. A failed lookup stores
                    // null and so drops any file selected before.
                    if (mSelectedApplication != null) {
                        // The two data bytes form the big-endian file id; E1h 03h selects the
                        // capability container.
                        final int fileId = ((commandApdu[5] & 0xFF) << 8) | (commandApdu[6] & 0xFF);

                        mSelectedFile = mSelectedApplication.get(fileId);

                        if (mSelectedFile != null) {
                            Log.i(TAG, "file selected: file id = " + String.format("0x%04X", fileId));

                            response.putShort((short) STATUS_COMMAND_SUCCESSFULLY_EXECUTED); // 9000h
                        } else {
                            Log.w(TAG, "file not found: file id = " + String.format("0x%04X", fileId));

                            response.putShort((short) STATUS_FILE_NOT_FOUND); // '6A82h' - File or application not found
                        }
                    } else {
                        if (DEBUG) Log.w(TAG, "application not selected");

                        response.putShort((short) STATUS_FILE_NOT_FOUND); // '6A82h' - File or application not found
                    }
                } else {
                    if (DEBUG)
                        Log.e(TAG, "malformed C-APDU: command = SELECT, parameter = BY_NAME, expected response length = " + expectedLength);

                    response.putShort((short) STATUS_WRONG_EXPECTED_RESPONSE_LENGTH); // Wrong Le (6C00)
                }
            } else {
                if (DEBUG)
                    Log.e(TAG, "malformed C-APDU: command = SELECT, parameter = BY_NAME, data length = " + dataLength);

                response.putShort((short) STATUS_WRONG_PARAMETER_IN_DATA_FIELD); // Incorrect parameters in the data field (6A80)
            }
        } else {
            Log.e(TAG, "malformed C-APDU: command = SELECT, parameter = " + parameter);

            response.putShort((short) STATUS_WRONG_PARAMETER); // Wrong parameters (6A00)
        }
    }

    /**
     * Accepts only the 5-byte form CLA INS P1 P2 Le, where P1 and P2 give a 16-bit offset into the
     * selected file. The reply is min(bytes left after the offset, Le) bytes followed by 9000h.
     * Example: a 22-byte NDEF file read at offset 2 with Le 20 returns bytes 2 to 21; at offset 30
     * the count is 0 and only 9000h is sent.
     */
    private void processCommandReadBinary(ByteBuffer response, byte[] commandApdu) {
        final int offset = ((commandApdu[2] & 0xFF) << 8) | (commandApdu[3] & 0xFF);

        if (commandApdu.length == 5) {

            final int fileSize;
            int expectedLength = (commandApdu[4] & 0xFF);

            if (mSelectedFile != null) {
                fileSize = mSelectedFile.length;

                final int responseLength = Math.min((fileSize > offset) ? fileSize - offset : 0, expectedLength);

                // an offset beyond the end of the file yields no data
                response.put(mSelectedFile, Math.min(offset, fileSize), responseLength);
                response.putShort((short) STATUS_COMMAND_SUCCESSFULLY_EXECUTED); // 9000h

                Log.i(TAG, "file read: offset = " + offset + ", response length = " + responseLength);
            } else {
                if (DEBUG) Log.w(TAG, "file not selected");

                response.putShort((short) STATUS_NO_EF_SELECTED); // No EF selected (9400)
            }
        } else {
            if (DEBUG)
                Log.e(TAG, "malformed C-APDU: command = READ_BINARY, total length = " + commandApdu.length);

            response.putShort((short) STATUS_WRONG_LENGTH); // Wrong length (6700)
        }
    }

}
