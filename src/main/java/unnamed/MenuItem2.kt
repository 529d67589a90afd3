/*
 * Holds one immutable record of fifteen read-only constructor properties, mixing Int codes and
 * String fields, with no validation.
 */
package unnamed

class MenuItem2(
    val id: Int,
    val nama: String,
    val status: Int,
    val type: Int,
    val kodeCek: String,
    val kodeBayar: String,
    val icon: String,
    val url: String,
    val urut: Int,
    val operator: String,
    val operators: String,
    val kelompokId: Int,
    val nmKelompok: String,
    val statusKelompok: Int,
    val urutKelompok: Int
)
