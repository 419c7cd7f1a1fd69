package unnamed

import androidx.room.TypeConverter
import java.util.Date

/** Stores a Date as its epoch milliseconds. */
class DateConverter {
    @TypeConverter
    fun timestampToDate(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
