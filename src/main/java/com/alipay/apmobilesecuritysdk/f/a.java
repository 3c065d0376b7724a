/*
 * Stores string values encrypted with SecureCodec's default key, through two pairs of overloads.
 * The String-only pair keeps all keys of one configName in a single JSON object: the writer reads
 * the current text through ConfigFiles.readConfig, adds the encrypted value, then publishes the
 * whole object as a system property and as a file under external storage; the reader parses that
 * same text and decrypts one key. The Context pair stores one encrypted value per call through
 * MapUtils.putPreferences and reads values from SharedPreferences named configName. Every failure
 * is swallowed, so writes fail silently and reads return null.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ConfigFiles;
import unnamed.MapUtils;
import unnamed.MiscUtils;
import unnamed.SecureCodec;
import unnamed.StorageUtils;

/**
 * 配置存储类：对 JSON 配置与 SharedPreferences 中的值进行加密读写
 */
public class a {
    /**
     * 将加密后的值放入按配置名读取的 JSON 对象中，随后写入同名系统属性，
     * 并在外部存储可用时写入 .SystemConfig 目录下的同名配置文件
     * @param configName  配置名
     * @param key         key值
     * @param value       想要存入的值
     */
    public static void a(String configName, String key, String value) {
        // Locking on the class makes the read-modify-write below atomic against other calls to the
        // two JSON overloads, so two concurrent writers to one config cannot drop each other's
        // keys.
        synchronized (a.class) {
            if (MiscUtils.isBlank(configName)
                    || MiscUtils.isBlank(key)) {
                return;
            }
            try {
                String fileData = ConfigFiles.readConfig(configName);
                JSONObject jsonObject = new JSONObject();
                if (MiscUtils.isNotBlank(fileData)) {
                    try {
                        // Unparseable existing text leaves the empty object in place, so this
                        // write then replaces the stored config with only this one key.
                        jsonObject = new JSONObject(fileData);

                    } catch (Exception ignore) {

                    }
                }
                // Only the value is encrypted; the key names stay readable in the JSON.
                value = SecureCodec.encrypt(SecureCodec.defaultKey(), value);
                jsonObject.put(key, value);
                String toWrite = jsonObject.toString();

                try {
                    // A failure to set the system property is ignored so the file write below
                    // still runs.
                    System.setProperty(configName, toWrite);
                } catch (Throwable ignore) {
                }

                // Without external storage only the system property is written.
                if (StorageUtils.isExternalStorageAvailable()) {
                    String path = ".SystemConfig" + File.separator + configName;
                    try {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            File f = new File(Environment.getExternalStorageDirectory(), path);
                            // Only a regular file is written. A directory with that name is left
                            // alone.
                            if (!f.isDirectory()) {
                                // Creates .SystemConfig on first write; Files.write then creates
                                // or truncates the file, so it always holds the full serialized
                                // object rather than appended fragments.
                                f.getParentFile().mkdirs();
                                java.nio.file.Files.write(f.toPath(), toWrite.getBytes("UTF-8"));
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 从配置中获取值
     * @param configName  配置名
     * @param key         key值
     * @return  返回该key对应的解密后的value值
     */
    public static String a(String configName, String key) {
        synchronized (a.class) {
            if (MiscUtils.isBlank(configName)
                    || MiscUtils.isBlank(key)) {
                return null;
            }

            try {
                String result = "";
                try {
                    result = ConfigFiles.readConfig(configName);
                } catch (Throwable ignore) {
                }

                if (MiscUtils.isBlank(result)) {
                    return null;
                }

                // getString throws when the key is absent; the catch below turns that, like any
                // parse or decryption error, into null.
                result = new JSONObject(result).getString(key);
                if (MiscUtils.isBlank(result)) {
                    return null;
                }


                return SecureCodec.decrypt(SecureCodec.defaultKey(), result);
            } catch (Throwable ignore) {
                return null;
            }
        }
    }

    /**
     * 将key-value加密后写入名称为configName的配置文件中
     * @param context     安卓上下文
     * @param configName  配置文件名
     * @param key         需要存入的key
     * @param value       需要存入的value
     */
    public static void a(Context context, String configName, String key,
                                     String value) {
        if (MiscUtils.isBlank(configName)
                || MiscUtils.isBlank(key)) {
            return;
        }
        if (context == null) {
            return;
        }
        try {
            // A single-entry map is handed to MapUtils.putPreferences on each call, so each call
            // passes just this key.
            value = SecureCodec.encrypt(SecureCodec.defaultKey(), value);
            HashMap<String, String> valueMap = new HashMap<String, String>();
            valueMap.put(key, value);
            MapUtils.putPreferences(context, configName, valueMap);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 从名称为configName的配置文件中获得key对应的value值，并解密
     * @param context     安卓上下文
     * @param configName  配置文件名
     * @param key         需要取的key
     * @return            返回key对应的value
     */
    public static String a(Context context, String configName, String key) {
        if (context == null
                || MiscUtils.isBlank(configName)
                || MiscUtils.isBlank(key)) {
            return null;
        }
        try {
            String result;
            // A missing key yields the empty default, which the blank check turns into null, so
            // callers cannot tell an absent key from an empty stored value.
            result = context.getSharedPreferences(configName, Context.MODE_PRIVATE)
                    .getString(key, "");
            if (MiscUtils.isBlank(result)) {
                return null;
            }

            return SecureCodec.decrypt(SecureCodec.defaultKey(), result);
        } catch (Throwable ignore) {
        }

        return null;
    }
}
