package yt.xem.bobgram

/**
 * Both fields are required, and an amount of zero or less is refused before any request is made.
 */
data class TipBody(
    val user_id: String,
    val amount: Double
) {
    init { require(amount > 0) }
}
