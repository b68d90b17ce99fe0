/*
 * Collects the app's package name and version and the device's maker, model, OS release and SDK
 * level into one JSON object.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app and device a request comes from.
 */
public class ClientInfo {
    public static Object buildInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("package", context.getPackageName());
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("versionName", "");
        }
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        return info;
    }
}
