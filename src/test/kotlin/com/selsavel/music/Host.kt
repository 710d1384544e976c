package com.selsavel.music

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import com.selsavel.music.service.MusicService
import com.selsavel.music.stubs.StubContactsProvider
import com.selsavel.music.stubs.StubMediaProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Sets up what Android itself would: the media provider stand-in, the bound MusicService, and the UI. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The media provider stand-in, over the primary external storage that every phone has, and the
     * contacts stand-in; as on a phone, the app has neither all-files access nor the right to write
     * system settings until the user grants them.
     */
    fun mediaProvider(): StubMediaProvider {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0")
        for (op in listOf(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.OPSTR_WRITE_SETTINGS)) {
            setAppOp(op, AppOpsManager.MODE_DEFAULT)
        }
        Robolectric.setupContentProvider(StubContactsProvider::class.java, ContactsContract.AUTHORITY)
        return Robolectric.setupContentProvider(StubMediaProvider::class.java, "media")
    }

    /** What the user grants in the system's settings: all-files access or writing system settings. */
    fun setAppOp(op: String, mode: Int = AppOpsManager.MODE_ALLOWED) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, android.os.Process.myUid(), app.packageName, mode)

    fun grantMediaPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS
    )

    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<MusicService>>()

    /** Media3 keeps sessions in a static registry, so each test's service is destroyed after it. */
    fun destroyServices() = services.onEach { it.destroy() }.clear()

    /** Creates MusicService and lets a MediaController bind to it, as Android binds a session service. */
    fun bindMusicService(): MusicService {
        val service = Robolectric.buildService(MusicService::class.java).also { services += it }.create().get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, MusicService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MusicService::class.java), service.onBind(intent)
        )
        return service
    }

    /** As Compose's own test rule does, stop endless animations (an open popup polls its place each frame). */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    private val stopInfiniteAnimations = androidx.compose.ui.platform.WindowRecomposerPolicy.setFactory { view ->
        view.createLifecycleAwareWindowRecomposer(object : androidx.compose.ui.platform.InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw kotlinx.coroutines.CancellationException()
        })
    }

    fun launch(intent: Intent? = null): MainActivity {
        stopInfiniteAnimations
        // Android has one Application per process; each test has a new one, so the factory that
        // AndroidX keeps for the first must not hand it to this test's view model.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        return activity
    }

    /** Runs what is queued on the main looper, advancing the clock a little each round. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }

    private fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        val roots = global.viewRootNames.mapNotNull { global.getRootView(it) }
        fun composeViews(view: View): List<ViewRootForTest> = when {
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots.flatMap(::composeViews).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { AnnotatedString(it) }).joinToString(" ")

    /** Every text and content description on the screen, dialogs included. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    private fun find(text: String, index: Int) = nodes().filter { it.text() == text }.getOrNull(index)
        ?: error("No \"$text\" on the screen: ${texts()}")

    fun click(text: String, index: Int = 0) {
        var node: SemanticsNode? = find(text, index)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the [field]th text field on the screen. */
    fun type(value: String, field: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[field]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(2)
    }
}
