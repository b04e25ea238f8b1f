/*
 * Keeps one boolean flag under the key IsStoredDb in the private preferences file db_storing, so
 * it survives restarts. It reads as true until setFirstTimeLaunch stores a value.
 */
package com.telrevio.ligo.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DbStoringManager {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private static final String PREF_NAME = "db_storing";
    private static final String IS_FIRST_TIME_LAUNCH = "IsStoredDb";

    public DbStoringManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.apply();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    /**
     * Package-private; returns true while nothing has been stored yet.
     */
    boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
