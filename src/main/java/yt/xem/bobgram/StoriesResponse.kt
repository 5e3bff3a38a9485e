/*
 * Carries an optional ok flag and list of Ring, both null by default.
 */
package yt.xem.bobgram

data class StoriesResponse(
    val ok: Boolean? = null,
    val rings: List<Ring>? = null
)
