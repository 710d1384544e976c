package com.selsavel.music.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.selsavel.music.model.AlarmData
import com.selsavel.music.ui.UriAdapter
import java.util.Calendar

/**
 * Handles the boot broadcast alone. The alarm firing and the snooze and stop actions of its
 * notification go to MusicAlarmReceiver.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms set with AlarmManager do not survive a reboot, so every enabled alarm in the
        // saved list is scheduled again here.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val sharedPrefs = context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
            // With no saved list there is nothing to reschedule.
            val json = sharedPrefs.getString("active_alarms_list", null) ?: return
            
            val gson = GsonBuilder()
                .registerTypeAdapter(Uri::class.java, UriAdapter())
                .create()
            
            try {
                val type = object : TypeToken<List<AlarmData>>() {}.type
                val alarms: List<AlarmData> = gson.fromJson(json, type)
                for (alarm in alarms) {
                    if (alarm.isEnabled) {
                        rescheduleAlarm(context, alarm)
                    }
                }
            } catch (e: Exception) {
                // If the saved JSON fails to parse, no alarm is rescheduled on this boot. The
                // stored list itself is not changed.
                e.printStackTrace()
            }
        }
    }

    private fun rescheduleAlarm(context: Context, alarm: AlarmData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // MusicAlarmReceiver treats this intent as an alarm firing and plays the song. Its action
        // is the one scheduleAlarm and cancelAlarm use, so the app can still cancel it.
        val intent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.ALARM_TRIGGER"
            putExtra("alarm_id", alarm.id)
            putExtra("song_uri", alarm.song.contentUri.toString())
            putExtra("song_title", alarm.song.title)
            putExtra("song_artist", alarm.song.artist)
        }

        // Uses the alarm id as the request code, so scheduling the same alarm again replaces its
        // earlier PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            alarm.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, alarm.hour)
            set(Calendar.MINUTE, alarm.minute)
            set(Calendar.SECOND, 0)
        }

        // A time already past today moves to tomorrow. For example, an alarm at 07:00 after a boot
        // at 08:00 is set for 07:00 the next day. A repeating alarm then moves on to the first of
        // its days.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        repeat(6) {
            if (alarm.daysOfWeek.isNotEmpty() && calendar.get(Calendar.DAY_OF_WEEK) !in alarm.daysOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From Android 12, exact alarms need the user's permission. Without it this falls back
            // to an inexact alarm that can still fire in idle.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        }
    }
}
