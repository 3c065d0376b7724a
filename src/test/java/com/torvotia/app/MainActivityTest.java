/*
 * Drives MainActivity under Robolectric through DartSide, checking the anti_recording,
 * device_security and apk_installer method channels and the blackcat/screenshot_event stream.
 * Every test starts from a freshly created, visible activity. Build tags, signatures, battery
 * broadcasts, telephony, sensors and media content are faked through shadows or a replacement
 * content provider before the channel call, and posted main-thread work runs only when the test
 * idles the main looper.
 */
package com.torvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Granted before the activity is built, so anything the activity checks during create,
        // start and resume already sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The controller is kept so that a test can drive further lifecycle steps, such as pause.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
    }

    private Object call(String channel, String method, Map<String, Object> arguments) {
        return DartSide.call(activity, channel, method, arguments);
    }

    private void makeDebuggable() {
        // Changes the ApplicationInfo object the activity hands out, so later channel calls that
        // read its flags see a debuggable app; nothing done during setup is rerun.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private boolean windowSecure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private boolean surfaceSecure() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The FlutterActivity stub puts a FrameLayout holding one SurfaceView under
        // android.R.id.content, hence the two first-child steps.
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // No public getter reports whether a SurfaceView is secure, so the private flags are read
        // and tested for the SurfaceControl.SECURE bit.
        int flags = ReflectionHelpers.getField(surface, "mSurfaceFlags");
        return (flags & SurfaceControl.SECURE) != 0;
    }

    @Test
    public void setSecureWindowSetsAndClearsFlagSecure() {
        assertEquals(true, call("anti_recording", "setSecureWindow", Map.of("secure", true)));
        assertTrue(windowSecure());
        assertEquals(true, call("anti_recording", "setSecureWindow", Map.of("secure", false)));
        assertFalse(windowSecure());
        call("anti_recording", "setSecureWindow", Map.of("secure", true));
        // With no "secure" argument, the flag is expected to be cleared, even though it was set
        // just before.
        call("anti_recording", "setSecureWindow", Map.of());
        assertFalse(windowSecure());
    }

    @Test
    public void setSurfaceSecureSecuresTheSurfaceOnceThePostedWorkRuns() {
        // The call answers true at once, but the surface change waits on the main looper until the
        // idle below runs it.
        assertEquals(true, call("anti_recording", "setSurfaceSecure", null));
        assertFalse(surfaceSecure());
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(surfaceSecure());
    }

    @Test
    public void debuggableAppChangesNothingButAnswersTrue() {
        // Debuggable apps are expected to get true from both calls while neither the window nor
        // the surface changes, even after the looper is idled.
        makeDebuggable();
        assertEquals(true, call("anti_recording", "setSecureWindow", Map.of("secure", true)));
        assertEquals(true, call("anti_recording", "setSurfaceSecure", null));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(windowSecure());
        assertFalse(surfaceSecure());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // assertSame checks identity with the sentinel, so only a notImplemented reply passes, not
        // a success carrying some value.
        assertSame(DartSide.NOT_IMPLEMENTED, call("anti_recording", "record", null));
        assertSame(DartSide.NOT_IMPLEMENTED, call("device_security", "detectRoot", null));
        assertSame(DartSide.NOT_IMPLEMENTED, call("apk_installer", "uninstall", null));
    }

    private void signWith(String hex) {
        // Builds a SigningInfo with one signature from the bytes 01 02 03 04 and places it in the
        // PackageInfo that Robolectric's package manager returns for this package, so later
        // lookups see it.
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{new Signature(hex)});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signingInfo = signingInfo;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detectTamperReportsTestKeysAndAForeignSignature() {
        // Build.TAGS is a comma-separated list; having "test-keys" in it is expected to give
        // isRooted and the reason "root:test-keys".
        ShadowBuild.setTags("release-keys,test-keys");
        signWith("01020304");
        Map<String, Object> report = (Map<String, Object>) call("device_security", "detectTamper", null);
        assertEquals(true, report.get("isRooted"));
        assertTrue(((List<String>) report.get("reasons")).contains("root:test-keys"));
        // Expects 64 lowercase hex chars, the width of a SHA-256 digest.
        assertEquals("9f64a747e1b97f131fabb6b447296c9b6f0201e79fb3c5356e6c77e89b6a806a",
                report.get("signatureSha256"));
        assertEquals(true, report.get("isRepackaged"));
        assertEquals(false, report.get("isDebuggable"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detectTamperFlagsNoRepackagingWhenDebuggableOrUnsigned() {
        // Without signWith the package has no signingInfo, so the expected signature is "", and
        // with no signature there is nothing to judge as repackaged.
        Map<String, Object> unsigned = (Map<String, Object>) call("device_security", "detectTamper", null);
        assertEquals("", unsigned.get("signatureSha256"));
        assertEquals(false, unsigned.get("isRepackaged"));
        assertEquals(false, unsigned.get("isRooted"));

        signWith("01020304");
        makeDebuggable();
        Map<String, Object> debuggable = (Map<String, Object>) call("device_security", "detectTamper", null);
        // The same foreign signature that was flagged in the previous test is not flagged once the
        // app is debuggable.
        assertEquals(false, debuggable.get("isRepackaged"));
        assertEquals(true, debuggable.get("isDebuggable"));
    }

    private File file(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes; a size of 0 leaves an empty file.
            out.write(new byte[size]);
        }
        return file;
    }

    private Object install(File apk) {
        // singletonMap accepts a null value, whereas Map.of would throw NullPointerException for
        // install(null).
        return call("apk_installer", "installApk", Collections.singletonMap("path", apk == null ? null : apk.getPath()));
    }

    @Test
    public void installApkStartsThePackageInstallerOnAFileProviderUri() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("started", install(file(activity.getCacheDir(), "a.apk", 10)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.torvotia.app.fileprovider/cache/a.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkAsksForTheUnknownSourcesPermission() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("permission_required", install(file(activity.getCacheDir(), "a.apk", 10)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The unknown-sources settings screen is opened for this package through a "package:" URI.
        assertEquals("package:com.torvotia.app", intent.getData().toString());
    }

    @Test
    public void installApkFailsOnMissingEmptyOrUnsharedFiles() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("failed", install(null));
        assertEquals("failed", install(new File(activity.getCacheDir(), "missing.apk")));
        assertEquals("failed", install(file(activity.getCacheDir(), "empty.apk", 0)));
        // A file in getFilesDir is expected to fail, where the same file in the cache dir starts
        // the install.
        assertEquals("failed", install(file(activity.getFilesDir(), "private.apk", 10)));
        // getNextStartedActivity removes what it returns, so null here proves that none of the
        // four calls started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void battery(int level, int scale, int status) {
        // Sticky, so a registerReceiver with a null receiver returns this intent; each call
        // replaces the previous battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detectEmulator() {
        return (Map<String, Object>) call("device_security", "detectEmulator", null);
    }

    @Test
    public void detectEmulatorScoresEachSignalOnce() {
        // Sets seven signals; the fingerprint matches three words yet yields one reason, so the
        // score of 7 is one point per reason in the list.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/emulator");
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkOperatorName("Android");
        battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        // No accelerometer is set up, and Robolectric's SensorManager starts with none, so the
        // missing accelerometer counts as a signal here.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "x86"});

        Map<String, Object> report = detectEmulator();
        assertEquals(Arrays.asList("build特征: [generic, sdk_gphone, emulator]", "无电话模块", "默认测试运营商310260",
                "运营商名为Android", "加速度计缺失", "电池恒定50%充电中", "x86架构"), report.get("reasons"));
        assertEquals(7, report.get("score"));
        assertEquals(true, report.get("isEmulator"));
        assertTrue(report.get("checkedAt") instanceof Long);
    }

    @Test
    public void detectEmulatorNeedsThreeSignals() {
        // Adding an accelerometer and discharging at 50/100 clears every signal, giving a score of
        // 0.
        shadowOf(activity.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0, detectEmulator().get("score"));

        // These two changes, a level and scale other than 50/100 while charging and a lowercase
        // operator name, raise the score only to 2, below the three needed for isEmulator.
        battery(101, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("android");
        assertEquals(2, detectEmulator().get("score"));
        assertEquals(false, detectEmulator().get("isEmulator"));

        // x86 is listed only as the second ABI, yet it still adds the third signal.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86"});
        assertEquals(true, detectEmulator().get("isEmulator"));
    }

    /**
     * Android's media provider, replaced by one whose newest image the test sets. Like the media
     * provider from Android 11 on, it refuses a LIMIT in the sort order.
     */
    public static final class ImagesProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; the test sets the row through
         * the class.
         */
        static String newest;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A query that appends LIMIT to the sort order fails here, as it does on newer
            // devices.
            if (sort != null && sort.toUpperCase().contains("LIMIT")) throw new IllegalArgumentException("Invalid token LIMIT");
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // One row holding only the DATA column, whatever projection, selection or sort was
            // asked for.
            cursor.addRow(new Object[]{newest});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<Object> events = new ArrayList<>();

    private void listen() {
        // Registering at MediaStore.AUTHORITY routes the resolver's queries for MediaStore URIs to
        // ImagesProvider.
        Robolectric.setupContentProvider(ImagesProvider.class, MediaStore.AUTHORITY);
        // events::add serves as the EventSink, so every event sent to the Dart side lands in the
        // list.
        DartSide.messenger(activity).listen("blackcat/screenshot_event", null, events::add);
    }

    /** A new newest image; waits for the query and the delivery on the main thread. */
    private void imageAdded(String path) throws Exception {
        ImagesProvider.newest = path;
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The first idle delivers the content change to observers on the main thread; get then
        // blocks until an empty task has run on the screenshotExecutor, after the queued query
        // work; the last idle delivers any event posted back to the main thread.
        shadowOf(activity.getMainLooper()).idle();
        ((ExecutorService) ReflectionHelpers.getField(activity, "screenshotExecutor")).submit(() -> { }).get();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void screenshotEventsReachTheListenerOncePerPath() throws Exception {
        listen();
        imageAdded("/sdcard/Pictures/Screenshots/Screenshot_1.png");
        // The same path twice must give one event, and the camera image none, so exactly one event
        // is expected.
        imageAdded("/sdcard/Pictures/Screenshots/Screenshot_1.png");
        imageAdded("/sdcard/DCIM/Camera/IMG_2.jpg");
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("/sdcard/Pictures/Screenshots/Screenshot_1.png", event.get("path"));
        assertTrue(event.get("ts") instanceof Long);
    }

    @Test
    public void noScreenshotEventsAfterCancelOrOncePaused() throws Exception {
        listen();
        // Once the Dart side has cancelled, a new screenshot must produce no event.
        DartSide.messenger(activity).cancel("blackcat/screenshot_event", null);
        imageAdded("/sdcard/Pictures/Screenshots/Screenshot_2.png");
        listen();
        // Listening again and then pausing must also produce no event, so the list stays empty
        // across both cases.
        controller.pause();
        imageAdded("/sdcard/Pictures/Screenshots/Screenshot_3.png");
        assertEquals(0, events.size());
    }
}
