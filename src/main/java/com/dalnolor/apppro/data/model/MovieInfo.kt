package com.dalnolor.apppro.data.model

/**
 * The reply of get_vod_info and get_series_info. Gson fills the fields by their JSON keys.
 */
data class MovieInfo(
    val info: Info?,
    val movie_data: MovieData?
) {
    data class Info(
        val description: String?,
        val plot: String?,
        val director: String?,
        val actors: String?,
        val cast: String?,
        val genre: String?,
        val rating: String?,
        val rating_5based: String?,
        val releasedate: String?,
        val duration: String?,
        val episode_run_time: String?,
        val youtube_trailer: String?,
        val cover_big: String?,
        val movie_image: String?
    )
}
