/*
 * JSON body naming the user for a like request.
 */
package yt.xem.bobgram

data class LikeBody(val user_id: String)
