/*
 * Tests song edits and ringtone settings through MusicViewModel and the screen, and checks the
 * results in the stub media and contacts providers. Each test starts with fresh providers, a bound
 * MusicService and a launched MainActivity, and then drives that activity's view model. The write
 * path depends on who owns the row: songs[1] (Mưa rơi) belongs to the app, while songs[0] (Bình
 * minh) belongs to another package and needs consent or all-files access.
 */
package com.selsavel.music

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.lifecycle.ViewModelProvider
import com.selsavel.music.stubs.StubMediaProvider
import com.selsavel.music.ui.MusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditTest {
    private lateinit var provider: StubMediaProvider
    private lateinit var activity: MainActivity
    private lateinit var viewModel: MusicViewModel

    @Before
    fun host() {
        provider = Host.mediaProvider()
        Host.grantMediaPermissions()
        Host.bindMusicService()
        activity = Host.launch()
        // Taken from the activity's ViewModelProvider, so this is the same instance the screen
        // uses.
        viewModel = ViewModelProvider(activity)[MusicViewModel::class.java]
    }

    @After
    fun destroy() = Host.destroyServices()

    /**
     * Reads what the provider really stored for a song, using the content URI the view model
     * holds; it expects the row to exist and reads its first row.
     */
    private fun column(song: Int, name: String) = Host.app.contentResolver
        .query(viewModel.songs[song].contentUri, arrayOf(name), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }

    @Test
    fun editFromTheMenuAsksConsentForAnotherAppsFileThenShowsTheNewTitle() {
        Host.click("Tùy chọn", 0) // [Music] Bình minh, owned by another app
        Host.click("Sửa thông tin")
        Host.type("Hoàng hôn", 0)
        Host.type("Ca sĩ Z", 1)
        // The stub provider refuses to write a row owned by another package, so the activity
        // launches the consent IntentSender and nothing changes yet.
        Host.click("Lưu")
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals("[Music] Bình minh", viewModel.songs[0].title)
        provider.approveWriteRequests() // the user says yes
        // Delivers the consent screen's OK under the same request code; the provider's new title
        // afterwards shows that the app writes again on that result.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent())
        Host.settle()
        // The provider stores the bare title, while the view model and the screen add the "[Music]
        // " prefix.
        assertEquals("Hoàng hôn", column(0, MediaStore.Audio.Media.TITLE))
        assertTrue(Host.texts().containsAll(listOf("[Music] Hoàng hôn", "Ca sĩ Z")))
    }

    @Test
    fun editUpdatesTheProviderTheLibraryAndEveryPlaylist() {
        val song = viewModel.songs[1] // Mưa rơi, owned by the app
        viewModel.addToPlaylist("Yêu thích", song)
        assertTrue(viewModel.updateMediaInfo(song, "Mưa mới", "Ca sĩ Z", "Album Z"))
        assertEquals("Mưa mới", column(1, MediaStore.Audio.Media.TITLE))
        assertEquals("[Music] Mưa mới", viewModel.songs[1].title)
        // The playlist must hold the updated song, not the copy added before the edit.
        assertEquals(listOf(viewModel.songs[1]), viewModel.playlists["Yêu thích"])
        assertEquals("Ca sĩ Z", viewModel.playlists["Yêu thích"]!![0].artist)
    }

    @Test
    fun aRefusedWriteLeavesAWriteRequestAndSucceedsOnceGranted() {
        val song = viewModel.songs[0] // Bình minh, owned by another app
        // The refusal returns false, leaves a pending write request for the UI and keeps the old
        // song in the list.
        assertFalse(viewModel.updateMediaInfo(song, "Hoàng hôn", "Ca sĩ Z", "Album Z"))
        assertNotNull(viewModel.pendingWriteRequest)
        assertEquals(song, viewModel.songs[0])
        viewModel.clearPendingWriteRequest()

        viewModel.requestWritePermission(listOf(song))
        assertNotNull(viewModel.pendingWriteRequest)
        provider.approveWriteRequests()
        assertTrue(viewModel.updateMediaInfo(song, "Hoàng hôn", "Ca sĩ Z", "Album Z"))
        assertEquals("Hoàng hôn", column(0, MediaStore.Audio.Media.TITLE))
    }

    @Test
    fun withAllFilesAccessTheFileIsRenamedKeepingItsExtension() {
        // All-files access lets any row be written, and the file is renamed: binh_minh.wav becomes
        // Hoàng hôn.wav in the same folder, and DISPLAY_NAME matches.
        Host.setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE)
        assertTrue(viewModel.hasFullStorageAccess())
        val old = File(column(0, MediaStore.MediaColumns.DATA))
        assertTrue(viewModel.updateMediaInfo(viewModel.songs[0], "Hoàng hôn", "Ca sĩ Z", "Album Z"))
        assertFalse(old.exists())
        assertTrue(File(old.parentFile, "Hoàng hôn.wav").exists())
        assertEquals("Hoàng hôn.wav", column(0, MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun withAllFilesAccessANameTakenOrNotAllowedFailsTheEditAndKeepsTheFiles() {
        Host.setAppOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE)
        val old = File(column(0, MediaStore.MediaColumns.DATA))
        // "mua_roi" plus the kept .wav extension is already the name of Mưa rơi's file.
        assertFalse(viewModel.updateMediaInfo(viewModel.songs[0], "mua_roi", "Ca sĩ Z", "Album Z")) // Mưa rơi's file
        // A slash in the title would make the file name a path.
        assertFalse(viewModel.updateMediaInfo(viewModel.songs[0], "Mưa/nắng", "Ca sĩ Z", "Album Z"))
        assertTrue(old.exists() && File(column(1, MediaStore.MediaColumns.DATA)).exists())
        assertEquals(old.path, column(0, MediaStore.MediaColumns.DATA))
        assertEquals("[Music] Bình minh", viewModel.songs[0].title)
    }

    @Test
    fun ringtoneIsRefusedWithoutTheWriteSettingsPermissionThenSetForEachSim() {
        // Host.mediaProvider put WRITE_SETTINGS back to its default mode, so without a grant the
        // call returns false.
        assertFalse(viewModel.setDefaultRingtone(viewModel.songs[0]))
        Host.setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS)
        shadowOf(Host.app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo()
        )
        assertEquals(2, viewModel.getActiveSimCount())
        val (first, second) = viewModel.songs
        // Number 1 writes the "ringtone" setting and number 2 writes "ringtone_2".
        assertTrue(viewModel.setDefaultRingtone(first, 1))
        assertTrue(viewModel.setDefaultRingtone(second, 2))
        assertEquals(first.contentUri.toString(), Settings.System.getString(Host.app.contentResolver, "ringtone"))
        assertEquals(second.contentUri.toString(), Settings.System.getString(Host.app.contentResolver, "ringtone_2"))
    }

    @Test
    fun contactRingtoneIsWrittenToThePickedContact() {
        // Contact 2 is the stub's second inserted row, and the stub selects rows by the URI's last
        // segment.
        val contact = android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 2)
        assertTrue(viewModel.setContactRingtone(contact, viewModel.songs[1]))
        val ringtone = Host.app.contentResolver.query(contact, arrayOf(android.provider.ContactsContract.Contacts.CUSTOM_RINGTONE), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals(viewModel.songs[1].contentUri.toString(), ringtone)
    }
}
