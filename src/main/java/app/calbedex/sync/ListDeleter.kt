/*
 * delete passes the held items to insertStories on the story DAO of the repository's database.
 */
package app.calbedex.sync

import app.repository.StoriesRepository
import com.calbedex.android_sdk.db.StorifymeDatabase

class ListDeleter(
    private val storage: StoriesRepository,
    private val items: ArrayList<Any>
) {

    suspend fun delete() {
        val dao = (storage.database as StorifymeDatabase).storyDao()
        dao.insertStories(items)
    }
}
