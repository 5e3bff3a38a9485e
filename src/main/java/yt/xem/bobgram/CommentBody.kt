/*
 * JSON body sent when a user comments on a post.
 */
package yt.xem.bobgram

data class CommentBody(val user_id: String, val text: String)
