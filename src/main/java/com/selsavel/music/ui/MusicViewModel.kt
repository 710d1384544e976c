/*
 * Keeps the UI state of a music player: audio and video rows read from MediaStore, playback state
 * copied from a MediaController bound to MusicService, and playlists, a recent-play history and
 * alarms stored as JSON in SharedPreferences. The constructor loads the stored data, and callers
 * then use initController and loadSongs. After that, playback commands go to the controller, and
 * its listener writes changes back into Compose state. Methods that change playlists, history or
 * alarms call saveData, which rewrites all three stored keys. Alarms are broadcast PendingIntents
 * to MusicAlarmReceiver keyed by alarm id.
 */
package com.selsavel.music.ui

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.provider.MediaStore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.reflect.TypeToken
import com.selsavel.music.model.AlarmData
import com.selsavel.music.model.Song
import com.selsavel.music.service.MusicAlarmReceiver
import com.selsavel.music.service.MusicService

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Until initController has connected, mediaController is null. Until then, commands such as
 * togglePlayPause and seekTo do nothing, playSong only records history, and playExternalUri keeps
 * the URI for later. Playlist, alarm and tag methods work without a controller.
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = application.applicationContext

    /**
     * Filled by loadSongs and edited in place by refreshSongInLists; playSong's default queue and
     * the lookup in onMediaItemTransition both read it.
     */
    private val _songs = mutableStateListOf<Song>()
    val songs: List<Song> get() = _songs

    // Player state
    var currentSongId by mutableStateOf<Long?>(null)
        private set
    var currentTitle by mutableStateOf("")
        private set
    var currentArtist by mutableStateOf("")
        private set
    var currentSongUri by mutableStateOf<android.net.Uri?>(null)
        private set
    var currentPosition by mutableLongStateOf(0L)
        private set
    var totalDuration by mutableLongStateOf(0L)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
        private set
    var isShuffleModeEnabled by mutableStateOf(false)
        private set
    /**
     * Has a public setter so the UI can open and close the full player; playExternalUri sets it to
     * true.
     */
    var showFullPlayer by mutableStateOf(false)

    // Playlists & History
    val playlists = mutableStateMapOf<String, MutableList<Song>>()
    /**
     * Newest first and at most 20 entries, both kept by updateRecentlyPlayed.
     */
    private val _recentlyPlayed = mutableStateListOf<Song>()
    val recentlyPlayed: List<Song> get() = _recentlyPlayed

    // Alarms
    private val _activeAlarms = mutableStateListOf<AlarmData>()
    val activeAlarms: List<AlarmData> get() = _activeAlarms

    /**
     * UriAdapter is registered for android.net.Uri, so the contentUri inside each stored Song,
     * including the Songs inside AlarmData, is written and read through it.
     */
    private val gson = com.google.gson.GsonBuilder()
        .registerTypeAdapter(android.net.Uri::class.java, UriAdapter())
        .create()

    // Write request for scoped storage
    var pendingWriteRequest by mutableStateOf<IntentSender?>(null)
        private set

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so gson and the
     * state collections above are ready when loadData runs; the controller fields declared below
     * are assigned afterwards and are not used here.
     */
    init {
        loadData()
    }

    /**
     * Each stored key is read on its own, and a missing key leaves its collection empty. Bad JSON
     * for history or playlists is printed and skipped, while bad alarm JSON is also removed from
     * storage.
     */
    private fun loadData() {
        val prefs = context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
        
        val recentlyJson = prefs.getString("recently_played", null)
        if (recentlyJson != null) {
            try {
                val type = object : TypeToken<List<Song>>() {}.type
                val loaded: List<Song> = gson.fromJson(recentlyJson, type)
                _recentlyPlayed.clear()
                _recentlyPlayed.addAll(loaded)
            } catch (e: Exception) { e.printStackTrace() }
        }

        val playlistsJson = prefs.getString("playlists", null)
        if (playlistsJson != null) {
            try {
                val type = object : TypeToken<Map<String, List<Song>>>() {}.type
                val loaded: Map<String, List<Song>> = gson.fromJson(playlistsJson, type)
                playlists.clear()
                // Each list is copied with toMutableList to fit the map's MutableList value type.
                loaded.forEach { (name, list) -> playlists[name] = list.toMutableList() }
            } catch (e: Exception) { e.printStackTrace() }
        }

        val alarmsJson = prefs.getString("active_alarms_list", null)
        if (alarmsJson != null) {
            try {
                val type = object : TypeToken<List<AlarmData>>() {}.type
                val loaded: List<AlarmData> = gson.fromJson(alarmsJson, type)
                _activeAlarms.clear()
                // Gson fills objects without Kotlin's null checks, so a non-null field can still
                // come back null from stored JSON; such alarms are dropped here instead of failing
                // later on alarm.song.
                val validLoaded = loaded.filter { it != null && it.song != null && it.daysOfWeek != null }
                _activeAlarms.addAll(validLoaded)
            } catch (e: Exception) { 
                e.printStackTrace()
                prefs.edit().remove("active_alarms_list").apply()
            }
        }

        // Creating the fixed playlist when absent means it exists after each load, even if it was
        // deleted in an earlier run.
        if (!playlists.containsKey("Yêu thích")) playlists["Yêu thích"] = mutableListOf()
    }

    /**
     * All three collections are written in one edit on every call, so any single change rewrites
     * the whole stored state; apply commits in the background.
     */
    private fun saveData() {
        val prefs = context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("recently_played", gson.toJson(_recentlyPlayed.toList()))
            putString("playlists", gson.toJson(playlists.toMap()))
            putString("active_alarms_list", gson.toJson(_activeAlarms.toList()))
            apply()
        }
    }

    /**
     * mediaController is set by the initController listener and nulled by onCleared.
     * controllerFuture is kept so that onCleared can release the controller or cancel a pending
     * connection. pendingExternalUri holds one URI requested before connection, and a later
     * request replaces an earlier one.
     */
    private var mediaController: MediaController? = null
    private var controllerFuture: com.google.common.util.concurrent.ListenableFuture<MediaController>? = null
    private var pendingExternalUri: android.net.Uri? = null

    /**
     * Returns at once when a controller already exists. The listener runs on the thread that
     * completes the future, because the executor is direct. It stores the controller, plays any
     * waiting external URI, adds the state listener, copies the current player state and starts
     * the position poll.
     */
    fun initController(context: Context) {
        if (mediaController != null) return

        val sessionToken = SessionToken(context, ComponentName(context, MusicService::class.java))
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        this.controllerFuture = controllerFuture
        controllerFuture.addListener({
            // A future that onCleared cancelled has no controller to take.
            if (controllerFuture.isCancelled) return@addListener
            mediaController = controllerFuture.get()

            // Play any external URI that arrived before the controller was ready
            pendingExternalUri?.let {
                playExternalUri(it)
                pendingExternalUri = null
            }

            mediaController?.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(newIsPlaying: Boolean) { isPlaying = newIsPlaying }
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // The mediaId is the song id as text, set by playSong, so toLongOrNull
                    // recovers it. Items from playExternalUri carry no such id, which gives a null
                    // currentSongId and no history entry. The duration can still be unknown
                    // (negative) here and is then stored as 0 until READY or the poll fills it.
                    currentSongId = mediaItem?.mediaId?.toLongOrNull()
                    currentTitle = mediaItem?.mediaMetadata?.title?.toString() ?: ""
                    currentArtist = mediaItem?.mediaMetadata?.artist?.toString() ?: ""
                    currentSongUri = mediaItem?.localConfiguration?.uri
                    totalDuration = mediaController?.duration?.coerceAtLeast(0L) ?: 0L
                    
                    // playSong has already recorded this song. Because updateRecentlyPlayed
                    // removes a song before re-adding it, the repeat only moves it to the front;
                    // songs reached by auto-advance are recorded here alone.
                    currentSongId?.let { id ->
                        _songs.find { it.id == id }?.let { updateRecentlyPlayed(it) }
                    }
                }
                override fun onRepeatModeChanged(newRepeatMode: Int) { repeatMode = newRepeatMode }
                override fun onShuffleModeEnabledChanged(newShuffleModeEnabled: Boolean) {
                    isShuffleModeEnabled = newShuffleModeEnabled
                }
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        totalDuration = mediaController?.duration?.coerceAtLeast(0L) ?: 0L
                    }
                }
            })
            
            // The listener reports only later changes, so the state of a session that is already
            // playing is copied once here.
            currentSongId = mediaController?.currentMediaItem?.mediaId?.toLongOrNull()
            currentTitle = mediaController?.currentMediaItem?.mediaMetadata?.title?.toString() ?: ""
            currentArtist = mediaController?.currentMediaItem?.mediaMetadata?.artist?.toString() ?: ""
            currentSongUri = mediaController?.currentMediaItem?.localConfiguration?.uri
            isPlaying = mediaController?.isPlaying ?: false
            repeatMode = mediaController?.repeatMode ?: Player.REPEAT_MODE_OFF
            isShuffleModeEnabled = mediaController?.shuffleModeEnabled ?: false
            totalDuration = mediaController?.duration?.coerceAtLeast(0L) ?: 0L

            startPositionUpdate()
        }, MoreExecutors.directExecutor())
    }

    /**
     * Polls once a second because the player sends no callback for position changes. The loop runs
     * until viewModelScope is cancelled when the view model is cleared, and it retries the
     * duration while that is 0.
     */
    private fun startPositionUpdate() {
        viewModelScope.launch {
            while (isActive) {
                currentPosition = mediaController?.currentPosition?.coerceAtLeast(0L) ?: 0L
                if (totalDuration <= 0L) {
                    totalDuration = mediaController?.duration?.coerceAtLeast(0L) ?: 0L
                }
                delay(1000L)
            }
        }
    }

    fun togglePlayPause() {
        mediaController?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun seekTo(position: Long) { mediaController?.seekTo(position) }

    fun playNext() {
        // With no next item, playback wraps to the first item; playPrevious wraps the other way,
        // to the last item.
        mediaController?.let { if (it.hasNextMediaItem()) it.seekToNext() else it.seekTo(0, 0L) }
    }

    fun playPrevious() {
        mediaController?.let { if (it.hasPreviousMediaItem()) it.seekToPrevious() else it.seekTo(it.mediaItemCount - 1, 0L) }
    }

    fun toggleRepeatMode() {
        mediaController?.let {
            // Cycles OFF to ALL, ALL to ONE, and ONE back to OFF, with any other value also going
            // to OFF; the listener then updates repeatMode.
            val newMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            it.repeatMode = newMode
        }
    }

    fun toggleShuffleMode() {
        mediaController?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun addToPlaylist(playlistName: String, song: Song): Boolean {
        // True only when the song was not already in the playlist and was therefore added.
        return addSongsToPlaylist(playlistName, listOf(song)) > 0
    }

    /**
     * Works on a copy and puts it back so Compose sees the change, and an unknown name creates the
     * playlist. Each new song goes to index 0, so a batch comes out reversed ahead of older songs:
     * adding [A, B] to [X] gives [B, A, X]. Songs already present, or repeated inside the batch,
     * are skipped by contains, and nothing is saved when none were added.
     */
    fun addSongsToPlaylist(playlistName: String, songsToAdd: List<Song>): Int {
        val current = playlists[playlistName]?.toMutableList() ?: mutableListOf()
        var count = 0
        songsToAdd.forEach { song ->
            if (!current.contains(song)) {
                current.add(0, song)
                count++
            }
        }
        if (count > 0) {
            playlists[playlistName] = current
            saveData()
        }
        return count
    }

    /**
     * Nothing happens for an unknown playlist or a song the playlist does not hold; otherwise a
     * fresh list replaces the old one and is saved.
     */
    fun removeFromPlaylist(playlistName: String, song: Song) {
        playlists[playlistName]?.let {
            val newList = it.toMutableList()
            if (newList.remove(song)) {
                playlists[playlistName] = newList
                saveData()
            }
        }
    }

    fun removeFromRecentlyPlayed(song: Song) {
        _recentlyPlayed.remove(song)
        saveData()
    }

    fun deletePlaylist(playlistName: String) {
        playlists.remove(playlistName)
        saveData()
    }

    /**
     * Returns false for a blank name, a name already in use (oldName itself included) or a missing
     * oldName; otherwise the songs move unchanged under the new key.
     */
    fun renamePlaylist(oldName: String, newName: String): Boolean {
        if (playlists.containsKey(newName) || newName.isBlank()) return false
        val songs = playlists.remove(oldName) ?: return false
        playlists[newName] = songs
        saveData()
        return true
    }

    /**
     * Update Media Store info.
     * With full storage access the file is renamed and updated directly.
     * Otherwise the MediaStore row is updated; on RecoverableSecurityException
     * the write request is kept in pendingWriteRequest for the UI.
     */
    fun updateMediaInfo(song: Song, newTitle: String, newArtist: String, newAlbum: String): Boolean {
        if (hasFullStorageAccess()) {
            // With all-files access the file itself is renamed and its row is rewritten.
            return updateMediaInfoDirectly(song, newTitle, newArtist, newAlbum)
        }
        var success = false

        try {
            val values = ContentValues().apply {
                if (song.isVideo) {
                    put(MediaStore.Video.Media.TITLE, newTitle)
                    put(MediaStore.Video.Media.ARTIST, newArtist)
                    put(MediaStore.Video.Media.ALBUM, newAlbum)
                } else {
                    put(MediaStore.Audio.Media.TITLE, newTitle)
                    put(MediaStore.Audio.Media.ARTIST, newArtist)
                    put(MediaStore.Audio.Media.ALBUM, newAlbum)
                }
            }
            // update returns the number of changed rows, and 0 leaves the lists unchanged and the
            // result false.
            val rows = context.contentResolver.update(song.contentUri, values, null, null)
            if (rows > 0) {
                // Also update in-memory list and other playlists
                refreshSongInLists(song, newTitle, newArtist, newAlbum)
                success = true
            }
        } catch (e: SecurityException) {
            // Only a RecoverableSecurityException carries a consent IntentSender. It is stored for
            // the UI, and the method still returns false, as it does for any other
            // SecurityException.
            if (e is RecoverableSecurityException) {
                pendingWriteRequest = e.userAction.actionIntent.intentSender
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    /**
     * Reads the file path from the DATA column; a failed query, no row or an empty path returns
     * false before anything changes.
     */
    private fun updateMediaInfoDirectly(song: Song, newTitle: String, newArtist: String, newAlbum: String): Boolean {
        var filePath = ""
        try {
            val cursor = context.contentResolver.query(song.contentUri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            cursor?.use { if (it.moveToFirst()) filePath = it.getString(0) }
        } catch (e: Exception) { e.printStackTrace(); return false }

        try {
            if (filePath.isNotEmpty()) {
                val sourceFile = java.io.File(filePath)
                // Example: /music/old.mp3 with newTitle Song gives /music/Song.mp3.
                val extension = filePath.substringAfterLast(".", "")
                // The file is renamed to the new title in the same folder, keeping the extension.
                // DATA and DISPLAY_NAME are then pointed at the new path and the file is
                // rescanned.
                // A name that another file holds, or that can't be made, fails the edit unchanged.
                val newFile = java.io.File(sourceFile.parentFile, "$newTitle.$extension")
                if (newFile != sourceFile && newFile.exists() || !sourceFile.renameTo(newFile)) return false

                val values = ContentValues().apply {
                    if (song.isVideo) {
                        put(MediaStore.Video.Media.TITLE, newTitle)
                        put(MediaStore.Video.Media.ARTIST, newArtist)
                        put(MediaStore.Video.Media.ALBUM, newAlbum)
                    } else {
                        put(MediaStore.Audio.Media.TITLE, newTitle)
                        put(MediaStore.Audio.Media.ARTIST, newArtist)
                        put(MediaStore.Audio.Media.ALBUM, newAlbum)
                    }
                    put(MediaStore.MediaColumns.DATA, newFile.absolutePath)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, newFile.name)
                }
                context.contentResolver.update(song.contentUri, values, null, null)
                // The scan makes the media store read the file again at its new path.
                android.media.MediaScannerConnection.scanFile(context, arrayOf(newFile.absolutePath), null, null)
                
                refreshSongInLists(song, newTitle, newArtist, newAlbum)
                return true
            }
        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Songs are matched by id rather than equality, so playlist copies with older fields are still
     * found. The title gets back the prefix that scanSongs adds, because MediaStore holds the bare
     * title: newTitle Song on an audio row becomes [Music] Song in the lists.
     */
    private fun refreshSongInLists(oldSong: Song, newTitle: String, newArtist: String, newAlbum: String) {
        val index = _songs.indexOfFirst { it.id == oldSong.id }
        val prefix = if (oldSong.isVideo) "[Video] " else "[Music] "
        val updatedSong = oldSong.copy(title = "$prefix$newTitle", artist = newArtist, album = newAlbum)
        if (index != -1) {
            _songs[index] = updatedSong
        }
        playlists.forEach { (name, list) ->
            val songIdx = list.indexOfFirst { it.id == oldSong.id }
            if (songIdx != -1) {
                val newList = list.toMutableList()
                // The state map only sees a change when an entry is replaced, so each playlist
                // gets a fresh list with the matching song swapped for the updated copy.
                newList[songIdx] = updatedSong
                playlists[name] = newList
            }
        }
        saveData()
    }

    fun clearPendingWriteRequest() { pendingWriteRequest = null }

    /**
     * Builds one consent request covering every given row. With all-files access no request is
     * needed and nothing is set.
     */
    fun requestWritePermission(songs: List<Song>) {
        if (android.os.Environment.isExternalStorageManager()) return
        val ids = songs.map { it.contentUri }
        val pi = MediaStore.createWriteRequest(context.contentResolver, ids)
        pendingWriteRequest = pi.intentSender
    }

    fun hasFullStorageAccess(): Boolean = android.os.Environment.isExternalStorageManager()

    fun setAlarm(song: Song, hour: Int, minute: Int, daysOfWeek: Set<Int> = emptySet()) {
        // The same song, time and day set always give the same id, and another time or day set
        // another id: the minute of the day and a bit for each weekday. Setting it again replaces
        // the stored entry and, through the matching request code, the scheduled PendingIntent.
        val alarmId = ((song.id.toInt() * 1440 + hour * 60 + minute) shl 7) + daysOfWeek.sumOf { 1 shl (it - 1) }
        val newAlarm = AlarmData(alarmId, song, hour, minute, daysOfWeek)
        _activeAlarms.removeAll { it.id == alarmId }
        _activeAlarms.add(newAlarm)
        saveData()
        scheduleAlarm(newAlarm)
    }

    /**
     * The extras carry the song so the receiver can play it, and FLAG_UPDATE_CURRENT refreshes
     * them on an existing PendingIntent with the same request code. setAlarmClock sets an exact
     * alarm and can throw without the exact-alarm permission; in that case an inexact wake-up
     * alarm is set for the same time.
     */
    private fun scheduleAlarm(alarm: AlarmData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.ALARM_TRIGGER"
            putExtra("alarm_id", alarm.id)
            putExtra("song_id", alarm.song.id)
            putExtra("song_title", alarm.song.title)
            putExtra("song_artist", alarm.song.artist)
            putExtra("song_uri", alarm.song.contentUri.toString())
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 
            alarm.id, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val triggerTime = calculateNextTriggerTime(alarm.hour, alarm.minute, alarm.daysOfWeek)
        val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, pendingIntent)
        
        try {
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (e: Exception) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
    }

    /**
     * Returns epoch milliseconds for the next hour:minute in the device time zone, with zero
     * seconds. With no days it is one-shot: today if the time is still ahead, otherwise tomorrow.
     * Days use Calendar numbering, 1 for Sunday through 7 for Saturday.
     */
    private fun calculateNextTriggerTime(hour: Int, minute: Int, daysOfWeek: Set<Int>): Long {
        val now = Calendar.getInstance()
        val alarmTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        if (daysOfWeek.isEmpty()) {
            if (alarmTime.before(now)) {
                alarmTime.add(Calendar.DAY_OF_MONTH, 1)
            }
            return alarmTime.timeInMillis
        }

        // Find the closest upcoming day; i = 7 reaches today's weekday next week once today's time has passed
        for (i in 0..7) {
            // Maps the offset to a weekday: on a Friday (6), i = 2 gives (6 + 2 - 1) % 7 + 1 = 1,
            // Sunday. Example: at Monday 08:00, an alarm at 07:00 on day 2 skips today and finds
            // no match for i = 1 to 6. At i = 7 it returns next Monday at 07:00.
            val checkDay = (now.get(Calendar.DAY_OF_WEEK) + i - 1) % 7 + 1
            val potentialAlarm = Calendar.getInstance().apply { 
                timeInMillis = alarmTime.timeInMillis
                add(Calendar.DAY_OF_MONTH, i)
            }
            
            if (daysOfWeek.contains(checkDay) && potentialAlarm.after(now)) {
                return potentialAlarm.timeInMillis
            }
        }
        
        // Reached only when no value in daysOfWeek is a weekday number from 1 to 7.
        return alarmTime.timeInMillis
    }

    fun snoozeAlarm(alarmId: Int) {
        // Does nothing for an id that is not in activeAlarms. The snooze time counts ten minutes
        // from the call, not from the alarm's set time: a call at 07:00 gives 07:10.
        val alarm = _activeAlarms.find { it.id == alarmId } ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.ALARM_TRIGGER"
            putExtra("alarm_id", alarm.id)
            putExtra("song_id", alarm.song.id)
            putExtra("song_title", alarm.song.title)
            putExtra("song_artist", alarm.song.artist)
            putExtra("song_uri", alarm.song.contentUri.toString())
        }
        val pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        // Schedule for 10 minutes later
        val snoozeTime = Calendar.getInstance().apply { add(Calendar.MINUTE, 10) }.timeInMillis
        // This PendingIntent matches the one from scheduleAlarm (same action, component and
        // request code). AlarmManager therefore replaces that alarm's pending trigger with the
        // snooze time instead of adding a second one. Without the exact-alarm permission the exact
        // call throws, and an inexact wake-up alarm is set as in scheduleAlarm.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent)
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent)
        }
    }

    fun stopAlarm() {
        // Ask MusicService to stop the ringing alarm
        val intent = Intent(context, MusicService::class.java).apply {
            action = "com.selsavel.music.STOP_ALARM"
        }
        context.startService(intent)
    }

    fun cancelAlarm(alarm: AlarmData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Action must match the scheduled intent so the existing PendingIntent is found
        val intent = Intent(context, MusicAlarmReceiver::class.java).apply {
            action = "com.selsavel.music.ALARM_TRIGGER"
        }
        // PendingIntent matching ignores extras, so this bare intent with the same action,
        // receiver and request code finds the scheduled one. FLAG_NO_CREATE returns null when none
        // exists, and then only the list entry is removed.
        val pendingIntent = PendingIntent.getBroadcast(context, alarm.id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        pendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
        _activeAlarms.remove(alarm)
        saveData()
    }

    // Set system-level default ringtone.
    // simSlot: 0 = default (System), 1 = SIM 1, 2 = SIM 2
    fun setDefaultRingtone(song: Song, simSlot: Int = 0): Boolean {
        // Writing system settings needs the write-settings permission. A refusal throws, is
        // printed, and gives false.
        return try {
            if (simSlot == 0) {
                android.media.RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    android.media.RingtoneManager.TYPE_RINGTONE,
                    song.contentUri
                )
            } else {
                // SIM 1 -> "ringtone", SIM 2 -> "ringtone_2"
                val settingKey = if (simSlot == 1) "ringtone" else "ringtone_2"
                android.provider.Settings.System.putString(
                    context.contentResolver,
                    settingKey,
                    song.contentUri.toString()
                )

                // SIM 1 also sets the default ringtone
                if (simSlot == 1) {
                    android.media.RingtoneManager.setActualDefaultRingtoneUri(
                        context,
                        android.media.RingtoneManager.TYPE_RINGTONE,
                        song.contentUri
                    )
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getActiveSimCount(): Int {
        // Any exception from the service gives 1; with no active subscription the count can be 0.
        return try {
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as android.telephony.SubscriptionManager
            subscriptionManager.activeSubscriptionInfoCount
        } catch (e: Exception) {
            1
        }
    }

    // Set contact-specific ringtone
    fun setContactRingtone(contactUri: android.net.Uri, song: Song): Boolean {
        // True means the update did not throw, whatever number of rows it changed.
        return try {
            val values = ContentValues().apply {
                put(android.provider.ContactsContract.Contacts.CUSTOM_RINGTONE, song.contentUri.toString())
            }
            context.contentResolver.update(contactUri, values, null, null)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Removing first keeps one entry per song and moves a replayed one to the front. Example: a
     * full list of 20 that gains a new song reaches 21 and drops its last, oldest entry, while
     * replaying a listed song keeps the size at 20.
     */
    private fun updateRecentlyPlayed(song: Song) {
        _recentlyPlayed.remove(song) // Remove if already exists
        _recentlyPlayed.add(0, song) // Add to front
        // Limit history size to 20
        if (_recentlyPlayed.size > 20) {
            _recentlyPlayed.removeAt(_recentlyPlayed.lastIndex)
        }
        saveData()
    }

    fun loadSongs(context: Context) {
        // Scans only while the library is empty, so a device with no media rescans on each call.
        // The scan runs on the IO dispatcher, and the list is changed back on viewModelScope's
        // thread; clearing before addAll keeps two overlapping calls from doubling it.
        if (_songs.isNotEmpty()) return

        viewModelScope.launch {
            val loaded = scanSongs(context)
            _songs.clear()
            _songs.addAll(loaded)
        }
    }

    fun playSong(song: Song, playlist: List<Song> = _songs) {
        // History is updated before the controller check, so it changes even without a connection.
        updateRecentlyPlayed(song)

        mediaController?.let {
            val mediaItems = playlist.map { s ->
                MediaItem.Builder()
                    .setMediaId(s.id.toString())
                    .setUri(s.contentUri)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(s.title)
                            .setArtist(s.artist)
                            .setAlbumTitle(s.album)
                            .build()
                    )
                    .build()
            }
            // The whole given list becomes the queue. A song not in that list gives index -1,
            // which is coerced to 0, so the first item plays.
            val startIndex = playlist.indexOf(song).coerceAtLeast(0)
            it.setMediaItems(mediaItems, startIndex, 0)
            it.prepare()
            it.play()
        }
    }

    fun playExternalUri(uri: android.net.Uri) {
        // When called before connection, it only stores the URI for initController to play later.
        if (mediaController == null) {
            pendingExternalUri = uri
            return
        }

        // The title comes from the provider's display name. A failing query falls back to the
        // URI's last path segment, and a null or empty cursor keeps this fixed default title.
        var title = "Bài hát từ bên ngoài"
        try {
            val cursor = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    title = it.getString(0)
                }
            }
        } catch (e: Exception) {
            uri.lastPathSegment?.let { title = it }
        }

        mediaController?.let {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(title)
                        .build()
                )
                .build()
            // The single item replaces the whole queue.
            it.setMediaItem(mediaItem)
            it.prepare()
            it.play()
            showFullPlayer = true
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Nulling the controller makes later playback calls do nothing instead of touching a
        // released controller. releaseFuture releases a connected controller, and cancels a future
        // still pending, which releases its controller once made.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        mediaController = null
    }

    /**
     * Runs on the IO dispatcher and returns audio rows marked as music plus all video rows as one
     * list sorted by title. Because titles carry their prefixes, every [Music] entry sorts before
     * every [Video] entry.
     */
    private suspend fun scanSongs(context: Context): List<Song> = withContext(Dispatchers.IO) {
        val list = mutableListOf<Song>()

        // 1. Scan Audio (Music)
        val audioCollection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val audioProjection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID
        )
        // Keeps only rows whose IS_MUSIC flag is set, so audio the media store does not flag as
        // music is left out.
        val audioSelection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"

        context.contentResolver.query(audioCollection, audioProjection, audioSelection, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)

            while (cursor.moveToNext()) {
                list.add(Song(
                    id = cursor.getLong(idColumn),
                    title = "[Music] " + (cursor.getString(titleColumn) ?: "Unknown"),
                    artist = cursor.getString(artistColumn) ?: "Unknown Artist",
                    contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)),
                    duration = cursor.getInt(durationColumn),
                    album = cursor.getString(albumColumn) ?: "Unknown Album",
                    albumId = cursor.getLong(albumIdColumn),
                    isVideo = false
                ))
            }
        }

        // 2. Scan Video (Video files as Music)
        val videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val videoProjection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST, // Video có thể có artist hoặc không
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.ALBUM
        )

        context.contentResolver.query(videoCollection, videoProjection, null, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)

            while (cursor.moveToNext()) {
                val videoId = cursor.getLong(idColumn)
                list.add(Song(
                    id = videoId + 1000000L, // Shift ID to avoid collision with audio
                    title = "[Video] " + (cursor.getString(titleColumn) ?: "Unknown Video"),
                    artist = cursor.getString(artistColumn) ?: "Unknown Artist",
                    contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId),
                    duration = cursor.getInt(durationColumn),
                    album = cursor.getString(albumColumn) ?: "Video Folder",
                    albumId = -1L,
                    isVideo = true
                ))
            }
        }
        list.sortedBy { it.title }
    }
}
