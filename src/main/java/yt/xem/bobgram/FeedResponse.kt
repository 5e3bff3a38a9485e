/*
 * Reply to the feed request; absent fields stay null.
 */
package yt.xem.bobgram

data class FeedResponse(val ok: Boolean? = null, val posts: List<Post>? = null)
