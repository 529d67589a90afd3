/*
 * Gson model for a paged transaction history reply. Page and record counts arrive as top-level
 * strings beside a data array. Each entry holds sequence number, reseller code and name,
 * timestamp, purchase price, opening and closing balance and a note, all nullable strings that
 * callers must parse themselves.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class TransactionHistoryResponse {
    /**
     * Kept as received text, so converting it to a number fails on null or non-digit content.
     */
    @SerializedName("jml_hal")
    var pageCount: String? = null

    @SerializedName("jml_data")
    var dataCount: String? = null

    @SerializedName("data")
    var items: List<TransactionItem> = mutableListOf()

    class TransactionItem {
        @SerializedName("no_urut")
        var sequenceNumber: String? = null

        @SerializedName("kode_reseller")
        var resellerCode: String? = null

        @SerializedName("nama_reseller")
        var resellerName: String? = null

        @SerializedName("datetime_transaksi")
        var transactionDateTime: String? = null

        @SerializedName("harga_beli")
        var purchasePrice: String? = null

        @SerializedName("saldo_awal")
        var openingBalance: String? = null

        @SerializedName("saldo_akhir")
        var closingBalance: String? = null

        @SerializedName("ket")
        var note: String? = null
    }
}
