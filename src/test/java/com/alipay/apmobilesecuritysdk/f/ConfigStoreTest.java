/*
 * Checks, under Robolectric, that values written through the a.a overloads, either by config name
 * and key or by preferences name and key, read back unchanged. It also checks that what lands in
 * the system property or in SharedPreferences differs from the plain value, and that blank names,
 * blank keys, a null Context or an unknown key read back null.
 */
package com.alipay.apmobilesecuritysdk.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearConfig() {
        // System properties are JVM-wide, so without this a test's "cfg" value would leak into
        // later tests.
        System.clearProperty("cfg");
    }

    @Test
    public void jsonConfigValuesAreStoredEncryptedAndReadBack() throws JSONException {
        a.a("cfg", "k1", "v1");
        a.a("cfg", "k2", "v2");
        assertEquals("v1", a.a("cfg", "k1"));
        assertEquals("v2", a.a("cfg", "k2"));
        // The property must parse as a JSON object, and its k1 entry must differ from the plain
        // "v1".
        assertNotEquals("v1", new JSONObject(System.getProperty("cfg")).getString("k1"));
        assertNull(a.a("cfg", "k3"));
    }

    @Test
    public void jsonConfigIsReadFromExternalStorageWithoutTheProperty() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.a("cfg", "k", "v");
        // Clearing the property forces the read to find the value somewhere else, with storage
        // marked mounted above.
        System.clearProperty("cfg");
        assertEquals("v", a.a("cfg", "k"));
    }

    @Test
    public void blankConfigNameOrKeyStoresAndReadsNothing() {
        a.a("cfg", " ", "v");
        assertNull(System.getProperty("cfg"));
        a.a("", "k", "v");
        assertNull(a.a("", "k"));
        assertNull(a.a("cfg", null));
    }

    @Test
    public void preferenceValuesAreStoredEncryptedAndReadBack() {
        a.a(context, "prefs", "k", "v");
        assertEquals("v", a.a(context, "prefs", "k"));
        assertNotEquals("v", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("k", null));
    }

    @Test
    public void preferenceReadsGiveNullWithoutAStoredEncryptedValue() {
        a.a(context, "prefs", "k", "v");
        // The cast picks the Context overload; a bare null would be ambiguous with the
        // three-String overload used for writing.
        assertNull(a.a((Context) null, "prefs", "k"));
        assertNull(a.a(context, " ", "k"));
        assertNull(a.a(context, "prefs", ""));
        assertNull(a.a(context, "prefs", "missing"));
        // commit writes synchronously, so the plain value is in place before the read, which is
        // expected to give null for it.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("plain", "v").commit();
        assertNull(a.a(context, "prefs", "plain"));
    }
}
