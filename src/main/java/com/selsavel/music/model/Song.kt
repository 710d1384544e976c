/*
 * Describes one playable audio or video item, with its content URI and album details.
 */
package com.selsavel.music.model

import android.net.Uri

data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val contentUri: Uri,
    val duration: Int,
    val album: String,
    val albumId: Long,
    val isVideo: Boolean = false
)
