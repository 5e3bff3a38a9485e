/*
 * One user's story ring in the header row; stories may be null.
 */
package yt.xem.bobgram

data class Ring(
    val user_id: String? = null,
    val display_name: String? = null,
    val avatar_hue: Int? = null,
    val stories: List<Story>? = null
)
