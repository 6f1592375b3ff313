/*
 * Season data, where the title defaults from the number, e.g. 3 gives "Season 3".
 */
package com.dalnolor.apppro.ui

data class Season(
    val number: Int,
    val episodeCount: Int,
    val title: String = "Season $number"
)
