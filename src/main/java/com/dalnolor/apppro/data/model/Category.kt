/*
 * A Room row holding one category name of a playlist and its channel count; id is generated when
 * left at 0.
 */
package com.dalnolor.apppro.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class Category(
    val name: String,
    val playlistId: Long,
    val channelCount: Int,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L
)
