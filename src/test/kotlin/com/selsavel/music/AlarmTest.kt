package com.selsavel.music

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.selsavel.music.service.MusicService
import com.selsavel.music.ui.MusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val zone = TimeZone.getDefault()
    private lateinit var service: MusicService
    private lateinit var viewModel: MusicViewModel
    private val alarms get() = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val stored get() = Host.app.getSharedPreferences("music_prefs", Context.MODE_PRIVATE).getString("active_alarms_list", "")!!

    @Before
    fun host() {
        // A zone where it is now about noon, so that 11:00 has passed today and the day does not turn.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - utcHour)))
        Host.mediaProvider()
        Host.grantMediaPermissions()
        service = Host.bindMusicService()
        viewModel = ViewModelProvider(Host.launch())[MusicViewModel::class.java]
    }

    @After
    fun restore() {
        Host.destroyServices()
        TimeZone.setDefault(zone)
    }

    private fun at(daysOn: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, daysOn); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun startedActions() = generateSequence { shadowOf(Host.app).nextStartedService }.map { it.action }.toList()

    private val today get() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

    @Test
    fun alarmSetFromTheSongMenuIsListedWithItsTimeAndDays() {
        Host.click("Tùy chọn", 1) // [Music] Mưa rơi
        Host.click("Đặt báo thức")
        Host.type("6", 0)
        Host.type("30", 1)
        Host.click("T2")
        Host.click("T6")
        Host.click("Đặt")
        Host.click("Báo thức")
        assertTrue(Host.texts().containsAll(listOf("[Music] Mưa rơi", "06:30 · T2 T6")))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun alarmsAreStoredAndScheduledAtTheNextMatchingTime() {
        viewModel.setAlarm(viewModel.songs[0], 11, 0, setOf(today)) // today's weekday, time passed: next week
        viewModel.setAlarm(viewModel.songs[1], 11, 0) // one-shot, time passed: tomorrow
        assertEquals(listOf(at(1, 11), at(7, 11)), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        assertTrue(stored.contains("Mưa rơi") && stored.contains("Bình minh"))

        viewModel.cancelAlarm(viewModel.activeAlarms[0])
        assertEquals(1, viewModel.activeAlarms.size)
        assertFalse(stored.contains("Bình minh"))
        assertEquals(listOf(at(1, 11)), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun alarmsOfOneSongAtOtherTimesOrDaysAreKeptApart() {
        val song = viewModel.songs[0]
        viewModel.setAlarm(song, 7, 10)
        viewModel.setAlarm(song, 10, 7)
        viewModel.setAlarm(song, 7, 10, setOf(2, 5))
        viewModel.setAlarm(song, 7, 10, setOf(3, 4))
        assertEquals(4, viewModel.activeAlarms.size)
        assertEquals(4, alarms.scheduledAlarms.size)
    }

    private fun ring(): android.app.Notification {
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        Host.settle()
        return notifications.getNotification(1001)
    }

    @Test
    fun firedAlarmShowsTheNotificationAndPlaysTheSong() {
        val song = viewModel.songs[0]
        viewModel.setAlarm(song, 11, 0)
        val notification = ring()
        assertEquals(listOf("Báo lại (10p)", "Tắt"), notification.actions.map { it.title })
        val play = generateSequence { shadowOf(Host.app).nextStartedService }.first { it.action == "com.selsavel.music.PLAY_ALARM" }
        service.onStartCommand(play, 0, 1)
        Host.settle()
        assertEquals(song.contentUri, service.sessions.single().player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(song.title, viewModel.currentTitle)
        // The playing session's own notification does not take the alarm's place.
        assertEquals(listOf("Báo lại (10p)", "Tắt"), notifications.getNotification(1001).actions.map { it.title })
    }

    @Test
    fun stopRemovesAOneShotAlarmAndMovesARepeatingOneToItsNextDay() {
        viewModel.setAlarm(viewModel.songs[0], 11, 0)
        ring().actions[1].actionIntent.send()
        Host.settle()
        assertTrue(startedActions().contains("com.selsavel.music.STOP_ALARM"))
        assertNull(notifications.getNotification(1001))
        assertFalse(stored.contains("Bình minh"))

        val tomorrow = today % 7 + 1
        viewModel.setAlarm(viewModel.songs[1], 11, 0, setOf(tomorrow))
        ring().actions[1].actionIntent.send()
        Host.settle()
        assertTrue(stored.contains("Mưa rơi"))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == at(1, 11) })
    }

    @Test
    fun snoozeCancelsTheNotificationAndRingsAgainInTenMinutes() {
        viewModel.setAlarm(viewModel.songs[0], 11, 0)
        ring().actions[0].actionIntent.send()
        val now = System.currentTimeMillis()
        Host.settle()
        assertNull(notifications.getNotification(1001))
        assertTrue(startedActions().contains("com.selsavel.music.STOP_ALARM"))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime - now in 9 * 60_000L..11 * 60_000L })
    }

    @Test
    fun bootSchedulesEveryEnabledStoredAlarm() {
        viewModel.setAlarm(viewModel.songs[0], 11, 0)
        viewModel.setAlarm(viewModel.songs[1], 13, 0)
        viewModel.setAlarm(viewModel.songs[1], 13, 0, setOf((today + 1) % 7 + 1)) // the day after tomorrow only
        val prefs = Host.app.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("active_alarms_list", stored.replaceFirst("\"isEnabled\":true", "\"isEnabled\":false")).commit()
        while (alarms.nextScheduledAlarm != null) Unit

        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.settle()
        assertEquals(listOf(at(0, 13), at(2, 13)).map { it / 1000 }, alarms.scheduledAlarms.map { it.triggerAtTime / 1000 }.sorted()) // BootReceiver keeps the milliseconds
        viewModel.cancelAlarm(viewModel.activeAlarms.last()) // cancelled after the boot, it rings no more
        assertEquals(listOf(at(0, 13) / 1000), alarms.scheduledAlarms.map { it.triggerAtTime / 1000 })
    }
}
