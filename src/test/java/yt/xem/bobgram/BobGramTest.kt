/*
 * Robolectric UI tests drive MainActivity through its Compose semantics (visible French labels and
 * content descriptions) and check the results against server state read and written directly
 * through api(). Helpers form the usual path: seed creates posts or stories by API, login fills
 * the two fields and waits for the starting balance, publish answers the image picker through
 * Robolectric's shadow, and settled waits for a like request to finish before server data is read.
 * Each test uses its own user ids, so its posts, likes and balances stay separate from other
 * tests' data. The factory-reset rule must run before the compose rule launches the activity.
 */
package yt.xem.bobgram

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BobGramTest {
    // Each test has its own Application; the lifecycle library's factory keeps the first one.
    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null); base
    }
    /**
     * Order 1 puts this rule inside the reset rule, so the activity starts only after the
     * factory's stored instance is cleared.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The path is relative to the working directory the tests run in.
     */
    private val image = File("src/main/res/drawable/ic_launcher.png")
    private val prefs get() = rule.activity.getSharedPreferences("identity", 0)
    /**
     * The substring match finds the heart under either description, e.g. "Je n'aime plus" after a
     * like.
     */
    private val heart get() = rule.onAllNodesWithContentDescription("aime", substring = true).onFirst()

    /**
     * The true argument makes this a substring match, so "100.0 BC" is found inside a longer
     * label.
     */
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * The heart counts as settled once it is enabled again; runCatching turns the failed assertion
     * into false so waitUntil keeps polling.
     */
    private fun settled() = rule.waitUntil(10_000) { runCatching { heart.assertIsEnabled() }.isSuccess }
    /**
     * The !! throws if the response has no post list.
     */
    private fun first() = runBlocking { api().posts().posts!!.first() }
    private fun balance(id: String) = runBlocking { api().balance(id)["bobcoins"].asDouble }

    /**
     * Waiting for "100.0 BC" marks a finished login, since the balance appears only afterwards.
     */
    private fun login(id: String) {
        type("Identifiant", id); type("Pseudo", "Nom $id"); tap("Se connecter"); see("100.0 BC")
    }

    /**
     * The three text parts go in the order caption, user id, display name, the same fields login
     * types.
     */
    private fun seed(user: String, caption: String, story: Boolean = false) = runBlocking {
        val part = MultipartBody.Part.createFormData("image", "a.png", image.asRequestBody())
        val texts = listOf(caption, user, "Nom $user").map { it.toRequestBody() }
        if (story) api().story(part, texts[0], texts[1], texts[2]) else api().post(part, texts[0], texts[1], texts[2])
    }

    private fun publish(file: File, send: String) {
        tap("Publier")
        val shadow = shadowOf(rule.activity)
        // This only works because tapping Publier started the picker for a result.
        val picker = shadow.nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        type("Légende", "Légende $send"); tap(send)
    }

    @Test fun start() {
        rule.onRoot().printToLog("BobGram")
        rule.onNodeWithText("Se connecter").assertIsNotEnabled()
        // The stored id, followed by a fresh launch, should skip the form and show the balance
        // directly.
        prefs.edit().putString("user_id", "start").commit()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { see("100.0 BC") }
    }

    @Test fun login() {
        type("Identifiant", "login")
        rule.onNodeWithText("Se connecter").assertIsNotEnabled()
        type("Pseudo", "Lola"); tap("Se connecter"); see("Déconnexion")
        assertEquals("login", prefs.getString("user_id", null))
    }

    @Test fun logout() {
        login("logout"); tap("Déconnexion"); see("Se connecter")
        // Logging out is expected to clear every stored preference, not only user_id.
        assertEquals(0, prefs.all.size)
    }

    @Test fun feed() {
        seed("feedAuthor", "Coucher de soleil")
        login("feed"); see("Nom feedAuthor"); see("Coucher de soleil")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun stories() {
        seed("storyAuthor", "Première", story = true); seed("storyAuthor", "Seconde", story = true)
        login("stories"); tap("Nom storyAuthor"); see("Première")
        tap("Suivante"); see("Seconde")
        tap("Suivante"); rule.onNodeWithText("Suivante").assertDoesNotExist()
    }

    @Test fun like() {
        seed("likeAuthor", "À aimer")
        login("liker")
        heart.performClick().assertContentDescriptionEquals("Je n'aime plus")
        settled(); assertEquals(listOf("liker"), first().liked_by)
        heart.performClick(); settled(); assertEquals(0, first().likes_count)
        // After the unlike above, two double taps still leave exactly one liker, so a double tap
        // only likes and never unlikes.
        repeat(2) { rule.onAllNodesWithContentDescription("Photo").onFirst().performTouchInput { doubleClick() }; settled() }
        assertEquals(listOf("liker"), first().liked_by)
    }

    @Test fun comment() {
        seed("commentAuthor", "À commenter")
        login("commenter"); tap("Commenter")
        rule.onNodeWithText("Envoyer").assertIsNotEnabled()
        type("Commentaire", "Superbe"); tap("Envoyer"); see("Commentaire envoyé."); see("commenter : Superbe")
    }

    @Test fun tip() {
        seed("tipAuthor", "À payer")
        login("tipper"); tap("Tip"); type("Montant (BC)", "5"); tap("Envoyer"); see("Tip envoyé : 5.0 BC."); see("95.0 BC")
        // The author started at 100 and received 5, giving 105.
        assertEquals(105.0, balance("tipAuthor"), 0.0)
    }

    @Test fun refusedTips() {
        seed("refusedAuthor", "Refusé")
        login("refused")
        // Zero is rejected as an invalid reply and 500 exceeds the 100 BC balance; after both, the
        // balance must still be 100.
        for ((amount, notice) in listOf("0" to "Réponse BobGram invalide", "500" to "Action refusée")) {
            tap("Tip"); type("Montant (BC)", amount); tap("Envoyer"); see(notice); tap("Annuler")
        }
        assertEquals(100.0, balance("refused"), 0.0)
    }

    @Test fun publishPost() {
        login("poster"); publish(image, "Publication"); see("Publication envoyée."); see("Légende Publication")
    }

    @Test fun publishStory() {
        login("storyteller"); publish(image, "Story"); see("Story publiée."); tap("Nom storyteller"); see("Légende Story")
    }

    @Test fun refusedUploads() {
        login("uploader")
        // 6 shl 20 writes 6,291,456 zero bytes (6 MiB), which the app must refuse as too large.
        publish(File.createTempFile("big", ".png").apply { deleteOnExit(); writeBytes(ByteArray(6 shl 20)) }, "Publication")
        see("Image trop volumineuse.")
    }

    @Test fun profile() = runBlocking {
        seed("profiled", "Profil")
        val profile = api().profile("profiled")
        assertEquals("Nom profiled", profile["display_name"].asString)
        // The single seeded post gives a posts_count of 1.
        assertEquals(1, profile["posts_count"].asInt)
    }
}
