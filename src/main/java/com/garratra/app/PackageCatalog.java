/*
 * Builds a JSON array of launcher apps installed on the device, each as an object with "package"
 * and "label". It queries activities matching MAIN with the LAUNCHER category, skips this app's
 * own package, sorts by lower-cased label and stops at MAX_ENTRIES.
 */
package com.garratra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageCatalog {
    /**
     * Apps past the 400th in label order are left out of the result.
     */
    private static final int MAX_ENTRIES = 400;

    private PackageCatalog() {
    }

    static JSONArray launchable(Context context) {
        JSONArray array = new JSONArray();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        @SuppressWarnings("deprecation")
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        String own = context.getPackageName();
        List<Entry> entries = new ArrayList<>();
        // One entry is added per launcher activity, so an app with two launcher activities appears
        // twice.
        for (ResolveInfo activity : activities) {
            ApplicationInfo app = activity.activityInfo == null
                    ? null : activity.activityInfo.applicationInfo;
            if (app == null || app.packageName == null || own.equals(app.packageName)) {
                continue;
            }
            // String.valueOf turns a null label into the text "null" instead of failing.
            String label = String.valueOf(app.loadLabel(pm));
            entries.add(new Entry(app.packageName, label));
        }
        // toLowerCase without a locale uses the device default, so the order can vary with the
        // device language.
        Collections.sort(entries, Comparator.comparing(entry -> entry.label.toLowerCase()));
        for (Entry entry : entries) {
            // The cap is checked against the array length, so entries whose put failed don't count
            // toward it.
            if (array.length() >= MAX_ENTRIES) {
                break;
            }
            try {
                array.put(new JSONObject()
                        .put("package", entry.packageName)
                        .put("label", entry.label));
            } catch (Exception error) {
                // A failing entry is logged and skipped instead of aborting the whole list.
                AppLog.write("PackageCatalog", "ignored failure: " + error);
            }
        }
        return array;
    }

    /**
     * Pairs package name and label so the list can be sorted before any JSON is built.
     */
    private static final class Entry {
        final String packageName;
        final String label;

        Entry(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }
}
