/*
 * Feed comment as parsed by Gson; any absent key stays null.
 */
package yt.xem.bobgram

data class Comment(
    val id: String? = null,
    val user_id: String? = null,
    val display_name: String? = null,
    val text: String? = null,
    val created_at: Long? = null
)
