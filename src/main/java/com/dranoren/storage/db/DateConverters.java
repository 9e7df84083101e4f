/*
 * Room type converters mapping a Date to its epoch milliseconds and back; a null value maps to
 * null both ways, so nullable Date columns stay nullable.
 */
package com.dranoren.storage.db;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores the Date columns of MetaDatabase as epoch milliseconds.
 */
public class DateConverters {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
