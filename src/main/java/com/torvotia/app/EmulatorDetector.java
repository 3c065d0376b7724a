/*
 * Scores how likely the device is an emulator by running heuristic checks and adding a point for
 * each signal that fires, each with a readable reason. Checks read Build fields, known device
 * files, telephony and sensor services, the sticky battery broadcast, supported ABIs and
 * /proc/cpuinfo; the telephony, battery and cpuinfo checks are wrapped so an exception there just
 * skips that check. detect returns a map with the score, an isEmulator flag set when the score
 * reaches the threshold, the reasons list in check order, and the time of the check.
 */
package com.torvotia.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 模拟器检测工具，按启发式特征累计得分。
 *
 * 检测思路：
 * 1. Build 特征：FINGERPRINT/MODEL/PRODUCT 等中的常见模拟器标识
 * 2. 文件痕迹：QEMU / 模拟器特征文件
 * 3. 通信特征：无电话模块、测试运营商
 * 4. 传感器：加速度计缺失
 * 5. 电池：恒定50%充电状态（模拟器常见特征）
 * 6. CPU 指令集：x86 架构
 * 7. /proc/cpuinfo 带有虚拟化特征
 */
public final class EmulatorDetector {

    public static final EmulatorDetector INSTANCE = new EmulatorDetector();

    private EmulatorDetector() {}

    /**
     * Telephony can add up to three points and every other check at most one, so the score runs 0
     * to 9; three hits, for example an x86 ABI, no accelerometer and a charging battery at 50%,
     * make isEmulator true.
     */
    private static final int EMULATOR_SCORE_THRESHOLD = 3;

    /**
     * Matched as lowercase substrings of the joined Build fields, so "generic" also hits values
     * such as "generic_x86".
     */
    private static final List<String> BUILD_KEYWORDS = CollectionsKt.listOf(new String[]{
        "generic", "sdk_gphone", "emulator", "goldfish", "ranchu",
        "vbox", "genymotion", "nox", "bignox", "bluestacks",
        "memu", "vsemu", "vsoc"
    });

    private static final List<String> EMULATOR_FILES = CollectionsKt.listOf(new String[]{
        "/dev/qemu_pipe",
        "/dev/qemu_trace",
        "/dev/goldfish_pipe",
        "/system/bin/qemu-props",
        "/system/bin/microvirt-prop",
        "/system/lib/libdroid4x.so"
    });

    public final Map<String, Object> detect(Context context) {
        ArrayList<String> reasons = new ArrayList<>();
        // A mutable int holder so recordHit can increment the shared score in place.
        Ref.IntRef score = new Ref.IntRef();

        // 1. Build 特征指纹（合并 FINGERPRINT/MODEL/PRODUCT/BOARD/HARDWARE/MANUFACTURER/BRAND）
        String fp = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{Build.FINGERPRINT, Build.MODEL, Build.PRODUCT,
            Build.BOARD, Build.HARDWARE, Build.MANUFACTURER, Build.BRAND}), " ", "", "", -1, "...", null).toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (String kw : BUILD_KEYWORDS) {
            if (StringsKt.contains(fp, kw, false)) { hits.add(kw); }
        }
        // Any number of keyword hits adds a single point; the hit list only goes into the reason
        // text.
        if (!hits.isEmpty()) { recordHit(score, reasons, "build特征: " + hits); }

        // 2. QEMU / 模拟器特征文件
        List<String> found = new ArrayList<>();
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) { found.add(path); }
        }
        if (!found.isEmpty()) { recordHit(score, reasons, "特征文件: " + found); }

        // 3. 通信特征：无电话模块/测试运营商/运营商名称
        try {
            Object phoneService = context.getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyManager tm = phoneService instanceof TelephonyManager ? (TelephonyManager) phoneService : null;
            if (tm != null) {
                if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    recordHit(score, reasons, "无电话模块");
                }
                // Exact string match against the operator code the reason text labels as the
                // default test operator; null or any other code adds nothing.
                if (Intrinsics.areEqual(tm.getNetworkOperator(), "310260")) {
                    recordHit(score, reasons, "默认测试运营商310260");
                }
                if (tm.getNetworkOperatorName() != null
                        && tm.getNetworkOperatorName().equalsIgnoreCase("Android")) {
                    recordHit(score, reasons, "运营商名为Android");
                }
            }
        } catch (Exception ignored) {}

        // 4. 传感器缺失：无加速度计
        Object sensorService = context.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorManager = sensorService instanceof SensorManager ? (SensorManager) sensorService : null;
        if (sensorManager != null) {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                recordHit(score, reasons, "加速度计缺失");
            }
        }

        // 5. 电池状态：CHARGING且level=50%（模拟器常见模拟）
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (scale > 0) {
                    // Integer division: level 100 on scale 200 gives 50; a missing level stays -1
                    // and gives -1 on the default scale, so the check cannot fire.
                    int percent = level * 100 / scale;
                    if (percent == 50 && status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        recordHit(score, reasons, "电池恒定50%充电中");
                    }
                }
            }
        } catch (Exception ignored) {}

        // 6. CPU ABI 指纹
        for (String abi : Build.SUPPORTED_ABIS) {
            // break stops at the first x86 entry, so a device listing both x86 and x86_64 scores
            // one point.
            if (StringsKt.contains(abi, "x86", false)) { recordHit(score, reasons, "x86架构"); break; }
        }

        // 7. /proc/cpuinfo 特征
        try {
            // The whole file is lowercased before the two kernel names are searched, so case
            // differences in cpuinfo don't matter.
            String cpuinfo = FilesKt.readText(new File("/proc/cpuinfo"), Charsets.UTF_8).toLowerCase(Locale.ROOT);
            if (StringsKt.contains(cpuinfo, "goldfish", false) || StringsKt.contains(cpuinfo, "ranchu", false)) {
                recordHit(score, reasons, "cpuinfo内核特征");
            }
        } catch (Exception ignored) {}

        // The reasons list is the same one filled above, so its order follows the check order.
        return MapsKt.mapOf(new Pair[]{
            new Pair("score", Integer.valueOf(score.element)),
            new Pair("isEmulator", Boolean.valueOf(score.element >= EMULATOR_SCORE_THRESHOLD)),
            new Pair("reasons", reasons),
            new Pair("checkedAt", Long.valueOf(System.currentTimeMillis()))
        });
    }

    /**
     * Keeps score and reasons in step: each reason string corresponds to exactly one point.
     */
    private static void recordHit(Ref.IntRef score, List<String> reasons, String reason) {
        score.element++;
        reasons.add(reason);
    }
}
