package alrimex.com.bioscan.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last attendance mark, which the mark screens compare with the clock.
 */
public class SessionManager {
    private static final String PREF_NAME = "BioScanSession";
    private static final String KEY_DATE_TIME = "dateTime";
    private static SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getDateTime() {
        return pref.getString(KEY_DATE_TIME, null);
    }

    public static void setDateTime(String dateTime) {
        pref.edit().putString(KEY_DATE_TIME, dateTime).apply();
    }
}
