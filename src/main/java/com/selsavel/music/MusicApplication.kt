/*
 * Supplies the app-wide Coil image loader, which can draw thumbnails for media URIs and frames
 * from video, with crossfade.
 */
package com.selsavel.music

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder

class MusicApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                // This factory returns null for URIs it does not match, so Coil can try other
                // fetchers.
                add(ThumbnailFetcher.Factory())
                add(VideoFrameDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }
}
