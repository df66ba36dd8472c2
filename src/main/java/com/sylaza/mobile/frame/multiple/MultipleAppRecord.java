/*
 * Tracks the dynamic resource version of each app, keyed by the app id that MultipleManager
 * reports as current, in an in-memory map backed by shared preferences.
 */
package com.sylaza.mobile.frame.multiple;

import android.content.ContextWrapper;

import com.sylaza.mobile.helper.SharedPrefHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 多应用动态资源记录
 */
public class MultipleAppRecord {

    private static final String MULTIPLE_APP_RECORD = "MULTIPLE_APP_RECORD";
    /**
     * Static cache shared by all callers; it starts empty in each process, so versions saved in
     * earlier runs are found only through the preferences lookup.
     */
    private static Map<String, String> resVersions = new HashMap<String, String>();

    /**
     * 设置资源版本
     * @param resVersion
     */
    public static void setResVersion(ContextWrapper context, String resVersion) {
        // Both writes use the app id current at call time, so the intended app must be current
        // before its version is set.
        resVersions.put(MultipleManager.getCurrAppId(), resVersion);
        new SharedPrefHelper(context).put(MULTIPLE_APP_RECORD, MultipleManager.getCurrAppId(), resVersion);
    }

    /**
     * 获取资源版本
     * @return
     */
    public static String getResVersion(ContextWrapper context) {
        String resVersion = resVersions.get(MultipleManager.getCurrAppId());
        if (resVersion == null) {
            // A cache miss reads the preference with "" as default, but the result is not put back
            // into the map, so later misses read preferences again.
            resVersion = new SharedPrefHelper(context).get(MULTIPLE_APP_RECORD, MultipleManager.getCurrAppId(), "");
        }
        return resVersion;
    }

}
