/*
 * Builds thumbnail images for media URIs through ContentResolver.loadThumbnail and gives them to
 * Coil as drawables. Factory chooses which URIs to take with a plain string check, and fetch turns
 * any failure into a null result.
 */
package com.selsavel.music

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Size
import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options

class ThumbnailFetcher(private val uri: Uri, private val context: Context) : Fetcher {
    override suspend fun fetch(): FetchResult? {
        return try {
            // Tự tạo Thumbnail bằng ContentResolver native của Android
            val size = 512
            // The requested size is 512 by 512, which bounds the size of the returned bitmap.
            val bitmap = context.contentResolver.loadThumbnail(uri, Size(size, size), null)
            DrawableResult(BitmapDrawable(context.resources, bitmap), false, DataSource.DISK)
        } catch (e: Exception) {
            // A thrown exception, such as a URI with no thumbnail, gives no image from this
            // fetcher.
            null
        }
    }

    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val path = data.toString()
            // Chỉ xử lý những link Uri trỏ tới nội dung Audio/Video
            if (path.contains("audio") || path.contains("video") || path.startsWith("content://")) {
                return ThumbnailFetcher(data, options.context)
            }
            return null
        }
    }
}
