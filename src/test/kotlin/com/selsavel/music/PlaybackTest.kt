/*
 * Tests playback against the session player inside the bound MusicService, both through the view
 * model and through taps on the screen. Each test sets up the providers, permissions and service,
 * then launches MainActivity. After each command it runs the main looper with Host.settle before
 * reading the player.
 */
package com.selsavel.music

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import com.selsavel.music.service.MusicService
import com.selsavel.music.ui.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var service: MusicService
    /**
     * Fails unless the service holds exactly one session.
     */
    private val player get() = service.sessions.single().player

    @Before
    fun host() {
        Host.mediaProvider()
        Host.grantMediaPermissions()
        service = Host.bindMusicService()
    }

    @After
    fun destroy() = Host.destroyServices()

    private fun viewModel(activity: MainActivity) = ViewModelProvider(activity)[MusicViewModel::class.java]

    /** Robolectric's AudioTrack takes audio as fast as it comes, so a song ends within a moment: repeat one keeps it current. */
    private fun repeatOne(viewModel: MusicViewModel) = repeat(2) { viewModel.toggleRepeatMode(); Host.settle() }

    @Test
    fun tappedSongPlaysWithTheWholeListQueuedAndShowsInThePlayers() {
        repeatOne(viewModel(Host.launch()))
        Host.click("[Music] Mưa rơi")
        // The queue holds three items, both music rows and the video, and Mưa rơi sits at index 1
        // of the sorted list.
        assertEquals(3, player.mediaItemCount)
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals("[Music] Mưa rơi", player.currentMediaItem!!.mediaMetadata.title)
        assertTrue(player.playWhenReady)
        // Index 1 skips the artist text in the song's own row and taps the mini player, which
        // opens the full player.
        Host.click("Ca sĩ A", 1) // the mini player
        // "Lặp: Một bài" and "Trộn: Tắt" reflect repeat one and shuffle off; 0:10 is the length of
        // the stub's 10-second WAV.
        assertTrue(Host.texts().toString(), Host.texts().containsAll(listOf("Lặp: Một bài", "Trộn: Tắt", "Trước", "0:10")))
    }

    @Test
    fun nextAndPreviousWrapAroundTheQueue() {
        val viewModel = viewModel(Host.launch())
        repeatOne(viewModel)
        viewModel.playSong(viewModel.songs.last(), viewModel.songs)
        Host.settle()
        // From the last item (index 2), next wraps to 0 and previous wraps back to 2.
        viewModel.playNext()
        Host.settle()
        assertEquals(0, player.currentMediaItemIndex)
        viewModel.playPrevious()
        Host.settle()
        assertEquals(2, player.currentMediaItemIndex)
        assertEquals(viewModel.songs.last().id, viewModel.currentSongId)
    }

    @Test
    fun repeatCyclesAndShuffleToggles() {
        val viewModel = viewModel(Host.launch())
        // Four toggles give ALL, ONE, OFF, ALL, so the cycle starts at OFF and goes OFF, ALL, ONE,
        // then OFF again.
        val modes = (1..4).map { viewModel.toggleRepeatMode(); Host.settle(); viewModel.repeatMode }
        assertEquals(listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL), modes)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        viewModel.toggleShuffleMode(); Host.settle()
        assertTrue(viewModel.isShuffleModeEnabled && player.shuffleModeEnabled)
        viewModel.toggleShuffleMode(); Host.settle()
        assertFalse(viewModel.isShuffleModeEnabled)
    }

    @Test
    fun fileFromAnotherAppPlaysOnceTheControllerConnects() {
        // Audio row id 2 is Bình minh, because the ids follow the stub's insertion order.
        val viewModel = viewModel(Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/2"))))
        // A file opened from outside is titled by its display name, not by the library's prefixed
        // title.
        assertEquals("binh_minh.wav", player.currentMediaItem!!.mediaMetadata.title)
        assertTrue(player.playWhenReady)
        assertTrue(viewModel.showFullPlayer)
        assertTrue(Host.texts().contains("binh_minh.wav"))
    }

    @Test
    fun serviceStopsOnTaskRemovalOnlyWhenNothingPlays() {
        Host.launch()
        Host.click("[Music] Mưa rơi")
        // Removing the task keeps the service while it plays; once paused, the same call stops it.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        player.pause()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
