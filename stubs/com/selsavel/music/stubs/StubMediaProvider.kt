package com.selsavel.music.stubs

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.RandomAccessFile

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not serve.
 * Used by the start command and the tests only, never by the app. It keeps audio and video rows
 * in an in-memory SQLite database over short WAV files that it writes itself, and answers what the
 * app asks of MediaStore: queries with projection and selection, a row's DISPLAY_NAME and DATA,
 * updates, opening a row's file, a plain placeholder thumbnail, and write requests. As on a phone,
 * the app may write only the rows it owns (owner_package_name), those a write request granted, or
 * any row with all-files access; other rows refuse with RecoverableSecurityException. The "video" files carry WAV audio only.
 */
class StubMediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val writable = mutableSetOf<Uri>()
    private val requested = mutableListOf<Uri>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        val dir = File(context!!.getExternalFilesDir(null), "Music").apply { mkdirs() }
        for (table in listOf("audio", "video")) {
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, " +
                    "duration INTEGER, is_music INTEGER, _data TEXT, _display_name TEXT, mime_type TEXT, owner_package_name TEXT)"
            )
        }
        // title, artist, album, is music, owned by the app, file name
        add(dir, "audio", "Mưa rơi", "Ca sĩ A", "Album Một", true, context!!.packageName, "mua_roi.wav")
        add(dir, "audio", "Bình minh", "Ca sĩ B", "Album Hai", true, "com.android.providers.downloads", "binh_minh.wav")
        add(dir, "audio", "Chuông tin nhắn", null, null, false, "com.android.providers.downloads", "chuong.wav")
        add(dir, "video", "Clip biển", "Ca sĩ C", null, true, "com.android.camera", "clip_bien.mp4")
        // Written once here, as Coil asks for several thumbnails at the same time.
        for ((table, color) in listOf("audio" to Color.rgb(0x1E, 0x88, 0xE5), "video" to Color.rgb(0xE5, 0x39, 0x35))) {
            val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            File(context!!.cacheDir, "thumb_$table.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return true
    }

    private fun add(dir: File, table: String, title: String, artist: String?, album: String?, isMusic: Boolean, owner: String, name: String) {
        val file = File(dir, name)
        writeWav(file, seconds = 10)
        db.insert(table, null, ContentValues().apply {
            put("title", title); put("artist", artist); put("album", album); put("album_id", 7)
            put("duration", 10_000); put("is_music", if (isMusic) 1 else 0); put("_data", file.absolutePath)
            put("_display_name", name); put("owner_package_name", owner)
            put("mime_type", if (table == "audio") "audio/x-wav" else "video/mp4")
        })
    }

    /** A silent 8 kHz mono 16-bit PCM WAV file. */
    private fun writeWav(file: File, seconds: Int) {
        val dataSize = 8000 * 2 * seconds
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            out.writeBytes("RIFF"); int(36 + dataSize); out.writeBytes("WAVEfmt ")
            int(16); short(1); short(1); int(8000); int(16000); short(2); short(16)
            out.writeBytes("data"); int(dataSize); out.write(ByteArray(dataSize))
        }
    }

    /** The table and row id of content://media/external/{audio,video}/media[/id]. */
    private fun target(uri: Uri): Pair<String, String?> {
        val segments = uri.pathSegments
        require(segments.size >= 3 && segments[1] in listOf("audio", "video")) { "Unknown URI $uri" }
        return segments[1] to segments.getOrNull(3)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, id) = target(uri)
        if (id == null) return db.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        return db.query(table, projection, DatabaseUtils.concatenateWhere("_id = ?", selection), arrayOf(id) + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, id) = target(uri)
        requireNotNull(id) { "Only single rows are updated here" }
        val owner = query(uri, arrayOf("owner_package_name"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else return 0 }
        if (owner != context!!.packageName && uri !in writable && !android.os.Environment.isExternalStorageManager()) {
            requested += uri
            throw RecoverableSecurityException(SecurityException("$uri is not owned by the app"), "Cho phép sửa tệp này?",
                android.app.RemoteAction(android.graphics.drawable.Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), "Cho phép", "Cho phép", consent()))
        }
        return db.update(table, values, "_id = ?", arrayOf(id))
    }

    /** MediaStore.createWriteRequest: records the rows and answers with the consent screen. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_write_request") return null
        @Suppress("DEPRECATION")
        val clip = extras!!.getParcelable<android.content.ClipData>("clip_data")!!
        for (i in 0 until clip.itemCount) requested += clip.getItemAt(i).uri
        return Bundle().apply { putParcelable("result", consent()) }
    }

    /** The system's consent screen for a write; approveWriteRequests stands for the user's yes. */
    private fun consent() = PendingIntent.getActivity(context, 0, Intent("com.selsavel.music.stubs.GRANT_WRITE"), PendingIntent.FLAG_IMMUTABLE)

    /** What the user's consent does on a phone: the rows asked for (by a write request or a refused write) become writable. */
    fun approveWriteRequests() {
        writable += requested
        requested.clear()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** Thumbnails (ContentResolver.loadThumbnail asks for image/ *) are a plain coloured square. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val file = File(context!!.cacheDir, "thumb_${target(uri).first}.png")
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
