/*
 * Tests playlists and the recently played list. One test goes through the screen with the full
 * setup. The others build MusicViewModel straight on the application with no activity or service,
 * and build a second one on the same application to show that the data persists. Both lists keep
 * the newest entry first.
 */
package com.selsavel.music

import android.net.Uri
import com.selsavel.music.model.Song
import com.selsavel.music.ui.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    /**
     * Builds a song from its id alone, so the assertions compare separately built songs and pass
     * only if Song compares by value.
     */
    private fun song(id: Long) = Song(id, "[Music] Bài $id", "Ca sĩ", Uri.parse("content://media/external/audio/media/$id"), 3000, "Album", 7)

    @Test
    fun songAddedToANewPlaylistIsRenamedPlayedAndRemembered() {
        Host.mediaProvider()
        Host.grantMediaPermissions()
        val service = Host.bindMusicService()
        Host.launch()
        Host.click("Tùy chọn", 1) // [Music] Mưa rơi
        Host.click("Thêm vào danh sách phát")
        Host.type("Chạy bộ")
        Host.click("Tạo và thêm")
        assertEquals("Đã thêm vào Chạy bộ", ShadowToast.getTextOfLatestToast())
        Host.click("Danh sách phát")
        assertTrue(Host.texts().containsAll(listOf("Chạy bộ", "1 bài", "Yêu thích", "0 bài")))
        Host.click("Đổi tên")
        Host.type("Đi bộ")
        Host.click("Lưu")
        Host.click("Đi bộ")
        Host.click("[Music] Mưa rơi")
        // Playing from a playlist queues only that playlist's single song.
        assertEquals(1, service.sessions.single().player.mediaItemCount)
        Host.click("Gần đây")
        assertTrue(Host.texts().contains("[Music] Mưa rơi"))
        // This class has no @After, so the one test that binds the service destroys it here.
        Host.destroyServices()
    }

    @Test
    fun playlistsAndHistoryComeBackAfterARestart() {
        val before = MusicViewModel(Host.app)
        before.addSongsToPlaylist("Chạy bộ", listOf(song(1), song(2)))
        before.playSong(song(3))
        val after = MusicViewModel(Host.app)
        // Songs 1 then 2 read back as 2, 1, and the default Yêu thích exists even when empty.
        assertEquals(listOf(song(2), song(1)), after.playlists["Chạy bộ"])
        assertEquals(emptyList<Song>(), after.playlists["Yêu thích"])
        assertEquals(listOf(song(3)), after.recentlyPlayed)
    }

    @Test
    fun addingSeveralSongsSkipsThoseAlreadyThereNewestFirst() {
        val viewModel = MusicViewModel(Host.app)
        assertTrue(viewModel.addToPlaylist("Yêu thích", song(1)))
        assertFalse(viewModel.addToPlaylist("Yêu thích", song(1)))
        // The count excludes song 1, which is already there, so 2 of 3 are added.
        assertEquals(2, viewModel.addSongsToPlaylist("Yêu thích", listOf(song(1), song(2), song(3))))
        assertEquals(listOf(song(3), song(2), song(1)), viewModel.playlists["Yêu thích"])
    }

    @Test
    fun renameIsRefusedForABlankOrTakenName() {
        val viewModel = MusicViewModel(Host.app)
        viewModel.addToPlaylist("Chạy bộ", song(1))
        // A blank name and the name of an existing playlist are both refused.
        assertFalse(viewModel.renamePlaylist("Chạy bộ", " "))
        assertFalse(viewModel.renamePlaylist("Chạy bộ", "Yêu thích"))
        assertTrue(viewModel.renamePlaylist("Chạy bộ", "Đi bộ"))
        assertEquals(setOf("Yêu thích", "Đi bộ"), viewModel.playlists.keys)
        assertEquals(listOf(song(1)), viewModel.playlists["Đi bộ"])
    }

    @Test
    fun historyKeepsEachSongOnceNewestFirstAtMostTwenty() {
        val viewModel = MusicViewModel(Host.app)
        (1L..25L).forEach { viewModel.playSong(song(it)) }
        // After 1 to 25 the list holds 25 down to 6; replaying 10 moves it to the front without a
        // duplicate, so the list is 10, 25, 24 and still twenty long.
        viewModel.playSong(song(10))
        assertEquals(20, viewModel.recentlyPlayed.size)
        assertEquals(listOf(song(10), song(25), song(24)), viewModel.recentlyPlayed.take(3))
        assertEquals(1, viewModel.recentlyPlayed.count { it == song(10) })
        viewModel.removeFromRecentlyPlayed(song(25))
        // A fresh view model shows that the removal was saved.
        assertEquals(listOf(song(10), song(24)), MusicViewModel(Host.app).recentlyPlayed.take(2))
    }
}
