/*
 * Answers authorized device queries by function name, replying with JSON about model, player
 * identity, firmware and features, platform, storage volumes, CPU counters, HDMI mode and memory.
 * handleRequest checks the access token before anything else, then routes each known name to one
 * builder and throws for any other name. Model, player, firmware and platform replies copy values
 * from BuildCompat.ADAPI. Storage merges the storage manager's volume list with fixed slots for
 * the data partition and primary shared storage. CPU, memory and HDMI replies read Linux proc and
 * sysfs text files and pass the numbers on as JSON strings.
 */
package com.norrelio.adapi.servlet;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;
import com.norrelio.console.webapps.adapi_servlets.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoServlet extends AdapiServlet {

    private JSONObject norrelioGetModelInfo() throws JSONException {
        JSONObject modelInfo = new JSONObject();
        modelInfo.put("manufacturer", BuildCompat.ADAPI.MANUFACTURER);
        modelInfo.put("manufacturerURL", BuildCompat.ADAPI.MANUFACTURER_URL);
        modelInfo.put("modelName", BuildCompat.ADAPI.MODEL_NAME);
        modelInfo.put("modelDescription", BuildCompat.ADAPI.MODEL_DESCRIPTION);
        modelInfo.put("modelURL", BuildCompat.ADAPI.MODEL_URL);
        modelInfo.put("device", Build.DEVICE);
        modelInfo.put("PCB", BuildCompat.ADAPI.PCB);
        modelInfo.put("PCBRevision", BuildCompat.ADAPI.PCB_REVISION);
        modelInfo.put("licenseMode", BuildCompat.ADAPI.LICENSE_MODEL);
        modelInfo.put("options", new JSONArray(BuildCompat.ADAPI.OPTIONS));
        return modelInfo;
    }

    /**
     * putOpt leaves out playerId or serialNumber when the lookup returns null, so callers must
     * treat both keys as optional, while factoryDefaults is always present.
     */
    private JSONObject norrelioGetPlayerInfo() throws JSONException {
        JSONObject playerInfo = new JSONObject();

        /* playerId */
        playerInfo.putOpt("playerId", BuildCompat.ADAPI.getPlayerId(serverContext));
        /* serialNumber */
        playerInfo.putOpt("serialNumber", BuildCompat.ADAPI.getSerialNumber(serverContext));
        /* factoryDefaults */
        playerInfo.put("factoryDefaults", new JSONArray(BuildCompat.ADAPI.FACTORY_DEFAULTS));
        return playerInfo;
    }

    private JSONObject norrelioGetFWInfo() throws JSONException {
        /* Features */
        JSONObject features = new JSONObject();
        for (String f: BuildCompat.ADAPI.FEATURES) {
            features.put(f, new JSONObject().put("status", BuildCompat.ADAPI.getFeatureStatus(serverContext, f)));
        }
        // softwareVersion and playerVersion use putOpt and are omitted when null; every other key
        // is put unconditionally, and each feature maps to an object holding only its status.
        return new JSONObject()
                .put("family", BuildCompat.ADAPI.FAMILY)
                .put("firmwareVersion", BuildCompat.ADAPI.FIRMWARE_VERSION)
                .putOpt("softwareVersion", BuildCompat.ADAPI.getSoftwareVersion(serverContext))
                .putOpt("playerVersion", BuildCompat.ADAPI.getPlayerVersion(serverContext))
                .put("features", features)
                .put("addonId", BuildCompat.ADAPI.ADDON_ID)
                .put("addonDescription", BuildCompat.ADAPI.ADDON_DESCRIPTION)
                .put("addonVersion", BuildCompat.ADAPI.ADDON_VERSION);
    }

    private JSONObject norrelioGetPlatformInfo() throws JSONException {
        String platform = BuildCompat.ADAPI.PLATFORM;
        String release = BuildCompat.ADAPI.RELEASE;
        String arch = BuildCompat.ADAPI.ARCH;

        return new JSONObject()
                .put("platform", platform)
                .put("release", release)
                .put("arch", arch);
    }

    /**
     * Builds an array indexed by storage id: slot 0 is the data partition, slot 1 the primary
     * shared storage, and slots from 2 upward hold other mounted volumes in list order. A volume
     * that is neither primary nor mounted is skipped.
     */
    private JSONArray norrelioGetStorageInfo() throws JSONException {

        JSONArray storageInfo = new JSONArray();
        StorageVolumeCompat vol = null;
        String path, name, mType = null;
        boolean primary = false, mounted = false, removable = false, emulated = false;
        // Next id for a mounted non-primary volume; it starts at 2 because ids 0 and 1 are
        // reserved.
        int orderId = 2;
        List<StorageVolumeCompat> sVols = StorageManagerCompat.getInstance(serverContext).getStorageVolumes();
        for (Iterator<StorageVolumeCompat> it = sVols.iterator(); it.hasNext(); ) {
            vol = it.next();
            path = vol.getPath();
            int id = orderId;
            // Only a state exactly equal to MEDIA_MOUNTED counts as mounted; any other state, such
            // as read-only or unmounted, is reported as "removed".
            String s = Environment.MEDIA_MOUNTED.equals(vol.getState()) ? vol.getState() : "removed";
            mounted = "mounted".equals(s);
            primary = vol.isPrimary();
            removable = vol.isRemovable();
            emulated = vol.isEmulated();
            // A mounted fixed volume is "builtin" or "emulated", a mounted removable one
            // "removable", and anything unmounted "removed".
            if (mounted) {
                if (!removable) {
                    mType =  (!emulated) ? "builtin" : "emulated";
                } else {
                    mType = "removable";
                }
            } else {
                mType = "removed";
            }
            // An unmounted primary volume is labelled with the localized primary-storage string;
            // every other volume uses its own description.
            name = (primary && !mounted) ? serverContext.getString(R.string.primary_shared_storage)
                    : vol.getDescription(serverContext);

            // The id is read before orderId is bumped, so mounted non-primary volumes take 2, 3
            // and so on, and JSONArray.put(index, ...) pads gaps with null. Example: [primary,
            // mounted SD, unmounted USB, mounted USB] gives ids 1, 2, skipped, 3.
            if (primary || mounted) {
                if (primary) {
                    id = 1; //enforced
                } else {
                    orderId++;
                }
                storageInfo.put(id, getSpaceInfoJSON(path)
                        .put("id", id)
                        .put("name", name)
                        .put("storageType", "external")
                        .put("mediaType", mType));
            }
        }
        // The loop never writes index 0, so the data-directory entry is always added here.
        if (storageInfo.opt(0) == null) {
            path = Environment.getDataDirectory().getPath();
            name = serverContext.getString(R.string.internal_storage);
            storageInfo.put(0, getSpaceInfoJSON(path)
                    .put("id", 0)
                    .put("name", name)
                    .put("storageType", "data")
                    .put("mediaType", "builtin"));
        }
        // Index 1 is empty only when the list held no primary volume; the external storage
        // directory from Environment then fills it, using the same mounted and media-type rules as
        // the loop.
        if (storageInfo.opt(1) == null) {
            path = Environment.getExternalStorageDirectory().getPath();
            String s = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                    Environment.getExternalStorageState() : "removed";
            mounted = "mounted".equals(s);
            removable = Environment.isExternalStorageRemovable();
            emulated = Environment.isExternalStorageEmulated();
            if (mounted) {
                if (!removable) {
                    mType =  (!emulated) ? "builtin" : "emulated";
                } else {
                    mType = "removable";
                }
            } else {
                mType = "removed";
            }
            name = serverContext.getString(R.string.primary_shared_storage);
            storageInfo.put(1, getSpaceInfoJSON(path)
                    .put("id", 1)
                    .put("name", name)
                    .put("storageType", "external")
                    .put("mediaType", mType));
        }
        return storageInfo;
    }

    /**
     * Capacity and free space are block counts times block size; 1,000,000 blocks of 4096 bytes
     * give 4,096,000,000. Any failure, such as a path StatFs cannot read, reports 0 for both
     * instead of failing the reply.
     */
    private static JSONObject getSpaceInfoJSON(String path) throws JSONException {
        JSONObject info = new JSONObject();
        long capacity, freeSpace;
        try {
            final StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            capacity = totalBlocks * blockSize;
            freeSpace = availableBlocks * blockSize;
            info.put("capacity", capacity);
            info.put("freeSpace", freeSpace);
        } catch (Exception e) {
            info.put("capacity", 0);
            info.put("freeSpace", 0);
        }
        return info;
    }

    private static String getMountedDevice(String mount_point) {

        String device = null;
        String line;

        try {
            FileInputStream fstream = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                if (!line.contains(mount_point)) {
                    continue;
                }
                device = line;
                break;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (device == null) {
            return null;
        }

        /* obtain device by retrieving the first column */
        return device.substring(0, device.indexOf(' '));
    }

    /**
     * Function names are matched case-sensitively, so "cpuinfo" does not reach the CPU builder and
     * ends in the unsupported-function exception.
     */
    @Override
    public void handleRequest(NorreLioRequest request) throws JSONException, IOException, Exception {

        String func = request.getFunc();

        if (!verifyAccessToken(request.access_token)) {
            request.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
            return;
        }
        /** modelInfo */
        if (func.equals("modelInfo")) {
            request.reply(norrelioGetModelInfo());
        }
        /** playerInfo */
        else if (func.equals("playerInfo")) {
            request.reply(norrelioGetPlayerInfo());
        }
        /** firmwareInfo */
        else if (func.equals("firmwareInfo")) {
            request.reply(norrelioGetFWInfo());
        }
        /** platformInfo */
        else if (func.equals("platformInfo")) {
            request.reply(norrelioGetPlatformInfo());
        }
        /** storageInfo */
        else if (func.equals("storageInfo")) {
            request.reply(norrelioGetStorageInfo());
        }
        else if (func.equals("CPUInfo")) {
            request.reply(norrelioGetCPUInfo());
        }
        else if (func.equals("HDMIInfo")) {
            request.reply(norrelioGetHDMIInfo());
        }
        else if (func.equals("MemInfo")) {
            request.reply(norrelioGetMemInfo());
        }
        /** not supported */
        else {
            throw new Exception(func + " not supported.");
        }
    }

    /**
     * Returns only the first line of /proc/stat, the aggregate "cpu" line summed over all cores,
     * or null if the file cannot be read.
     */
    private static String readSystemStat() {
        RandomAccessFile reader = null;
        String load = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            load = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return load;
    }

    /**
     * Finds the first /proc/meminfo line containing request and returns its second column:
     * "MemTotal:       2048000 kB" splits on runs of spaces into ["MemTotal:", "2048000", "kB"],
     * giving "2048000" kilobytes as text. A read failure returns null.
     */
    private static String GetPhyMemSize(String request) {
        String phyMemSize = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            while((phyMemSize = reader.readLine()) != null && (!phyMemSize.contains(request)));
            reader.close();
            String[] memSize = phyMemSize.split(" +");
            phyMemSize = memSize[1];
        } catch (IOException ex) {
            ex.printStackTrace();
            phyMemSize = null;
        }
        return phyMemSize;
    }

    /**
     * Reads the first line of a sysfs file, returning null when it is missing or unreadable.
     */
    private static String GetHDMIInfo(String path) {
        String hdmiInfo = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(path, "r");
            hdmiInfo = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return hdmiInfo;
    }

    /**
     * The kernel pads the aggregate line with two spaces after "cpu", so "cpu  100 20 30 400"
     * splits on single spaces into ["cpu", "", "100", "20", "30", "400"]: numbers start at index 2
     * and idle, the fourth counter, sits at index 5.
     */
    private static final int FIRST_SYS_CPU_COLUMN_INDEX = 2;
    private static final int IDLE_SYS_CPU_COLUMN_INDEX = 5;
    /**
     * Sums every counter from index 2 to the end of the line; for "cpu  100 20 30 400 5" the total
     * is 555. Any non-numeric column turns the result into -1.
     */
    private static long getSystemTotaltime(String sysStatString) {
        String[] columns = sysStatString.split(" ");
        long totaltime = 0;
        try {
            for (int i = FIRST_SYS_CPU_COLUMN_INDEX; i < columns.length; i++) {
                totaltime += Long.parseLong(columns[i]);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            totaltime = -1;
        }
        return totaltime;
    }

    /**
     * Returns the idle counter alone, 400 in the example above, or -1 if that column is not a
     * number.
     */
    private static long getSystemIdleTime(String sysStatString) {
        String[] columns = sysStatString.split(" ");
        long idletime = 0;
        try {
            idletime = Long.parseLong(columns[IDLE_SYS_CPU_COLUMN_INDEX]);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            idletime = -1;
        }
        return idletime;
    }

    /**
     * Both values are sent as JSON strings, not numbers, and are -1 when /proc/stat could not be
     * read; they are cumulative counters since boot, so a usage figure needs two samples.
     */
    private JSONObject norrelioGetCPUInfo() throws JSONException {
        String sysStatString = readSystemStat();
        String CPUInfoOutput = "{\"cpuTime\": \"" + (sysStatString == null ? -1 : getSystemTotaltime(sysStatString)) + "\", \"cpuIdle\": \"" + (sysStatString == null ? -1 : getSystemIdleTime(sysStatString)) + "\"}";
        return new JSONObject(CPUInfoOutput);
    }

    /**
     * Only the two listed chip families have a known sysfs mode file; any other family, or a read
     * failure, reports "unknown".
     */
    private JSONObject norrelioGetHDMIInfo() throws JSONException {
        String hdmiInfo = null;
        switch (AdapiServlet.FAMILY) {
            case RK3188_ADAPI:
                hdmiInfo = GetHDMIInfo("/sys/class/display/HDMI/mode");
                break;
            case RK3288_ADAPI:
                hdmiInfo = GetHDMIInfo("/sys/class/display/display0.HDMI/mode");
                break;
        }
        if (hdmiInfo == null)
            hdmiInfo = "unknown";
        String HDMIInfoOutput = "{\"hdmiOutput\": \"" + hdmiInfo + "\"}";
        return new JSONObject(HDMIInfoOutput);
    }

    /**
     * Both values are kilobyte counts sent as JSON strings; a null lookup appears as the text
     * "null".
     */
    private JSONObject norrelioGetMemInfo() throws JSONException {
        String MemInfoOutput = "{\"memoryTotal\": \"" + GetPhyMemSize("MemTotal") + "\", \"memoryFree\": \"" + GetPhyMemSize("MemFree") + "\"}";
        return new JSONObject(MemInfoOutput);
    }
}
