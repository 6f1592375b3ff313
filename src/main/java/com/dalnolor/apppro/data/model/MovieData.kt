/*
 * Holds one movie's details, including its year and rating, as nullable strings with no defaults,
 * so every field must be passed and any may be null.
 */
package com.dalnolor.apppro.data.model

data class MovieData(
    val stream_id: String?,
    val name: String?,
    val title: String?,
    val year: String?,
    val releaseDate: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val cover: String?,
    val movie_image: String?,
    val rating: String?,
    val container_extension: String?
)
