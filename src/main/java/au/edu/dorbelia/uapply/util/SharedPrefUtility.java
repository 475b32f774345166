/*
 * Wraps the app's default SharedPreferences with named getters and setters for a fixed set of
 * keys, plus getStoredStringValue for reading any string key by name. Missing values come back as
 * 0 or an empty string, never null. Every write uses apply, which updates memory at once and saves
 * to disk in the background.
 */
package au.edu.dorbelia.uapply.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the values the app keeps in its default shared preferences.
 */
public class SharedPrefUtility {

    /**
     * Each key must keep one type: reading an int key with getString, or the reverse, throws
     * ClassCastException.
     */
    private static final String KEY_ADMISSION_YEAR = "admission_year";
    private static final String KEY_DB_VERSION = "db_version";
    private static final String KEY_LAST_UPDATED = "date_last_updated";
    private static final String KEY_ATAR_URL = "atar_url";
    /**
     * PreferenceFragment reads this same pref_url key through getStoredStringValue and falls back
     * to its default URL when the value is empty.
     */
    private static final String KEY_PREF_URL = "pref_url";
    private static final String KEY_OFFER_URL = "offer_url";
    /**
     * setNewVersion writes its flag under the key update, whose name differs from the constant's.
     */
    private static final String KEY_NEW_VERSION = "update";
    private static final String KEY_STUDENT_NUM = "student_num";
    private static final String KEY_STATE = "state";

    private final SharedPreferences mPreferences;

    public SharedPrefUtility(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getAdmissionYear() {
        return mPreferences.getInt(KEY_ADMISSION_YEAR, 0);
    }

    public void setAdmissionYear(int year) {
        mPreferences.edit().putInt(KEY_ADMISSION_YEAR, year).apply();
    }

    public int getDbVersion() {
        return mPreferences.getInt(KEY_DB_VERSION, 0);
    }

    public void setDbVersion(int version) {
        mPreferences.edit().putInt(KEY_DB_VERSION, version).apply();
    }

    public String getDateLastUpdated() {
        return mPreferences.getString(KEY_LAST_UPDATED, "");
    }

    public void setDateLastUpdated(String date) {
        mPreferences.edit().putString(KEY_LAST_UPDATED, date).apply();
    }

    public void setAtarUrl(String url) {
        mPreferences.edit().putString(KEY_ATAR_URL, url).apply();
    }

    public void setPreferencesUrl(String url) {
        mPreferences.edit().putString(KEY_PREF_URL, url).apply();
    }

    public void setOfferUrl(String url) {
        mPreferences.edit().putString(KEY_OFFER_URL, url).apply();
    }

    public void setNewVersion(boolean isNewVersion) {
        mPreferences.edit().putBoolean(KEY_NEW_VERSION, isNewVersion).apply();
    }

    public String getStudentNum() {
        return mPreferences.getString(KEY_STUDENT_NUM, "");
    }

    public int getState() {
        return mPreferences.getInt(KEY_STATE, 0);
    }

    /**
     * Reads keys that have no accessor here, such as pin, salt and ref_num in PreferenceFragment.
     * A missing key gives an empty string, so callers test for that, not for null.
     */
    public String getStoredStringValue(String key) {
        return mPreferences.getString(key, "");
    }

    /**
     *  Removes every stored choice of the user
     */
    public void clearSharedPrefs() {
        // Clears every key in the default file, including those read only through
        // getStoredStringValue.
        mPreferences.edit().clear().apply();
    }
}
