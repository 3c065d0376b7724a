/*
 * Flutter host activity exposing four platform channels: window hardening against capture,
 * root/tamper and emulator checks, a screenshot event stream, and APK installation. Screenshot
 * watching runs as a lifecycle chain: onResume registers a MediaStore observer when image read
 * permission is granted, each change queues a newest-image query on a single background thread,
 * and a matching path is posted back to the UI thread and sent to whatever sink the Dart side is
 * listening with. onPause unregisters the observer and onDestroy stops the executor. Tamper
 * results compare the SHA-256 of the installed signing certificate with a release constant;
 * debuggable builds skip both the hardening and the repackaging verdict.
 */
package com.torvotia.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.PackageCompat;

public final class MainActivity extends FlutterActivity {

    /**
     * Lowercase hex digest of the expected signing certificate; compared case-insensitively with
     * signatureSha256().
     */
    private static final String RELEASE_CERT_SHA256 =
            "c70b0fae1f9ef345605859e38f9bcd92a53a5c29a826ae95721bd531be867624";

    /**
     * Non-null exactly while registered between onResume and onPause; onResume uses null to decide
     * whether to register.
     */
    private ContentObserver screenshotObserver;
    /**
     * Set by onListen and cleared by onCancel on the event channel; read on the UI thread when a
     * screenshot is sent.
     */
    private EventChannel.EventSink screenshotSink;
    private final ExecutorService screenshotExecutor = Executors.newSingleThreadExecutor();
    /**
     * Last path reported, written only on the executor thread, so repeated MediaStore changes for
     * one image produce one event.
     */
    private String lastScreenshotPath;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Handlers run on the platform thread and every branch replies through the result object
        // exactly once.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "anti_recording")
                .setMethodCallHandler((call, result) -> handleWindowSecurity(MainActivity.this, call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "device_security")
                .setMethodCallHandler((call, result) -> runDetection(MainActivity.this, call, result));

        // 截屏事件通道：监听用户屏幕上截屏出现并推送路径给Dart
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "blackcat/screenshot_event")
                .setStreamHandler(new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        screenshotSink = events;
                    }
                    @Override
                    public void onCancel(Object arguments) {
                        screenshotSink = null;
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "apk_installer")
                .setMethodCallHandler((call, result) -> runInstall(MainActivity.this, call, result));
    }

    // ==================== AntiRecording ====================

    private static void handleWindowSecurity(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method.equals("setSurfaceSecure")) {
            // Debuggable builds skip the hardening but still answer true, so the Dart side sees
            // success in both cases.
            if (!activity.isDebuggable()) {
                activity.setSurfaceViewsSecure();
            }
            result.success(true);
        } else if (method.equals("setSecureWindow")) {
            if (!activity.isDebuggable()) {
                Object secure = call.argument("secure");
                // Only an exact Boolean true sets FLAG_SECURE; false, a missing argument or any
                // other type clears it.
                if (Intrinsics.areEqual(secure, Boolean.TRUE)) {
                    activity.getWindow().setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE,
                        android.view.WindowManager.LayoutParams.FLAG_SECURE
                    );
                } else {
                    activity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE
                    );
                }
            }
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /** 递归遍历视图树，将所有SurfaceView设置为setSecure(true) */
    private void setSurfaceViewsSecure() {
        View root = findViewById(android.R.id.content);
        if (root == null) return;
        // Posted to the root's message queue so the walk runs on the UI thread after already
        // queued work; SurfaceViews attached after the walk are not touched.
        root.post(() -> secureGroupViews(this, (ViewGroup) root));
    }

    private static void secureGroupViews(MainActivity activity, ViewGroup group) {
        activity.traverseAndSecure(group);
    }

    /**
     * Depth-first walk: a SurfaceView is secured, and any ViewGroup has all its children visited
     * recursively.
     */
    private void traverseAndSecure(View view) {
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).setSecure(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverseAndSecure(group.getChildAt(i));
            }
        }
    }

    // Root/Magisk 检测特征路径
    private static final List<String> ROOT_PATHS = CollectionsKt.listOf(new String[]{
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/adb/magisk",
            "/sbin/.magisk",
            "/data/adb/modules",
            "/data/adb/ksu"
    });

    private static void runDetection(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // detectEmulator passes the activity as Context to the shared EmulatorDetector; unknown
        // methods answer notImplemented.
        switch (call.method) {
            case "detectTamper":
                result.success(activity.detectTamper());
                break;
            case "detectEmulator":
                result.success(EmulatorDetector.INSTANCE.detect(activity));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 后台线程：查询最新一张图片，路径包含"screenshot"则触发
     */
    private void detectLatestScreenshot() {
        // The single-thread executor runs queries one at a time, so the lastScreenshotPath check
        // and update never race with each other.
        // A change delivered after onDestroy has shut the executor down is dropped.
        if (!screenshotExecutor.isShutdown()) {
            screenshotExecutor.execute(() -> queryLatestScreenshot(this));
        }
    }

    private static void queryLatestScreenshot(MainActivity activity) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Only the newest image by DATE_ADDED is inspected. From Android 11 the media provider
        // refuses LIMIT in the sort string, so the sort and limit go as query arguments there.
        Bundle queryArgs = new Bundle();
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
        try (Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null)
                : activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 1")) {
            // Only column 0 (DATA) is projected; an empty result or a null path ends the check
            // silently.
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) {
                    String lower = path.toLowerCase(Locale.ROOT);
                    // Case-insensitive match on "screenshot" anywhere in the path, e.g.
                    // .../Pictures/Screenshots/Screenshot_1.png; the comparison with
                    // lastScreenshotPath drops repeat notifications for the same file.
                    if (StringsKt.contains(lower, "screenshot", false) && !path.equals(activity.lastScreenshotPath)) {
                        activity.lastScreenshotPath = path;
                        // The event sink is used from the UI thread, so the send is posted there
                        // rather than made from the executor.
                        activity.runOnUiThread(() -> sendScreenshotEvent(activity, path));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private static void sendScreenshotEvent(MainActivity activity, String path) {
        // The sink is read at send time, so an event arriving after onCancel is dropped, while
        // lastScreenshotPath has already moved on.
        if (activity.screenshotSink != null) {
            activity.screenshotSink.success(MapsKt.mapOf(new Pair[]{
                new Pair("path", path),
                new Pair("ts", System.currentTimeMillis())
            }));
        }
    }

    private Map<String, Object> detectTamper() {
        ArrayList<String> reasons = new ArrayList<>();

        // Root 检测
        for (String path : ROOT_PATHS) {
            // A path check that throws counts as absent rather than aborting the scan.
            boolean exists;
            try {
                exists = new File(path).exists();
            } catch (Throwable e) {
                exists = false;
            }
            // Directories such as /data/adb/modules count too, since exists() is true for them.
            if (exists) { reasons.add("root:" + path); }
        }

        // test-keys 构建标记
        String tags = Build.TAGS;
        // test-keys adds a "root:" reason, so isRooted can be true with no su or Magisk path
        // found.
        if (tags != null && StringsKt.contains(tags, "test-keys", false)) {
            reasons.add("root:test-keys");
        }

        String liveSha256 = signatureSha256();
        // Debuggable builds are never reported as repackaged, and an empty digest (no signer or a
        // lookup failure) is not a mismatch; only a release build whose signer hash differs
        // counts.
        boolean repackaged = !isDebuggable()
                && liveSha256.length() > 0
                && !liveSha256.equalsIgnoreCase(RELEASE_CERT_SHA256);

        return MapsKt.mapOf(new Pair[]{
            new Pair("isRooted", Boolean.valueOf(!reasons.isEmpty())),
            new Pair("isRepackaged", Boolean.valueOf(repackaged)),
            new Pair("isDebuggable", Boolean.valueOf(isDebuggable())),
            new Pair("signatureSha256", liveSha256),
            new Pair("reasons", reasons)
        });
    }

    // ==================== Apk Installer ====================

    private static void runInstall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("installApk")) {
            result.notImplemented();
        } else {
            String path = call.argument("path");
            // A missing path argument arrives as null and installApk answers failed; the status
            // string is returned to Dart either way.
            result.success(activity.installApk(path));
        }
    }

    /**
     * 安装APK，检查未知来源权限
     *
     * @param apkPath APK文件路径
     * @return 安装状态
     */
    private String installApk(String apkPath) {
        if (apkPath == null || apkPath.length() == 0) {
            return "failed";
        }
        File apk = new File(apkPath);
        // Non-existent or zero-length files fail before any permission or intent work.
        if (!apk.exists() || apk.length() <= 0) return "failed";

        // Android 8.0+ 检查安装未知应用权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the unknown-sources grant the settings screen for this package is opened and
            // permission_required returned; the caller has to invoke installApk again once the
            // user allows it.
            if (!getPackageManager().canRequestPackageInstalls()) {
                try {
                    android.content.Intent settingsIntent = new android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + getPackageName())
                    );
                    startActivity(settingsIntent);
                } catch (Exception ignored) {}
                return "permission_required";
            }
        }

        try {
            // The authority must match a FileProvider declared in the manifest and the file must
            // lie under its configured paths; otherwise getUriForFile throws and the result is
            // failed.
            Uri contentUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                apk
            );
            android.content.Intent install = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK lets it start as
            // its own task.
            install.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
            // started only means the installer activity was launched, not that installation
            // finished.
            return "started";
        } catch (Exception e) {
            return "failed";
        }
    }

    private boolean isDebuggable() {
        ApplicationInfo appInfo = getApplicationInfo();
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private String signatureSha256() {
        try {
            // API 28+ reads signing certificates from SigningInfo; older releases use the legacy
            // signatures array. Either way only the first signer is hashed.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            Signature firstSignature = null;
            android.content.pm.PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), flags);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = PackageCompat.getSigningInfo(packageInfo);
                Signature[] signatures = signingInfo != null
                    ? signingInfo.getApkContentsSigners()
                    : null;
                if (signatures != null && signatures.length != 0) {
                    firstSignature = signatures[0];
                }
            } else {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null && signatures.length != 0) {
                    firstSignature = signatures[0];
                }
            }

            if (firstSignature != null) {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(firstSignature.toByteArray());
                // Each of the 32 digest bytes becomes two hex digits via hexByte, giving a
                // 64-character lowercase string.
                return ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> hexByte(value));
            }
        } catch (Exception ignored) {
        }
        // Empty string signals no signer or an error; detectTamper treats it as not repackaged.
        return "";
    }

    private boolean hasMediaReadPermission() {
        // Android 13+ grants image access through READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked on every resume, so granting it later starts watching at the next
        // onResume; the null check prevents double registration.
        if (screenshotObserver == null && hasMediaReadPermission()) {
            // The main-looper handler makes onChange run on the UI thread, which only queues the
            // query.
            Handler handler = new Handler(Looper.getMainLooper());
            screenshotObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    detectLatestScreenshot();
                }
            };

            // notifyForDescendants is true so changes to individual image URIs under the
            // collection also trigger onChange.
            getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                screenshotObserver
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (screenshotObserver != null) {
            getContentResolver().unregisterContentObserver(screenshotObserver);
        }
        // Cleared so the next onResume registers a fresh observer.
        screenshotObserver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor's thread would otherwise outlive this instance, for example on rotation.
        screenshotExecutor.shutdown();
    }

    private static CharSequence hexByte(byte value) {
        // The mask maps a signed byte to 0–255, e.g. -16 becomes 240 and prints as f0.
        return String.format("%02x", value & 0xff);
    }
}
