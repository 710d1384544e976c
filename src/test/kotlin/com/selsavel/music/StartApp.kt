package com.selsavel.music

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app with Robolectric as its Android host, prints the texts on
 * the screen and saves a picture of it to target/screen.png. With -Dapp.open=PATH_OR_URI the app is
 * started from a VIEW intent for that file instead of the launcher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.mediaProvider()
        Host.grantMediaPermissions()
        Host.bindMusicService()
        val open = System.getProperty("app.open").orEmpty()
        val intent = if (open.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, if (open.contains("://")) Uri.parse(open) else Uri.fromFile(File(open).absoluteFile))
        // Robolectric's native graphics fill their JNI class table on first use; from Coil's I/O threads
        // that aborts the JVM (JniConstants: Class not found: java/nio/...), so one thumbnail is decoded
        // here on the main thread first.
        Host.app.contentResolver.loadThumbnail(Uri.parse("content://media/external/audio/media/1"), android.util.Size(64, 64), null)
        val activity = Host.launch(intent)
        Host.settle(30)
        println("--- screen ---")
        Host.texts().forEach(::println)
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
