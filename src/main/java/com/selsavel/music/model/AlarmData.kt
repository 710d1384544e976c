/*
 * Holds an alarm's time, its song, its repeat days and whether it is enabled.
 */
package com.selsavel.music.model

data class AlarmData(
    val id: Int,
    val song: Song,
    val hour: Int,
    val minute: Int,
    val daysOfWeek: Set<Int> = emptySet(),
    val isEnabled: Boolean = true
)
