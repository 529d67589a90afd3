package unnamed

/**
 * id and status are strings, while typenya is an Int.
 */
class InboxMessage(
    val id: String,
    val pesan: String,
    val tanggal: String,
    val status: String,
    val typenya: Int
)
