/*
 * Gson model for a paged transaction history. Page and record counts arrive as strings, and each
 * "data" entry describes one transaction. Each entry holds its ids, status, date, member and
 * destination phone numbers, operator, product code, prices and balances, and an sn. It also holds
 * title and footer text, ten generic slots v1 to v10, an admin fee and tag and reference fields.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Without a "data" key, items stays as its empty default list, so iterating it is safe.
 */
class TransactionListResponse {
    @SerializedName("jml_hal")
    val pageCount: String? = null

    @SerializedName("jml_data")
    val dataCount: String? = null

    @SerializedName("data")
    val items: List<TransactionItem> = ArrayList()

    /**
     * Every field is a nullable string, including prices and balances, so callers must parse
     * numbers themselves and handle null for any key the JSON omits.
     */
    class TransactionItem {
        @SerializedName("no_urut")
        val serialNo: String? = null

        @SerializedName("id")
        val transactionId: String? = null

        @SerializedName("status")
        val status: String? = null

        @SerializedName("tgl_transaksi")
        val transactionDate: String? = null

        @SerializedName("hp_member")
        val memberPhone: String? = null

        @SerializedName("operator")
        val operator: String? = null

        @SerializedName("kode_produk")
        val productCode: String? = null

        @SerializedName("hp_tujuan")
        val destinationPhone: String? = null

        @SerializedName("harga_beli")
        val purchasePrice: String? = null

        @SerializedName("saldo_awal")
        val openingBalance: String? = null

        @SerializedName("saldo_akhir")
        val closingBalance: String? = null

        @SerializedName("sn")
        val serialNumber: String? = null

        @SerializedName("title")
        val title: String? = null

        @SerializedName("footer")
        val footer: String? = null

        // The v1 to v10 keys map one-to-one onto value1 to value10, in order.
        @SerializedName("v1")
        val value1: String? = null

        @SerializedName("v2")
        val value2: String? = null

        @SerializedName("v3")
        val value3: String? = null

        @SerializedName("v4")
        val value4: String? = null

        @SerializedName("v5")
        val value5: String? = null

        @SerializedName("v6")
        val value6: String? = null

        @SerializedName("v7")
        val value7: String? = null

        @SerializedName("v8")
        val value8: String? = null

        @SerializedName("v9")
        val value9: String? = null

        @SerializedName("v10")
        val value10: String? = null

        @SerializedName("adm")
        val adminFee: String? = null

        @SerializedName("tag")
        val label: String? = null

        @SerializedName("ttag")
        val txTag: String? = null

        @SerializedName("reff")
        val reference: String? = null
    }
}
