/*
 * Holds shared date patterns and converts between Date and String without throwing. Formatting
 * returns null when the date or format is null. Parsing returns null for null input, for the
 * literal "00.00.0", or when parsing throws.
 */
package ru.zendavex.utill;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {
    private static final String TAG = DateParser.class.getSimpleName();

    public static final SimpleDateFormat SDF_BIRTHDAY = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat SDF_REG_BIRTHDAY = new SimpleDateFormat("dd/MM/yyyy");

    public static final SimpleDateFormat SDF_NOTIFICATION = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static final SimpleDateFormat DF_FILE = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SS");

    public static final String dateToString(Date date, SimpleDateFormat sdf) {
        String dateString = null;

        if (date != null && sdf != null) {
            dateString = sdf.format(date);
        }

        return dateString;
    }

    public static final Date stringToDate(String dateString, SimpleDateFormat sdf) {
        Date date = null;

        try {
            // "00.00.0" is treated as no date at all and never reaches the parser.
            if (dateString != null && sdf != null && !"00.00.0".equals(dateString)) {
                date = sdf.parse(dateString);
            }
        } catch (Exception e) {
            // unparseable input yields null
        }

        return date;
    }

}
