/*
 * Keeps the signed-in identity and the feed as Compose-observable state, and stores the id and
 * display name in private preferences so that a saved identity loads the feed as soon as the model
 * is created. refresh fetches posts, then stories, then the balance in one coroutine. like edits
 * the post right away and puts it back if the request fails. comment, tip and upload go through
 * action, which runs one at a time. Errors become French user messages, kept in error or sent
 * through the buffered notices channel that messages exposes as a flow.
 */
package yt.xem.bobgram

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

class BobModel(app: Application) : AndroidViewModel(app) {
    private val prefs: SharedPreferences = app.getSharedPreferences("identity", Context.MODE_PRIVATE)
    private val service = api()

    /**
     * Both values start from the stored preferences, and orEmpty turns a missing entry into an
     * empty string instead of null.
     */
    var userId by mutableStateOf(prefs.getString("user_id", "").orEmpty()); private set
    var name by mutableStateOf(prefs.getString("display_name", "").orEmpty()); private set
    var posts by mutableStateOf<List<Post>>(emptyList()); private set
    var rings by mutableStateOf<List<Ring>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * Ids of posts whose like request is still running; while this set is non-empty, refresh does
     * nothing, so the list cannot be replaced under a pending like.
     */
    var pendingLikes by mutableStateOf<Set<String>>(emptySet()); private set
    var balance by mutableStateOf<Double?>(null); private set

    /**
     * A send suspends only when the buffer is full, and receiveAsFlow gives each notice to a
     * single collector.
     */
    val notices = Channel<String>(capacity = Channel.BUFFERED)
    val messages = notices.receiveAsFlow()

    init {
        if (userId.isNotBlank()) refresh()
    }

    fun login(id: String, pseudo: String) {
        userId = id.trim(); name = pseudo.trim()
        prefs.edit().putString("user_id", userId).putString("display_name", name).apply()
        refresh()
    }

    fun logout() {
        // Cancelling first stops running loads, likes and uploads, so they cannot write state
        // after the reset below.
        viewModelScope.coroutineContext.cancelChildren()
        prefs.edit().clear().apply()
        userId = ""; name = ""; balance = null; posts = emptyList(); rings = emptyList(); busy = false; loading = false; pendingLikes = emptySet()
    }

    /**
     * CancellationException is rethrown so that coroutine cancellation keeps propagating instead
     * of being shown as an error. 400, 403, 409 and 422 become a refusal, 413 means the image is
     * too large, and other HTTP codes are shown with their number. Any other exception, such as a
     * failed check or require, gets the generic text.
     */
    private fun message(error: Exception) = when {
        error is CancellationException -> throw error
        else -> {
        Log.w("BobGram", "Échec API", error)
        when (error) {
            is HttpException -> when (error.code()) {
                400, 403, 409, 422 -> "Action refusée. Vérifiez les informations et votre solde BobCoin."
                413 -> "Image trop volumineuse."
                else -> "BobGram est indisponible (${error.code()}). Réessayez."
            }
            is IOException -> "Connexion impossible. Vérifiez Internet et réessayez."
            else -> "Réponse BobGram invalide ou action refusée. Réessayez."
        }
        }
    }

    fun refresh() {
        if (loading || pendingLikes.isNotEmpty()) return
        viewModelScope.launch {
            loading = true; error = null
            // check passes when ok is null and fails only on an explicit false. Posts with no id
            // are dropped because like and comment look posts up by id. A feed failure is stored
            // in error, while a stories failure further down only sends a notice, and the balance
            // is fetched either way.
            try { val feed = service.posts(); check(feed.ok != false); posts = feed.posts.orEmpty().filter { !it.id.isNullOrBlank() } } catch (error: Exception) { this@BobModel.error = message(error) } finally { loading = false }
            try { val stories = service.stories(); check(stories.ok != false); rings = stories.rings.orEmpty() } catch (error: Exception) { notices.send("Stories : ${message(error)}") }
            refreshBalance()
        }
    }

    /**
     * balance becomes null when the field is missing, holds JSON null, or the request fails.
     */
    private suspend fun refreshBalance() = try {
        balance = checked(service.balance(userId))["bobcoins"]?.takeUnless { it.isJsonNull }?.asDouble
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        balance = null
    }

    fun like(post: Post, onlyAdd: Boolean = false) {
        val id = post.id ?: return
        if (id in pendingLikes || loading) return
        // The current copy from posts, not the argument, is kept, so a revert restores the latest
        // state.
        val original = posts.firstOrNull { it.id == id } ?: return
        val isLiked = original.liked_by.orEmpty().contains(userId)
        // With onlyAdd, a post that is already liked stays liked instead of being toggled off.
        if (onlyAdd && isLiked) return
        // Example: with 3 likes and already liked, the count drops to 2; with a null count and not
        // liked, it becomes 1. coerceAtLeast keeps it from going below 0.
        pendingLikes = pendingLikes + id
        // Optimistic update, reverted to the original post if the request fails.
        posts = posts.map { it.takeIf { post -> post.id == id }?.copy(
            likes_count = ((it.likes_count ?: 0) + if (isLiked) -1 else 1).coerceAtLeast(0),
            liked_by = it.liked_by.orEmpty().let { liked -> if (isLiked) liked - userId else liked + userId },
        ) ?: it }
        viewModelScope.launch {
            try { checked(service.like(id, LikeBody(userId))) }
            catch (error: Exception) { posts = posts.map { if (it.id == id) original else it }; notices.send(message(error)) }
            finally { pendingLikes = pendingLikes - id }
        }
    }

    private fun action(block: suspend () -> Unit) {
        if (busy) return
        viewModelScope.launch { busy = true; try { block() } catch (error: Exception) { notices.send(message(error)) } finally { busy = false } }
    }
    fun comment(id: String, text: String, done: () -> Unit) = action {
        // done runs before refresh, and refresh does nothing if a load or a like is still in
        // progress.
        checked(service.comment(id, CommentBody(userId, text.trim()))); done(); refresh(); notices.send("Commentaire envoyé.")
    }
    fun tip(id: String, amount: Double, done: () -> Unit) = action {
        // The balance is replaced only with the value from this response, and becomes null if
        // new_balance is missing.
        balance = checked(service.tip(id, TipBody(userId, amount)))["new_balance"]?.takeUnless { it.isJsonNull }?.asDouble
        done(); notices.send("Tip envoyé : $amount BC.")
    }

    fun upload(uri: Uri, caption: String, story: Boolean, done: () -> Unit) = action {
        fun text(value: String) = value.toRequestBody("text/plain".toMediaType())
        val app = getApplication<Application>()
        // The image is copied to a cache file on the IO dispatcher. Copying stops with
        // IllegalArgumentException once more than 26,214,400 bytes (25 MiB) have been read, and a
        // partial or empty file is deleted before the error is rethrown.
        val file = withContext(Dispatchers.IO) {
            File.createTempFile("upload-", ".img", app.cacheDir).also { target ->
                try {
                    app.contentResolver.openInputStream(uri)?.use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var copied = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                copied += read
                                require(copied <= 25 * 1024 * 1024) { "Image trop grande" }
                                output.write(buffer, 0, read)
                            }
                        }
                    } ?: throw IllegalStateException("Image inaccessible")
                    require(target.length() > 0)
                } catch (error: Exception) { target.delete(); throw error }
            }
        }
        // The finally block deletes the temp file whether the upload succeeds, fails or is
        // cancelled.
        try {
            // A missing type is treated as JPEG, and any type outside the four allowed ones fails
            // require. The upload name follows the type, so image/webp becomes bobgram.webp.
            val type = app.contentResolver.getType(uri) ?: "image/jpeg"
            require(type in listOf("image/jpeg", "image/png", "image/webp", "image/gif"))
            val extension = when (type) {
                "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"; else -> "jpg"
            }
            val part = MultipartBody.Part.createFormData("image", "bobgram.$extension", file.asRequestBody(type.toMediaType()))
            val response = if (story) service.story(part, text(caption), text(userId), text(name)) else service.post(part, text(caption), text(userId), text(name))
            checked(response); done(); refresh(); notices.send(if (story) "Story publiée." else "Publication envoyée.")
        } finally { file.delete() }
    }
}
