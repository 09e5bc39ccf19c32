/*
 * Reads this app's own package record from the PackageManager and answers with a fallback value
 * when that record cannot be found, rather than throwing.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ContextUtil {

    /** The app's versionName, "" when unknown. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null in the package info, so null is reported as "", the same as
            // a missing package.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The application's meta-data value for key, or defaultValue when there is none. */
    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // metaData stays null when the manifest declares no meta-data.
            if (data == null || !data.containsKey(key)) return defaultValue;
            // Non-string values are turned into text, e.g. an integer 42 becomes "42".
            return String.valueOf(data.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
