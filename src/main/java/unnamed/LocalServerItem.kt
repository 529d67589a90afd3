package unnamed

/**
 * The reseller row of TABLE_RS without its credential columns (ArsSatuDbHelper.getResellersFull).
 */
data class LocalServerItem(
    val kodeReseller: String,
    val noHp: String,
    val pin: String,
    val imei: String,
    val namaReseller: String,
    val alamat: String,
    val deposit: String,
    val rebat: String,
    val hutang: String,
    val point: String,
    val jmlDownline: String,
    val jmlTrxs: String,
    val jmlTrxt: String,
    val jmlTrxg: String,
    val jmlTrxsv: String,
    val jmlTrxtv: String,
    val jmlTrxgv: String,
    val upline: String,
    val myupdate: String,
    val alamats: String,
    val slogan: String,
    val namaServer: String
)
