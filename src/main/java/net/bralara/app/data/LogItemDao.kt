/*
 * Stores log items for an upload cycle: updated_logs returns rows whose synced is false, and
 * markAsSynchronized sets synced on the uploaded ids; clear and wipe both empty the table.
 */
package net.bralara.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LogItemDao {
    @Query("SELECT * FROM log_items ORDER BY created_at DESC")
    fun getAll(): Flow<List<LogItem>>

    @Insert
    suspend fun insert(item: LogItem)

    @Query("DELETE FROM log_items")
    suspend fun clear()

    @Query("DELETE FROM log_items")
    suspend fun wipe()


    @Query("SELECT * FROM log_items WHERE NOT(synced)")
    suspend fun updated_logs(): List<LogItem>

    @Query("UPDATE log_items SET synced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynchronized(ids: List<Int>): Unit

}
