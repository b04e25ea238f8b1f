/*
 * Holds logging helpers and a reader for the speech rate stored in the default shared preferences
 * under the key_speech_rate string resource.
 */
package com.telrevio.ligo.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrevio.ligo.R;

public class Utility  {

    // Showing LOG
    public static void showLog(String showLogTag, String showLog) {
        Log.d(showLogTag, showLog);
    }

    public static void showLog(String showLog) {
        Log.i("LIGO", showLog);
    }

    public static int getValueSoundRateFromPreference(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String valueSoundRate = pref.getString(
                context.getString(R.string.key_speech_rate), "1");
        // Yields 1 when nothing is stored; a stored value that is not an integer, such as "1.5",
        // throws NumberFormatException.
        return Integer.valueOf(valueSoundRate);
    }
}
