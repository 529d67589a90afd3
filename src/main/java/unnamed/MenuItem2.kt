package unnamed

/**
 * Read-only holder; all fifteen values are required, with no defaults.
 */
class MenuItem2(
    val id: Int,
    val nama: String,
    val status: Int,
    val type: Int,
    val kode_cek: String,
    val kode_bayar: String,
    val icon: String,
    val url: String,
    val urut: Int,
    val opr: String,
    val oprs: String,
    val id_kelompok: Int,
    val nm_kelompok: String,
    val status_kelompok: Int,
    val urut_kelompok: Int
)
