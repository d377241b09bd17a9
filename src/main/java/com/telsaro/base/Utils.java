/*
 * Static helpers for the app's version name and installer, for converting between flat maps and
 * JSON, for feeding an asset descriptor into a MediaPlayer, and for loading a bundled JSON config
 * as text. Where a method can offer a fallback, IO errors are logged instead of thrown: the config
 * falls back to "{}", and a player whose data source fails is left unprepared.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * Throws NameNotFoundException if the package lookup fails; the caller chooses the fallback.
     */
    public static String getVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static JSONObject convertMapToJson(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * Copies only the top level. Nested objects and arrays stay as JSONObject or JSONArray values,
     * and JSON null comes back as JSONObject.NULL, not Java null. Malformed text throws
     * JSONException.
     */
    public static HashMap<String, Object> convertJsonToMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }

    /**
     * Prepares asynchronously: the player's OnPreparedListener starts the playback.
     */
    public static void preparePlayer(MediaPlayer player, AssetFileDescriptor afd) {
        try {
            // Offset and length are needed because an asset descriptor can point into the packed
            // asset file rather than a standalone file.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "preparePlayer error", e);
        }
    }

    /**
     * The text of assets/sdkbox_config.json, or "{}" when it can't be read.
     */
    public static String loadSDKBoxConfig(Context context) {
        try (InputStream input = context.getAssets().open("sdkbox_config.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1. The bytes are decoded as UTF-8 only
            // at the end, so a multi-byte character split across two chunks is still decoded
            // whole.
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
            return output.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "loadSDKBoxConfig error", e);
            return "{}";
        }
    }

    /**
     * "amazon" for an install from Amazon's store, else "android": the config section to use.
     */
    public static String getSource(Context context) {
        // getInstallerPackageName gives null for an install with no recorded installer, and equals
        // on the constant handles that by answering "android".
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return AMAZON_INSTALLER.equals(installer) ? "amazon" : "android";
    }
}
