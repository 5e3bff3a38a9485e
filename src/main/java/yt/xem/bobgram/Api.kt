/*
 * Builds the Retrofit client for the BobGram HTTP API. It also resolves media paths against a
 * configurable base URL and rejects JSON replies that are flagged as refused.
 */
package yt.xem.bobgram

import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val BASE = "https://photos.example/feed/"

/**
 * The system property bobgram.base overrides the constant, so every request and image can point at
 * another server.
 */
fun baseUrl(): String = System.getProperty("bobgram.base", BASE)

fun mediaUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    // A relative path such as a/b.jpg lands under the base's feed/ folder, while an absolute URL
    // replaces the base.
    return baseUrl().toHttpUrl().resolve(path)?.toString()
}

fun api(base: String = baseUrl()): BobGramApi {
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()
    return Retrofit.Builder()
        .baseUrl(base)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BobGramApi::class.java)
}

// Lève une erreur si le serveur renvoie ok:false.
fun checked(json: JsonObject): JsonObject {
    // A missing or JSON-null ok field counts as success; only an explicit false throws.
    val ok = json.get("ok")?.takeUnless { it.isJsonNull }?.asBoolean ?: true
    if (!ok) throw IllegalStateException("Requête refusée par BobGram.")
    return json
}
