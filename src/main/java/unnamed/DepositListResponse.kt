/*
 * Gson maps one page of a paged JSON list into this class: the page and record counts sit at the
 * top level, and the "data" array becomes Item rows.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * One page of downline transactions, keyed like TransactionListResponse.
 */
class DepositListResponse {
    /**
     * The counts arrive as strings, so callers convert them before doing arithmetic.
     */
    @SerializedName("jml_hal")
    val pageCount: String? = null

    @SerializedName("jml_data")
    val dataCount: String? = null

    /**
     * Starts empty, so a page without a "data" key yields no rows.
     */
    @SerializedName("data")
    val items: List<Item> = ArrayList()

    /**
     * Prices and balances are kept as text too, exactly as the server sent them.
     */
    class Item {
        @SerializedName("no_urut") val sequenceNumber: String? = null
        @SerializedName("kode_reseller") val resellerCode: String? = null
        @SerializedName("nama_reseller") val resellerName: String? = null
        @SerializedName("tgl_transaksi") val transactionDateTime: String? = null
        @SerializedName("kode_produk") val productCode: String? = null
        @SerializedName("hp_tujuan") val targetPhone: String? = null
        @SerializedName("harga_beli") val price: String? = null
        @SerializedName("status") val status: String? = null
        @SerializedName("sn") val serialNumber: String? = null
        @SerializedName("saldo_awal") val openingBalance: String? = null
        @SerializedName("saldo_akhir") val closingBalance: String? = null
        @SerializedName("ket") val note: String? = null
    }
}
