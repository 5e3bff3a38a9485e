/*
 * Feed post parsed by Gson; absent keys stay null, and liked_by lists the user ids the card checks
 * to draw a filled heart.
 */
package yt.xem.bobgram

data class Post(
    val id: String? = null,
    val user_id: String? = null,
    val display_name: String? = null,
    val caption: String? = null,
    val image_url: String? = null,
    val created_at: Long? = null,
    val avatar_hue: Int? = null,
    val likes_count: Int? = null,
    val comments_count: Int? = null,
    val comments: List<Comment>? = null,
    val liked_by: List<String>? = null
)
