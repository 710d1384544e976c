/*
 * Checks the first screen after a normal start: it lists music and video in title order.
 */
package com.selsavel.music

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @org.junit.After
    fun destroy() = Host.destroyServices()

    @Test
    fun startShowsMusicAndVideoSortedWithoutNonMusic() {
        Host.mediaProvider()
        Host.grantMediaPermissions()
        Host.bindMusicService()
        Host.launch()
        // Only song titles start with "["; the stub's non-music audio row must be absent.
        val titles = Host.texts().filter { it.startsWith("[") }
        assertEquals(listOf("[Music] Bình minh", "[Music] Mưa rơi", "[Video] Clip biển"), titles)
    }
}
