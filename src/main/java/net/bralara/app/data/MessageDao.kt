/*
 * Persists outgoing messages and runs a one-at-a-time send queue, plus change tracking for server
 * sync. State strings drive the queue: rows in ready or failed wait, at most one is marked
 * sending, and sent or delivered are never requeued by retrySending. updateMessage stamps
 * last_modified, so any state change makes the row appear in updated_messages until
 * markAsSynchronized moves sync_at forward. Callers feed each send result into
 * updateMessageStatusAndGetNext, which hands out the next message only when nothing is in flight.
 */
package net.bralara.app.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY created_at DESC")
    fun getAll(): Flow<List<Message>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: Message)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMany(items: List<Message>)

    @Update
    suspend fun updateMessageDirect(item: Message)

    @Transaction
    suspend fun updateMessage(item: Message) {
        item.last_modified = System.currentTimeMillis()
        updateMessageDirect(item)
    }

    @Query("SELECT * FROM messages WHERE last_modified > sync_at")
    suspend fun updated_messages(): List<Message>

    @Query("UPDATE messages SET sync_at = :sync_at WHERE _id IN (:ids)")
    suspend fun markAsSynchronized(ids: List<String>, sync_at: Long = System.currentTimeMillis()): Unit

    @Query("SELECT COUNT(*) FROM messages WHERE state = 'sending'")
    suspend fun countMessagesSending(): Int


    @Query("SELECT COUNT(*) FROM messages WHERE state = 'sending'")
    suspend fun numberOfMessagesBeingSent(): Int

    @Query("SELECT COUNT(*) FROM messages WHERE state = 'sending'")
    fun sendingLiveCount(): LiveData<Long>

    /**
     * Orders by created_at ascending, so failed messages are retried in their original order
     * alongside ready ones.
     */
    @Query("""
    SELECT * FROM messages
    WHERE state = 'ready' OR state = 'failed'
    ORDER BY created_at ASC
    LIMIT 1
""")
    suspend fun getMessageToSend(): List<Message>

    @Query("""
    UPDATE messages 
    SET state = 'ready', last_modified = :last_modified
    WHERE state NOT IN ('sent', 'delivered');
""")
    /**
     * Every message not yet sent or delivered becomes ready, and is reported at the next sync.
     */
    suspend fun retrySending(last_modified: Long = System.currentTimeMillis())

    @Query("SELECT * FROM messages WHERE _id = :id LIMIT 1")
    suspend fun findMessageById(id: String): Message?

    @Query("""
    UPDATE messages 
    SET state = 'failed', last_modified = :last_modified
    WHERE state = 'sending';
""")
    /**
     * In-flight messages become failed, which makes getMessageToSend pick them again, and are
     * reported at the next sync.
     */
    suspend fun cancelAllSending(last_modified: Long = System.currentTimeMillis())

    @Query("DELETE FROM messages")
    suspend fun wipe()

    enum class currentSendingState {
        SENDING,
        DONE,
        READY
    }

    data class NextStep(
        val state: currentSendingState,
        val message: Message? = null,
    )




    /*
    * Updates the message state, then picks the next message to send, if any
    */
    @Transaction
   suspend fun updateMessageStatusAndGetNext(messageId: String?, state: String?): NextStep {
        /**
         * An unknown id or a null argument skips the update, and the call only looks for the next
         * message.
         */
        if(messageId != null && state != null) {
            val message = findMessageById(messageId)
            if(message != null){
                message.state = state
                updateMessage(message)
            }
        }

        val count = numberOfMessagesBeingSent()
        /**
         * A message still in flight blocks the queue. For example, if one message is reported sent
         * while another row is still sending, the result is SENDING with no message.
         */
        if(count > 0){
            return NextStep(currentSendingState.SENDING)
        }

        val messages = getMessageToSend()
        if(messages.isEmpty()){
            return NextStep(currentSendingState.DONE)
        }
        val possibleNextMessage = messages.get(0);
        /**
         * The pick is marked sending inside the same transaction, so a later call sees a count of
         * 1 and returns SENDING instead of picking it again.
         */
        possibleNextMessage.state = "sending"
        updateMessage(possibleNextMessage)
        return NextStep(currentSendingState.READY, possibleNextMessage)
    }

    @Transaction
    suspend fun getNext():NextStep{
        // The nulls skip the status update, so this call only claims the next ready or failed
        // message.
        return updateMessageStatusAndGetNext(null, null)
    }



}
