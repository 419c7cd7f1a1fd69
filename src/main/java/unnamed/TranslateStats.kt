/*
 * Keeps per-slot usage counters in preferences, where each slot is an integer index with a use
 * count and a first-use time stored under hashed keys. Increments run on the IO dispatcher and
 * wrap the counter's read-modify-write in one shared mutex. The first increment of a slot also
 * records the current time as that slot's start day. The page and messaging helpers increment
 * their slot, read it back and send the new count in a local broadcast. A separate pair of
 * counters is keyed by today's date, so those counts start again at 0 each calendar day.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

abstract class TranslateStats {
    companion object {
        /**
         * Covers only the counter read and write in incrementUseTimes; plain reads and the
         * start-day check run outside it.
         */
        private val useTimesMutex = Mutex()

        fun incrementUseTimesAsync(context: Context) {
            // Returns at once without waiting for the increment, and each call starts it in a new
            // MainScope.
            MainScope().launch { incrementUseTimes(context, 3) }
        }

        fun broadcastPageCount(context: Context) {
            MainScope().launch {
                // The increment finishes before the read, so the sent count includes this use: a
                // stored 4 becomes 5, and 5 is broadcast.
                incrementUseTimes(context, 2)
                val broadcast = LocalBroadcastManager.getInstance(context)
                val use = readUseTimesAt2(context)
                broadcast.sendBroadcast(Intent("page_translate_count").putExtra("count", use))
            }
        }

        /**
         * This one suspends instead of launching, so the caller's coroutine controls when and
         * where it runs.
         */
        suspend fun broadcastMessagingCount(context: Context) {
            incrementUseTimes(context, 1)
            val broadcast = LocalBroadcastManager.getInstance(context)
            val use = readUseTimesAt1(context)
            broadcast.sendBroadcast(Intent("messaging_translate_count").putExtra("count", use))
        }

        /**
         * Each fixed-index wrapper passes the number in its name as the slot index.
         */
        suspend fun readUseTimesAt5(context: Context): Int {
            return readUseTimes(context, 5)
        }

        suspend fun readUseTimesAt6(context: Context): Int {
            return readUseTimes(context, 6)
        }

        suspend fun incrementUseTimesAt5(context: Context) {
            incrementUseTimes(context, 5)
        }

        suspend fun incrementUseTimesAt4(context: Context) {
            incrementUseTimes(context, 4)
        }

        suspend fun readUseTimesAt4(context: Context): Int {
            return readUseTimes(context, 4)
        }

        suspend fun readUseTimesAt3(context: Context): Int {
            return readUseTimes(context, 3)
        }

        suspend fun readUseTimesAt2(context: Context): Int {
            return readUseTimes(context, 2)
        }

        suspend fun readUseTimesAt1(context: Context): Int {
            return readUseTimes(context, 1)
        }

        suspend fun readStartDayAt5(context: Context): Long {
            return readStartDay(context, 5)
        }

        suspend fun readStartDayAt4(context: Context): Long {
            return readStartDay(context, 4)
        }

        suspend fun readStartDayAt3(context: Context): Long {
            return readStartDay(context, 3)
        }

        suspend fun readStartDayAt1(context: Context): Long {
            return readStartDay(context, 1)
        }

        suspend fun readStartDayAt2(context: Context): Long {
            return readStartDay(context, 2)
        }

        suspend fun readUseTimes(context: Context, index: Int): Int {
            return withContext(DispatcherProvider.io()) {
                // A slot that was never incremented reads as 0.
                PreferenceHolder.preferences!!.getInt(useTimesKey(index), 0)
            }
        }

        suspend fun incrementUseTimes(context: Context, index: Int) {
            withContext(DispatcherProvider.io()) {
                // Reading and writing under the lock keeps two concurrent increments from reading
                // the same value and storing the same result.
                useTimesMutex.withLock {
                    val value = PreferenceHolder.preferences!!.getInt(useTimesKey(index), 0)
                    PreferenceHolder.preferences?.edit()?.putInt(useTimesKey(index), value + 1)?.apply()
                }
                // The start day is stored only while it still reads 0, which is the slot's first
                // increment; later increments leave it unchanged.
                val startDay = readStartDay(context, index)
                if (startDay == 0L) {
                    storeStartDay(context, index)
                }
            }
        }

        private fun useTimesKey(index: Int): String {
            // The stored key is the decimal form of the label's String hash code, not the label
            // itself, so the same index always maps to the same key.
            return "use_times_$index".hashCode().toString()
        }

        private suspend fun readStartDay(context: Context, index: Int): Long {
            return withContext(DispatcherProvider.io()) {
                PreferenceHolder.preferences!!.getLong(startDayKey(index), 0L)
            }
        }

        private suspend fun storeStartDay(context: Context, index: Int) {
            withContext(DispatcherProvider.io()) {
                // Stores milliseconds since the epoch; readStartDay returns 0 until this runs.
                PreferenceHolder.preferences?.edit()?.putLong(startDayKey(index), System.currentTimeMillis())?.apply()
            }
        }

        private fun startDayKey(index: Int): String {
            return "start_day_$index".hashCode().toString()
        }

        /**
         * Not suspending and not locked, so it runs on the caller's thread. The key changes at
         * local midnight, so a new day's count starts from 0 and goes to 1.
         */
        fun incrementDayCounter(context: Context) {
            val settings = readDayCounter(context)
            PreferenceHolder.preferences?.edit()?.putInt(dayTimestamp(2).toString(), settings + 1)?.apply()
        }

        /**
         * Uses offset 1 instead of 2, so this daily counter never shares a key with
         * readDayCounter's.
         */
        fun incrementDayCounterNext(context: Context) {
            val settings = readDayCounterNext(context)
            PreferenceHolder.preferences?.edit()?.putInt(dayTimestamp(1).toString(), settings + 1)?.apply()
        }

        fun readDayCounterNext(context: Context): Int {
            return PreferenceHolder.preferences!!.getInt(dayTimestamp(1).toString(), 0)
        }

        fun readDayCounter(context: Context): Int {
            return PreferenceHolder.preferences!!.getInt(dayTimestamp(2).toString(), 0)
        }

        // Today's midnight in seconds plus the given offset; used as a per-day preference key
        fun dayTimestamp(offset: Int): Long {
            val calendar = Calendar.getInstance()
            // Zeroing the time fields leaves local midnight of the current date. If that is
            // 1,700,000,000,000 ms, dayTimestamp(2) returns 1,700,000,002.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.timeInMillis / 1000 + offset
        }
    }
}
