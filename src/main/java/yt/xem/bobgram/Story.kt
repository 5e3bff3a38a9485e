/*
 * Holds an optional image URL and caption, both null by default.
 */
package yt.xem.bobgram

data class Story(
    val image_url: String? = null,
    val caption: String? = null
)
