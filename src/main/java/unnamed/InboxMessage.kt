package unnamed

/**
 * Id and Status are strings, while value is an Int.
 */
class InboxMessage(
    val Id: String,
    val Pesan: String,
    val Tanggal: String,
    val Status: String,
    val value: Int
)
