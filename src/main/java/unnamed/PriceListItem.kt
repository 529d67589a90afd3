/*
 * Holds one price row; Ket and Operator may be null and then print as the text null in toString.
 */
package unnamed

data class PriceListItem(
    val Denom: String,
    val Ket: String?,
    val Harga: String,
    val Operator: String?,
    val Status: String
) {
    override fun toString(): String {
        return "ListHarga(Denom=$Denom, Ket=$Ket, Harga=$Harga, " +
            "Operator=$Operator, Status=$Status)"
    }
}
