/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.ota;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Firmware files and the broadcasts of the firmware part. A firmware file is named
 * fware_DEVICEID_VERSION.bin, for example fware_3_1.3.0.bin: version 1.3.0 for the bands of device id 3.
 */
public class OTAFileManager {
    public static final String OTA_UPDATE_FOLDER = "com.lanralix.neurosdk.ota.UPDATE_FOLDER";
    public static final String OTA_UPDATE_FWARE = "com.lanralix.neurosdk.ota.UPDATE_FWARE";

    /** Folder codes: the list is ready, or what kept it from being read. */
    public static final int FOLDER_OK = 0;
    public static final int FOLDER_NOT_SET = 1;
    public static final int FOLDER_MISSING = 2;
    public static final int FOLDER_UNREADABLE = 3;
    public static final int FOLDER_NO_FWARE = 4;
    public static final int FOLDER_EMPTY_FILE = 7;

    /** Update codes: 4 to 9 are errors, 10 to 14 the steps of an update. */
    public static final int FWARE_NO_DEVICE = 4;
    public static final int FWARE_NO_FILE = 5;
    public static final int FWARE_FILE_UNREADABLE = 6;
    public static final int FWARE_LOW_BATTERY = 7;
    public static final int FWARE_NOT_NEWER = 8;
    public static final int FWARE_BUSY = 9;
    public static final int FWARE_STEP_START = 10;
    public static final int FWARE_STEP_READ = 11;
    public static final int FWARE_STEP_SEND = 12;
    public static final int FWARE_STEP_CHECK = 13;
    public static final int FWARE_STEP_DONE = 14;

    private static final Pattern FILE_NAME = Pattern.compile("fware_(\\d+)_(\\d+(?:\\.\\d+)*)\\.bin");

    public static class FwareFile {
        public final int deviceId;
        public final String version;
        public final File file;

        FwareFile(int deviceId, String version, File file) {
            this.deviceId = deviceId;
            this.version = version;
            this.file = file;
        }
    }

    /** Fills files from the folder and answers one of the folder codes. */
    public static int readFolder(String path, List<FwareFile> files) {
        files.clear();
        if (path == null || path.isEmpty()) {
            return FOLDER_NOT_SET;
        }
        File folder = new File(path);
        if (!folder.isDirectory()) {
            return FOLDER_MISSING;
        }
        File[] list = folder.listFiles();
        if (list == null || !folder.canRead()) {
            return FOLDER_UNREADABLE;
        }
        for (File file : list) {
            Matcher matcher = FILE_NAME.matcher(file.getName());
            if (matcher.matches()) {
                if (file.length() == 0) {
                    files.clear();
                    return FOLDER_EMPTY_FILE;
                }
                files.add(new FwareFile(Integer.parseInt(matcher.group(1)), matcher.group(2), file));
            }
        }
        return files.isEmpty() ? FOLDER_NO_FWARE : FOLDER_OK;
    }

    /** Compares dotted versions number by number: below 0 when a is older than b. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /** Broadcasts a firmware action inside the app. */
    public static void send(Context context, String action, int code, int percent) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }
}
