/*
 * Exposes app and device facts and an exit call to the page's script. Each query reads from the
 * hosting activity or a system service and logs its answer. The memory, version and installer
 * getters catch every error and hand back a fallback value (0 or an empty string) instead of
 * throwing into the script.
 */
package com.telsaro.base.plugins;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.Locale;

public class AppActivityPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AppActivityPlugin.class.getSimpleName();

    public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void closeApplication() {
        // finishAffinity closes this activity and those below it in the task; System.exit then
        // ends the process.
        activity.finishAffinity();
        System.exit(0);
    }

    @JavascriptInterface
    public boolean isAndroid() {
        return true;
    }

    @JavascriptInterface
    public String getDefaultLanguage() {
        // Language code only, such as "en" or "de", without the country part.
        String output = Locale.getDefault().getLanguage();
        Log.d(TAG, "getDefaultLanguage - " + output);
        return output;
    }

    @JavascriptInterface
    public double getTotalMemory() {
        double output = 0;
        try {
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            Log.d(TAG, "getTotalMemory - " + memoryInfo.totalMem);
            // totalMem is in bytes; output stays 0 when the lookup fails.
            output = memoryInfo.totalMem;
        } catch (Throwable e) {
            Log.e(TAG, "getTotalMemory error", e);
        }
        return output;
    }

    @JavascriptInterface
    public String getVersion() {
        String output = "";
        try {
            output = Utils.getVersion(activity);
            Log.d(TAG, "getVersion - " + output);
        } catch (Throwable e) {
            Log.e(TAG, "getVersion error", e);
        }
        return output;
    }

    @JavascriptInterface
    public String getInstaller() {
        String output = "";
        try {
            PackageManager packageManager = activity.getPackageManager();
            // Can be null when no installer is recorded, so the script may get null rather than
            // "".
            output = packageManager.getInstallerPackageName(activity.getPackageName());
        } catch (Throwable e) {
            Log.e(TAG, "getInstaller error", e);
        }
        Log.d(TAG, "getInstaller - " + output);
        return output;
    }

    @JavascriptInterface
    public String getLastConsoleMessages() {
        // Joins the activity's recent console messages into one string, e.g. ["a","b"] becomes "a
        // - b".
        return TextUtils.join(" - ", activity.getLastConsoleMessages());
    }
}
