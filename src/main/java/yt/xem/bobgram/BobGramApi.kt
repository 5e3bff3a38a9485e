/*
 * Declares the BobGram endpoints as Retrofit suspend functions. Feed and stories come back as
 * typed responses, while writes and lookups return raw JSON objects that callers can pass through
 * checked.
 */
package yt.xem.bobgram

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface BobGramApi {

    @GET("api/posts")
    suspend fun posts(): FeedResponse

    @GET("api/stories")
    suspend fun stories(): StoriesResponse

    /**
     * Posts and stories share one multipart shape: the image part carries its own name and
     * headers, and the other three fields are plain text bodies.
     */
    @Multipart
    @POST("api/posts")
    suspend fun post(
        @Part image: MultipartBody.Part,
        @Part("caption") caption: RequestBody,
        @Part("user_id") id: RequestBody,
        @Part("display_name") name: RequestBody
    ): JsonObject

    @Multipart
    @POST("api/stories")
    suspend fun story(
        @Part image: MultipartBody.Part,
        @Part("caption") caption: RequestBody,
        @Part("user_id") id: RequestBody,
        @Part("display_name") name: RequestBody
    ): JsonObject

    /**
     * Like, comment and tip send Gson-encoded JSON bodies, with the post id placed in the path.
     */
    @POST("api/posts/{id}/like")
    suspend fun like(@Path("id") id: String, @Body body: LikeBody): JsonObject

    @POST("api/posts/{id}/comment")
    suspend fun comment(@Path("id") id: String, @Body body: CommentBody): JsonObject

    @GET("api/users/{id}/profile")
    suspend fun profile(@Path("id") id: String): JsonObject

    @POST("api/posts/{id}/tip")
    suspend fun tip(@Path("id") id: String, @Body body: TipBody): JsonObject

    @GET("api/balance/{id}")
    suspend fun balance(@Path("id") id: String): JsonObject
}
