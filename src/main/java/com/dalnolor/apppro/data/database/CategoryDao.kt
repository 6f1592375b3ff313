/*
 * Inserts a playlist's categories in bulk and deletes all of them by playlist id; this DAO has no
 * read query.
 */
package com.dalnolor.apppro.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dalnolor.apppro.data.model.Category

@Dao
interface CategoryDao {
    @Insert
    fun insertCategories(categories: List<Category>)

    @Query("DELETE FROM categories WHERE playlistId = :playlistId")
    fun deleteCategoriesByPlaylist(playlistId: Long)
}
