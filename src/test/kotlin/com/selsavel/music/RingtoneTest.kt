package com.selsavel.music

import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.lifecycle.ViewModelProvider
import com.selsavel.music.ui.MusicViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class RingtoneTest {
    private lateinit var viewModel: MusicViewModel

    @Before
    fun host() {
        Host.mediaProvider()
        Host.grantMediaPermissions()
        Host.bindMusicService()
        viewModel = ViewModelProvider(Host.launch())[MusicViewModel::class.java]
    }

    @After
    fun destroy() = Host.destroyServices()

    @Test
    fun ringtoneIsSetForEachSim() {
        shadowOf(Host.app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo()
        )
        assertEquals(2, viewModel.getActiveSimCount())
        val (first, second) = viewModel.songs
        assertTrue(viewModel.setDefaultRingtone(first, 1))
        assertTrue(viewModel.setDefaultRingtone(second, 2))
        assertEquals(first.contentUri.toString(), Settings.System.getString(Host.app.contentResolver, "ringtone"))
        assertEquals(second.contentUri.toString(), Settings.System.getString(Host.app.contentResolver, "ringtone_2"))
    }
}
