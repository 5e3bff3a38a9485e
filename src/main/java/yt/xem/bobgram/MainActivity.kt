/*
 * Draws the BobGram screen in Compose over a BobModel: a login form while the user id is blank,
 * otherwise a feed with a story row, post cards and dialogs. Which dialog is open lives in local
 * remembered variables, while data, busy flags and errors come from the model. Actions call model
 * methods with callbacks that close their dialog. Model messages appear as snackbars, and images
 * are fetched by URL on the IO dispatcher.
 */
package yt.xem.bobgram

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.*
import java.net.URL

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { BobGramView() }
    }
}

// ====== Accent doré ======
val Gold = Color(0xFFF3C85B)

// ====== Écran ======
@Composable
fun BobGramView(model: BobModel = viewModel()) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the model, so collection restarts only for a different model; showSnackbar
    // suspends, so messages show one after another.
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }
    MaterialTheme {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            Box(Modifier.padding(padding)) { if (model.userId.isBlank()) Login(model) else Feed(model) }
        }
    }
}

// ====== Connexion ======
@Composable
fun Login(model: BobModel) = Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
    var id by remember { mutableStateOf("") }
    var pseudo by remember { mutableStateOf("") }
    Text("BobGram", style = MaterialTheme.typography.headlineLarge)
    OutlinedTextField(id, { id = it }, label = { Text("Identifiant") })
    OutlinedTextField(pseudo, { pseudo = it }, label = { Text("Pseudo") })
    // Both fields must be non-blank, so whitespace-only input keeps the button disabled.
    Button({ model.login(id, pseudo) }, enabled = id.isNotBlank() && pseudo.isNotBlank()) { Text("Se connecter") }
}

// ====== Fil ======
@Composable
fun Feed(model: BobModel) {
    // Each nullable holder doubles as the open flag of one dialog: a post id for comment or tip, a
    // picked image, or a ring with the index of the story on view.
    var commenting by remember { mutableStateOf<String?>(null) }
    var tipping by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<Uri?>(null) }
    var open by remember { mutableStateOf<Pair<Ring, Int>?>(null) }
    val pick = rememberLauncherForActivityResult(GetContent()) { picked = it }
    Column {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("BobGram", Modifier.weight(1f))
            model.balance?.let { Text("$it BC") }
            TextButton({ pick.launch("image/*") }) { Text("Publier") }
            TextButton(model::refresh) { Text("Actualiser") }
            TextButton(model::logout) { Text("Déconnexion") }
        }
        if (model.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Gold)
        LazyColumn {
            item {
                LazyRow {
                    // Tapping a ring with null or empty stories does nothing; otherwise the viewer
                    // opens on story 0.
                    items(model.rings) { ring ->
                        Column(Modifier.padding(8.dp).clickable { if (!ring.stories.isNullOrEmpty()) open = ring to 0 }, horizontalAlignment = Alignment.CenterHorizontally) {
                            Avatar(ring.avatar_hue, Modifier.size(56.dp).border(3.dp, Gold, CircleShape))
                            Text(ring.display_name.orEmpty())
                        }
                    }
                }
            }
            model.error?.let { item { Column(Modifier.padding(16.dp)) { Text(it); Button(model::refresh) { Text("Réessayer") } } } }
            // Post ids are the lazy-list keys, so every post must carry an id and ids must be
            // unique within the list.
            items(model.posts, { it.id!! }) { post -> PostCard(model, post, { commenting = post.id }, { tipping = post.id }) }
        }
    }
    open?.let { (ring, index) ->
        val story = ring.stories!![index]
        // With 3 stories, Suivante moves index 0 to 1, then 1 to 2. From 2 the dialog closes,
        // because 3 is not below the size.
        val next = { open = if (index + 1 < ring.stories.size) ring to index + 1 else null }
        AlertDialog({ open = null }, { TextButton(next) { Text("Suivante") } }, text = {
            Column { Photo(story.image_url, Modifier.fillMaxWidth().height(240.dp)); story.caption?.let { Text(it) } }
        })
    }
    // Sending stays disabled for blank text or while the model is busy. The dialog closes on
    // dismiss or when the model runs the callback handed to comment.
    commenting?.let { id -> Ask("Commenter", "Commentaire", { it.isNotBlank() && !model.busy }, { commenting = null }, "Envoyer" to { text: String -> model.comment(id, text) { commenting = null } }) }
    // The amount must parse as a Double: 2.5 passes and 2,5 does not. The same text is parsed
    // again when sending.
    tipping?.let { id -> Ask("Tip", "Montant (BC)", { it.toDoubleOrNull() != null && !model.busy }, { tipping = null }, "Envoyer" to { text: String -> model.tip(id, text.toDouble()) { tipping = null } }) }
    picked?.let { uri ->
        val send = { story: Boolean -> { caption: String -> model.upload(uri, caption, story) { picked = null } } }
        Ask("Nouvelle publication", "Légende", { !model.busy }, { picked = null }, "Publication" to send(false), "Story" to send(true))
    }
}

// ====== Publication ======
@Composable
fun PostCard(model: BobModel, post: Post, comment: () -> Unit, tip: () -> Unit) = Card(Modifier.fillMaxWidth().padding(8.dp)) {
    // The liked state comes from the post's liked_by list; a null list reads as not liked.
    val liked = model.userId in post.liked_by.orEmpty()
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(post.avatar_hue, Modifier.size(40.dp))
        Text(post.display_name.orEmpty(), Modifier.padding(start = 8.dp))
    }
    // Double-tap passes onlyAdd = true, unlike the heart button. pointerInput is keyed on the post
    // id, so the detector restarts when the card shows another post.
    Photo(post.image_url, Modifier.fillMaxWidth().height(300.dp).pointerInput(post.id) { detectTapGestures(onDoubleTap = { model.like(post, onlyAdd = true) }) })
    Column(Modifier.padding(8.dp)) {
        post.caption?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ model.like(post) }, enabled = post.id !in model.pendingLikes) {
                Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (liked) "Je n'aime plus" else "J'aime", tint = if (liked) Color.Red else Color.Gray)
            }
            Text("${post.likes_count ?: 0}")
            Spacer(Modifier.weight(1f))
            TextButton(comment) { Text("Commenter") }
            TextButton(tip) { Text("Tip") }
        }
        Text("${post.comments_count ?: 0} commentaire(s)")
        post.comments.orEmpty().forEach { Text("${it.display_name} : ${it.text}") }
    }
}

// ====== Images ======
@Composable
fun Avatar(hue: Int?, modifier: Modifier) = Box(modifier.clip(CircleShape).background(Color.hsv((hue ?: 0).toFloat(), 0.5f, 0.9f)))

/**
 * Shows a grey box until the bitmap loads; produceState reloads when the resolved URL changes. Any
 * failure, including a null URL or an undecodable stream, keeps the grey box.
 */
@Composable
fun Photo(path: String?, modifier: Modifier) {
    val url = mediaUrl(path)
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull() }
    }
    bitmap?.let { Image(it, "Photo", modifier, contentScale = ContentScale.Crop) } ?: Box(modifier.background(Color.LightGray))
}

// ====== Dialogues ======
@Composable
fun Ask(title: String, label: String, ok: (String) -> Boolean, close: () -> Unit, vararg sends: Pair<String, (String) -> Unit>) {
    // One text field feeds every button: each pair in sends gives a label and a handler, and ok
    // enables or disables all of them for the current text.
    var text by remember { mutableStateOf("") }
    AlertDialog(close, { sends.forEach { (word, send) -> TextButton({ send(text) }, enabled = ok(text)) { Text(word) } } },
        dismissButton = { TextButton(close) { Text("Annuler") } }, title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }) },
        // The platform's default width never settles under Robolectric.
        properties = DialogProperties(usePlatformDefaultWidth = false))
}
