package au.edu.dorbelia.uapply.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtility {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtility() {}

    /**
     *  Today's date as the update service expects it
     *
     * @return  today as yyyy-MM-dd
     */
    public static String getTodayAsString() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
    }

    /**
     *  Turns a date string into epoch milliseconds
     *
     * @return  milliseconds, or 0 if the string does not match the pattern
     */
    public static long getDateStringAsLong(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
