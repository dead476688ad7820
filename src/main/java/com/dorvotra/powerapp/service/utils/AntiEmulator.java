package com.dorvotra.powerapp.service.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Checks for the signs of an emulator; each answers true where it finds its sign.
 */
public class AntiEmulator {

    private static final List<String> KNOWN_DEVICE_IDS = Arrays.asList(
            "000000000000000", "e21833235b6eef10", "012345678912345");
    private static final List<String> KNOWN_IMSI_IDS = Arrays.asList("310260000000000");
    private static final String[] KNOWN_PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};
    private static final String[] KNOWN_FILES = {
            "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props",
            "/system/bin/androVM-prop", "/system/bin/microvirt-prop", "/system/lib/libdroid4x.so",
            "/system/bin/windroyed", "/system/bin/nox-prop", "/system/lib/libnoxspeedup.so",
            "/system/bin/ttVM-prop", "/data/.bluestacks.prop", "/system/bin/duosconfig",
            "/fstab.vbox86", "/init.vbox86.rc", "/ueventd.vbox86.rc", "/fstab.andy", "/ueventd.andy.rc",
            "/fstab.nox", "/init.nox.rc", "/ueventd.nox.rc", "/ueventd.android_x86.rc", "/x86.prop"};
    private static final String[] QEMU_DRIVER_FILES = {"/proc/tty/drivers", "/proc/cpuinfo"};

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The device id (IMEI) is one that emulators report. */
    public static boolean CheckDeviceIDS(Context context) {
        try {
            return KNOWN_DEVICE_IDS.contains(telephony(context).getDeviceId());
        } catch (Exception e) {
            return false;
        }
    }

    /** The Build fields name an emulator's board, brand, device or hardware. */
    public static boolean CheckEmulatorBuild(Context context) {
        return "unknown".equals(Build.BOOTLOADER) && "unknown".equals(Build.BOARD)
                || "generic".equals(Build.BRAND) || "generic".equals(Build.DEVICE)
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || "sdk".equals(Build.MODEL) || "sdk".equals(Build.PRODUCT);
    }

    /** The qemu pipes exist. */
    public static boolean checkPipes() {
        return anyExists(KNOWN_PIPES);
    }

    /** Files that emulators (qemu, VirtualBox-based and others) leave exist. */
    public static boolean CheckEmulatorFiles() {
        return anyExists(KNOWN_FILES);
    }

    /** The subscriber id (IMSI) is one that emulators report. */
    public static boolean CheckImsiIDS(Context context) {
        try {
            return KNOWN_IMSI_IDS.contains(telephony(context).getSubscriberId());
        } catch (Exception e) {
            return false;
        }
    }

    /** The network operator is named "android", as on an emulator. */
    public static boolean CheckOperatorNameAndroid(Context context) {
        return "android".equalsIgnoreCase(telephony(context).getNetworkOperatorName());
    }

    /** The phone number is one of the emulators' 1555521xxxx numbers. */
    public static boolean CheckPhoneNumber(Context context) {
        try {
            String number = telephony(context).getLine1Number();
            for (int port = 5554; port <= 5584; port += 2) {
                if (("1555521" + port).equals(number)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no permission to read the number
        }
        return false;
    }

    /** The kernel's tty drivers or cpu name goldfish, the qemu emulator's. */
    public static boolean checkQEmuDriverFile() {
        for (String path : QEMU_DRIVER_FILES) {
            File file = new File(path);
            if (!file.canRead()) {
                continue;
            }
            byte[] data = new byte[4096];
            try (InputStream in = new FileInputStream(file)) {
                int n = in.read(data);
                if (n > 0 && new String(data, 0, n).contains("goldfish")) {
                    return true;
                }
            } catch (Exception e) {
                // unreadable: no sign
            }
        }
        return false;
    }

    /** The fingerprint, model, maker or product are those of an emulator image. */
    public static boolean isSimulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT);
    }

    private static boolean anyExists(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
