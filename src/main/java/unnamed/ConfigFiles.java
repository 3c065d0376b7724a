/*
 * Reads a named config's text, first from the JVM system property of that name and, only when that
 * is blank, from a file in a hidden folder on mounted external storage.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class ConfigFiles {

    private ConfigFiles() {}

    /**
     * The config's JSON text: the system property configName, or where that is blank the file
     * .SystemConfig/configName under external storage when it is mounted; else null.
     */
    public static String readConfig(String configName) throws IOException {
        String value = System.getProperty(configName);
        // A blank property is still returned as it is when storage is not mounted, so a property
        // of "  " comes back as "  " rather than null.
        if (MiscUtils.isNotBlank(value) || !StorageUtils.isExternalStorageAvailable()) {
            return value;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + configName);
        return file.isFile() ? FilesKt.readText(file, Charsets.UTF_8) : null;
    }
}
