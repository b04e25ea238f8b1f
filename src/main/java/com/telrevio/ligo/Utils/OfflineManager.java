/*
 * Marks string keys as offline in the private preferences file offline_manager.pre. Marking is
 * one-way, since setOfflineKey only ever stores true.
 */
package com.telrevio.ligo.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class OfflineManager {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private static final String LOG_TAG = OfflineManager.class.getSimpleName();
    private static final String PREF_NAME = "offline_manager.pre";

    public OfflineManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.apply();
    }

    public void setOfflineKey(String key) {
        editor.putBoolean(key, true);
        // commit writes synchronously, so the mark is saved before this returns.
        editor.commit();
    }

    /**
     * Keys that were never marked read as false.
     */
    public boolean getOfflineValueOfKey(String key) {
        return pref.getBoolean(key, false);
    }
}
