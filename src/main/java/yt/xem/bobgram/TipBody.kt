package yt.xem.bobgram

/**
 * Both fields are required, and no range check is done, so zero or negative amounts are accepted.
 */
data class TipBody(
    val user_id: String,
    val amount: Double
)
