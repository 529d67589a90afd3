/*
 * Holds one deposit row as plain strings, with a toString that prints every field but labels the
 * row ListDep rather than with the class name.
 */
package unnamed

data class DepositListItem(
    val nourut: String,
    val kode: String,
    val nama: String,
    val tanggal: String,
    val harga: String,
    val saldoawal: String,
    val saldoakhir: String,
    val ket: String
) {
    override fun toString(): String {
        return "ListDep(nourut=$nourut, kode=$kode, nama=$nama, tanggal=$tanggal, " +
            "harga=$harga, saldoawal=$saldoawal, saldoakhir=$saldoakhir, " +
                "ket=$ket)"
    }
}
