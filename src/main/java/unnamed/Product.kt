package unnamed

/**
 * One cached product row of TABLE_PRODUK, as ArsSatuDbHelper reads it; the screens read the code
 * as denomination, the name as note and kode_nya as detail.
 */
class Product(kodeProduk: String, namaProduk: String, harga: String, val operator: String, val status: String, typeNya: String, kodeNya: String) {
    val denomination = kodeProduk
    val note = namaProduk
    val price = harga
    val type = typeNya
    val detail = kodeNya
}
