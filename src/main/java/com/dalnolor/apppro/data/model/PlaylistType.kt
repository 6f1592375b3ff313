/*
 * The kinds of playlist; XTREAM is the only value.
 */
package com.dalnolor.apppro.data.model

enum class PlaylistType {
    XTREAM
}
