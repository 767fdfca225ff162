/*
 * Lets Room store Date columns as Long. null passes through both conversions, so an unset date
 * stays null rather than becoming 0.
 */
package com.elvalio.itelmobiledialer.appDatabase;

import androidx.room.TypeConverter;

import java.util.Date;

/** Dates are stored as epoch milliseconds. */
public class DateConverter {
    @TypeConverter
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    @TypeConverter
    public static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
