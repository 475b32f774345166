/*
 * Wraps the Intent that carries one offer's details, turning missing extras into defaults and
 * dates into display strings, and writes the user's answer back onto the same Intent. The getters
 * read fixed extra keys, so those keys must match the ones the starting screen puts. String
 * getters give an empty string for a missing extra, and a date of 0 shows as a dash.
 */
package au.edu.dorbelia.uapply.util.helper;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the details of one offer from the Intent that OfferActivity starts OfferDetailActivity
 * with, and puts the answer to the offer back on it.
 */
public class OfferDetailIntentHelper {

    private static final String DATE_PATTERN = "dd-MMM-yyyy";

    private final Intent mIntent;
    /**
     * With no Locale, the format uses the device default, so the short month name follows the
     * device language. SimpleDateFormat keeps mutable state, so each helper has its own, and it
     * should be used from one thread.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_PATTERN);

    public OfferDetailIntentHelper(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public boolean isAcceptOnlineCourse() {
        return mIntent.getBooleanExtra("acceptOnline", false);
    }

    public String getResponseCode() {
        String code = mIntent.getStringExtra("response");
        // A missing response gives an empty string, unlike getOfferResponseCode, which returns
        // null.
        return code == null ? "" : code;
    }

    public String getFormattedOfferedDateString() {
        // A missing offDate extra reads as 0 and shows as Offered -.
        return "Offered " + formatDate(mIntent.getLongExtra("offDate", 0));
    }

    public int getOfferedCourseCode() {
        return mIntent.getIntExtra("offCode", 0);
    }

    public String getOfferedCourseCodeAsString() {
        return getStringExtra("code");
    }

    public String getFormattedCommencementDateString() {
        return formatDate(mIntent.getLongExtra("startDate", 0));
    }

    public String getOfferedCourseName() {
        return getStringExtra("name");
    }

    public String getOfferText() {
        return getStringExtra("text");
    }

    public boolean hasOfferText() {
        // Every has method tests for a non-empty value, so an extra that is missing or empty
        // counts as absent.
        return !getOfferText().equals("");
    }

    public String getOfferInfoUrl() {
        return getStringExtra("link");
    }

    public boolean hasOfferInfoUrl() {
        return !getOfferInfoUrl().equals("");
    }

    public String getOfferNote1() {
        return getStringExtra("note1");
    }

    public boolean hasOfferNote1() {
        return !getOfferNote1().equals("");
    }

    public String getOfferNote2() {
        return getStringExtra("note2");
    }

    public boolean hasOfferNote2() {
        return !getOfferNote2().equals("");
    }

    /**
     *  The status line of an answered offer
     *
     * @param accepted  true for an accepted offer, false for a rejected one
     */
    public String getFormattedResponseDateString(boolean accepted) {
        return (accepted ? "Accepted on " : "Rejected on ")
                + formatDate(mIntent.getLongExtra("responseDate", 0));
    }

    public String getOfferResponseCode() {
        // No default here: a missing offResponse extra returns null.
        return mIntent.getStringExtra("offResponse");
    }

    public void setOfferResponseCode(String code) {
        mIntent.putExtra("offResponse", code);
    }

    public void setOfferResponseDate(long date) {
        // The date goes under two keys. Writing responseDate lets getFormattedResponseDateString
        // on this same Intent show the new answer at once.
        mIntent.putExtra("offResponseDate", date);
        mIntent.putExtra("responseDate", date);
    }

    private String getStringExtra(String key) {
        String value = mIntent.getStringExtra(key);
        return value == null ? "" : value;
    }

    private String formatDate(long millis) {
        // 0 is the default for a missing date extra, so it shows as a dash instead of the epoch
        // start.
        return millis == 0 ? "-" : mDateFormat.format(new Date(millis));
    }
}
