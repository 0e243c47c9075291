/*
 * Stand-in for androidx.preference.PreferenceManager. No registry this build can reach serves
 * androidx.preference, so this replacement holds the one member the app calls and hands it on to
 * the Android framework's android.preference.PreferenceManager.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {

    private PreferenceManager() {
    }

    /**
     * The app's default preferences, the same file the framework's PreferenceManager uses.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
