package com.selsavel.music

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app with Robolectric as its Android host, prints the texts on
 * the screen and saves a picture of it to target/screen.png. With -Dapp.open=PATH_OR_URI the app is
 * started from a VIEW intent for that file instead of the launcher. With -Dapp.steps="STEP;STEP;..."
 * it then does what a user and the system would, in order: TEXT taps the first TEXT on the screen
 * (TEXT#N the Nth, from 0), type:VALUE types into the first text field (type:VALUE#N the Nth),
 * consent approves the write request on screen, allow-settings lets the app write system settings,
 * and alarm fires the next scheduled alarm; the picture and texts are of the screen after the last.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val provider = Host.mediaProvider()
        Host.grantMediaPermissions()
        val service = Host.bindMusicService()
        val open = System.getProperty("app.open").orEmpty()
        val intent = if (open.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, if (open.contains("://")) Uri.parse(open) else Uri.fromFile(File(open).absoluteFile))
        // Robolectric's native graphics fill their JNI class table on first use; from Coil's I/O threads
        // that aborts the JVM (JniConstants: Class not found: java/nio/...), so one thumbnail is decoded
        // here on the main thread first.
        Host.app.contentResolver.loadThumbnail(Uri.parse("content://media/external/audio/media/1"), android.util.Size(64, 64), null)
        val activity = Host.launch(intent)
        Host.settle(30)
        System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            println("--- step: $step")
            val what = step.substringBeforeLast('#')
            val index = step.substringAfterLast('#', "0").toIntOrNull() ?: 0
            when {
                what.startsWith("type:") -> Host.type(what.removePrefix("type:"), index)
                what == "consent" -> {
                    provider.approveWriteRequests()
                    val request = shadowOf(activity).lastIntentSenderRequest
                    activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent())
                }
                what == "allow-settings" -> Host.setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS)
                what == "alarm" -> {
                    shadowOf(Host.app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!.operation!!.send()
                    Host.settle()
                    // Android hands each startService to the running service.
                    generateSequence { shadowOf(Host.app).nextStartedService }.forEach { service.onStartCommand(it, 0, 1) }
                }
                else -> Host.click(what, index)
            }
            Host.settle(10)
        }
        println("--- screen ---")
        Host.texts().forEach(::println)
        Host.app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("--- notification ${it.id}: ${it.notification.extras.getString(Notification.EXTRA_TITLE)} [${it.notification.actions.joinToString { a -> a.title }}]")
        }
        val player = service.sessions.firstOrNull()?.player
        println("--- playing: ${player?.currentMediaItem?.mediaMetadata?.title} (playWhenReady=${player?.playWhenReady})")
        println("--- ringtone: ${Settings.System.getString(Host.app.contentResolver, Settings.System.RINGTONE)}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Nothing draws the window here but this: a first draw starts Coil's crossfades, the second
        // shows the thumbnails once they have run.
        view.draw(Canvas(bitmap))
        Host.settle(5)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- picture: target/screen.png ---")
    }
}
