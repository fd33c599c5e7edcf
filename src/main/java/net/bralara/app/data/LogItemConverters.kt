package net.bralara.app.data

import androidx.room.TypeConverter

// Convert enum to String and back for Room
class LogItemConverters {
    /**
     * valueOf throws if a stored name matches no LogItemTypes constant.
     */
    @TypeConverter
    fun toLogItemTypes(value: String): LogItemTypes = LogItemTypes.valueOf(value)

    @TypeConverter
    fun fromLogItemTypes(value: LogItemTypes): String = value.name
}
