/*
 * Plays the alarm song in a Media3 session service with its own playback notification.
 * MusicAlarmReceiver drives it through start commands: PLAY_ALARM loads and plays the song named
 * in the extras, and STOP_ALARM pauses it. The player, its loudness boost and the session are
 * created together in onCreate and released together in onDestroy.
 */
package com.selsavel.music.service

import android.app.PendingIntent
import android.content.Intent
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class MusicService : MediaSessionService() {
    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null

    override fun onCreate() {
        super.onCreate()
        // The LoudnessEnhancer is attached only when the player has a real audio session id. Its
        // target gain is in millibels, so 100 is a 1 dB boost.
        player = ExoPlayer.Builder(this).build().apply {
            val sessionId = this.audioSessionId
            if (sessionId != android.media.AudioManager.AUDIO_SESSION_ID_GENERATE) {
                loudnessEnhancer = LoudnessEnhancer(sessionId).apply {
                    setTargetGain(100)
                    setEnabled(true)
                }
            }
        }

        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // Media3 posts its playback notification under id 1001 by default, the id of the alarm's
        // notification, which it would replace along with the snooze and stop actions.
        setMediaNotificationProvider(DefaultMediaNotificationProvider.Builder(this).setNotificationId(1002).build())

        mediaSession = MediaSession.Builder(this, player!!)
            .setSessionActivity(pendingIntent)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * STOP_ALARM only pauses, which keeps the loaded item and the service. PLAY_ALARM without a
     * song_uri does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                "com.selsavel.music.STOP_ALARM" -> player?.pause()
                "com.selsavel.music.PLAY_ALARM" -> {
                    val uri = it.getStringExtra("song_uri")?.let { str -> Uri.parse(str) }
                    val title = it.getStringExtra("song_title")
                    val artist = it.getStringExtra("song_artist")
                    
                    if (uri != null) {
                        val mediaItem = MediaItem.Builder()
                            .setUri(uri)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(title)
                                    .setArtist(artist)
                                    .build()
                            )
                            .build()
                        
                        // setMediaItem replaces whatever was loaded, so a new ring cuts off a song
                        // that is still playing.
                        player?.setMediaItem(mediaItem)
                        player?.prepare()
                        player?.play()
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removing the app's task stops the service only when playback is paused or nothing is loaded,
     * so a ringing alarm keeps playing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        if (player != null) {
            if (!player.playWhenReady || player.mediaItemCount == 0) {
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        // The enhancer is released before the player whose audio session it is bound to, and the
        // player is released before the session that wraps it.
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
