/*
 * Turns alarm broadcasts into a ringing song and a notification, and handles the user's answer to
 * it. A ring posts notification 1001, whose snooze and stop buttons broadcast back to this
 * receiver, then asks MusicService to play the song. Snooze pauses playback, removes the
 * notification and schedules the same ring ten minutes later. Stop pauses, removes the
 * notification, and then either deletes a one-shot alarm from the stored list or schedules a
 * repeating alarm's next day. The stored list is the JSON under active_alarms_list in music_prefs,
 * which BootReceiver also reads.
 */
package com.selsavel.music.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selsavel.music.model.AlarmData
import java.util.Calendar

/**
 * Handles three kinds of intent: snooze, stop, and anything else. Anything else, including
 * ALARM_TRIGGER, which BootReceiver sends too, counts as the alarm ringing.
 */
class MusicAlarmReceiver : BroadcastReceiver() {
    /**
     * A missing alarm_id becomes -1, which handleReschedule treats as nothing to do. A missing
     * title falls back to a fixed label.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val alarmId = intent.getIntExtra("alarm_id", -1)
        val songUriString = intent.getStringExtra("song_uri")
        val songTitle = intent.getStringExtra("song_title") ?: "Báo thức"
        val songArtist = intent.getStringExtra("song_artist") ?: ""

        when (action) {
            "com.selsavel.music.SNOOZE_ALARM" -> {
                val serviceIntent = Intent(context, MusicService::class.java).apply {
                    this.action = "com.selsavel.music.STOP_ALARM"
                }
                context.startService(serviceIntent)

                // The snooze broadcast still carries every extra of the original ring, so
                // triggerSnooze can copy them into the next one.
                triggerSnooze(context, intent)

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification is ongoing, so these cancel calls are what remove it. 1001 must
                // match the id used in showNotification.
                notificationManager.cancel(1001)
            }
            "com.selsavel.music.STOP_ALARM_ACTION" -> {
                val serviceIntent = Intent(context, MusicService::class.java).apply {
                    this.action = "com.selsavel.music.STOP_ALARM"
                }
                context.startService(serviceIntent)

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(1001)

                // The stop intent built in showNotification carries only alarm_id, which is all
                // handleReschedule needs.
                handleReschedule(context, alarmId)
            }
            else -> {
                // Any other action, including none, counts as a ring. The notification is posted
                // before the service is started, so its buttons are already shown when playback
                // begins.
                showNotification(context, songTitle, songArtist, intent)

                val serviceIntent = Intent(context, MusicService::class.java).apply {
                    this.action = "com.selsavel.music.PLAY_ALARM"
                    putExtra("song_uri", songUriString)
                    putExtra("song_title", songTitle)
                    putExtra("song_artist", songArtist)
                }
                
                // Thử khởi chạy thường trước
                try {
                    context.startService(serviceIntent)
                } catch (e: Exception) {
                    // Nếu bị chặn, dùng startForegroundService
                    ContextCompat.startForegroundService(context, serviceIntent)
                }
            }
        }
    }

    /**
     * Runs after the user stops a ring. An alarm with no repeat days is removed from the stored
     * list, together with any other entry that has its id, and the list is written back. A
     * repeating alarm is scheduled for its next day. A missing id, a missing list or an id not in
     * the list leaves everything unchanged.
     */
    private fun handleReschedule(context: Context, alarmId: Int) {
        if (alarmId == -1) return
        val sharedPrefs = context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
        val json = sharedPrefs.getString("active_alarms_list", null) ?: return
        
        val gson = com.google.gson.GsonBuilder()
            .registerTypeAdapter(android.net.Uri::class.java, com.selsavel.music.ui.UriAdapter())
            .create()
        val alarmListType = object : com.google.gson.reflect.TypeToken<MutableList<AlarmData>>() {}.type
        val alarmList: MutableList<AlarmData> = gson.fromJson(json, alarmListType)

        val alarm = alarmList.find { it.id == alarmId } ?: return

        if (alarm.daysOfWeek.isEmpty()) {
            // Nếu không có ngày lặp lại, xóa báo thức
            alarmList.removeAll { it.id == alarmId }
            sharedPrefs.edit().putString("active_alarms_list", gson.toJson(alarmList)).apply()
        } else {
            // Nếu là báo thức lặp lại, lập lịch cho lần tiếp theo
            rescheduleAlarm(context, alarm)
        }
    }

    private fun triggerSnooze(context: Context, originalIntent: Intent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ALARM_TRIGGER routes the snoozed broadcast back through the ringing branch of onReceive,
        // and the copied extras keep the song and the alarm id.
        val snoozeIntent = Intent(context, MusicAlarmReceiver::class.java).apply {
            this.action = "com.selsavel.music.ALARM_TRIGGER"
            putExtras(originalIntent)
        }

        val alarmId = originalIntent.getIntExtra("alarm_id", -1)
        // Request code alarmId + 500 keeps this PendingIntent apart from the alarm's regular
        // schedule, which uses alarm.id, so snoozing doesn't replace the next regular ring. For
        // example, alarm 3 snoozes under 503.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            alarmId + 500,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 10 minutes is 600,000 ms. Without the exact-alarm permission an exact alarm throws a
        // SecurityException, and an inexact wake-up alarm is set instead.
        val snoozeTimeMillis = System.currentTimeMillis() + (10 * 60 * 1000)
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                snoozeTimeMillis,
                pendingIntent
            )
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, snoozeTimeMillis, pendingIntent)
        }
    }

    /**
     * Builds the same intent and request code as BootReceiver. With FLAG_UPDATE_CURRENT this
     * updates that PendingIntent, and AlarmManager replaces the earlier time with the new one.
     */
    private fun rescheduleAlarm(context: Context, alarm: AlarmData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, MusicAlarmReceiver::class.java).apply {
            this.action = "com.selsavel.music.ALARM_TRIGGER"
            putExtra("alarm_id", alarm.id)
            putExtra("song_uri", alarm.song.contentUri.toString())
            putExtra("song_title", alarm.song.title)
            putExtra("song_artist", alarm.song.artist)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            alarm.id,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nextTriggerTime = calculateNext(alarm.hour, alarm.minute, alarm.daysOfWeek)
        val alarmClockInfo = AlarmManager.AlarmClockInfo(nextTriggerTime, pendingIntent)
        // setAlarmClock fires exactly even in idle, but like the exact alarms in BootReceiver it
        // needs the exact-alarm permission. Without it, it throws a SecurityException and an
        // inexact wake-up alarm is set instead.
        try {
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pendingIntent)
        }
    }

    /**
     * Returns the first hour:minute, from today up to the same weekday next week, that falls on
     * one of daysOfWeek (Calendar.DAY_OF_WEEK numbers, Sunday 1 to Saturday 7) and lies more than
     * a minute ahead. Example: a Monday-only 07:00 alarm stopped at 07:00:20 on a Monday rejects
     * today's 07:00, finds no match on days 1 to 6, and picks next Monday at daysToAdd 7. That is
     * why the range ends at 7.
     */
    private fun calculateNext(hour: Int, minute: Int, daysOfWeek: Set<Int>): Long {
        val now = Calendar.getInstance().apply {
            add(Calendar.MINUTE, 1) // Phải sau thời điểm hiện tại ít nhất 1 phút
        }
        val targetTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        for (daysToAdd in 0..7) {
            val checkTime = Calendar.getInstance().apply {
                timeInMillis = targetTime.timeInMillis
                add(Calendar.DAY_OF_MONTH, daysToAdd)
            }
            val dayOfWeek = checkTime.get(Calendar.DAY_OF_WEEK)
            if (daysOfWeek.contains(dayOfWeek) && checkTime.after(now)) {
                return checkTime.timeInMillis
            }
        }
        // Reached only when no day matches, for example with an empty set. It returns today's
        // hour:minute, which may already be past.
        return targetTime.timeInMillis
    }

    private fun showNotification(context: Context, title: String, artist: String, originalIntent: Intent) {
        val channelId = "music_alarm_channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val snoozeIntent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.SNOOZE_ALARM"
            putExtras(originalIntent)
        }

        val alarmId = originalIntent.getIntExtra("alarm_id", -1)
        // Request codes alarmId + 100 and alarmId + 200 give the two buttons PendingIntents of
        // their own, apart from the regular schedule and the snooze at + 500. For alarm 3 they are
        // 103 and 203.
        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            alarmId + 100,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.STOP_ALARM_ACTION"
            putExtra("alarm_id", alarmId)
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            context,
            alarmId + 200,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Creating a channel that already exists under this id doesn't add a second one, so this
        // can run on every ring.
        val channel = NotificationChannel(
            channelId, "Báo thức", NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)

        // Being ongoing, the notification can't be swiped away. It stays until snooze or stop
        // cancels it.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Báo thức: $title")
            .setContentText(artist)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .addAction(0, "Báo lại (10p)", snoozePendingIntent)
            .addAction(0, "Tắt", stopPendingIntent)
            .build()

        notificationManager.notify(1001, notification)
    }
}
